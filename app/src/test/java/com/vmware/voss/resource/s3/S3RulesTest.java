package com.vmware.voss.resource.s3;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.amazonaws.DefaultRequest;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.http.HttpMethodName;
import com.amazonaws.services.s3.internal.AWSS3V4Signer;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.vmware.voss.model.s3.auth.ChunkedUploadInputStream;
import com.vmware.voss.model.s3.auth.exception.ChunkException;
import com.vmware.voss.security.ChunkedUploadRequestSigner;
import com.vmware.voss.security.S3KeyInfo;
import com.vmware.voss.security.SecretProvider;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URI;
import java.util.Arrays;
import java.util.Random;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;

/**
 * Rules the S3 jobs rest on: decoding of chunked (aws-chunked) uploads.
 */
class S3RulesTest {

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
      byte[] data = new byte[300 * 1024];
      new Random(7).nextBytes(data);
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
      byte[] body = sent.getContent().readAllBytes();

      assertArrayEquals(data, decode(sent, body));

      byte[] changed = body.clone();
      changed[body.length / 2] ^= 1;
      assertEquals("UNEXPECTED_CHUNK_SIGNATURE",
            assertThrows(ChunkException.class, () -> decode(sent, changed)).getCode());

      // the last chunk (size 0 and its signature) left out
      byte[] cut = Arrays.copyOf(body, new String(body, "ISO-8859-1").lastIndexOf("0;chunk-signature="));
      assertEquals("UNEXPECTED_CHUNK_TERMINATION",
            assertThrows(ChunkException.class, () -> decode(sent, cut)).getCode());
   }

   /** The body as the program reads it from a request with the headers the client sent. */
   private static byte[] decode(DefaultRequest<?> sent, byte[] body) throws Exception {
      MockHttpServletRequest request = new MockHttpServletRequest("PUT", sent.getResourcePath());
      sent.getHeaders().forEach(request::addHeader);
      try (InputStream in = new ChunkedUploadInputStream(new ByteArrayInputStream(body),
            new ChunkedUploadRequestSigner(request, SECRETS))) {
         return in.readAllBytes();
      }
   }
}
