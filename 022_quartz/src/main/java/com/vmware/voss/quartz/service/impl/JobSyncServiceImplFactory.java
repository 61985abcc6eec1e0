/*
 * Resolves the JobSyncService bean that handles a given JobSyncName by scanning the application
 * context on each call. Spring stores the context through ApplicationContextAware before any
 * lookup.
 */
package com.vmware.voss.quartz.service.impl;

import com.vmware.voss.error.ForbiddenException;
import com.vmware.voss.quartz.model.JobSyncName;
import com.vmware.voss.quartz.service.JobSyncService;

import java.util.Map;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope(scopeName = ConfigurableBeanFactory.SCOPE_SINGLETON)
public class JobSyncServiceImplFactory implements ApplicationContextAware {

    private static final String SYNC_JOB_NAME_NOT_FOUND = "SYNC_JOB_NAME_NOT_FOUND";

    private ApplicationContext ac;

    @Override
    public void setApplicationContext(ApplicationContext ac) throws BeansException {
        this.ac = ac;
    }

    /**
     * Returns the first bean whose getSupportedJob is the same enum constant; if two beans claim
     * one job, whichever the map yields first wins. A null name throws ForbiddenException with an
     * empty argument, and no match throws it with the enum name.
     */
    public JobSyncService jobSyncMapper(JobSyncName jobSyncName) {
        if(jobSyncName == null){
            throw new ForbiddenException(SYNC_JOB_NAME_NOT_FOUND,"");
        }
        Map<String, JobSyncService> beanMap = ac.getBeansOfType(JobSyncService.class);
        return beanMap.keySet().stream().filter(name -> jobSyncName == beanMap.get(name).getSupportedJob()).findFirst()
                .map(beanMap::get)
                .orElseThrow(() -> new ForbiddenException(SYNC_JOB_NAME_NOT_FOUND, jobSyncName.name()));
    }

}
