/*
 * Serves usage and traffic figures for tenants and their users, fetched from platform-specific
 * beans obtained through the inherited platformBeanFactory. For tenant usage it first maps the
 * requested tenant to an associated org. When that org sits on the caller's site, the platform
 * admin client is queried with the org's platform org. When it sits on another site, VCloudService
 * resolves the storage tenant id through that site's API URL first. Where no association or alias
 * is found, it returns a CommonUsage built with only TENANT scope rather than raising an error.
 */
package com.vmware.voss.resource.admin;

import com.vmware.voss.annotation.PreAuthAnyAdmin;
import com.vmware.voss.annotation.PreAuthTenantAdmin;
import com.vmware.voss.annotation.PreAuthTenantUser;
import com.vmware.voss.client.AdminClient;
import com.vmware.voss.error.NotImplementedException;
import com.vmware.voss.model.AssociatedOrg;
import com.vmware.voss.model.CommonUsage;
import com.vmware.voss.model.Tenant;
import com.vmware.voss.model.TenantUser;
import com.vmware.voss.model.TrafficUsage;
import com.vmware.voss.model.UsageScope;
import com.vmware.voss.model.UsageSummary;
import com.vmware.voss.resource.CoreResourceBase;
import com.vmware.voss.service.AssociatedOrgService;
import com.vmware.voss.service.PlatformService;
import com.vmware.voss.service.UsageService;
import com.vmware.voss.service.VCloudService;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@Tag(name = "Billing and Usage")
@RestController
public class UsageResource extends CoreResourceBase {

    /**
     * Source of the per-user grouped usage behind the top-user endpoint.
     */
    @Autowired
    private UsageService usageService;

    /**
     * Supplies the associated orgs that getTenantUsage searches.
     */
    @Autowired
    private AssociatedOrgService associationService;

    /**
     * Resolves org alias info on other sites when the associated org is not on the caller's site.
     */
    @Autowired
    private VCloudService vCloudService;

    @Operation(operationId = "get_tenant_usage")
    @PreAuthAnyAdmin
    @GetMapping(path = "/tenants/{tenantId}/usage",
            produces = MediaType.APPLICATION_JSON_VALUE)
    public CommonUsage getTenantUsage(
            @Parameter(description = "${api_param.tenantId}")
                @PathVariable("tenantId") String tenantId) {
        // Tenant admins search only their own tenant's associations, while any other admin
        // searches under the path tenantId. Example: a tenant admin of t1 who asks for t2 searches
        // t1's associated orgs for org id t2.
        String tenantContext = (getCurrentUser().getRole() == TenantUser.Role.TENANT_ADMIN) ?
                getCurrentUser().getTenant().getId() : tenantId;
        // Takes the first association whose org id equals the path tenantId and whose platform org
        // is non-blank; any later matches are ignored.
        Optional<AssociatedOrg> associatedOrg = associationService.getAssociatedOrgs(tenantContext).stream()
                .filter(org -> StringUtils.equals(tenantId, org.getOrgId())
                        && StringUtils.isNotBlank(org.getPlatformOrg()))
                .findFirst();
        // No matching association yields a TENANT-scoped CommonUsage instead of an error.
        if (!associatedOrg.isPresent()) {
            return new CommonUsage(UsageScope.TENANT);
        }
        // When the org is on the caller's site, its platform org is passed directly to the admin
        // client as the storage tenant to report on.
        if (StringUtils.equals(getCurrentUser().getSite().getId(),
                associatedOrg.get().getSiteId())) {
            return platformBeanFactory.getPlatformBean(AdminClient.class)
                    .getStorageTenantUsage(associatedOrg.get().getPlatformOrg());
        }
        // For an org on another site, alias info is looked up with that site's API URL and the org
        // id. An empty result falls back to the TENANT-scoped CommonUsage.
        Optional<String> storageTenantId = vCloudService.getOrgAliasInfo(
                associatedOrg.get().getSiteApiUrl(),
                associatedOrg.get().getOrgId());
        return storageTenantId.isPresent()
                ? platformBeanFactory.getPlatformBean(AdminClient.class)
                .getStorageTenantUsage(storageTenantId.get())
                : new CommonUsage(UsageScope.TENANT);
    }

    @Operation(operationId = "get_user_usage")
    @PreAuthTenantUser
    @GetMapping(path = "/tenants/{tenantId}/users/{userName}/usage",
            produces = MediaType.APPLICATION_JSON_VALUE)
    public CommonUsage getTenantUserUsage(
            @Parameter(description = "${api_param.tenantId}")
                @PathVariable("tenantId") String tenantId,
            @Parameter(description = "${api_param.userName}")
                @PathVariable("userName") String userName) {
        // Builds a tenant user from the path tenant id and user name and asks the platform service
        // for that user's usage.
        return platformBeanFactory.getPlatformBean(PlatformService.class)
                .getUserUsage(TenantUser.fromTenantAndName(Tenant.fromId(tenantId), userName));
    }

    @Operation(operationId = "get_top_user_usage")
    @PreAuthTenantAdmin
    @GetMapping(path = "/tenants/{tenantId}/top-user-usage",
        produces = MediaType.APPLICATION_JSON_VALUE)
    public UsageSummary getTopTenantUserUsage(
        @Parameter(description = "${api_param.tenantId}")
            @PathVariable("tenantId") String tenantId,
        @Parameter(description = "${api_param.topN}")
            @RequestParam(value = "limit", defaultValue = "3") int limit) {
        // Returns usage grouped by user, capped by limit, which defaults to 3 when the parameter
        // is absent.
        return this.usageService.getUsageGroupByUser(limit);
    }

    @Operation(operationId = "get_tenant_traffic", hidden = true)
    @PreAuthAnyAdmin
    @GetMapping(path = "/tenants/{tenantId}/traffic",
            produces = MediaType.APPLICATION_JSON_VALUE)
    public TrafficUsage getTenantTraffic(
            @Parameter(description = "${api_param.tenantId}")
                @PathVariable("tenantId") String tenantId,
            @Parameter(description = "${api_param.start-date}")
                @RequestParam("start-date") String startDate,
            @Parameter(description = "${api_param.end-date}")
                @RequestParam("end-date") String endDate) {

        // start-date and end-date are passed as raw strings to the platform admin client, with no
        // parsing or validation in this method.
        return platformBeanFactory.getPlatformBean(AdminClient.class)
                .getTenantTraffic(tenantId, startDate, endDate);
    }

    @Operation(operationId = "get_user_traffic", hidden = true)
    @PreAuthTenantUser
    @GetMapping(path = "/tenants/{tenantId}/users/{userName}/traffic",
            produces = MediaType.APPLICATION_JSON_VALUE)
    public TrafficUsage getTenantUserTraffic(@Parameter(description = "${api_param.tenantId}")
                                                 @PathVariable("tenantId") String tenantId,
                                             @Parameter(description = "${api_param.userName}")
                                                 @PathVariable("userName") String userName) {

        throw new NotImplementedException();
    }

    @Operation(operationId = "get_tenant_request_rate", hidden = true)
    @PreAuthAnyAdmin
    @GetMapping(path = "/tenants/{tenantId}/request-rate",
            produces = MediaType.APPLICATION_JSON_VALUE)
    public TrafficUsage getTenantRequestRate(@Parameter(description = "${api_param.tenantId}")
                                                 @PathVariable("tenantId") String tenantId,
                                             @Parameter(description = "${api_param.start-date}")
                                                 @RequestParam("start-date") String startDate,
                                             @Parameter(description = "${api_param.end-date}")
                                                 @RequestParam("end-date") String endDate) {

        throw new NotImplementedException();
    }

    @Operation(operationId = "get_user_request_rate", hidden = true)
    @PreAuthTenantUser
    @GetMapping(path = "/tenants/{tenantId}/users/{userName}/request-rate",
            produces = MediaType.APPLICATION_JSON_VALUE)
    public TrafficUsage getTenantUserRequestRate(@Parameter(description = "${api_param.tenantId}")
                                                 @PathVariable("tenantId") String tenantId,
                                             @Parameter(description = "${api_param.userName}")
                                                 @PathVariable("userName") String userName,
                                             @Parameter(description = "${api_param.start-date}")
                                                 @RequestParam("start-date") String startDate,
                                             @Parameter(description = "${api_param.end-date}")
                                                 @RequestParam("end-date") String endDate) {

        throw new NotImplementedException();
    }
}
