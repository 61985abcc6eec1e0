/*
 * Declares the IAM user operations used for storage users: listing, creating, fetching and
 * removing users, adding or removing their access keys, and attaching or removing inline policies.
 * Every call runs under the given StorageUserCredential.
 */
package com.vmware.voss.client;

import com.amazonaws.services.identitymanagement.model.AccessKey;
import com.amazonaws.services.identitymanagement.model.AccessKeyMetadata;
import com.amazonaws.services.identitymanagement.model.User;
import com.vmware.voss.model.internal.StorageUserCredential;

import java.util.List;

public interface IamClient {
    List<User> listIamUsers(StorageUserCredential credential);

    User createIamUser(StorageUserCredential credential, String userName);

    User getIamUser(StorageUserCredential credential, String userName);

    void removeIamUser(StorageUserCredential credential, String userName);

    /**
     * Returns the SDK AccessKey for the newly added key.
     */
    AccessKey addIamUserKey(StorageUserCredential credential, String userName);

    /**
     * Takes only a user name, not a key id.
     */
    void removeIamUserKeys(StorageUserCredential credential, String userName);

    void addIamUserPolicy(StorageUserCredential credential,
                          String userName, String policyName, String policyDocument);

    /**
     * Takes only a user name, not a policy name.
     */
    void removeIamUserPolicies(StorageUserCredential credential, String userName);

    /**
     * Takes no user name, so the keys listed are decided by the credential alone.
     */
    List<AccessKeyMetadata> listIamUserKeys(StorageUserCredential credential);
}
