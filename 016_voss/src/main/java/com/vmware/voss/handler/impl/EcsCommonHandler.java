/*
 * Chooses the permission decision id for ECS. Under the IAM user strategy it is the namespace root
 * URN built from the current user's storage tenant id; otherwise the base handler's choice is used
 * unchanged.
 */
package com.vmware.voss.handler.impl;

import com.vmware.voss.PlatformType;
import com.vmware.voss.annotation.ConditionalOnPlatform;
import com.vmware.voss.model.TenantUser;
import com.vmware.voss.model.internal.StorageUserCredential;
import com.vmware.voss.util.EcsCommonUtil;

import org.springframework.stereotype.Component;

@Component
@ConditionalOnPlatform(platforms = PlatformType.ECS, type = CommonHandler.class)
public class EcsCommonHandler extends CommonHandler {
    @Override
    public String getPermissionDecisionId(TenantUser currentUser, StorageUserCredential credential) {
        if (EcsCommonUtil.isIamUserStrategy()) {
            // The credential is not used on this branch.
            return EcsCommonUtil.getEcsNamespaceRootUrn(currentUser.getStorageTenantId());
        } else {
            return super.getPermissionDecisionId(currentUser, credential);
        }
    }
}
