/*
 * Carries a local flag that starts false and can only be switched on, through setAsPrimary.
 */
package com.vmware.voss.client.model;

public class LocalAware {
   private boolean isLocal = false;

   public boolean isLocal() {
      return isLocal;
   }

   public void setAsPrimary() {
      isLocal = true;
   }
}
