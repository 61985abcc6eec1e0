/*
 * Adds ECS namespace checks and owner details to S3 object handling. Create, delete and get each
 * run a cross-namespace bucket validation before delegating to the base service. Under the IAM
 * user strategy, get then refills the owner and tenant on the returned object. Two helpers decide
 * whether, and how, a tenant id is shown with a namespace account label.
 */
package com.vmware.voss.service.impl;

import com.vmware.voss.PlatformType;
import com.vmware.voss.annotation.ConditionalOnPlatform;
import com.vmware.voss.error.ErrorCategory;
import com.vmware.voss.i18n.FormatterHelper;
import com.vmware.voss.model.internal.StorageUserCredential;
import com.vmware.voss.model.s3.ObjectBriefEx;
import com.vmware.voss.service.BucketNamespaceValidator;
import com.vmware.voss.service.StorageObjectService;
import com.vmware.voss.util.EcsCommonUtil;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
@ConditionalOnPlatform(platforms = PlatformType.ECS, type = StorageObjectService.class)
public class EcsObjectService extends S3ObjectServiceWithOwnerFix {

    @Autowired
    BucketNamespaceValidator bucketNamespaceValidator;

    protected boolean needWrapTenantId(String tenantId) {
        // Blank ids are never wrapped; a non-blank id is wrapped only when it is recognised as an
        // ECS namespace account.
        return StringUtils.isNotBlank(tenantId) && EcsCommonUtil.isEcsNamespaceAccount(tenantId);
    }

    protected String wrapTenantId(String tenantId) {
        return FormatterHelper.INSTANCE.getTransferredWordsSpaceParenthesesWrap("NAMESPACE_ACCOUNT", tenantId);
    }

    @Override
    public ObjectBriefEx createObject(String bucketName, ObjectBriefEx object, boolean overwrite, StorageUserCredential credential) {
        // Create checks with the caller's credential, while delete and get use the credential from
        // getCredential.
        bucketNamespaceValidator.validateBucketNameCrossNamespaces(bucketName, credential, ErrorCategory.ECS_BUCKET_OBJECT_OPERATION_NOT_ALLOW);
        return super.createObject(bucketName, object, overwrite, credential);
    }

    @Override
    public void deleteObject(String bucketName, ObjectBriefEx object) {
        bucketNamespaceValidator.validateBucketNameCrossNamespaces(bucketName, getCredential(), ErrorCategory.ECS_BUCKET_OBJECT_OPERATION_NOT_ALLOW);
        super.deleteObject(bucketName, object);
    }

    @Override
    public ObjectBriefEx getObject(String bucketName, ObjectBriefEx object) {
        bucketNamespaceValidator.validateBucketNameCrossNamespaces(bucketName, getCredential(), ErrorCategory.ECS_BUCKET_OBJECT_OPERATION_NOT_ALLOW);
        ObjectBriefEx ret = super.getObject(bucketName, object);
        if (EcsCommonUtil.isIamUserStrategy()) {
            // The owner is filled before the tenant, both on the object returned by the base call.
            fillExactObjectOwner(bucketName, ret);
            fillExactTenant(ret);
        }
        return ret;
    }

}
