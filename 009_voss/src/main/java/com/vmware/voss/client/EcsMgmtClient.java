/*
 * Declares management operations in groups: namespaces, object users and their secret keys,
 * billing and bucket listing, VDC nodes, and IAM users, policies and access keys. Object-user,
 * namespace and bucket calls return the project's impl.model types, while the IAM calls return AWS
 * SDK identitymanagement result types, so callers adapt results from the two groups differently.
 * Most methods identify their target by a namespace and user ID pair, but a few differ in argument
 * order or in taking a scope instead.
 */
package com.vmware.voss.client;

import com.amazonaws.services.identitymanagement.model.CreateAccessKeyResult;
import com.amazonaws.services.identitymanagement.model.GetAccessKeyLastUsedResult;
import com.amazonaws.services.identitymanagement.model.ListAccessKeysResult;
import com.amazonaws.services.identitymanagement.model.Policy;
import com.amazonaws.services.identitymanagement.model.User;
import com.vmware.voss.client.impl.model.BlobUser;
import com.vmware.voss.client.impl.model.EcsBucketList;
import com.vmware.voss.client.impl.model.Namespace;
import com.vmware.voss.client.impl.model.NamespaceBillingInfo;
import com.vmware.voss.client.impl.model.Nodes;
import com.vmware.voss.client.impl.model.ObjectUser;
import com.vmware.voss.client.impl.model.ObjectUserCreate;
import com.vmware.voss.client.impl.model.UserSecretKey;
import com.vmware.voss.client.impl.model.UserSecretKeys;

import java.util.List;
import java.util.Map;

public interface EcsMgmtClient {

    /********************
     * Namespace
     ********************/
    Namespace getNamespace(String namespace);

    Namespace createNamespace(String namespace);

    boolean deleteNamespace(String namespace);

    String getServiceVpoolId();

    List<Namespace> listNamespaces();

    /********************
     * Object User
     ********************/
    List<BlobUser> listObjectUsers(String namespace);

    ObjectUser getObjectUser(String namespace, String userId);

    ObjectUserCreate createObjectUser(String namespace, String userId);

    boolean enableObjectUser(String namespace, String userId);

    boolean disableObjectUser(String namespace, String userId);

    /**
     * Unlike the IAM deleteIamUser, this variant also takes an async flag chosen by the caller,
     * and reports its outcome as a boolean.
     */
    boolean deleteObjectUser(String namespace, String userId, boolean async);

    /**
     * Takes only a user ID with no namespace, unlike the create and remove credential calls next
     * to it.
     */
    UserSecretKeys listObjectUserS3Credentials(String userId);

    /**
     * Argument order is user ID then namespace, the reverse of most methods here, so the two
     * strings must not be swapped.
     */
    UserSecretKey createObjectUserS3Credential(String userId, String namespace, boolean async);

    /**
     * Same user-then-namespace order as createObjectUserS3Credential, with the access key ID
     * identifying which key to remove.
     */
    boolean removeObjectUserS3Credential(String userId, String namespace, String accessKeyId);

    /********************
     * Bucket
     ********************/
    NamespaceBillingInfo getBillingInfo(String namespace);

    EcsBucketList listBuckets(String namespace);

    /********************
     * Node
     ********************/
    Nodes getVdcNodes();

    /********************
     * S3 User
     ********************/
    String getUserScope();

    List<User> listIamUsers(String namespace);

    User getIamUser(String namespace, String userId);

    User createIamUser(String namespace, String userId, Map<String, String> tags);

    boolean deleteIamUser(String namespace, String userId);

    Policy getIamPolicy(String namespace, String policyArn);

    /**
     * Takes a policy name and the policy document as a string; the returned Policy carries the ARN
     * that getIamPolicy and attachIamPolicy expect.
     */
    Policy createIamPolicy(String namespace, String policyName, String policy);

    /**
     * Returns nothing, so unlike the delete methods it gives the caller no boolean outcome.
     */
    void attachIamPolicy(String namespace, String iamUserId, String policyArn);

    /********************
     * Credential
     ********************/
    ListAccessKeysResult listIamCredentials(String namespace, String userId);

    GetAccessKeyLastUsedResult getAccessKeyLastUsed(String namespace, String accessKeyId);

    /**
     * First argument is a scope rather than the namespace the other IAM calls take.
     */
    CreateAccessKeyResult createIamS3Credential(String scope, String userId);

    /**
     * Removes by access key ID, the form listed in the ListAccessKeysResult from
     * listIamCredentials.
     */
    boolean removeIamS3Credential(String namespace, String userId, String accessKeyId);


}
