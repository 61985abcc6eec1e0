/*
 * Lists a user's buckets from the object store and fills in each bucket's region from the admin
 * view of the user's tenant. Only buckets owned by the credential's platform user get a region;
 * the others are logged and left as they are. Every bucket then gets the shared remote properties
 * and an owner display name before the list is wrapped in a page.
 */
package com.vmware.voss.handler.impl;

import com.vmware.voss.PlatformType;
import com.vmware.voss.annotation.ConditionalOnPlatform;
import com.vmware.voss.client.AdminClient;
import com.vmware.voss.handler.BucketHandler;
import com.vmware.voss.model.Page;
import com.vmware.voss.model.internal.BucketList;
import com.vmware.voss.model.internal.StorageUserCredential;
import com.vmware.voss.model.s3.BucketEx;
import com.vmware.voss.param.PageBuilder;
import com.vmware.voss.param.PageOptions;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@ConditionalOnPlatform(platforms = { PlatformType.CLOUDIAN }, type = BucketHandler.class)
@Component
public class CloudianBucketHandlerImpl extends BucketHandlerImpl {

    private static final Logger logger = LoggerFactory.getLogger(CloudianBucketHandlerImpl.class);

    @Autowired
    AdminClient adminClient;

    @Override
    public Page<BucketEx> listBucketsFromRemote(final PageOptions options,
                                                final StorageUserCredential credential) {
        List<BucketEx> buckets = client.listBuckets(credential);
        if (CollectionUtils.isNotEmpty(buckets)) {
            // The admin call is made only when the S3 listing has at least one bucket; its result
            // maps each platform user id to that user's bucket metadata.
            Map<String, List<BucketList.BucketMeta>> allBuckets = adminClient.listAllBuckets(credential.getPlatformTenantId());
            // Keyed by bucket name; toMap throws IllegalStateException if one owner reports the
            // same name twice.
            Map<String, BucketList.BucketMeta> ownedBuckets = allBuckets.containsKey(credential.getPlatformUserId())
                    ? allBuckets.get(credential.getPlatformUserId()).stream()
                            .collect(Collectors.toMap(BucketList.BucketMeta::getBucketName, bucketMeta -> bucketMeta))
                    : Collections.emptyMap();
            buckets.forEach(bucket -> {
                if (ownedBuckets.containsKey(bucket.getName())) {
                    bucket.setRegion(ownedBuckets.get(bucket.getName()).getRegion());
                } else {
                    logger.debug("The bucket {} is not owned by current platform user {} in platform tenant {}. " +
                            "Its region won't be resolved.",
                            bucket.getName(), credential.getPlatformUserId(), credential.getPlatformTenantId());
                }
                setRemoteBucketProperties(bucket);
                ownerService.handleDisplayName(bucket.getOwner());
            });
        }
        // The total passed to the page is the size of the full list returned by the store.
        return new PageBuilder<BucketEx>(buckets, options.getOffset(), options.getLimit(), Long.valueOf(buckets.size())).build();
    }
}
