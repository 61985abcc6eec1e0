/*
 * Exposes tenant administration over REST: listing, reading, enabling or disabling, purging and
 * deleting tenants, auto-onboard configuration, per-tenant storage policies and the caller's own
 * tenant settings. Each handler checks or normalises its request parameters, builds a PageOptions
 * from offset, limit, order and filter where the result is paged, and hands the work to the
 * injected TenantService. Access is declared per method with the provider-admin and tenant-admin
 * pre-authorization annotations, and the auto-onboard and storage-policy endpoints also carry
 * platform exclusion annotations. The current user from CoreResourceBase.getCurrentUser drives the
 * role check in getTenant and the solution-org check in updateTenantSetting.
 */
package com.vmware.voss.resource.admin;

import com.vmware.voss.PlatformType;
import com.vmware.voss.annotation.Excluded;
import com.vmware.voss.annotation.ExcludedOnPlatform;
import com.vmware.voss.annotation.PreAuthProviderAdmin;
import com.vmware.voss.annotation.PreAuthTenantAdmin;
import com.vmware.voss.error.ForbiddenException;
import com.vmware.voss.error.InvalidRequestException;
import com.vmware.voss.error.NotFoundException;
import com.vmware.voss.error.OssException;
import com.vmware.voss.model.AutoOnboardConfig;
import com.vmware.voss.model.Page;
import com.vmware.voss.model.RegionAggregatedTenant;
import com.vmware.voss.model.RegionTenant;
import com.vmware.voss.model.RemoteTenantInfo;
import com.vmware.voss.model.StoragePolicy;
import com.vmware.voss.model.Tenant;
import com.vmware.voss.model.TenantSetting;
import com.vmware.voss.model.TenantStoragePolicy;
import com.vmware.voss.model.TenantUser;
import com.vmware.voss.param.PageOptions;
import com.vmware.voss.resource.CoreResourceBase;
import com.vmware.voss.service.TenantService;
import com.vmware.voss.util.UriHelper;

import io.swagger.v3.oas.annotations.Hidden;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

/**
 * REST controller grouped under the Tenant Management tag; its only state is the injected service.
 */
@Tag(name = "Tenant Management")
@RestController
public class TenantsResource extends CoreResourceBase {
    /**
     * Service that every handler here delegates to, except getTenantSetting, which reads the
     * current user's tenant directly.
     */
    @Autowired
    private TenantService tenantService;

    /**
     * Lists tenants through one of three service queries, chosen by which filters are given. A
     * non-blank storage-tenant-id takes precedence, and region is then ignored.
     */
    @Operation(operationId = "list_tenants")
    @PreAuthProviderAdmin
    @GetMapping(path = "/tenants", produces = MediaType.APPLICATION_JSON_VALUE)
    public Page<RegionAggregatedTenant> getTenants(@Parameter(description = "${api_param.region}")
                                                   @RequestParam(value = "region", required = false) String region,
                                                   @Parameter(description = "${api_param.storage-tenant-id}")
                                                   @RequestParam(value = "storage-tenant-id", required = false) String groupId,
                                                   @Parameter(description = "${api_param.offset}")
                                                       @RequestParam(value = "offset", required = false) Long offset,
                                                   @Parameter(description = "${api_param.limit}")
                                                       @RequestParam(value = "limit", required = false) Long limit,
                                                   @Parameter(description = "${api_param.order}")
                                                       @RequestParam(value = "order", required = false) String order,
                                                   @Parameter(description = "${api_param.filter}")
                                                       @RequestParam(value = "filter", defaultValue = "",
                                                           required = false) String filter) {
        // Absent offset and limit arrive as null and go to the base-class getOffset and getLimit;
        // an absent filter arrives as the empty string, not null.
        PageOptions pageOptions = new PageOptions(getOffset(offset), getLimit(limit), order, filter);
        // Example: region=us-west alone calls listTenantsByRegion, adding storage-tenant-id=g1
        // switches to listTenantsForSameStorage(g1) whatever the region, and blank or
        // whitespace-only values count as absent.
        if (StringUtils.isBlank(groupId)) {
            return StringUtils.isBlank(region)
                ? this.tenantService.listTenants(pageOptions)
                : this.tenantService.listTenantsByRegion(region, pageOptions);
        } else {
            return this.tenantService.listTenantsForSameStorage(groupId, pageOptions);
        }
    }

    @Operation(operationId = "get_tenant")
    @PreAuthProviderAdmin
    @GetMapping(path = "/tenants/{tenantId}", produces = MediaType.APPLICATION_JSON_VALUE)
    public RegionTenant getTenant(HttpServletRequest request,
                                  @Parameter(description = "${api_param.tenantId}")
                                      @PathVariable("tenantId") String tenantId,
                                  @Parameter(description = "${api_param.include-onboard-timeline}")
                                  @RequestParam(value = "include-onboard-timeline", required = false)
                                          boolean includeOnboardTimeline) {
        // Only a caller whose role is PROVIDER_ADMIN may ask for the onboard timeline; any other
        // role that sets the flag gets a ForbiddenException naming the tenant. When the flag is
        // absent, Spring binds the primitive boolean to false, so the check is skipped.
        if (includeOnboardTimeline && TenantUser.Role.PROVIDER_ADMIN != getCurrentUser().getRole()) {
            throw new ForbiddenException("NOT_AUTHORIZED_ONBOARD_TIMELINE", new Object[]{tenantId});
        }
        // The endpoint this request reached is taken from the full request URL, normalised by
        // UriHelper, and passed to the service as the self-region endpoint. The tenant is fetched
        // with sync option ALWAYS.
        String selfRegionEndpoint = UriHelper.normalizeEndpoint(request.getRequestURL().toString());
        return this.tenantService.getRegionTenant(
                selfRegionEndpoint, tenantId, TenantService.TenantSyncOption.ALWAYS, includeOnboardTimeline);
    }

    /**
     * The enabled flag in the body picks the operation: true calls enableTenantWithAlias and false
     * calls disableTenant. Both receive the whole body, not just the flag.
     */
    @Operation(operationId = "update_tenant")
    @PreAuthProviderAdmin
    @PatchMapping(path = "/tenants/{tenantId}", produces = MediaType.APPLICATION_JSON_VALUE)
    public Tenant updateTenant(
            @Parameter(description = "${api_param.tenantId}")
                @PathVariable("tenantId") String tenantId,
            @Parameter(description = "${api_param.tenant}")
                @RequestBody Tenant tenant) {
        // A null body is reported as an invalid request before tenant.isEnabled() is reached.
        if (tenant == null) {
            throw new InvalidRequestException("ERROR_NULL_REQUEST_BODY", new Object[0]);
        }
        if (tenant.isEnabled()) {
            return this.tenantService.enableTenantWithAlias(tenantId, tenant);
        } else {
            return this.tenantService.disableTenant(tenantId, tenant);
        }
    }

    /**
     * Carries neither of the admin pre-authorization annotations used elsewhere in this class and
     * returns whatever TenantService reports as the current tenant.
     */
    @Operation(operationId = "get_current_tenant")
    @GetMapping(path = "/current-tenant", produces = MediaType.APPLICATION_JSON_VALUE)
    public Tenant getCurrentTenant() {
        return this.tenantService.getCurrentTenant();
    }

    @Hidden
    @Operation(operationId = "cleanup_tenant")
    @PreAuthProviderAdmin
    @PostMapping(path = "/tenants/{tenantId}/purge-request")
    public Tenant purgeTenantStorage(
            @Parameter(description = "${api_param.tenantId}")
                @PathVariable("tenantId") String tenantId,
            @Parameter(description = "${api_param.force-delete}")
                @RequestParam(value = "force-delete", required = false) Boolean forceDelete) {
        // force-delete is a nullable Boolean, and only an explicit true selects HARD. Example:
        // ?force-delete=true gives HARD, while a missing parameter or false gives NONE.
        Tenant.DeleteRequest deleteRequest = (forceDelete != null && forceDelete)
                ? Tenant.DeleteRequest.HARD : Tenant.DeleteRequest.NONE;
        return this.tenantService.requestPurge(tenantId, deleteRequest);
    }

    @Hidden
    @Operation(operationId = "cancel_cleanup_tenant")
    @PreAuthProviderAdmin
    @DeleteMapping(path = "/tenants/{tenantId}/purge-request")
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void cancelPurgeTenantStorage(
            @Parameter(description = "${api_param.tenantId}")
                @PathVariable("tenantId") String tenantId) {
        // Withdraws the tenant's purge request through the service; the response is 204 with no
        // body.
        this.tenantService.cancelPurge(tenantId);
    }

    @Hidden
    @Operation(operationId = "delete_tenant")
    @PreAuthProviderAdmin
    @DeleteMapping(path = "/tenants/{tenantId}")
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void deleteTenant(
            @Parameter(description = "${api_param.tenantId}")
                @PathVariable("tenantId") String tenantId,
            @Parameter(description = "${api_param.delete-non-empty}")
                @RequestParam(value = "delete-non-empty", required = false) Boolean deleteNonEmpty,
            @Parameter(description = "${api_param.force-delete}")
                @RequestParam(value = "force-delete", required = false) Boolean forceDelete) {
        // Reads the tenant with TenantSyncOption.NEVER and without the extra flag, unlike
        // getTenant, which uses ALWAYS. The object count checked next comes from this read.
        Tenant tenant = this.tenantService.getTenant(tenantId, TenantService.TenantSyncOption.NEVER, false);
        // A non-empty tenant is deleted only when delete-non-empty is explicitly true. Example:
        // objectCount 5 with the parameter absent throws ForbiddenException, while objectCount 0
        // proceeds whatever the parameter says.
        if (tenant.getObjectCount() > 0 && (deleteNonEmpty == null || !deleteNonEmpty)) {
            throw new ForbiddenException("CANNOT_DELETE_NON_EMPTY_TENANT", new Object[]{tenantId});
        }
        // The nullable force-delete is reduced to a primitive boolean that is true only when the
        // parameter is given as true.
        this.tenantService.requestDelete(tenantId, (forceDelete != null && forceDelete));
    }

    @Operation(operationId = "list_shared_tenants")
    @PreAuthProviderAdmin
    @GetMapping(path = "/shared-tenants", produces = MediaType.APPLICATION_JSON_VALUE)
    public Page<RemoteTenantInfo> getSharedTenants(
            @Parameter(description = "${api_param.storage-tenant-id}")
                @RequestParam("storage-tenant-id") String groupId,
            @Parameter(description = "${api_param.offset}")
                @RequestParam(value = "offset", required = false) Long offset,
            @Parameter(description = "${api_param.limit}")
                @RequestParam(value = "limit", required = false) Long limit,
            @Parameter(description = "${api_param.filter}")
                @RequestParam(value = "filter", defaultValue = "", required = false) String filter,
            @Parameter(description = "${api_param.add-remote}")
                @RequestParam(value = "add-remote", required = false) boolean addRemote) {
        // storage-tenant-id is a required parameter, so Spring rejects a request that lacks it. An
        // empty or whitespace value still binds, and this check catches it.
        if (StringUtils.isBlank(groupId)) {
            throw new InvalidRequestException("MISSING_PARAMETER", new Object[0]);
        }
        // Ordering is not offered here, so null is passed in its place. add-remote binds to false
        // when absent.
        PageOptions pageOptions = new PageOptions(getOffset(offset), getLimit(limit), null, filter);
        return this.tenantService.listSharedTenants(groupId, addRemote, pageOptions);
    }

    /**
     * Auto-onboard configuration is excluded on the AMAZON platform; this returns the list the
     * service provides.
     */
    @Excluded(@ExcludedOnPlatform(platform = PlatformType.AMAZON))
    @Operation(operationId = "get_auto_onboard_config")
    @PreAuthProviderAdmin
    @GetMapping(path = "/auto-onboard-config", produces = MediaType.APPLICATION_JSON_VALUE)
    public List<AutoOnboardConfig> getAutoOnboardConfig() {
        return this.tenantService.getAutoOnboardConfig();
    }

    /**
     * PATCH of an auto-onboard config from the body; the service returns the resulting config.
     */
    @Excluded(@ExcludedOnPlatform(platform = PlatformType.AMAZON))
    @Operation(operationId = "update_auto_onboard_config")
    @PreAuthProviderAdmin
    @PatchMapping(path = "/auto-onboard-config", produces = MediaType.APPLICATION_JSON_VALUE)
    public AutoOnboardConfig updateAutoOnboardConfig(@Parameter(description = "${api_param.autoOnboardConfig}")
                          @RequestBody AutoOnboardConfig autoOnboardConfig) {
        return this.tenantService.updateAutoOnboardConfig(autoOnboardConfig);
    }

    /**
     * Storage-policy endpoints are excluded on ECS, AMAZON and OSIS and need only tenant-admin
     * rights. This PUT attaches the body's policy to the tenant in the path and returns the
     * service's result.
     */
    @Excluded({@ExcludedOnPlatform(platform = PlatformType.ECS),
               @ExcludedOnPlatform(platform = PlatformType.AMAZON),
               @ExcludedOnPlatform(platform = PlatformType.OSIS)})
    @Operation(operationId = "attach_tenant_storage_policy")
    @PreAuthTenantAdmin
    @PutMapping(path = "/tenants/{tenantId}/storage-policy",
        produces = MediaType.APPLICATION_JSON_VALUE, consumes = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public StoragePolicy updateTenantStoragePolicy(
        @Parameter(description = "${api_param.tenantId") @PathVariable("tenantId") String tenantId,
        @Parameter(description = "${api_param.storagePolicy") @RequestBody StoragePolicy storagePolicy) {
        return this.tenantService.updateStoragePolicy(tenantId, storagePolicy);
    }

    /**
     * Returns the storage policy the service reports for the path tenant.
     */
    @Excluded({@ExcludedOnPlatform(platform = PlatformType.ECS),
               @ExcludedOnPlatform(platform = PlatformType.AMAZON),
               @ExcludedOnPlatform(platform = PlatformType.OSIS)})
    @Operation(operationId = "get_tenant_storage_policy")
    @PreAuthTenantAdmin
    @GetMapping(path = "/tenants/{tenantId}/storage-policy",
        produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(value = HttpStatus.OK)
    public StoragePolicy getTenantStoragePolicy(
        @Parameter(description = "${api_param.tenantId") @PathVariable("tenantId") String tenantId) {
        return this.tenantService.getStoragePolicy(tenantId);
    }

    /**
     * Pages the storage policies in use by the tenant. Order is fixed to null, and offset, limit
     * and filter are handled as in the other paged endpoints.
     */
    @Excluded({@ExcludedOnPlatform(platform = PlatformType.ECS),
               @ExcludedOnPlatform(platform = PlatformType.AMAZON),
               @ExcludedOnPlatform(platform = PlatformType.OSIS)})
    @Operation(operationId = "list_tenant_used_storage_policies")
    @PreAuthTenantAdmin
    @GetMapping(path = "/tenants/{tenantId}/used-storage-policies",
        produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(value = HttpStatus.OK)
    public Page<TenantStoragePolicy> getTenantUsedStoragePolicies(
        @Parameter(description = "${api_param.tenantId") @PathVariable("tenantId") String tenantId,
        @Parameter(description = "${api_param.offset}")
            @RequestParam(value = "offset", required = false) Long offset,
        @Parameter(description = "${api_param.limit}")
            @RequestParam(value = "limit", required = false) Long limit,
        @Parameter(description = "${api_param.filter}")
            @RequestParam(value = "filter", defaultValue = "", required = false) String filter) {
        PageOptions pageOptions = new PageOptions(getOffset(offset), getLimit(limit), null, filter);
        return this.tenantService.getTenantUsedStoragePolicies(tenantId, pageOptions);
    }

    @Excluded({@ExcludedOnPlatform(platform = PlatformType.ECS),
            @ExcludedOnPlatform(platform = PlatformType.AMAZON),
            @ExcludedOnPlatform(platform = PlatformType.OSIS)})
    @Operation(operationId = "list_tenant_available_storage_policies")
    @PreAuthTenantAdmin
    @GetMapping(path = "/tenants/{tenantId}/available-storage-policies",
        produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(value = HttpStatus.OK)
    public Page<TenantStoragePolicy> getTenantAvailableStoragePolicies(
        @Parameter(description = "${api_param.tenantId") @PathVariable("tenantId") String tenantId,
        @Parameter(description = "${api_param.region}")
            @RequestParam(value = "region", required = true) String region,
        @Parameter(description = "${api_param.offset}")
            @RequestParam(value = "offset", required = false) Long offset,
        @Parameter(description = "${api_param.limit}")
            @RequestParam(value = "limit", required = false) Long limit,
        @Parameter(description = "${api_param.filter}")
            @RequestParam(value = "filter", defaultValue = "", required = false) String filter) {
        // region is declared required, so Spring rejects a request without it before the method
        // runs. A blank value still binds and is reported here as 400 ERROR_INVALID_REGION.
        if (StringUtils.isBlank(region)) {
            throw new OssException(HttpStatus.BAD_REQUEST, "ERROR_INVALID_REGION", new Object[0]);
        }
        PageOptions pageOptions = new PageOptions(getOffset(offset), getLimit(limit), null, filter);
        // Lists the policies available to the tenant within the given region, paged like the other
        // listings.
        return this.tenantService.getTenantAvailableStoragePolicies(tenantId, region, pageOptions);
    }

    @Excluded({@ExcludedOnPlatform(platform = PlatformType.ECS),
               @ExcludedOnPlatform(platform = PlatformType.AMAZON),
               @ExcludedOnPlatform(platform = PlatformType.OSIS)})
    @Operation(operationId = "detach_tenant_storage_policy")
    @PreAuthTenantAdmin
    @DeleteMapping(path = "/tenants/{tenantId}/storage-policy")
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void deleteTenantStoragePolicy(
        @Parameter(description = "{api_param.tenantId") @PathVariable("tenantId") String tenantId) {
        // Detaches the tenant's storage policy; the response is 204 with no body.
        this.tenantService.deleteStoragePolicy(tenantId);
    }

    @Excluded({@ExcludedOnPlatform(platform = PlatformType.ECS),
               @ExcludedOnPlatform(platform = PlatformType.AMAZON),
               @ExcludedOnPlatform(platform = PlatformType.OSIS)})
    @Operation(operationId = "change_tenant_storage_policy")
    @PreAuthTenantAdmin
    @PostMapping(path = "/tenants/{tenantId}/used-storage-policies",
        produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public TenantStoragePolicy updateTenantUsedStoragePolicies(@Parameter(description = "${api_param.tenantId")
        @PathVariable("tenantId") String tenantId,
        @Parameter(description = "${api_param.tenant}")
        @RequestBody TenantStoragePolicy tenantStoragePolicy) {
        // The body must name a region, and a blank one gives 400 ERROR_REGION_IS_EMPTY before
        // anything is changed.
        if (StringUtils.isBlank(tenantStoragePolicy.getRegion())) {
            throw new OssException(HttpStatus.BAD_REQUEST, "ERROR_REGION_IS_EMPTY", new Object[0]);
        }
        // The tenant id from the path overwrites any tenantId in the body before the service call,
        // so the record passed on matches the URL.
        tenantStoragePolicy.setTenantId(tenantId);
        return this.tenantService.updateTenantUsedStoragePolicies(tenantId, tenantStoragePolicy);
    }

    @Operation(operationId = "get_tenant_setting")
    @PreAuthTenantAdmin
    @GetMapping(path = "/tenant-setting",
        produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(value = HttpStatus.OK)
    public TenantSetting getTenantSetting() {
        // Reads the setting straight from the current user's tenant object, with no service call.
        return getCurrentUser().getTenant().getTenantSetting();
    }

    @Operation(operationId = "update_tenant_setting")
    @PreAuthTenantAdmin
    @PutMapping(path = "/tenant-setting", produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.ACCEPTED)
    public TenantSetting updateTenantSetting(@Parameter(description = "${api_param.tenant-setting}")
                @RequestBody TenantSetting tenantSetting) {
        TenantUser user = getCurrentUser();
        // getSolutionOrg returns a Boolean that may be null, and null is treated like false. Only
        // tenants flagged true are refused.
        if (user.getTenant().getSolutionOrg() != null && user.getTenant().getSolutionOrg()) {
            throw new ForbiddenException("FORBIDDEN_IN_SOLUTION_ORG", new Object[0]);
        }
        // The caller's user name and tenant go to the service along with the new setting, and the
        // endpoint answers 202 Accepted.
        return this.tenantService.updateTenantSetting(user.getName(), user.getTenant(), tenantSetting);
    }
}
