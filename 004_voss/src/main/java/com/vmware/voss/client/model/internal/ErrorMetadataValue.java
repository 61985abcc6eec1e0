/*
 * A MetadataValue that carries a ForbiddenException alongside the inherited value, so a set of
 * metadata values can hold an error entry; setTypedValue writes the inherited typedValue field
 * directly.
 */
package com.vmware.voss.client.model.internal;

import com.vmware.voss.client.model.vcloud.MetadataValue;
import com.vmware.voss.client.model.vcloud.TypedValue;
import com.vmware.voss.error.ForbiddenException;

public class ErrorMetadataValue extends MetadataValue {
   private ForbiddenException exception;

   public ErrorMetadataValue(ForbiddenException exception) {
      this.exception = exception;
   }

   public ForbiddenException getException() {
      return exception;
   }

   public void setException(ForbiddenException exception) {
      this.exception = exception;
   }

   @Override
   public void setTypedValue(TypedValue value) {
      this.typedValue = value;
   }

}
