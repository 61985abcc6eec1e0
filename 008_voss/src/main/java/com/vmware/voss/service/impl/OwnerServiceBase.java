/*
 * Works out the display names, and for local users the ids, shown for S3 owners and ACL entities
 * on the CLOUDIAN platform. Anonymous and bucket-logging ids get fixed names first. Other entities
 * are classed as local or foreign by comparing tenant ids taken from a user mapping, the entity or
 * the caller's context. Foreign names are wrapped with UserHelper's foreign-user prefix, and names
 * starting with vcd..system_ are rewrapped with the system-user prefix.
 */
package com.vmware.voss.service.impl;

import com.vmware.voss.PlatformType;
import com.vmware.voss.annotation.ConditionalOnPlatform;
import com.vmware.voss.converter.S3EntityConverter;
import com.vmware.voss.i18n.MessageBundle;
import com.vmware.voss.model.internal.AclBaseEntity;
import com.vmware.voss.model.internal.UserMapping;
import com.vmware.voss.model.s3.Owner;
import com.vmware.voss.service.OwnerService;
import com.vmware.voss.service.ServiceBase;
import com.vmware.voss.util.StringHelper;
import com.vmware.voss.util.UserHelper;

import javax.validation.constraints.NotNull;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

@Service
@ConditionalOnPlatform(platforms = PlatformType.CLOUDIAN, type = OwnerService.class)
public class OwnerServiceBase extends ServiceBase implements OwnerService {
    @Override
    public Owner formOwnerFromPO(String ownerId, String ownerName, String storageTenantId) {
        ownerName = getOwnerDisplayName(ownerId, ownerName, storageTenantId);
        return S3EntityConverter.toOwner(ownerId, ownerName);
    }

    @Override
    public void handleDisplayName(Owner owner) {
        // Treats the owner as local to this site, so its name goes through the full lookup in
        // getOwnerDisplayName.
        handleDisplayName(owner, false);
    }

    @Override
    public void handleDisplayName(Owner owner, boolean isRemoteSite) {
        if (isRemoteSite) {
            // For a remote site no lookup is made and the name is marked foreign.
            owner.setDisplayName(wrapWithoutMapping(owner.getDisplayName()));
        } else {
            // Passing a null storage tenant forces the user-mapping lookup at the end of
            // getOwnerDisplayName.
            owner.setDisplayName(getOwnerDisplayName(owner.getId(), owner.getDisplayName(), null));
        }
    }
    
    @Override
    public void fillEntityWithMapping(AclBaseEntity entity, UserMapping userMapping, String currentTenantId) {
        if ((entity == null) || filterReservedNames(entity)) {
            return;
        }

        if (userMapping != null) {
            handleWithUserMapping(entity, userMapping, currentTenantId);
        } else {
            // Without a mapping the id stands in for a blank display name; if both are blank, the
            // name is cleared.
            String rawDisplayName = StringUtils.isBlank(entity.getDisplayName()) ? entity.getId() :
                    entity.getDisplayName();
            if (StringUtils.isBlank(rawDisplayName)) {
                entity.setDisplayName(null);
                return;
            }

            entity.setDisplayName(wrapWithoutMapping(rawDisplayName));
        }
    }

    protected void handleWithUserMapping(AclBaseEntity entity, @NotNull UserMapping userMapping,
            String currentTenantId) {
        String username = userMapping.getUserName();
        // System users keep their name minus the pose-as prefix, wrapped with the system-user
        // prefix instead.
        if (username.startsWith("vcd..system_")) {
            username = UserHelper.wrapWithSystemUserPrefix(UserHelper.unwrapWithPoseAsPrefix(userMapping.getUserName()));
        }
        // Only a same-tenant mapping replaces the entity's id with the mapped user id; a foreign
        // entity keeps its id and just gets a prefixed name.
        if (userMapping.getTenantId().equals(currentTenantId)) {
            entity.setId(userMapping.getUserId());
            entity.setDisplayName(username);
        } else {
            entity.setDisplayName(UserHelper.wrapWithForeignUserPrefix(username));
        }
    }

    /**
     * If we are not able to figure out the user, treat it as from a site that is not sharing ids.
     *
     * @param rawDisplayName - name if granted to a user.
     */
    protected String wrapWithoutMapping(String rawDisplayName) {
        return UserHelper.wrapWithForeignUserPrefix(rawDisplayName);
    }

    private String getOwnerDisplayName(String ownerId, String ownerName, String storageTenantId) {
        Owner owner = new Owner(ownerId, ownerName);
        if (filterReservedNames(owner)) {
            return owner.getDisplayName();
        }

        // With no current user there is no tenant to compare against, so the raw name is returned.
        if (getCurrentUser() == null) {
            return ownerName;
        }

        // If id exists and is not a UUID.
        if (StringUtils.isNotBlank(ownerId) && !StringHelper.isUUID(ownerId)) {
            // No mapping lookup is made for such an id; the owner is shown as foreign.
            return wrapWithoutMapping(ownerName);
        }

        // If id not exist or is UUID.
        if (StringUtils.isNotBlank(ownerName) && ownerName.startsWith("vcd..system_")) {
            return UserHelper.wrapWithSystemUserPrefix(UserHelper.unwrapWithPoseAsPrefix(ownerName));
        }

        // A known storage tenant decides directly: one equal to the caller's gives the plain name,
        // and any other gives the foreign prefix.
        if (StringUtils.isNotBlank(storageTenantId)) {
            return storageTenantId.equals(getCurrentStorageTenant()) ?
                    ownerName : UserHelper.wrapWithForeignUserPrefix(ownerName);
        }

        UserMapping userMapping = getMappingByOwnerIdOrName(ownerId, ownerName);
        // A missing mapping counts as foreign, as does a mapping from another storage tenant.
        boolean isLocal = (userMapping != null) &&
                StringUtils.equals(userMapping.getStorageTenantId(), getCurrentStorageTenant());
        return  isLocal ? ownerName : UserHelper.wrapWithForeignUserPrefix(ownerName);
    }
    
    protected UserMapping getMappingByOwnerIdOrName(String ownerId, String ownerName) {
        return userExchangeService().getMappingByIdOrName(getCurrentTenantId(), ownerId, ownerName);
    }

    private boolean filterReservedNames(AclBaseEntity entity) {
        String ownerId = entity.getId();
        if (StringUtils.isNotBlank(ownerId)) {
            // Anonymous is checked before bucket logging, and a blank id skips both, so a name
            // alone never marks an entity as reserved.
            if (platformService.isAnonymousId(ownerId)) {
                entity.setDisplayName(MessageBundle.INSTANCE.get("ANONYMOUS"));
                return true;
            } else if (platformService.isBucketLoggingUser(ownerId)) {
                entity.setDisplayName("System Logger");
                return true;
            }
        }

        return false;
    }


}
