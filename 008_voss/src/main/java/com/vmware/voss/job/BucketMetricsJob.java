/*
 * Periodically recomputes metrics for buckets that have been flagged as needing a sync. subscribe
 * sets a bucket's toSync flag in the repository. Each executeJob run collects the flagged buckets,
 * clears their flags, and records them with a timestamp in a static map that every instance
 * shares. It then asks the handler to sync each queued path. A path leaves that map only after its
 * sync, and only if no later run has re-queued it in the meantime, so work cut short by an
 * exception is retried on the next run.
 */
package com.vmware.voss.job;

import com.vmware.voss.data.model.BucketInfo;
import com.vmware.voss.data.repository.BucketInfoRepository;
import com.vmware.voss.handler.impl.CommonHandler;

import java.time.Instant;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.PersistJobDataAfterExecution;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Job to sync up bucket metrics periodically
 *
 */
@PersistJobDataAfterExecution
@Component
public class BucketMetricsJob extends AbstractJob {
   @Autowired
   protected BucketInfoRepository bucketInfoRepository;

   private static final Logger logger = LoggerFactory.getLogger(BucketMetricsJob.class);
   @Autowired
   private CommonHandler handler;
   // bucket paths whose metrics are pending synchronization, mapped to the time they were queued
   private static Map<String, Long> buckets = new ConcurrentHashMap<>();
   
   /**
    * Sets the repository's toSync flag only when it is unset or false, so repeated calls between
    * job runs lead to a single sync of the bucket.
    */
   public void subscribe(String path) {
      Boolean toSync = bucketInfoRepository.findByPath(path).get().getToSync();
      // start a new job only if this bucket has no job running to prevent queuing
      if (path != null && (null == toSync || toSync.booleanValue() == false)) {
         bucketInfoRepository.updateBucketToSync(path, true);
         if (logger.isDebugEnabled()) {
            logger.debug("Starting async bucket metrics for bucket path {}", path);
         }
      }
   }

   @Override
   protected void executeJob(JobExecutionContext context) throws JobExecutionException {
      // Clearing each flag as its bucket is queued lets subscribe flag the bucket again while this
      // run is still syncing it.
      List<BucketInfo> bucketsToBeSynced = bucketInfoRepository.summarizeForToSync();
      for(BucketInfo bucket: bucketsToBeSynced) {
    	  buckets.put(bucket.getPath(), Instant.now().toEpochMilli());
    	  bucketInfoRepository.updateBucketToSync(bucket.getPath(), false);
      }
      // The copy fixes which paths this run handles; entries added to buckets during the sync are
      // left for the next run.
      Map<String, Long> toWrite = new HashMap<>(buckets);
      toWrite.forEach((k, v) -> {
         handler.syncBucketMetrics(k);
      });
      // Example: a path queued at 1000 ms is synced, but another run re-queued it at 1005 ms, so
      // buckets now holds 1005, which differs from the copy's 1000, and the entry stays. If
      // syncBucketMetrics throws above, this loop never runs and every entry remains.
      toWrite.forEach((k, v) -> {
         if (k == null) {
            return;
         }
         Long oldValue = buckets.get(k);
         if (oldValue != null && oldValue.equals(v)) {
        	 buckets.remove(k);
         }
      });
      if (logger.isDebugEnabled()) {
         logger.debug("Completing bucket metrics for {} bucket paths", buckets.size());
      }
   }

}
