/*
 * Binds IAM client operations to one function shape, (client, request) -> result, so a caller can
 * pick which IAM client sends a request after the request is built. Each static field is an
 * unbound method reference on AmazonIdentityManagement. AmazonClientBase passes one of them, with
 * the request, to getResponseDependsOnRole or getResponseWithRetry. Those methods can then send
 * the same request through an assumed-role client, a cached admin client, or a client built from a
 * newly rotated key. Results are bound to AmazonWebServiceResult with ResponseMetadata, the same
 * type that isSuccessful in AmazonClientBase accepts.
 */
package com.vmware.voss.client.impl;

import com.amazonaws.AmazonWebServiceRequest;
import com.amazonaws.AmazonWebServiceResult;
import com.amazonaws.ResponseMetadata;
import com.amazonaws.services.identitymanagement.AmazonIdentityManagement;
import com.amazonaws.services.identitymanagement.model.AttachUserPolicyRequest;
import com.amazonaws.services.identitymanagement.model.AttachUserPolicyResult;
import com.amazonaws.services.identitymanagement.model.CreateAccessKeyRequest;
import com.amazonaws.services.identitymanagement.model.CreateAccessKeyResult;
import com.amazonaws.services.identitymanagement.model.CreatePolicyRequest;
import com.amazonaws.services.identitymanagement.model.CreatePolicyResult;
import com.amazonaws.services.identitymanagement.model.CreateUserRequest;
import com.amazonaws.services.identitymanagement.model.CreateUserResult;
import com.amazonaws.services.identitymanagement.model.DeleteAccessKeyRequest;
import com.amazonaws.services.identitymanagement.model.DeleteAccessKeyResult;
import com.amazonaws.services.identitymanagement.model.DeleteUserRequest;
import com.amazonaws.services.identitymanagement.model.DeleteUserResult;
import com.amazonaws.services.identitymanagement.model.GetAccessKeyLastUsedRequest;
import com.amazonaws.services.identitymanagement.model.GetAccessKeyLastUsedResult;
import com.amazonaws.services.identitymanagement.model.GetLoginProfileRequest;
import com.amazonaws.services.identitymanagement.model.GetLoginProfileResult;
import com.amazonaws.services.identitymanagement.model.GetPolicyRequest;
import com.amazonaws.services.identitymanagement.model.GetPolicyResult;
import com.amazonaws.services.identitymanagement.model.GetUserRequest;
import com.amazonaws.services.identitymanagement.model.GetUserResult;
import com.amazonaws.services.identitymanagement.model.ListAccessKeysRequest;
import com.amazonaws.services.identitymanagement.model.ListAccessKeysResult;
import com.amazonaws.services.identitymanagement.model.ListUsersRequest;
import com.amazonaws.services.identitymanagement.model.ListUsersResult;
import com.amazonaws.services.identitymanagement.model.UpdateAccessKeyRequest;
import com.amazonaws.services.identitymanagement.model.UpdateAccessKeyResult;

/**
 * Each field pairs a request type with its result type at compile time, so passing getUser
 * together with a ListUsersRequest will not compile.
 */
public class AmazonAdminRequestHelper {
    /**
     * In an unbound reference, the first argument of sendRequest becomes the receiver, so
     * createPolicy.sendRequest(iam, req) runs iam.createPolicy(req).
     */
    public static AdminRequestRetriever<CreatePolicyResult, CreatePolicyRequest> createPolicy =
            AmazonIdentityManagement::createPolicy;
    public static AdminRequestRetriever<GetPolicyResult, GetPolicyRequest> getPolicy =
            AmazonIdentityManagement::getPolicy;
    public static AdminRequestRetriever<ListUsersResult, ListUsersRequest> listUsers =
            AmazonIdentityManagement::listUsers;
    public static AdminRequestRetriever<GetUserResult, GetUserRequest> getUser =
            AmazonIdentityManagement::getUser;
    public static AdminRequestRetriever<CreateUserResult, CreateUserRequest> createUser =
            AmazonIdentityManagement::createUser;
    public static AdminRequestRetriever<DeleteUserResult, DeleteUserRequest> deleteUser =
            AmazonIdentityManagement::deleteUser;
    /**
     * Despite the field name, this sends IAM UpdateAccessKey, which sets the status of one access
     * key of the user named in the request.
     */
    public static AdminRequestRetriever<UpdateAccessKeyResult, UpdateAccessKeyRequest> updateUserCredentialStatus =
            AmazonIdentityManagement::updateAccessKey;
    public static AdminRequestRetriever<GetLoginProfileResult, GetLoginProfileRequest> getLoginProfile =
            AmazonIdentityManagement::getLoginProfile;
    public static AdminRequestRetriever<AttachUserPolicyResult, AttachUserPolicyRequest> attachUserPolicy =
            AmazonIdentityManagement::attachUserPolicy;
    public static AdminRequestRetriever<GetAccessKeyLastUsedResult, GetAccessKeyLastUsedRequest> getAccessKeyLastUsed =
            AmazonIdentityManagement::getAccessKeyLastUsed;
    public static AdminRequestRetriever<ListAccessKeysResult, ListAccessKeysRequest> listAccessKeys =
            AmazonIdentityManagement::listAccessKeys;
    public static AdminRequestRetriever<CreateAccessKeyResult, CreateAccessKeyRequest> createAccessKey =
            AmazonIdentityManagement::createAccessKey;
    public static AdminRequestRetriever<DeleteAccessKeyResult, DeleteAccessKeyRequest> deleteAccessKey =
            AmazonIdentityManagement::deleteAccessKey;
    /**
     * The interface is package-private, so only classes in client.impl can name the type, while
     * the public fields can still be read from other packages.
     */
    interface AdminRequestRetriever<T extends AmazonWebServiceResult<ResponseMetadata>, P extends AmazonWebServiceRequest> {
        /**
         * Each shown implementation only forwards the call. Exceptions from the client, such as
         * AmazonIdentityManagementException, therefore reach the caller unchanged, and
         * getResponseWithRetry can read their status code.
         */
        T sendRequest(AmazonIdentityManagement client, P request);
    }
}
