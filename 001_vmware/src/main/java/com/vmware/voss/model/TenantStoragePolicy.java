/*
 * Carries a tenant's view of a storage policy: id, tenant, name, description, region, a lock flag,
 * a region-default flag, a replication scheme map and an ECScheme taken from StoragePolicy. Every
 * field is a reference type, so unset values stay null and NON_NULL leaves them out of the JSON.
 */
package com.vmware.voss.model;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.Map;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class TenantStoragePolicy {
    private String id;
    private String tenantId;
    private String name;
    private String description;
    private String region;
    /**
     * The Boolean wrappers allow a third, unset state that differs from false and is omitted from
     * the output.
     */
    private Boolean storagePolicyLocked;
    private Boolean regionDefault;
    /**
     * Maps String keys to Integer values; a null map is left out of the output, while an empty map
     * is still written.
     */
    private Map<String, Integer> replicationScheme;
    private StoragePolicy.ECScheme ecScheme;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    /**
     * Returns a Boolean that is null when unset, so unboxing the result into a boolean throws
     * NullPointerException.
     */
    public Boolean isStoragePolicyLocked() {
        return storagePolicyLocked;
    }

    public void setStoragePolicyLocked(Boolean storagePolicyLocked) {
        this.storagePolicyLocked = storagePolicyLocked;
    }

    public Map<String, Integer> getReplicationScheme() {
        return replicationScheme;
    }

    public void setReplicationScheme(Map<String, Integer> replicationScheme) {
        this.replicationScheme = replicationScheme;
    }

    public StoragePolicy.ECScheme getEcScheme() {
        return ecScheme;
    }

    public void setEcScheme(StoragePolicy.ECScheme ecScheme) {
        this.ecScheme = ecScheme;
    }

    public Boolean getRegionDefault() {
        return regionDefault;
    }

    public void setRegionDefault(Boolean regionDefault) {
        this.regionDefault = regionDefault;
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }
}
