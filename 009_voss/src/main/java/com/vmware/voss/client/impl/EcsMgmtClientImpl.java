/*
 * Wraps the ECS management API in two ways. Plain REST calls go through the inherited exchange
 * with headers from ecsAuthTokenClient. IAM calls use an AWS SDK client that is built fresh for
 * each call and carries the latest ECS token. afterPropertiesSet must run first: it sets the admin
 * endpoint, derives the IAM endpoint from it and reads the cluster's user scope once. That cached
 * scope then decides, in buildEcsUri, whether each namespace-bound REST request also gets a
 * namespace query parameter. IAM requests are scoped to a namespace by a request header instead,
 * set in generateAwsRequest.
 */
package com.vmware.voss.client.impl;

import com.amazonaws.AmazonWebServiceRequest;
import com.amazonaws.AmazonWebServiceResult;
import com.amazonaws.ClientConfiguration;
import com.amazonaws.ResponseMetadata;
import com.amazonaws.client.builder.AwsClientBuilder;
import com.amazonaws.services.identitymanagement.AmazonIdentityManagement;
import com.amazonaws.services.identitymanagement.model.AmazonIdentityManagementException;
import com.amazonaws.services.identitymanagement.model.AttachUserPolicyRequest;
import com.amazonaws.services.identitymanagement.model.CreateAccessKeyRequest;
import com.amazonaws.services.identitymanagement.model.CreateAccessKeyResult;
import com.amazonaws.services.identitymanagement.model.CreatePolicyRequest;
import com.amazonaws.services.identitymanagement.model.CreateUserRequest;
import com.amazonaws.services.identitymanagement.model.DeleteAccessKeyRequest;
import com.amazonaws.services.identitymanagement.model.DeleteAccessKeyResult;
import com.amazonaws.services.identitymanagement.model.DeleteUserRequest;
import com.amazonaws.services.identitymanagement.model.GetAccessKeyLastUsedRequest;
import com.amazonaws.services.identitymanagement.model.GetAccessKeyLastUsedResult;
import com.amazonaws.services.identitymanagement.model.GetPolicyRequest;
import com.amazonaws.services.identitymanagement.model.GetUserRequest;
import com.amazonaws.services.identitymanagement.model.ListAccessKeysRequest;
import com.amazonaws.services.identitymanagement.model.ListAccessKeysResult;
import com.amazonaws.services.identitymanagement.model.ListUsersRequest;
import com.amazonaws.services.identitymanagement.model.ListUsersResult;
import com.amazonaws.services.identitymanagement.model.NoSuchEntityException;
import com.amazonaws.services.identitymanagement.model.Policy;
import com.amazonaws.services.identitymanagement.model.Tag;
import com.amazonaws.services.identitymanagement.model.User;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.vmware.voss.AppEnv;
import com.vmware.voss.PlatformType;
import com.vmware.voss.annotation.ConditionalOnPlatform;
import com.vmware.voss.client.EcsMgmtClient;
import com.vmware.voss.client.RestClientBase;
import com.vmware.voss.client.factory.AmazonIamClientFactory;
import com.vmware.voss.client.impl.model.BlobUser;
import com.vmware.voss.client.impl.model.BlobUsers;
import com.vmware.voss.client.impl.model.DataServiceVpools;
import com.vmware.voss.client.impl.model.EcsBucketList;
import com.vmware.voss.client.impl.model.Namespace;
import com.vmware.voss.client.impl.model.NamespaceBillingInfo;
import com.vmware.voss.client.impl.model.NamespaceCreate;
import com.vmware.voss.client.impl.model.Namespaces;
import com.vmware.voss.client.impl.model.Nodes;
import com.vmware.voss.client.impl.model.ObjectUser;
import com.vmware.voss.client.impl.model.ObjectUserCreate;
import com.vmware.voss.client.impl.model.ObjectUserDelete;
import com.vmware.voss.client.impl.model.ObjectUserLock;
import com.vmware.voss.client.impl.model.PropertyInfo;
import com.vmware.voss.client.impl.model.SizeUnit;
import com.vmware.voss.client.impl.model.UserSecretKey;
import com.vmware.voss.client.impl.model.UserSecretKeyCreate;
import com.vmware.voss.client.impl.model.UserSecretKeyRemove;
import com.vmware.voss.client.impl.model.UserSecretKeys;
import com.vmware.voss.error.ForbiddenException;
import com.vmware.voss.error.InvalidArgumentException;
import com.vmware.voss.error.RestClientException;
import com.vmware.voss.helper.AmazonClientHelper;
import com.vmware.voss.i18n.MessageBundle;
import com.vmware.voss.model.internal.UserScope;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.logging.log4j.util.Strings;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;

/**
 * Spring component whose afterPropertiesSet runs after the autowired fields below are injected, so
 * that hook may already use ecsAuthTokenClient and the environment.
 */
@Component
@ConditionalOnPlatform(platforms = PlatformType.ECS, type = EcsMgmtClient.class)
public class EcsMgmtClientImpl extends RestClientBase implements EcsMgmtClient, InitializingBean {
   private static final Logger logger = LoggerFactory.getLogger(EcsMgmtClientImpl.class);

   /**
    * Sent as the offset query parameter of the object user listing, so that listing always starts
    * at the first entry.
    */
   private static final int DEFAULT_OFFSET = 0;
   /**
    * Sent as the limit of list requests so that one request is expected to return everything; the
    * methods that use it never ask for a further page.
    */
   private static final int DEFAULT_PAGE_SIZE = 1000000;

   /**
    * Data Service Vpool is a resource of the vDC that manages the Data Services Virtual Array.
    * This Vpool id is used by namespace create; it is taken from the configuration or from the Vpool list.
    */
   private String defaultDataServiceVpoolId = null;

   /**
    * String form of the ECS user scope, read once in afterPropertiesSet and never refreshed. It
    * stays null when the properties response lacks a scope, and in that case buildEcsUri adds no
    * namespace parameter.
    */
   private String userScope;

   @Autowired
   private EcsAuthTokenClient ecsAuthTokenClient;

   @Autowired
   private AmazonIamClientFactory iamClientFactory;

   @Autowired
   private AppEnv appEnv;

   @Autowired
   private AmazonClientHelper amazonClientHelper;

   /**
    * Always the admin endpoint with "/iam" appended; getIamClient reads it on every IAM call.
    */
   private String iamEndpoint;

   /**
    * Order matters here: the endpoint must be set before the IAM endpoint is derived from it, and
    * before queryUserScope sends its request. For an admin endpoint E, the IAM endpoint becomes E
    * followed by /iam.
    */
   @Override
   public void afterPropertiesSet() {
      setEndpoint(getEnv().getEcsAdminEndpoint());
      setIamEndpoint(getEndpoint() + "/iam");
      this.propertyNamingStrategy = PropertyNamingStrategies.LOWER_CAMEL_CASE;
      userScope = queryUserScope();
   }

   /**
    * Query parameters are passed as alternating name and value entries. The varargs array is
    * copied into a mutable list so that the namespace pair can be appended. For example,
    * ("offset", 0, "limit", 1000000) under NAMESPACE scope becomes ("offset", 0, "limit", 1000000,
    * "namespace", storageTenantId); under any other scope, or a null scope, the parameters are
    * passed on unchanged.
    */
   private URI buildEcsUri(String storageTenantId, String path, boolean encoded, Object... queryParams) {
      List<Object> params = new ArrayList<>(Arrays.asList(queryParams));
      if (UserScope.NAMESPACE.toString().equals(userScope)) {
         params.addAll(Arrays.asList("namespace", storageTenantId));
      }
      return buildUri(path, encoded, params.toArray());
   }

   @Override
   public Namespace getNamespace(String namespaceId) {
      // The id is put into the path by literal placeholder replacement. The response body is
      // returned as is, so a null body gives a null result.
      String namespaceDetailUri = "/object/namespaces/namespace/{id}".replace("{id}", namespaceId);
      return exchange(buildEcsUri(namespaceId, namespaceDetailUri, false), HttpMethod.GET,
            newEntity(ecsAuthTokenClient.getHeaders(), null), Namespace.class).getBody();
   }

   @Override
   public Namespace createNamespace(String namespaceId) {
      // The Vpool id comes from getDataServiceVpoolId, which may send a Vpool listing request on
      // first use and may yield null when none is configured or found.
      NamespaceCreate namespaceCreate = new NamespaceCreate(namespaceId, getDataServiceVpoolId());
      return exchange(buildEcsUri(namespaceId, "/object/namespaces/namespace", false), HttpMethod.POST,
            newEntity(ecsAuthTokenClient.getHeaders(), namespaceCreate), Namespace.class).getBody();
   }

   @Override
   public boolean deleteNamespace(String namespaceId) {
      // Deletion is done by a POST to the deactivate path, and success is judged only by a 2xx
      // status on the returned response.
      String namespaceDeleteUri = "/object/namespaces/namespace/{namespace}/deactivate"
            .replace("{namespace}", namespaceId);
      ResponseEntity<String> responseEntity = exchange(buildEcsUri(namespaceId, namespaceDeleteUri, false),
            HttpMethod.POST, newEntity(ecsAuthTokenClient.getHeaders(), null), String.class);
      return responseEntity.getStatusCode().is2xxSuccessful();
   }

   @Override
   public String getServiceVpoolId() {
      // Uses buildUri rather than buildEcsUri because this listing is not tied to a namespace. A
      // null body returns null without logging.
      ResponseEntity<DataServiceVpools> res = exchange(buildUri("/vdc/data-service/vpools", false),
            HttpMethod.GET, newEntity(ecsAuthTokenClient.getHeaders(), null), DataServiceVpools.class);
      return res.getBody() == null ? null : getServiceVpoolId(res.getBody());
   }

   /**
    * Picks the first Vpool in the list. It returns null and logs an error when the wrapper is null
    * or its list is null or empty.
    */
   private String getServiceVpoolId(DataServiceVpools dataServiceVpools) {
      if (dataServiceVpools == null || CollectionUtils.isEmpty(dataServiceVpools.getDataServiceVpoolList())) {
         logger.error("No Data Service Vpool in ECS.");
         return null;
      }
      return dataServiceVpools.getDataServiceVpoolList().get(0).getId();
   }

   @Override
   public List<Namespace> listNamespaces() {
      // Sends a single request with the large default limit and no offset. A null body maps to an
      // empty list rather than null.
      Namespaces namespaces = exchange(buildUri("/object/namespaces", false, "limit", DEFAULT_PAGE_SIZE),
            HttpMethod.GET, newEntity(ecsAuthTokenClient.getHeaders(), null), Namespaces.class).getBody();
      return namespaces == null ? Collections.emptyList() : namespaces.getNamespaceList();
   }

   @Override
   public List<BlobUser> listObjectUsers(String namespaceId) {
      // The namespace appears in the path here and, under NAMESPACE scope, also as a query
      // parameter added by buildEcsUri.
      String blobUserListUri = "/object/users/{namespace}".replace("{namespace}", namespaceId);
      BlobUsers users = exchange(buildEcsUri(namespaceId, blobUserListUri, false, "offset", DEFAULT_OFFSET,
            "limit", DEFAULT_PAGE_SIZE), HttpMethod.GET, newEntity(ecsAuthTokenClient.getHeaders(), null),
            BlobUsers.class).getBody();
      return users == null ? Collections.emptyList() : users.getBlobuserList();
   }

   @Override
   public ObjectUser getObjectUser(String namespaceId, String objectUserId) {
      // The path is keyed only by the user id; namespaceId only reaches the request through
      // buildEcsUri.
      String objectUserInfoUri = "/object/users/{uid}/info".replace("{uid}", objectUserId);
      try {
         ResponseEntity<ObjectUser> entity = exchange(buildEcsUri(namespaceId, objectUserInfoUri, false),
               HttpMethod.GET, newEntity(ecsAuthTokenClient.getHeaders(), null), ObjectUser.class);
         // A non-2xx response and a RestClientException both yield null, so callers cannot tell a
         // missing user from a failed call.
         return entity.getStatusCode().is2xxSuccessful()? entity.getBody() : null;
      } catch (RestClientException e) {
         logger.error(e.getMessage());
         return null;
      }
   }

   @Override
   public ObjectUserCreate createObjectUser(String namespaceId, String objectUserId) {
      // The response is read as a String and is not parsed. On a non-null body the method returns
      // the request object it built, not data sent back by ECS.
      ObjectUserCreate userCreate = new ObjectUserCreate(objectUserId, namespaceId);
      ResponseEntity<String> res = exchange(buildEcsUri(namespaceId, "/object/users", false),
            HttpMethod.POST, newEntity(ecsAuthTokenClient.getHeaders(), userCreate), String.class);
      return res.getBody() == null ? null : userCreate;
   }

   @Override
   public boolean enableObjectUser(String namespaceId, String objectUserId) {
      // Enabling is a PUT of a lock record with the lock flag FALSE; disableObjectUser sends the
      // same request with TRUE.
      ResponseEntity responseEntity = exchange(buildUri("/object/users/lock", false),
            HttpMethod.PUT, newEntity(ecsAuthTokenClient.getHeaders(), new ObjectUserLock(objectUserId, namespaceId,
                  Boolean.FALSE)), Void.class);
      return responseEntity.getStatusCode().is2xxSuccessful();
   }

   @Override
   public boolean disableObjectUser(String namespaceId, String objectUserId) {
      // Same lock endpoint as enableObjectUser, but with the lock flag TRUE.
      ResponseEntity responseEntity = exchange(buildUri("/object/users/lock", false),
            HttpMethod.PUT, newEntity(ecsAuthTokenClient.getHeaders(), new ObjectUserLock(objectUserId, namespaceId,
                  Boolean.TRUE)), Void.class );
      return responseEntity.getStatusCode().is2xxSuccessful();
   }

   @Override
   public boolean deleteObjectUser(String namespaceId, String objectUserId, boolean purgeData) {
      // The request body carries only the user id and namespace, posted to the deactivate
      // endpoint; the result is true only for a 2xx status.
      ResponseEntity responseEntity = exchange(buildUri("/object/users/deactivate", false),
            HttpMethod.POST, newEntity(ecsAuthTokenClient.getHeaders(), new ObjectUserDelete(objectUserId, namespaceId)),
            Void.class);
      return responseEntity.getStatusCode().is2xxSuccessful();
   }
   /**
    * List s3 credential pair of specified object-user
    * {uid} : Access Key Id
    * Sample element:
    *       "secret_key_1": "xxxxxxxxxxxxxxxxxxxxx",
    *       "key_timestamp_1": "..."
    * @param accessKey
    * @return
    */
   @Override
   public UserSecretKeys listObjectUserS3Credentials (String accessKey) {
      // The path uses accessKey as the uid. Any RestClientException is treated as "not found": it
      // is logged as a warning and null is returned.
      String listUserSecretKeys = "/object/user-secret-keys/{uid}".replace("{uid}", accessKey);
      try {
         return exchange(buildUri(listUserSecretKeys, false), HttpMethod.GET,
               newEntity(ecsAuthTokenClient.getHeaders(), null), UserSecretKeys.class).getBody();
      } catch (RestClientException e) {
         logger.warn("S3 keys {} is not found in storage platform.", accessKey);
         return null;
      }
   }

   /**
    * Generate new s3 credential pair for specified object-user
    * {uid} : Access Key Id
    * Sample element:
    *  {"secret_key": "xxxxxxxxxxxxxxxxxxxxx"}
    * @param namespaceId
    * @param accessKey
    * @return
    */
   @Override
   public UserSecretKey createObjectUserS3Credential (String namespaceId, String accessKey, boolean isRotate) {
      // When rotating, the new key request also carries the configured expire time in minutes,
      // taken from the environment.
      UserSecretKeyCreate userSecretKeyCreate = new UserSecretKeyCreate(namespaceId);
      if (isRotate) {
         userSecretKeyCreate.setExpireTime(getEnv().getEcsUserKeyExpireTimeInMinutes());
      }
      try {
         ResponseEntity<UserSecretKey> res = exchange(buildEcsUri(namespaceId,
               "/object/user-secret-keys/{uid}".replace("{uid}", accessKey), false),
               HttpMethod.POST, newEntity(ecsAuthTokenClient.getHeaders(), userSecretKeyCreate), UserSecretKey.class);
         return res.getBody() == null ? null : res.getBody();
      } catch (RestClientException e) {
         // A failed rotation is retried once as a plain create without the expire time. Because
         // the retry passes isRotate as false, a second failure is rethrown instead of recursing
         // again.
         if (isRotate) {
            return createObjectUserS3Credential(namespaceId, accessKey, false);
         }
         throw e;
      }
   }

   /**
    * Remove one of the the s3 credential pair of the specified object-user
    * {uid} : Access Key Id
    * @param namespaceId
    * @param secretKey
    * @return
    */
   @Override
   public boolean removeObjectUserS3Credential(String namespaceId, String accessKey, String secretKey) {
      // secretKey picks which one of the user's key pair is deactivated; the result is true only
      // for a 2xx status.
      String removeUrl = "/object/user-secret-keys/{uid}/deactivate".replace("{uid}", accessKey);
      UserSecretKeyRemove userSecretKeyRemove = new UserSecretKeyRemove(namespaceId, secretKey);
      ResponseEntity responseEntity = exchange(buildEcsUri(namespaceId, removeUrl, false),
            HttpMethod.POST, newEntity(ecsAuthTokenClient.getHeaders(), userSecretKeyRemove),
            String.class);
      return responseEntity.getStatusCode().is2xxSuccessful();
   }

   /**
    * Get billing information of the provided namespace
    * @param namespaceId
    * @return
    */
   @Override
   public NamespaceBillingInfo getBillingInfo(String namespaceId) {
      // Asks for per-bucket detail with sizes in KB. buildEcsUri may add a namespace parameter
      // after these two pairs.
      return exchange(buildEcsUri(namespaceId,
            "/object/billing/namespace/{namespace}/info".replace("{namespace}", namespaceId), false,
            "include_bucket_detail", Boolean.TRUE,
            "sizeunit", SizeUnit.KB), HttpMethod.GET,
            newEntity(ecsAuthTokenClient.getHeaders(), null), NamespaceBillingInfo.class).getBody();
   }

   /**
    * List all buckets belongs to the provided namespace
    * @param namespaceId
    * @return
    */
   @Override
   public EcsBucketList listBuckets(String namespaceId) {
      // Always passes the namespace as a query parameter itself. A null body becomes an empty
      // EcsBucketList, so the result is never null.
      ResponseEntity<EcsBucketList> res = exchange(buildEcsUri(namespaceId,
            "/object/bucket", false, "namespace", namespaceId),
            HttpMethod.GET, newEntity(ecsAuthTokenClient.getHeaders(), null), EcsBucketList.class);
      return res.getBody() == null ? new EcsBucketList() : res.getBody();
   }

   @Override
   public Nodes getVdcNodes() {
      // Any exception, not only REST errors, is caught here; it is logged with a localized message
      // and turned into null.
      try {
         return exchange(buildUri("/vdc/nodes", false), HttpMethod.GET,
               newEntity(ecsAuthTokenClient.getHeaders(), null), Nodes.class).getBody();
      } catch (Exception e) {
         logger.error(MessageBundle.INSTANCE.get("ERROR_ECS_GET_LICENSE"));
         return null;
      }
   }

   @Override
   public String getUserScope() {
      // Returns the value cached at startup and sends no request.
      return userScope;
   }

   /**
    * Returns IAM users under the given namespace.
    * @param namespaceId namespaceId.
    * @return IAM users in namespace
    */
   @Override
   public List<User> listIamUsers(String namespaceId) {
      // Pages through IAM users. An empty first page returns an empty list; otherwise, while
      // isTruncated is TRUE, the next page is requested with the marker from the previous result.
      // A null isTruncated counts as false. For example, pages of 100, 100 and 20 users seed the
      // list with 100, loop twice and return 220. Each page builds a new client with the latest
      // token. IAM errors become a ForbiddenException carrying the namespace and the AWS error
      // code.
      ListUsersResult result;
      try {
         result = getIamClient().listUsers(generateAwsRequest(ListUsersRequest.class, namespaceId));
         if (CollectionUtils.isEmpty(result.getUsers())) {
            return Collections.emptyList();
         }
         List<User> users = new ArrayList<>(result.getUsers());
         while (Boolean.TRUE.equals(result.isTruncated())) {
            result = getIamClient().listUsers(generateAwsRequest(ListUsersRequest.class, namespaceId)
                  .withMarker(result.getMarker()));
            users.addAll(result.getUsers());
         }
         return users;
      } catch (AmazonIdentityManagementException e) {
         throw new ForbiddenException(e, "ERROR_GET_IAM_USERS_FROM_ECS_NS",
               namespaceId, e.getErrorCode());
      }
   }

   /**
    * Returns the IAM user info if exists, else null.
    * @param namespaceId namespaceId.
    * @param iamUsername
    * @return
    */
   @Override
   public User getIamUser(String namespaceId, String iamUsername) {
      // The namespace reaches IAM only through the request header set by generateAwsRequest.
      final GetUserRequest request = generateAwsRequest(GetUserRequest.class, namespaceId)
            .withUserName(iamUsername);
      try {
         return getIamClient().getUser(request).getUser();
      } catch (NoSuchEntityException e) {
         logger.error(MessageBundle.INSTANCE
               .get("ERROR_NO_SUCH_IAM_USER", iamUsername));
         return null;
      } catch (AmazonIdentityManagementException e) {
         logger.error(MessageBundle.INSTANCE
               .get("ERROR_NO_SUCH_IAM_USER", iamUsername));
         throw e;
      }
   }

   /**
    * Create IAM user under the given namespace, with specified username and tags.
    * @param namespaceId namespaceId.
    * @param iamUsername
    * @param tags
    * @return
    */
   @Override
   public User createIamUser(String namespaceId, String iamUsername, Map<String, String> tags) {
      // Each map entry becomes one IAM Tag, and an empty map creates the user without tags. The
      // tags map must not be null. IAM errors are logged with the user and namespace and then
      // rethrown.
      try {
         final CreateUserRequest request = generateAwsRequest(CreateUserRequest.class, namespaceId)
               .withUserName(iamUsername)
               .withTags(tags.entrySet().stream()
                     .map(entry -> new Tag().withKey(entry.getKey()).withValue(entry.getValue()))
                     .collect(Collectors.toList()));
         return getIamClient().createUser(request).getUser();
      } catch (AmazonIdentityManagementException e) {
         logger.error(MessageBundle.INSTANCE.get( "ERROR_USER_CAN_NOT_CREATE",
               iamUsername, iamUsername, namespaceId), e);
         throw e;
      }
   }

   /**
    * Delete IAM user under the given namespace.
    * @param namespaceId namespaceId.
    * @param iamUsername
    * @return
    */
   @Override
   public boolean deleteIamUser(String namespaceId, String iamUsername) {
      try {
         final DeleteUserRequest request = generateAwsRequest(DeleteUserRequest.class, namespaceId)
               .withUserName(iamUsername);
         // Success is judged by the HTTP status in the SDK metadata through isSuccessful, and IAM
         // errors are logged and mapped to false.
         final AmazonWebServiceResult<ResponseMetadata> result = getIamClient().deleteUser(request);
         return isSuccessful(result);
      } catch (AmazonIdentityManagementException e) {
         logger.error(String.format("The user %s cannot be deleted.", iamUsername), e);
         return false;
      }
   }

   @Override
   public Policy getIamPolicy(String namespaceId, String policyArn) {
      // Every IAM error, including a missing policy, is logged against the namespace and returns
      // null.
      final GetPolicyRequest request = generateAwsRequest(GetPolicyRequest.class, namespaceId)
            .withPolicyArn(policyArn);
      try {
         return getIamClient().getPolicy(request).getPolicy();
      } catch (AmazonIdentityManagementException e) {
         logger.error(MessageBundle.INSTANCE.get("ERROR_GET_ACCOUNT_POLICY", namespaceId));
         return null;
      }
   }

   @Override
   public Policy createIamPolicy(String namespaceId, String policyName, String policyDocument) {
      // No exception handling here, so IAM errors from policy creation reach the caller unchanged.
      final CreatePolicyRequest request = generateAwsRequest(CreatePolicyRequest.class, namespaceId)
            .withPolicyName(policyName)
            .withPolicyDocument(policyDocument);
      return getIamClient().createPolicy(request).getPolicy();
   }

   @Override
   public void attachIamPolicy(String namespaceId, String username, String policyArn) {
      // The call's result is discarded; failures reach the caller only as exceptions.
      final AttachUserPolicyRequest request = generateAwsRequest(AttachUserPolicyRequest.class, namespaceId)
            .withUserName(username)
            .withPolicyArn(policyArn);
      getIamClient().attachUserPolicy(request);
   }

   /**
    * List iam credentials of the specified iam user.
    * @param namespaceId namespaceId
    * @param iamUsername iam username
    * @return
    */
   @Override
   public ListAccessKeysResult listIamCredentials(String namespaceId, String iamUsername) {
      // Sends exactly one request and returns the raw result, so the caller must check its marker
      // and truncation flag if more pages matter.
      final ListAccessKeysRequest request = generateAwsRequest(ListAccessKeysRequest.class, namespaceId)
            .withUserName(iamUsername);
      return getIamClient().listAccessKeys(request);
   }

   @Override
   public GetAccessKeyLastUsedResult getAccessKeyLastUsed(String namespaceId, String accessKeyId) {
      // Returns the raw SDK result without handling errors.
      final GetAccessKeyLastUsedRequest request = generateAwsRequest(GetAccessKeyLastUsedRequest.class, namespaceId)
            .withAccessKeyId(accessKeyId);
      return getIamClient().getAccessKeyLastUsed(request);
   }

   /**
    * Create iam credential of the specified iam user.
    * @param namespaceId namespaceId
    * @param iamUsername iamUsername
    * @return
    */
   @Override
   public CreateAccessKeyResult createIamS3Credential(String namespaceId, String iamUsername) {
      try {
         // IAM errors are logged with the user and namespace and then rethrown unchanged.
         final CreateAccessKeyRequest request = generateAwsRequest(CreateAccessKeyRequest.class, namespaceId)
               .withUserName(iamUsername);
         return getIamClient().createAccessKey(request);
      } catch (AmazonIdentityManagementException e) {
         logger.error(String.format("The credential for iam user %s of account %s cannot be created.",
               iamUsername, namespaceId), e);
         throw e;
      }
   }

   /**
    * Remove iam credential of the specified iam user.
    * @param namespaceId namespaceId
    * @param iamUsername iamUsername
    * @return
    */
   @Override
   public boolean removeIamS3Credential(String namespaceId, String iamUsername, String accessKey) {
      try {
         final DeleteAccessKeyRequest request = generateAwsRequest(DeleteAccessKeyRequest.class, namespaceId)
               .withUserName(iamUsername)
               .withAccessKeyId(accessKey);
         // Any exception, including one raised while building the client, is logged and returns
         // false. Success otherwise depends on a 2xx status in the SDK metadata.
         final DeleteAccessKeyResult result = getIamClient().deleteAccessKey(request);
         return isSuccessful(result);
      } catch (Exception e) {
         logger.error("The credential {} for user {} cannot be removed.", accessKey, iamUsername);
         return false;
      }
   }

   /**
    * Creates an AWS request of the given type carrying the ECS namespace header.
    * @param clazz Class of AWS request.
    * @param namespaceId namespaceId.
    */
   private <R extends AmazonWebServiceRequest> R generateAwsRequest(final Class<R> clazz, final String namespaceId) {
      // Creates the request through its public no-argument constructor. The x-emc-namespace header
      // is what scopes every IAM call to the namespace. If the type cannot be instantiated, an
      // InvalidArgumentException naming the class is thrown.
      try {
         final R awsReq = clazz.newInstance();
         awsReq.putCustomRequestHeader("x-emc-namespace", namespaceId);
         return awsReq;
      } catch (InstantiationException | IllegalAccessException e) {
         throw new InvalidArgumentException("ERROR_NO_SUCH_AWS_REQ_TYPE", clazz);
      }
   }

   private AmazonIdentityManagement getIamClient() {
      // A new endpoint configuration and client configuration are built on every call. This is so
      // the X-SDS-AUTH-TOKEN header always carries the latest ECS token instead of one captured
      // earlier. The signing region is passed as null.
      final AwsClientBuilder.EndpointConfiguration endpointConfiguration =
            new AwsClientBuilder.EndpointConfiguration(getIamEndpoint(), null);
      final ClientConfiguration clientConfiguration = amazonClientHelper.getClientConfig()
            .withHeader("X-SDS-AUTH-TOKEN", ecsAuthTokenClient.getLatestToken());
      amazonClientHelper.decorateClientConfigWithEndpoint(
            endpointConfiguration.getServiceEndpoint(), clientConfiguration);
      return iamClientFactory.getAnonymousIamClient(clientConfiguration, endpointConfiguration);
   }

   public String getIamEndpoint() {
      return iamEndpoint;
   }

   /**
    * afterPropertiesSet overwrites this value, so a value set earlier does not survive
    * initialization.
    */
   public void setIamEndpoint(String iamEndpoint) {
      this.iamEndpoint = iamEndpoint;
   }

   /**
    * Called once from afterPropertiesSet. Each step of the chain is null-checked, and the result
    * is null if the body, its properties or the user scope is missing; otherwise it is the scope's
    * string form.
    */
   private String queryUserScope() {
      PropertyInfo propertyInfo = exchange(buildUri("/config/object/properties", false), HttpMethod.GET,
            newEntity(ecsAuthTokenClient.getHeaders(), null), PropertyInfo.class).getBody();
      return propertyInfo == null || propertyInfo.getAllProperties() == null ||
            propertyInfo.getAllProperties().getUserScope() == null ? null :
         propertyInfo.getAllProperties().getUserScope().toString();
   }

   /**
    * Returns the configured Vpool id, or else the first Vpool listed by ECS; the result is cached.
    * @return
    */
   private String getDataServiceVpoolId() {
      // A configured id wins unless it is blank; otherwise the first Vpool listed by ECS is used.
      // For example, a blank setting triggers one listing request, whose first id is then cached.
      // A null lookup leaves the field null, so the next call tries again.
      if (defaultDataServiceVpoolId == null) {
         defaultDataServiceVpoolId = Strings.isBlank(getEnv().getEcsVpoolId())? getServiceVpoolId() : getEnv().getEcsVpoolId();
      }
      return defaultDataServiceVpoolId;
   }

   /**
    * A null result counts as a failure. Otherwise the numeric status from the SDK's HTTP metadata
    * is mapped to Spring's HttpStatus and checked for the 2xx range.
    */
   private boolean isSuccessful(AmazonWebServiceResult<ResponseMetadata> result) {
      return result != null && HttpStatus.valueOf(result
         .getSdkHttpMetadata().getHttpStatusCode()).is2xxSuccessful();
   }
}
