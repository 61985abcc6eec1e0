/*
 * JPA entity describing a tenant by id: names, source, enabled flag, purge and delete-request
 * states, usage counters, region, storage class and policy, site, pose-as permission and several
 * flags. forPurge, inPurging and forDeletion derive their answers from purgeState and
 * deleteRequest. compareTo orders tenants by name. Most fields use plain setters, but siteId is
 * set only through the fluent withSiteId.
 */
package com.vmware.voss.data.model;

import com.vmware.voss.model.Tenant;
import com.vmware.voss.model.TenantSetting;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Id;
import javax.persistence.Index;
import javax.persistence.Table;

@Entity
@Table(name = "tenant_info",
       indexes = {
           @Index(columnList = "id", unique = true)
       })
public class TenantInfo implements Comparable<TenantInfo> {
    @Id
    @Column
    private String id;
    // Tenant name is capped at 128 characters and is the sort key for compareTo.
    @Column(length = 128)
    private String name;
    @Column(name = "full_name")
    private String fullName;
    // Every enum column in this entity is stored by constant name, so renaming a constant breaks
    // reading existing rows.
    @Enumerated(EnumType.STRING)
    @Column(name = "source_type")
    private Tenant.TenantSource sourceType;
    // Primitive boolean, so a new instance starts disabled (false) until setEnabled is called.
    @Column
    private boolean enabled;
    @Enumerated(EnumType.STRING)
    @Column(name = "purge_state")
    private Tenant.PurgeState purgeState;
    @Enumerated(EnumType.STRING)
    @Column(name = "delete_request")
    private Tenant.DeleteRequest deleteRequest;
    @Column(name = "error_message")
    private String errorMessage;
    @Column(name = "last_modified_date")
    private Date lastModifiedDate;

    // The three usage counters are primitive longs, so they start at 0 and can never be null,
    // unlike the boxed onboardTimelineId.
    @Column(name = "used_bytes")
    private long usedBytes;
    @Column(name = "bucket_count")
    private long bucketCount;
    @Column(name = "object_count")
    private long objectCount;
    @Column
    private String region;
    @Column(name = "storage_class_id")
    private String storageClassId;
    // Boxed Long, so "no onboarding timeline" is represented as null.
    @Column(name = "onboard_timeline_id")
    private Long onboardTimelineId;
    @Column
    private String modifier;
    @Column
    private boolean deleted;
    @Column(name = "storage_policy")
    private String storagePolicy;
    
    @Column(name = "site_id")
    private String siteId;

    // Primitive boolean flag; like deleted and autoOnboardForbidden it defaults to false on a new
    // instance.
    @Column(name = "storage_policy_locked")
    private boolean storagePolicyLocked;

    @Enumerated(EnumType.STRING)
    @Column(name = "pose_as_permission")
    private TenantSetting.PoseAsPermission poseAsPermission;
    @Column(name = "auto_onboard_forbidden")
    private boolean autoOnboardForbidden;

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

    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public Tenant.TenantSource getSourceType() {
        return sourceType;
    }

    public void setSourceType(Tenant.TenantSource sourceType) {
        this.sourceType = sourceType;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public long getUsedBytes() {
        return usedBytes;
    }

    public void setUsedBytes(long usedBytes) {
        this.usedBytes = usedBytes;
    }

    public long getBucketCount() {
        return bucketCount;
    }

    public void setBucketCount(long bucketCount) {
        this.bucketCount = bucketCount;
    }

    public long getObjectCount() {
        return objectCount;
    }

    public void setObjectCount(long objectCount) {
        this.objectCount = objectCount;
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

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public String getStorageClassId() {
        return storageClassId;
    }

    public void setStorageClassId(String storageClassId) {
        this.storageClassId = storageClassId;
    }

    public Long getOnboardTimelineId() {
        return onboardTimelineId;
    }

    public void setOnboardTimelineId(Long onboardTimelineId) {
        this.onboardTimelineId = onboardTimelineId;
    }

    public String getModifier() {
        return modifier;
    }

    public void setModifier(String modifier) {
        this.modifier = modifier;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    public String getStoragePolicy() {
        return storagePolicy;
    }

    public void setStoragePolicy(String storagePolicy) {
        this.storagePolicy = storagePolicy;
    }

    // True for REQUESTED or ONGOING, where the second case is delegated to inPurging. Any other
    // state, or a null purgeState, gives false.
    public boolean forPurge() {
        return Tenant.PurgeState.REQUESTED == purgeState || inPurging();
    }

    // Only ONGOING counts. A REQUESTED tenant is queued for purge but not yet purging, so forPurge
    // is true while this is false.
    public boolean inPurging() {
        return Tenant.PurgeState.ONGOING == purgeState;
    }

    // True when the delete request is SOFT or HARD. A null or any other value means no deletion is
    // pending.
    public boolean forDeletion() {
        return Tenant.DeleteRequest.SOFT == deleteRequest || Tenant.DeleteRequest.HARD == deleteRequest;
    }
    
    public String getSiteId() {
        return siteId;
    }

    // The only fluent setter here; it returns this so callers can chain it after construction.
    public TenantInfo withSiteId(String siteId) {
        this.siteId = siteId;
        return this;
    }

    // Plain String.compareTo on names, which is case-sensitive by code point, so "Zeta" sorts
    // before "alpha". A null name on either side throws NullPointerException, and in a TreeSet two
    // tenants with the same name count as one element.
    @Override
    public int compareTo(TenantInfo o) {
        return getName().compareTo(o.getName());
    }

    public boolean isStoragePolicyLocked() {
        return storagePolicyLocked;
    }

    public void setStoragePolicyLocked(boolean storagePolicyLocked) {
        this.storagePolicyLocked = storagePolicyLocked;
    }

    public TenantSetting.PoseAsPermission getPoseAsPermission() {
        return poseAsPermission;
    }

    public void setPoseAsPermission(TenantSetting.PoseAsPermission poseAsPermission) {
        this.poseAsPermission = poseAsPermission;
    }

    public boolean isAutoOnboardForbidden() {
        return autoOnboardForbidden;
    }

    public void setAutoOnboardForbidden(boolean autoOnboardForbidden) {
        this.autoOnboardForbidden = autoOnboardForbidden;
    }
}
