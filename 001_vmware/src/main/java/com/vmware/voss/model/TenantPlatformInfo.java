/*
 * Describes one platform as a tenant sees it: name, version, regions, storage classes, logo,
 * storage tenant id, and the active and default-mapping flags. It can also carry that tenant's
 * onboarding timeline. Name and version are set through chainable with-methods and the other
 * fields through setters.
 */
package com.vmware.voss.model;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;

public class TenantPlatformInfo {
    private String name;
    private String version;
    private List<String> regions;
    private List<String> storageClasses;
    /**
     * Primitive flags read false until set, and NON_NULL cannot drop them, so they always appear
     * in the JSON.
     */
    private boolean active;
    private String storageTenantId;
    private String logoUri;
    private boolean defaultMapping;


    /**
     * NON_NULL on this field alone drops the timeline from the JSON when none is attached; the
     * other null fields are still written.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private TenantOnboardTimeline timeline;

    public TenantPlatformInfo() {

    }

    public String getName() {
        return name;
    }

    /**
     * Returns this, so calls chain as new TenantPlatformInfo().withName(n).withVersion(v).
     */
    public TenantPlatformInfo withName(String name) {
        this.name = name;
        return this;
    }

    public String getVersion() {
        return version;
    }

    public TenantPlatformInfo withVersion(String version) {
        this.version = version;
        return this;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public String getStorageTenantId() {
        return storageTenantId;
    }

    public void setStorageTenantId(String storageTenantId) {
        this.storageTenantId = storageTenantId;
    }

    public boolean isDefaultMapping() {
        return defaultMapping;
    }

    public void setDefaultMapping(boolean defaultMapping) {
        this.defaultMapping = defaultMapping;
    }

    public List<String> getRegions() {
        return regions;
    }

    public void setRegions(List<String> regions) {
        this.regions = regions;
    }

    public List<String> getStorageClasses() {
        return storageClasses;
    }

    public void setStorageClasses(List<String> storageClasses) {
        this.storageClasses = storageClasses;
    }

    public TenantOnboardTimeline getTimeline() {
        return timeline;
    }

    public void setTimeline(TenantOnboardTimeline timeline) {
        this.timeline = timeline;
    }

    public String getLogoUri() {
        return logoUri;
    }

    public void setLogoUri(String logoUri) {
        this.logoUri = logoUri;
    }
}
