/* Stand-in for the i18n client's initialization error (not the maker's library). */
package com.vmware.vipclient.i18n.exceptions;

public class VIPClientInitException extends Exception {
   public VIPClientInitException(String message) {
      super(message);
   }
}
