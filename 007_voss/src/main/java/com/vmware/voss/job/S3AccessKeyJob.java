/*
 * Records when each S3 access key was last used and periodically writes those times to the stored
 * key records. Callers stamp a key through log, which puts the current epoch milliseconds into a
 * static concurrent map. The scheduled job takes a snapshot of that map and updates the last
 * access and last update dates of each matching non-deleted key. It saves those keys in one batch,
 * then removes only the entries it wrote.
 */
package com.vmware.voss.job;

import com.vmware.voss.data.model.UserKeyInfo;
import com.vmware.voss.data.repository.UserKeyInfoRepository;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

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
public class S3AccessKeyJob extends AbstractJob {
   private static final Logger logger = LoggerFactory.getLogger(S3AccessKeyJob.class);

   @Autowired
   protected UserKeyInfoRepository userKeyInfoRepository;

   /**
    * The map is static, so every instance and every caller of log share it. A later log for the
    * same key overwrites the earlier time.
    */
   private static Map<String, Long> accessKeys = new ConcurrentHashMap<>();

   public void log(String key) {
      accessKeys.put(key, Instant.now().toEpochMilli());
   }

   @Override
   protected void executeJob(JobExecutionContext context) throws JobExecutionException {
      // Working on a copy lets log keep adding entries while the job runs.
      Map<String, Long> toWrite = new HashMap<>(accessKeys);
      List<UserKeyInfo> keys = new ArrayList<>();
      toWrite.forEach((k, v) -> {
         userKeyInfoRepository.findByIdAndDeletedFalse(k).ifPresent(key -> {
            key.setLastAccessDate(new Date(v));
            key.withLastUpdate(new Date());
            keys.add(key);
         });
      });
      userKeyInfoRepository.saveAll(keys);
      // The two-argument remove drops an entry only if it still holds the time that was written,
      // so a key logged again mid-run waits for the next run. For example, saved with 1000 and
      // then logged at 2000, remove(k, 1000) keeps 2000.
      toWrite.forEach((k, v) -> {
         accessKeys.remove(k, v);
      });
      logger.debug("Complete syncing user key info.");
   }
}
