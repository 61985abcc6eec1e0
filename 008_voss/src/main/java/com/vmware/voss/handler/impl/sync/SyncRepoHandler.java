/*
 * Turns each on-demand repository operation into an action object and runs it through
 * SyncTasks.run, wrapped in a SyncTask. The operations are deleting objects through a delete
 * executor, syncing one object, syncing a whole bucket, sweeping buckets for lifecycle expiry, and
 * creating a bucket. Every method only forwards its arguments into the matching action's
 * constructor, so the class holds no state and needs no call order. The work itself, and any
 * failure handling, belongs to the action and to SyncTasks.
 */
package com.vmware.voss.handler.impl.sync;

import com.vmware.voss.AppEnv;
import com.vmware.voss.client.S3Client;
import com.vmware.voss.converter.BucketConverter;
import com.vmware.voss.data.repository.MultiUploadInfoRepository;
import com.vmware.voss.data.repository.UserKeyInfoRepository;
import com.vmware.voss.factory.PlatformBeanFactory;
import com.vmware.voss.handler.impl.CommonHandler;
import com.vmware.voss.handler.impl.action.BucketCreationAction;
import com.vmware.voss.handler.impl.action.CommonActionRequest;
import com.vmware.voss.handler.impl.action.DeleteRepoObjectsAction;
import com.vmware.voss.handler.impl.action.SyncBucketsForLifecycleAction;
import com.vmware.voss.handler.impl.action.SyncObjectAction;
import com.vmware.voss.handler.impl.action.SyncObjectsAction;
import com.vmware.voss.handler.impl.executor.DeleteRepoObjectsExecutor;
import com.vmware.voss.job.BucketMetricsJob;
import com.vmware.voss.model.internal.StorageUserCredential;
import com.vmware.voss.model.s3.BucketEx;
import com.vmware.voss.model.s3.ObjectBriefEx;
import com.vmware.voss.service.TenantAliasService;
import com.vmware.voss.service.impl.S3ServiceProxy;
import com.vmware.voss.service.sync.SyncTasks;
import com.vmware.voss.util.AmazonPlatformIdentifierHelper;

/**
 * Define complex synchronous tasks on demand
 *
 */
public class SyncRepoHandler {

    /**
     * Private so the class serves only as a holder of static entry points.
     */
    private SyncRepoHandler() {
    }

    /**
     * The executor already carries what is to be deleted, so this method adds nothing but the
     * SyncTask wrapper with the integer pair 0 and 1.
     */
    public static void deleteObjects(DeleteRepoObjectsExecutor deleteRepoObjectsExecutor) {
        SyncTasks.run(
                new SyncTasks.SyncTask(
                        0,
                        1,
                        new DeleteRepoObjectsAction(deleteRepoObjectsExecutor)
                )
        );
    }

    /**
     * Syncs the single object described by objectBriefEx in the named bucket, acting with the
     * caller's storage credential and handler.
     */
    public static void syncObject(String bucket,
                                  ObjectBriefEx objectBriefEx,
                                  StorageUserCredential storageUserCredential,
                                  CommonHandler commonHandler) {
        SyncTasks.run(
                new SyncTasks.SyncTask(
                        0,
                        1,
                        new SyncObjectAction(bucket,
                                objectBriefEx,
                                storageUserCredential,
                                commonHandler)
                ));
    }

    /**
     * Unlike syncObject, the credential and three service references are bundled into a
     * CommonActionRequest, while appEnv is handed to the action separately.
     */
    public static void syncBucket(String bucket,
                                  StorageUserCredential storageUserCredential,
                                  CommonHandler commonHandler,
                                  TenantAliasService tenantAliasService,
                                  PlatformBeanFactory platformBeanFactory,
                                  AppEnv appEnv) {
        SyncTasks.run(
                new SyncTasks.SyncTask(
                        0,
                        1,
                        new SyncObjectsAction(bucket,
                                new CommonActionRequest(
                                        storageUserCredential,
                                        commonHandler,
                                        tenantAliasService,
                                        platformBeanFactory), appEnv)
                ));
    }

    public static void syncBucketsToExpire(CommonHandler commonHandler,
                                           UserKeyInfoRepository userKeyInfoRepository,
                                           TenantAliasService tenantAliasService,
                                           PlatformBeanFactory platformBeanFactory,
                                           S3ServiceProxy s3ServiceProxy,
                                           MultiUploadInfoRepository multiUploadInfoRepository,
                                           AmazonPlatformIdentifierHelper amazonPlatformIdentifierHelper) {


        // Here the SyncTask gets 0 and 0 where every other method passes 0 and 1. The
        // CommonActionRequest carries a null credential, and everything else the action needs
        // arrives as the user key repository, S3 proxy, multipart upload repository and platform
        // identifier helper.
        SyncTasks.run(
                new SyncTasks.SyncTask(
                        0,
                        0,
                        new SyncBucketsForLifecycleAction(
                                userKeyInfoRepository,
                                s3ServiceProxy,
                                multiUploadInfoRepository,
                                new CommonActionRequest(
                                        null,
                                        commonHandler,
                                        tenantAliasService,
                                        platformBeanFactory), amazonPlatformIdentifierHelper)
                )
        );
    }

    /**
     * Bucket creation gets its own S3 client and converter plus the metrics job, all passed
     * straight into BucketCreationAction together with the caller's credential.
     */
    public static void createBucket(BucketEx bucketEx,
                                    CommonHandler commonHandler,
                                    BucketConverter bucketConverter,
                                    BucketMetricsJob bucketMetricsJob,
                                    S3Client s3Client,
                                    StorageUserCredential storageUserCredential) {

        SyncTasks.run(
                new SyncTasks.SyncTask(
                        0,
                        1,
                        new BucketCreationAction(bucketEx,
                                commonHandler,
                                bucketConverter,
                                bucketMetricsJob,
                                s3Client,
                                storageUserCredential)
                ));

    }
}
