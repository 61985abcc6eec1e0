/*
 * Quartz job that never overlaps itself and finds buckets due to expire by calling
 * SyncRepoHandler.syncBucketsToExpire inside a platform context. It hands over its injected
 * handlers, repositories and services. It passes an Amazon identifier helper only when the active
 * platform is Amazon.
 */
package com.vmware.voss.job;

import com.vmware.voss.PlatformType;
import com.vmware.voss.config.ContextHolder;
import com.vmware.voss.config.impl.PlatformContextExecutionManagerImpl;
import com.vmware.voss.data.repository.MultiUploadInfoRepository;
import com.vmware.voss.data.repository.UserKeyInfoRepository;
import com.vmware.voss.factory.PlatformBeanFactory;
import com.vmware.voss.handler.impl.CommonHandler;
import com.vmware.voss.handler.impl.sync.SyncRepoHandler;
import com.vmware.voss.service.TenantAliasService;
import com.vmware.voss.service.impl.S3ServiceProxy;
import com.vmware.voss.util.AmazonPlatformIdentifierHelper;

import org.quartz.DisallowConcurrentExecution;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.PersistJobDataAfterExecution;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@DisallowConcurrentExecution
@PersistJobDataAfterExecution
@Component
public class BucketAffectedByLifeCycleSyncJob extends AbstractJob {

    private static final Logger logger = LoggerFactory.getLogger(BucketAffectedByLifeCycleSyncJob.class);

    @Autowired
    CommonHandler commonHandler;

    @Autowired
    UserKeyInfoRepository userKeyInfoRepository;

    @Autowired
    PlatformBeanFactory platformBeanFactory;

    @Autowired
    TenantAliasService tenantAliasService;

    @Autowired
    S3ServiceProxy s3ServiceProxy;

    @Autowired
    MultiUploadInfoRepository multiUploadInfoRepository;

    @Autowired
    protected PlatformContextExecutionManagerImpl platformContextExecutionManager;

    @Override
    protected void executeJob(JobExecutionContext context) throws JobExecutionException {
        // The platform type is read when the lambda runs, so it reflects the context set by
        // executeInPlatformContext. On any platform other than AMAZON the last argument is null.
        platformContextExecutionManager.executeInPlatformContext(() -> SyncRepoHandler.syncBucketsToExpire(
                commonHandler, userKeyInfoRepository, tenantAliasService, platformBeanFactory,
                s3ServiceProxy, multiUploadInfoRepository,
                PlatformType.AMAZON == ContextHolder.getPlatformType() ?
                        platformBeanFactory.getPlatformBean(AmazonPlatformIdentifierHelper.class) : null));

        // Reached only after the platform-context call returns.
        logger.debug("Complete syncing buckets to expire.");

    }

}
