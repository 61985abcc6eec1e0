/*
 * Links a storage user to its canonical user ID and its storage tenant, with a boxed flag that
 * marks one link as the default. Jackson leaves out any field that is null. toString prints all
 * four fields.
 */
package com.vmware.voss.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class StorageUserInfo {
  private String storageUserId;
  private String canonicalUserId;
  private String storageTenantId;
  /**
   * Makes the private field visible to Jackson under the name "default", which is a Java keyword
   * and so cannot be used as a field name.
   */
  @JsonProperty("default")
  private Boolean defaultMapping;

  public StorageUserInfo() {
  }

  public StorageUserInfo(String storageUserId, String canonicalUserId,
      String storageTenantId, Boolean defaultMapping) {
    this.storageUserId = storageUserId;
    this.canonicalUserId = canonicalUserId;
    this.storageTenantId = storageTenantId;
    this.defaultMapping = defaultMapping;
  }

  public String getStorageUserId() {
    return storageUserId;
  }

  public void setStorageUserId(String storageUserId) {
    this.storageUserId = storageUserId;
  }

  public String getCanonicalUserId() {
    return canonicalUserId;
  }

  public void setCanonicalUserId(String canonicalUserId) {
    this.canonicalUserId = canonicalUserId;
  }

  public String getStorageTenantId() {
    return storageTenantId;
  }

  public void setStorageTenantId(String storageTenantId) {
    this.storageTenantId = storageTenantId;
  }

  /**
   * Returns null when the flag was never set, so check it before unboxing.
   */
  public Boolean isDefaultMapping() {
    return defaultMapping;
  }

  public void setDefaultMapping(Boolean defaultMapping) {
    this.defaultMapping = defaultMapping;
  }

  @Override
  public String toString() {
    return "StorageUserInfo{" +
        "storageUserId='" + storageUserId + '\'' +
        ", canonicalUserId='" + canonicalUserId + '\'' +
        ", storageTenantId='" + storageTenantId + '\'' +
        ", defaultMapping=" + defaultMapping +
        '}';
  }
}
