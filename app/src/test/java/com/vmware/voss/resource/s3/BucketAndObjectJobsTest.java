package com.vmware.voss.resource.s3;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.amazonaws.DefaultRequest;
import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.client.builder.AwsClientBuilder;
import com.amazonaws.http.HttpMethodName;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;
import com.amazonaws.services.s3.internal.AWSS3V4Signer;
import com.amazonaws.services.s3.model.AmazonS3Exception;
import com.amazonaws.services.s3.model.DeleteObjectsRequest;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.vmware.voss.TestProgram;
import com.vmware.voss.error.InvalidArgumentException;
import com.vmware.voss.security.S3KeyInfo;
import com.vmware.voss.security.S3RequestSigningContext;
import com.vmware.voss.security.S3SigV4Signer;
import com.vmware.voss.security.SecretProvider;
import com.vmware.voss.service.impl.SchemaServiceImpl;

import java.net.URI;
import java.net.http.HttpResponse;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;

/**
 * A tenant user's buckets and objects through the running program, signed in with a VCD token of
 * the stand-in, kept in S3Mock: the provider enables the tenant first.
 */
class BucketAndObjectJobsTest {

   private static final String ACME = "7e1d2c3b-4a59-4867-9c0b-5a4f3e2d1c0b";
   private static final String SITE = "4d2b6c1e-8f3a-4b7c-9e0d-1a2b3c4d5e6f";

   @Test
   void aTenantUserKeepsAnObjectInANewBucket() throws Exception {
      enableAcme();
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

   @Test
   void aStockS3ClientSignsWithACredentialTheProgramIssued() throws Exception {
      enableAcme();
      String user = TestProgram.vcdToken("acme-user@acme:acme-password", "");
      JsonNode key = new ObjectMapper().readTree(send("POST", "/api/v1/core/tenants/" + ACME
            + "/users/acme-user/credentials", user, "{}", 201).body());
      AmazonS3 s3 = s3Client(key.get("accessKey").asText(), key.get("secretKey").asText());

      String bucket = "sdk-" + UUID.randomUUID();
      s3.createBucket(bucket);
      s3.putObject(bucket, "notes/one.txt", "one");
      assertEquals("one", s3.getObjectAsString(bucket, "notes/one.txt"));
      s3.copyObject(bucket, "notes/one.txt", bucket, "two.txt");
      assertEquals(2, s3.listObjects(bucket).getObjectSummaries().size());
      assertEquals(2, s3.deleteObjects(new DeleteObjectsRequest(bucket).withKeys("notes/one.txt", "two.txt"))
            .getDeletedObjects().size());
      s3.deleteBucket(bucket);

      AmazonS3Exception refused = assertThrows(AmazonS3Exception.class,
            () -> s3Client(key.get("accessKey").asText(), "wrong-secret").listBuckets());
      assertEquals(401, refused.getStatusCode());
   }

   /** The program's SigV4 check gives the stock signer's signature only for the secret it was signed with. */
   @Test
   void aSignatureMatchesOnlyWithTheSecretItWasSignedWith() {
      DefaultRequest<Void> request = new DefaultRequest<>("Amazon S3");
      request.setHttpMethod(HttpMethodName.GET);
      request.setEndpoint(URI.create("http://127.0.0.1:8084"));
      request.setResourcePath("/api/v1/s3/some-bucket/some-key");
      AWSS3V4Signer signer = new AWSS3V4Signer();
      signer.setServiceName("s3");
      signer.setRegionName("Default");
      signer.sign(request, new BasicAWSCredentials("AKEXAMPLE", "right-secret"));
      String authorization = request.getHeaders().get("Authorization");
      String signature = authorization.substring(authorization.indexOf("Signature=") + "Signature=".length());

      S3SigV4Signer programSigner = new S3SigV4Signer();
      assertEquals(signature, programSigner.calculateSignature(signingContext(request, "right-secret")));
      assertNotEquals(signature, programSigner.calculateSignature(signingContext(request, "wrong-secret")));
   }

   /** Listing a bucket by folders filters and sorts folders by their parent and name. */
   @Test
   void folderListingsMayFilterByParentAndSortByName() {
      SchemaServiceImpl schemas = new SchemaServiceImpl();
      schemas.afterPropertiesSet();
      assertDoesNotThrow(() -> schemas.validate("folder", "parent==\"CLOUDIAN/b/\";name==\"re%\"", "name asc"));
      assertThrows(InvalidArgumentException.class, () -> schemas.validate("folder", "size==1", null));
   }

   private static void enableAcme() throws Exception {
      String provider = TestProgram.vcdToken("administrator@System:vcd-password", "/provider");
      send("GET", "/api/v1/core/tenants", provider, null, 200);
      HttpResponse<String> enabled = send("PATCH", "/api/v1/core/tenants/" + ACME, provider,
            "{\"active\":true,\"siteId\":\"" + SITE + "\"}", null);
      assertTrue(enabled.statusCode() == 200 || enabled.body().contains("FORBIDDEN_DUE_TO_TENANT_ENABLED"),
            enabled.body());
   }

   private static AmazonS3 s3Client(String accessKey, String secretKey) {
      return AmazonS3ClientBuilder.standard().withPathStyleAccessEnabled(true)
            .withEndpointConfiguration(new AwsClientBuilder.EndpointConfiguration(
                  "http://127.0.0.1:" + TestProgram.port() + "/api/v1/s3", "Default"))
            .withCredentials(new AWSStaticCredentialsProvider(new BasicAWSCredentials(accessKey, secretKey)))
            .build();
   }

   private static S3RequestSigningContext signingContext(DefaultRequest<Void> request, String secret) {
      return new S3RequestSigningContext("GET", request.getResourcePath(), request.getHeaders(), Map.of(), "Default",
            new SecretProvider() {
               @Override
               public S3KeyInfo getKeyInfo(String accessKey) {
                  return new S3KeyInfo(accessKey, secret);
               }
            });
   }

   private static HttpResponse<String> send(String method, String path, String token, String body, Integer status)
         throws Exception {
      return TestProgram.send(TestProgram.port(), method, path, token, body, status);
   }
}
