/*
 * Starts a second program instance in its own database with the Cloudian client off and the Amazon
 * client on, sending IAM, Organizations, STS, KMS and sign-in calls to port 9105 and S3 to port
 * 9090, then drives one tenant through a whole account life cycle over HTTP. The provider and user
 * tokens are taken through the shared instance before the new one starts. The port field holds the
 * new instance's port, so the local send reaches it and not the shared instance. The finally block
 * stops the instance even when an assertion fails, which also points OssCaches back at the shared
 * context.
 */
package com.vmware.voss.amazon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.vmware.voss.TestProgram;

import java.net.http.HttpResponse;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * The program on the Amazon platform (the AWS stand-in on 9105, S3 on S3Mock), in its own database:
 * the provider onboards acme on a new AWS account, InitAwsAccountJob takes the account to ready and
 * enables the tenant, the provider gets a console sign-in URL from the stand-in's federation
 * endpoint, a tenant user gets an IAM key and a bucket, and offboarding returns the account to the
 * reusable pool.
 */
class AmazonJobsTest {

   /**
    * Same tenant id that TestProgram enables as acme.
    */
   private static final String ACME = "7e1d2c3b-4a59-4867-9c0b-5a4f3e2d1c0b";
   /**
    * Sent with the active flag when the provider disables the tenant.
    */
   private static final String SITE = "4d2b6c1e-8f3a-4b7c-9e0d-1a2b3c4d5e6f";
   private static final ObjectMapper JSON = new ObjectMapper();
   /**
    * Set from the started instance before the first request; every local send reads it.
    */
   private int port;

   @Test
   void tenantOnANewAccountGetsKeysAndBucketsAndGivesTheAccountBack() throws Exception {
      String provider = TestProgram.vcdToken("administrator@System:vcd-password", "/provider");
      String user = TestProgram.vcdToken("acme-user@acme:acme-password", "");
      // newDatabase's URL setting replaces TestProgram's default database, and each argument here
      // overrides the default with the same name.
      ConfigurableApplicationContext amazon = TestProgram.start(TestProgram.newDatabase("amazon"),
            "--oss.client.cloudian.enabled=false", "--oss.client.amazon.enabled=true",
            "--oss.client.amazon.access-key=PRIMARY_KEY", "--oss.client.amazon.secret-key=PRIMARY_SECRET",
            "--voss.system.endpoint.region=us-east-1", "--oss.client.amazon.iam.endpoint=http://127.0.0.1:9105",
            "--oss.client.amazon.organizations.endpoint=http://127.0.0.1:9105",
            "--oss.client.amazon.sts.endpoint=http://127.0.0.1:9105",
            "--oss.client.amazon.kms.endpoint=http://127.0.0.1:9105",
            "--oss.client.amazon.signin.endpoint=http://127.0.0.1:9105/federation",
            "--oss.client.amazon.s3.endpoint=http://127.0.0.1:9090", "--oss.amazon.anonymousId=anonymous",
            "--oss.amazon.anonymousName=anonymous", "--oss.amazon.bucketLoggingId=bucket-logging");
      try {
         port = TestProgram.port(amazon);
         String onboard = "/api/v1/core/tenants/" + ACME + "/onboard";
         send("GET", "/api/v1/core/tenants", provider, null, 200);
         // The random email part gives each run a fresh account address; CREATE starts the flow
         // that makes a new account.
         send("POST", onboard, provider, "{\"startFlow\":\"CREATE\",\"email\":\"acme-"
               + UUID.randomUUID().toString().substring(0, 8) + "@example.com\"}", 200);
         JsonNode timeline = JSON.readTree(send("GET", onboard, provider, null, 200).body());
         // the job hands each pending account to a pool thread of its own
         for (int i = 0; i < 30 && !timeline.get("tenantEnabled").asBoolean(); i++) {
            TestProgram.runJob(amazon, "initAwsAccountCreateJob");
            Thread.sleep(2000);
            timeline = JSON.readTree(send("GET", onboard, provider, null, 200).body());
         }
         // The failure message is the whole timeline.
         assertEquals("ENABLED", timeline.get("accountStatus").asText(), timeline.toString());
         String account = timeline.get("accountId").asText();
         // An account id is twelve digits.
         assertTrue(account.matches("\\d{12}"), account);
         String console = JSON.readTree(send("POST", "/api/v1/core/console", provider, null, 200).body()).get("url")
               .asText();
         // The URL must point at the configured federation endpoint and carry a sign-in token and
         // a destination.
         assertTrue(console.matches("http://127\\.0\\.0\\.1:9105/federation\\?Action=login&SigninToken=[^&]+"
               + "&Destination=.+"), console);

         String credentials = "/api/v1/core/tenants/" + ACME + "/users/acme-user/credentials";
         // A new key answers 201 with its id in accessKey.
         String key = JSON.readTree(send("POST", credentials, user, "{}", 201).body()).get("accessKey").asText();
         assertTrue(send("GET", credentials, user, null, 200).body().contains(key));
         // removing one of two keys leaves the other listed
         String second = JSON.readTree(send("POST", credentials, user, "{}", 201).body()).get("accessKey").asText();
         // Deleting a key answers 204.
         send("DELETE", credentials + "/" + key, user, null, 204);
         String listed = send("GET", credentials, user, null, 200).body();
         assertTrue(listed.contains(second) && !listed.contains(key), listed);
         String bucket = "/api/v1/s3/amazon-jobs-" + UUID.randomUUID();
         send("PUT", bucket, user, null, 200);
         send("PUT", bucket + "/hello.txt", user, "hello", 200);
         assertEquals("hello", send("GET", bucket + "/hello.txt", user, null, 200).body());
         // The usage count includes the bucket just made while it still holds its object.
         assertEquals(1, JSON.readTree(send("GET", "/api/v1/core/tenants/" + ACME + "/users/acme-user/usage", user,
               null, 200).body()).get("bucketCount").asInt());
         send("DELETE", bucket + "/hello.txt", user, null, 204);
         send("DELETE", bucket, user, null, 204);

         // The tenant is disabled first; deleting the onboarding then moves the account to
         // DISABLED and lists it among the reusable accounts.
         send("PATCH", "/api/v1/core/tenants/" + ACME, provider, "{\"active\":false,\"siteId\":\"" + SITE + "\"}", 200);
         send("DELETE", onboard, provider, null, 204);
         assertEquals("DISABLED", JSON.readTree(send("GET", onboard, provider, null, 200).body())
               .get("accountStatus").asText());
         assertTrue(send("GET", "/api/v1/core/reusable-accounts", provider, null, 200).body().contains(account));
      } finally {
         // Runs even when an assertion fails, so the extra instance never outlives the test.
         TestProgram.stop(amazon);
      }
   }

   /**
    * Sends to the Amazon instance on port rather than the shared one.
    */
   private HttpResponse<String> send(String method, String path, String token, String body, Integer status)
         throws Exception {
      return TestProgram.send(port, method, path, token, body, status);
   }
}
