package com.vmware.voss.client.impl.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.voss.model.internal.StorageUser;

/**
 * Request body for a new object user: the user id and the namespace it belongs to.
 */
public class ObjectUserCreate {
   @JsonProperty("user")
   private String user;
   @JsonProperty("namespace")
   private String namespace;

   public ObjectUserCreate(final String user, final String namespace) {
      this.user = user;
      this.namespace = namespace;
   }

   public String getUser() {
      return this.user;
   }

   public String getNamespace() {
      return this.namespace;
   }

   /**
    * Builds the StorageUser for a user just created from this request. Tenant and user ids are the
    * namespace and the created user id; role, display name and email come from the requested user.
    * A new object user is not locked, so it is active; its canonical user id is the user id.
    */
   public static StorageUser toStorageUser(final ObjectUserCreate userCreate, final StorageUser user,
         final String namespace) {
      StorageUser u = new StorageUser(namespace, userCreate.user, user.getUserRole());
      u.setDisplayName(user.getDisplayName());
      u.setEmail(user.getEmail());
      u.setPlatformUserId(userCreate.user);
      u.setPlatformTenantId(namespace);
      u.setActive(Boolean.TRUE);
      u.setCanonicalUserId(userCreate.user);

      return u;
   }
}
