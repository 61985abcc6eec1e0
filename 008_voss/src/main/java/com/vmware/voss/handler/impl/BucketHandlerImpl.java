/*
 * Keeps bucket metadata in a local repository in step with the storage platform reached through
 * the S3 client. Reads are mostly served from the repository through CommonHandler, and the
 * platform is asked to confirm access only when the caller is not the recorded owner or no row
 * exists. Writes go to the platform first and then update the repository, so a failed platform
 * call leaves stored rows untouched. Listing builds a JPA Specification from the request filter,
 * tenant, owner, allowed buckets and platform name. Shared state is a static map of per-user locks
 * plus the synchronized upload counters.
 */
package com.vmware.voss.handler.impl;

import com.amazonaws.AmazonServiceException;
import com.amazonaws.services.s3.model.AmazonS3Exception;
import com.google.common.base.Strings;
import com.vmware.voss.AppEnv;
import com.vmware.voss.PlatformType;
import com.vmware.voss.annotation.ConditionalOnPlatform;
import com.vmware.voss.client.S3Client;
import com.vmware.voss.config.ContextHolder;
import com.vmware.voss.converter.BucketConverter;
import com.vmware.voss.converter.S3EntityConverter;
import com.vmware.voss.data.model.BucketInfo;
import com.vmware.voss.data.model.BucketType;
import com.vmware.voss.data.model.TaskInfo;
import com.vmware.voss.data.query.GenericRSQLSpecification;
import com.vmware.voss.data.query.QuerySpecBuilder;
import com.vmware.voss.data.query.SpecHelper;
import com.vmware.voss.data.util.DataServiceUtils;
import com.vmware.voss.data.util.FilterUtils;
import com.vmware.voss.error.ErrorCategory;
import com.vmware.voss.error.ForbiddenException;
import com.vmware.voss.error.NoSuchResourceException;
import com.vmware.voss.error.NotFoundException;
import com.vmware.voss.error.OssException;
import com.vmware.voss.factory.PlatformBeanFactory;
import com.vmware.voss.handler.BucketHandler;
import com.vmware.voss.handler.impl.action.CommonActionRequest;
import com.vmware.voss.handler.impl.action.GetBucketsAction;
import com.vmware.voss.handler.impl.async.AsyncRepoHandler;
import com.vmware.voss.handler.impl.sync.SyncRepoHandler;
import com.vmware.voss.handler.impl.task.S3TaskBuilder;
import com.vmware.voss.model.CannedAcl;
import com.vmware.voss.model.Page;
import com.vmware.voss.model.Task;
import com.vmware.voss.model.TenantUser;
import com.vmware.voss.model.internal.StorageUserCredential;
import com.vmware.voss.model.internal.UserMapping;
import com.vmware.voss.model.s3.AccessControlPolicy;
import com.vmware.voss.model.s3.Bucket;
import com.vmware.voss.model.s3.BucketEx;
import com.vmware.voss.model.s3.BucketFeatures;
import com.vmware.voss.model.s3.Owner;
import com.vmware.voss.model.s3.Permission;
import com.vmware.voss.model.s3.VersioningConfiguration;
import com.vmware.voss.param.PageBuilder;
import com.vmware.voss.param.PageOptions;
import com.vmware.voss.service.OwnerService;
import com.vmware.voss.service.SchemaService;
import com.vmware.voss.service.TaskService;
import com.vmware.voss.service.TenantAliasService;
import com.vmware.voss.service.UserExchangeService;
import com.vmware.voss.service.sync.SyncTasks;
import com.vmware.voss.util.EcsCommonUtil;
import com.vmware.voss.util.StorageClientHelper;
import com.vmware.voss.util.UserHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.HibernateException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * Registered as the BucketHandler only when the active platform is AMAZON, ECS or OSIS.
 */
@Component
@ConditionalOnPlatform(platforms = {PlatformType.AMAZON, PlatformType.ECS, PlatformType.OSIS}, type = BucketHandler.class)
public class BucketHandlerImpl implements BucketHandler {

    // Error code used both when the platform reports the bucket missing and when a Hibernate
    // failure is wrapped in deleteBucket.
    private static final String PLATFORM_DELETE_BUCKET_ERROR = "PLATFORM_DELETE_BUCKET_ERROR";
    // Sort used when the caller gives a null or empty order, so the most recently modified buckets
    // come first.
    private static final String DEFAULT_ORDER = "lastModified DESC";
    // Shared-bucket lists with more names than this use findAllSharedBuckets instead of a name
    // restriction in the query. For example, 50 names still use the name filter, while 51 switch
    // paths.
    private static final int SQL_IN_CLAUSE_LIMIT = 50;
    private static final Logger logger = LoggerFactory.getLogger(BucketHandlerImpl.class);
    // Static, so one lock object per user id is shared by every instance and thread.
    private static final Map<String, Object> sharedBucketLockMap = new ConcurrentHashMap<>();

    // Calls to the storage platform.
    @Autowired
    S3Client client;
    // Repository-side access to bucket rows, features, upload counters and repository-side bucket
    // creation.
    @Autowired
    CommonHandler handler;
    @Autowired
    SchemaService schemaService;
    @Autowired
    AppEnv appEnv;
    // Resolves the UserExchangeService for the current platform and is handed to every sync
    // request.
    @Autowired
    PlatformBeanFactory platformBeanFactory;

    // Used by syncOwnBucket. The public sync methods take their own TenantAliasService argument
    // instead.
    @Autowired
    protected TenantAliasService tenantAliasService;

    @Autowired
    BucketConverter bucketConverter;

    @Autowired
    OwnerService ownerService;

    // Same as the three-argument form with blocking set to false.
    @Override
    public BucketEx createBucket(BucketEx bucket, StorageUserCredential credential) {
        return createBucket(bucket, credential, false);
    }

    @Override
    public BucketEx createBucket(BucketEx bucket, StorageUserCredential credential, boolean blocking) {
        // The repository row is built from the bucket the platform returns, so values set by the
        // platform are stored. If this call throws, nothing is recorded.
        BucketEx cBucket = client.createBucket(bucket, credential);
        handler.createRepositoryBucket(cBucket, credential, blocking);
        return cBucket;
    }

    // Starts a background sync only when the task service reports no running "s3_sync_bucket" task
    // for this tenant and bucket. Otherwise it returns null, so callers must handle a null task.
    @Override
    public Task syncBucketInAsyncMode(String bucket, StorageUserCredential credential, TaskService taskService,
                                      TenantAliasService tenantAliasService) {
        List<TaskInfo> syncingTask = taskService
                .getSyncingTask(credential.getTenantId(), bucket, "s3_sync_bucket");
        if (syncingTask.isEmpty()) {
            // The task is created before the async job starts, so the job is given a task to
            // report against.
            Task t = taskService.createTask(new S3TaskBuilder().createSyncBucketTask(bucket), credential);
            AsyncRepoHandler.syncBucket(bucket,
                    new CommonActionRequest(credential, handler, tenantAliasService, platformBeanFactory),
                    taskService, t);
            return t;
        } else {
            logger.debug("FORBIDDEN_DUE_TO_BUCKET_IS_SYNCING");
            return null;
        }
    }

    // Runs the sync on the calling thread and returns when it finishes.
    @Override
    public void syncBucketInSyncMode(String bucket, StorageUserCredential credential,
                                     TenantAliasService tenantAliasService) {
        SyncRepoHandler.syncBucket(bucket, credential, handler, tenantAliasService, platformBeanFactory, appEnv);
    }

    @Override
    public BucketEx getBucketFromPlatformAndSyncOwnBucket(String bucket, StorageUserCredential credential, boolean toSync) {
        // Bucket data comes straight from the platform, with the path built from the current
        // platform name.
        BucketEx bucketData = client.getBucket(bucket, credential);
        bucketData.setPath(StorageClientHelper.getBucketPath(ContextHolder.getPlatformName(), bucket));
        AccessControlPolicy policy = null;
        // An ACL read failure is only logged. The bucket is then returned without owner or tenant
        // and is never synced.
        try {
            policy = client.getBucketAcl(bucket, credential);
        } catch (Exception e) {
            logger.error("Tenant user of user name: {} user id: {} tenant id: {} cannot access the bucket {} ACL. " +
                    "Caused by {}", credential.getUsername(), credential.getUserId(), credential.getTenantId(), bucket, e.getMessage());
        }
        if (policy != null) {
            bucketData.setOwner(policy.getOwner());
            // The ACL owner's canonical id is mapped to a stored user within the caller's tenant.
            // Without a mapping, the bucket is returned with the platform owner only.
            UserMapping userMapping = platformBeanFactory.getPlatformBean(UserExchangeService.class)
                    .getMappingByPlatformCanonicalId(policy.getOwner().getId(), credential.getTenantId());
            if (userMapping != null) {
                bucketData.setTenant(userMapping.getStorageTenantId());
                ownerService.fillEntityWithMapping(bucketData.getOwner(), userMapping, credential.getTenantId());
                // With toSync true, syncOwnBucket may return the repository copy instead of this
                // platform-built object.
                return toSync ? syncOwnBucket(bucketData, credential) : bucketData;
            }
        }
        return bucketData;
    }

    // Decides whether the caller owns the bucket. On AMAZON this means the bucket tenant equals
    // the caller's platform tenant; on other platforms, the owner id equals the caller's user id.
    // Owned buckets are synced through a GetBucketsAction over just this bucket and credential,
    // then re-read from the repository by name. Unowned buckets come back unchanged.
    private BucketEx syncOwnBucket(BucketEx bucket, StorageUserCredential credential) {
        if (PlatformType.AMAZON == ContextHolder.getPlatformType()) {
            if (bucket.getTenant().equals(credential.getPlatformTenantId())) {
                SyncTasks.run(new SyncTasks.SyncTask(0, 1,
                        new GetBucketsAction(Collections.singletonList(bucket), Collections.singleton(credential),
                                new CommonActionRequest(credential, handler, tenantAliasService, platformBeanFactory), appEnv)));
            } else {
                return bucket;
            }
        } else if (bucket.getOwner().getId().equals(credential.getUserId())) {
            SyncTasks.run(new SyncTasks.SyncTask(0, 1,
                    new GetBucketsAction(Collections.singletonList(bucket), Collections.singleton(credential),
                            new CommonActionRequest(credential, handler, tenantAliasService, platformBeanFactory), appEnv)));
        } else {
            return bucket;
        }
        // Re-reads the row written by the sync and converts it with the bucket's tenant.
        return bucketConverter.fromPO(handler.getBucketInfoByName(bucket.getName()), bucket.getTenant());
    }

    // Repository-only lookup that never contacts the platform; the given tenant id is used only
    // for conversion.
    @Override
    public BucketEx getBucket(String bucketName, String tenantId) {
        BucketInfo bucketInfo = handler.getBucketInfoByName(bucketName);
        if (bucketInfo == null) {
            throw new NoSuchResourceException(ErrorCategory.NO_SUCH_BUCKET, bucketName);
        }
        return bucketConverter.fromPO(bucketInfo, tenantId);
    }

    @Override
    public Owner getBucketOwner(String bucketName) {
        // Throws NO_SUCH_BUCKET when no row exists; otherwise the owner is built from the stored
        // owner id, owner name and storage tenant.
        BucketInfo bucketInfo = handler.getBucketInfoByName(bucketName);
        if (bucketInfo == null) {
            throw new NoSuchResourceException(ErrorCategory.NO_SUCH_BUCKET, bucketName);
        }
        return ownerService.formOwnerFromPO(bucketInfo.getOwnerId(), bucketInfo.getOwner(), bucketInfo.getStorageTenantId());
    }

    @Override
    public BucketEx getBucket(String bucketName, StorageUserCredential credential) {
        BucketInfo bucketInfo = handler.getBucketInfoByName(bucketName);
        // With no stored row, the bucket is fetched from the platform and synced if the caller
        // owns it.
        if (bucketInfo == null) {
            return getBucketFromPlatformAndSyncOwnBucket(bucketName, credential, true);
        }
        // Let the platform check access unless the caller is the recorded owner in the same tenant
        if (!StringUtils.equals(bucketInfo.getOwner(), credential.getUsername())
                || credential.getUserRole() == TenantUser.Role.ANONYMOUS
                || !StringUtils.equals(bucketInfo.getStorageTenantId(), credential.getPlatformTenantId())) {
            try {
                // A successful head confirms access. Exceptions other than
                // NoSuchResourceException, such as a forbidden response, propagate to the caller.
                client.headBucket(bucketName, credential);
            } catch (NoSuchResourceException e) {
                if (PlatformType.OSIS == ContextHolder.getPlatformType()) {
                    // On OSIS a bucket the platform does not report is treated as not accessible
                    throw new ForbiddenException("PLATFORM_BUCKET_NOT_ACCESSIBLE", bucketName);
                } else {
                    // Drop the stale cached bucket, except on ECS
                    if (PlatformType.ECS != ContextHolder.getPlatformType()) {
                        AsyncRepoHandler.deleteNonexistentBucket(credential, handler, bucketName);
                    }
                }
            }
        }
        // The cached row is returned even after a stale-bucket delete has been scheduled or on
        // ECS. It is converted with the bucket's stored storage tenant rather than the caller's.
        return bucketConverter.fromPO(bucketInfo, bucketInfo.getStorageTenantId());
    }

    @Override
    public BucketEx getBucketFromRemote(String bucketName, StorageUserCredential credential) {
        // Nothing is read from the repository. Owner and tenant are taken from the caller's
        // credential, not from the platform's bucket owner.
        BucketEx bucketEx = client.getBucket(bucketName, credential);
        bucketEx.setOwner(
                S3EntityConverter.toOwner(credential.getUserId(),
                        ContextHolder.getPlatformType().decodeUsername(credential.getUsername())));
        bucketEx.setTenant(credential.getTenantId());
        setRemoteBucketProperties(bucketEx);
        return bucketEx;
    }

    @Override
    public BucketFeatures headBucket(String bucketName, StorageUserCredential credential) {
        // Features come from the repository by path. A missing row fails with NO_SUCH_BUCKET
        // without asking the platform.
        BucketFeatures bucketFeatures = handler.getBucketFeatures(
                StorageClientHelper.getBucketPath(ContextHolder.getPlatformName(), bucketName)
        );
        if (bucketFeatures == null) {
            throw new NoSuchResourceException(ErrorCategory.NO_SUCH_BUCKET, bucketName);
        } else if (!StringUtils.equals(bucketFeatures.getOwnerId(), credential.getUserId()) ||
                credential.getUserRole() == TenantUser.Role.ANONYMOUS) {
            // Anonymous callers and non-owners must also pass a platform head check; its exception
            // propagates. The owner skips the platform call.
            client.headBucket(bucketName, credential);
        }
        return bucketFeatures;
    }

    @Override
    public BucketFeatures headBucketFromRemote(String bucketName, StorageUserCredential credential) {
        // Always contacts the platform, and its return value is ignored. On success, features are
        // built from placeholder bucket info.
        client.headBucket(bucketName, credential);
        return new BucketFeatures(dummyBucketInfoFromRemote(ContextHolder.getPlatformName(), bucketName, credential));
    }

    // Builds an unsaved BucketInfo from the request. The caller's user id goes into the owner
    // field, the owner id is left empty, and both counts are -1, matching
    // setRemoteBucketProperties.
    private BucketInfo dummyBucketInfoFromRemote(String platformName, String bucketName,
                                                 StorageUserCredential credential) {
        BucketInfo bucketInfo = new BucketInfo();
        bucketInfo.setPath(StorageClientHelper.getBucketPath(platformName, bucketName));
        bucketInfo.setOwnerId("");
        bucketInfo.setOwner(credential.getUserId());
        bucketInfo.setStorageTenantId(credential.getPlatformTenantId());
        bucketInfo.setName(bucketName);
        bucketInfo.setObjectCount(-1L);
        bucketInfo.setUsedBytes(-1L);
        return bucketInfo;
    }

    // Because NotFoundException and AmazonServiceException are excluded from rollback, the
    // repository delete done in those catch blocks is committed even though the exception is
    // rethrown.
    @Transactional(noRollbackFor = {NotFoundException.class, AmazonServiceException.class})
    @Override
    public void deleteBucket(String bucketName, StorageUserCredential credential) {
        String path = StorageClientHelper.getBucketPath(ContextHolder.getPlatformName(), bucketName);

        try {
            // The platform delete comes first, so a platform failure other than not-found leaves
            // the repository row in place.
            client.deleteBucket(bucketName, credential);
            handler.deleteBucketByPath(path);
        } catch (NotFoundException | NoSuchResourceException nfe) {
            handler.deleteBucketByPath(path);
            throw new NotFoundException(nfe, PLATFORM_DELETE_BUCKET_ERROR, bucketName);
        } catch (AmazonServiceException ase) {
            // Only a 404 with an existing repository row triggers cleanup. Any other status, for
            // example 409, rethrows with the row kept.
            if (ase.getStatusCode() == HttpStatus.NOT_FOUND.value() && handler.bucketExists(bucketName)) {
                logger.warn("bucket not exists on storage", ase);
                handler.deleteBucketByPath(path);
            }
            throw ase;
        } catch (HibernateException he) {
            // Repository failures are reported as 500 with the bucket name.
            throw new OssException(he, HttpStatus.INTERNAL_SERVER_ERROR, PLATFORM_DELETE_BUCKET_ERROR, bucketName);
        }
    }

    @Override
    public Page<BucketEx> listBuckets(PageOptions options, StorageUserCredential credential, boolean fetchAll) {
        // verify all provided fields are valid
        schemaService.validate("bucket", options.getFilter(), options.getOrder());

        // Offset and limit are turned into a Spring page request sorted by the given or default
        // order.
        Pageable pageRequest = DataServiceUtils.getPageRequest((Strings.isNullOrEmpty(options.getOrder()) ?
                DEFAULT_ORDER : options.getOrder()), options.getOffset(), options.getLimit());
        GenericRSQLSpecification.Options filterOptions =
                new GenericRSQLSpecification.Options(true, options.isRsqlFilter());
        TenantUser.Role role = credential.getUserRole();

        // Conditions are ANDed. The tenant filter applies to authenticated users only. The
        // owner-name and owner-id filter applies unless the role sees all buckets and fetchAll is
        // true. A name restriction applies when the credential lists allowed buckets, and the
        // platform filter always applies. For example, a TENANT_ADMIN with fetchAll false is still
        // limited to their own buckets.
        Specification spec = new QuerySpecBuilder(FilterUtils.getFilterSpec(filterOptions, options.getFilter()))
                .andIf(UserHelper.isAuthenticatedUser(credential))
                .then(SpecHelper.tenantEquals(credential.getPlatformTenantId()))
                .andIf(!allBucketsVisibleForCurrentUser(role) || !fetchAll)
                .then(SpecHelper.and(
                        SpecHelper.ownerEquals(credential.getUsername()),
                        SpecHelper.ownerIdEquals(credential.getUserId())
                ))
                .andIf(!credential.getAllowedBuckets().isEmpty())
                .then(SpecHelper.restrictName(credential.getAllowedBuckets()))
                .and(SpecHelper.platformEquals(ContextHolder.getPlatformName()))
                .build();

        // Rows are filtered by platform tenant id but converted with the caller's tenant id.
        org.springframework.data.domain.Page<BucketInfo> bucketInfoPage = handler.findAllBuckets(spec, pageRequest);
        List<BucketEx> buckets = bucketInfoPage.map(
                b -> bucketConverter.fromPO(b, credential.getTenantId())
        ).getContent();
        // The total comes from the repository count, not from the size of this page.
        return new PageBuilder(buckets, options.getOffset(), options.getLimit(), bucketInfoPage.getTotalElements())
                .build();
    }

    // Every role qualifies on AMAZON. On OSIS, and on ECS without the IAM user strategy, only
    // TENANT_ADMIN does.
    private boolean allBucketsVisibleForCurrentUser(TenantUser.Role role) {
        // Tenant admins, S3, and ECS with the IAM user strategy see all buckets of the tenant
        return (TenantUser.Role.TENANT_ADMIN == role ||
                PlatformType.AMAZON == ContextHolder.getPlatformType()) ||
                (PlatformType.ECS == ContextHolder.getPlatformType() && EcsCommonUtil.isIamUserStrategy());
    }

    @Override
    public Page<BucketEx> listBucketsFromRemote(PageOptions options, StorageUserCredential credential) {
        // The full platform list is used. The filter and order in options are not applied here.
        List<BucketEx> buckets = client.listBuckets(credential);
        // The region from one head call on the first bucket is applied to every bucket. An empty
        // list skips the call and leaves the region null.
        String region = buckets.isEmpty() ? null : client.headBucket(buckets.get(0).getName(), credential);
        buckets.forEach(bucket -> {
            bucket.setRegion(region);
            setRemoteBucketProperties(bucket);
            ownerService.handleDisplayName(bucket.getOwner());
        });
        // The total is the full platform list size, while paging uses the requested offset and
        // limit.
        return new PageBuilder(buckets, options.getOffset(), options.getLimit(), (long) buckets.size())
                .build();
    }

    @Override
    public Page<BucketEx> listSharedBuckets(PageOptions options, StorageUserCredential credential) {
        // verify all provided fields are valid
        schemaService.validate("bucket", options.getFilter(), options.getOrder());

        List<BucketEx> sharedBuckets = client.listSharedBuckets(credential);
        // A null or empty platform list returns an empty page without querying the repository.
        if (sharedBuckets == null || sharedBuckets.isEmpty()) {
            return new PageBuilder(Collections.emptyList(), options.getOffset(), options.getLimit(), 0L).build();
        }
        // A set, so duplicate names from the platform count once.
        Set<String> sharedBucketNames = sharedBuckets.stream().map(Bucket::getName).collect(Collectors.toSet());
        Pageable pageRequest = DataServiceUtils.getPageRequest((Strings.isNullOrEmpty(options.getOrder()) ?
                DEFAULT_ORDER : options.getOrder()), options.getOffset(), options.getLimit());
        if (sharedBuckets.size() > SQL_IN_CLAUSE_LIMIT) {
            GenericRSQLSpecification.Options filterOptions =
                    new GenericRSQLSpecification.Options(true, options.isRsqlFilter());
            // This path has no name restriction in the query; the names are passed to
            // findAllSharedBuckets separately.
            Specification spec = new QuerySpecBuilder(FilterUtils.getFilterSpec(filterOptions, options.getFilter()))
                    .andIf(UserHelper.isAuthenticatedUser(credential))
                    .then(SpecHelper.tenantEquals(credential.getPlatformTenantId()))
                    .build();
            org.springframework.data.domain.Page<BucketInfo> bucketInfoPage;
            String userId = credential.getUserId();
            // computeIfAbsent gives every thread the same lock for a user id, so only queries of
            // the same user wait on each other.
            Object lock = sharedBucketLockMap.computeIfAbsent(userId, key -> new Object());
            synchronized (lock) {
                // shared-bucket queries of the same user run one at a time
                bucketInfoPage = handler.findAllSharedBuckets(userId, sharedBucketNames, spec, pageRequest);
            }
            // Keeps only rows whose name the platform reported. The page total still comes from
            // the repository query, not from this filtered list.
            List<BucketEx> buckets = bucketInfoPage.filter(info -> sharedBucketNames.contains(info.getName())).
                            map(b -> bucketConverter.fromPO(b, credential.getTenantId())).get().collect(Collectors.toList());
            return new PageBuilder(buckets, options.getOffset(), options.getLimit(), bucketInfoPage.getTotalElements())
                    .build();
        } else {
            GenericRSQLSpecification.Options filterOptions =
                    new GenericRSQLSpecification.Options(true, options.isRsqlFilter());
            // For 50 or fewer names, the names go into the query as a name restriction, and no
            // lock is taken.
            Specification spec = new QuerySpecBuilder(FilterUtils.getFilterSpec(filterOptions, options.getFilter()))
                    .andIf(UserHelper.isAuthenticatedUser(credential))
                    .then(SpecHelper.tenantEquals(credential.getPlatformTenantId()))
                    .and(SpecHelper.restrictName(new ArrayList<>(sharedBucketNames)))
                    .build();
            org.springframework.data.domain.Page<BucketInfo> bucketInfoPage = handler.findAllBuckets(spec, pageRequest);
            List<BucketEx> buckets = bucketInfoPage.map(
                    b -> bucketConverter.fromPO(b, credential.getTenantId())
            ).getContent();
            return new PageBuilder(buckets, options.getOffset(), options.getLimit(), bucketInfoPage.getTotalElements())
                    .build();
        }
    }

    @Override
    public boolean exists(String bucketName, StorageUserCredential credential) {
        // A bucket counts as existing unless the head call reports it missing. Forbidden and any
        // AmazonS3Exception also return true, so a bucket the caller cannot access still exists.
        // Other exceptions propagate.
        try {
            client.headBucket(bucketName, credential);
            return true;
        } catch (@SuppressWarnings("unused") NotFoundException | NoSuchResourceException e) {
            return false;
        } catch (@SuppressWarnings("unused") ForbiddenException | AmazonS3Exception e) {
            return true;
        }
    }

    @Override
    public AccessControlPolicy getBucketAcl(String bucketName, StorageUserCredential credential) {
        return client.getBucketAcl(bucketName, credential);
    }

    @Override
    public void setBucketAcl(String bucketName, AccessControlPolicy policy, StorageUserCredential credential) {
        // The platform is updated first. The bucket type is then derived from the new ACL, which
        // counts as a log ACL only if the log-delivery group has both WRITE and READ_ACP.
        client.setBucketAcl(bucketName, policy, credential);
        boolean hasLogAcl = policy.matchLogDeliveryGroupPermission(Permission.WRITE) &&
                policy.matchLogDeliveryGroupPermission(Permission.READ_ACP);
        updateBucketTypeByLogAcl(hasLogAcl, bucketName);
    }

    @Override
    public void setBucketAcl(String bucketName, CannedAcl cannedAcl, StorageUserCredential credential) {
        client.setBucketAcl(bucketName, cannedAcl, credential);
        // Among canned ACLs, only LOG_DELIVERY_WRITE counts as a log ACL.
        boolean hasLogAcl = CannedAcl.LOG_DELIVERY_WRITE == cannedAcl;
        updateBucketTypeByLogAcl(hasLogAcl, bucketName);
    }

    // Both upload-counter methods synchronize on this bean instance, so an increment and a
    // decrement through it never interleave.
    @Override
    public synchronized void markObjectUploadStart(String bucketName) {
        handler.incrementUpload(bucketName);
    }

    @Override
    public synchronized void markObjectUploadComplete(String bucketName) {
        handler.decrementUpload(bucketName);
    }

    @Override
    public void updateBucketType(String bucketPath, BucketType bucketType) {
        handler.updateBucketType(bucketPath, bucketType);
    }

    @Override
    public void updateBucketToExpire(String bucketPath, boolean toExpire) {
        handler.updateBucketToExpire(bucketPath, toExpire);
    }

    @Override
    public boolean doesBucketExist(String bucketName, StorageUserCredential credential) {
        // The repository is checked first; the platform is asked only when no row exists at that
        // path.
        BucketFeatures bucket = handler.getBucketFeatures(StorageClientHelper.getBucketPath(ContextHolder.getPlatformName(), bucketName));
        return bucket != null || client.doesBucketExist(bucketName, credential);
    }

    @Override
    public boolean bucketVersioningDisabled(String bucketName, StorageUserCredential credential) {
        // Returns true only when the status matches neither the SUSPENDED nor the ENABLED state
        // string, for example when the status is null.
        VersioningConfiguration versioningConfiguration = client.getBucketVersioningConfiguration(bucketName, credential);
        return !VersioningConfiguration.Status.SUSPENDED.getState().equals(versioningConfiguration.getStatus()) &&
                !VersioningConfiguration.Status.ENABLED.getState().equals(versioningConfiguration.getStatus());
    }

    // Remote buckets have no stored counts, so counts are -1, last-modified copies the creation
    // date and the type is NORMAL. Subclasses may override this.
    protected void setRemoteBucketProperties(BucketEx bucketEx) {
        bucketEx.setObjectCount(-1L);
        bucketEx.setUsedBytes(-1L);
        bucketEx.setLastModified(bucketEx.getCreationDate());
        bucketEx.setBucketType(BucketType.NORMAL);
    }

    public BucketType getBucketType(String bucketName) {
        // Returns null when the bucket has no repository row.
        BucketInfo bucketInfo = handler.getBucketInfoByName(bucketName);
        if (bucketInfo == null) {
            return null;
        }
        return bucketInfo.getBucketType();
    }

    // Only two transitions happen: NORMAL to LOGGING when a log ACL is present, and LOGGING to
    // NORMAL when it is absent. Any other type, or a missing row (null), is left unchanged.
    private void updateBucketTypeByLogAcl(boolean hasLogAcl, String bucketName) {
        BucketType bucketType = getBucketType(bucketName);
        String bucketPath = StorageClientHelper.getBucketPath(ContextHolder.getPlatformName(), bucketName);

        if (hasLogAcl && BucketType.NORMAL == bucketType) {
            updateBucketType(bucketPath, BucketType.LOGGING);
        } else if (!hasLogAcl && BucketType.LOGGING == bucketType) {
            updateBucketType(bucketPath, BucketType.NORMAL);
        }
    }
}
