/*
 * Lists organizations associated with a tenant through the vCloud service. The paged variant uses
 * the current token and can keep only accessible orgs. For a user posing as another it keeps only
 * local ones. It then pages the filtered list, with the filtered size as the total. The tenant-id
 * variants require the tenant to exist and not be deleted, then query with a new auth context
 * carrying that tenant's name and id.
 */
package com.vmware.voss.service.impl;

import com.vmware.voss.data.model.TenantInfo;
import com.vmware.voss.data.repository.TenantInfoRepository;
import com.vmware.voss.error.NotFoundException;
import com.vmware.voss.model.AssociatedOrg;
import com.vmware.voss.model.AuthContext;
import com.vmware.voss.model.Page;
import com.vmware.voss.param.PageBuilder;
import com.vmware.voss.param.PageOptions;
import com.vmware.voss.service.AssociatedOrgService;
import com.vmware.voss.service.ServiceBase;
import com.vmware.voss.service.VCloudService;

import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class AssociatedOrgServiceImpl extends ServiceBase implements AssociatedOrgService {

    @Autowired
    VCloudService vCloudService;

    @Autowired
    TenantInfoRepository tenantInfoRepository;

    @Override
    public Page<AssociatedOrg> getAssociatedOrgs(PageOptions pageOptions, boolean onlyAccessible) {
        List<AssociatedOrg> associatedOrgs = vCloudService.getAssociatedOrgs(getToken());

        if (onlyAccessible) {
            associatedOrgs = associatedOrgs.stream()
                    .filter(AssociatedOrg::isAccessible).collect(Collectors.toList());
        }
        // Both filters apply one after the other when both conditions hold.
        if (getCurrentUser().isPoseAsUser()) {
            associatedOrgs = associatedOrgs.stream().filter(AssociatedOrg::isLocal)
                    .collect(Collectors.toList());
        }
        // The total is the count after filtering, taken from the whole list rather than from the
        // requested page.
        return new PageBuilder<>(associatedOrgs, pageOptions.getOffset(), pageOptions.getLimit(), false)
                .total(Long.valueOf(associatedOrgs.size())).build();
    }

    @Override
    public List<AssociatedOrg> getAssociatedOrgs(String tenantId) {
        return getAssociatedOrgs(tenantId, getToken());
    }

    @Override
    public List<AssociatedOrg> getAssociatedOrgs(String tenantId, AuthContext authContext) {
        TenantInfo tenantInfo = tenantInfoRepository.findOneByIdAndDeletedFalse(tenantId)
                .orElseThrow(() -> new NotFoundException("TENANT_NOT_FOUND", tenantId));
        // Keeps the caller's session id and token but swaps in the target tenant's name and id.
        // Because this is a new object, the passed-in context is left unchanged.
        AuthContext postAsAuthContext = new AuthContext(
                authContext.sessionId, authContext.sessionToken, tenantInfo.getName(), tenantId);
        return vCloudService.getAssociatedOrgs(postAsAuthContext);
    }

}
