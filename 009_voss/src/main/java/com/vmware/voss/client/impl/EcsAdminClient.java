/*
 * Adapts ECS management operations to the AdminClient contract, treating tenants as ECS namespaces
 * and storage users as either object users or IAM users; listUsers and getOrCreateUser pick
 * between the two with EcsCommonUtil.isIamUserStrategy(). Every remote call goes through the
 * injected EcsMgmtClient, and AppEnv only supplies endpoints and settings. Results are converted
 * into the platform-neutral StorageTenant, StorageUser, S3Credential and CommonUsage models. The
 * get-or-create methods first check whether a namespace, user, policy or key exists and create it
 * if not, so one credential request can create its user and namespace along the way. Each new IAM
 * user gets a per-namespace user policy attached, built from the ecs-user-policy.json resource.
 */
package com.vmware.voss.client.impl;

import com.amazonaws.services.identitymanagement.model.AccessKey;
import com.amazonaws.services.identitymanagement.model.AccessKeyMetadata;
import com.amazonaws.services.identitymanagement.model.AmazonIdentityManagementException;
import com.amazonaws.services.identitymanagement.model.GetAccessKeyLastUsedResult;
import com.amazonaws.services.identitymanagement.model.Policy;
import com.amazonaws.services.identitymanagement.model.User;
import com.vmware.PlatformStorageRegion;
import com.vmware.voss.AppEnv;
import com.vmware.voss.PlatformType;
import com.vmware.voss.annotation.ConditionalOnPlatform;
import com.vmware.voss.client.AdminClient;
import com.vmware.voss.client.EcsAdminClientInterface;
import com.vmware.voss.client.EcsMgmtClient;
import com.vmware.voss.client.impl.model.BlobUser;
import com.vmware.voss.client.impl.model.EcsBucketList;
import com.vmware.voss.client.impl.model.Namespace;
import com.vmware.voss.client.impl.model.NamespaceBillingInfo;
import com.vmware.voss.client.impl.model.Nodes;
import com.vmware.voss.client.impl.model.ObjectUser;
import com.vmware.voss.client.impl.model.ObjectUserCreate;
import com.vmware.voss.client.impl.model.UserSecretKey;
import com.vmware.voss.client.impl.model.UserSecretKeys;
import com.vmware.voss.client.util.AdminClientUtils;
import com.vmware.voss.error.ErrorCategory;
import com.vmware.voss.error.NotFoundException;
import com.vmware.voss.error.RestClientException;
import com.vmware.voss.model.CommonUsage;
import com.vmware.voss.model.Page;
import com.vmware.voss.model.PlatformInfo;
import com.vmware.voss.model.S3Credential;
import com.vmware.voss.model.TenantUser;
import com.vmware.voss.model.UsageScope;
import com.vmware.voss.model.internal.BucketList;
import com.vmware.voss.model.internal.StorageTenant;
import com.vmware.voss.model.internal.StorageUser;
import com.vmware.voss.param.PageBuilder;
import com.vmware.voss.util.AmazonModelConverter;
import com.vmware.voss.util.AmazonUtil;
import com.vmware.voss.util.EcsCommonUtil;
import com.vmware.voss.util.EcsModelConverter;
import com.vmware.voss.util.IdUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Registered as a Spring component, with ConditionalOnPlatform tying this bean to the ECS platform
 * type and to the AdminClient type.
 */
@Component
@ConditionalOnPlatform(platforms = PlatformType.ECS, type = AdminClient.class)
public class EcsAdminClient implements EcsAdminClientInterface {
   private static final Logger logger = LoggerFactory.getLogger(EcsAdminClient.class);

   /**
    * Source of the ECS console, S3 and admin endpoints, the admin username and the logo settings
    * used by the console URL methods and customizePlatformInfo.
    */
   @Autowired
   private AppEnv appEnv;

   /**
    * Performs every ECS management and IAM request this class makes; the methods here only
    * sequence those calls and convert their results.
    */
   @Autowired
   private EcsMgmtClient ecsMgmtClient;

   @Override
   public List<StorageTenant> listTenants() {
      List<Namespace> namespaces = ecsMgmtClient.listNamespaces();
      return namespaces2StorageTenants(namespaces);
   }

   @Override
   public Page<StorageTenant> getStorageTenants(long offset, long limit, String filter) {
      // All namespaces are fetched and filtered locally; paging is applied afterwards.
      List<StorageTenant> storageTenants = ecsMgmtClient.listNamespaces().stream()
                                                        .map(EcsAdminClient::namespace2StorageTenant)
                                                        .filter(storageTenant -> AdminClientUtils.filter(filter, storageTenant))
                                                        .collect(Collectors.toList());
      // The total is the size after filtering but before paging, so callers see how many tenants
      // match the filter, not how many fit on the page.
      long total = storageTenants.size();
      return new PageBuilder<>(storageTenants, offset, limit, true)
               .total(total)
               .build();
   }

   @Override
   public boolean hasTenant(String storageTenantId) {
      // Any RestClientException from the lookup counts as "not found", and a null tenant does too,
      // so callers such as createUser and createOrUpdateTenant treat both as a missing namespace.
      try {
         StorageTenant t = getTenant(storageTenantId);
         return t != null;
      }
      catch (RestClientException e) {
         // The tenant id is not found in ECS storage endpoint.
         logger.error(e.getMessage());
         return false;
      }
   }

   @Override
   public StorageTenant getTenant(String storageTenantId) {
      // The result's group id is forced to the requested id by wrapStorageTenantResponse, and a
      // null namespace yields null.
      Namespace namespace = ecsMgmtClient.getNamespace(storageTenantId);
      return wrapStorageTenantResponse(namespace, storageTenantId);
   }

   @Override
   public StorageTenant createTenant(StorageTenant storageTenant) {
      // The tenant's group id becomes the ECS namespace name, and the returned tenant carries that
      // same group id.
      Namespace namespace = ecsMgmtClient.createNamespace(storageTenant.getGroupId());
      return wrapStorageTenantResponse(namespace, storageTenant.getGroupId());
   }

   @Override
   public boolean deleteTenant(String storageTenantId) {
      return ecsMgmtClient.deleteNamespace(storageTenantId);
   }

   @Override
   public StorageTenant createOrUpdateTenant(StorageTenant storageTenant, boolean enabled) {
      // Only creation is possible: an existing namespace is never changed, and the caller's object
      // is handed back as is, so the enabled flag has no effect here.
      if (!hasTenant(storageTenant.getGroupId())) {
         // no need to check the response, if error happens an exception will be thrown.
         return createTenant(storageTenant);
      }
      // There is no way to update ECS namespaces, so skip this step.
      return storageTenant;
   }

   @Override
   public List<StorageUser> listUsers(String storageTenantId, boolean activeOnly) {
      // Under the IAM strategy, users come from the IAM user list and the object-user API is not
      // called at all.
      if (EcsCommonUtil.isIamUserStrategy()) {
         return listIamUsers(storageTenantId);
      }

      List<BlobUser> users = ecsMgmtClient.listObjectUsers(storageTenantId);
      // Null entries from the platform and null conversion results are both dropped, so the list
      // may be shorter than the raw object-user list.
      return users.stream()
                  .filter(Objects::nonNull)
                  .map(u -> toStorageUser(storageTenantId, u))
                  .filter(Objects::nonNull)
                  .collect(Collectors.toList());
   }

   @Override
   public boolean hasUser(String storageTenantId, String storageUserId) {
      return ecsMgmtClient.getObjectUser(storageTenantId, storageUserId) != null;
   }

   @Override
   public StorageUser getUser(String storageTenantId, String storageUserId) {
      ObjectUser user = ecsMgmtClient.getObjectUser(storageTenantId, storageUserId);
      return user == null ? null : user.toStorageUser();
   }

   @Override
   public StorageUser getUser(String canonicalId){
      String storageTenantId = IdUtils.namespaceIdSubByAt(canonicalId);
      return getUser(storageTenantId, canonicalId);
   }

   @Override
   public StorageUser createUser(StorageUser user, String storageTenantId, String storageUserId) {
      // if the namespace is missing, we create it.
      if (!hasTenant(storageTenantId)) {
         StorageTenant tenant = new StorageTenant();
         tenant.setGroupId(storageTenantId);
         this.createTenant(tenant);
      }

      ObjectUserCreate objectUserCreate = ecsMgmtClient.createObjectUser(storageTenantId, storageUserId);
      // The returned StorageUser merges the create response with the caller's user object; a null
      // response from the management client gives null.
      return objectUserCreate == null ? null
                                      : ObjectUserCreate.toStorageUser(objectUserCreate, user, storageTenantId);
   }

   @Override
   public StorageUser getOrCreateUser(String storageTenantId, String storageUserId, TenantUser.Role userRole) {
      StorageUser storageUser;
      // The IAM path passes no tags and ignores the role, while the object-user path also makes
      // sure the user ends up enabled.
      if (EcsCommonUtil.isIamUserStrategy()) {
         storageUser = getOrCreateIamUser(storageTenantId, storageUserId, Collections.emptyMap());
      } else {
         storageUser = getOrCreateObjectUser(storageTenantId, storageUserId, userRole);
      }
      return storageUser;
   }

   @Override
   public boolean enableUser(String storageTenantId, String storageUserId) {
      return ecsMgmtClient.enableObjectUser(storageTenantId, storageUserId);
   }

   @Override
   public boolean disableUser(String storageTenantId, String storageUserId) {
      return ecsMgmtClient.disableObjectUser(storageTenantId, storageUserId);
   }

   @Override
   public boolean deleteUser(String storageTenantId, String storageUserId, boolean purgeData) {
      return ecsMgmtClient.deleteObjectUser(storageTenantId, storageUserId, purgeData);
   }

   @Override
   public String getCanonicalUserId(String storageTenantId, String storageUserId){
      StorageUser user = getUser(storageTenantId, storageUserId);
      return user == null ? null : user.getCanonicalUserId();
   }

   @Override
   public List<S3Credential> listUserS3Credentials(String storageTenantId, String storageUserId,
                                                   S3Credential.S3CredentialType type) {
      // Only the user id is used to find keys; the tenant id and credential type do not affect the
      // result.
      return listObjectUserS3Credentials(storageUserId);
   }

   @Override
   public S3Credential getOrCreateS3Credential(String storageTenantId, String storageUserId) {
      // getUserS3Credential throws NotFoundException when the list is empty. Because
      // listObjectUserS3Credentials turns platform errors into an empty list, a failed lookup also
      // leads to creating a new key.
      try {
         // user id is the username of a user
         return getUserS3Credential(storageUserId);
      }
      catch (NotFoundException e) {
         // user id is the username of a user
         return createUserS3Credential(storageTenantId, storageUserId);
      }
   }

   @Override
   public S3Credential getUserS3Credential(String accessKey) {
      // validate and get current credentials.
      List<S3Credential> s3Credentials = listObjectUserS3Credentials(accessKey);

      if (CollectionUtils.isEmpty(s3Credentials)) {
         throw new NotFoundException("S3_ACCESS_KEY_NOT_FOUND", new Object[]{accessKey});
      }

      // With more than one key, they are sorted by creation date in descending order and the first
      // is taken; keys created at T1 and T2 with T2 later give the T2 key. A single key skips the
      // sort.
      return s3Credentials.size() == 1 ? s3Credentials.get(0)
                                       : s3Credentials.stream()
                                                      .sorted(Comparator.comparing(S3Credential::getCreatedDate)
                                                                        .reversed())
                                                      // always get the newest one
                                                      .collect(Collectors.toList())
                                                      .get(0);

   }

   @Override
   public S3Credential createUserS3Credential(String storageTenantId, String storageUserId) {
      // The object user is created first if it does not exist, because the key call needs an
      // existing user.
      validateAndCreateUser(storageTenantId, storageUserId);
      // The key is first requested with rotation on; createS3Credential retries once without
      // rotation if that request fails.
      return createS3Credential(storageTenantId, storageUserId, true);
   }

   @Override
   public boolean removeUserS3Credential(String storageTenantId, String accessKey, String secretKey) {
      return ecsMgmtClient.removeObjectUserS3Credential(storageTenantId, accessKey, secretKey);
   }

   @Override
   public String getProviderConsoleSsoUrl(String lang) {
      // The language argument is not used; the console endpoint from AppEnv is returned unchanged.
      return appEnv.getEcsCmcEndpoint();
   }

   @Override
   public String getConsoleGroupSearchUrl(String tenantId) {
      // Like the SSO URL, this returns the ECS console endpoint whatever tenant id is passed.
      return appEnv.getEcsCmcEndpoint();
   }

   @Override
   public List<String> getRegions() {
      // ECS is reported with a single region, the default platform storage region.
      return Collections.singletonList(PlatformStorageRegion.DEFAULT.getName());
   }

   @Override
   public CommonUsage getStorageTenantUsage(String storageTenantId) {
      // Usage starts from zero, and each early return below hands back these zeros instead of
      // failing.
      CommonUsage usage = CommonUsage.fromZero(UsageScope.TENANT);

      // hasTenant swallows lookup errors, so an unreachable namespace also gives zero usage rather
      // than an exception.
      if (!hasTenant(storageTenantId)) {
         // The tenant is not found. Return usage with zeros.
         return usage;
      }

      NamespaceBillingInfo billingInfo = ecsMgmtClient.getBillingInfo(storageTenantId);
      if (billingInfo == null) {
         // We return tenant usage with zeros.
         return usage;
      }

      // Only bucket count, object count and byte total are copied from the billing data; other
      // CommonUsage fields keep their zero values.
      usage.setBucketCount(billingInfo.getBucketCount());
      usage.setObjectCount(billingInfo.getTotalObjects());
      usage.setUsedBytes(billingInfo.getTotalBytes());
      return usage;
   }

   @Override
   public CommonUsage getUserUsage(String storageTenantId, String storageUserId) {
      // Per-user usage is not queried; a zeroed USER-scoped usage is always returned.
      return CommonUsage.fromZero(UsageScope.USER);
   }

   @Override
   public Map<String, List<BucketList.BucketMeta>> listAllBuckets(String storageTenantId) {
      EcsBucketList objectBuckets = ecsMgmtClient.listBuckets(storageTenantId);

      // Buckets are grouped by their owner string, so one owner's buckets end up in a single list.
      Map<String, List<EcsBucketList.BucketMeta>> objectBucketMaps = objectBuckets.getObjectBucket()
                                                                                   .stream()
                                                                                   .collect(Collectors.groupingBy(
                                                                                         EcsBucketList.BucketMeta::getOwner));

      List<BucketList> bucketLists = objectBucketMaps.entrySet()
                                                     .stream()
                                                     .map(b -> {
                                                        BucketList bl = new BucketList();
                                                        // The owner is reduced with IdUtils.userNameSubByAt,
                                                        // and that result becomes the key of the returned
                                                        // map.
                                                        bl.setUserId(IdUtils.userNameSubByAt(b.getKey()));
                                                        bl.setBuckets(b.getValue()
                                                                       .stream()
                                                                       .map(EcsBucketList.BucketMeta::toBucketMeta)
                                                                       .collect(Collectors.toList()));
                                                        return bl;
                                                     })
                                                     .collect(Collectors.toList());

      // Owners whose bucket list is empty are left out of the result map.
      return bucketLists.stream()
                        .filter(bl -> CollectionUtils.isNotEmpty(bl.getBuckets()))
                        .collect(Collectors.toMap(BucketList::getUserId, BucketList::getBuckets));
   }

   @Override
   public boolean isAllUsers(String storageUserId) {
      return AdminClientUtils.equalsToAllUsers(storageUserId);
   }

   @Override
   public String getAllUsers() {
      return "*";
   }

   @Override
   public void customizePlatformInfo(PlatformInfo platformInfo) {
      // The ECS admin username is reported as the account id, and the console, S3 and admin
      // endpoints are registered as services.
      platformInfo.setAccountId(appEnv.getEcsAdminUsername());
      platformInfo.addServices(PlatformInfo.ServiceType.MANAGEMENT_CONSOLE, appEnv.getEcsCmcEndpoint());
      platformInfo.addServices(PlatformInfo.ServiceType.S3, appEnv.getEcsS3Endpoint());
      platformInfo.addServices(PlatformInfo.ServiceType.ADMINISTRATION, appEnv.getEcsAdminEndpoint());
      // getSystemVersion makes a node query to the management API, and the version it sets may be
      // null.
      platformInfo.setVersion(getSystemVersion());

      platformInfo.setLogoUri(AdminClientUtils.generateLogoUri(appEnv.getStaticAssetsImagesPath(),
                                                               PlatformType.ECS.name(),
                                                               appEnv.getLogoFileExtension()));
   }

   @Override
   public String getUserScope() {
      return ecsMgmtClient.getUserScope();
   }

   /**
    * IAM user based APIs
    */

   @Override
   public List<StorageUser> listIamUsers(String storageTenantId) {
      // Every IAM user is converted through EcsModelConverter; unlike listUsers, no null entries
      // are filtered out here.
      return ecsMgmtClient.listIamUsers(storageTenantId)
                          .stream()
                          .map(EcsModelConverter::toStorageUser)
                          .collect(Collectors.toList());
   }

   @Override
   public StorageUser getIamUser(String storageTenantId, String storageUserId) {
      User iamUser = ecsMgmtClient.getIamUser(storageTenantId, storageUserId);
      return EcsModelConverter.toStorageUser(iamUser);
   }

   @Override
   public StorageUser createIamUser(String storageTenantId, String storageUserId,
                                    Map<String, String> userTags) {
      // The user must exist before the policy can be attached, because the attach call uses the
      // created user's name. The policy is fetched or created after the user, and its ARN is what
      // gets attached.
      User iamUser = ecsMgmtClient.createIamUser(storageTenantId, storageUserId, userTags);
      // Get or create userPolicy in the tenant account.
      Policy tenantUserPolicy = getOrCreateUserPolicy(storageTenantId);
      // Attach the userPolicy to the IAM user.
      ecsMgmtClient.attachIamPolicy(storageTenantId, iamUser.getUserName(), tenantUserPolicy.getArn());
      return EcsModelConverter.toStorageUser(iamUser);
   }

   @Override
   public boolean deleteIamUser(String storageTenantId,
                                String storageUserId) {
      return ecsMgmtClient.deleteIamUser(storageTenantId, storageUserId);
   }

   @Override
   public boolean hasIamUser(String storageTenantId, String storageUserId) {
      // Existence is judged only by a non-null result from getIamUser; any exception the client
      // throws goes up to the caller.
      return ecsMgmtClient.getIamUser(storageTenantId, storageUserId) != null;
   }

   @Override
   public String getCanonicalIamUserId(String storageTenantId, String storageUserId) {
      StorageUser user = getIamUser(storageTenantId, storageUserId);
      return user == null ? null : user.getCanonicalUserId();
   }

   public Policy getOrCreateUserPolicy(String accountId) {
      // The lookup uses the ARN from getUserPolicyArn, which embeds the same name that
      // createUserPolicy gives a new policy, so for a given namespace the lookup and the creation
      // refer to one policy.
      Policy policy = getUserPolicy(accountId);
      return policy == null ? createUserPolicy(accountId) : policy;
   }

   @Override
   public List<S3Credential> listIamS3Credentials(String storageTenantId, String storageUserId,
                                                  S3Credential.S3CredentialType type) {
      List<AccessKeyMetadata> accessKeyMetadataList = listIamAccessKeys(storageTenantId, storageUserId);
      // A missing or empty key list gives an empty result. listIamAccessKeys itself rethrows
      // access-denied and no-such-entity errors and turns other IAM errors into an empty list.
      if (CollectionUtils.isEmpty(accessKeyMetadataList)) {
         return Collections.emptyList();
      }
      // Keys are ordered by creation date in descending order, which lets
      // getOrCreateIamS3Credential pick the newest active key with findFirst.
      return accessKeyMetadataList.stream()
                                  .sorted(Comparator.comparing(AccessKeyMetadata::getCreateDate).reversed())
                                  .map(item -> {
                                     S3Credential s3Credential = new S3Credential();
                                     s3Credential.setAccessKey(item.getAccessKeyId());
                                     s3Credential.setActive(item.getStatus());
                                     s3Credential.setType(type);
                                     s3Credential.setCreatedDate(item.getCreateDate());
                                     s3Credential.setOwner(storageUserId);
                                     // IAM keys are marked immutable, and the stored owner is the
                                     // requested user id, not a value read from the key metadata.
                                     s3Credential.setImmutable(true);
                                     // Each key costs one extra last-used request; a failed lookup
                                     // leaves the last access date null instead of failing the
                                     // whole listing.
                                     s3Credential.setLastAccessDate(getIamAccessKeyLastUsed(storageTenantId,
                                                                                            storageUserId,
                                                                                            item.getAccessKeyId()));
                                     return s3Credential;

                                  })
                                  .collect(Collectors.toList());
   }

   @Override
   public S3Credential createIamS3Credential(String storageTenantId, String storageUserId,
                                             Map<String, String> userTags) {
      // Create the IAM user first if it is missing.
      validateAndCreateIamUser(storageTenantId, storageUserId, userTags);
      // AmazonUtil.sleepToTakeEffect runs between creating or checking the user and requesting the
      // key, so the key request always comes after that pause.
      AmazonUtil.sleepToTakeEffect();
      AccessKey accessKey = ecsMgmtClient.createIamS3Credential(storageTenantId, storageUserId).getAccessKey();
      // The result is built from the created AccessKey, converted through AmazonModelConverter.
      return AmazonModelConverter.toS3Credential(accessKey);
   }

   @Override
   public S3Credential getOrCreateIamS3Credential(String storageTenantId, String storageUserId,
                                                  Map<String, String> userTags) {
      List<S3Credential> s3Credentials = listIamS3Credentials(storageTenantId, storageUserId,
                                                              S3Credential.S3CredentialType.USER);
      // The list is newest first, so this picks the most recent active key; a new key, and if
      // needed a new user, is created only when no key is active.
      Optional<S3Credential> cred = s3Credentials.stream().filter(S3Credential::isActive).findFirst();
      return cred.orElseGet(() -> createIamS3Credential(storageTenantId, storageUserId, userTags));

   }

   @Override
   public boolean removeIamS3Credential(String storageTenantId, String accessKey, String secretKey) {
      return ecsMgmtClient.removeIamS3Credential(storageTenantId, accessKey, secretKey);
   }

   private StorageUser getOrCreateObjectUser(String storageTenantId, String storageUserId, TenantUser.Role userRole) {
      StorageUser storageUser;
      // A missing user is created and then enabled; an existing but inactive user is only enabled.
      if (!hasUser(storageTenantId, storageUserId)) {
         // User is not found. Create user and enable the user
         storageUser = createUser(new StorageUser(storageTenantId, storageUserId, userRole), storageTenantId, storageUserId);
         enableUser(storageTenantId, storageUserId);
      }
      else {
         // User exists. Check if it's active status.
         storageUser = getUser(storageTenantId, storageUserId);
         // If the user is NOT enabled, enable it.
         if (!storageUser.isActive()) {
            enableUser(storageTenantId, storageUserId);
         }
      }
      return storageUser;
   }

   private StorageUser getOrCreateIamUser(String storageTenantId, String storageUserId,
                                          Map<String, String> userTags) {
      StorageUser storageUser;
      // An existing IAM user is returned as read, without checking its policy attachment; only a
      // newly created user gets the policy attached.
      if (!hasIamUser(storageTenantId, storageUserId)) {
         // User is not found. Create user.
         storageUser = createIamUser(storageTenantId, storageUserId, userTags);
      }
      else {
         storageUser = getIamUser(storageTenantId, storageUserId);
      }

      return storageUser;
   }

   private Policy getUserPolicy(String storageTenantId) {
      // The policy is looked up by its full ARN in the namespace account, not by its name.
      return ecsMgmtClient.getIamPolicy(storageTenantId, getUserPolicyArn(storageTenantId));
   }

   private Policy createUserPolicy(String storageTenantId) {
      // The policy document is the text of the ecs-user-policy.json class-path resource, loaded by
      // getResource.
      return ecsMgmtClient.createIamPolicy(storageTenantId, getUserPolicyName(storageTenantId),
                                           getResource("ecs-user-policy.json"));
   }

   private static String getUserPolicyArn(String namespaceId) {
      // For namespace "ns1" this gives "urn:ecs:iam::ns1:policy/userPolicy@ns1", embedding the
      // name from getUserPolicyName.
      return String.format("urn:ecs:iam::%s:policy/%s", namespaceId, getUserPolicyName(namespaceId));
   }

   private static String getUserPolicyName(String namespaceId) {
      // For namespace "ns1" the policy name is "userPolicy@ns1", so each namespace has its own
      // policy name.
      return String.format("userPolicy@%s", namespaceId);
   }

   public static String getResource(String name) {
      try {
         // The resource is read as UTF-8 through AmazonUtil's class loader, so the name is
         // resolved against that loader's class path.
         return IOUtils.resourceToString(name, StandardCharsets.UTF_8, AmazonUtil.class.getClassLoader());
      }
      catch (IOException ex) {
         // A missing resource is logged and an empty string is returned instead of an exception,
         // so policy creation still runs.
         logger.error("The policy template {} is not found in resources. Empty policy used.", name);
         return "";
      }

   }

   private String getSystemVersion() {
      Nodes nodes = ecsMgmtClient.getVdcNodes();

      // A null node response or an empty node list gives a null version.
      if (nodes == null || CollectionUtils.isEmpty(nodes.getNodes())) {
         return null;
      }

      // The version of the first node in the list is taken as the system version.
      return nodes.getNodes().get(0).getVersion();
   }

   private StorageTenant wrapStorageTenantResponse(Namespace namespace, String tenantId) {
      if (namespace == null) {
         return null;
      }
      StorageTenant storageTenant = namespace2StorageTenant(namespace);
      // The group id is replaced by the id the caller asked for, overriding the id that
      // namespace2StorageTenant took from the namespace.
      storageTenant.setGroupId(tenantId);

      return storageTenant;
   }

   private List<StorageTenant> namespaces2StorageTenants(List<Namespace> namespaces) {
      return namespaces.stream()
                       .map(EcsAdminClient::namespace2StorageTenant)
                       .collect(Collectors.toList());
   }

   private static StorageTenant namespace2StorageTenant(Namespace namespace) {
      // A null namespace maps to null, so the tenant lists built from this mapping can contain
      // null entries.
      return namespace == null
             ? null
             : StorageTenant.fromIdAndName(namespace.getId(), namespace.getName());
   }

   private StorageUser toStorageUser(String storageTenantId, BlobUser user) {
      // The object user's own userid is passed as the storage user id, together with the namespace
      // the listing was made for.
      return user.toStorageUser(storageTenantId, user.getUserid());
   }

   private void validateAndCreateUser(String storageTenantId, String storageUsername) {
      // The user is created only when hasUser reports no object user, so an existing user is left
      // unchanged.
      if (!hasUser(storageTenantId, storageUsername)) {
         StorageUser user = new StorageUser();
         user.setUserId(storageUsername);
         createUser(user, storageTenantId, storageUsername);
      }
   }

   /**
    * The id is passed to the management client's key listing as given; createS3Credential passes
    * the same value as the user id.
    */
   private List<S3Credential> listObjectUserS3Credentials(String accessKey) {
      try {
         UserSecretKeys userSecretKeys = ecsMgmtClient.listObjectUserS3Credentials(accessKey);
         // A null response or any RestClientException gives an empty list, which
         // getUserS3Credential then turns into a NotFoundException.
         return userSecretKeys == null ? Collections.emptyList()
                                       : UserSecretKeys.toS3Credentials(userSecretKeys, accessKey,
                                                                        EcsCommonUtil.isIamUserStrategy());
      }
      catch (RestClientException e) {
         logger.warn("S3 keys {} is not found in storage platform.", accessKey);
         return Collections.emptyList();
      }
   }

   private S3Credential createS3Credential(String namespaceId, String accessKey, boolean isRotate) {
      try {
         // The last flag given to toS3Credential tracks the current user strategy, so the
         // credential shape matches the listing path.
         UserSecretKey userSecretKey = ecsMgmtClient.createObjectUserS3Credential(namespaceId, accessKey, isRotate);
         return userSecretKey == null ? null
                                      : UserSecretKey.toS3Credential(userSecretKey, accessKey, true, EcsCommonUtil.isIamUserStrategy());
      }
      catch (RestClientException e) {
         // Retry once without rotation
         if (isRotate) {
            // Only the rotating attempt is retried, once and without rotation; an error on the
            // non-rotating attempt is rethrown unchanged.
            return createS3Credential(namespaceId, accessKey, false);
         }
         throw e;
      }
   }

   private List<AccessKeyMetadata> listIamAccessKeys(String namespaceId, String iamUsername) {
      try {
         return ecsMgmtClient.listIamCredentials(namespaceId, iamUsername).getAccessKeyMetadata();
      }
      catch (AmazonIdentityManagementException e) {
         // Access-denied and no-such-entity errors are rethrown so callers can tell them apart;
         // other IAM errors are logged and treated as having no keys.
         if (ErrorCategory.ACCESS_DENIED.getCode().equals(e.getErrorCode())
             || ErrorCategory.NO_SUCH_ENTITY.getCode().equals(e.getErrorCode())) {
            throw e;
         }
         logger.error(String.format("The credential for user %s cannot be found.", iamUsername), e);
         return Collections.emptyList();
      }
   }

   private Date getIamAccessKeyLastUsed(String namespaceId, String iamUsername, String accessKey) {
      try {
         GetAccessKeyLastUsedResult result = ecsMgmtClient.getAccessKeyLastUsed(namespaceId, accessKey);
         // Only an AmazonIdentityManagementException is caught here and turned into a null date.
         return result.getAccessKeyLastUsed().getLastUsedDate();
      }
      catch (AmazonIdentityManagementException e) {
         logger.error("Cannot get the last used time for access key {} of the user {} in account {}.", accessKey , iamUsername, namespaceId);
         return null;
      }
   }

   private void validateAndCreateIamUser(String storageTenantId, String storageUserId, Map<String, String> tags ){
      // The IAM user is created only when missing; an existing user is reused without changing its
      // tags.
      if(!hasIamUser(storageTenantId,storageUserId)){
         createIamUser(storageTenantId, storageUserId, tags);
      }
   }
}
