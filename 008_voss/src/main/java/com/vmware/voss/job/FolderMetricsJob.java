/*
 * Batches per-folder object-count increments in memory and commits them in bulk. subscribe adds
 * one to a folder's counter in the static processQueue. Each executeJob run moves all counters
 * into the static commitQueue, empties processQueue, and then drains commitQueue with one
 * handler.incrementCount call per folder. Both steps take the same fair lock with a configured
 * timeout, so an increment cannot land between the copy and the clear and be lost. An increment
 * that cannot get the lock in time is dropped with a warning.
 */
package com.vmware.voss.job;

import com.vmware.voss.AppEnv;
import com.vmware.voss.handler.impl.CommonHandler;

import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.PersistJobDataAfterExecution;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Aggregates folder metrics in-memory before committing them.
 *
 */
@PersistJobDataAfterExecution
@Component
public class FolderMetricsJob extends AbstractJob {

   private static final Logger logger = LoggerFactory.getLogger(FolderMetricsJob.class);
   @Autowired
   private CommonHandler handler;
   @Autowired
   private AppEnv appEnv;
   /**
    * Maps each folder to its number of increments not yet committed; it is static, so every
    * instance shares one set of counters.
    */
   private static Map<String, Long> processQueue = new ConcurrentHashMap<>();
   /**
    * Holds counters that have been taken out of processQueue and are waiting for the handler to
    * commit them.
    */
   private static Queue<Map.Entry<String, Long>> commitQueue = new ConcurrentLinkedQueue<>();
   /**
    * The lock is fair, so waiting threads acquire it in the order they asked.
    */
   private static ReentrantLock lock = new ReentrantLock(true);

   public void subscribe(String folder) {
      try {
         aggregateFolderObjectCount(folder);
      } catch (InterruptedException e) {
         logger.warn("Interrupted! Folder {} fails to increase its object count", folder);
         Thread.currentThread().interrupt();
      }
   }

   private void aggregateFolderObjectCount(String folder) throws InterruptedException {
      if (lock.tryLock(appEnv.getFolderMetricsLockTimeout(), TimeUnit.SECONDS)) {
         try {
            // The first call for a folder stores 1 and later calls add 1. Three subscribes for "f"
            // leave 3, and the commit then issues a single incrementCount("f", 3).
            if (processQueue.putIfAbsent(folder, 1L) != null) {
               processQueue.computeIfPresent(folder, (k, v) -> v + 1);
            }
         } finally {
            lock.unlock();
         }
      } else {
         logger.warn("Fail to get lock to increase object count of folder {}", folder);
      }
   }

   protected void executeJob(JobExecutionContext context) throws JobExecutionException {
      logger.debug("Start to commit folder metrics");

      try {
         if (lock.tryLock(appEnv.getFolderMetricsLockTimeout(), TimeUnit.SECONDS)) {
            logger.debug("Populating commit queue.");
            try {
               // Copying and clearing under the lock keeps subscribe from adding to a counter that
               // has been copied but not yet cleared.
               commitQueue.addAll(processQueue.entrySet());
               processQueue.clear();
            } finally {
               lock.unlock();
            }
         } else {
            logger.warn("Fail to get lock to populate processing queue.");
         }
      } catch (InterruptedException e) {
         logger.warn("Interrupted! Failed to populate processing queue");
         Thread.currentThread().interrupt();
      }

      if (logger.isDebugEnabled()) {
         logger.debug("Current queue size is {}", commitQueue.size());
      }
      
      Long counter = 0L;
      Map.Entry<String, Long> entry;
      // Each entry is removed before it is committed, so a failed increment is logged and its
      // count is not retried.
      while ((entry = commitQueue.poll()) != null) {
         try {
            handler.incrementCount(entry.getKey(), entry.getValue());
            counter++;
         } catch (Exception E) {
            logger.warn("Failed to increase object count {} for folder {}",
                    entry.getValue(), entry.getKey());
         }
      }
      
      logger.debug("Complete to commit metrics for {} folders", counter);
   }

}
