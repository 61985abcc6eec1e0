package com.vmware.voss.quartz.property;

import java.util.HashMap;
import java.util.Map;

import org.quartz.Job;

/**
 * The part of a scheduler-jobs.yml entry that names the job and its trigger, whatever the kind of
 * schedule. jobClass is written as the fully qualified class name.
 *
 */
public class CommonSchedulerProperty {

    /**
     * Job name, unique in the file; the JobDetail key.
     */
    private String job;

    private Class<? extends Job> jobClass;

    private String description;

    /**
     * Data handed to the job; empty when the entry has none.
     */
    private Map<String, Object> jobDataMap = new HashMap<>();

    /**
     * Trigger name; the trigger key.
     */
    private String trigger;

    private String triggerDescription;

    /**
     * Whether the job and trigger are scheduled at startup. A disabled entry can still be looked
     * up by job name and scheduled at runtime.
     */
    private boolean enabled;

    public String getJob() {
        return job;
    }

    public void setJob(String job) {
        this.job = job;
    }

    public Class<? extends Job> getJobClass() {
        return jobClass;
    }

    public void setJobClass(Class<? extends Job> jobClass) {
        this.jobClass = jobClass;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Map<String, Object> getJobDataMap() {
        return jobDataMap;
    }

    public void setJobDataMap(Map<String, Object> jobDataMap) {
        this.jobDataMap = jobDataMap;
    }

    public String getTrigger() {
        return trigger;
    }

    public void setTrigger(String trigger) {
        this.trigger = trigger;
    }

    public String getTriggerDescription() {
        return triggerDescription;
    }

    public void setTriggerDescription(String triggerDescription) {
        this.triggerDescription = triggerDescription;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
