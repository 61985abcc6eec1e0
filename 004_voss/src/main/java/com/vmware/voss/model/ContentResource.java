package com.vmware.voss.model;

import org.springframework.core.io.InputStreamResource;
import org.springframework.http.HttpHeaders;

import java.io.IOException;
import java.io.InputStream;

/**
 * The content of an object as a stream, with the object's name, length and content type. It can
 * be returned as a response body like any Spring resource.
 */
public class ContentResource extends InputStreamResource {
   private final InputStream inputStream;
   private final String filename;
   // Null when the length is not known in advance.
   private final Long length;
   private final String contentType;
   // Response headers of the backend call that produced the content, if any.
   private HttpHeaders headers;

   /**
    * Content of unknown name, length and type, such as a stream of selected records.
    */
   public ContentResource(InputStream inputStream) {
      this(inputStream, null, null, null);
   }

   public ContentResource(InputStream inputStream, String filename, Long length, String contentType) {
      super(inputStream, filename);
      this.inputStream = inputStream;
      this.filename = filename;
      this.length = length;
      this.contentType = contentType;
   }

   /**
    * Unlike InputStreamResource, every call returns the same stream, so a caller can get it again
    * to close it. The stream itself can be read only once.
    */
   @Override
   public InputStream getInputStream() throws IOException {
      return inputStream;
   }

   /**
    * The given length, without reading the stream, or -1 when it is not known.
    */
   @Override
   public long contentLength() {
      return length != null ? length : -1L;
   }

   @Override
   public String getFilename() {
      return filename;
   }

   public String getContentType() {
      return contentType;
   }

   public HttpHeaders getHeaders() {
      return headers;
   }

   public void setHeaders(HttpHeaders headers) {
      this.headers = headers;
   }
}
