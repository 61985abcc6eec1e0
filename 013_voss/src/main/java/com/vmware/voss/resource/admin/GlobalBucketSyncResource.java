/*
 * Manages the global bucket sync job through four provider-admin endpoints: reading its
 * configuration, patching it, paging through its per-entity results and triggering an immediate
 * run. Each handler resolves the job's handler from JobSyncServiceImplFactory with
 * JobSyncName.GLOBAL_BUCKET_SYNC_JOB at call time and delegates to it. The controller therefore
 * keeps no state beyond the injected factory and a default sort order. The class also implements
 * JobSyncResource.
 */
package com.vmware.voss.resource.admin;

import com.vmware.voss.annotation.PreAuthProviderAdmin;
import com.vmware.voss.error.InvalidRequestException;
import com.vmware.voss.model.Page;
import com.vmware.voss.param.PageOptions;
import com.vmware.voss.quartz.model.JobSyncConfig;
import com.vmware.voss.quartz.model.JobSyncEntity;
import com.vmware.voss.quartz.model.JobSyncName;
import com.vmware.voss.quartz.resource.JobSyncResource;
import com.vmware.voss.quartz.service.impl.JobSyncServiceImplFactory;
import com.vmware.voss.resource.CoreResourceBase;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.tags.Tag;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@Tag(name = "System Configuration")
@RestController
public class GlobalBucketSyncResource extends CoreResourceBase implements JobSyncResource {

    @Autowired
    private JobSyncServiceImplFactory jobSyncFactory;

    /**
     * Sort order applied to result pages when the client sends no usable order value.
     */
    private static final String JOB_SYNC_INFO_ORDER_DEFAULT = "entityName asc";

    @Operation(operationId = "get_global_bucket_sync_config")
    @PreAuthProviderAdmin
    @GetMapping(path = "global-bucket-sync-config", produces = MediaType.APPLICATION_JSON_VALUE)
    public JobSyncConfig getSyncConfig() {
        return jobSyncFactory.jobSyncMapper(JobSyncName.GLOBAL_BUCKET_SYNC_JOB).getSyncConfig();
    }

    @Operation(operationId = "update_global_bucket_sync_config")
    @PreAuthProviderAdmin
    @PatchMapping(path = "global-bucket-sync-config", produces = MediaType.APPLICATION_JSON_VALUE)
    public JobSyncConfig updateSyncConfig(@RequestBody JobSyncConfig syncConfig) {

        // The patch is accepted only if the body exists and sets at least one of intervalUnit,
        // enabled, interval or threshold. A body such as {} with all four null is treated the same
        // as a missing body.
        if (syncConfig != null && (
                syncConfig.getIntervalUnit() != null ||
                        syncConfig.isEnabled() != null ||
                        syncConfig.getInterval() != null ||
                        syncConfig.getThreshold() != null)) {
            return jobSyncFactory.jobSyncMapper(JobSyncName.GLOBAL_BUCKET_SYNC_JOB).createOrUpdateSyncConfig(syncConfig);
        } else {
            // Both the null case and the all-empty case are rejected with the same message key,
            // ERROR_NULL_REQUEST_BODY.
            throw new InvalidRequestException("ERROR_NULL_REQUEST_BODY");
        }
    }

    @Operation(operationId = "get_global_bucket_sync_result")
    @PreAuthProviderAdmin
    @GetMapping(path = "global-bucket-sync-result", produces = MediaType.APPLICATION_JSON_VALUE)
    public Page<JobSyncEntity> getSyncInfo(
            @Parameter(description = "${api_param.offset}") @RequestParam(value = "offset", required = false)
            Long offset,
            @Parameter(description = "${api_param.limit}") @RequestParam(value = "limit", required = false)
            Long limit,
            @Parameter(description = "${api_param.order}") @RequestParam(value = "order", required = false)
                    String order,
            @Parameter(description = "${api_param.filter}") @RequestParam(value = "filter", defaultValue = "",
                    required = false) String filter) {
        // isBlank covers null, empty and whitespace-only values, so an order made only of spaces
        // also falls back to sorting by entityName ascending.
        if (StringUtils.isBlank(order)) {
            order = JOB_SYNC_INFO_ORDER_DEFAULT;
        }
        // Offset and limit go through the base class helpers, while order and filter go in as they
        // stand. filter defaults to an empty string, so it is never null here.
        PageOptions pageOptions = new PageOptions(getOffset(offset), getLimit(limit), order, filter);
        return jobSyncFactory.jobSyncMapper(JobSyncName.GLOBAL_BUCKET_SYNC_JOB).getSyncInfo(pageOptions);
    }

    @Operation(operationId = "execute_global_bucket_sync_now")
    @PreAuthProviderAdmin
    @PatchMapping(path = "global-bucket-sync-now", produces = MediaType.APPLICATION_JSON_VALUE)
    public JobSyncConfig updateSyncNow() {
        // No request body is read; the response is whatever JobSyncConfig updateSyncNow returns.
        return jobSyncFactory.jobSyncMapper(JobSyncName.GLOBAL_BUCKET_SYNC_JOB).updateSyncNow();
    }

}
