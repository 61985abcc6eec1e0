/*
 * Amazon-platform object handler that rewrites owners in listings and adjusts read errors and
 * bucket sync. Version listings have each owner filled from the user mapped to its AWS canonical
 * id. Object pages do the same for selected objects by looking up owners in a full version listing
 * of the bucket. Content reads with a temporary credential turn an access-denied AWS error into a
 * ForbiddenException. Bucket sync collects per-credential sync tags and records job metrics only
 * in the store-DB context.
 */
package com.vmware.voss.handler.impl;

import com.amazonaws.AmazonServiceException;
import com.vmware.voss.PlatformType;
import com.vmware.voss.annotation.ConditionalOnPlatform;
import com.vmware.voss.config.ContextHolder;
import com.vmware.voss.error.ErrorCategory;
import com.vmware.voss.error.ForbiddenException;
import com.vmware.voss.handler.ObjectHandler;
import com.vmware.voss.model.Page;
import com.vmware.voss.model.internal.StorageUserCredential;
import com.vmware.voss.model.internal.UserMapping;
import com.vmware.voss.model.s3.BucketEx;
import com.vmware.voss.model.s3.ListVersionsResult;
import com.vmware.voss.model.s3.ObjectBriefEx;
import com.vmware.voss.model.s3.Owner;
import com.vmware.voss.param.ObjectsPageOptions;
import com.vmware.voss.quartz.model.JobSyncEntityTag;
import com.vmware.voss.quartz.util.JobSyncUtil;
import com.vmware.voss.service.ListVersionOptions;
import com.vmware.voss.service.StorageObjectService;
import com.vmware.voss.service.impl.AmazonUserExchangeService;
import com.vmware.voss.service.impl.S3ObjectService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpRange;
import org.springframework.stereotype.Component;

@Component
@ConditionalOnPlatform(platforms = PlatformType.AMAZON, type = ObjectHandler.class)
public class AmazonObjectHandlerImpl extends ObjectHandlerImpl {
    private static final Logger logger = LoggerFactory.getLogger(AmazonObjectHandlerImpl.class);

    @Autowired
    AmazonUserExchangeService amazonUserExchangeService;

    @Override
    public ListVersionsResult listVersions(String bucketName, ListVersionOptions options,
                                           StorageUserCredential credential, String currentTenantId) {
        ListVersionsResult listVersionsResult = s3Client.listVersions(bucketName, options, credential);
        listVersionsResult.getVersionSummaries().forEach(versionSummary -> {
            Owner owner = versionSummary.getOwner();
            // Summaries without an owner get no tenant set either, since the return skips the rest
            // of the lambda.
            if(owner == null)
                return;
            UserMapping userMapping = amazonUserExchangeService.getMappingByPlatformCanonicalId(owner.getId(), currentTenantId);
            // The owner is changed in place, so the returned result carries the mapped users
            // without setting owners again.
            ownerService.fillEntityWithMapping(owner, userMapping, currentTenantId);
            // STANDARD API results carry no extra tenant info
            if (!options.isStandardResult()) {
                // The tenant is the credential's tenant, not currentTenantId.
                versionSummary.setTenant(credential.getTenantId());
            }
        });
        return listVersionsResult;
    }

    @Override
    public Page<ObjectBriefEx> listBucketObjects(String bucketName, String currentTenantId,
            ObjectsPageOptions options, String prefix, boolean includeFolders,
            StorageUserCredential credential) {
        Page<ObjectBriefEx> objectPage = super.listBucketObjects(bucketName, currentTenantId, options, prefix, includeFolders, credential);
        // An object is selected when the platform object service is not an S3ObjectService, or
        // when it is and reports the object's owner as a platform owner; the bean is looked up
        // anew for each item.
        List<ObjectBriefEx> objectsToBeFix = objectPage.getItems().stream().filter(e -> {
            StorageObjectService objectService = platformBeanFactory.getPlatformBean(StorageObjectService.class);
            return !(objectService instanceof S3ObjectService)
                    || ((S3ObjectService) objectService).isPlatformOwner(e.getOwner());
        }).collect(Collectors.toList());
        if (CollectionUtils.isEmpty(objectsToBeFix)) {
            // With nothing selected the page is returned as is and the full version listing below
            // is never requested.
            return objectPage;
        }

        ListVersionsResult platformObjects = s3Client.listAllVersions(bucketName, null, true, credential);
        // Keyed by object key, so with several versions of one key the summary that comes last in
        // the listing decides the owner; a null owner is stored too and later skipped.
        Map<String, Owner> ownerMap = platformObjects.getVersionSummaries().stream().collect(HashMap::new,
                (map, summary) -> map.put(summary.getKey(), summary.getOwner()), HashMap::putAll);

        objectsToBeFix.forEach(object -> {
            Owner owner = ownerMap.get(object.getKey());
            if (owner == null) {
                return;
            }
            UserMapping userMapping = amazonUserExchangeService.getMappingByPlatformCanonicalId(owner.getId(), currentTenantId);
            ownerService.fillEntityWithMapping(owner, userMapping, currentTenantId);
            // The mapped owner replaces the object's own owner; selected objects whose key is
            // absent from the listing keep theirs.
            object.setOwner(owner);
        });

        return objectPage;
    }

    @Override
    public ObjectBriefEx getObjectContent(String bucketName, HttpRange range, StorageUserCredential credential,
                                          ObjectBriefEx object) {
        try {
            return super.getObjectContent(bucketName, range, credential, object);
        } catch (AmazonServiceException e) {
            // Only a temporary credential hitting ACCESS_DENIED becomes a ForbiddenException with
            // the DELEGATED_CREDENTIAL_NOT_TAKE_EFFECT key; any other AWS error, or any error with
            // a permanent credential, is rethrown unchanged.
            if (credential.isTempCredential()) {
                if (ErrorCategory.ACCESS_DENIED.getCode().equals(e.getErrorCode())) {
                    throw new ForbiddenException(e, "DELEGATED_CREDENTIAL_NOT_TAKE_EFFECT");
                }
            }
            throw e;
        }
    }

    @Override
    public void syncBucketsByCredential(Map<StorageUserCredential, List<BucketEx>> buckets,
           Map<String, String> bucketsJobMetricsMap, String trackingId) {
        // Held in a reference because the lambda below cannot reassign a local variable; each
        // credential's result is added to the collected list.
        AtomicReference<List<JobSyncEntityTag>> bucketsSyncInfo = new AtomicReference<>(new ArrayList<>());
        buckets.forEach((cred, bucketList) -> {
            // Credentials with no buckets are skipped and add nothing to the collected sync info.
            if (bucketList.isEmpty()) {
                return;
            }
            // getBucketsSyncInfo receives the whole map as well as the current credential and its
            // buckets.
            List<JobSyncEntityTag> credSyncInfo = getBucketsSyncInfo(buckets, cred, bucketList, trackingId);
            bucketsSyncInfo.get().addAll(credSyncInfo);
            logger.debug("Synced {} objects for user {} on tenant {}",
                        credSyncInfo.size(), cred.getUserId(), cred.getTenantId());
        });
        // Sync itself runs in every context; only the metrics update depends on the store-DB
        // context.
        if(ContextHolder.isStoreDBContext()) {
            JobSyncUtil.addBucketJobMetrics(bucketsJobMetricsMap, bucketsSyncInfo.get());
        }
    }

}
