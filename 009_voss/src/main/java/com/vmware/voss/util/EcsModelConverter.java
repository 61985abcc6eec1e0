/*
 * Maps an IAM User returned by ECS onto an internal StorageUser, always marked active and keyed by
 * user name and ARN.
 */
package com.vmware.voss.util;

import com.amazonaws.services.identitymanagement.model.User;
import com.vmware.voss.PlatformType;
import com.vmware.voss.model.internal.StorageUser;

/**
 * Converter from ECS IAM response model types to the internal storage model types
 */

public class EcsModelConverter {

   public static final String TAG_KEY_CLOUD_PROVIDER_USERNAME = "cloud-provider-username";

   private EcsModelConverter() {
   }

   public static StorageUser toStorageUser(User user) {
      // A null user yields null, not an empty StorageUser.
      if (user == null) {
         return null;
      }

      StorageUser storageUser = new StorageUser();
      storageUser.setActive(true);
      storageUser.setUserId(user.getUserName());
      // Only the first tag with the cloud-provider-username key counts, decoded by the ECS
      // platform type; without one the display name stays unset.
      user.getTags().stream()
          .filter(t -> t.getKey().equals(TAG_KEY_CLOUD_PROVIDER_USERNAME))
          .findFirst()
          .ifPresent(t -> storageUser.setDisplayName(PlatformType.ECS.decodeUsername(t.getValue())));
      storageUser.setPlatformUserId(user.getUserName());
      storageUser.setCanonicalUserId(user.getArn());
      // The tenant id is the account id parsed from the ARN.
      storageUser.setPlatformTenantId(EcsUrn.fromString(user.getArn()).getAccountId());
      return storageUser;
   }

}
