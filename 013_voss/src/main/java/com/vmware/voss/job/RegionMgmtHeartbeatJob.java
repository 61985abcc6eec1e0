/*
 * Runs a Quartz job, never concurrently, that calls RegionMgmtService.heartbeat once per trigger
 * between start and completion debug logs. It extends AbstractJob, not AbstractSyncJob, and reads
 * nothing from the job context.
 */
package com.vmware.voss.job;

import com.vmware.voss.service.RegionMgmtService;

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
public class RegionMgmtHeartbeatJob extends AbstractJob {

   private static final Logger logger = LoggerFactory.getLogger(RegionMgmtHeartbeatJob.class);

   @Autowired
   RegionMgmtService regionMgmtService;

   @Override
   protected void executeJob(JobExecutionContext context) throws JobExecutionException {
      logger.debug("Start heartbeat for region endpoints");
      regionMgmtService.heartbeat();
      logger.debug("Complete heartbeat for region endpoints");
   }
}
