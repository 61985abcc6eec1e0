/*
 * Declares the IAM user and S3 credential operations that extend AdminClient, each addressed by a
 * namespace plus user ID and returning the model types StorageUser and S3Credential. The user and
 * credential groups take the same namespace and user pair, so one user is named the same way
 * across both.
 */
package com.vmware.voss.client;

import com.vmware.voss.model.S3Credential;
import com.vmware.voss.model.internal.StorageUser;

import java.util.List;
import java.util.Map;

public interface EcsAdminClientInterface extends AdminClient {

   /*****************
    * IAM Users
    *****************/
    List<StorageUser> listIamUsers(String namespace);

    StorageUser getIamUser(String namespace, String userId);

    StorageUser createIamUser(String namespace, String userId, Map<String, String> tags);

    boolean deleteIamUser(String namespace, String userId);

    boolean hasIamUser(String namespace, String userId);

    String getCanonicalIamUserId(String namespace, String userId);

   /*****************
    * S3 Credentials
    *****************/

    List<S3Credential> listIamS3Credentials(String namespace, String userId, S3Credential.S3CredentialType cltype);

    S3Credential createIamS3Credential(String namespace, String userId, Map<String, String> tags);

    S3Credential getOrCreateIamS3Credential(String namespace, String userId, Map<String, String> tags);

    /**
     * Removes a credential by its ARN, whereas the management client's removeIamS3Credential takes
     * an access key ID.
     */
    boolean removeIamS3Credential(String namespace, String userId, String arn);
}
