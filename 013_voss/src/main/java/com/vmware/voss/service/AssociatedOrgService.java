/*
 * Lists associated organizations, either paged for the current caller with optional accessibility
 * filtering, or whole for a tenant id, optionally under an explicit auth context.
 */
package com.vmware.voss.service;

import com.vmware.voss.model.AssociatedOrg;
import com.vmware.voss.model.AuthContext;
import com.vmware.voss.model.Page;
import com.vmware.voss.param.PageOptions;

import java.util.List;

public interface AssociatedOrgService {

    Page<AssociatedOrg> getAssociatedOrgs(PageOptions pageOptions, boolean onlyAccessible);

    List<AssociatedOrg> getAssociatedOrgs(String tenantId);

    List<AssociatedOrg> getAssociatedOrgs(String tenantId, AuthContext authContext);

}
