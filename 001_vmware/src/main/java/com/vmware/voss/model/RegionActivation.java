/*
 * Records one mapping to a region: where the region is reached, which platform and version it
 * runs, the storage tenant ID there, whether the mapping is active or the default, and usage
 * counters. Callers build it through a chain of with-methods. Each one mutates the same object and
 * returns it, so a chain configures one instance rather than making copies.
 */
package com.vmware.voss.model;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.Date;
import java.util.List;

/**
 * NON_NULL drops only null references, so unset counters, lists, dates and strings disappear from
 * the output. The primitive active and defaultMapping flags always appear, as false when never
 * set.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class RegionActivation {
    String name;
    String endpoint;
    String platform;

    String version;

    String storageTenantId;

    String logoUri;

    boolean active;     // whether the region is active

    // true - if this mapping denotes the default mapping
    boolean defaultMapping;

    String siteId;
    /**
     * These counters are boxed, so an unset counter stays null and is left out of JSON instead of
     * reading as 0.
     */
    Long usedBytes;
    Long objectCount;
    Long bucketCount;
    /**
     * Both the setter and withStorageClasses store the caller's list by reference, so later
     * changes to that list show up here.
     */
    List<String> storageClasses;
    Date lastModifiedDate;
    TenantOnboardTimeline timeline;
    TenantSetting.PoseAsPermission poseAsPermission;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEndpoint() {
        return endpoint;
    }

    /**
     * endpoint has no plain setter; this fluent method is its only mutator in the class, as
     * withSiteId is for siteId.
     */
    public RegionActivation withEndpoint(String endpoint) {
        this.endpoint = endpoint;
        return this;
    }

    public String getPlatform() {
        return platform;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getStorageTenantId() {
        return storageTenantId;
    }

    public void setStorageTenantId(String storageTenantId) {
        this.storageTenantId = storageTenantId;
    }

    public String getLogoUri() {
        return logoUri;
    }

    public void setLogoUri(String logoUri) {
        this.logoUri = logoUri;
    }

    public boolean isDefaultMapping() {
        return defaultMapping;
    }

    public void setDefaultMapping(boolean defaultMapping) {
        this.defaultMapping = defaultMapping;
    }

    public Long getUsedBytes() {
        return usedBytes;
    }

    /**
     * The plain setters for the three counters take a primitive long, so they can never clear a
     * value back to null. withUsedBytes, withObjectCount and withBucketCount take Long and do
     * accept null.
     */
    public void setUsedBytes(long usedBytes) {
        this.usedBytes = usedBytes;
    }

    public Long getObjectCount() {
        return objectCount;
    }

    public void setObjectCount(long objectCount) {
        this.objectCount = objectCount;
    }

    public Long getBucketCount() {
        return bucketCount;
    }

    public void setBucketCount(long bucketCount) {
        this.bucketCount = bucketCount;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public List<String> getStorageClasses() {
        return storageClasses;
    }

    public void setStorageClasses(List<String> storageClasses) {
        this.storageClasses = storageClasses;
    }

    public Date getLastModifiedDate() {
        return lastModifiedDate;
    }

    public void setLastModifiedDate(Date lastModifiedDate) {
        this.lastModifiedDate = lastModifiedDate;
    }

    public RegionActivation withName(String name) {
        this.name = name;
        return this;
    }

    public RegionActivation withPlatform(String platform) {
        this.platform = platform;
        return this;
    }

    public RegionActivation withVersion(String version) {
        this.version = version;
        return this;
    }

    public RegionActivation withStorageTenantId(String storageTenantId) {
        this.storageTenantId = storageTenantId;
        return this;
    }

    public RegionActivation withLogoUri(String logoUri) {
        this.logoUri = logoUri;
        return this;
    }

    public RegionActivation withActive(boolean active) {
        this.active = active;
        return this;
    }

    public RegionActivation withDefaultMapping(boolean defaultMapping) {
        this.defaultMapping = defaultMapping;
        return this;
    }

    public String getSiteId() {
        return siteId;
    }

    public RegionActivation withSiteId(String siteId) {
        this.siteId = siteId;
        return this;
    }

    public RegionActivation withUsedBytes(Long usedBytes) {
        this.usedBytes = usedBytes;
        return this;
    }

    public RegionActivation withObjectCount(Long objectCount) {
        this.objectCount = objectCount;
        return this;
    }

    public RegionActivation withBucketCount(Long bucketCount) {
        this.bucketCount = bucketCount;
        return this;
    }

    public RegionActivation withStorageClasses(List<String> storageClasses) {
        this.storageClasses = storageClasses;
        return this;
    }

    public RegionActivation withLastModifiedDate(Date lastModifiedDate) {
        this.lastModifiedDate = lastModifiedDate;
        return this;
    }

    public TenantOnboardTimeline getTimeline() {
        return timeline;
    }

    public void setTimeline(TenantOnboardTimeline timeline) {
        this.timeline = timeline;
    }

    public TenantSetting.PoseAsPermission getPoseAsPermission() {
        return poseAsPermission;
    }

    public void setPoseAsPermission(TenantSetting.PoseAsPermission poseAsPermission) {
        this.poseAsPermission = poseAsPermission;
    }

    /**
     * Lists every field. The date uses Date's default text form, and timeline and poseAsPermission
     * use their own toString.
     */
    @Override
    public String toString() {
        return "RegionActivation{" +
                "name='" + name + '\'' +
                ", endpoint='" + endpoint + '\'' +
                ", platform='" + platform + '\'' +
                ", version='" + version + '\'' +
                ", storageTenantId='" + storageTenantId + '\'' +
                ", logoUri='" + logoUri + '\'' +
                ", active=" + active +
                ", defaultMapping=" + defaultMapping +
                ", siteId='" + siteId + '\'' +
                ", usedBytes=" + usedBytes +
                ", objectCount=" + objectCount +
                ", bucketCount=" + bucketCount +
                ", storageClasses=" + storageClasses +
                ", lastModifiedDate=" + lastModifiedDate +
                ", timeline=" + timeline +
                ", poseAsPermission=" + poseAsPermission +
                '}';
    }

}
