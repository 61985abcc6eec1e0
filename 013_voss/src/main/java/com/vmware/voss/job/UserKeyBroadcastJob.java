/*
 * Quartz job that asks regionMgmtService to broadcast the user key, with the call made through the
 * platform context execution manager. DisallowConcurrentExecution keeps Quartz from starting a
 * second run while one is still going.
 */
package com.vmware.voss.job;

import com.vmware.voss.config.PlatformContextExecutionManager;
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
public class UserKeyBroadcastJob extends AbstractJob {
    
    private static final Logger logger = LoggerFactory.getLogger(UserKeyBroadcastJob.class);
    
    @Autowired
    RegionMgmtService regionMgmtService;
    
    @Autowired
    PlatformContextExecutionManager platformContextExecutionManager;

    @Override
    protected void executeJob(JobExecutionContext context) throws JobExecutionException {
        logger.debug("Start broadcasting user key");
        // The broadcast is wrapped so that the manager sets up the platform context before
        // broadcastUserKey runs.
        platformContextExecutionManager.executeInPlatformContext(()->regionMgmtService.broadcastUserKey());        
        logger.debug("Complete broadcasting user key");
    }
}
