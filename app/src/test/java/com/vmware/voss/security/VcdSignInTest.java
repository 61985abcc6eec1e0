package com.vmware.voss.security;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.vmware.voss.TestProgram;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

/** Sign-in with a VCD token through the running program, against the VCD stand-in of stubs/hosts. */
class VcdSignInTest {

   private static final HttpClient HTTP = HttpClient.newHttpClient();
   private static final ObjectMapper JSON = new ObjectMapper();

   @Test
   void aProviderAdminSignsInWithADirectorToken() throws Exception {
      // The token is for the System organization's administrator at the provider path, and 200 is
      // asserted before any field is read.
      JsonNode user = currentUser(TestProgram.vcdToken("administrator@System:vcd-password", "/provider"), null, 200);
      assertEquals("administrator", user.get("name").asText());
      assertEquals("PROVIDER_ADMIN", user.get("role").asText());
      assertEquals("System", user.get("tenant").get("name").asText());
   }

   @Test
   void refusesATokenTheDirectorDoesNotKnowAndAContextItMayNotPoseAs() throws Exception {
      // An unknown session string gets a 401 with code VCLOUD_TOKEN_AUTH_ERROR.
      assertEquals("VCLOUD_TOKEN_AUTH_ERROR", currentUser("not-a-session", null, 401).get("code").asText());

      // the tenant org of the stand-in's seed, whose tenant has not allowed the provider to pose as it
      String token = TestProgram.vcdToken("administrator@System:vcd-password", "/provider");
      // once the provider has listed the tenants, the program knows the org, which has not allowed posing
      call("/api/v1/core/tenants", token, null, 200);
      // The same provider token with the tenant org's id as context is refused with 401, not 200.
      assertEquals("ERROR_POSE_AS_FORBIDDEN",
            currentUser(token, "7e1d2c3b-4a59-4867-9c0b-5a4f3e2d1c0b", 401).get("code").asText());
   }

   @Test
   void anErrorAnswersWithTheStatusOfItsCategory() throws Exception {
      String token = TestProgram.vcdToken("administrator@System:vcd-password", "/provider");
      // Sent by hand rather than through call, because call only does GET and this needs a PATCH
      // with a JSON body.
      int port = TestProgram.port();
      // ErrorCategory.INVALID_REQUEST (400, "InvalidRequest"), through ResourceBase
      HttpResponse<String> response = HTTP.send(HttpRequest.newBuilder(
            URI.create("http://127.0.0.1:" + port + "/api/v1/core/tenants/7e1d2c3b-4a59-4867-9c0b-5a4f3e2d1c0b"))
            .header("Authorization", "Bearer " + token).header("Content-Type", "application/json")
            .method("PATCH", HttpRequest.BodyPublishers.ofString("{\"active\":false}")).build(),
            HttpResponse.BodyHandlers.ofString());
      // The body is passed as the failure message, so a wrong status shows what the program
      // answered.
      assertEquals(400, response.statusCode(), response.body());
      assertEquals("InvalidRequest", JSON.readTree(response.body()).get("code").asText());
   }

   private static JsonNode currentUser(String token, String tenantContext, int status) throws Exception {
      return call("/api/v1/core/current-user", token, tenantContext, status);
   }

   private static JsonNode call(String path, String token, String tenantContext, int status) throws Exception {
      int port = TestProgram.port();
      HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path))
            .header("Authorization", "Bearer " + token);
      // Without a context the header is left out entirely rather than sent empty.
      if (tenantContext != null) {
         request.header("X-VMWARE-VCLOUD-TENANT-CONTEXT", tenantContext);
      }
      HttpResponse<String> response = HTTP.send(request.build(), HttpResponse.BodyHandlers.ofString());
      // The status is checked before parsing, so an unexpected answer fails here with its body as
      // the message.
      assertEquals(status, response.statusCode(), response.body());
      return JSON.readTree(response.body());
   }
}
