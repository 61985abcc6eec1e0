package com.vmware.voss.client.impl.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.voss.model.TenantUser;
import com.vmware.voss.model.internal.StorageUser;

/**
 * Object user details from /object/users/{uid}/info: the user name, its namespace and its lock
 * state.
 */
public class ObjectUser {
   @JsonProperty("name")
   private String name;
   @JsonProperty("namespace")
   private String namespace;
   /**
    * Boxed, so a missing "locked" key stays null and reads as unlocked.
    */
   @JsonProperty("locked")
   private Boolean locked;

   public String getName() {
      return this.name;
   }

   public void setName(final String name) {
      this.name = name;
   }

   public String getNamespace() {
      return this.namespace;
   }

   public void setNamespace(final String namespace) {
      this.namespace = namespace;
   }

   public Boolean getLocked() {
      return this.locked;
   }

   public void setLocked(final Boolean locked) {
      this.locked = locked;
   }

   /**
    * Builds a StorageUser whose tenant and user ids are the namespace and user name. The user is
    * active unless locked and has the TENANT_USER role; as with BlobUser, the canonical user id and
    * display name are the user name.
    */
   public StorageUser toStorageUser() {
      StorageUser u = new StorageUser(this.namespace, this.name);
      u.setPlatformUserId(this.name);
      u.setPlatformTenantId(this.namespace);
      u.setActive(!Boolean.TRUE.equals(this.locked));
      u.setUserRole(TenantUser.Role.TENANT_USER);
      u.setCanonicalUserId(this.name);
      u.setDisplayName(this.name);

      return u;
   }
}
