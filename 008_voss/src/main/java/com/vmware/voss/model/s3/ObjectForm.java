/*
 * Holds an uploaded form's object key and the stream of its file; the stream is stored as given
 * and is never read or closed here.
 */
package com.vmware.voss.model.s3;

import java.io.InputStream;

public class ObjectForm {
   private String key;
   private InputStream file;

   public String getKey() {
      return key;
   }

   public void setKey(String key) {
      this.key = key;
   }

   public InputStream getFile() {
      return file;
   }

   public void setFile(InputStream file) {
      this.file = file;
   }
}
