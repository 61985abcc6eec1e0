/*
 * Exercises three S3 helpers directly, with no server running. The first test signs a random body
 * with the AWS SDK's own V4 signer. It then feeds the encoded bytes through decode, which rebuilds
 * a servlet request from the signed headers and reads the body back through
 * ChunkedUploadInputStream. The second test builds ListBucketResult from mocked ListObjectOptions
 * and hand-made Page rows. The third drives MultiDeleteHelper against a mocked CommonHandler and
 * S3Client and checks which repository deletes it asks for, and when a missing bucket is cleaned
 * up or rethrown.
 */
package com.vmware.voss.resource.s3;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyList;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.amazonaws.AmazonServiceException;
import com.amazonaws.DefaultRequest;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.http.HttpMethodName;
import com.amazonaws.services.s3.internal.AWSS3V4Signer;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.vmware.voss.PlatformType;
import com.vmware.voss.client.S3Client;
import com.vmware.voss.config.ContextHolder;
import com.vmware.voss.data.model.BucketInfo;
import com.vmware.voss.handler.impl.CommonHandler;
import com.vmware.voss.handler.impl.action.DeleteRepoObjectsAction.RepoObjectsDeleteStrategy;
import com.vmware.voss.helper.ListBucketResultBuilder;
import com.vmware.voss.helper.MultiDeleteHelper;
import com.vmware.voss.model.Page;
import com.vmware.voss.model.internal.StorageUserCredential;
import com.vmware.voss.model.s3.DeleteError;
import com.vmware.voss.model.s3.Folder;
import com.vmware.voss.model.s3.ListBucketResult;
import com.vmware.voss.model.s3.MultiObjectDeleteResult;
import com.vmware.voss.model.s3.ObjectBriefEx;
import com.vmware.voss.model.s3.ObjectRef;
import com.vmware.voss.model.s3.auth.ChunkedUploadInputStream;
import com.vmware.voss.model.s3.auth.exception.ChunkException;
import com.vmware.voss.security.ChunkedUploadRequestSigner;
import com.vmware.voss.security.S3KeyInfo;
import com.vmware.voss.security.SecretProvider;
import com.vmware.voss.service.DeleteAllOptions;
import com.vmware.voss.service.ListObjectOptions;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;

/**
 * Rules the S3 jobs rest on: decoding of chunked (aws-chunked) uploads, listings built from the
 * database copy, and bulk deletes keeping that copy in step with the platform.
 */
class S3RulesTest {

   /**
    * The same secret signs the body (BasicAWSCredentials below) and is handed back by SECRETS for
    * any access key, so the key AKCHUNKS used at signing resolves to it; with two different
    * secrets every chunk signature would mismatch.
    */
   private static final String SECRET = "chunk-secret";
   private static final SecretProvider SECRETS = new SecretProvider() {
      @Override
      public S3KeyInfo getKeyInfo(String accessKey) {
         return new S3KeyInfo(accessKey, SECRET);
      }
   };

   /**
    * A body the stock S3 client sent as signed chunks decodes to what it sent, each chunk checked
    * against the signature chain; a changed byte or a body cut before its closing chunk is refused.
    */
   @Test
   void aChunkedUploadDecodesOnlyWhenEveryChunkIsSignedAndTheBodyIsClosed() throws Exception {
      // 300 KiB needs several chunks: with the SDK's 128 KiB chunks that is 131072 + 131072 +
      // 45056 bytes, then the zero-length closing chunk.
      byte[] data = new byte[300 * 1024];
      // A fixed seed gives the same bytes on every run, so a failure can be reproduced.
      new Random(7).nextBytes(data);
      // Wrapping a PutObjectRequest is what lets the signer choose streaming chunked signing,
      // which the assertion on x-amz-content-sha256 then confirms.
      DefaultRequest<PutObjectRequest> sent = new DefaultRequest<>(
            new PutObjectRequest("chunks", "big.bin", new ByteArrayInputStream(data), null), "Amazon S3");
      sent.setHttpMethod(HttpMethodName.PUT);
      sent.setEndpoint(URI.create("http://127.0.0.1:8084"));
      sent.setResourcePath("/api/v1/s3/chunks/big.bin");
      sent.addHeader("Content-Length", String.valueOf(data.length));
      sent.setContent(new ByteArrayInputStream(data));
      AWSS3V4Signer signer = new AWSS3V4Signer();
      signer.setServiceName("s3");
      signer.setRegionName("Default");
      signer.sign(sent, new BasicAWSCredentials("AKCHUNKS", SECRET));
      assertEquals("STREAMING-AWS4-HMAC-SHA256-PAYLOAD", sent.getHeaders().get("x-amz-content-sha256"));
      // After signing, the content is the chunk-encoded stream (size;chunk-signature=... header,
      // data, CRLF per chunk), not the raw data, so body is longer than data.
      byte[] body = sent.getContent().readAllBytes();

      assertArrayEquals(data, decode(sent, body));

      // The middle byte lies inside chunk data rather than a chunk header, so only the signature
      // check can catch the flipped bit.
      byte[] changed = body.clone();
      changed[body.length / 2] ^= 1;
      assertEquals("UNEXPECTED_CHUNK_SIGNATURE",
            assertThrows(ChunkException.class, () -> decode(sent, changed)).getCode());

      // the last chunk (size 0 and its signature) left out
      byte[] cut = Arrays.copyOf(body, new String(body, "ISO-8859-1").lastIndexOf("0;chunk-signature="));
      assertEquals("UNEXPECTED_CHUNK_TERMINATION",
            assertThrows(ChunkException.class, () -> decode(sent, cut)).getCode());
   }

   /**
    * A listing from the database copy: folders before objects, truncated when either page has
    * more rows, resuming after the last key; the listed prefix's own entry is not a key; url
    * encoding applies to keys and echoes.
    */
   @Test
   void aListingFromTheDatabaseCopyCountsPagesAndResumesAfterItsLastKey() {
      // Only the stubbed getters carry values; getEncodingType returns null until it is stubbed
      // later, so the first listing is built without url encoding.
      ListObjectOptions options = mock(ListObjectOptions.class);
      when(options.getBucketName()).thenReturn("b");
      when(options.getPrefix()).thenReturn("docs/");
      when(options.getDelimiter()).thenReturn("/");
      when(options.getContinuationToken()).thenReturn("dG9rZW4=");

      // The folder page's count of 1 matches its one row, while the object page counts 3 against
      // its two rows; the latter alone makes the listing truncated.
      ListBucketResult listed = new ListBucketResultBuilder(options)
            .folders(new Page<>(List.of(folder("docs/sub/")), 0L, 2L, 1L))
            .objects(new Page<>(List.of(object("docs/"), object("docs/a b.txt")), 0L, 2L, 3L)).build();
      assertEquals(List.of("docs/sub/"), listed.getCommonPrefixes().stream().map(p -> p.getPrefix()).toList());
      // Two keys: the one folder plus docs/a b.txt, with the object docs/ left out because it is
      // the listed prefix itself.
      assertEquals(2, listed.getKeyCount());
      assertTrue(listed.isTruncated());
      // The next token is the Base64 of the last key listed, so the next request resumes after
      // docs/a b.txt.
      assertEquals("docs/a b.txt", new String(Base64.getDecoder().decode(listed.getNextContinuationToken()),
            StandardCharsets.UTF_8));
      assertEquals("dG9rZW4=", listed.getContinuationToken());

      // Stubbed only now, so the first listing stays unaffected; url encoding turns '/' into %2F
      // and the space into %20 (not '+'), in keys and in the echoed prefix alike.
      when(options.getEncodingType()).thenReturn("url");
      ListBucketResult encoded = new ListBucketResultBuilder(options)
            .objects(new Page<>(List.of(object("docs/a b.txt")), 0L, 2L, 1L)).build();
      assertEquals("docs%2Fa%20b.txt", encoded.getObjectBrief().get(0).getKey());
      assertEquals("docs%2F", encoded.getPrefix());
      // A page whose count equals its one row is not truncated, so there is no next token.
      assertEquals(null, encoded.getNextContinuationToken());
   }

   /**
    * A bulk delete removes from the database copy what the platform deleted, and only the listed
    * versions of a key the platform refused in part; a bucket the platform no longer has is
    * cleaned up locally when the copy still holds it, other refusals pass on.
    */
   @Test
   void aBulkDeleteKeepsTheDatabaseCopyInStepWithThePlatform() {
      // The platform context is set before doDeleteAll runs and cleared once its checks are done,
      // ahead of the not-found cases.
      ContextHolder.setPlatformContext(PlatformType.CLOUDIAN.name());
      CommonHandler handler = mock(CommonHandler.class);
      S3Client s3 = mock(S3Client.class);
      StorageUserCredential credential = new StorageUserCredential();
      DeleteAllOptions options = new DeleteAllOptions("b", "docs/", null);
      // The answer fills the list passed as the third argument with what the platform deleted, and
      // reports docs/a version v2 as refused.
      when(s3.deleteAll(any(), any(), anyList(), any())).thenAnswer(call -> {
         List<ObjectRef> deleted = call.getArgument(2);
         deleted.addAll(List.of(new ObjectRef("docs/a", "v1"), new ObjectRef("docs/a", "v2"), new ObjectRef("docs/b", "v3")));
         MultiObjectDeleteResult result = MultiDeleteHelper.initMultiDelResult();
         result.getErrors().add(new DeleteError("docs/a", "v2", "AccessDenied", "refused"));
         return result;
      });
      MultiDeleteHelper.doDeleteAll(options, handler, s3, credential, null);
      // The expected strategy is read from the options themselves, so the check holds whichever
      // default DeleteAllOptions gives for versions.
      RepoObjectsDeleteStrategy all = options.isDeleteVersion()
            ? RepoObjectsDeleteStrategy.DELETE_ALL_VERSIONS : RepoObjectsDeleteStrategy.DELETE_ALL_OBJECTS;
      // docs/b had nothing refused, so it goes with the bulk strategy; docs/a had a refusal, so
      // only its listed versions v1 and v2 go, as DELETE_SPECIFICS.
      verify(handler).deleteRepositoryObjects("b", "docs/", Map.of("docs/b", Set.of("v3")), credential, all);
      verify(handler).deleteRepositoryObjects("b", "docs/", Map.of("docs/a", Set.of("v1", "v2")), credential,
            RepoObjectsDeleteStrategy.DELETE_SPECIFICS);
      ContextHolder.clearPlatformContext();

      // A 404 for bucket b, which the database copy still has, leads to local cleanup; the same
      // 404 for c, which it lacks, is rethrown as the same instance.
      AmazonServiceException gone = new AmazonServiceException("NoSuchBucket");
      gone.setStatusCode(404);
      when(handler.getBucketInfoByName("b")).thenReturn(new BucketInfo());
      MultiDeleteHelper.handleNotFound("b", handler, gone);
      verify(handler).cleanUpBucketAndAssociatedObjectByBucketName("b");
      when(handler.getBucketInfoByName("c")).thenReturn(null);
      assertSame(gone, assertThrows(AmazonServiceException.class, () -> MultiDeleteHelper.handleNotFound("c", handler, gone)));
      // A 403 is rethrown even for b, a bucket the copy holds.
      AmazonServiceException denied = new AmazonServiceException("AccessDenied");
      denied.setStatusCode(403);
      assertSame(denied, assertThrows(AmazonServiceException.class, () -> MultiDeleteHelper.handleNotFound("b", handler, denied)));
      verify(handler, never()).cleanUpBucketAndAssociatedObjectByBucketName("c");
   }

   private static Folder folder(String name) {
      Folder folder = new Folder();
      folder.setName(name);
      return folder;
   }

   private static ObjectBriefEx object(String key) {
      ObjectBriefEx object = new ObjectBriefEx();
      object.setKey(key);
      return object;
   }

   /** The body as the program reads it from a request with the headers the client sent. */
   private static byte[] decode(DefaultRequest<?> sent, byte[] body) throws Exception {
      // The servlet request gets every header the SDK sent at the same path, so the verifying
      // signer sees exactly what the signature covered; readAllBytes drives the whole decode, and
      // any chunk error surfaces as ChunkException.
      MockHttpServletRequest request = new MockHttpServletRequest("PUT", sent.getResourcePath());
      sent.getHeaders().forEach(request::addHeader);
      try (InputStream in = new ChunkedUploadInputStream(new ByteArrayInputStream(body),
            new ChunkedUploadRequestSigner(request, SECRETS))) {
         return in.readAllBytes();
      }
   }
}
