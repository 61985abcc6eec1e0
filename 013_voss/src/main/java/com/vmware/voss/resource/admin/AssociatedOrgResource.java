/*
 * Lists tenant associations through two endpoints that share AssociatedOrgService but call
 * different overloads of getAssociatedOrgs. The paged endpoint passes no tenant id, so the service
 * picks the tenant itself. The other takes an explicit tenant id from the path and returns the
 * whole list without paging. The two endpoints also carry different guard annotations:
 * @PreAuthTenantUser on the first and @PreAuthProviderAdmin on the second.
 */
package com.vmware.voss.resource.admin;

import com.vmware.voss.annotation.PreAuthProviderAdmin;
import com.vmware.voss.annotation.PreAuthTenantUser;
import com.vmware.voss.model.AssociatedOrg;
import com.vmware.voss.model.Page;
import com.vmware.voss.param.PageOptions;
import com.vmware.voss.resource.CoreResourceBase;
import com.vmware.voss.service.AssociatedOrgService;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@Tag(name = "Tenant Management")
@RestController
public class AssociatedOrgResource extends CoreResourceBase {

    @Autowired
    private AssociatedOrgService associatedOrgService;

    /**
     * accessible-only defaults to false, so leaving it out asks for all associations rather than
     * only the accessible ones.
     */
    @Operation(operationId = "list_current_associated_tenants",
            description = "Get associated tenants for current user's tenant")
    @PreAuthTenantUser
    @GetMapping(path = "/associated-tenants", produces = MediaType.APPLICATION_JSON_VALUE)
    public Page<AssociatedOrg> getAssociatedOrgs(@Parameter(description = "${api_param.accessible}")
                                                 @RequestParam(value = "accessible-only", required = false,
                                                         defaultValue = "false") boolean onlyAccessible,
                                                 @Parameter(description = "${api_param.offset}")
                                                 @RequestParam(value = "offset", required = false) Long offset,
                                                 @Parameter(description = "${api_param.limit}")
                                                 @RequestParam(value = "limit", required = false) Long limit) {
        // Handlers elsewhere run their paging values through getOffset and getLimit, but here
        // offset and limit go into PageOptions exactly as received. That includes null when the
        // client omits them, so any defaulting happens inside PageOptions or the service.
        return associatedOrgService.getAssociatedOrgs(new PageOptions(offset, limit), onlyAccessible);
    }

    @Operation(operationId = "list_associated_tenants",
            description = "Get associated tenants for specific tenant")
    @PreAuthProviderAdmin
    @GetMapping(path = "/tenants/{tenantId}/associations", produces = MediaType.APPLICATION_JSON_VALUE)
    public List<AssociatedOrg> getTenantAssociations(@Parameter(description = "${api_param.tenantId}")
                                                     @PathVariable("tenantId") String tenantId) {
        // The result is a plain List, so no offset or limit applies to this endpoint.
        return associatedOrgService.getAssociatedOrgs(tenantId);

    }
}
