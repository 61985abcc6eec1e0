/*
 * Contract for reading rights with paging and the built-in roles, and for replacing the rights of
 * a built-in role. It also assigns subordinate roles to a user, maps right codes to capability
 * flags, and resolves a user's application role from a role name and groups.
 */
package com.vmware.voss.service;

import com.vmware.voss.constant.BuiltInRole;
import com.vmware.voss.model.Page;
import com.vmware.voss.model.RightRecord;
import com.vmware.voss.model.TenantUser;
import com.vmware.voss.param.PageOptions;

import java.util.List;
import java.util.Map;

public interface RoleService {

    Page<RightRecord> getRights(PageOptions options);
    List<BuiltInRole> getBuiltInRoles();
    BuiltInRole getBuiltInRole(TenantUser.Role role);
    BuiltInRole updateBuiltInRole(TenantUser.Role role, List<String> rights);

    List<BuiltInRole.SubordinateRole> getAllSubordinateRoles();
    List<BuiltInRole.SubordinateRole> getUserSubordinateRoles(TenantUser.Role role, String groupId);
    TenantUser updateSubordinateRole(String userId, List<BuiltInRole.SubordinateRole> roleAssignments);

    Map<TenantUser.UserCapability, Boolean> getCapabilities(List<String> rightCode);
    TenantUser.Role getUserApplicationRole(String role, List<String> groups);

    boolean isRoleDeferToIdP(TenantUser tenantUser);
}
