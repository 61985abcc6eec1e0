/*
 * Extends a bucket listing result with details about the bucket itself: path, tenant, owner,
 * storage user, region, object count, used bytes, dates, encryption, reserved and object-lock
 * flags, bucket type, two S3 access URLs and paging. The main constructor copies these from a
 * BucketEx and derives the rest using the application environment's endpoint; the no-argument
 * constructor leaves every field at its default. Creation date, page info and the own-bucket flag
 * are not set by either constructor, so callers fill them through setters afterwards.
 */
package com.vmware.voss.model.s3;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.vmware.voss.AppEnv;
import com.vmware.voss.data.model.BucketType;
import com.vmware.voss.service.ListObjectOptions;
import com.vmware.voss.util.UriHelper;

import java.util.Date;

public class ListBucketResultEx extends ListBucketResult {
    private String path;

    private String tenant;

    private Owner owner;

    private String storageUserId;

    private String region;

    /**
     * A boxed Long, so it can be null when the bucket has no count, unlike usedBytes, a primitive
     * that defaults to 0.
     */
    private Long objectCount;

    private long usedBytes;

    /**
     * Written as a string using this pattern; the trailing Z is literal text, and the time zone
     * applied comes from Jackson's configured default rather than from the Date. lastModified is
     * formatted the same way.
     */
    @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
    private Date creationDate;

    @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
    private Date lastModified;

    private String s3Href;

    private String s3AltHref;

    private boolean encrypted;

    private boolean reserved;

    private BucketType bucketType;

    private boolean objectLockRuleSet;

    private boolean objectLock;

    private PageInfo pageInfo;

    public ListBucketResultEx() {
    }

    /**
     * The options argument is not read here. Fields are copied one by one from the bucket, then
     * reserved, objectLockRuleSet, objectLock and both hrefs are derived.
     */
    public ListBucketResultEx(BucketEx bucket, ListObjectOptions options, AppEnv appEnv) {
        this.setPath(bucket.getPath());
        this.setTenant(bucket.getTenant());
        this.setOwner(bucket.getOwner());
        this.setStorageUserId(bucket.getStorageUserId());
        this.setRegion(bucket.getRegion());
        this.setObjectCount(bucket.getObjectCount());
        this.setUsedBytes(bucket.getUsedBytes());
        this.setLastModified(bucket.getLastModified());
        this.setEncrypted(bucket.isEncrypted());

        BucketType type = bucket.getBucketType();
        this.setBucketType(type);
        // Reserved is never copied from the bucket; it is recomputed from its type with
        // BucketType.isReservedType.
        this.setReserved(BucketType.isReservedType(type));

        // True only when that metadata key holds the text "true", in any letter case. A missing
        // key reads as false.
        if (bucket.getCustomMetadata() != null && Boolean.parseBoolean(bucket.getCustomMetadata().get("x-vmware-object-lock-rule-set"))) {
            this.objectLockRuleSet = true;
        }

        // A null lock value leaves objectLock at its default false instead of failing when a null
        // Boolean is unboxed.
        if (bucket.getObjectLock() != null) {
            this.objectLock = bucket.getObjectLock();
        }
        // Two URLs are built from the same endpoint: a path-style one that also uses the
        // environment's path-style prefix, and a virtual-hosted-style one.
        this.setS3Href(UriHelper.buildPathStyleUri(appEnv.getEndpointUrl(), appEnv.withPathStylePrefix(), bucket.getName()));
        this.setS3AltHref(UriHelper.buildVirtualHostedStyleUri(appEnv.getEndpointUrl(), bucket.getName()));
    }

    /**
     * Declared after the constructor but still starts false, and only setOwnBucket changes it.
     */
    private boolean ownBucket = false;

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getTenant() {
        return tenant;
    }

    public void setTenant(String tenant) {
        this.tenant = tenant;
    }

    public Owner getOwner() {
        return owner;
    }

    public void setOwner(Owner owner) {
        this.owner = owner;
    }

    public String getStorageUserId() {
        return storageUserId;
    }

    public void setStorageUserId(String storageUserId) {
        this.storageUserId = storageUserId;
    }

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public Long getObjectCount() {
        return objectCount;
    }

    public void setObjectCount(Long objectCount) {
        this.objectCount = objectCount;
    }

    public long getUsedBytes() {
        return usedBytes;
    }

    public void setUsedBytes(long usedBytes) {
        this.usedBytes = usedBytes;
    }

    public Date getCreationDate() {
        return creationDate;
    }

    public void setCreationDate(Date creationDate) {
        this.creationDate = creationDate;
    }

    public Date getLastModified() {
        return lastModified;
    }

    public void setLastModified(Date lastModified) {
        this.lastModified = lastModified;
    }

    public String getS3Href() {
        return s3Href;
    }

    public void setS3Href(String s3Href) {
        this.s3Href = s3Href;
    }

    public String getS3AltHref() {
        return s3AltHref;
    }

    public void setS3AltHref(String s3AltHref) {
        this.s3AltHref = s3AltHref;
    }

    public boolean isEncrypted() {
        return encrypted;
    }

    public void setEncrypted(boolean encrypted) {
        this.encrypted = encrypted;
    }

    public boolean isReserved() {
        return reserved;
    }

    public void setReserved(boolean reserved) {
        this.reserved = reserved;
    }

    public BucketType getBucketType() {
        return bucketType;
    }

    public void setBucketType(BucketType bucketType) {
        this.bucketType = bucketType;
    }

    public PageInfo getPageInfo() {
        return pageInfo;
    }

    public void setPageInfo(PageInfo pageInfo) {
        this.pageInfo = pageInfo;
    }

    public boolean isObjectLockRuleSet() {
        return objectLockRuleSet;
    }

    public void setObjectLockRuleSet(boolean objectLockRuleSet) {
        this.objectLockRuleSet = objectLockRuleSet;
    }

    public boolean isObjectLock() {
        return objectLock;
    }

    public void setObjectLock(boolean objectLock) {
        this.objectLock = objectLock;
    }

    public boolean isOwnBucket() {
        return ownBucket;
    }

    public void setOwnBucket(boolean ownBucket) {
        this.ownBucket = ownBucket;
    }
}
