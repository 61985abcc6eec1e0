/*
 * Copies identity, state, usage counts and purge or delete status from a Tenant and tracks the
 * regions and sites where it is active. Callers can later replace those two sets wholesale through
 * withSites and withActiveRegions. Counters are held as primitive longs but exposed as Long, so
 * they are always written to JSON, while null references are dropped.
 */
package com.vmware.voss.model;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

/**
 * Represents a tenant aggregated from multiple regions or from a standalone site.
 */
@DataType(value = "tenant", filterProperties = {"name", "enabled", "id"},
        sortableProperties = {"name", "usedBytes", "objectCount", "bucketCount", "modifier", "lastModifiedDate"})
@JsonInclude(JsonInclude.Include.NON_NULL)
public class RegionAggregatedTenant {
    // Shared instance built by the private constructor, so every field holds its default: null
    // references, zero counters, false flags and empty sets.
    public final static RegionAggregatedTenant EMPTY = new RegionAggregatedTenant();

    private String id;

    private String name;

    private TenantSetting.PoseAsPermission poseAsPermission;

    private boolean solutionOrg;

    /**
     * Either onboarded to or registered in this site
     */
    private String siteId;

    private Tenant.TenantSource source;

    private String fullName;

    private long usedBytes;
    private long objectCount;
    private long bucketCount;
    private Date lastModifiedDate;
    private String modifier;
    private Tenant.PurgeState purgeState;
    private Tenant.DeleteRequest deleteRequest;
    private String errorMessage;  //on tenant purge/delete failure
    private Tenant.Platform platform;

    private Set<String> activeSites = new HashSet<>(); // for multi-site deployment
    private Set<String> activeRegions = new HashSet<>(); // active mapping to regions

    // true if the tenant has been registered in this site or in any of the regions
    private boolean enabled;

    private Boolean isRemote;

    // Private; within this class only EMPTY is created through it, and outside code must use the
    // Tenant constructor.
    private RegionAggregatedTenant() {
    }

    /**
     * Copies the tenant's fields; an enabled tenant also contributes its
     * region and site to the active regions and sites.
     *
     * @param tenant
     */
    public RegionAggregatedTenant(Tenant tenant) {
        this.id = tenant.getId();
        this.name = tenant.getName();
        // The tenant must have a non-null TenantSetting, since getPoseAsPermission is called on it
        // directly.
        this.poseAsPermission = tenant.getTenantSetting().getPoseAsPermission();
        this.solutionOrg = tenant.getSolutionOrg();
        this.siteId = tenant.getSiteId();
        this.source = tenant.getSource();
        this.fullName = tenant.getFullName();
        this.usedBytes = tenant.getUsedBytes();
        this.objectCount = tenant.getObjectCount();
        this.bucketCount = tenant.getBucketCount();
        this.lastModifiedDate = tenant.getLastModifiedDate();
        this.modifier = tenant.getModifier();
        this.purgeState = tenant.getPurgeState();
        this.deleteRequest = tenant.getDeleteRequest();
        this.errorMessage = tenant.getErrorMessage();
        this.platform = tenant.getPlatform();
        this.enabled = tenant.isEnabled();
        // A disabled tenant leaves both sets empty. Because HashSet accepts null, a null region or
        // site ID on an enabled tenant is stored as a null element.
        if (tenant.isEnabled()) {
            this.activeRegions.add(tenant.getRegion());
            this.getActiveSites().add(tenant.getSiteId());
        }
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public TenantSetting.PoseAsPermission getPoseAsPermission() {
        return poseAsPermission;
    }

    public void setPoseAsPermission(TenantSetting.PoseAsPermission poseAsPermission) {
        this.poseAsPermission = poseAsPermission;
    }

    public boolean isSolutionOrg() {
        return solutionOrg;
    }

    public void setSolutionOrg(boolean solutionOrg) {
        this.solutionOrg = solutionOrg;
    }

    public Tenant.TenantSource getSource() {
        return source;
    }

    public void setSource(Tenant.TenantSource source) {
        this.source = source;
    }

    // siteId has no setter; only the Tenant constructor assigns it.
    public String getSiteId() {
        return siteId;
    }

    public Set<String> getActiveSites() {
        return activeSites;
    }

    // Replaces the set reference instead of merging, so a site added by the constructor is dropped
    // and later changes to the caller's set show through.
    public RegionAggregatedTenant withSites(Set<String> sites) {
        this.activeSites = sites;
        return this;
    }

    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public Date getLastModifiedDate() {
        return lastModifiedDate;
    }

    public void setLastModifiedDate(Date lastModifiedDate) {
        this.lastModifiedDate = lastModifiedDate;
    }

    public Tenant.PurgeState getPurgeState() {
        return purgeState;
    }

    public void setPurgeState(Tenant.PurgeState purgeState) {
        this.purgeState = purgeState;
    }

    public Tenant.DeleteRequest getDeleteRequest() {
        return deleteRequest;
    }

    public void setDeleteRequest(Tenant.DeleteRequest deleteRequest) {
        this.deleteRequest = deleteRequest;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    // Boxes the primitive field, so this never returns null and usedBytes is always serialized.
    public Long getUsedBytes() {
        return usedBytes;
    }

    // Unboxes its argument, so passing null throws NullPointerException. The same holds for
    // setObjectCount and setBucketCount.
    public void setUsedBytes(Long usedBytes) {
        this.usedBytes = usedBytes;
    }

    public Long getObjectCount() {
        return objectCount;
    }

    public void setObjectCount(Long objectCount) {
        this.objectCount = objectCount;
    }

    public Long getBucketCount() {
        return bucketCount;
    }

    public void setBucketCount(Long bucketCount) {
        this.bucketCount = bucketCount;
    }

    public String getModifier() {
        return modifier;
    }

    public void setModifier(String modifier) {
        this.modifier = modifier;
    }

    public Tenant.Platform getPlatform() {
        return platform;
    }

    public RegionAggregatedTenant withPlatform(Tenant.Platform platform) {
        this.platform = platform;
        return this;
    }

    public Set<String> getActiveRegions() {
        return activeRegions;
    }

    // Follows the same replace-not-merge rule as withSites, applied to the active regions.
    public RegionAggregatedTenant withActiveRegions(Set<String> activeRegions) {
        this.activeRegions = activeRegions;
        return this;
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    // Null until setIsRemote is called, and left out of JSON while null.
    public Boolean getIsRemote() {
        return isRemote;
    }

    public void setIsRemote(Boolean remote) {
        isRemote = remote;
    }
}
