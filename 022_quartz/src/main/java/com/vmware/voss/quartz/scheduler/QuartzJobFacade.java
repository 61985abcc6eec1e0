/*
 * Hands other code the Quartz Scheduler held by the scheduler configuration and reports whether a
 * given sync job is running right now. Both methods turn failures into ForbiddenException with a
 * message key, so their callers never have to handle the checked SchedulerException.
 */
package com.vmware.voss.quartz.scheduler;

import com.vmware.voss.error.ForbiddenException;
import com.vmware.voss.quartz.config.QuartzSchedulerConfig;
import com.vmware.voss.quartz.model.JobSyncName;

import java.util.List;
import java.util.stream.Collectors;

import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.quartz.SchedulerFactoryBean;
import org.springframework.stereotype.Component;

@Component
public class QuartzJobFacade {

    @Autowired
    QuartzSchedulerConfig quartzSchedulerConfig;

    /**
     * Throws ForbiddenException when the configuration has no factory, rather than returning null.
     */
    public Scheduler getScheduler(){
        SchedulerFactoryBean schedulerFactoryBean = quartzSchedulerConfig.getSchedulerFactory();
        if(schedulerFactoryBean == null){
            throw new ForbiddenException("SYNC_JOB_GET_SCHEDULER_FACTORY_FAILED");
        }
        return schedulerFactoryBean.getScheduler();
    }

    public boolean isJobSyncing(JobSyncName jobSyncName) {
        try {
            // Matches by trigger name, not job name. The job counts as syncing when any currently
            // executing context was fired by a trigger whose key name equals the job's trigger
            // name. The result is a snapshot taken at the moment of the call.
            List<String> jobs = getScheduler().getCurrentlyExecutingJobs().stream().map(j -> j.getTrigger().getKey().getName()).collect(Collectors.toList());
            return jobs.contains(jobSyncName.getTriggerName());
        } catch (SchedulerException e) {
            throw new ForbiddenException("SYNC_JOB_GET_STATUS_FAILED", jobSyncName.getJobName(), e.getMessage());
        }
    }
}
