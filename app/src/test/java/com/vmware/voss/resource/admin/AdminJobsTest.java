package com.vmware.voss.resource.admin;

import static com.vmware.voss.TestProgram.send;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.vmware.voss.TestProgram;
import com.vmware.voss.client.impl.CloudianAdminClient;
import com.vmware.voss.model.StoragePolicy;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.core.env.Environment;

/**
 * Administration jobs through the running program, signed in with VCD tokens of the stand-in, on
 * the Cloudian admin stand-in: the provider enables the tenant first.
 */
class AdminJobsTest {

   private static final HttpClient HTTP = HttpClient.newHttpClient();
   private static final ObjectMapper JSON = new ObjectMapper();
   private static final String ACME = "7e1d2c3b-4a59-4867-9c0b-5a4f3e2d1c0b";
   private static final String SITE = "4d2b6c1e-8f3a-4b7c-9e0d-1a2b3c4d5e6f";

   @Test
   void aTenantAdminCreatesDisablesAndDeletesAnS3Credential() throws Exception {
      enableAcme();
      String admin = TestProgram.vcdToken("acme-admin@acme:acme-password", "");
      // the first S3 call makes the user's storage user on the platform
      send("GET", "/api/v1/s3", admin, null, 200);
      String credentials = "/api/v1/core/tenants/" + ACME + "/users/acme-admin/credentials";

      String key = JSON.readTree(send("POST", credentials, admin, null, 201).body()).get("accessKey").asText();
      assertTrue(send("GET", credentials, admin, null, 200).body().contains(key));
      assertTrue(platformCredential(key).get("active").asBoolean());
      // an active key is refused and stays registered
      send("DELETE", credentials + "/" + key, admin, null, 403);
      send("GET", credentials + "/" + key, admin, null, 200);

      JsonNode disabled = JSON.readTree(send("PATCH", credentials + "/" + key, admin, "{\"active\":false}", 200).body());
      assertEquals(false, disabled.get("active").asBoolean());
      assertEquals(false, platformCredential(key).get("active").asBoolean());

      send("DELETE", credentials + "/" + key, admin, null, 204);
      assertTrue(platformCredential(key) == null);
   }

   /** A user cannot rotate another user's S3 key: the rotation is refused and the key stays on the platform. */
   @Test
   void aTenantUserCannotRotateAnotherUsersS3Credential() throws Exception {
      enableAcme();
      String admin = TestProgram.vcdToken("acme-admin@acme:acme-password", "");
      String user = TestProgram.vcdToken("acme-user@acme:acme-password", "");
      // the first S3 calls make the users' storage users on the platform
      send("GET", "/api/v1/s3", admin, null, 200);
      send("GET", "/api/v1/s3", user, null, 200);
      String credentials = "/api/v1/core/tenants/" + ACME + "/users/acme-admin/credentials";
      String key = JSON.readTree(send("POST", credentials, admin, null, 201).body()).get("accessKey").asText();

      HttpResponse<String> refused = send("PUT", "/api/v1/core/tenants/" + ACME + "/users/acme-user/credentials/" + key,
            user, null, 400);
      assertEquals("STATE_CONFLICT", JSON.readTree(refused.body()).get("code").asText());
      assertTrue(platformCredential(key) != null);
      send("PATCH", credentials + "/" + key, admin, "{\"active\":false}", 200);
      send("DELETE", credentials + "/" + key, admin, null, 204);
   }

   @Test
   void aTenantUserIsRefusedAProviderAdminCall() throws Exception {
      enableAcme();
      String user = TestProgram.vcdToken("acme-user@acme:acme-password", "");
      HttpResponse<String> refused = send("GET", "/api/v1/core/storage-tenants", user, null, 403);
      assertEquals("PERMISSION_DENIED", JSON.readTree(refused.body()).get("code").asText());
   }

   @Test
   void aDisabledTenantsUserIsRefusedForTheTenantState() throws Exception {
      enableAcme();
      String provider = TestProgram.vcdToken("administrator@System:vcd-password", "/provider");
      String user = TestProgram.vcdToken("acme-user@acme:acme-password", "");
      send("PATCH", "/api/v1/core/tenants/" + ACME, provider, "{\"active\":false,\"siteId\":\"" + SITE + "\"}", 200);
      try {
         HttpResponse<String> refused = send("GET", "/api/v1/core/current-user", user, null, 403);
         assertEquals("FORBIDDEN_DUE_TO_TENANT_STATE", JSON.readTree(refused.body()).get("code").asText());
      } finally {
         enableAcme();
      }
      send("GET", "/api/v1/core/current-user", user, null, 200);
   }

   /** A policy's replication scheme and status as the platform keeps them; INACTIVE is the platform's DISABLED. */
   @Test
   void aStoragePolicyMadeThroughTheApiReadsBackFromThePlatformWithItsSchemeAndStatus() throws Exception {
      String provider = TestProgram.vcdToken("administrator@System:vcd-password", "/provider");
      String id = JSON.readTree(send("POST", "/api/v1/core/storage-policies", provider,
            "{\"name\":\"Admin-Test-Three\",\"replicationScheme\":{\"DC1\":3},\"region\":\"Default\"}", 201).body())
            .get("id").asText();
      try {
         StoragePolicy onPlatform = TestProgram.bean(CloudianAdminClient.class).getStoragePolicy(id, false);
         assertEquals("Admin-Test-Three", onPlatform.getName());
         assertEquals(Map.of("DC1", 3), onPlatform.getReplicationScheme());

         send("PATCH", "/api/v1/core/storage-policies/" + id, provider, "{\"status\":\"INACTIVE\"}", 200);
         assertEquals("DISABLED", JSON.readTree(platform("GET", "/bppolicy?policyId=" + id, null).body())
               .get("status").asText());
         assertEquals("INACTIVE", JSON.readTree(send("GET", "/api/v1/core/storage-policies/" + id, provider, null, 200)
               .body()).get("status").asText());
      } finally {
         send("DELETE", "/api/v1/core/storage-policies/" + id, provider, null, 204);
      }
   }

   /** A tenant whose own policy is detached reads the region default as its policy. */
   @Test
   void aTenantWithoutAPolicyOfItsOwnReadsTheRegionDefault() throws Exception {
      enableAcme();
      String admin = TestProgram.vcdToken("acme-admin@acme:acme-password", "");
      String policy = "/api/v1/core/tenants/" + ACME + "/storage-policy";
      send("DELETE", policy, admin, null, 204);
      assertTrue(JSON.readTree(send("GET", policy, admin, null, 200).body()).get("regionDefault").asBoolean());
   }

   /** A platform's refusal reaches the answer: a create refused as its own category, others with the platform's status and text. */
   @Test
   void aStoragePolicyThePlatformRefusesAnswersWithThePlatformsError() throws Exception {
      String provider = TestProgram.vcdToken("administrator@System:vcd-password", "/provider");
      String policy = "{\"name\":\"Admin-Test-Twice\",\"replicationScheme\":{\"DC1\":3},\"region\":\"Default\"}";
      String id = JSON.readTree(send("POST", "/api/v1/core/storage-policies", provider, policy, 201).body()).get("id").asText();
      try {
         assertEquals("FAIL_TO_CREATE_STORAGE_POLICY", JSON.readTree(
               send("POST", "/api/v1/core/storage-policies", provider, policy, 500).body()).get("code").asText());
         // a new policy is PENDING for a while, and the platform makes only an ACTIVE one the default
         JsonNode refused = JSON.readTree(send("PATCH", "/api/v1/core/storage-policies/" + id, provider,
               "{\"regionDefault\":true}", 400).body());
         assertEquals("Only an ACTIVE storage policy can be the region default", refused.get("message").asText());
      } finally {
         send("DELETE", "/api/v1/core/storage-policies/" + id, provider, null, 204);
      }
   }

   /** A user's quota, kept on the platform in kilobytes, reads in bytes with what is left of it; no quota reads -1. */
   @Test
   void aUsersQuotaOnThePlatformReadsInBytesWithWhatIsLeft() throws Exception {
      enableAcme();
      String admin = TestProgram.vcdToken("acme-admin@acme:acme-password", "");
      // the first S3 call makes the user's storage user on the platform
      send("GET", "/api/v1/s3", admin, null, 200);
      String usage = "/api/v1/core/tenants/" + ACME + "/users/acme-admin/usage";
      String limits = "/qos/limits?groupId=" + ACME + "&userId=acme-admin";
      String quota = "{\"qosLimitList\":[{\"type\":\"STORAGE_QUOTA_KBYTES\",\"value\":%d}]}";

      assertEquals(200, platform("POST", limits, String.format(quota, -1L)).statusCode());
      JsonNode unlimited = JSON.readTree(send("GET", usage, admin, null, 200).body());
      assertEquals(-1L, unlimited.get("totalBytes").asLong());
      assertEquals(-1L, unlimited.get("availableBytes").asLong());
      assertEquals(200, platform("POST", limits, String.format(quota, 1048576L)).statusCode());
      try {
         JsonNode limited = JSON.readTree(send("GET", usage, admin, null, 200).body());
         assertEquals(1073741824L, limited.get("totalBytes").asLong());
         assertEquals(1073741824L - limited.get("usedBytes").asLong(), limited.get("availableBytes").asLong());
      } finally {
         platform("POST", limits, String.format(quota, -1L));
      }
   }

   private static void enableAcme() throws Exception {
      String provider = TestProgram.vcdToken("administrator@System:vcd-password", "/provider");
      send("GET", "/api/v1/core/tenants", provider, null, 200);
      HttpResponse<String> enabled = send("PATCH", "/api/v1/core/tenants/" + ACME, provider,
            "{\"active\":true,\"siteId\":\"" + SITE + "\"}", null);
      assertTrue(enabled.statusCode() == 200 || enabled.body().contains("FORBIDDEN_DUE_TO_TENANT_ENABLED"),
            enabled.body());
   }

   /** The credential as the Cloudian admin API holds it, null when it has none. */
   private static JsonNode platformCredential(String accessKey) throws Exception {
      HttpResponse<String> response = platform("GET", "/user/credentials?accessKey=" + accessKey, null);
      return response.statusCode() == 204 ? null : JSON.readTree(response.body());
   }

   /** A call of the Cloudian admin API the program is set to, as its system admin. */
   private static HttpResponse<String> platform(String method, String path, String body) throws Exception {
      Environment env = TestProgram.context().getEnvironment();
      String basic = env.getProperty("oss.client.cloudian.admin.username") + ":"
            + env.getProperty("oss.client.cloudian.admin.password");
      return HTTP.send(HttpRequest.newBuilder(URI.create(env.getProperty("oss.client.cloudian.admin.endpoint") + path))
            .header("Authorization", "Basic " + Base64.getEncoder().encodeToString(basic.getBytes(StandardCharsets.UTF_8)))
            .header("Content-Type", "application/json")
            .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body))
            .build(), HttpResponse.BodyHandlers.ofString());
   }
}
