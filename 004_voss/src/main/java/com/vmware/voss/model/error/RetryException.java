package com.vmware.voss.model.error;

import com.vmware.voss.error.OssException;

import org.springframework.http.HttpStatus;

/**
 * A RetryException is thrown when the method's execution can be retried.
 */
public class RetryException extends OssException {
   /**
    * Always reports HTTP 500. The exception is passed inside the argument array.
    */
   public RetryException(String message, Exception e) {
      super(HttpStatus.INTERNAL_SERVER_ERROR, message, new Object[]{e});
   }
}
