/*
 * Declares reads and writes of a sync job's stored configuration keyed by job name, including a
 * start delay derived from stored data and a repeat interval.
 */
package com.vmware.voss.quartz.service;

import com.vmware.voss.data.model.EntitySyncConfig;
import com.vmware.voss.quartz.model.JobSyncConfig;

import java.util.Optional;

public interface JobSyncConfigService {

    EntitySyncConfig getSyncConfig(String jobName);

    Optional<EntitySyncConfig> getSyncConfigFromDB(String jobName);

    boolean createOrUpdateSyncConfig(JobSyncConfig syncConfig, boolean skipBucketSync);

    void fillSyncConfigWithEntity(String jobName, JobSyncConfig syncConfig);

    Long computeStartDelayFromDb(String jobName, Long repeatInterval);

}
