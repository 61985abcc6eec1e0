package com.vmware.voss.job;

import com.vmware.voss.error.ForbiddenException;
import com.vmware.voss.logging.TenantLogContext;

import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A basic implementation of Quartz job that provides basic support for
 * job execution logging/tracing and exception handling
 */
public abstract class AbstractJob implements Job {
   /**
    * Job tenant log context.
    */
   private static final String JOB_CONTEXT = "sys-job";

   private static final Logger logger = LoggerFactory.getLogger(AbstractJob.class);

   /**
    * @param context the job execution context.
    * @throws JobExecutionException when background job execution failed.
    */
   @Override
   public void execute(JobExecutionContext context) throws JobExecutionException {
      // Only NoClassDefFoundError and OutOfMemoryError are handled here; any other Error or
      // exception from executeJob reaches Quartz unchanged.
      try {
         executeJob(context);
      } catch (NoClassDefFoundError | OutOfMemoryError e) {
         scheduleExceptionHandler(context, e);
      }
   }

   protected abstract void executeJob(JobExecutionContext context) throws JobExecutionException;

   /**
    * Logs the error, puts the scheduler on standby, requests a garbage collection, then starts the
    * scheduler again. The Error is not rethrown, so execute returns normally.
    */
   private void scheduleExceptionHandler(JobExecutionContext context, Error e) {
      try {
         TenantLogContext.start(JOB_CONTEXT);
         logger.error("Job execution failed. ", e);
         Scheduler scheduler = context.getScheduler();

         scheduler.standby();
         logger.debug("Call for garbage collection.");
         System.gc();
         scheduler.start();
      } catch (SchedulerException schedulerException) {
         // Scheduler could not be paused or restarted
         throw new ForbiddenException("RELOAD_SCHEDULER_FAILED", schedulerException.getMessage());
      }
   }
}
