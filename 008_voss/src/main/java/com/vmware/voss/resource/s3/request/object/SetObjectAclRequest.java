/*
 * Object ACL update request, the object counterpart of the bucket ACL request. Exactly one of a
 * header ACL or a body policy must be given.
 */
package com.vmware.voss.resource.s3.request.object;

import com.vmware.voss.error.InvalidRequestException;
import com.vmware.voss.model.s3.AccessControlPolicy;
import com.vmware.voss.model.s3.AclSetting;
import com.vmware.voss.service.impl.S3RequestUtils;

import javax.servlet.http.HttpServletRequest;

public class SetObjectAclRequest extends ObjectRequestBase {
    public AclSetting getEffectiveAcl(AccessControlPolicy payload) {
        AclSetting setting = aclSettingInHeader();
        // The missing check runs first here. The two conditions exclude each other, so the result
        // matches the bucket version.
        if (setting == null && payload == null) {
            throw new InvalidRequestException("ERROR_MISSING_ACL_IN_REQUEST");
        }
        if (setting != null && payload != null) {
            throw new InvalidRequestException("ERROR_REDUNDANT_ACL_SPECIFIED");
        }
        return payload != null ? new AclSetting(payload) : setting;
    }

    public boolean fillOwner() {
        return aclSettingInHeader() != null && aclSettingInHeader().getAclPolicy() != null || requireJsonResponse();
    }

    private AclSetting aclSettingInHeader() {
        HttpServletRequest request = getRawRequest();
        // Passes a null owner and false as the last flag, where the bucket ACL request passes
        // true.
        return S3RequestUtils.extractAclSettings(request, null, false);
    }
}
