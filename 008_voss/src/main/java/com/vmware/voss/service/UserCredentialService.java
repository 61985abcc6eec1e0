/*
 * Declares one lookup that returns the bucket owner's stored credential, given a bucket name and
 * the requesting tenant's ID.
 */
package com.vmware.voss.service;

import com.vmware.voss.model.internal.StorageUserCredential;

/**
 * Storage User Credential Service.
 *
 */

public interface UserCredentialService {

    StorageUserCredential getBucketOwnerCredential(String bucketName, String requestTenantId);
}
