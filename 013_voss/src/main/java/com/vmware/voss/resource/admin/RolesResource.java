package com.vmware.voss.resource.admin;

import com.vmware.voss.annotation.PreAuthProviderAdmin;
import com.vmware.voss.annotation.PreAuthTenantAdmin;
import com.vmware.voss.constant.BuiltInRole;
import com.vmware.voss.model.Page;
import com.vmware.voss.model.RightRecord;
import com.vmware.voss.model.TenantUser;
import com.vmware.voss.param.PageOptions;
import com.vmware.voss.resource.CoreResourceBase;
import com.vmware.voss.service.RoleService;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * A resource to manage the Rights and roles pertaining to the platform.
 */
@Tag(name = "Role Management")
@RestController
public class RolesResource extends CoreResourceBase {

    /**
     * The rights and role endpoints below are provider-admin only. The subordinate-role endpoints
     * need only a tenant admin.
     */
    @Autowired
    private RoleService roleService;

    /**
     * Lists the rights that are applicable.
     * @param offset  optional to specify the index to start from.
     * @param limit optional to specify the number of records to fetch in the page.
     * @param order optional sort order.
     * @param filter optional to filter the list of rights.
     * @return list of supported right records.
     */
    @Operation(operationId = "list_rights")
    @PreAuthProviderAdmin
    @GetMapping(path = "/rights", produces = MediaType.APPLICATION_JSON_VALUE)
    public Page<RightRecord> getRights(
            @Parameter(description = "${api_param.offset}") @RequestParam(value = "offset", required = false) Long offset,
            @Parameter(description = "${api_param.limit}") @RequestParam(value = "limit", required = false) Long limit,
            @Parameter(description = "${api_param.order}") @RequestParam(value = "order", required = false) String order,
            @RequestParam(value = "filter", defaultValue = "", required = false) String filter) {
        // order and filter pass through as given, and filter is "" when omitted. offset and limit
        // go through getOffset and getLimit from the base class first.
        return this.roleService.getRights(new PageOptions(getOffset(offset), getLimit(limit), order, filter, true));
    }

    /**
     * Lists the built in roles that are mapped according to the rights.
     * @return list of roles.
     */
    @Operation(operationId = "list_application_roles")
    @PreAuthProviderAdmin
    @GetMapping(path = "/roles", produces = MediaType.APPLICATION_JSON_VALUE)
    public List<BuiltInRole> getBuiltInRoles() {
        return this.roleService.getBuiltInRoles();
    }

    /**
     * Gets a built in role by its well known internal role name.
     * @param roleName one of the well known role names.
     * @return role with the role name and the list of rights mapped with that role.
     */
    @Operation(operationId = "get_application_role")
    @PreAuthProviderAdmin
    @GetMapping(path = "/roles/{roleName}", produces = MediaType.APPLICATION_JSON_VALUE)
    public BuiltInRole getBuiltInRole(
            @Parameter(description = "${api_param.roleName}") @PathVariable("roleName") TenantUser.Role roleName) {
        // roleName is bound to the TenantUser.Role enum. A name outside the enum fails conversion
        // before this method runs.
        return this.roleService.getBuiltInRole(roleName);
    }

    /**
     * Only Right that are Marked Mandatory cannot be changed. Updates the built in role
     * @return builtInRole with the role name and the modified list of rights.
     */
    @Operation(operationId = "update_application_role")
    @PreAuthProviderAdmin
    @PatchMapping(path = "/roles/{roleName}", produces = MediaType.APPLICATION_JSON_VALUE)
    public BuiltInRole updateBuiltInRole(
            @Parameter(description = "${api_param.roleName}") @PathVariable("roleName") TenantUser.Role roleName,
            @Parameter(description = "${api_param.builtInRole}") @RequestBody BuiltInRole builtInRole) {
        // A null body changes nothing and returns the role as it stands.
        if (builtInRole == null) {
            return getBuiltInRole(roleName);
        } else if (CollectionUtils.isEmpty(builtInRole.getRights())) {
            // A missing or empty rights list is sent as an empty list, never null, so the service
            // always receives a list.
            return this.roleService.updateBuiltInRole(roleName, Collections.emptyList());
        } else {
            // pass on only the non-mandatory rights
            List<String> additionalRights = builtInRole.getRights().stream()
                    .filter(right -> right.getCategory() != BuiltInRole.RightCategory.MANDATORY)
                    .map(BuiltInRole.RoleRight::getRightName)
                    .collect(Collectors.toList());
            return this.roleService.updateBuiltInRole(roleName, additionalRights);
        }
    }

    /**
     * Lists the subordinate roles used for tenant management.
     * @return list of supported subordinate roles.
     */
    @Operation(operationId = "list_subordinate_roles")
    @PreAuthTenantAdmin
    @GetMapping(path = "/subordinate-roles", produces = MediaType.APPLICATION_JSON_VALUE)
    public List<BuiltInRole.SubordinateRole> getSubordinateRoles() {
        return this.roleService.getAllSubordinateRoles();
    }
    /**
     * Updates a user's subordinate roles
     * @return user.
     */
    @Operation(operationId = "update_subordinate_role")
    @PreAuthTenantAdmin
    @PutMapping(path = "/users/{userName}", produces = MediaType.APPLICATION_JSON_VALUE)
    public TenantUser updateUserSubordinateRole(
            @Parameter(description = "${api_param.userName}") @PathVariable("userName") String username,
            @Parameter(description = "${api_param.subordinateRoles}") @RequestBody List<BuiltInRole.SubordinateRole> subordinateRoles) {
        // The path has no tenant segment, so the user is named only by userName. The body is the
        // list of subordinate roles to apply.
        return this.roleService.updateSubordinateRole(username, subordinateRoles);
    }
}
