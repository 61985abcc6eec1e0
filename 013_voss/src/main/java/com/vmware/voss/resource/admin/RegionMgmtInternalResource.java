/*
 * Exposes internal REST endpoints under /api/v1/internal that pass region-to-region and tenant
 * requests to the region, tenant, user and cluster services. Each handler is a thin pass-through:
 * Spring binds the path, query and JSON body values, the PreAuth annotation on the method gates
 * the call, and the injected service does the work and supplies the response body. The
 * auto-onboard-config read is the only handler with its own logic, and it rejects any region other
 * than the one this instance reports through AppEnv. The controller keeps no state between calls
 * beyond its injected service beans.
 */
package com.vmware.voss.resource.admin;

import com.vmware.voss.AppEnv;
import com.vmware.voss.annotation.PreAuthAnyUser;
import com.vmware.voss.annotation.PreAuthNonProviderAdmin;
import com.vmware.voss.annotation.PreAuthProviderAdmin;
import com.vmware.voss.annotation.PreAuthTenantAdmin;
import com.vmware.voss.annotation.PreAuthTenantUser;
import com.vmware.voss.error.OssException;
import com.vmware.voss.model.AutoOnboardConfig;
import com.vmware.voss.model.RegionEndpoint;
import com.vmware.voss.model.RegionInfo;
import com.vmware.voss.model.S3Credential;
import com.vmware.voss.model.StorageUserInfo;
import com.vmware.voss.model.Tenant;
import com.vmware.voss.model.k8s.Cluster;
import com.vmware.voss.param.TenantsPageOptions;
import com.vmware.voss.resource.ResourceBase;
import com.vmware.voss.service.ClusterService;
import com.vmware.voss.service.RegionMgmtService;
import com.vmware.voss.service.TenantService;
import com.vmware.voss.service.UserService;

import io.swagger.v3.oas.annotations.Hidden;
import io.swagger.v3.oas.annotations.Parameter;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

@Hidden
@RestController
@RequestMapping("/api/v1/internal")
public class RegionMgmtInternalResource extends ResourceBase {
    /**
     * Read only by getAutoOnboardConfig, to compare the requested region with this instance's own
     * region.
     */
    @Autowired
    AppEnv appEnv;

    @Autowired
    RegionMgmtService regionMgmtService;

    @Autowired
    TenantService tenantService;

    @Autowired
    UserService userService;

    @Autowired
    ClusterService clusterService;

    /**
     * Answers with 201 Created and returns the endpoint list that the region service builds from
     * the submitted list, so the caller gets the handshake result in the same request.
     */
    @PreAuthProviderAdmin
    @ResponseStatus(HttpStatus.CREATED)
    @PostMapping(path="/region-endpoints/handshake", consumes=MediaType.APPLICATION_JSON_VALUE, produces="application/json")
    public List<RegionEndpoint> handShakeRegionEndpoint(
            @Parameter(description = "${api_param.regionEndpoints}")
            @RequestBody List<RegionEndpoint> regionEndpoints,
            HttpServletRequest request) {
        return this.regionMgmtService.handshake(regionEndpoints);
    }

    /**
     * Unlike the handshake, this returns 200 with no body, so a failure in the service reaches the
     * caller only as an exception.
     */
    @PreAuthProviderAdmin
    @ResponseStatus(HttpStatus.OK)
    @PostMapping(path="/region-endpoints/sync", consumes=MediaType.APPLICATION_JSON_VALUE)
    public void syncRegionEndpoint(
            @Parameter(description = "${api_param.regionEndpoints}")
            @RequestBody List<RegionEndpoint> regionEndpoints,
            HttpServletRequest request){
        this.regionMgmtService.sync(regionEndpoints);
    }

    /**
     * with-health defaults to false, so a plain GET asks the service for region info without
     * health data.
     */
    @PreAuthProviderAdmin
    @GetMapping(path="/region-info", produces=MediaType.APPLICATION_JSON_VALUE)
    public RegionInfo getRegionInfo(HttpServletRequest request,
                                    @Parameter(description = "${api_param.withHealth}")
                                    @RequestParam(value = "with-health", required = false, defaultValue = "false")
                                    boolean withHealth) {
        return this.regionMgmtService.getLocalRegionInfo(withHealth);
    }

    @PreAuthAnyUser
    @GetMapping(path="/tenant/{tenantId}", produces=MediaType.APPLICATION_JSON_VALUE)
    public Tenant getTenant(@Parameter(description = "${api_param.tenantId}")
                            @PathVariable("tenantId") String tenantId){
        return this.tenantService.getTenantForRemote(tenantId);
    }

    /**
     * include-remote-tenant defaults to false when omitted, while offset, limit and order stay
     * null when absent and reach TenantsPageOptions unchanged.
     */
    @PreAuthProviderAdmin
    @GetMapping(path = "/tenants", produces = MediaType.APPLICATION_JSON_VALUE)
    public java.util.List<Tenant> getTenants(
            @RequestParam(value = "include-remote-tenant", defaultValue = "false", required = false) Boolean includeRemote,
            @RequestParam(value = "site-id", required = false) String siteId,
            @RequestParam(value = "offset", required = false) Long offset,
            @RequestParam(value = "limit", required = false) Long limit,
            @RequestParam(value = "order", required = false) String order,
            @RequestParam(value = "filter", defaultValue = "", required = false) String filter) {
        TenantsPageOptions pageOptions =
                new TenantsPageOptions(offset, limit, order, filter, true, siteId);
        // Only the page's items are returned, so any paging metadata on the service's page is
        // dropped from the response.
        return this.tenantService.listLocalTenants(pageOptions, includeRemote).getItems();
    }

    @PreAuthAnyUser
    @GetMapping(path="/tenant-storage-id/{tenantId}", produces=MediaType.APPLICATION_JSON_VALUE)
    public String getTenantStorageId(@Parameter(description = "${api_param.tenantId}")
                                     @PathVariable("tenantId") String tenantId) {
        return this.tenantService.getTenantStorageId(tenantId);
    }

    /**
     * on-fly-props does not set required=false, so Spring rejects a request that omits it.
     */
    @PreAuthTenantUser
    @GetMapping(path = "/cse-clusters", produces = MediaType.APPLICATION_JSON_VALUE)
    public java.util.List<Cluster> getCseClusters(@RequestParam(value = "on-fly-props") Boolean onFlyProps) {
        // The null check treats a null Boolean as false, so unboxing cannot throw a
        // NullPointerException.
        return this.clusterService.getLocalCseClusters(onFlyProps != null && onFlyProps);
    }

    /**
     * Declares a JSON response type but returns void, so a successful call yields an empty 200
     * response.
     */
    @PreAuthProviderAdmin
    @PostMapping(path = "/user-keys/sync", produces = MediaType.APPLICATION_JSON_VALUE)
    public void  syncUserKey(
            @Parameter(description = "${api_param.userKeys}")
            @RequestBody List<S3Credential> syncItems,
            HttpServletRequest request) {
        this.regionMgmtService.syncUserKey(syncItems);
    }

    /**
     * region is required, so a request without it fails parameter binding before this method body
     * runs.
     */
    @PreAuthProviderAdmin
    @GetMapping(path = "/auto-onboard-config", produces = MediaType.APPLICATION_JSON_VALUE)
    public AutoOnboardConfig getAutoOnboardConfig(@RequestParam(value = "region", required = true) String region) {
        // isBlank rejects null, empty and whitespace-only values before the comparison, and only
        // an exact, case-sensitive match with AppEnv's region reaches the service. For example, an
        // instance whose region is us-west returns the config for region=us-west and falls through
        // to the error below for region=us-east.
        if (!StringUtils.isBlank(region) && this.appEnv.getRegion().equals(region)) {
            return this.tenantService.getOrInitAutoOnboardConfig(region);
        }
        // A blank or mismatched region always ends in a 400 carrying the ERROR_INVALID_REGION
        // message key.
        throw new OssException(HttpStatus.BAD_REQUEST, "ERROR_INVALID_REGION");
    }

    //Only the provider admin can update the auto onboard config of this region
    @PreAuthProviderAdmin
    @PatchMapping(path = "/auto-onboard-config", produces = MediaType.APPLICATION_JSON_VALUE)
    public AutoOnboardConfig updateAutoOnboardConfig(
            @Parameter(description = "${api_param.autoOnboardConfig}")
            @RequestBody AutoOnboardConfig autoOnboardConfig) {
        // Unlike the GET, this handler checks no region and sends the request body straight to the
        // service.
        return this.tenantService.updateAutoOnboardConfig(autoOnboardConfig);
    }

    /**
     * @param tenantId Tenant Id
     * @return Tenant with newly created onboarding action
     */
    @PreAuthNonProviderAdmin
    @PatchMapping(path = "/tenants/{tenantId}/auto-onboard", produces = MediaType.APPLICATION_JSON_VALUE)
    public Tenant updateTenantActivationStatus(@Parameter(description = "${api_param.tenantId}")
                                               @PathVariable("tenantId") String tenantId) {
        return this.tenantService.createAutoOnboardAction(tenantId);
    }

    /**
     * The userName path variable binds to the parameter username, and the tenant, the user and the
     * body's mappings go to the user service in a single call.
     */
    @PreAuthTenantAdmin
    @PatchMapping(path = "/tenants/{tenantId}/users/{userName}/storage-users",
            consumes = MediaType.APPLICATION_JSON_VALUE,
            produces = MediaType.APPLICATION_JSON_VALUE)
    public List<StorageUserInfo> updateStorageUserMappings(
            @Parameter(description = "${api_param.tenantId}")
            @PathVariable("tenantId") String tenantId,
            @Parameter(description = "${api_param.userName}")
            @PathVariable("userName") String username,
            @Parameter(description = "${api_param.userMapping}")
            @RequestBody List<StorageUserInfo> userMappings) {
        return this.userService.updateRegionStorageUserMappings(tenantId, username, userMappings);
    }
}
