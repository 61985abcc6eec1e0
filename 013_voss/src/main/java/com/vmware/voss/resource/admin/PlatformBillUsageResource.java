/*
 * Reports a tenant's bill and raw usage as collected from the platform, with each endpoint
 * delegating to PlatformBillUsageService. Both handlers follow the same pattern: gather the
 * request values, call the service, and turn a null result into an empty 204 response while a
 * non-null one is returned with 200. The usage endpoint first packs its nine inputs into a
 * PlatformUsageRequest through chained with-methods. Both endpoints carry @PreAuthProviderAdmin
 * and are marked excluded on the ECS, AMAZON and OSIS platform types.
 */
package com.vmware.voss.resource.admin;

import static org.springframework.http.MediaType.APPLICATION_JSON_VALUE;

import com.vmware.voss.PlatformType;
import com.vmware.voss.annotation.Excluded;
import com.vmware.voss.annotation.ExcludedOnPlatform;
import com.vmware.voss.annotation.PreAuthProviderAdmin;
import com.vmware.voss.model.PlatformBill;
import com.vmware.voss.model.PlatformUsage;
import com.vmware.voss.model.PlatformUsageRequest;
import com.vmware.voss.resource.CoreResourceBase;
import com.vmware.voss.service.PlatformBillUsageService;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.tags.Tag;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

@Tag(name = "Billing and Usage")
@RestController
public class PlatformBillUsageResource extends CoreResourceBase {

    @Autowired
    PlatformBillUsageService billUsageService;

    /**
     * Get tenant billing info from usage data collected from platform.
     *
     * @param tenantId tenantId
     * @param period   period
     */
    @Excluded({@ExcludedOnPlatform(platform = PlatformType.ECS), @ExcludedOnPlatform(platform = PlatformType.AMAZON),
            @ExcludedOnPlatform(platform = PlatformType.OSIS)})
    @Operation(operationId = "get_tenant_platform_bill")
    @PreAuthProviderAdmin
    @GetMapping(path = "/tenants/{tenantId}/bill", produces = APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public ResponseEntity<PlatformBill> getTenantPlatformBill(
            @Parameter(description = "${api_param.tenantId}") @PathVariable("tenantId") String tenantId,
            @Parameter(description = "${api_param.period}") @RequestParam("period") String period) {

        // period does not set required=false, so Spring rejects a request without it before this
        // line runs. tenantId and period are passed on as unparsed strings.
        PlatformBill bill = billUsageService.getTenantPlatformBill(tenantId, period);
        // A null bill becomes 204 No Content with no body, so clients get an empty response
        // instead of a JSON null.
        if (bill == null) {
            return new ResponseEntity<>(HttpStatus.NO_CONTENT);
        }
        return new ResponseEntity<>(bill, HttpStatus.OK);

    }

    /**
     * Get tenant usage info from usage data collected from platform.
     *
     * @param tenantId   tenantId
     * @param operation  operation
     * @param startTime  startTime
     * @param endTime    endTime
     * @param granularity granularity
     * @param region      region name
     */
    @Excluded({@ExcludedOnPlatform(platform = PlatformType.ECS), @ExcludedOnPlatform(platform = PlatformType.AMAZON),
            @ExcludedOnPlatform(platform = PlatformType.OSIS)})
    @Operation(operationId = "get_tenant_platform_usage")
    @PreAuthProviderAdmin
    @GetMapping(path = "/tenants/{tenantId}/platform-usage", produces = APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public ResponseEntity<PlatformUsage> getTenantPlatformUsage(
            @Parameter(description = "${api_param.tenantId}") @PathVariable("tenantId") String tenantId,
            @Parameter(description = "${api_param.operation}") @RequestParam(value = "operation",
                    required = false) String operation,
            @Parameter(description = "${api_param.startTime}") @RequestParam("start-time") String startTime,
            @Parameter(description = "${api_param.endTime}") @RequestParam("end-time") String endTime,
            @Parameter(description = "${api_param.granularity}") @RequestParam(value = "granularity",
                    required = false) String granularity,
            @Parameter(description = "${api_param.region}") @RequestParam(value = "region",
                    required = false) String region,
            @Parameter(description = "${api_param.regionOffset}") @RequestParam(value = "region-offset",
                    required = false) String regionOffset,
            @Parameter(description = "${api_param.pageSize}") @RequestParam(value = "page-size",
                    required = false) Integer pageSize,
            @Parameter(description = "${api_param.timestampMarker}") @RequestParam(value = "timestamp-marker",
                    required = false) String timestampMarker) {

        // start-time and end-time are mandatory request parameters. operation, granularity,
        // region, region-offset, page-size and timestamp-marker are optional, so any the client
        // omits are set on the request as null.
        PlatformUsageRequest platformUsageRequest = new PlatformUsageRequest().withTenantId(tenantId)
                .withOperation(operation).withStartTime(startTime).withEndTime(endTime)
                .withGranularity(granularity).withRegion(region)
                .withRegionOffset(regionOffset).withTimestampMarker(timestampMarker).withPageSize(pageSize);

        // As with the bill, a null usage result is answered with 204 and no body, and any other
        // value with 200 and the usage as JSON.
        PlatformUsage usage = billUsageService.getTenantPlatformUsage(platformUsageRequest);
        if (usage == null) {
            return new ResponseEntity<>(HttpStatus.NO_CONTENT);
        }
        return new ResponseEntity<>(usage, HttpStatus.OK);
    }
}
