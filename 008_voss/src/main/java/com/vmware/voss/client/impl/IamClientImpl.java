/*
 * Manages IAM users, their access keys and their inline policies for the storage user described by
 * a StorageUserCredential, using the AWS SDK identity-management client. Every call gets its
 * client through getIamClient, which first checks that an endpoint is configured. IAM users are
 * grouped by path as /platformTenantId/encodedPlatformUserId/iamUser/. createIamUser writes that
 * path, and listIamUsers searches by its first two segments, so users created here are found again
 * by listing. listIamUserKeys and the two remove methods start from a list call and then send one
 * request per user, key or policy. Spring must call afterPropertiesSet before use so the IAM
 * endpoint is in place.
 */
package com.vmware.voss.client.impl;

import com.amazonaws.client.builder.AwsClientBuilder;
import com.amazonaws.services.identitymanagement.AmazonIdentityManagement;
import com.amazonaws.services.identitymanagement.model.AccessKey;
import com.amazonaws.services.identitymanagement.model.AccessKeyMetadata;
import com.amazonaws.services.identitymanagement.model.CreateAccessKeyRequest;
import com.amazonaws.services.identitymanagement.model.CreateAccessKeyResult;
import com.amazonaws.services.identitymanagement.model.CreateUserRequest;
import com.amazonaws.services.identitymanagement.model.CreateUserResult;
import com.amazonaws.services.identitymanagement.model.DeleteAccessKeyRequest;
import com.amazonaws.services.identitymanagement.model.DeleteUserPolicyRequest;
import com.amazonaws.services.identitymanagement.model.DeleteUserRequest;
import com.amazonaws.services.identitymanagement.model.GetUserRequest;
import com.amazonaws.services.identitymanagement.model.GetUserResult;
import com.amazonaws.services.identitymanagement.model.ListAccessKeysRequest;
import com.amazonaws.services.identitymanagement.model.ListAccessKeysResult;
import com.amazonaws.services.identitymanagement.model.ListUserPoliciesRequest;
import com.amazonaws.services.identitymanagement.model.ListUserPoliciesResult;
import com.amazonaws.services.identitymanagement.model.ListUsersRequest;
import com.amazonaws.services.identitymanagement.model.ListUsersResult;
import com.amazonaws.services.identitymanagement.model.PutUserPolicyRequest;
import com.amazonaws.services.identitymanagement.model.User;
import com.vmware.voss.client.IamClient;
import com.vmware.voss.client.factory.AmazonIamClientFactory;
import com.vmware.voss.config.ContextHolder;
import com.vmware.voss.error.ForbiddenException;
import com.vmware.voss.model.PlatformInfo;
import com.vmware.voss.model.internal.StorageUserCredential;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class IamClientImpl extends StorageClientBase implements IamClient, InitializingBean {

   /**
    * Both path builders put this separator before and after every segment, so each path starts and
    * ends with it.
    */
   private static final String PATH_SEP = "/";

   private static final Logger logger = LoggerFactory.getLogger(IamClientImpl.class);

   @Autowired
   private AmazonIamClientFactory iamClientFactory;

   @Override
   public void afterPropertiesSet() throws Exception {
      // Spring runs this once injection is done, copying the environment's IAM endpoint into the
      // inherited apiEndpoint field that getEndpointConfig reads.
      this.apiEndpoint = this.env.getCloudianIamEndpoint();
   }

   @Override
   public List<User> listIamUsers(StorageUserCredential credential) {
      List<User> users = new ArrayList<>();
      ListUsersRequest req = new ListUsersRequest();
      // The prefix uses the platform tenant id and the encoded platform user id. For example,
      // tenant "t1" and encoded user "u1" give "/t1/u1/".
      req.setPathPrefix(buildUserPrefix(credential.getPlatformTenantId(), ContextHolder.getPlatformType().encodeUsername(credential.getPlatformUserId())));
      //always get users with the encoded platform user name + platform tenant id
      logger.debug("Get IAM keys by prefix {} for user {} | {} | {}",
                   req.getPathPrefix(), credential.getAccessKey(), credential.getUsername(), credential.getTenantId());

      ListUsersResult result = getIamClient(credential).listUsers(req);
      // A null result or a null user list adds nothing, so the method returns an empty list rather
      // than null.
      if (result != null && result.getUsers() != null) {
         users.addAll(result.getUsers());
      }

      //also get users stored under the user id when the tenant has no alias mapping
      if (noAliasMapping(credential)) {
         // This branch runs only when the tenant id equals the platform tenant id. The second
         // prefix uses the raw user id, not the encoded one. Users found under both prefixes are
         // appended without removing duplicates.
         ListUsersRequest currentReq = new ListUsersRequest();
         currentReq.setPathPrefix(buildUserPrefix(credential.getPlatformTenantId(), credential.getUserId()));
         logger.debug("Get IAM keys by prefix {} for user {} | {} | {}",
                      currentReq.getPathPrefix(), credential.getAccessKey(), credential.getUsername(), credential.getTenantId());

         ListUsersResult currentResult = getIamClient(credential).listUsers(currentReq);
         if (currentResult != null && currentResult.getUsers() != null) {
            users.addAll(currentResult.getUsers());
         }
      }

      // The list is new and mutable. It holds the users from the encoded-name lookup first, then
      // those from the user-id lookup.
      return users;
   }

   @Override
   public User createIamUser(StorageUserCredential credential, String iamUser) {
      CreateUserRequest req = new CreateUserRequest(iamUser);
      // The path is the listing prefix with the IAM user name added. For example, "/t1/u1/key1/"
      // still starts with "/t1/u1/", so listIamUsers returns this user later.
      req.setPath(buildUserPath(credential.getPlatformTenantId(), ContextHolder.getPlatformType().encodeUsername(credential.getPlatformUserId()), iamUser));
      logger.debug("Create IAM key by path {} for user {} | {} | {}",
                   req.getPath(), credential.getAccessKey(), credential.getUsername(), credential.getTenantId());

      CreateUserResult result = getIamClient(credential).createUser(req);

      return result.getUser();
   }

   @Override
   public User getIamUser(StorageUserCredential credential, String iamUser) {
      logger.debug("Get IAM key {} for user {} | {} | {}",
                   iamUser, credential.getAccessKey(), credential.getUsername(), credential.getTenantId());

      // The lookup uses the name only, so the user's path is not checked against this credential's
      // prefix.
      GetUserRequest req = new GetUserRequest().withUserName(iamUser);
      GetUserResult result = getIamClient(credential).getUser(req);
      return result.getUser();
   }

   @Override
   public void removeIamUser(StorageUserCredential credential, String iamUser) {
      logger.debug("Remove IAM key {} for user {} | {} | {}",
                   iamUser, credential.getAccessKey(), credential.getUsername(), credential.getTenantId());

      // Only the user itself is deleted here. Its keys and policies have separate removal methods
      // in this class.
      DeleteUserRequest req = new DeleteUserRequest().withUserName(iamUser);
      getIamClient(credential).deleteUser(req);
   }

   @Override
   public AccessKey addIamUserKey(StorageUserCredential credential, String iamUser) {
      logger.debug("Add IAM key {} for user {} | {} | {}",
                   iamUser, credential.getAccessKey(), credential.getUsername(), credential.getTenantId());

      CreateAccessKeyRequest req = new CreateAccessKeyRequest(iamUser);
      CreateAccessKeyResult result = getIamClient(credential).createAccessKey(req);
      // The returned AccessKey includes the secret key. listAccessKeys returns only
      // AccessKeyMetadata, which has no secret.
      return result.getAccessKey();
   }

   @Override
   public List<AccessKeyMetadata> listIamUserKeys(StorageUserCredential credential) {
      final List<AccessKeyMetadata> result = new ArrayList<>();
      // Reusing listIamUsers means keys are collected from both prefixes. Each user costs one more
      // listAccessKeys call, so three users mean one or two listUsers calls plus three key
      // listings.
      List<User> iamUsers = listIamUsers(credential);
      iamUsers.forEach(u -> {
         ListAccessKeysRequest req = new ListAccessKeysRequest().withUserName(u.getUserName());
         ListAccessKeysResult keys = getIamClient(credential).listAccessKeys(req);
         result.addAll(keys.getAccessKeyMetadata());
      });
      return result;
   }

   @Override
   public void removeIamUserKeys(StorageUserCredential credential, String iamUser) {
      // A MaxItems of Integer.MAX_VALUE asks for all of the user's keys in one response.
      ListAccessKeysRequest lar = new ListAccessKeysRequest().withUserName(iamUser).withMaxItems(Integer.MAX_VALUE);
      ListAccessKeysResult keys = getIamClient(credential).listAccessKeys(lar);
      List<AccessKeyMetadata> keyMeta = keys.getAccessKeyMetadata();
      // A null or empty metadata list means there are no keys to delete.
      if (keyMeta != null && !keyMeta.isEmpty()) {
         keyMeta.forEach(k -> {
            // Keys are deleted one request at a time. If a delete throws, the loop stops and later
            // keys stay in place.
            DeleteAccessKeyRequest req = new DeleteAccessKeyRequest().withUserName(iamUser).withAccessKeyId(k.getAccessKeyId());
            getIamClient(credential).deleteAccessKey(req);
         });
      }

   }

   @Override
   public void addIamUserPolicy(StorageUserCredential credential, String iamUser,
                                String policyName, String policyDoc) {
      // The policy is stored inline on the user under policyName. Putting the same name again
      // replaces that policy document.
      PutUserPolicyRequest req = new PutUserPolicyRequest().withUserName(iamUser)
                                                           .withPolicyName(policyName).withPolicyDocument(policyDoc);
      getIamClient(credential).putUserPolicy(req);
   }

   @Override
   public void removeIamUserPolicies(StorageUserCredential credential, String iamUser) {
      // Unlike removeIamUserKeys, this request sets no item limit.
      ListUserPoliciesRequest upr = new ListUserPoliciesRequest(iamUser);
      ListUserPoliciesResult lp = getIamClient(credential).listUserPolicies(upr);
      List<String> policies = lp.getPolicyNames();
      if (policies != null && !policies.isEmpty()) {
         policies.forEach(p -> {
            // Each inline policy is deleted by name, one request each. A failed delete stops the
            // remaining deletions.
            DeleteUserPolicyRequest req = new DeleteUserPolicyRequest().withUserName(iamUser)
                                                                    .withPolicyName(p);
            getIamClient(credential).deleteUserPolicy(req);
         });
      }
   }

   private boolean noAliasMapping(StorageUserCredential credential){
      // True when the credential's tenant id equals its platform tenant id. listIamUsers then also
      // searches under the raw user id.
      return credential.getTenantId().equals(credential.getPlatformTenantId());
   }

   private static String buildUserPath(String tenant, String storageUser, String iamUser) {
      // For example, tenant "t1", storage user "u1" and IAM user "key1" give "/t1/u1/key1/".
      return PATH_SEP + tenant + PATH_SEP + storageUser + PATH_SEP + iamUser + PATH_SEP;
   }

   private static String buildUserPrefix(String tenant, String storageUser) {
      // This is buildUserPath without the IAM user segment, so every path built for the same
      // tenant and storage user starts with it.
      return PATH_SEP + tenant + PATH_SEP + storageUser + PATH_SEP;
   }

   private AmazonIdentityManagement getIamClient(StorageUserCredential credential) {
      AwsClientBuilder.EndpointConfiguration endpointConfiguration = getEndpointConfig();
      // A blank endpoint raises ForbiddenException, carrying the IAM service name, before any SDK
      // client is requested.
      if (StringUtils.isBlank(endpointConfiguration.getServiceEndpoint())) {
         throw new ForbiddenException("SERVICE_ENDPOINT_NOT_CONFIGURED",
                                      new Object[]{PlatformInfo.ServiceType.IAM.getServiceName()});
      }

      // A client is requested from the factory on every call. It uses the shared client
      // configuration and the endpoint configuration.
      return iamClientFactory.getIamClient(credential, getClientConfig(), getEndpointConfig());
   }
}
