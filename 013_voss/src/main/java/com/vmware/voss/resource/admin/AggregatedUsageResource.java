/*
 * Serves one read-only JSON endpoint that returns the aggregated usage from AggregatedUsageService
 * and takes no request input.
 */
package com.vmware.voss.resource.admin;

import com.vmware.voss.annotation.PreAuthTenantAdmin;
import com.vmware.voss.model.AggregatedUsage;
import com.vmware.voss.resource.CoreResourceBase;
import com.vmware.voss.service.AggregatedUsageService;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

@Tag(name = "Billing and Usage")
@RestController
public class AggregatedUsageResource extends CoreResourceBase {

    @Autowired
    private AggregatedUsageService aggregatedUsageService;

    @Operation(operationId = "get_aggregated_usage")
    @PreAuthTenantAdmin
    @GetMapping(path = "/aggregated-usage", produces = MediaType.APPLICATION_JSON_VALUE)
    public AggregatedUsage getAggregatedUsage() {
        return aggregatedUsageService.getAggregatedUsage();
    }

}
