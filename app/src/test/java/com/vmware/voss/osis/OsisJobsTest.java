package com.vmware.voss.osis;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.vmware.voss.TestProgram;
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
import java.util.UUID;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * The program on an OSIS service (the OSIS stand-in), started once for the class with a database
 * of its own.
 */
class OsisJobsTest {

   /**
    * One client and one mapper serve all requests. OSIS must equal the admin endpoint passed at
    * startup, so that the test and the program read the same OSIS data.
    */
   private static final HttpClient HTTP = HttpClient.newHttpClient();
   private static final ObjectMapper JSON = new ObjectMapper();
   private static final String OSIS = "http://127.0.0.1:9106";
   private static final String ACME = "7e1d2c3b-4a59-4867-9c0b-5a4f3e2d1c0b";
   private static final String GLOBEX = TenantAndUserRulesTest.GLOBEX;
   /**
    * Set in startOnOsis and closed in stop. Both tests read its port and beans, so they depend on
    * the start having succeeded.
    */
   private static ConfigurableApplicationContext onOsis;

   @BeforeAll
   static void startOnOsis() throws Exception {
      // osis1 is the only OSIS service listed and enabled. Its admin credentials are the same ones
      // the osis helper sends.
      onOsis = TestProgram.start(TestProgram.newDatabase("osis"), "--oss.client.cloudian.enabled=false",
            "--oss.osis-services=osis1", "--oss.platform.osis1.enabled=true",
            "--oss.platform.osis1.admin.endpoint=" + OSIS, "--oss.platform.osis1.admin.username=osis-admin",
            "--oss.platform.osis1.admin.password=osis-password",
            "--oss.platform.osis1.admin.refresh-token=osis-refresh-token",
            "--oss.platform.osis1.s3.endpoint=http://127.0.0.1:9090", "--oss.osis.anonymousId=osis-anonymous",
            "--oss.osis.anonymousName=anonymous", "--oss.osis.bucketLoggingId=osis-bucket-logging");
   }

   @AfterAll
   static void stop() {
      TestProgram.stop(onOsis);
   }

   @Test
   void aTenantUsersFirstS3CallMakesItsOsisUserWhoseUsageIsAskedWithTheOsisIds() throws Exception {
      // the tenant and its users out of the stand-in first, so that the user's first S3 call makes it
      for (JsonNode tenant : JSON.readTree(osis("GET", "/api/v1/tenants").body()).get("items")) {
         // cd_tenant_ids is matched as JSON text, so every tenant whose list contains ACME is
         // deleted, more than one if there are several.
         if (tenant.get("cd_tenant_ids").toString().contains(ACME)) {
            osis("DELETE", "/api/v1/tenants/" + tenant.get("tenant_id").asText());
         }
      }
      String program = "http://127.0.0.1:" + TestProgram.port(onOsis) + "/api/v1";
      // The provider lists the tenants, then enables ACME on a site, before any of the user's
      // calls.
      String provider = TestProgram.vcdToken("administrator@System:vcd-password", "/provider");
      TestProgram.send(HTTP, "GET", program + "/core/tenants", provider, null, 200);
      TestProgram.send(HTTP, "PATCH", program + "/core/tenants/" + ACME, provider,
            "{\"active\":true,\"siteId\":\"4d2b6c1e-8f3a-4b7c-9e0d-1a2b3c4d5e6f\"}", 200);

      String user = TestProgram.vcdToken("acme-user@acme:acme-password", "");
      // This GET of the S3 root is the user's first S3 call of the run.
      TestProgram.send(HTTP, "GET", program + "/s3", user, null, 200);
      // the stand-in's capacity: only the OSIS tenant and user ids find the user's usage
      JsonNode usage = JSON.readTree(TestProgram.send(HTTP, "GET",
            program + "/core/tenants/" + ACME + "/users/acme-user/usage", user, null, 200));
      // 1L << 40 is 1099511627776 bytes. On failure, the message prints the whole usage answer.
      assertEquals(1L << 40, usage.path("totalBytes").asLong(), usage.toString());

      // a later session's S3 calls and the credential list find the user's one mapping
      user = TestProgram.vcdToken("acme-user@acme:acme-password", "");
      // The random suffix keeps the bucket name unique across runs that share the same OSIS data.
      String bucket = program + "/s3/osis-jobs-" + UUID.randomUUID();
      TestProgram.send(HTTP, "PUT", bucket, user, null, 200);
      TestProgram.send(HTTP, "PUT", bucket + "/hello.txt", user, "hello", 200);
      assertEquals("hello", TestProgram.send(HTTP, "GET", bucket + "/hello.txt", user, null, 200));
      TestProgram.send(HTTP, "GET", program + "/core/tenants/" + ACME + "/users/acme-user/credentials", user,
            null, 200);
      // The object is deleted before its bucket, and each delete is answered with 204.
      TestProgram.send(HTTP, "DELETE", bucket + "/hello.txt", user, null, 204);
      TestProgram.send(HTTP, "DELETE", bucket, user, null, 204);
   }

   /** The buckets of two tenants' users (acme's two key holders) are found again, each under its tenant and owner. */
   @Test
   void theGlobalBucketSyncFindsEachBucketUnderItsOwnTenantAndOwner() throws Exception {
      // Filled by syncBucketsOfTwoTenants. From its use below, each entry holds the Cloud Director
      // tenant id, the owner, the bucket name and a user token, at indexes 0 to 3.
      List<String[]> buckets = new ArrayList<>();
      // OSIS$OSIS1 is the prefix that stored bucket paths carry, as the findByPath lookup shows.
      Map<String, String> statuses = TestProgram.syncBucketsOfTwoTenants(onOsis, "OSIS$OSIS1", buckets);
      assertEquals(Map.of(ACME, "COMPLETED", GLOBEX, "COMPLETED"), statuses);
      for (String[] bucket : buckets) {
         // orElseThrow fails the test if no row was stored under the prefixed path.
         BucketInfo row = onOsis.getBean(BucketInfoRepository.class).findByPath("OSIS$OSIS1/" + bucket[2]).orElseThrow();
         // The OSIS tenant id is looked up by its Cloud Director id. The row must carry that id as
         // its storage tenant id, together with the bucket's owner.
         String tenant = JSON.readTree(osis("GET", "/api/v1/tenants/query?filter=cd_tenant_id==" + bucket[0]).body())
               .at("/items/0/tenant_id").asText();
         assertEquals(List.of(tenant, bucket[1]), List.of(row.getStorageTenantId(), row.getOwner()));
      }
      // With the first entry's token, acme-user's usage must count exactly one bucket.
      JsonNode usage = JSON.readTree(TestProgram.send(TestProgram.port(onOsis), "GET", "/api/v1/core/tenants/" + ACME
            + "/users/acme-user/usage", buckets.get(0)[3], null, 200).body());
      assertEquals(1L, usage.path("bucketCount").asLong(), usage.toString());
      // Each synced bucket is deleted through the program with its holder's token.
      for (String[] bucket : buckets) {
         TestProgram.send(TestProgram.port(onOsis), "DELETE", "/api/v1/s3/" + bucket[2], bucket[3], null, 204);
      }
   }

   /**
    * Calls the OSIS admin API with basic auth and no body, and returns the response without
    * checking its status.
    */
   private static HttpResponse<String> osis(String method, String path) throws Exception {
      return HTTP.send(HttpRequest.newBuilder(URI.create(OSIS + path)).header("Authorization", "Basic "
            + Base64.getEncoder().encodeToString("osis-admin:osis-password".getBytes(StandardCharsets.UTF_8)))
            .method(method, HttpRequest.BodyPublishers.noBody()).build(), HttpResponse.BodyHandlers.ofString());
   }
}
