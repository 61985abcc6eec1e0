/*
 * Models one stored object, adding S3 details on top of the inherited brief fields: metadata,
 * encryption, object lock, restore, tagging, permissions and request conditions. Static factories
 * fill it in two ways: from SDK ObjectMetadata or an S3Object returned by the store, or from an
 * incoming GetObjectRequest before the store is called. Both factories build through with* calls
 * that each run the setter and return this. customMetadata and userMeta share one TreeMap, which
 * getCustomMetadata creates on first use. Raw headers, conditional config and object metadata are
 * created empty on first read instead of being returned as null.
 */
package com.vmware.voss.model.s3;

import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.S3Object;
import com.amazonaws.services.s3.model.StorageClass;
import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Strings;
import com.vmware.voss.config.ContextHolder;
import com.vmware.voss.constant.ApiCode;
import com.vmware.voss.converter.ClientObjectConverter;
import com.vmware.voss.converter.S3EntityConverter;
import com.vmware.voss.model.ConditionalRequestsConfig;
import com.vmware.voss.model.ContentResource;
import com.vmware.voss.model.DataType;
import com.vmware.voss.model.EncryptionConfig;
import com.vmware.voss.model.OseObjectMetadata;
import com.vmware.voss.model.SharingStatus;
import com.vmware.voss.model.Visitable;
import com.vmware.voss.resource.s3.request.object.GetObjectRequest;
import com.vmware.voss.service.impl.S3RequestUtils;
import com.vmware.voss.util.StorageClientHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.stream.Collectors;

/**
 * Both lists name the same thirteen properties, so every property that can be filtered on can also
 * be sorted on; keep the two lists in step when adding one.
 */
@DataType(
        value = "object",
        filterProperties = {
                "key",
                "tenant",
                "path",
                "owner",
                "ownerId",
                "storageClass",
                "creationDate",
                "lastModified",
                "size",
                "contentType",
                "bucketPath",
                "sharingStatus",
                "pwc"
        },
        sortableProperties = {
                "key",
                "tenant",
                "path",
                "owner",
                "ownerId",
                "storageClass",
                "creationDate",
                "lastModified",
                "size",
                "contentType",
                "bucketPath",
                "sharingStatus",
                "pwc"
        }
)
public class ObjectBriefEx extends ObjectBrief implements Visitable, PropertyAware {

    // Built in fromS3Object as bucketPath, a slash, then the key.
    private String path;
    private String tenant;
    private String storageUserId;
    private String contentType;
    @JsonIgnore
    private String contentMD5;
    private String encryption;
    private String encryptionAlgorithm;
    // The 'Z' is quoted, so it is printed as a fixed letter rather than taken from the time zone.
    @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
    private Date creationDate;
    private String s3Href;
    private String s3AltHref;
    // Written to JSON output but ignored when JSON is read in.
    @JsonProperty(access = JsonProperty.Access.READ_ONLY)
    private SharingStatus sharingStatus;
    private boolean multiUpload;
    @JsonIgnore
    private String uploadId; /* upload id for multipart operations */
    private String bucketPath;
    // Hidden from JSON and created lazily by getCustomMetadata; its entries reach JSON through
    // userMeta, which points at the same map instance.
    @JsonIgnore
    private TreeMap<String, String> customMetadata;
    // Null until customMetadata is first created, then the same instance rather than a copy.
    private TreeMap<String, String> userMeta;
    @JsonIgnore
    private Map<String, Object> rawResponseHeaders;
    @JsonIgnore
    private List<com.vmware.voss.model.Permission> permissions;
    @JsonIgnore
    private boolean synced;
    @JsonIgnore
    private AclSetting aclSetting;
    @JsonIgnore
    private Map<String, String> tagMap;
    @JsonIgnore
    private int taggingCount;
    // Setting this through setEncryptionConfig also fills encryption and encryptionAlgorithm.
    @JsonIgnore
    private ObjectEncryptionConfig encryptionConfig;
    // Created empty by getConditionalConfig when unset.
    @JsonIgnore
    private ConditionalRequestsConfig conditionalConfig;
    // Only the S3Object factory fills this, with the object's content stream; objects built from
    // metadata alone or from a request leave it null.
    @JsonIgnore
    private ContentResource content;
    // Boxed, so null (never set) stays distinct from false.
    private Boolean versionDeleted;
    private Date expiryDate;
    private String ruleId;
    // Filled by constructObject from the raw request through S3RequestUtils.extractRequestPayer,
    // while isRequesterCharged is filled from response metadata in fromS3Object.
    @JsonIgnore
    private boolean isRequesterPays = false;
    @JsonIgnore
    private boolean isRequesterCharged;
    @JsonIgnore
    private String websiteRedirectLocation;
    // Copied from the GetObjectRequest in constructObject.
    @JsonIgnore
    private Integer partNumber;
    // Copied from the part count in the response metadata.
    @JsonIgnore
    private Integer mpPartsCount;
    @JsonIgnore
    private String replicationStatus;
    // Created empty by getObjectMetadata when unset.
    @JsonIgnore
    private OseObjectMetadata objectMetadata;
    @JsonIgnore
    private String objectLockMode;
    @JsonIgnore
    private Date objectLockRetainUntilDate;
    @JsonIgnore
    private String objectLockLegalHoldStatus;
    private boolean objectLock;
    // Boxed and copied from the response metadata, so it keeps null when the metadata carries
    // none.
    @JsonIgnore
    private Boolean ongoingRestore;
    @JsonIgnore
    private Date restoreExpirationTime;
    /* Whether a delete should bypass Governance mode retention restrictions. */
    @JsonIgnore
    private boolean bypassGovernanceRetention = false;
    /* MFA value sent with the request. */
    @JsonIgnore
    private String mfa;

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    // Like every with* method in this class, it delegates to the setter and returns this, so the
    // factories can set many fields in one chained expression.
    public ObjectBriefEx withPath(String path) {
        setPath(path);
        return this;
    }

    @Override
    public String getTenant() {
        return tenant;
    }

    @Override
    public void setTenant(String tenant) {
        this.tenant = tenant;
    }

    public ObjectBriefEx withTenant(String tenant) {
        setTenant(tenant);
        return this;
    }

    public String getStorageUserId() {
        return storageUserId;
    }

    public void setStorageUserId(String storageUserId) {
        this.storageUserId = storageUserId;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public ObjectBriefEx withContentType(String contentType) {
        setContentType(contentType);
        return this;
    }

    public String getContentMD5() {
        return contentMD5;
    }

    public void setContentMD5(String contentMD5) {
        this.contentMD5 = contentMD5;
    }

    public ObjectBriefEx withContentMD5(String contentMD5) {
        setContentMD5(contentMD5);
        return this;
    }

    public String getEncryption() {
        return encryption;
    }

    /**
     * The values returned in this field can be either "AES256", "aws:kms"
     * or the SSE-C algorithm.
     *
     * getEncryption() is much more reader friendly.
     *
     * @return String encrypted algorithm name
     */
    public String getEncryptionAlgorithm() {
        return encryptionAlgorithm;
    }

    public Date getCreationDate() {
        return creationDate;
    }

    public void setCreationDate(Date creationDate) {
        this.creationDate = creationDate;
    }

    public ObjectBriefEx withCreationDate(Date creationDate) {
        setCreationDate(creationDate);
        return this;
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

    public ObjectBriefEx withS3Href(String s3Href) {
        setS3Href(s3Href);
        return this;
    }

    public Date getExpiryDate() {
        return expiryDate;
    }

    public void setExpiryDate(Date expiryDate) {
        this.expiryDate = expiryDate;
    }

    public ObjectBriefEx withExpiryDate(Date expiryDate) {
        setExpiryDate(expiryDate);
        return this;
    }

    public String getRuleId() {
        return ruleId;
    }

    public void setRuleId(String ruleId) {
        this.ruleId = ruleId;
    }

    public ObjectBriefEx withRuleId(String ruleId) {
        setRuleId(ruleId);
        return this;
    }

    @JsonIgnore
    public boolean getMultiUpload() {
        return multiUpload;
    }

    // The Boolean is unboxed into a primitive field, so passing null throws NullPointerException;
    // setSynced maps null to false instead.
    public void setMultiUpload(Boolean multiUpload) {
        this.multiUpload = multiUpload;
    }

    public ObjectBriefEx withMultiUpload(Boolean multiUpload) {
        setMultiUpload(multiUpload);
        return this;
    }

    public String getUploadId() {
        return uploadId;
    }

    public void setUploadId(String uploadId) {
        this.uploadId = uploadId;
    }

    public ObjectBriefEx withUploadId(String uploadId) {
        setUploadId(uploadId);
        return this;
    }

    // Creates and keeps an empty HashMap on first read, so callers get a live map they can add
    // headers to without checking for null.
    public Map<String, Object> getRawResponseHeaders() {
        if (rawResponseHeaders == null) {
            rawResponseHeaders = new HashMap<>();
        }
        return rawResponseHeaders;
    }

    // Null may be stored here; the next getRawResponseHeaders call then replaces it with an empty
    // map.
    public void setRawResponseHeaders(Map<String, Object> rawResponseHeaders) {
        this.rawResponseHeaders = rawResponseHeaders;
    }

    public ObjectBriefEx withRawResponseHeaders(Map<String, Object> rawResponseHeaders) {
        setRawResponseHeaders(rawResponseHeaders);
        return this;
    }

    @JsonIgnore
    public String getBucketPath() {
        return bucketPath;
    }

    // Removes the platform name plus a slash from bucketPath, e.g. platform "plat" and bucketPath
    // "plat/photos" give "photos". String.replace removes every occurrence, not only a leading
    // one, and a null bucketPath throws NullPointerException.
    @JsonIgnore
    public String getBucketName() {
        return bucketPath.replace(ContextHolder.getPlatformName() + "/", "");
    }

    public void setBucketPath(String bucketPath) {
        this.bucketPath = bucketPath;
    }

    public ObjectBriefEx withBucketPath(String bucketPath) {
        setBucketPath(bucketPath);
        return this;
    }

    // Creates a TreeMap on first use and points userMeta at it, so both getters return one live
    // map. Keys stay in natural String order, e.g. "b" and "A" come back as "A" then "b".
    public Map<String, String> getCustomMetadata() {
        if (customMetadata == null) {
            this.customMetadata = new TreeMap<>();
            populateUserMeta();
        }
        return customMetadata;
    }

    // Copies entries into the existing map instead of replacing the reference, so the userMeta
    // alias stays valid. The map is cleared first, so if putAll then throws on a null map or null
    // key, the old entries are already gone.
    public void setCustomMetadata(Map<String, String> customMetadata) {
        getCustomMetadata().clear();
        getCustomMetadata().putAll(customMetadata);
        populateUserMeta();
    }

    public ObjectBriefEx withCustomMetadata(Map<String, String> customMetadata) {
        setCustomMetadata(customMetadata);
        return this;
    }

    public Boolean getSynced() {
        return synced;
    }

    public void setSynced(Boolean synced) {
        this.synced = (synced != null && synced);
    }

    public ObjectBriefEx withSynced(Boolean synced) {
        setSynced(synced);
        return this;
    }

    // Keeps only names that ApiCode lists for the OBJECT category and skips names already stored.
    // Each accepted entry is stored as a new Permission carrying just the name, with null as the
    // second argument. A null list throws NullPointerException.
    public void addPermissions(List<com.vmware.voss.model.Permission> others) {
        if (permissions == null) {
            permissions = new ArrayList<>();
        }
        // notExists checks only the entries present before this call, so a name repeated inside
        // others is added once per repeat.
        permissions.addAll(others.stream()
                            .filter(p -> ApiCode.getPermissions(ApiCode.ApiCategory.OBJECT).contains(p.getName()))
                            .filter(this::notExists)
                            .map(p -> new com.vmware.voss.model.Permission(p.getName(), null))
                            .collect(Collectors.toList()));
    }

    // Empties the list but keeps the instance; does nothing if no permission was ever added.
    public void clearPermissions() {
        if (permissions != null) {
            permissions.clear();
        }
    }

    // Returns a read-only view, or an empty list when nothing was added, so changes must go
    // through addPermissions or clearPermissions.
    public List<com.vmware.voss.model.Permission> getPermissions() {
        return permissions == null ? Collections.emptyList() :
                Collections.unmodifiableList(permissions);
    }

    // Matches by name only; returns true while the list is still null.
    private boolean notExists(com.vmware.voss.model.Permission p) {
        return permissions == null
            || permissions.stream().noneMatch(perm -> perm.getName().equals(p.getName()));
    }

    public AclSetting getAclSetting() {
        return aclSetting;
    }

    public void setAclSetting(AclSetting aclSetting) {
        this.aclSetting = aclSetting;
    }

    public ObjectBriefEx withAclSetting(AclSetting aclSetting) {
        setAclSetting(aclSetting);
        return this;
    }

    public Map<String, String> getTagMap() {
        return tagMap;
    }

    public void setTagMap(Map<String, String> tagMap) {
        this.tagMap = tagMap;
    }

    public ObjectBriefEx withTagMap(Map<String, String> tagMap) {
        setTagMap(tagMap);
        return this;
    }

    public int getTaggingCount() {
        return taggingCount;
    }

    public void setTaggingCount(int taggingCount) {
        this.taggingCount = taggingCount;
    }

    public ObjectBriefEx withTaggingCount(int taggingCount) {
        setTaggingCount(taggingCount);
        return this;
    }

    public ObjectEncryptionConfig getEncryptionConfig() {
        return encryptionConfig;
    }

    // Derives the readable type and the algorithm string from the config. SSE_S3 maps to "AES256"
    // and SSE_KMS to "aws:kms"; any other type takes the config's SSE-C algorithm.
    public void setEncryptionConfig(ObjectEncryptionConfig encryptionConfig) {
        this.encryptionConfig = encryptionConfig;
        // A null config is stored, but encryption and encryptionAlgorithm keep their previous
        // values.
        if (encryptionConfig != null) {
            // The enum constant's name, e.g. "SSE_KMS".
            encryption = encryptionConfig.getType().name();
            if (encryptionConfig.getType() == EncryptionConfig.SSEType.SSE_S3) {
                encryptionAlgorithm = "AES256";
            } else if (encryptionConfig.getType() == EncryptionConfig.SSEType.SSE_KMS) {
                encryptionAlgorithm = "aws:kms";
            } else {
                encryptionAlgorithm = encryptionConfig.getSseCAlgorithm();
            }
        }
    }

    public ObjectBriefEx withEncryptionConfig(ObjectEncryptionConfig encryptionConfig) {
        setEncryptionConfig(encryptionConfig);
        return this;
    }

    // Creates and keeps an empty config when none was set, so request handling can read conditions
    // without a null check.
    public ConditionalRequestsConfig getConditionalConfig() {
        if (conditionalConfig == null) {
            conditionalConfig = new ConditionalRequestsConfig();
        }
        return conditionalConfig;
    }

    public void setConditionalConfig(ConditionalRequestsConfig conditionalConfig) {
        this.conditionalConfig = conditionalConfig;
    }

    public ObjectBriefEx withConditionalConfig(ConditionalRequestsConfig conditionalConfig) {
        setConditionalConfig(conditionalConfig);
        return this;
    }

    public ContentResource getContent() {
        return content;
    }

    public void setContent(ContentResource content) {
        this.content = content;
    }

    public ObjectBriefEx withContent(ContentResource content) {
        setContent(content);
        return this;
    }

    // Null until customMetadata is first created; after that it is the same map that
    // getCustomMetadata returns.
    public SortedMap<String, String> getUserMeta() {
        return userMeta;
    }

    // Shares the reference instead of copying it, so later changes to customMetadata show through
    // userMeta.
    public void populateUserMeta() {
        this.userMeta = customMetadata;
    }

    public SharingStatus getSharingStatus() {
        return sharingStatus;
    }

    public void setSharingStatus(SharingStatus sharingStatus) {
        this.sharingStatus = sharingStatus;
    }

    public ObjectBriefEx withSharingStatus(SharingStatus sharingStatus) {
        setSharingStatus(sharingStatus);
        return this;
    }

    // True when the key ends in a slash, e.g. "docs/" is a folder and "docs/a.txt" is not; a null
    // key throws NullPointerException.
    public boolean isFolder() {
        return getKey().endsWith("/");
    }

    public Boolean getVersionDeleted() {
        return versionDeleted;
    }

    public void setVersionDeleted(Boolean versionDeleted) {
        this.versionDeleted = versionDeleted;
    }

    public ObjectBriefEx withVersionDeleted(Boolean versionDeleted) {
        setVersionDeleted(versionDeleted);
        return this;
    }

    public boolean isRequesterPays() {
        return isRequesterPays;
    }

    public void setRequesterPays(boolean requesterPays) {
        isRequesterPays = requesterPays;
    }

    public ObjectBriefEx withRequesterPays(boolean requesterPays) {
        setRequesterPays(requesterPays);
        return this;
    }

    public boolean isRequesterCharged() {
        return isRequesterCharged;
    }

    public void setRequesterCharged(boolean requesterCharged) {
        isRequesterCharged = requesterCharged;
    }

    public ObjectBriefEx withRequesterCharged(boolean requesterCharged) {
        setRequesterCharged(requesterCharged);
        return this;
    }

    public String getWebsiteRedirectLocation() {
        return websiteRedirectLocation;
    }

    public void setWebsiteRedirectLocation(String websiteRedirectLocation) {
        this.websiteRedirectLocation = websiteRedirectLocation;
    }

    public ObjectBriefEx withWebsiteRedirectLocation(String websiteRedirectLocation) {
        setWebsiteRedirectLocation(websiteRedirectLocation);
        return this;
    }

    public Integer getPartNumber() {
        return partNumber;
    }

    public void setPartNumber(Integer partNumber) {
        this.partNumber = partNumber;
    }

    public ObjectBriefEx withPartNumber(Integer partNumber) {
        setPartNumber(partNumber);
        return this;
    }

    public Integer getMpPartsCount() {
        return mpPartsCount;
    }

    public void setMpPartsCount(Integer mpPartsCount) {
        this.mpPartsCount = mpPartsCount;
    }

    public ObjectBriefEx withMpPartsCount(Integer mpPartsCount) {
        setMpPartsCount(mpPartsCount);
        return this;
    }

    public String getReplicationStatus() {
        return replicationStatus;
    }

    public void setReplicationStatus(String replicationStatus) {
        this.replicationStatus = replicationStatus;
    }

    public ObjectBriefEx withReplicationStatus(String replicationStatus) {
        setReplicationStatus(replicationStatus);
        return this;
    }

    // Creates and keeps an empty OseObjectMetadata when unset.
    public OseObjectMetadata getObjectMetadata() {
        if (objectMetadata == null) {
            objectMetadata = new OseObjectMetadata();
        }
        return objectMetadata;
    }

    public void setObjectMetadata(OseObjectMetadata objectMetadata) {
        this.objectMetadata = objectMetadata;
    }

    public ObjectBriefEx withObjectMetadata(OseObjectMetadata objectMetadata) {
        setObjectMetadata(objectMetadata);
        return this;
    }

    public String getObjectLockMode() {
        return objectLockMode;
    }

    public void setObjectLockMode(String objectLockMode) {
        this.objectLockMode = objectLockMode;
    }

    public ObjectBriefEx withObjectLockMode(String objectLockMode) {
        setObjectLockMode(objectLockMode);
        return this;
    }

    public Date getObjectLockRetainUntilDate() {
        return objectLockRetainUntilDate;
    }

    public void setObjectLockRetainUntilDate(Date objectLockRetainUntilDate) {
        this.objectLockRetainUntilDate = objectLockRetainUntilDate;
    }

    public ObjectBriefEx withObjectLockRetainUntilDate(Date objectLockRetainUntilDate) {
        setObjectLockRetainUntilDate(objectLockRetainUntilDate);
        return this;
    }

    public String getObjectLockLegalHoldStatus() {
        return objectLockLegalHoldStatus;
    }

    public void setObjectLockLegalHoldStatus(String objectLockLegalHoldStatus) {
        this.objectLockLegalHoldStatus = objectLockLegalHoldStatus;
    }

    public ObjectBriefEx withObjectLockLegalHoldStatus(String objectLockLegalHoldStatus) {
        setObjectLockLegalHoldStatus(objectLockLegalHoldStatus);
        return this;
    }

    public Boolean getOngoingRestore() {
        return ongoingRestore;
    }

    public void setOngoingRestore(Boolean ongoingRestore) {
        this.ongoingRestore = ongoingRestore;
    }

    public ObjectBriefEx withOngoingRestore(Boolean ongoingRestore) {
        setOngoingRestore(ongoingRestore);
        return this;
    }

    public Date getRestoreExpirationTime() {
        return restoreExpirationTime;
    }

    public void setRestoreExpirationTime(Date restoreExpirationTime) {
        this.restoreExpirationTime = restoreExpirationTime;
    }

    public ObjectBriefEx withRestoreExpirationTime(Date restoreExpirationTime) {
        setRestoreExpirationTime(restoreExpirationTime);
        return this;
    }

    public boolean isBypassGovernanceRetention() {
        return bypassGovernanceRetention;
    }

    public void setBypassGovernanceRetention(boolean bypassGovernanceRetention) {
        this.bypassGovernanceRetention = bypassGovernanceRetention;
    }

    public ObjectBriefEx withBypassGovernanceRetention(boolean bypassGovernanceRetention) {
        setBypassGovernanceRetention(bypassGovernanceRetention);
        return this;
    }

    public String getMfa() {
        return mfa;
    }

    public void setMfa(String mfa) {
        this.mfa = mfa;
    }

    public ObjectBriefEx withMfa(String mfa) {
        setMfa(mfa);
        return this;
    }

    public boolean isObjectLock() {
        return objectLock;
    }

    public void setObjectLock(boolean objectLock) {
        this.objectLock = objectLock;
    }

    // A null or empty class falls back to the SDK's Standard storage class name.
    private static String getStorageClass(String storageClass) {
        return Strings.isNullOrEmpty(storageClass) ? StorageClass.Standard.toString() : storageClass;
    }

    // Builds the object from response metadata for the given tenant, bucket and key. It fixes
    // sharing to PRIVATE, multiUpload to false and synced to true, and copies expiry,
    // requester-charged, part count, replication, lock and restore fields from the metadata.
    public static ObjectBriefEx fromS3Object(String tenant, String bucket,
            String name, ObjectMetadata objectMeta) {

        ObjectBriefEx object = new ObjectBriefEx()
                .withTenant(tenant)
                .withContentType(objectMeta.getContentType())
                .withSharingStatus(SharingStatus.PRIVATE)
                .withMultiUpload(false)
                .withBucketPath(StorageClientHelper.getBucketPath(ContextHolder.getPlatformName(), bucket))
                .withCustomMetadata(objectMeta.getUserMetadata())
                .withSynced(true)
                .withExpiryDate(objectMeta.getExpirationTime())
                .withRuleId(objectMeta.getExpirationTimeRuleId())
                .withRequesterCharged(objectMeta.isRequesterCharged())
                .withMpPartsCount(objectMeta.getPartCount())
                .withReplicationStatus(objectMeta.getReplicationStatus())
                .withObjectMetadata(S3EntityConverter.fromS3Model(objectMeta))
                .withObjectLockLegalHoldStatus(objectMeta.getObjectLockLegalHoldStatus())
                .withObjectLockMode(objectMeta.getObjectLockMode())
                .withObjectLockRetainUntilDate(objectMeta.getObjectLockRetainUntilDate())
                .withOngoingRestore(objectMeta.getOngoingRestore())
                .withRestoreExpirationTime(objectMeta.getRestoreExpirationTime())
                ;
        // The key must be set before the path, because the path is built from the bucket path and
        // the key.
        object.setKey(name);
        // E.g. bucket path "plat/photos" and key "a/b.jpg" give the path "plat/photos/a/b.jpg".
        object.setPath(object.getBucketPath() + "/" + object.getKey());
        // The owner is a new empty Owner and is not filled from the metadata.
        object.setOwner(new Owner());
        object.setSize(objectMeta.getContentLength());
        object.setEtag(ClientObjectConverter.doubleQuotes(objectMeta.getETag()));
        /*
         * When no storage class is set, ObjectMetadata.getStorageClass() is null
         * and the default (STANDARD) storage class is used.
         */
        object.setStorageClass(getStorageClass(objectMeta.getStorageClass()));

        object.setLastModified(objectMeta.getLastModified());
        object.setVersionId(objectMeta.getVersionId());
        return object;
    }

    // Runs the metadata overload, then adds what only a full S3Object carries: tagging count,
    // content stream, raw headers and redirect location. The ContentResource wraps the open
    // content stream, and nothing here reads from it.
    public static ObjectBriefEx fromS3Object(String tenant, String bucket,
            String name, S3Object s3Object) {

        // A missing S3Object gives null rather than an exception.
        if (s3Object == null) {
            return null;
        }

        ObjectMetadata objectMeta = s3Object.getObjectMetadata();
        // A null tagging count becomes 0.
        return fromS3Object(tenant, bucket, name, objectMeta)
                .withTaggingCount(
                        s3Object.getTaggingCount() != null ? s3Object.getTaggingCount() : 0)
                .withContent(new ContentResource(s3Object.getObjectContent(), name,
                        objectMeta.getContentLength(), objectMeta.getContentType()))
                .withRawResponseHeaders(objectMeta.getRawMetadata())
                .withWebsiteRedirectLocation(s3Object.getRedirectLocation());
    }

    // Builds a request-side object before any store call, with key, version id, encryption,
    // requester-pays flag, conditional headers and part number taken from the GetObjectRequest and
    // its raw request.
    public static ObjectBriefEx constructObject(GetObjectRequest request) {
        return constructObject(request.getObjectKey(), request.getVersionId(),
                request.encryptionConfig(),
                S3RequestUtils.extractRequestPayer(request.getRawRequest()))
                .withConditionalConfig(
                        S3RequestUtils.extractConditionalConfig(request.getRawRequest(), false))
                .withPartNumber(request.getPartNumber());
    }

    // Sets only key, version id, encryption and requester-pays; every other field keeps its
    // default. A null encryption config leaves encryption and encryptionAlgorithm null.
    public static ObjectBriefEx constructObject(String objectName, String versionId,
            ObjectEncryptionConfig encryptionConfig, boolean isRequesterPays) {

        ObjectBriefEx object = new ObjectBriefEx()
                .withEncryptionConfig(encryptionConfig)
                .withRequesterPays(isRequesterPays);
        object.setKey(objectName);
        object.setVersionId(versionId);
        return object;
    }
}
