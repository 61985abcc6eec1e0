package com.vmware.voss.quartz.property;

import com.vmware.voss.AppEnv;
import com.vmware.voss.PlatformType;
import com.vmware.voss.annotation.ConditionalOnPlatform;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.quartz.Job;
import org.quartz.JobBuilder;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.SimpleScheduleBuilder;
import org.quartz.SimpleTrigger;
import org.quartz.TriggerBuilder;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.scheduling.quartz.SimpleTriggerFactoryBean;
import org.springframework.stereotype.Component;

/**
 * This class is used to build the JobDetails, Triggers
 * based on parameters read from scheduler-jobs.yml.
 *
 */
@Component
@Scope("singleton")
public class SchedulersProperty implements InitializingBean {

    @Autowired
    AppEnv env;

    /**
     * Schedule properties.
     */
    private List<SchedulerProperty> schedules;

    /**
     * all the JobDetails.
     */
    private List<JobDetail> allJobs;

    /**
     * all the Triggers
     */
    private List<SimpleTrigger> triggers;

    /**
     * Loads the schedule list once the bean's properties are set; setAllJobs and the lookups below
     * need it to be non-null.
     */
    @Override
    public void afterPropertiesSet() throws Exception {
        /*
        init the SchedulerProperty list from SchedulerFactory util class.
         */
        this.schedules = SchedulerFactory.INSTANCE.getAllSchedules();
    }

    /**
     * Build the JobDetails of the enabled schedules read from scheduler-jobs.yml
     */
    public synchronized void setAllJobs() {
        // Only enabled schedules, in the order of schedules; getTriggers relies on allJobs
        // matching that order one to one.
        allJobs = schedules.stream()
                .filter(CommonSchedulerProperty::isEnabled)
                .map(this::getJobDetail)
                .collect(Collectors.toList());
    }

    /**
     * Build the JobDetail based on the job property.
     * @param c schedule property
     * @return job detail
     */
    private JobDetail getJobDetail(SchedulerProperty c) {
        //setJobData sets the datamap for values in yml.
        JobDetail jobDetail = JobBuilder.newJob()
                .ofType(c.getJobClass())
                .storeDurably(true)
                .withIdentity(c.getJob())
                .withDescription(c.getDescription())
                .requestRecovery(true)
                .setJobData(new JobDataMap(c.getJobDataMap()))
                .build();
        // storeDurably keeps the job stored with no trigger attached; requestRecovery makes Quartz
        // re-run it if the scheduler stops during execution.
        return jobDetail;
    }

    /**
     * Get filtered jobs based on platform check.
     * @return the list of JobDetails.
     */
    public List<JobDetail> getFilterJobs() {
        // Built on first use if setAllJobs has not been called yet.
        if (allJobs == null) {
            setAllJobs();
        }
        // The platform filter is applied at read time; allJobs keeps every enabled job.
        return allJobs.stream().filter(c -> getPlatformCondition(c.getJobClass())).collect(Collectors.toList());
    }

    /**
     * Get the list of SimpleTriggers.
     * @return the list of SimpleTriggers
     */
    public List<SimpleTrigger> getTriggers() {
        if (allJobs == null) {
            setAllJobs();
        }
        // index tracks the position in allJobs. The stream passes one schedule at a time through
        // map and then filter, so map reads the job at the current index and filter reads the same
        // one before advancing it. With enabled schedules A and B, A gets allJobs[0] and B gets
        // allJobs[1], even if A is then dropped by the platform filter.
        AtomicInteger index = new AtomicInteger();
        triggers = schedules.stream()
                .filter(CommonSchedulerProperty::isEnabled)
                .map(c -> getSimpleTrigger(c, new JobDataMap(), allJobs.get(index.get())))
                .filter(c -> getPlatformCondition(allJobs.get(index.getAndIncrement()).getJobClass()))
                .collect(Collectors.toList());
        return triggers;
    }

    /**
     * Build the SimpleTrigger based on SchedulerProperty, JobDataMap, JobDetail.
     * @param c SchedulerProperty instance
     * @param jobDataMap the data map for the job execution
     * @param job the JobDetail
     * @return SimpleTrigger instance.
     */
    private SimpleTrigger getSimpleTrigger(SchedulerProperty c, JobDataMap jobDataMap, JobDetail job) {

        return TriggerBuilder.newTrigger()
                .forJob(job)
                .withIdentity(c.getTrigger())
                .withDescription(c.getTriggerDescription())
                .withSchedule(toSimpleScheduleBuilder(c.getRepeatCount(), c.getRepeatInterval()))
                .usingJobData(jobDataMap == null ? new JobDataMap() : jobDataMap)
                .startAt(getStartTime((int)c.getStartDelay()))
                .build();
    }

    /**
     * Build the SimpleTriggerFactoryBean based on SchedulerProperty and JobDetail.
     * @param c SchedulerProperty instance
     * @param job JobDetail instance
     * @return the SimpleTriggerFactoryBean
     */
    public SimpleTriggerFactoryBean getSimpleTriggerFactoryBean(SchedulerProperty c, JobDetail job) {

        SimpleTriggerFactoryBean trigger = new SimpleTriggerFactoryBean();
        trigger.setJobDetail(job);
        trigger.setStartDelay(c.getStartDelay());
        trigger.setRepeatInterval(c.getRepeatInterval());
        // -1 is the Quartz repeat-indefinitely value, so the configured repeat count is not used
        // here.
        trigger.setRepeatCount(SimpleTrigger.REPEAT_INDEFINITELY);
        trigger.setJobDataMap(job.getJobDataMap());
        return trigger;
    }

    /**
     * Get the job detail by name from YML configuration.
     */
    public JobDetail getJobDetailByJobName(String jobName) {
        // First schedule with a matching job name; null when the yml has no such entry.
        SchedulerProperty schedulerProperty = schedules.stream()
            .filter(s -> jobName.equals(s.getJob())).findFirst().orElse(null);
        if (schedulerProperty == null) {
            return null;
        }
        return getJobDetail(schedulerProperty);
    }

    /**
     * Get the trigger by name from YML configuration.
     */
    public SimpleTrigger getTriggerByJobName(String jobName) {
        return getTriggerByJobName(jobName, null);
    }

    /**
     * Get the trigger by name and repeatInterval from YML configuration.
     */
    public SimpleTrigger getTriggerByJobName(String jobName, Long repeatInterval) {
        return getTriggerByJobName(jobName, repeatInterval, null, null);
    }

    /**
     * Get the trigger by name, repeatInterval and startDelay from YML configuration.
     */
    public SimpleTrigger getTriggerByJobName(String jobName, Long repeatInterval, Long startDelay) {
        return getTriggerByJobName(jobName, repeatInterval, startDelay, null, null);
    }

    /**
     * Get the trigger by name, repeatInterval, repeatCount and jobDataMap from YML configuration.
     */
    public SimpleTrigger getTriggerByJobName(String jobName, Long repeatInterval, Integer repeatCount,
                                             JobDataMap jobDataMap) {
        return getTriggerByJobName(jobName, repeatInterval, null, repeatCount, jobDataMap);
    }

    /**
     * Get the trigger by name, repeatInterval, startDelay, repeatCount and jobDataMap from YML configuration.
     */
    public SimpleTrigger getTriggerByJobName(String jobName, Long repeatInterval, Long startDelay,
                                             Integer repeatCount, JobDataMap jobDataMap) {
        SchedulerProperty schedulerProperty = schedules.stream()
            .filter(s -> jobName.equals(s.getJob())).findFirst().orElse(null);
        if (schedulerProperty == null) {
            return null;
        }
        // Overrides are written onto the shared SchedulerProperty, so they stay in effect for
        // later lookups and for getTriggers on the same job.
        if (repeatInterval != null) {
            schedulerProperty.setRepeatInterval(repeatInterval);
        }
        if (startDelay != null) {
            schedulerProperty.setStartDelay(startDelay);
        }
        if (repeatCount != null) {
            schedulerProperty.setRepeatCount(repeatCount);
        }
        return getSimpleTrigger(schedulerProperty, jobDataMap, getJobDetail(schedulerProperty));
    }

    /**
     * get the platform condition
     * @param jobClass job class
     * @return is under current platform
     */
    private boolean getPlatformCondition(Class<? extends Job> jobClass) {
        ConditionalOnPlatform  conditionOnPlatform = jobClass.getDeclaredAnnotation(ConditionalOnPlatform.class);
        // A job class without ConditionalOnPlatform runs on every platform.
        if (conditionOnPlatform == null) {
            return true;
        }
        PlatformType[] platformTypes = conditionOnPlatform.platforms();
        return Arrays.asList(platformTypes).contains(env.activePlatform());
    }

    /**
     * Build the SimpleScheduleBuilder with the repeat count and repeat interval. The
     * default withMisfireHandlingInstructionFireNow() is to used to handle the misfire scenario for SimpleTrigger.
     * @param repeatCount repeat count
     * @param repeatInterval repeat interval
     * @return the SimpleScheduleBuilder instance.
     */
    private SimpleScheduleBuilder toSimpleScheduleBuilder(int repeatCount, long repeatInterval) {
        // On a misfire the trigger fires as soon as the scheduler can, rather than waiting for the
        // next interval.
        return SimpleScheduleBuilder
                .simpleSchedule()
                .withMisfireHandlingInstructionFireNow()
                .withRepeatCount(repeatCount)
                .withIntervalInMilliseconds(repeatInterval);
    }

    /**
     * Calculate the next start time based on startDelay.
     * @param startDelay delay in milliseconds
     */
    private java.util.Date getStartTime(int startDelay) {
        // e.g. a startDelay of 5000 gives a start time 5 seconds after now.
        return new java.util.Date(System.currentTimeMillis() + startDelay);
    }
}
