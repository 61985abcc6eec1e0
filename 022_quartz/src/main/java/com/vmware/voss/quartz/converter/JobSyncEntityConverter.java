/*
 * Converts per-bucket sync records of the global bucket sync job between EntitySyncInfo and
 * GlobalBucketSyncInfo. Metrics and the paused-bucket notice travel as key/value tags. toTags
 * writes four metric tags on the way in. On the way out, getTagInfoByName reads a tag's value,
 * falling back to "0" when the tags or the key are missing. That lookup feeds both the parsed
 * metrics and the localized message.
 */
package com.vmware.voss.quartz.converter;

import com.vmware.voss.config.ContextHolder;
import com.vmware.voss.data.model.EntitySyncInfo;
import com.vmware.voss.i18n.MessageBundle;
import com.vmware.voss.model.GlobalBucketSyncInfo;
import com.vmware.voss.model.GlobalBucketSyncMetrics;
import com.vmware.voss.quartz.model.JobSyncEntity;
import com.vmware.voss.quartz.model.JobSyncEntityTag;
import com.vmware.voss.quartz.model.JobSyncName;
import com.vmware.voss.quartz.model.JobSyncStatus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.util.CollectionUtils;

/**
 * Converter between Job sync entity info PO and DTO
 *
 */

public class JobSyncEntityConverter {

    /**
     * The English text is the code passed to MessageBundle, with {0} the sample bucket name and,
     * in the plural form, {1} the count of other paused buckets.
     */
    private static final String ONE_PAUSED_BUCKET_MESSAGE_CODE =
            "Synchronization for bucket {0} has paused due to exceeding the object count threshold.";
    private static final String MORE_THAN_ONE_PAUSED_BUCKET_MESSAGE_CODE =
            "Synchronization for these buckets has paused due to exceeding the object count threshold, {0} and +{1} more.";

    private JobSyncEntityConverter() {
    }


    /**
     * The stored status must be a JobSyncStatus name or valueOf throws. The tracking id is copied
     * only for FAILED, so records with other statuses carry none.
     */
    public static JobSyncEntity fromPOToGlobalBucketSyncInfo(final EntitySyncInfo entity) {
        final GlobalBucketSyncInfo syncInfo = new GlobalBucketSyncInfo();
        syncInfo.setEntityId(entity.getEntityId());
        syncInfo.setEntityName(entity.getEntityName());
        final JobSyncStatus syncStatus = JobSyncStatus.valueOf(entity.getSyncStatus());
        syncInfo.setSyncStatus(syncStatus);
        syncInfo.setGlobalBucketSyncMetrics(toGlobalBucketSyncMetrics(entity.getTags()));
        if (JobSyncStatus.FAILED == syncStatus) {
            syncInfo.setTrackingId(entity.getTrackId());
        }
        syncInfo.setLastSyncStartDate(entity.getLastStartDate());
        syncInfo.setLastSyncEndDate(entity.getLastEndDate());
        syncInfo.setMessage(toMessage(entity.getTags()));
        return syncInfo;
    }

    /**
     * The platform comes from the current ContextHolder, not the DTO, and the job name is fixed to
     * the global bucket sync job. A null sync status makes name() throw.
     */
    public static EntitySyncInfo fromGlobalBucketSyncInfoToPO(final GlobalBucketSyncInfo syncInfo) {
        final EntitySyncInfo entity = new EntitySyncInfo();
        entity.setEntityId(syncInfo.getEntityId());
        entity.setEntityName(syncInfo.getEntityName());
        entity.setPlatform(ContextHolder.getPlatformName());
        entity.setJobName(JobSyncName.GLOBAL_BUCKET_SYNC_JOB.getJobName());
        entity.setTags(toTags(syncInfo));
        entity.setSyncStatus(syncInfo.getSyncStatus().name());
        entity.setLastStartDate(syncInfo.getLastSyncStartDate());
        entity.setLastEndDate(syncInfo.getLastSyncEndDate());
        return entity;
    }

    /**
     * Returns the value of the first tag with the given key and ignores later duplicates. A
     * missing list or key gives "0", so numeric callers read zero, but a stored non-numeric value
     * makes their parseInt throw NumberFormatException.
     */
    private static String getTagInfoByName(final List<JobSyncEntityTag> tags, final String tagName) {
        if (CollectionUtils.isEmpty(tags)) {
            return Integer.toString(0);
        }
        final List<JobSyncEntityTag> tagValues = tags.stream()
                                                     .filter(tag -> tag.getKey().equals(tagName))
                                                     .collect(Collectors.toList());
        if (CollectionUtils.isEmpty(tagValues)) {
            return Integer.toString(0);
        }

        return tagValues.get(0).getValue();
    }

    /**
     * An empty tag list gives all-zero metrics. Otherwise each absent key counts as zero, so tags
     * [addedBuckets=3] give 3, 0, 0, 0.
     */
    private static GlobalBucketSyncMetrics toGlobalBucketSyncMetrics(final List<JobSyncEntityTag> tags) {
        if (CollectionUtils.isEmpty(tags)) {
            return GlobalBucketSyncMetrics.fromZero();
        }

        final GlobalBucketSyncMetrics metrics = new GlobalBucketSyncMetrics();
        metrics.setAddedBuckets(Integer.parseInt(getTagInfoByName(tags, "addedBuckets")));
        metrics.setRemovedBuckets(Integer.parseInt(getTagInfoByName(tags, "removedBuckets")));
        metrics.setAddedObjects(Integer.parseInt(getTagInfoByName(tags, "addedObjects")));
        metrics.setRemovedObjects(Integer.parseInt(getTagInfoByName(tags, "removedObjects")));
        return metrics;
    }

    private static String toMessage(final List<JobSyncEntityTag> tags) {
        if (CollectionUtils.isEmpty(tags)) {
            return "";
        }
        // A missing count tag reads as 0 and yields an empty message. The sample name is only used
        // when the count is one or more.
        final int bucketCounts = Integer.parseInt(getTagInfoByName(tags,
                "syncPausedBucketsCount"));
        final String bucketName = getTagInfoByName(tags, "syncPausedBucketsSample");
        if (bucketCounts == 0) {
            return "";
        } else if (bucketCounts == 1) {
            // For example, count 1 with sample "logs" names only "logs", while count 4 gives
            // "logs" and +3 more.
            return MessageBundle.INSTANCE.get(ONE_PAUSED_BUCKET_MESSAGE_CODE, new Object[]{bucketName});
        } else {
            // The sample bucket is named, so the remaining count excludes it
            return MessageBundle.INSTANCE.get(MORE_THAN_ONE_PAUSED_BUCKET_MESSAGE_CODE, new Object[]{bucketName,
                    String.valueOf(bucketCounts - 1)});
        }
    }

    /**
     * Null metrics give an empty immutable list. The four keys written here are the ones
     * toGlobalBucketSyncMetrics reads back, and no paused-bucket tags are ever produced by this
     * method.
     */
    private static List<JobSyncEntityTag> toTags(final GlobalBucketSyncInfo syncInfo) {
        final GlobalBucketSyncMetrics metrics = syncInfo.getGlobalBucketSyncMetrics();
        if (metrics == null) {
            return Collections.emptyList();
        }

        final List<JobSyncEntityTag> tags = new ArrayList<>();
        tags.add(new JobSyncEntityTag("addedBuckets", metrics.getAddedBuckets()));
        tags.add(new JobSyncEntityTag("removedBuckets", metrics.getRemovedBuckets()));
        tags.add(new JobSyncEntityTag("addedObjects", metrics.getAddedObjects()));
        tags.add(new JobSyncEntityTag("removedObjects", metrics.getRemovedObjects()));
        return tags;
    }

}
