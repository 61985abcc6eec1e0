/*
 * Exception thrown by the chunked upload decoder for bad headers, sizes, line breaks or
 * signatures, carrying an ErrorCategory and optional message arguments.
 */
package com.vmware.voss.model.s3.auth.exception;

import com.vmware.voss.error.ErrorCategory;
import com.vmware.voss.error.VossException;

public class ChunkException extends VossException {

   public ChunkException(ErrorCategory errorCategory) {
      super(errorCategory);
   }

   public ChunkException(String messageCode, ErrorCategory category, Object... args) {
      super(messageCode, category, args);
   }
}
