/*
 * Bucket ACL update request. The ACL may come from request headers or from a parsed policy body,
 * and exactly one of the two must be present.
 */
package com.vmware.voss.resource.s3.request.bucket;

import com.vmware.voss.error.InvalidRequestException;
import com.vmware.voss.model.s3.AccessControlPolicy;
import com.vmware.voss.model.s3.AclSetting;
import com.vmware.voss.service.impl.S3RequestUtils;

import javax.servlet.http.HttpServletRequest;

public class SetBucketAclRequest extends BucketRequestBase {
    public AclSetting getEffectiveAcl(AccessControlPolicy payload) {
        AclSetting aclSetting = aclSettingInHeader();
        // A request with both sources is rejected before the missing check. The two conditions can
        // never both hold, so their order does not change the outcome.
        if (aclSetting != null && payload != null) {
            throw new InvalidRequestException("ERROR_REDUNDANT_ACL_SPECIFIED");
        }
        if (aclSetting == null && payload == null) {
            throw new InvalidRequestException("ERROR_MISSING_ACL_IN_REQUEST");
        }
        // A body policy is wrapped in a new AclSetting. Otherwise the header setting is returned.
        return payload != null ? new AclSetting(payload) : aclSetting;
    }

    public boolean fillOwner() {
        // Reads as (header setting present with a policy) or (JSON response). Each
        // aclSettingInHeader call extracts the setting from the request again.
        return aclSettingInHeader() != null && aclSettingInHeader().getAclPolicy() != null || requireJsonResponse();
    }

    private AclSetting aclSettingInHeader() {
        HttpServletRequest request = getRawRequest();
        return S3RequestUtils.extractAclSettings(request, null, true);
    }
}
