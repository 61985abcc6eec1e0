package com.vmware.voss.ecs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.vmware.voss.TestProgram;
import com.vmware.voss.config.OssCaches;
import com.vmware.voss.data.model.BucketInfo;
import com.vmware.voss.data.repository.BucketInfoRepository;
import com.vmware.voss.resource.admin.TenantAndUserRulesTest;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * The program on ECS (the ECS management stand-in), started once for the class with a database of
 * its own. No oss.ecs.iam.version is set, so the platform counts as too old for IAM users and the
 * program's users are ECS object users.
 */
class EcsJobsTest {

   private static final HttpClient HTTP = HttpClient.newHttpClient();
   private static final ObjectMapper JSON = new ObjectMapper();
   private static final String ECS = "http://127.0.0.1:9104";
   private static final String ACME = "7e1d2c3b-4a59-4867-9c0b-5a4f3e2d1c0b";
   private static final String GLOBEX = TenantAndUserRulesTest.GLOBEX;
   private static ConfigurableApplicationContext onEcs;

   @BeforeAll
   static void startOnEcs() throws Exception {
      onEcs = TestProgram.start(TestProgram.newDatabase("ecs"), "--oss.client.cloudian.enabled=false",
            "--oss.client.ecs.enabled=true", "--oss.client.ecs.admin.endpoint=" + ECS,
            "--oss.client.ecs.admin.username=root", "--oss.client.ecs.admin.password=ecs-password",
            "--oss.client.ecs.console.endpoint=" + ECS, "--oss.client.ecs.s3.endpoint=http://127.0.0.1:9090",
            "--oss.ecs.anonymousId=anonymous", "--oss.ecs.anonymousName=anonymous",
            "--oss.ecs.bucketLoggingId=bucket-logging");
   }

   @AfterAll
   static void stop() {
      TestProgram.stop(onEcs);
   }

   @Test
   void anEnabledTenantIsANamespaceWhoseUsersAreObjectUsersKeyedByTheirId() throws Exception {
      String objectUser = "acme-user@" + ACME;
      // out of the stand-in first, so that enabling the tenant and the user's first S3 call make them
      ecs("POST", "/object/users/deactivate", "{\"user\":\"" + objectUser + "\",\"namespace\":\"" + ACME + "\"}");
      ecs("POST", "/object/namespaces/namespace/" + ACME + "/deactivate", null);
      String program = "http://127.0.0.1:" + TestProgram.port(onEcs) + "/api/v1";
      String provider = TestProgram.vcdToken("administrator@System:vcd-password", "/provider");
      TestProgram.send(HTTP, "GET", program + "/core/tenants", provider, null, 200);
      TestProgram.send(HTTP, "PATCH", program + "/core/tenants/" + ACME, provider,
            "{\"active\":true,\"siteId\":\"4d2b6c1e-8f3a-4b7c-9e0d-1a2b3c4d5e6f\"}", 200);
      assertEquals(200, ecs("GET", "/object/namespaces/namespace/" + ACME, null).statusCode());

      String user = TestProgram.vcdToken("acme-user@acme:acme-password", "");
      TestProgram.send(HTTP, "GET", program + "/s3", user, null, 200);
      assertTrue(ecs("GET", "/object/users/" + ACME, null).body().contains("\"" + objectUser + "\""));
      JsonNode credentials = JSON.readTree(TestProgram.send(HTTP, "GET",
            program + "/core/tenants/" + ACME + "/users/acme-user/credentials", user, null, 200));
      assertEquals(objectUser, credentials.at("/items/0/accessKey").asText(), credentials.toString());
      // a second object user mapped to acme-user gives it a second key, on the second page of one
      String storageUsers = program + "/core/tenants/" + ACME + "/users/acme-user/storage-users";
      String admin = TestProgram.vcdToken("acme-admin@acme:acme-password", "");
      ecs("POST", "/object/users", "{\"user\":\"acme-extra@" + ACME + "\",\"namespace\":\"" + ACME + "\"}");
      TestProgram.send(HTTP, "PATCH", storageUsers, admin, "[{\"storageUserId\":\"" + objectUser
            + "\"},{\"storageUserId\":\"acme-extra@" + ACME + "\"}]", 200);
      JsonNode second = JSON.readTree(TestProgram.send(HTTP, "GET",
            program + "/core/tenants/" + ACME + "/users/acme-user/credentials?offset=1&limit=1", user, null, 200));
      assertEquals(List.of(1, 2), List.of(second.path("items").size(), second.at("/pageInfo/total").asInt()),
            second.toString());
      TestProgram.send(HTTP, "PATCH", storageUsers, admin, "[{\"storageUserId\":\"" + objectUser + "\"}]", 200);

      // as after a restart: the exchange cache empty, the object user already on the platform
      onEcs.getBean(OssCaches.class).removeAllUserCredentials();
      TestProgram.send(HTTP, "GET", program + "/s3", TestProgram.vcdToken("acme-user@acme:acme-password", ""), null,
            200);
   }

   /** The buckets of two tenants' users (acme's two key holders) are found again, each in its namespace with its owner. */
   @Test
   void theGlobalBucketSyncFindsEachBucketUnderItsOwnTenantAndOwner() throws Exception {
      List<String[]> buckets = new ArrayList<>();
      assertEquals(Map.of(ACME, "COMPLETED", GLOBEX, "COMPLETED"), TestProgram.syncBucketsOfTwoTenants(onEcs, "ECS", buckets));
      String provider = TestProgram.vcdToken("administrator@System:vcd-password", "/provider");
      for (String[] bucket : buckets) {
         BucketInfo row = onEcs.getBean(BucketInfoRepository.class).findByPath("ECS/" + bucket[2]).orElseThrow();
         assertEquals(List.of(bucket[0], bucket[1]), List.of(row.getStorageTenantId(), row.getOwner()));
      }
      // each namespace's usage counts its own users' buckets
      assertEquals(List.of(2L, 1L), List.of(bucketCount(ACME, provider), bucketCount(GLOBEX, provider)));
      for (String[] bucket : buckets) {
         TestProgram.send(TestProgram.port(onEcs), "DELETE", "/api/v1/s3/" + bucket[2], bucket[3], null, 204);
      }
   }

   private static long bucketCount(String tenant, String provider) throws Exception {
      return JSON.readTree(TestProgram.send(TestProgram.port(onEcs), "GET", "/api/v1/core/tenants/" + tenant + "/usage",
            provider, null, 200).body()).path("bucketCount").asLong();
   }

   /** A call to the ECS management stand-in with a session token of its own. */
   private static HttpResponse<String> ecs(String method, String path, String body) throws Exception {
      String token = HTTP.send(HttpRequest.newBuilder(URI.create(ECS + "/login")).header("Authorization", "Basic "
            + Base64.getEncoder().encodeToString("root:ecs-password".getBytes(StandardCharsets.UTF_8))).build(),
            HttpResponse.BodyHandlers.discarding()).headers().firstValue("X-SDS-AUTH-TOKEN").orElseThrow();
      return HTTP.send(HttpRequest.newBuilder(URI.create(ECS + path)).header("X-SDS-AUTH-TOKEN", token)
            .header("Content-Type", "application/json")
            .method(method, body == null ? HttpRequest.BodyPublishers.noBody()
                  : HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString());
   }
}
