/*
 * Exposes the inherited bucket owner credential lookup through UserCredentialService by passing
 * the call unchanged to S3ServiceBase.
 */
package com.vmware.voss.service.impl;

import com.vmware.voss.model.internal.StorageUserCredential;
import com.vmware.voss.service.UserCredentialService;

import org.springframework.stereotype.Service;

@Service
public class UserCredentialServiceImpl extends S3ServiceBase implements UserCredentialService {

    @Override
    public StorageUserCredential getBucketOwnerCredential(String bucketName, String currentTenantId) {
        return super.getBucketOwnerCredential(bucketName, currentTenantId);
    }
}
