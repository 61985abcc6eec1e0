/*
 * Exposes region endpoint management: validating a candidate endpoint, listing endpoints, adding
 * one, handing one off, and listing regions grouped with their details. Each handler forwards to
 * RegionMgmtService and is marked excluded on the ECS, AMAZON and OSIS platform types. The two
 * read handlers use @PreAuthAnyUser, while validate, add and handoff require
 * @PreAuthProviderAdmin. Each handler also declares an HttpServletRequest parameter that Spring
 * fills in from the current request.
 */
package com.vmware.voss.resource.admin;

import static org.springframework.http.MediaType.APPLICATION_JSON_VALUE;

import com.vmware.voss.PlatformType;
import com.vmware.voss.annotation.Excluded;
import com.vmware.voss.annotation.ExcludedOnPlatform;
import com.vmware.voss.annotation.PreAuthAnyUser;
import com.vmware.voss.annotation.PreAuthProviderAdmin;
import com.vmware.voss.model.RegionEndpoint;
import com.vmware.voss.model.RegionEndpointValidationResponse;
import com.vmware.voss.model.RegionInfo;
import com.vmware.voss.resource.CoreResourceBase;
import com.vmware.voss.service.RegionMgmtService;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

@Tag(name = "Region Management")
@RestController
public class RegionMgmtCoreResource extends CoreResourceBase {

    @Autowired
    RegionMgmtService regionMgmtService;

    /**
     * Validation is a PUT that takes a RegionEndpoint JSON body and answers 200 with the service's
     * validation response.
     */
    @Excluded({@ExcludedOnPlatform(platform = PlatformType.ECS), @ExcludedOnPlatform(platform = PlatformType.AMAZON),
            @ExcludedOnPlatform(platform = PlatformType.OSIS)})
    @Operation(operationId = "validate_region_endpoint")
    @PreAuthProviderAdmin
    @PutMapping(path = "/region-endpoints/validation", consumes = APPLICATION_JSON_VALUE,
            produces = APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public RegionEndpointValidationResponse validateRegionEndpoint(
            @Parameter(description = "${api_param.regionEndpoint}") @RequestBody RegionEndpoint regionEndpoint,
            HttpServletRequest request) {
        // Only the endpoint value from the body is passed on, so any other fields in the
        // RegionEndpoint play no part in validation.
        return regionMgmtService.validateRegionEndpoint(regionEndpoint.getEndpoint());
    }

    @Excluded({@ExcludedOnPlatform(platform = PlatformType.ECS), @ExcludedOnPlatform(platform = PlatformType.AMAZON),
            @ExcludedOnPlatform(platform = PlatformType.OSIS)})
    @Operation(operationId = "list_region_endpoints", description = "List endpoint information of the regions.")
    @PreAuthAnyUser
    @ResponseStatus(HttpStatus.OK)
    @GetMapping(path = "/region-endpoints", produces = APPLICATION_JSON_VALUE)
    public List<RegionEndpoint> getRegionEndpoints(HttpServletRequest request) {
        // No request data reaches the service, and the endpoint list comes back with status 200.
        return regionMgmtService.getRegionEndpoints();
    }

    /**
     * Adding answers 202 Accepted with no response body, and the consumes setting limits it to
     * JSON request bodies.
     */
    @Excluded({@ExcludedOnPlatform(platform = PlatformType.ECS), @ExcludedOnPlatform(platform = PlatformType.AMAZON),
            @ExcludedOnPlatform(platform = PlatformType.OSIS)})
    @Operation(operationId = "add_region_endpoint")
    @PreAuthProviderAdmin
    @ResponseStatus(HttpStatus.ACCEPTED)
    @PostMapping(path = "/region-endpoints", consumes = APPLICATION_JSON_VALUE)
    public void addRegionEndpoint(
            @Parameter(description = "${api_param.regionEndpoint}") @RequestBody RegionEndpoint regionEndpoint,
            HttpServletRequest request) {
        // The whole RegionEndpoint from the body is handed to the service, unlike validation,
        // which passes only its endpoint value.
        regionMgmtService.addRegionEndpoint(regionEndpoint);
    }

    /**
     * Handoff also answers 202 with no body, but it has no consumes setting, so the mapping does
     * not restrict the request content type.
     */
    @Excluded({@ExcludedOnPlatform(platform = PlatformType.ECS), @ExcludedOnPlatform(platform = PlatformType.AMAZON),
            @ExcludedOnPlatform(platform = PlatformType.OSIS)})
    @Operation(operationId = "handoff_region_endpoint")
    @PreAuthProviderAdmin
    @ResponseStatus(HttpStatus.ACCEPTED)
    @PostMapping(path = "/region-endpoints/handoff")
    public void handoffRegionEndpoint(
            @Parameter(description = "${api_param.regionEndpoint}") @RequestBody RegionEndpoint regionEndpoint,
            HttpServletRequest request) {
        regionMgmtService.handoff(regionEndpoint);
    }

    @Excluded({@ExcludedOnPlatform(platform = PlatformType.ECS), @ExcludedOnPlatform(platform = PlatformType.AMAZON),
            @ExcludedOnPlatform(platform = PlatformType.OSIS)})
    @Operation(operationId = "list_grouped_regions",
            description = "List the detailed information of the regions, including platform, Cloud Director, health and many other essential states.")
    @PreAuthAnyUser
    @ResponseStatus(HttpStatus.OK)
    @GetMapping(path = "/grouped-regions", produces = APPLICATION_JSON_VALUE)
    public List<RegionInfo> getGroupedRegion(HttpServletRequest request) {
        // The service builds the grouped view with no input from the request, and the handler
        // returns it as a JSON list with status 200.
        return regionMgmtService.getGroupedRegion();
    }
}
