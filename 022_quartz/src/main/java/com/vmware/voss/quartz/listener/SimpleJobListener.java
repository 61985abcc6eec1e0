/*
 * Logs each Quartz job's life cycle. Before a run it logs the fire, scheduled and next fire times.
 * On a veto it logs the veto. After a run it logs Quartz's measured run time, the JVM heap size
 * and any job exception. Every log call runs between TenantLogContext.start with the "sys-job"
 * context and TenantLogContext.end in a finally block, so those lines carry that context and the
 * context is closed even if logging throws.
 */
package com.vmware.voss.quartz.listener;

import com.vmware.voss.logging.TenantLogContext;

import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.JobListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SimpleJobListener implements JobListener {

    private static final String JOB_CONTEXT = "sys-job";
    private static final Logger logger = LoggerFactory.getLogger(SimpleJobListener.class);

    /**
     * Static, so one start time is shared by every listener instance and every job; the duration
     * logged later is the run time Quartz records for each execution.
     */
    private static long startTime;
    private static long endTime;

    @Override
    public String getName() {
        // Quartz tells listeners apart by this name, so every instance of this class reports the
        // same one.
        return SimpleJobListener.class.getSimpleName();
    }

    @Override
    public void jobToBeExecuted(JobExecutionContext context) {
        startTime = System.currentTimeMillis();
        try {
            TenantLogContext.start(JOB_CONTEXT);
            logger.info("Start job execution - {}", context.getJobInstance());
            logger.info("{} - Fire time: {}. Scheduled fire time: {}. Next fire time: {}",
                    context.getJobInstance(), context.getFireTime(), context.getScheduledFireTime(),
                    context.getNextFireTime());
        } finally {
            TenantLogContext.end();
        }
    }

    @Override
    public void jobExecutionVetoed(JobExecutionContext context) {
        try {
            TenantLogContext.start(JOB_CONTEXT);
            logger.info(" {} was vetoed", context.getJobInstance());
        } finally {
            TenantLogContext.end();
        }
    }

    @Override
    public void jobWasExecuted(JobExecutionContext context, JobExecutionException jobException) {
        endTime = System.currentTimeMillis();
        try {
            TenantLogContext.start(JOB_CONTEXT);
            logger.info("End job execution - {}", context.getJobInstance());
            // getJobRunTime is the duration Quartz measured for this execution; totalMemory is the
            // heap the JVM currently has reserved, not the part in use.
            logger.info("Job {} took {} ms. The current heap size is {} B.", context.getJobInstance(),
                        context.getJobRunTime(), Runtime.getRuntime().totalMemory());
            // Quartz passes null here when the job finished without throwing.
            if (null != jobException) {
                logger.error("Job execution failed. ", jobException);
            }
        } finally {
            TenantLogContext.end();
        }
    }
}
