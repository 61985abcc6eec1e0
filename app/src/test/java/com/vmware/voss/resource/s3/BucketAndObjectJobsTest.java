/*
 * Runs bucket and object calls through the program's /api/v1/s3 path with VCD bearer tokens, and
 * through the AWS SDK signing with keys the program issues. Results are checked in response bodies
 * and headers, in the ACL the Cloudian platform holds, and in bucket and object rows. Most tests
 * first call enableAcme, which as provider activates the acme tenant on SITE and also accepts an
 * already-enabled answer. Bucket names carry a random UUID, and each test deletes what it made,
 * several in finally blocks. Two tests call program classes directly: the SigV4 signer and the
 * schema validator.
 */
package com.vmware.voss.resource.s3;

import static com.vmware.voss.TestProgram.send;
import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.amazonaws.ClientConfiguration;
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
import com.vmware.voss.data.model.BucketInfo;
import com.vmware.voss.data.model.ObjectInfo;
import com.vmware.voss.data.repository.BucketInfoRepository;
import com.vmware.voss.data.repository.ObjectInfoRepository;
import com.vmware.voss.error.InvalidArgumentException;
import com.vmware.voss.security.S3KeyInfo;
import com.vmware.voss.security.S3RequestSigningContext;
import com.vmware.voss.security.S3SigV4Signer;
import com.vmware.voss.security.SecretProvider;
import com.vmware.voss.service.impl.SchemaServiceImpl;

import java.net.InetAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;

/**
 * A tenant user's buckets and objects through the running program, signed in with a VCD token of
 * the stand-in, kept in S3Mock: the provider enables the tenant first.
 */
class BucketAndObjectJobsTest {

   /**
    * Tenant id of the acme org; its users' tokens come from vcdToken with the acme org.
    */
   private static final String ACME = "7e1d2c3b-4a59-4867-9c0b-5a4f3e2d1c0b";
   /**
    * Site id sent with each enabling PATCH.
    */
   private static final String SITE = "4d2b6c1e-8f3a-4b7c-9e0d-1a2b3c4d5e6f";

   /**
    * One bucket walks through object put and get, listing, tagging, the three bucket configuration
    * kinds, folder metadata, and a versions listing by folder. It ends by deleting everything,
    * then a GET of the deleted object answers 404.
    */
   @Test
   void aTenantUserKeepsAnObjectInANewBucket() throws Exception {
      enableAcme();
      String user = TestProgram.vcdToken("acme-user@acme:acme-password", "");
      // A random name keeps runs and tests from sharing a bucket.
      String bucket = "/api/v1/s3/jobs-" + UUID.randomUUID();
      send("PUT", bucket, user, null, 200);
      send("PUT", bucket + "/notes/hello.txt", user, "hello", 200);

      assertEquals("hello", send("GET", bucket + "/notes/hello.txt", user, null, 200).body());
      assertTrue(send("GET", bucket, user, null, 200).body().contains("<Key>notes/hello.txt</Key>"));
      // The tagging PUT answers 204, unlike the 200 of the bucket and object PUTs.
      send("PUT", bucket + "?tagging", user, "<Tagging><TagSet><Tag><Key>team</Key><Value>blue</Value></Tag></TagSet></Tagging>", 204);
      assertTrue(send("GET", bucket + "?tagging", user, null, 200).body().contains("<Key>team</Key><Value>blue</Value>"));
      // The query flag is the lowercased kind, e.g. "Metrics" gives "?metrics". A new bucket lists
      // no <Id>, and after a PUT with id=c1 the list holds that configuration.
      for (String kind : List.of("Analytics", "Metrics", "Inventory")) {
         String list = bucket + "?" + kind.toLowerCase();
         assertFalse(send("GET", list, user, null, 200).body().contains("<Id>"));
         send("PUT", list + "&id=c1", user, "<" + kind + "Configuration><Id>c1</Id></" + kind + "Configuration>", 200);
         assertTrue(send("GET", list, user, null, 200).body().contains("<" + kind + "Configuration><Id>c1</Id>"));
      }

      // the owner of a folder object updates its metadata; a listing of versions gives each folder
      send("PUT", bucket + "/docs/", user, "", 200);
      // A plain HttpClient call carries the copy-source and metadata-directive headers.
      // bucket.substring(10) drops the ten characters of "/api/v1/s3", so the source is
      // "/jobs-<uuid>/docs/", copied onto itself with REPLACE.
      HttpResponse<String> updated = HttpClient.newHttpClient().send(HttpRequest.newBuilder(
            URI.create("http://127.0.0.1:" + TestProgram.port() + bucket + "/docs/?meta"))
            .header("Authorization", "Bearer " + user).header("x-amz-copy-source", bucket.substring(10) + "/docs/")
            .header("x-amz-metadata-directive", "REPLACE").header("x-amz-meta-team", "blue")
            .PUT(HttpRequest.BodyPublishers.noBody()).build(), HttpResponse.BodyHandlers.ofString());
      assertEquals(200, updated.statusCode(), updated.body());
      // HEAD on the folder reads back the replaced metadata header.
      assertEquals("blue", send("HEAD", bucket + "/docs/", user, null, 200).headers().firstValue("x-amz-meta-team").orElse(null));
      // With delimiter "/", the keys docs/ and notes/hello.txt fold into two CommonPrefixes, docs/
      // first, and the body must be the whole ListVersionsResult.
      String versions = send("GET", bucket + "?versions&delimiter=/", user, null, 200).body();
      assertTrue(versions.endsWith("</ListVersionsResult>") && versions.contains(
            "<CommonPrefixes><Prefix>docs/</Prefix></CommonPrefixes><CommonPrefixes><Prefix>notes/</Prefix></CommonPrefixes>"), versions);
      send("DELETE", bucket + "/docs/", user, null, 204);

      // The bucket is deleted only after its objects are, and a GET of the object then answers
      // 404.
      send("DELETE", bucket + "/notes/hello.txt", user, null, 204);
      send("DELETE", bucket, user, null, 204);
      send("GET", bucket + "/notes/hello.txt", user, null, 404);
   }

   /** The parts of an upload whose key is in a folder list under that key. */
   @Test
   void theUploadOfAnObjectInAFolderListsItsParts() throws Exception {
      // Starts a multipart upload for a key under notes/, uploads part 1, lists the parts by
      // upload id, then aborts the upload before deleting the bucket.
      enableAcme();
      String user = TestProgram.vcdToken("acme-user@acme:acme-password", "");
      String bucket = "/api/v1/s3/parts-" + UUID.randomUUID();
      String object = bucket + "/notes/big.bin";
      send("PUT", bucket, user, null, 200);
      // The (?s) flag lets . cross line breaks, so the whole XML body is replaced by the text
      // between the UploadId tags.
      String upload = send("POST", object + "?uploads", user, null, 200).body()
            .replaceAll("(?s).*<UploadId>(.*)</UploadId>.*", "$1");
      send("PUT", object + "?partNumber=1&uploadId=" + upload, user, "part", 200);
      String parts = send("GET", object + "?uploadId=" + upload, user, null, 200).body();
      assertTrue(parts.contains("<Key>notes/big.bin</Key>") && parts.contains("<PartNumber>1</PartNumber>"), parts);
      // DELETE with uploadId aborts the upload, and the bucket delete follows it.
      send("DELETE", object + "?uploadId=" + upload, user, null, 204);
      send("DELETE", bucket, user, null, 204);
   }

   /**
    * A key pair issued through the credentials API signs stock SDK calls, both path style and
    * virtual-host style, and a wrong secret is refused with 401.
    */
   @Test
   void aStockS3ClientSignsWithACredentialTheProgramIssued() throws Exception {
      enableAcme();
      String user = TestProgram.vcdToken("acme-user@acme:acme-password", "");
      // Posting "{}" to the user's credentials issues a pair read from accessKey and secretKey.
      JsonNode key = new ObjectMapper().readTree(send("POST", "/api/v1/core/tenants/" + ACME
            + "/users/acme-user/credentials", user, "{}", 201).body());
      AmazonS3 s3 = s3Client(key.get("accessKey").asText(), key.get("secretKey").asText());

      String bucket = "sdk-" + UUID.randomUUID();
      s3.createBucket(bucket);
      s3.putObject(bucket, "notes/one.txt", "one");
      assertEquals("one", s3.getObjectAsString(bucket, "notes/one.txt"));
      // The copy adds a second object, so the listing holds 2, and the batch delete reports both
      // keys deleted.
      s3.copyObject(bucket, "notes/one.txt", bucket, "two.txt");
      assertEquals(2, s3.listObjects(bucket).getObjectSummaries().size());
      assertEquals(2, s3.deleteObjects(new DeleteObjectsRequest(bucket).withKeys("notes/one.txt", "two.txt"))
            .getDeletedObjects().size());

      // virtual-host style, the bucket in the Host (<bucket>.s3.example, resolved to this machine),
      // for a key that itself starts with the bucket's name
      AmazonS3 virtualHost = AmazonS3ClientBuilder.standard()
            .withEndpointConfiguration(new AwsClientBuilder.EndpointConfiguration(
                  "http://s3.example:" + TestProgram.port(), "Default"))
            .withClientConfiguration(new ClientConfiguration()
                  .withDnsResolver(host -> new InetAddress[] {InetAddress.getByName("127.0.0.1")}))
            .withCredentials(new AWSStaticCredentialsProvider(new BasicAWSCredentials(
                  key.get("accessKey").asText(), key.get("secretKey").asText())))
            .build();
      // The key starts with the bucket's name, e.g. "sdk-<uuid>/sdk-<uuid>/a.txt" as a path, and
      // it must read back under that full key.
      virtualHost.putObject(bucket, bucket + "/a.txt", "a");
      assertEquals("a", virtualHost.getObjectAsString(bucket, bucket + "/a.txt"));
      virtualHost.deleteObject(bucket, bucket + "/a.txt");
      // The bucket is deleted only once both the path-style and the virtual-host objects are gone.
      s3.deleteBucket(bucket);

      // Same access key with another secret: the SDK raises AmazonS3Exception, and its status is
      // checked to be 401.
      AmazonS3Exception refused = assertThrows(AmazonS3Exception.class,
            () -> s3Client(key.get("accessKey").asText(), "wrong-secret").listBuckets());
      assertEquals(401, refused.getStatusCode());
   }

   /** A bucket with versioning on keeps each version of an object, read and deleted by its version id. */
   @Test
   void aVersionedBucketKeepsEveryVersionOfAnObject() throws Exception {
      // Turns versioning on, writes one key twice, reads the latest and the first by version id,
      // then deletes both versions by id and then the bucket.
      enableAcme();
      String user = TestProgram.vcdToken("acme-user@acme:acme-password", "");
      String bucket = "/api/v1/s3/versions-" + UUID.randomUUID();
      send("PUT", bucket, user, null, 200);
      send("PUT", bucket + "?versioning", user,
            "<VersioningConfiguration><Status>Enabled</Status></VersioningConfiguration>", 200);
      assertTrue(send("GET", bucket + "?versioning", user, null, 200).body().contains("<Status>Enabled</Status>"));

      // Each PUT must return x-amz-version-id; orElseThrow fails the test when it is absent.
      String first = send("PUT", bucket + "/a.txt", user, "one", 200).headers().firstValue("x-amz-version-id").orElseThrow();
      String second = send("PUT", bucket + "/a.txt", user, "two", 200).headers().firstValue("x-amz-version-id").orElseThrow();
      assertEquals("two", send("GET", bucket + "/a.txt", user, null, 200).body());
      // The first version id still reads the older body "one".
      assertEquals("one", send("GET", bucket + "/a.txt?versionId=" + first, user, null, 200).body());

      // the platform refuses to delete a bucket that still holds a version or a delete marker
      send("DELETE", bucket + "/a.txt?versionId=" + first, user, null, 204);
      send("DELETE", bucket + "/a.txt?versionId=" + second, user, null, 204);
      send("DELETE", bucket, user, null, 204);
   }

   /**
    * An object grant names users by their Cloud Director ids: the platform keeps the users'
    * canonical ids, and the grant reads back by the Cloud Director ids.
    */
   @Test
   void anObjectGrantIsKeptOnThePlatformByCanonicalIds() throws Exception {
      // Grants READ on an object to acme-admin by its VCD id. The platform's own ACL must show
      // READ without either VCD id, and the program's ACL must read back owner and grantee by VCD
      // id with display names.
      enableAcme();
      String admin = TestProgram.vcdToken("acme-admin@acme:acme-password", "");
      String user = TestProgram.vcdToken("acme-user@acme:acme-password", "");
      // the first S3 call makes the grantee's storage user on the platform
      send("GET", "/api/v1/s3", admin, null, 200);
      // userId reads each user's id from the current-user call.
      String adminId = userId(admin);
      String userId = userId(user);
      // The path holds bucket and key, e.g. "/acl-<uuid>/a.txt". Cutting at the last '/' gives the
      // bucket "/acl-<uuid>".
      String object = "/acl-" + UUID.randomUUID() + "/a.txt";
      send("PUT", "/api/v1/s3" + object.substring(0, object.lastIndexOf('/')), user, null, 200);
      send("PUT", "/api/v1/s3" + object, user, "a", 200);
      try {
         send("PUT", "/api/v1/s3" + object + "?acl", user, readGrant(userId, adminId), 200);
         // Reads the ACL straight from the platform's S3 endpoint set in the program's
         // environment, with no authorization header.
         String onPlatform = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(TestProgram.context().getEnvironment()
               .getProperty("oss.client.cloudian.s3.endpoint") + object + "?acl")).build(),
               HttpResponse.BodyHandlers.ofString()).body();
         assertTrue(onPlatform.contains("<Permission>READ</Permission>"), onPlatform);
         // Neither VCD id may appear on the platform, so the grant was stored under other ids.
         assertFalse(onPlatform.contains(adminId) || onPlatform.contains(userId), onPlatform);

         String readBack = send("GET", "/api/v1/s3" + object + "?acl", user, null, 200).body();
         assertTrue(readBack.contains("<Owner><ID>" + userId + "</ID><DisplayName>acme-user</DisplayName></Owner>"), readBack);
         assertTrue(readBack.contains("<Grantee><ID>" + adminId + "</ID><DisplayName>acme-admin</DisplayName></Grantee>"
               + "<Permission>READ</Permission>"), readBack);
      } finally {
         send("DELETE", "/api/v1/s3" + object, user, null, 204);
         send("DELETE", "/api/v1/s3" + object.substring(0, object.lastIndexOf('/')), user, null, 204);
      }
   }

   /**
    * A bucket granted to another user of the tenant by its Cloud Director id reads back by that id
    * and is in that user's shared list, not its own.
    */
   @Test
   void aBucketGrantedToAnotherUserIsInItsSharedList() throws Exception {
      // acme-user grants READ on a new bucket to acme-admin. The bucket then shows in acme-admin's
      // ?shared list, and not in that user's own list.
      enableAcme();
      String admin = TestProgram.vcdToken("acme-admin@acme:acme-password", "");
      String user = TestProgram.vcdToken("acme-user@acme:acme-password", "");
      // The grantee's first S3 call comes before the grant names it.
      send("GET", "/api/v1/s3", admin, null, 200);
      String name = "shared-" + UUID.randomUUID();
      send("PUT", "/api/v1/s3/" + name, user, null, 200);
      try {
         send("PUT", "/api/v1/s3/" + name + "?acl", user, readGrant(userId(user), userId(admin)), 200);
         assertTrue(send("GET", "/api/v1/s3/" + name + "?acl", user, null, 200).body().contains("<ID>" + userId(admin)
               + "</ID><DisplayName>acme-admin</DisplayName></Grantee><Permission>READ</Permission>"));
         assertTrue(send("GET", "/api/v1/s3?shared", admin, null, 200).body().contains("<Name>" + name + "</Name>"));
         assertFalse(send("GET", "/api/v1/s3", admin, null, 200).body().contains("<Name>" + name + "</Name>"));
      } finally {
         send("DELETE", "/api/v1/s3/" + name, user, null, 204);
      }
   }

   /**
    * The global bucket sync finds the buckets and objects of each key holder of a tenant again, each
    * with its owner, and drops an object row the platform does not hold, whether its key sorts before
    * or after the bucket's object (globex is left out: another test purges it from the platform).
    */
   @Test
   void theGlobalBucketSyncFindsEachOwnersBucketsAgain() throws Exception {
      // Two buckets of different owners each get an object, and then lose their bucket and object
      // rows. Each bucket also gets a row for a key the platform lacks. After the sync job, the
      // rows are back with tenant and owner, and the stale rows are gone.
      enableAcme();
      String provider = TestProgram.vcdToken("administrator@System:vcd-password", "/provider");
      String user = TestProgram.vcdToken("acme-user@acme:acme-password", "");
      String admin = TestProgram.vcdToken("acme-admin@acme:acme-password", "");
      // each bucket also gets a row of an object the platform does not hold: {bucket, token, owner, stale key}
      List<String[]> owned = List.of(new String[] {"/sync-" + UUID.randomUUID(), user, "acme-user", "0.txt"},
            new String[] {"/sync-" + UUID.randomUUID(), admin, "acme-admin", "z.txt"});
      for (String[] bucket : owned) {
         send("PUT", "/api/v1/s3" + bucket[0], bucket[1], null, 200);
         send("PUT", "/api/v1/s3" + bucket[0] + "/a.txt", bucket[1], "a", 200);
         // Rows are found by "CLOUDIAN" plus the bucket path, e.g. "CLOUDIAN/sync-<uuid>".
         // Deleting them leaves the sync to rebuild both rows.
         TestProgram.bean(BucketInfoRepository.class).findByPath("CLOUDIAN" + bucket[0])
               .ifPresent(TestProgram.bean(BucketInfoRepository.class)::delete);
         TestProgram.bean(ObjectInfoRepository.class).findByPath("CLOUDIAN" + bucket[0] + "/a.txt")
               .ifPresent(TestProgram.bean(ObjectInfoRepository.class)::delete);
         // The stale row gets path, bucket path, key and tenant, but no owner.
         ObjectInfo stale = new ObjectInfo();
         stale.setPath("CLOUDIAN" + bucket[0] + "/" + bucket[3]);
         stale.setBucketPath("CLOUDIAN" + bucket[0]);
         stale.setKey(bucket[3]);
         stale.setStorageTenantId(ACME);
         TestProgram.bean(ObjectInfoRepository.class).save(stale);
      }
      // Before the sync, acme-user's list lacks the admin's bucket name, with substring(1)
      // dropping its leading '/'.
      assertFalse(send("GET", "/api/v1/s3", user, null, 200).body().contains(owned.get(1)[0].substring(1)));

      // sync-now schedules the job (its first run a minute on); it is fired at once
      send("PATCH", "/api/v1/core/global-bucket-sync-now", provider, null, 200);
      TestProgram.runJob("syncGlobalBucketJob");

      for (String[] bucket : owned) {
         BucketInfo info = TestProgram.bean(BucketInfoRepository.class).findByPath("CLOUDIAN" + bucket[0]).orElseThrow();
         ObjectInfo object = TestProgram.bean(ObjectInfoRepository.class).findByPath("CLOUDIAN" + bucket[0] + "/a.txt").orElseThrow();
         // Tenant and owner of both rows are compared as one list, so a failure shows all four
         // values.
         assertEquals(List.of(ACME, bucket[2], ACME, bucket[2]),
               List.of(info.getStorageTenantId(), info.getOwner(), object.getStorageTenantId(), object.getOwner()));
         // The stale row must be gone after the sync, and the message names its key.
         assertFalse(TestProgram.bean(ObjectInfoRepository.class).findByPath("CLOUDIAN" + bucket[0] + "/" + bucket[3])
               .isPresent(), bucket[3]);
         send("DELETE", "/api/v1/s3" + bucket[0] + "/a.txt", bucket[1], null, 204);
         send("DELETE", "/api/v1/s3" + bucket[0], bucket[1], null, 204);
      }
   }

   /** The program's SigV4 check gives the stock signer's signature only for the secret it was signed with. */
   @Test
   void aSignatureMatchesOnlyWithTheSecretItWasSignedWith() {
      // The SDK's own S3 signer signs a GET for service s3 in region Default. Its signature must
      // equal the program's signer's result only when the program is given the same secret.
      DefaultRequest<Void> request = new DefaultRequest<>("Amazon S3");
      request.setHttpMethod(HttpMethodName.GET);
      request.setEndpoint(URI.create("http://127.0.0.1:8084"));
      request.setResourcePath("/api/v1/s3/some-bucket/some-key");
      AWSS3V4Signer signer = new AWSS3V4Signer();
      signer.setServiceName("s3");
      signer.setRegionName("Default");
      signer.sign(request, new BasicAWSCredentials("AKEXAMPLE", "right-secret"));
      String authorization = request.getHeaders().get("Authorization");
      // The signature is the header's text after "Signature=" to its end.
      String signature = authorization.substring(authorization.indexOf("Signature=") + "Signature=".length());

      S3SigV4Signer programSigner = new S3SigV4Signer();
      assertEquals(signature, programSigner.calculateSignature(signingContext(request, "right-secret")));
      assertNotEquals(signature, programSigner.calculateSignature(signingContext(request, "wrong-secret")));
   }

   /** Listing a bucket by folders filters and sorts folders by their parent and name. */
   @Test
   void folderListingsMayFilterByParentAndSortByName() {
      // The validator is built by hand, so its setup method is called directly before validate.
      SchemaServiceImpl schemas = new SchemaServiceImpl();
      schemas.afterPropertiesSet();
      // A filter on parent and on name with a "re%" pattern, sorted by "name asc", passes. A
      // filter on size raises InvalidArgumentException.
      assertDoesNotThrow(() -> schemas.validate("folder", "parent==\"CLOUDIAN/b/\";name==\"re%\"", "name asc"));
      assertThrows(InvalidArgumentException.class, () -> schemas.validate("folder", "size==1", null));
   }

   /**
    * Same enabling as in the tenant rules test: the PATCH passes a null status, and either 200 or
    * a FORBIDDEN_DUE_TO_TENANT_ENABLED body passes.
    */
   private static void enableAcme() throws Exception {
      String provider = TestProgram.vcdToken("administrator@System:vcd-password", "/provider");
      send("GET", "/api/v1/core/tenants", provider, null, 200);
      HttpResponse<String> enabled = send("PATCH", "/api/v1/core/tenants/" + ACME, provider,
            "{\"active\":true,\"siteId\":\"" + SITE + "\"}", null);
      assertTrue(enabled.statusCode() == 200 || enabled.body().contains("FORBIDDEN_DUE_TO_TENANT_ENABLED"),
            enabled.body());
   }

   /**
    * Returns the "id" field of the current-user answer for the token's user.
    */
   private static String userId(String token) throws Exception {
      return new ObjectMapper().readTree(send("GET", "/api/v1/core/current-user", token, null, 200).body()).get("id").asText();
   }

   /**
    * Builds a path-style SDK client whose endpoint already holds /api/v1/s3, signing for region
    * Default as the program's signer check does.
    */
   private static AmazonS3 s3Client(String accessKey, String secretKey) {
      return AmazonS3ClientBuilder.standard().withPathStyleAccessEnabled(true)
            .withEndpointConfiguration(new AwsClientBuilder.EndpointConfiguration(
                  "http://127.0.0.1:" + TestProgram.port() + "/api/v1/s3", "Default"))
            .withCredentials(new AWSStaticCredentialsProvider(new BasicAWSCredentials(accessKey, secretKey)))
            .build();
   }

   /**
    * Signing context for a GET with the request's path and signed headers, no query parameters and
    * region Default. Its SecretProvider returns the given secret for any access key.
    */
   private static S3RequestSigningContext signingContext(DefaultRequest<Void> request, String secret) {
      return new S3RequestSigningContext("GET", request.getResourcePath(), request.getHeaders(), Map.of(), "Default",
            new SecretProvider() {
               @Override
               public S3KeyInfo getKeyInfo(String accessKey) {
                  return new S3KeyInfo(accessKey, secret);
               }
            });
   }

   /** An ACL body: the owner's, with a READ grant to the grantee, both by Cloud Director id. */
   private static String readGrant(String ownerId, String granteeId) {
      // The grantee is typed CanonicalUser through the xsi namespace, and both ids are placed as
      // given.
      return "<AccessControlPolicy><Owner><ID>" + ownerId + "</ID></Owner><AccessControlList><Grant><Grantee"
            + " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:type=\"CanonicalUser\"><ID>" + granteeId
            + "</ID></Grantee><Permission>READ</Permission></Grant></AccessControlList></AccessControlPolicy>";
   }
}
