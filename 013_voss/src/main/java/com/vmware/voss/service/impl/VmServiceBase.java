/*
 * Base for services that act for the session user. It picks the vSphere or vCloud endpoint service
 * from the user's identity source and resolves the current site ID. getCurrentSiteId uses the
 * user's site and falls back to the vCloud admin client's site. isLocalSite compares against that
 * ID. postMetadataToUpdateTenant uses isLocalSite to decide whether to post alias metadata.
 */
package com.vmware.voss.service.impl;

import com.vmware.voss.client.impl.VCloudAdminClient;
import com.vmware.voss.client.model.vcloud.IdHelper;
import com.vmware.voss.model.IdentitySource;
import com.vmware.voss.model.Site;
import com.vmware.voss.model.TenantUser;
import com.vmware.voss.service.EndpointService;
import com.vmware.voss.service.ServiceBase;
import com.vmware.voss.service.VCloudService;
import com.vmware.voss.service.VSphereService;

import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class VmServiceBase extends ServiceBase {
    private static final Logger logger = LoggerFactory.getLogger(VmServiceBase.class);

    @Autowired
    protected VCloudService vCloudService;
    @Autowired
    private VSphereService vSphereService;
    @Autowired
    protected VCloudAdminClient vCloudAdminClient;

    /**
     * Gets the corresponding endpoint service for the current session user.
     * Note: For unauthenticated OSE API call, will always get {@link VCloudService} as the worker of the given endpoint.
     *
     * @return the endpoint service.
     */
    protected EndpointService getEndpointService() {
        TenantUser currentUser = super.getCurrentUser();
        // A missing user is treated as a vCloud token user, which is where the unauthenticated
        // case in the Javadoc comes from.
        IdentitySource type = currentUser == null ? IdentitySource.VCLOUD_TOKEN : currentUser.getSourceType();
        // Every identity source other than VSPHERE_TOKEN falls through to the vCloud service.
        return switch (type) {
            case VSPHERE_TOKEN -> vSphereService;
            default -> vCloudService;
        };
    }

    @Override
    protected String getCurrentSiteId() {
        // A null user, a user without a site, or a site with a null ID all fall back to asking the
        // vCloud admin client.
        return Optional.ofNullable(getCurrentUser())
                .map(TenantUser::getSite)
                .map(Site::getId)
                .orElseGet(this::getVcdSiteId);
    }

    /**
     * Gets the local site ID.
     *
     * @return local site ID.
     */
    protected String getVcdSiteId() {
        // The admin site's id is passed through IdHelper.getIdFromUrn before being returned.
        return IdHelper.getIdFromUrn(vCloudAdminClient.getSite().id);
    }

    protected void postMetadataToUpdateTenant(String platform, String siteId, String tenantId, String storageTenantId) {
        // Defaults isTransitingAlias to false.
        postMetadataToUpdateTenant(platform, siteId, tenantId, storageTenantId, false);
    }

    protected void postMetadataToUpdateTenant(String platform, String siteId, String tenantId, String storageTenantId, boolean isTransitingAlias) {
        logger.debug("The tenant {} metadata will sync to site {} for {}|{}. The option isTransitingAlias is {}.", tenantId, siteId, platform, storageTenantId, isTransitingAlias);

        // For a site that is not local, no metadata is posted. Only the two debug lines are
        // logged.
        if (isLocalSite(siteId)) {
            vCloudAdminClient.postAliasMetadata(platform, tenantId, storageTenantId, isTransitingAlias);
        }

        logger.debug("Finish metadata sync.");
    }

    protected boolean isLocalSite(String tenantSiteId) {
        // Null, empty or whitespace IDs count as local. With a current site of "s1", "s1" and " "
        // give true, while "s2" gives false.
        return StringUtils.isBlank(tenantSiteId) || StringUtils.equals(tenantSiteId, getCurrentSiteId());
    }
}
