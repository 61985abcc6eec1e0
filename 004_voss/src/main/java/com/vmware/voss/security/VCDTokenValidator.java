package com.vmware.voss.security;

import com.vmware.voss.PlatformType;
import com.vmware.voss.client.AdminClient;
import com.vmware.voss.client.model.VCDSessionAware;
import com.vmware.voss.client.model.vcloud.VCloudException;
import com.vmware.voss.config.ContextHolder;
import com.vmware.voss.config.OssCaches;
import com.vmware.voss.error.ForbiddenException;
import com.vmware.voss.error.ServiceUnavailableException;
import com.vmware.voss.factory.PlatformBeanFactory;
import com.vmware.voss.model.AssociatedOrg;
import com.vmware.voss.model.AuthContext;
import com.vmware.voss.model.IdentitySource;
import com.vmware.voss.model.Tenant;
import com.vmware.voss.model.TenantUser;
import com.vmware.voss.model.internal.StorageTenant;
import com.vmware.voss.model.internal.StorageUser;
import com.vmware.voss.service.PlatformService;
import com.vmware.voss.service.VCloudService;

import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.http.HttpStatus;
import org.springframework.security.authentication.AuthenticationServiceException;
import org.springframework.stereotype.Service;

/**
 * Provides vCloud Token verification and user validation.
 * During the request processing, the vCloud Token is verified and the User object gets populated.
 * This User object is cached to avoid metadata retrieval from the vCloud Director.
 */
@Service
public class VCDTokenValidator {

    private static final Logger logger = LoggerFactory.getLogger(VCDTokenValidator.class);

    @Autowired
    VCloudService vcloudService;

    @Autowired
    PlatformService platformService;

    @Autowired
    PlatformBeanFactory platformBeanFactory;

    /**
     * Captures the local IDs before a multisite switch replaces the tenant and user ID, so later
     * steps can still refer to the local site.
     */
    private void populateLocalSiteProps(final TenantUser user) {
        user.setLocalTenantId(user.getTenant().getId()); // keep the local tenant ID
        user.withLocalUserId(user.getId()); // keep the local user ID
        user.withLocalUsername(user.getName());
    }

    /**
     * PoseAs User
     * Here, the key is the combination vCloudToken/userContext/tenantContext/multisiteTenantId/authContext
     * as it is a distinct request so no need to set any remote specific properties
     */
    @Cacheable(cacheNames = "vcloudTokenCache",
               key = "#vCloudToken + '/' + #userContext + '/' + #tenantContext + '/' + #multisiteTenantId + '/' + #authContext")
    public TenantUser getPoseAsUser(final VCDSessionAware session,
                                    final String vCloudToken,
                                    final String tenantContext,
                                    final String authContext) {
        TenantUser user = vcloudService.
                getPoseAsUser(session, tenantContext, new AuthContext(null, vCloudToken,
                        authContext, tenantContext));
        // For pose-as user, we don't need to worry about the remote user/tenant, but the local user/tenant of the provider will still be vCD UUID id
        user.withTenantContext(tenantContext);
        // Pose-as skips populateLocalSiteProps, so localTenantId is not set here; only the local
        // user ID and name are copied.
        user.withLocalUserId(user.getId());
        user.withLocalUsername(user.getName());
        setStorageIdsForPoseAsUser(user);
        return user;
    }

    /**
     * The cache key combines vCloudToken/userContext/tenantContext/multisiteTenantId/authContext.
     * The VCDTokenValidator gets the session and user object, then populates the storage tenant/user IDs and overrides the tenant object in User.
     * The authenticated Provider Administrator uses the combination of userContext and tenantContext to access any tenant's data.
     * For the Tenant Administrator, the userContext is ignored as multisiteTenantId/tenantContext decides the remote/local site access.
     */
    @Cacheable(cacheNames = "vcloudTokenCache",
               key = "#vCloudToken + '/' + #userContext + '/' + #tenantContext + '/' + #multisiteTenantId + '/' + #authContext")
    public TenantUser getUserByToken(final String vCloudToken,
                                     final String userContext,
                                     final String tenantContext,
                                     final String multisiteTenantId,
                                     final String authContext) {
        TenantUser user = getUserByToken(vCloudToken, authContext);

        // Order matters: local props are copied and storage IDs computed against the local tenant
        // before the switch methods may overwrite tenant, ID and storage tenant.
        populateLocalSiteProps(user);
        // For provider user, the user.tenant is the local one that logged in with
        // set X-VMWARE-VCLOUD-TENANT-CONTEXT as the tenantContext
        user.withTenantContext(tenantContext);
        setStorageIds(user);
        // handle local/multisite switch
        if (StringUtils.isBlank(multisiteTenantId)) {
            // 1. null is the local site call, could be multiple tenant access
            // 2. TenantContext does not mean a multisite call
            switchToLocalSiteRegionalTenantUser(user, userContext, tenantContext);
        } else {
            // 3. not null multisiteTenantId is a remote call, evict the remote tenant metadata
            OssCaches.getInstance().removeRemoteTenantMetadataCache(multisiteTenantId);

            // 4. remote site call
            switchToMultiSiteTenantUser(user, userContext, tenantContext, multisiteTenantId);
        }

        // Through the Spring proxy the returned user is cached under the composite key, so the
        // switches above run once per token and context combination until evicted.
        return user;
    }

    private TenantUser getUserByToken(final String vCloudToken, final String authContext) {
        TenantUser user;
        try {
            // A token containing "@" is read as "username:password"; the split is limited to two
            // parts so a password containing colons stays whole.
            if (vCloudToken.contains("@")) {
                // authenticating with username and password
                String[] usrAndPwd = vCloudToken.split(":", 2);
                user = vcloudService.login(usrAndPwd[0].trim(), usrAndPwd[1].trim());
            } else {
                user = vcloudService.getUserByToken(new AuthContext(null, vCloudToken, authContext, null));
            }
            user.setSourceType(IdentitySource.VCLOUD_TOKEN);
            setAssociatedLocations(user);
        } catch (VCloudException ex) {
            // Only a 401 from vCloud maps to the token error code; any other VCloudException
            // propagates unchanged.
            if (ex.getStatusCode() == HttpStatus.UNAUTHORIZED) {
                throw new AuthenticationServiceException("MISSING_OR_INSUFFICIENT_TOKEN", ex);
            }
            throw ex;
        }
        return user;
    }

    /**
     * Associated orgs end up holding only non-local orgs; a null or empty result leaves the user's
     * list untouched.
     */
    private void setAssociatedLocations(TenantUser user) {
        final List<AssociatedOrg> locations = vcloudService.getAssociatedOrgs(user.getAuthContext());
        if (!CollectionUtils.isEmpty(locations)) {
            locations.removeIf(AssociatedOrg::isLocal); // Remove local org
            user.setAssociatedOrgs(locations);
        }
    }

    private void switchToLocalSiteRegionalTenantUser(final TenantUser user,
                                                     final String userContext,
                                                     final String tenantContext) {
        // No switch when the context is absent or names the user's own tenant. Any other context
        // must name one of the user's associated orgs, else ForbiddenException before any field
        // changes.
        if (StringUtils.isBlank(tenantContext) || tenantContext.equals(user.getTenant().getId())) {
            // cases would be:
            // 0. for an authenticated platform Admin, if the tenantContext is blank, it will become a tenantId for
            //    the localTenantId for getting resources like the volume
            // 1. A provider user without X-VMWARE-VCLOUD-TENANT-CONTEXT, tenant points to itself
            // 2. A tenant user without X-VMWARE-VCLOUD-TENANT-CONTEXT, tenant points to itself
            // 3. A tenant user with X-VMWARE-VCLOUD-TENANT-CONTEXT pointing to itself
            return;
        }

        // tenantContext is different from the local user, so do the validation
        // Provider user with X-VMWARE-VCLOUD-TENANT-CONTEXT, tenant points to other tenants
        final AssociatedOrg remoteOrg = user.getAssociatedOrgs().stream()
                .filter(org -> tenantContext.equals(org.getOrgId()))
                .findAny()
                .orElseThrow(() -> new ForbiddenException("ERROR_REQUEST_TENANT_IS_NOT_ASSOCIATED",
                        tenantContext, user.getTenant().getId()));

        // Rejects orgs that are not accessible or run on a different storage platform before any
        // user field is changed.
        remoteOrgExceptionHandling(remoteOrg);

        // set remoteTenant related properties
        // Tenant Context does not mean a multisite call
        user.setRemote(false); // set remote to false to leverage the local tenantId
        // The user stays local: only the storage tenant moves to the associated org, while tenant
        // and localTenantId remain the logged-in tenant.
        user.setStorageTenantId(remoteOrg.getPlatformOrg());
        user.setLocalTenantId(user.getTenant().getId());
        // Validates the new storage tenant; on Amazon this may also rewrite the tenant ID.
        setRemoteUserAvailability(user);
    }

    private void switchToMultiSiteTenantUser(final TenantUser user,
                                             final String userContext,
                                             final String tenantContext,
                                             final String multiSiteTenantId) {
        // tenant ID is the local tenantId for consistent comparison
        // prefer multite over the redundant X-VMWARE-VCLOUD-TENANT-CONTEXT
        final String remoteTenantId = StringUtils.isBlank(multiSiteTenantId) ? tenantContext : multiSiteTenantId;
        // A local regional request leaves the user unchanged. Example: tenant context and
        // multisite both T1 with user tenant T1 returns here; multisite T2 with no tenant context
        // continues.
        if (StringUtils.isBlank(remoteTenantId) ||
                // when both multisiteTenantId and tenantContext are provided, the multisite tenant could be pointing the local tenant
                (StringUtils.equals(tenantContext, multiSiteTenantId) &&
                        remoteTenantId.equals(user.getTenant().getId()))) {
            return; // local site regional VOSS tenant request
        }

        // Remote means the multisite ID differs from the tenant context, ignoring case: context T1
        // with multisite T2 is remote, both T2 is not.
        if(isRemote(tenantContext, multiSiteTenantId)) {
            user.setRemote(true);
        } else {
            user.setRemote(false);
        }

        // only a user acting as itself is switched to the remote tenant
        if(StringUtils.equals(userContext, user.getId())) {
            // Inside this branch userContext equals the user ID, so the filter always matches on
            // the multisite ID.
            final AssociatedOrg remoteOrg = user.getAssociatedOrgs().stream()
                    .filter(org -> StringUtils.equals(userContext, user.getId()) ? StringUtils.equals(multiSiteTenantId, org.getOrgId()) : StringUtils.equals(tenantContext, org.getOrgId()))
                    .findAny()
                    .orElseThrow(() -> new ForbiddenException("ERROR_REQUEST_TENANT_IS_NOT_ASSOCIATED",
                            remoteTenantId, user.getTenant().getId()));

            remoteOrgExceptionHandling(remoteOrg);

            // set remoteTenant related properties
            user.setStorageTenantId(remoteOrg.getPlatformOrg());
            user.setLocalTenantId(user.getTenant().getId()); // from the token or X-VMWARE-VCLOUD-TENANT-CONTEXT
            // user already has the localTenantId and sessionToken from the vcloud token
            final Tenant tenant = new Tenant(remoteTenantId, Tenant.TenantSource.VCD);
            // The tenant is replaced by the remote org, named from the associated org list; the
            // local tenant survives only in localTenantId.
            tenant.setName(user.getAssociatedOrgName(remoteTenantId));
            user.setTenant(tenant);
            // set the remote site API
            user.getTenant().setSiteId(remoteOrg.getSiteApiUrl());
            // Remote: look up the user's ID on the remote site. Otherwise the ID is set from
            // userContext, which equals the current ID here.
            if (isRemote(tenantContext, multiSiteTenantId)) {
                // the multisite tenant differs from the tenant context, so fetch the remote user ID
                user.setId(platformService.getRemoteUserId(user, remoteTenantId));
            } else {
                user.setId(userContext);
            }
            setRemoteUserAvailability(user);
        }
    }

    private boolean isRemote(String tenantContext, String multiSiteTenantId) {
        return !StringUtils.isBlank(multiSiteTenantId) && !StringUtils.equalsIgnoreCase(tenantContext, multiSiteTenantId);
    }

    /**
     * Inaccessible orgs fail as not onboarded when no platform type is known, else as disabled;
     * accessible orgs must still match this site's platform type.
     */
    private void remoteOrgExceptionHandling(final AssociatedOrg remoteOrg) {
        // do not allot remote access for multisite tenant if it not yet onboarded
        if(!remoteOrg.isAccessible()) {
            if(remoteOrg.getPlatformType() == null) {
                throw new ForbiddenException("ERROR_MULTISITE_TENANT_NOT_ONBOARD", "remote", remoteOrg.getOrgId(), remoteOrg.getSiteApiUrl(), PlatformType.AMAZON);
            } else {
                throw new ForbiddenException("ERROR_MULTISITE_TENANT_DISABLED", "remote", remoteOrg.getOrgId(), remoteOrg.getSiteApiUrl(), ContextHolder.getPlatformName());
            }
        }
        // A null platform type always fails here.
        if(remoteOrg.getPlatformType() == null || ContextHolder.getPlatformType() != remoteOrg.getPlatformType()) {
            throw new ForbiddenException("ERROR_MULTISITE_PLATFORM_MISMATCH",
                    ContextHolder.getPlatformName(),
                    remoteOrg.getPlatformType());
        }
    }

    /**
     * The storage tenant must already be set; it is validated first so populateUser only runs
     * against an existing, active tenant.
     */
    private void setRemoteUserAvailability(final TenantUser user) {
        // remote storage tenant is overridden by a different storage tenant, do the validation
        final String remoteStorageTenantId = user.getStorageTenantId();
        validateRemoteTenant(remoteStorageTenantId);
        populateUser(user, remoteStorageTenantId);
    }

    private void populateUser(final TenantUser user,
                              final String remoteStorageTenantId) {
        String localTenantId = user.getLocalTenantId();
        // When skipUserValidation is false, the user is marked active but not on storage and no
        // storage lookup is made; only when it is true is the storage user fetched.
        boolean skipUserValidation = platformService.skipUserValidation(remoteStorageTenantId, localTenantId);
        // On Amazon the tenant ID becomes the local tenant when skipUserValidation is true, else
        // the remote storage tenant.
        if (PlatformType.AMAZON == ContextHolder.getPlatformType()) {
            user.getTenant().setId(skipUserValidation ? localTenantId : remoteStorageTenantId);
        }
        if (!skipUserValidation) {
            user.setActive(true);
            user.setExistedOnStorage(false);
            if (logger.isDebugEnabled()) {
                logger.debug("The remote storage tenant {} of user {} is different from local tenant {} in the storage platform",
                       remoteStorageTenantId, user.getUsername(), localTenantId);
            }
            return;
        }
        final StorageUser u = platformBeanFactory.getPlatformBean(AdminClient.class)
                .getUser(remoteStorageTenantId, platformService.getUsername(user.getId(), user.getName()));
        // A missing storage user leaves the request authenticated but marks the user inactive and
        // not on storage.
        if (u != null) {
            user.setActive(u.isActive());
        } else {
            // user is not found on the storage
            user.setExistedOnStorage(false);
            user.setActive(false);
            logger.debug("The storage user {} | {} is not found in the storage platform",
                    user.getUsername(), remoteStorageTenantId);
        }
    }

    /**
     * Every failure here, including the ForbiddenException for an inactive tenant, leaves as
     * ServiceUnavailableException wrapping the original.
     */
    private void validateRemoteTenant(final String remoteStorageTenantId) {
        try {
            final StorageTenant remoteTenant = platformBeanFactory.getPlatformBean(AdminClient.class)
                    .getTenant(remoteStorageTenantId);
            if (remoteTenant == null) {
                throw new ServiceUnavailableException("ERROR_UNKNOWN_REMOTE_STORAGE_TENANT", remoteStorageTenantId);
            } else if (!Boolean.parseBoolean(remoteTenant.getActive())) {
                throw new ForbiddenException("ERROR_OBJECT_STORAGE_FOR_TENANT_NOT_ENABLED", remoteStorageTenantId);
            }
        } catch(Exception e) {
            throw new ServiceUnavailableException(e, "ERROR_UNKNOWN_REMOTE_STORAGE_TENANT", remoteStorageTenantId);
        }
    }

    private void setStorageIds(final TenantUser user) {
        // Provider admins get no storage IDs here.
        if (TenantUser.Role.PROVIDER_ADMIN == user.getRole()) {
            logger.debug("Skip setting storage side IDs for Provider Administrator.");
            return;
        }
        // for a local site tenant
        user.setStorageTenantId(platformService.getStorageTenantId(user.getTenant()));
        user.setStorageUserId(platformService.getStorageUserId(user));
        user.setStorageCanonicalId(platformService.getCanonicalUserId(user.getTenant().getId(), user.getName(), false));
    }

    private void setStorageIdsForPoseAsUser(final TenantUser user) {
        // Pose-as users are created on storage as tenant admins if absent, and take the IDs the
        // storage platform returns.
        StorageUser storageUser = platformBeanFactory.getPlatformBean(AdminClient.class)
                .getOrCreateUser(platformService.getStorageTenantId(user.getTenant()),
                                 platformService.getStorageUserId(user),
                                 TenantUser.Role.TENANT_ADMIN);
        user.setStorageTenantId(storageUser.getPlatformTenantId());
        user.setStorageUserId(storageUser.getPlatformUserId());
        user.setStorageCanonicalId(platformService.getCanonicalUserId(user.getTenant().getId(), user.getName(), false));
    }
}
