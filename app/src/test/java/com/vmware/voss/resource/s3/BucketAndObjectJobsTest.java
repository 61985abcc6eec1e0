package com.vmware.voss.resource.s3;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vmware.voss.TestProgram;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.UUID;

import org.junit.jupiter.api.Test;

/**
 * A tenant user's buckets and objects through the running program, signed in with a VCD token of
 * the stand-in, kept in S3Mock: the provider enables the tenant first.
 */
class BucketAndObjectJobsTest {

   private static final HttpClient HTTP = HttpClient.newHttpClient();
   private static final String ACME = "7e1d2c3b-4a59-4867-9c0b-5a4f3e2d1c0b";
   private static final String SITE = "4d2b6c1e-8f3a-4b7c-9e0d-1a2b3c4d5e6f";

   @Test
   void aTenantUserKeepsAnObjectInANewBucket() throws Exception {
      String provider = TestProgram.vcdToken("administrator@System:vcd-password", "/provider");
      send("GET", "/api/v1/core/tenants", provider, null, 200);
      HttpResponse<String> enabled = send("PATCH", "/api/v1/core/tenants/" + ACME, provider,
            "{\"active\":true,\"siteId\":\"" + SITE + "\"}", null);
      assertTrue(enabled.statusCode() == 200 || enabled.body().contains("FORBIDDEN_DUE_TO_TENANT_ENABLED"),
            enabled.body());

      String user = TestProgram.vcdToken("acme-user@acme:acme-password", "");
      String bucket = "/api/v1/s3/jobs-" + UUID.randomUUID();
      send("PUT", bucket, user, null, 200);
      send("PUT", bucket + "/notes/hello.txt", user, "hello", 200);

      assertEquals("hello", send("GET", bucket + "/notes/hello.txt", user, null, 200).body());
      assertTrue(send("GET", bucket, user, null, 200).body().contains("<Key>notes/hello.txt</Key>"));

      send("DELETE", bucket + "/notes/hello.txt", user, null, 204);
      send("DELETE", bucket, user, null, 204);
      send("GET", bucket + "/notes/hello.txt", user, null, 404);
   }

   private static HttpResponse<String> send(String method, String path, String token, String body, Integer status)
         throws Exception {
      int port = TestProgram.port();
      HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path))
            .header("Authorization", "Bearer " + token)
            .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
      if (body != null) {
         request.header("Content-Type", body.startsWith("{") ? "application/json" : "text/plain");
      }
      HttpResponse<String> response = HTTP.send(request.build(), HttpResponse.BodyHandlers.ofString());
      if (status != null) {
         assertEquals(status.intValue(), response.statusCode(), method + " " + path + ": " + response.body());
      }
      return response;
   }
}
