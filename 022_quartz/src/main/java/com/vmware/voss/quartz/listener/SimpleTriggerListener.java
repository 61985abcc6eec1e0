/*
 * Keeps a per-job sync record up to date around every trigger firing, through
 * JobSyncConfigService. When a trigger fires, the job is stored as syncing with a start date. When
 * the trigger completes, it is stored as not syncing with an end date. If that job's configured
 * trigger uses the sync-now repeat count and its sync config is disabled, the trigger is then
 * unscheduled. Both updates run inside executeInPlatformContext, and a failed update is only
 * logged at debug level. No firing is ever vetoed, and misfires are only logged.
 */
package com.vmware.voss.quartz.listener;

import com.vmware.voss.config.impl.PlatformContextExecutionManagerImpl;
import com.vmware.voss.i18n.MessageBundle;
import com.vmware.voss.quartz.model.JobSyncConfig;
import com.vmware.voss.quartz.model.JobSyncName;
import com.vmware.voss.quartz.property.SchedulersProperty;
import com.vmware.voss.quartz.scheduler.QuartzJobFacade;
import com.vmware.voss.quartz.service.JobSyncConfigService;
import com.vmware.voss.quartz.util.JobSyncUtil;

import java.util.Date;

import org.quartz.JobExecutionContext;
import org.quartz.SchedulerException;
import org.quartz.Trigger;
import org.quartz.TriggerListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is used to listen for triggers and to record
 * the sync status of their jobs.
 *
 */
public class SimpleTriggerListener implements TriggerListener {

    private static final Logger logger = LoggerFactory.getLogger(SimpleTriggerListener.class);

    private String name;
    private JobSyncConfigService jobSyncConfigService;
    private QuartzJobFacade quartzJobFacade;
    private SchedulersProperty schedulersProperty;
    private PlatformContextExecutionManagerImpl platformContextExecutionManager;

    public SimpleTriggerListener(String name, JobSyncConfigService jobSyncConfigService,
                                 PlatformContextExecutionManagerImpl platformContextExecutionManager,
                                 QuartzJobFacade quartzJobFacade, SchedulersProperty schedulersProperty) {
        this.jobSyncConfigService = jobSyncConfigService;
        this.platformContextExecutionManager = platformContextExecutionManager;
        this.name = name;
        this.quartzJobFacade = quartzJobFacade;
        this.schedulersProperty = schedulersProperty;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void triggerFired(Trigger trigger, JobExecutionContext context) {
        platformContextExecutionManager.executeInPlatformContext(() -> {
            // mark the job as syncing and record its start time
            boolean updateResult = updateSyncConfig(JobSyncName.findByJobName(trigger.getJobKey().getName()), true, new Date(), null);
            // A failed write does not stop the run: vetoJobExecution still returns false, so the
            // job executes without its record being marked as syncing.
            if (!updateResult) {
                if (logger.isDebugEnabled()) {
                    logger.debug(" {} was updated to DB failed before trigger fired", trigger.getKey().getName());
                }
                return;
            }
            if (logger.isDebugEnabled()) {
                logger.debug(" {} was fired", trigger.getKey().getName());
            }
        });
    }

    /**
     * Update current job status in sync table
     * @param jobSyncName job name
     * @param isSyncing syncing status
     * @param lastStartDate last job start date
     * @param lastEndDate  last job end date
     * @return success or not
     */
    private boolean updateSyncConfig(JobSyncName jobSyncName, boolean isSyncing, Date lastStartDate, Date lastEndDate) {

        JobSyncConfig jobSyncConfig = new JobSyncConfig(jobSyncName, isSyncing, lastStartDate, lastEndDate);
        // The second argument is true only when a start date is given, which is the triggerFired
        // path; triggerComplete passes a null start date and so passes false.
        return jobSyncConfigService.createOrUpdateSyncConfig(jobSyncConfig, lastStartDate != null);
    }

    @Override
    public boolean vetoJobExecution(Trigger trigger, JobExecutionContext context) {
        if (logger.isDebugEnabled()) {
            logger.debug(" {} was vetoed", trigger.getKey().getName());
        }
        // Returning false lets every fired trigger run its job, whatever the outcome of the
        // sync-record write.
        return false;
    }

    @Override
    public void triggerMisfired(Trigger trigger) {
        if (logger.isDebugEnabled()) {
            logger.debug(" {} misfired", trigger.getKey().getName());
        }
    }

    @Override
    public void triggerComplete(Trigger trigger, JobExecutionContext context,
                                Trigger.CompletedExecutionInstruction triggerInstructionCode) {
        platformContextExecutionManager.executeInPlatformContext(() -> {
            // Runs after the job, so a job marked as syncing in triggerFired is marked finished
            // here, with the current time as its end date.
            boolean updateResult = updateSyncConfig(JobSyncName.findByJobName(trigger.getJobKey().getName()), false, null, new Date());
            if (!updateResult) {
                if (logger.isDebugEnabled()) {
                    logger.debug(" {} was updated to DB failed after trigger completed", trigger.getKey().getName());
                }
                // Returning here also skips the unschedule check below, so a disabled sync-now
                // trigger stays scheduled when the write fails.
                return;
            }
            // Unschedule the sync-now trigger when the job is disabled.
            String jobName = trigger.getJobKey().getName();
            Boolean isEnabled = jobSyncConfigService.getSyncConfig(jobName).isEnabled();
            // The repeat count comes from a trigger rebuilt from the YML-backed schedule, which
            // the getTriggerByJobName overloads with overrides can have changed.
            // Boolean.FALSE.equals treats a null enabled flag as enabled, so only an explicit
            // false leads to unscheduling.
            if ((schedulersProperty.getTriggerByJobName(jobName).getRepeatCount()
                    == JobSyncUtil.REPEAT_COUNT_WITH_SYNC_NOW) && (Boolean.FALSE.equals(isEnabled))) {
                try {
                    // Removes only this trigger, by its key. A SchedulerException is logged as a
                    // warning with a localized message and not rethrown, so the debug log below
                    // still runs.
                    quartzJobFacade.getScheduler().unscheduleJob(trigger.getKey());
                } catch (SchedulerException e) {
                    logger.warn(MessageBundle.INSTANCE.get("SYNC_JOB_UPDATE_FAILED", jobName, e.getMessage()), e);
                }
            }
            if (logger.isDebugEnabled()) {
                logger.debug(" {} is completed", trigger.getKey().getName());
            }
        });
    }
}
