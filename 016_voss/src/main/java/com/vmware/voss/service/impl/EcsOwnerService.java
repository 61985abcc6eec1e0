/*
 * Formats an unmapped owner display name for ECS. Under the IAM user strategy, the name is
 * labelled as a namespace account when it is an ECS IAM user URN and as an object user otherwise.
 * Without that strategy the base formatting applies.
 */
package com.vmware.voss.service.impl;

import com.vmware.voss.PlatformType;
import com.vmware.voss.annotation.ConditionalOnPlatform;
import com.vmware.voss.i18n.FormatterHelper;
import com.vmware.voss.service.OwnerService;
import com.vmware.voss.util.EcsCommonUtil;

import org.springframework.stereotype.Service;

@Service
@ConditionalOnPlatform(platforms = PlatformType.ECS, type = OwnerService.class)
public class EcsOwnerService extends OwnerServiceBase {

    @Override
    protected String wrapWithoutMapping(String rawDisplayName) {
        if(EcsCommonUtil.isIamUserStrategy()) {
            return EcsCommonUtil.isEcsIamUserUrn(rawDisplayName) ?
                    FormatterHelper.INSTANCE.getTransferredWordsSpaceParenthesesWrap("NAMESPACE_ACCOUNT", rawDisplayName) :
                    FormatterHelper.INSTANCE.getTransferredWordsSpaceParenthesesWrap("OBJECT_USER", rawDisplayName);
        } else {
            return super.wrapWithoutMapping(rawDisplayName);
        }
    }

}
