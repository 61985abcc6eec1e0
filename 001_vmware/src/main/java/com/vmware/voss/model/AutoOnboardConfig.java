/*
 * Holds a region's auto-onboarding settings: whether onboarding is automatic, which storage policy
 * applies, and whether that policy is locked. Fields left unset stay null and are omitted from
 * JSON.
 */
package com.vmware.voss.model;

import com.fasterxml.jackson.annotation.JsonInclude;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class AutoOnboardConfig {
   private String region;
   private Boolean autoOnboard;
   private String storagePolicyId;
   private String storagePolicyName;
   private Boolean storagePolicyLocked;

   public String getRegion() {
      return region;
   }

   public void setRegion(String region) {
      this.region = region;
   }

   /**
    * Returns the Boolean wrapper, which is null when never set; unboxing it straight into a
    * boolean would throw NullPointerException.
    */
   public Boolean isAutoOnboard() {
      return autoOnboard;
   }

   public void setAutoOnboard(Boolean autoOnboard) {
      this.autoOnboard = autoOnboard;
   }

   public String getStoragePolicyId() {
      return storagePolicyId;
   }

   public void setStoragePolicyId(String storagePolicyId) {
      this.storagePolicyId = storagePolicyId;
   }

   public String getStoragePolicyName() {
      return storagePolicyName;
   }

   public void setStoragePolicyName(String storagePolicyName) {
      this.storagePolicyName = storagePolicyName;
   }

   public Boolean isStoragePolicyLocked() {
      return storagePolicyLocked;
   }

   public void setStoragePolicyLocked(Boolean storagePolicyLocked) {
      this.storagePolicyLocked = storagePolicyLocked;
   }
}
