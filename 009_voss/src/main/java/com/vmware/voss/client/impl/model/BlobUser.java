/*
 * Binds a blob user's namespace and user id from JSON, and turns them into a StorageUser tied to
 * the given vcd tenant and user ids.
 */
package com.vmware.voss.client.impl.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.voss.model.TenantUser;
import com.vmware.voss.model.internal.StorageUser;

public class BlobUser {
   @JsonProperty("namespace")
   private String namespace;
   @JsonProperty("userid")
   private String userid;

   public String getNamespace() {
      return namespace;
   }

   public void setNamespace(final String namespace) {
      this.namespace = namespace;
   }

   public String getUserid() {
      return userid;
   }

   public void setUserid(final String userid) {
      this.userid = userid;
   }

   /**
    * The namespace becomes the platform tenant id and the userid becomes the platform user id. The
    * user is always marked active with role TENANT_USER. A null field is passed on as null.
    */
   public StorageUser toStorageUser(final String vcdTenantId, final String vcdUserId) {
      StorageUser u = new StorageUser(vcdTenantId, vcdUserId);
      u.setPlatformUserId(this.userid);
      u.setActive(Boolean.TRUE);
      u.setPlatformTenantId(this.namespace);
      u.setUserRole(TenantUser.Role.TENANT_USER);
      // Canonical user id and display name both use the platform user id.
      u.setCanonicalUserId(this.userid);
      u.setDisplayName(this.userid);

      return u;
   }
}
