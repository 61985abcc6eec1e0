/*
 * Declares what each sync job service offers: reading and saving its configuration, an immediate
 * sync, paged sync info, its job and trigger names, and switching its Quartz trigger on or off
 * with listener setup.
 */
package com.vmware.voss.quartz.service;

import com.vmware.voss.model.Page;
import com.vmware.voss.param.PageOptions;
import com.vmware.voss.quartz.model.JobSyncConfig;
import com.vmware.voss.quartz.model.JobSyncEntity;
import com.vmware.voss.quartz.model.JobSyncName;

import org.quartz.SchedulerException;

public interface JobSyncService {
    JobSyncConfig getSyncConfig();
    JobSyncConfig createOrUpdateSyncConfig(JobSyncConfig jobSyncConfig);
    JobSyncConfig updateSyncNow();
    Page<JobSyncEntity> getSyncInfo(PageOptions pageOptions);
    JobSyncName getSupportedJob();
    String getJobName();
    String getTriggerName();
    void enableTrigger() throws SchedulerException;
    void addListenerAfterEnableTrigger() throws SchedulerException;
    void disableTrigger() throws SchedulerException;
}
