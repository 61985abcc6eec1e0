/*
 * Declares paged retrieval of a job's sync entities, limited to the given permission object ids.
 */
package com.vmware.voss.quartz.service;

import com.vmware.voss.model.Page;
import com.vmware.voss.param.PageOptions;
import com.vmware.voss.quartz.model.JobSyncEntity;

import java.util.List;

public interface JobSyncEntityService {

    Page<JobSyncEntity> getJobSyncEntityPage(PageOptions pageOptions, String jobName, List<String> permissionObjectIdList);
}
