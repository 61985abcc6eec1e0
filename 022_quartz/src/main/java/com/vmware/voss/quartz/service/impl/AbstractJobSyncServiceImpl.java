/*
 * Shared base for job sync services: it saves a job's sync config and keeps that job's Quartz
 * trigger in step with it. Saving runs fillSyncConfigWithEntity, validates the interval, persists
 * the config, then schedules or reschedules the trigger with the interval in milliseconds and a
 * start delay computed from stored data, or unschedules it when the config is disabled. Subclasses
 * supply the job and trigger names. Every successful enable path ends by calling
 * addListenerAfterEnableTrigger, and addTriggerListener and removeListener are helpers for
 * attaching a SimpleTriggerListener to this job's trigger.
 */
package com.vmware.voss.quartz.service.impl;

import com.vmware.voss.config.impl.PlatformContextExecutionManagerImpl;
import com.vmware.voss.data.repository.TenantInfoRepository;
import com.vmware.voss.error.BadRequestException;
import com.vmware.voss.error.ErrorCategory;
import com.vmware.voss.error.ForbiddenException;
import com.vmware.voss.i18n.MessageBundle;
import com.vmware.voss.quartz.listener.SimpleTriggerListener;
import com.vmware.voss.quartz.model.JobIntervalUnit;
import com.vmware.voss.quartz.model.JobSyncConfig;
import com.vmware.voss.quartz.model.JobSyncName;
import com.vmware.voss.quartz.model.JobSyncScope;
import com.vmware.voss.quartz.property.SchedulersProperty;
import com.vmware.voss.quartz.scheduler.QuartzJobFacade;
import com.vmware.voss.quartz.service.JobSyncConfigService;
import com.vmware.voss.quartz.service.JobSyncEntityService;
import com.vmware.voss.quartz.service.JobSyncService;
import com.vmware.voss.quartz.util.JobSyncUtil;

import java.util.Date;

import org.quartz.JobDataMap;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.SimpleTrigger;
import org.quartz.Trigger;
import org.quartz.TriggerKey;
import org.quartz.TriggerListener;
import org.quartz.impl.matchers.KeyMatcher;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public abstract class AbstractJobSyncServiceImpl implements JobSyncService {

    private static final Logger logger = LoggerFactory.getLogger(AbstractJobSyncServiceImpl.class);

    @Autowired
    private SchedulersProperty schedulersProperty;

    @Autowired
    protected TenantInfoRepository tenantInfoRepository;

    @Autowired
    protected JobSyncConfigService jobSyncConfigService;

    @Autowired
    protected JobSyncEntityService jobSyncEntityService;

    @Autowired
    protected QuartzJobFacade quartzJobFacade;

    @Autowired
    protected PlatformContextExecutionManagerImpl platformContextExecutionManager;

    /**
     * fillSyncConfigWithEntity runs first, so validation checks the values it leaves in the
     * config. The config is persisted, with skipBucketSync false, before the scheduler is touched.
     * A later scheduler failure therefore leaves the saved config in place and surfaces as
     * ForbiddenException.
     */
    @Override
    public JobSyncConfig createOrUpdateSyncConfig(JobSyncConfig syncConfig) {
        jobSyncConfigService.fillSyncConfigWithEntity(getJobName(), syncConfig);
        validateIntervalValue(syncConfig.getInterval(), syncConfig.getIntervalUnit());
        jobSyncConfigService.createOrUpdateSyncConfig(syncConfig, false);
        updateSchedulerProperty(syncConfig);
        return syncConfig;
    }

    /**
     * The bounds are inclusive and depend on the unit. A value equal to either bound passes, while
     * anything outside them raises BadRequestException carrying both bounds and the unit name.
     */
    private static void validateIntervalValue(int repeatInterval, JobIntervalUnit intervalUnit) {
        int maxIntervalWithUnit = JobSyncUtil.getMaxIntervalWithUnit(intervalUnit);
        int minIntervalWithUnit = JobSyncUtil.getMinIntervalWithUnit(intervalUnit);
        if (repeatInterval < minIntervalWithUnit || repeatInterval > maxIntervalWithUnit) {
            throw new BadRequestException(ErrorCategory.INVALID_REQUEST, "SYNC_JOB_INTERVAL_VALUE_EXCEEDED", minIntervalWithUnit, maxIntervalWithUnit, intervalUnit.name());
        }
    }
    
    /**
     * Converts the interval into milliseconds with JobSyncUtil before scheduling, and rewraps
     * SchedulerException as ForbiddenException naming the job.
     */
    private void updateSchedulerProperty(JobSyncConfig syncConfig) {
        try {
            updateSchedulerFactory(syncConfig.isEnabled(), JobSyncUtil.getIntervalWithMills(syncConfig.getInterval(), syncConfig.getIntervalUnit()), syncConfig.getSyncScope());
        } catch (SchedulerException e) {
            throw new ForbiddenException("SYNC_JOB_UPDATE_FAILED", syncConfig.getJobSyncName().getJobName(), e.getMessage());
        }
    }

    /**
     * Only Boolean.TRUE enables; false and null both lead to disableTrigger. When enabling, it
     * passes -1 as the repeat count (Quartz's SimpleTrigger value for repeating indefinitely) and
     * false for skipSyncBucket.
     */
    public void updateSchedulerFactory(Boolean enabled, long intervalValue, JobSyncScope syncScope) throws SchedulerException {
        if (Boolean.TRUE.equals(enabled)) {
            Long startDelayTime = jobSyncConfigService.computeStartDelayFromDb(getJobName(), intervalValue);
            enableTrigger(intervalValue, startDelayTime, -1, syncScope, false);
        } else {
            disableTrigger();
        }
    }

    @Override
    public void enableTrigger() throws SchedulerException {
        // Re-enables with a null interval and no scope, using a start delay computed with a null
        // interval. Through the overloads this becomes a null repeat count, scope ALL and
        // skipSyncThreshold "false".
        this.enableTrigger(null, jobSyncConfigService.computeStartDelayFromDb(getJobName(), null), null);
    }

    protected void enableTrigger(Long intervalValue, Long startDelayTime, JobSyncScope syncScope) throws SchedulerException {
        this.enableTrigger(intervalValue, startDelayTime, null, syncScope, false);
    }

    protected void enableTrigger(Long intervalValue, Long startDelayTime, JobSyncScope syncScope, Boolean skipSyncBucket) throws SchedulerException {
        this.enableTrigger(intervalValue, startDelayTime, null, syncScope, skipSyncBucket);
    }

    /**
     * Picks one of three paths by what the scheduler already holds. With no job detail, it
     * schedules the job together with a trigger built without the start delay. With a job but no
     * trigger under this trigger name, it schedules a new trigger using the delay. With both
     * present, rescheduleJob replaces the existing trigger.
     */
    protected void enableTrigger(Long intervalValue, Long startDelayTime, Integer repeatCount,
                                 JobSyncScope syncScope, Boolean skipSyncBucket) throws SchedulerException {
        Scheduler scheduler = quartzJobFacade.getScheduler();
        TriggerKey triggerKey = TriggerKey.triggerKey(getTriggerName());
        JobDataMap jobDataMap = new JobDataMap();
        // The flag is stored as text, so false becomes "false" and a null flag becomes "null".
        jobDataMap.put("skipSyncThreshold", String.valueOf(skipSyncBucket));
        // A null scope defaults to ALL, and the scope is stored by its enum name.
        jobDataMap.put("scope", syncScope == null ? JobSyncScope.ALL.name() : syncScope.name());

        //schedule new job when it doesn't exist in scheduler
        if (scheduler.getJobDetail(JobKey.jobKey(getJobName())) == null) {
            scheduler.scheduleJob(schedulersProperty.getJobDetailByJobName(getJobName()), schedulersProperty.getTriggerByJobName(getJobName(), intervalValue,
                    repeatCount, jobDataMap));
        } else if (scheduler.getTrigger(triggerKey) == null) {
            //schedule new trigger when there is a job but no trigger
            scheduler.scheduleJob(schedulersProperty.getTriggerByJobName(getJobName(), intervalValue,
                    startDelayTime, repeatCount, jobDataMap));
        } else {
            //update the trigger when it exists
            scheduler.getTriggerState(triggerKey);
            scheduler.rescheduleJob(triggerKey, schedulersProperty.getTriggerByJobName(getJobName(), intervalValue,
                    startDelayTime, repeatCount, jobDataMap));
        }
        //Add TriggerListener for job
        addListenerAfterEnableTrigger();
    }

    /**
     * Changes the scheduler only when the job and its trigger both exist and isNotTriggerSyncNow
     * holds. In every other case it just logs a warning, so disabling has no effect while a
     * sync-now trigger is configured.
     */
    @Override
    public void disableTrigger() throws SchedulerException {
        Scheduler scheduler = quartzJobFacade.getScheduler();

        TriggerKey triggerKey = TriggerKey.triggerKey(getTriggerName());
        //unschedule sync job and trigger
        if (scheduler.getJobDetail(JobKey.jobKey(getJobName())) != null && scheduler.getTrigger(triggerKey) != null) {
            //a pending sync now trigger is kept
            if (isNotTriggerSyncNow()) {
                scheduler.unscheduleJob(triggerKey);
                logger.debug("Disabling the trigger: {} for the job: {}", triggerKey.getName(), getJobName());
            } else {
                logger.warn(MessageBundle.INSTANCE.get("SYNC_JOB_NOT_TRIGGERED", getJobName()));
            }
        } else {
            logger.warn(MessageBundle.INSTANCE.get("SYNC_JOB_NOT_TRIGGERED", getJobName()));
        }
    }

    /**
     * Reads the trigger from schedulersProperty, not from the live scheduler. It returns false
     * both when no trigger is configured for the job and when the repeat count equals
     * JobSyncUtil.REPEAT_COUNT_WITH_SYNC_NOW.
     */
    private boolean isNotTriggerSyncNow() {
        SimpleTrigger trigger = schedulersProperty.getTriggerByJobName(getJobName());
        return trigger != null && trigger.getRepeatCount() != JobSyncUtil.REPEAT_COUNT_WITH_SYNC_NOW;
    }

    /*
     * Get the next date time when the global bucket sync job will be triggered.
     */
    protected Date getNextFireDate() {
        // Returns null both when that trigger is not scheduled and when the lookup throws
        // SchedulerException, which is only logged. The warning names this service's job even
        // though the trigger read is always GLOBAL_BUCKET_SYNC_JOB's. A missing scheduler factory
        // still propagates as ForbiddenException, because only SchedulerException is caught here.
        Trigger trigger = null;
        try {
            trigger = quartzJobFacade.getScheduler().getTrigger(TriggerKey.triggerKey(JobSyncName.GLOBAL_BUCKET_SYNC_JOB.getTriggerName()));
        } catch (SchedulerException e) {
            logger.warn(MessageBundle.INSTANCE.get("SYNC_JOB_GET_NEXT_FIRE_DATE_FAILED", getJobName(), e.getMessage()));
        }
        return trigger == null ? null : trigger.getNextFireTime();
    }

    /**
     * Builds a SimpleTriggerListener from this service's job name and collaborators and registers
     * it with a KeyMatcher, so it reacts only to this service's trigger key. Scheduler errors
     * become ForbiddenException naming the job.
     */
    protected void addTriggerListener() {
        try {
            Scheduler scheduler = quartzJobFacade.getScheduler();
            TriggerListener triggerListener = new SimpleTriggerListener(
                            getJobName(),
                            jobSyncConfigService,
                            platformContextExecutionManager,
                            quartzJobFacade,
                            schedulersProperty);

            scheduler.getListenerManager().addTriggerListener(triggerListener,
                    KeyMatcher.keyEquals(TriggerKey.triggerKey(getTriggerName())));
        } catch (SchedulerException e) {
            throw new ForbiddenException("SYNC_JOB_ADD_LISTENER_FAILED", getJobName(), e.getMessage());
        }
    }

    protected void removeListener() {
        try {
            Scheduler scheduler = quartzJobFacade.getScheduler();
            // Removes the listener registered under the job name. This finds the one added by
            // addTriggerListener only if SimpleTriggerListener reports that job name as its name.
            scheduler.getListenerManager().removeTriggerListener(getJobName());
        } catch (SchedulerException e) {
            throw new ForbiddenException("SYNC_JOB_REMOVE_LISTENER_FAILED", getJobName(), e.getMessage());
        }
    }
}
