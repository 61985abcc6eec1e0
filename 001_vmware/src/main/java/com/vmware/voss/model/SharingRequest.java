/*
 * Holds one SharingStatus value, which stays null until setSharingStatus is called.
 */
package com.vmware.voss.model;

public class SharingRequest {
   private SharingStatus sharingStatus;

   public SharingStatus getSharingStatus() {
      return sharingStatus;
   }

   public void setSharingStatus(SharingStatus sharingStatus) {
      this.sharingStatus = sharingStatus;
   }
}
