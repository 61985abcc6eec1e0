/*
 * Implements bucket operations (creation, lookup, existence and head checks, listing, sync,
 * deletion and ACL reads and writes) by validating requests and delegating to the inherited bucket
 * handler, with a storage credential chosen for each call. When the current user is remote, get,
 * head and list go to the handler's remote variants. Setting a full ACL policy first fills in a
 * missing owner from stored bucket info or from the platform. It then converts the policy to
 * canonical IDs and validates it before submitting. getTheRealAcl and theRealEntityName plug this
 * class into the base class's permission computation behind getBucketPermissions.
 */
package com.vmware.voss.service.impl;

import com.amazonaws.AmazonServiceException;
import com.vmware.voss.config.ContextHolder;
import com.vmware.voss.converter.BucketConverter;
import com.vmware.voss.data.model.BucketInfo;
import com.vmware.voss.error.BadRequestException;
import com.vmware.voss.error.ErrorCategory;
import com.vmware.voss.error.ForbiddenException;
import com.vmware.voss.error.InvalidArgumentException;
import com.vmware.voss.error.NoSuchResourceException;
import com.vmware.voss.error.VossException;
import com.vmware.voss.i18n.MessageBundle;
import com.vmware.voss.model.CannedAcl;
import com.vmware.voss.model.DescriptiveEntity;
import com.vmware.voss.model.Page;
import com.vmware.voss.model.Task;
import com.vmware.voss.model.Tenant;
import com.vmware.voss.model.TenantUser;
import com.vmware.voss.model.internal.StorageUserCredential;
import com.vmware.voss.model.s3.AccessControlPolicy;
import com.vmware.voss.model.s3.BucketEx;
import com.vmware.voss.model.s3.BucketExistence;
import com.vmware.voss.model.s3.BucketFeatures;
import com.vmware.voss.model.s3.Permission;
import com.vmware.voss.param.CommonRequestValidator;
import com.vmware.voss.param.PageBuilder;
import com.vmware.voss.param.PageOptions;
import com.vmware.voss.service.BucketService;
import com.vmware.voss.service.S3BucketAndObjectServiceBase;
import com.vmware.voss.service.TaskService;
import com.vmware.voss.util.UserHelper;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;

public class S3BucketService extends S3BucketAndObjectServiceBase implements BucketService {

    private static final Logger logger = LoggerFactory.getLogger(S3BucketService.class);

    @Autowired
    TaskService taskService;

    @Autowired
    BucketConverter bucketConverter;

    @Override
    public BucketEx createBucket(BucketEx bucket) {
        // The ACL setting is rewritten only on this entry point, before the overloads below
        // validate it; callers that pass a credential directly skip this step.
        bucket.setAclSetting(exchangeAclIdBeforeCreate(bucket.getName(), bucket.getAclSetting()));
        return createBucket(bucket, getCredential());
    }

    @Override
    public BucketEx createBucket(BucketEx bucket, StorageUserCredential credential) {
        // Defaults to non-blocking creation.
        return createBucket(bucket, credential, false);
    }

    @Override
    public BucketEx createBucket(BucketEx bucket, StorageUserCredential credential, boolean blocking) {
        // The name must be present before the type check, because that check looks up stored
        // bucket info by name.
        CommonRequestValidator.validateRequired(bucket, "name");
        validateBucketTypeOfCreation(bucket);

        validateBucketRegion(bucket);

        // A missing ACL setting, or a setting without a policy, skips policy validation entirely.
        if (bucket.getAclSetting() != null && bucket.getAclSetting().getAclPolicy() != null) {
            validatePolicy(bucket.getAclSetting().getAclPolicy());
        }
        return bucketHandler.createBucket(bucket, credential, blocking);
    }

    private void validateBucketRegion(BucketEx bucket) {
        // Both checks apply only in multi-region mode: a blank region fails first, then any region
        // other than this application's fails, e.g. app region "a" with bucket region "b". In
        // single-region mode any region, blank included, is accepted.
        if (regionMgmtService.isMultiRegion() && StringUtils.isBlank(bucket.getRegion())) {
            throw new BadRequestException(ErrorCategory.MISSING_LOCATION_CONSTRAINT_EXCEPTION);
        }
        if (regionMgmtService.isMultiRegion() && !StringUtils.equals(appEnv.getRegion(), bucket.getRegion())) {
            throw new BadRequestException(ErrorCategory.ILLEGAL_LOCATION_CONSTRAINT_EXCEPTION,
                    "ERROR_ILLEGAL_LOCATION_CONSTRAINT_EXCEPTION", bucket.getRegion());
        }
    }

    private void validateBucketTypeOfCreation(BucketEx bucket) {
        BucketInfo bucketInfo = commonHandler.getBucketInfoByName(bucket.getName());
        // A conflict arises only when the name is already recorded with a different type; names
        // with no stored info pass.
        if (bucketInfo != null && bucketInfo.getBucketType() != bucket.getBucketType()) {
            throw new VossException(ErrorCategory.BUCKET_TYPE_CONFLICTED, bucket.getName(),
                    bucketInfo.getBucketType(), bucketInfo.getBucketType(), bucket.getBucketType());
        }
    }

    @Override
    public BucketEx getBucket(String bucketName, StorageUserCredential credential) {
        BucketEx bucket;
        // Only the local path turns a null result into NO_SUCH_BUCKET; the remote result is
        // returned as the handler gives it.
        if (getCurrentUser() != null && getCurrentUser().isRemote()) {
            bucket = bucketHandler.getBucketFromRemote(bucketName, credential);
        } else {
            bucket = bucketHandler.getBucket(bucketName, credential);
            if (bucket == null) {
                throw new NoSuchResourceException(ErrorCategory.NO_SUCH_BUCKET, bucketName);
            }
        }
        return bucket;
    }

    @Override
    public BucketEx getBucket(String bucketName) {
        return getBucket(bucketName, getRequestCredential(bucketName));
    }

    @Override
    public Task sync(String bucketName) {
        StorageUserCredential credential = getRequestCredential(bucketName);
        // The handler performs the sync and hands back a Task to track it.
        return bucketHandler.syncBucketInAsyncMode(bucketName, credential, taskService, aliasService);
    }

    @Override
    public void markObjectUploadStart(String bucketName) {
        bucketHandler.markObjectUploadStart(bucketName);
    }

    @Override
    public void markObjectUploadComplete(String bucketName) {
        bucketHandler.markObjectUploadComplete(bucketName);
    }

    @Override
    public BucketExistence doesBucketExist(String bucketName) {
        // Uses the caller's general credential rather than a per-bucket one.
        StorageUserCredential credential = getCredential();
        boolean exist = bucketHandler.doesBucketExist(bucketName, credential);
        BucketExistence bucket = new BucketExistence();
        // For a missing bucket the default BucketExistence is returned, and the own-bucket flag is
        // never computed.
        if (!exist) {
            return bucket;
        }
        bucket.setExist(true);

        String bucketOwnerId = null;
        String bucketStorageTenantId = null;
        // Stored bucket info is preferred for owner and storage tenant IDs; the platform is asked
        // only when no record exists.
        BucketInfo bucketInfo = commonHandler.getBucketInfoByName(bucketName);
        if (bucketInfo != null) {
            bucketOwnerId = bucketInfo.getOwnerId();
            bucketStorageTenantId = bucketInfo.getStorageTenantId();
        } else {
            // Try to manually get the bucket from platform as the VOSS may not synced the bucket info yet.
            // If failed to get bucket info, like bucket not existing or folder-level access (e.g. no bucket level ACL
            // related permissions), will be fail safe
            try {
                BucketEx bucketEx = bucketHandler.getBucketFromPlatformAndSyncOwnBucket(bucketName, credential, false);
                bucketOwnerId = bucketEx.getOwner() == null ? null : bucketEx.getOwner().getId();
                bucketStorageTenantId = bucketEx.getTenant();
            } catch (AmazonServiceException e) {
                // Forbidden keeps exist true but leaves ownership uncomputed; not-found flips
                // exist to false; any other status is rethrown.
                if (HttpStatus.FORBIDDEN.value() == e.getStatusCode()) {
                    return bucket;
                } else if (HttpStatus.NOT_FOUND.value() == e.getStatusCode()) {
                    bucket.setExist(false);
                    return bucket;
                }
                throw e;
            }
        }
        // Owner and tenant IDs may both be null here when the platform bucket carries no owner.
        bucket.setOwnBucket(UserHelper.isOwnBucket(getCurrentUser(), bucketOwnerId, bucketStorageTenantId));
        return bucket;
    }

    @Override
    public BucketFeatures headBucket(String bucketName) {
        // Remote users are checked with the general credential; local users use the credential
        // resolved for this bucket.
        if (getCurrentUser().isRemote()) {
            return bucketHandler.headBucketFromRemote(bucketName, getCredential());
        }
        return this.bucketHandler.headBucket(bucketName, getRequestCredential(bucketName));
    }

    @Override
    public void deleteBucket(String bucketName) {
        StorageUserCredential credential = getRequestCredential(bucketName);
        bucketHandler.deleteBucket(bucketName, credential);
    }

    @Override
    public Page<BucketEx> listBuckets(PageOptions options, boolean fetchAll) {
        // Remote users: active ones list remotely, inactive ones that exist on storage get
        // Forbidden with their name and tenant ID, and all others get an empty page at the
        // requested offset and limit. fetchAll only affects the local path.
        if (this.getCurrentUser().isRemote()) {
            if (this.getCurrentUser().isActive()) {
                return bucketHandler.listBucketsFromRemote(options, getCredential());
            } else if (this.getCurrentUser().isExistedOnStorage()) {
                throw new ForbiddenException("REMOTE_STORAGE_USER_NOT_ACTIVE", new Object[]{
                        this.getCurrentUser().getName(), this.getCurrentUser().getTenant().getId() });
            } else {
                return PageBuilder.emptyPage(options.getOffset(), options.getLimit());
            }
        }
        return bucketHandler.listBuckets(options, getCredential(), fetchAll);
    }

    @Override
    public Page<BucketEx> listSharedBuckets(PageOptions options) {
        return bucketHandler.listSharedBuckets(options, getCredential());
    }

    @Override
    public boolean exists(String bucketName, StorageUserCredential credential) {
        return bucketHandler.exists(bucketName, credential);
    }

    @Override
    public AccessControlPolicy getBucketAcl(String bucketName) {
        AccessControlPolicy policy = bucketHandler.getBucketAcl(bucketName, getCredentialForBucket(bucketName));
        // The fetched policy's IDs are converted to vCD IDs before it is returned.
        return getAclService().fillACLWithVcdIds(policy);
    }

    @Override
    public void setBucketAcl(String bucketName, Map<String, String> aclInHeader) {
        // A null object key applies the header-based ACL to the bucket itself.
        getS3RestClient().setAclByHeader(bucketName, null, aclInHeader, getRequestCredential(bucketName));
    }

    @Override
    public void setBucketAcl(String bucketName, AccessControlPolicy policy, boolean fillOwner) {
        if (policy == null) {
            throw new VossException(ErrorCategory.MALFORMED_ACL);
        }
        // The owner is looked up only when it is missing and fillOwner is set, trying stored
        // bucket info first and then the platform.
        if (policy.getOwner() == null && fillOwner) {
            BucketInfo bucketInfo = commonHandler.getBucketInfoByName(bucketName);
            BucketEx bucket;
            if (bucketInfo != null) {
                bucket = bucketConverter.fromPO(bucketInfo, bucketInfo.getStorageTenantId());
            } else {
                try {
                    bucket = bucketHandler.getBucketFromPlatformAndSyncOwnBucket(bucketName,
                            getRequestCredential(bucketName), false);
                } catch (AmazonServiceException e) {
                    // A Forbidden answer yields an empty BucketEx, so setPolicyOwnerIfMissing then
                    // throws the missing-owner error; other failures propagate.
                    if (HttpStatus.FORBIDDEN.value() != e.getStatusCode()) {
                        throw e;
                    }
                    bucket = new BucketEx();
                    logger.debug("Failed to get the bucket from the platform!", e);
                }
            }
            setPolicyOwnerIfMissing(policy, bucket);
        }
        // Fill canonical IDs in ACL
        StorageUserCredential s3Credential = getRequestCredential(bucketName);
        String defaultStorageUserId = platformService.getStorageUserId(TenantUser.fromTenantAndName(
                Tenant.fromId(s3Credential.getTenantId()), s3Credential.getUsername()));
        // When the request credential's platform user differs from the tenant user's default
        // storage user, that platform user ID is passed on for canonical-ID filling; otherwise the
        // two-argument form is used.
        if (!s3Credential.getPlatformUserId().equals(defaultStorageUserId)) {
            policy = getAclService().fillACLWithCanonicalIds(policy,
                    getCurrentTenantId(), s3Credential.getPlatformUserId());
        } else {
            policy = getAclService().fillACLWithCanonicalIds(policy, getCurrentTenantId());
        }
        // Validation runs after canonical IDs are filled, so it checks the policy exactly as sent.
        validatePolicy(policy);
        bucketHandler.setBucketAcl(bucketName, policy, s3Credential);
    }

    protected void setPolicyOwnerIfMissing(AccessControlPolicy policy, BucketEx bucket) {
        // The empty BucketEx from the Forbidden path lands here, so its name in the message is
        // null.
        if (bucket.getOwner() == null) {
            throw new InvalidArgumentException(MessageBundle.INSTANCE.get("ERROR_MISSING_ACL_OWNER",
                    bucket.getName()));
        }
        policy.setOwner(bucket.getOwner());
    }

    @Override
    public void setBucketAcl(String bucketName, CannedAcl cannedAcl) {
        // Unsupported canned ACLs are rejected before the handler is called.
        validateUnsupportedCannedAcl(cannedAcl);
        bucketHandler.setBucketAcl(bucketName, cannedAcl, getCredentialForBucket(bucketName));
    }

    @Override
    public List<Permission> getBucketPermissions(String bucketName) {
        // getTheRealAcl below reads its first argument as the bucket name and fetches through
        // getBucketAcl, so the ACL it supplies carries vCD IDs.
        return super.getPermissions(bucketName, bucketName);
    }

    @Override
    protected AccessControlPolicy getTheRealAcl(Object... args) {
        return getBucketAcl((String) args[0]);
    }

    @Override
    protected String theRealEntityName() {
        return "bucket";
    }

    @Override
    public List<DescriptiveEntity> getBucketAvailableCannedAcls(String bucketName) {
        // Lists the canned ACLs available for buckets on the current platform type, each with a
        // localized display name and a bucket-specific localized description.
        return CannedAcl.getAvailableCannedAcls(true, ContextHolder.getPlatformType())
                .stream()
                .map(value -> {
                    DescriptiveEntity entity = new DescriptiveEntity();
                    entity.setValue(value.getValue());
                    entity.setDisplayName(MessageBundle.INSTANCE.get(value.getName()));
                    entity.setDescription(MessageBundle.INSTANCE.get(value.getDescForBucket()));
                    return entity;
                }).collect(Collectors.toList());
    }
}
