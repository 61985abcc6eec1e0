/*
 * Declares the web contract for reading and replacing a sync job's configuration and for paging
 * through the sync info of the entities that job handles.
 */
package com.vmware.voss.quartz.resource;

import com.vmware.voss.model.Page;
import com.vmware.voss.quartz.model.JobSyncConfig;
import com.vmware.voss.quartz.model.JobSyncEntity;

import io.swagger.v3.oas.annotations.Parameter;

import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;

// APIs to get and update the job sync config and to get the sync info of the job sync entities
public interface JobSyncResource {

    JobSyncConfig getSyncConfig();

    JobSyncConfig updateSyncConfig(@RequestBody JobSyncConfig syncConfig);

    /**
     * All four query parameters are optional. A missing filter arrives as an empty string, while a
     * missing offset, limit or order arrives as null.
     */
    Page<JobSyncEntity> getSyncInfo(
            @Parameter(description = "${api_param.offset}") @RequestParam(value = "offset", required = false) Long offset,
            @Parameter(description = "${api_param.limit}") @RequestParam(value = "limit", required = false) Long limit,
            @Parameter(description = "${api_param.order}") @RequestParam(value = "order", required = false) String order,
            @Parameter(description = "${api_param.filter}") @RequestParam(value = "filter", defaultValue = "", required = false) String filter);

}
