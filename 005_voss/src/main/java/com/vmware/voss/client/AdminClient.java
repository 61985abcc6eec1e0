package com.vmware.voss.client;

import com.amazonaws.services.identitymanagement.model.Policy;
import com.amazonaws.services.organizations.model.Account;
import com.amazonaws.services.organizations.model.CreateAccountStatus;
import com.amazonaws.services.organizations.model.Handshake;
import com.amazonaws.services.s3.model.StorageClass;
import com.vmware.voss.config.ContextHolder;
import com.vmware.voss.error.NotImplementedException;
import com.vmware.voss.model.CommonUsage;
import com.vmware.voss.model.DataCenter;
import com.vmware.voss.model.Osd;
import com.vmware.voss.model.Page;
import com.vmware.voss.model.PlatformBill;
import com.vmware.voss.model.PlatformInfo;
import com.vmware.voss.model.PlatformUsageData;
import com.vmware.voss.model.Quotas;
import com.vmware.voss.model.S3Credential;
import com.vmware.voss.model.StoragePolicy;
import com.vmware.voss.model.TaskResult;
import com.vmware.voss.model.TenantUser;
import com.vmware.voss.model.TrafficUsage;
import com.vmware.voss.model.internal.BandwidthUsage;
import com.vmware.voss.model.internal.BucketList;
import com.vmware.voss.model.internal.LicenseData;
import com.vmware.voss.model.internal.StorageTenant;
import com.vmware.voss.model.internal.StorageUser;
import com.vmware.voss.model.internal.StorageUserCredential;
import com.vmware.voss.model.internal.TotalStatistics;
import com.vmware.voss.param.filter.ResourceFilter;
import com.vmware.voss.service.PlatformHealthService;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Common interface that defines administrative requests.
 */
public interface AdminClient {

   /**
    * Gets a list of storage tenants.
    * @return the list of tenants.
    */
   default List<StorageTenant> listTenants() {
      // Every operation here defaults to throwing NotImplementedException, so an implementation
      // overrides only what its provider supports, and callers must be ready for that exception on
      // the rest. customizePlatformInfo is the only method without a default, so every
      // implementation has to define it, even as a no-op.
      throw new NotImplementedException();
   }

   /**
    * get storage tenants with pagination and filter
    *
    * @param offset offset
    * @param limit limit
    * @param filter tenant filter
    * @return storage tenants
    */
   default Page<StorageTenant> getStorageTenants(long offset, long limit, String filter) {
      // Offset and limit are primitive longs here, so unlike the boxed Long parameters of
      // listUsers and listOsds they can never be passed as null.
      throw new NotImplementedException();
   }

   /**
    * Checks whether the tenant could be found.
    * @param storageTenantId the tenant ID populated by the underlying provider.
    * @return true if the tenant is found.
    */
   default boolean hasTenant(String storageTenantId) {
      throw new NotImplementedException();
   }

   /**
    * Finds the provisioned information about the given tenant.
    * @param storageTenantId the ID populated by the underlying provider.
    * @return the information about the tenant if found.
    */
   default StorageTenant getTenant(String storageTenantId) {
      throw new NotImplementedException();
   }

   /**
    * Creates the storage tenant using given info.
    * @param tenant the access info for creation.
    * @return the created tenant.
    */
   default StorageTenant createTenant(StorageTenant tenant) {
      throw new NotImplementedException();
   }

   /**
    * Updates the storage tenant using given info.
    * @param tenant the access info for update.
    * @return the updated tenant.
    */
   default StorageTenant updateTenant(StorageTenant tenant) {
      throw new NotImplementedException();
   }

   /**
    * Deletes the storage tenant.
    * @param storageTenantId ID populated by underlying admin client.
    * @return boolean deleted or not.
    */
   default boolean deleteTenant(String storageTenantId) {
      throw new NotImplementedException();
   }

   /**
    * Creates or updates a storage tenant.
    * @param tenant the access info for creation.
    * @param enabled enabled flag.
    * @return the tenant.
    */
   default StorageTenant createOrUpdateTenant(StorageTenant tenant, boolean enabled) {
      throw new NotImplementedException();
   }

   /**
    * Gets a list of storage tenant users.
    * @param storageTenantId the ID of the tenant filtered by.
    * @param activeOnly to list active users only.
    * @return the list of users.
    */
   default List<StorageUser> listUsers(String storageTenantId, boolean activeOnly) {
      // This overload is scoped to one tenant. The three-argument listUsers takes no tenant ID and
      // pages by offset, limit and filters instead.
      throw new NotImplementedException();
   }

   /**
    * Checks whether the user could be found.
    * @param storageTenantId the ID filtered by.
    * @param storageUserId the user ID populated by the underlying provider.
    * @return true if the user is found.
    */
   default boolean hasUser(String storageTenantId, String storageUserId) {
      throw new NotImplementedException();
   }

   /**
    * Finds the provisioned information about the given user.
    * @param storageTenantId the ID filterd by.
    * @param storageUserId the ID populated by the underlying provider.
    * @return the information about the user if found.
    */
   default StorageUser getUser(String storageTenantId, String storageUserId) {
      throw new NotImplementedException();
   }

   /**
    * Finds the provisioned information about the given user.
    * @param canonicalId the ID populated by the underlying provider.
    * @return the information about the user if found.
    */
   default StorageUser getUser(String canonicalId) {
      // This overload finds a user by canonical ID alone, with no tenant ID. The two-argument form
      // needs both the tenant and the user ID.
      throw new NotImplementedException();
   }

   /**
    * Creates a user if it doesn't exist..
    * @param user the user with which the user is to be created.
    * @param storageTenantId ID populated by underlying provider.
    * @param storageUserId tenantUserId
    * @return the information about the user if found.
    */
   default StorageUser createUser(StorageUser user, String storageTenantId, String storageUserId) {
      // The tenant and user IDs are passed apart from the user bean here. The single-argument
      // createUser takes only the bean.
      throw new NotImplementedException();
   }

   /**
    * Creates user if not exist.
    *
    * @param storageTenantId tenant id
    * @param storageUserId   user id
    * @param userRole        user role
    * @return created storage user
    */
   default StorageUser getOrCreateUser(String storageTenantId, String storageUserId, TenantUser.Role userRole) {
      throw new NotImplementedException();
   }

   /**
    * Enable a user account
    * @param storageTenantId tenant id
    * @param storageUserId  user id
    * @return true if user could be enabled successfully
    */
   default boolean enableUser(String storageTenantId, String storageUserId) {
      throw new NotImplementedException();
   }

   /**
    * Disable the user login.
    *
    * @param storageTenantId tenant id
    * @param storageUserId user id
    * @return true if success
    */
   default boolean disableUser(String storageTenantId, String storageUserId) {
      throw new NotImplementedException();
   }

   /**
    * clean up user credentials before disable the user.
    * @param storageTenantId tenant id
    * @param storageUserId user id
    */
   default void cleanUpUserCredentials(String storageTenantId, String storageUserId) {
      // This method returns nothing, so a failed cleanup can only surface as an exception.
      throw new NotImplementedException();
   }

   /**
    * Deletes the provisioned user.
    *
    * @param storageTenantId the ID filtered by.
    * @param storageUserId the ID populated by underlying provider.
    * @param purgeData whether delete all objects or not.
    * @return whether the user is deleted.
    */
   default boolean deleteUser(String storageTenantId, String storageUserId, boolean purgeData) {
      // The boolean result covers the user record. purgeData decides whether stored objects are
      // deleted as well.
      throw new NotImplementedException();
   }

   /**
    * Gets unique identity of a user.
    * @param storageTenantId the ID filtered by.
    * @param storageUserId the ID populated by underlying provider.
    * @return the identity.
    */
   default String getCanonicalUserId(String storageTenantId, String storageUserId) {
      throw new NotImplementedException();
   }

   /**
    * Creates an admin user if it doesn't exist.
    * @param storageTenantId the ID filtered by.
    * @return the created user.
    */
   default StorageUser getOrCreateTenantAdmin(String storageTenantId) {
      throw new NotImplementedException();
   }

   /**
    * Get S3 credentials for the user.
    * @param storageTenantId the ID filtered by.
    * @param storageUserId the ID of the user.
    * @param type credential type
    * @return S3 credentials.
    */
   default List<S3Credential> listUserS3Credentials(String storageTenantId, String storageUserId, S3Credential.S3CredentialType type) {
      throw new NotImplementedException();
   }

   /**
    * Gets S3 credential of a user from backend, or create one if no one exits.
    * @param storageTenantId the ID filtered by.
    * @param storageUserId the ID of the user.
    * @return S3 credential
    */
   default S3Credential getOrCreateS3Credential(String storageTenantId, String storageUserId) {
      throw new NotImplementedException();
   }

   /**
    * Gets S3 credential of a user from backend.
    * @param accessKey access key
    * @return S3 credential.
    */
   default S3Credential getUserS3Credential(String accessKey) {
      throw new NotImplementedException();
   }

   /**
    * Creates S3 credential of a user.
    * @param storageTenantId the ID filtered by.
    * @param storageUserId the ID of the user.
    * @return S3 credential
    */
   default S3Credential createUserS3Credential(String storageTenantId, String storageUserId) {
      throw new NotImplementedException();
   }

   /**
    * Enable a S3 credential.
    * @param accessKey access key
    * @return the credential
    */
   default S3Credential enableUserS3Credential(String accessKey) {
      throw new NotImplementedException();
   }

   /**
    * Disable a S3 credential.
    * @param accessKey access key
    * @return the credential
    */
   default S3Credential disableUserS3Credential(String accessKey) {
      throw new NotImplementedException();
   }

   /**
    * Removes the S3 credentials for the storage user.
    * @param storageTenantId tenant id
    * @param storageUserId user id
    * @param accessKey the value of the key.
    * @return whether the key has been removed.
    */
   default boolean removeUserS3Credential(String storageTenantId, String storageUserId, String accessKey) {
      // Removal takes the tenant and user IDs along with the key. Enable, disable and lookup
      // locate a credential by access key alone.
      throw new NotImplementedException();
   }

   /**
    * Gets the provider console sso url.
    *
    * @param lang language
    * @return console SSO url
    */
   default String getProviderConsoleSsoUrl(String lang) {
      throw new NotImplementedException();
   }

   /**
    * Gets the group searching url.
    *
    * @param storageTenantId tenant id
    * @return url
    */
   default String getConsoleGroupSearchUrl(String storageTenantId) {
      throw new NotImplementedException();
   }

   /**
    * Gets regions.
    * @return a list of regions.
    */
   default List<String> getRegions() {
      throw new NotImplementedException();
   }

   /**
    * Get the tenant usage
    *
    * @param storageTenantId tenant id
    * @return usage
    */
   default CommonUsage getStorageTenantUsage(String storageTenantId) {
      throw new NotImplementedException();
   }

   /**
    * Get the user usage
    *
    * @param storageTenantId tenant id
    * @param storageUserId the ID populated by the underlying provider.
    * @return usage
    */
   default CommonUsage getUserUsage(String storageTenantId, String storageUserId) {
      throw new NotImplementedException();
   }

   /**
    * get all of the s3 buckets belonging to tenant, grouped by key
    * @param storageTenantId tenant id
    * @return buckets
    */
   default Map<String, List<BucketList.BucketMeta>> listAllBuckets(String storageTenantId) {
      throw new NotImplementedException();
   }

   /**
    * Invite external account as new organization member
    *
    * @param storageTenantId the ID populated by the underlying provider.
    * @param notes invite notes
    * @return handshakeId
    */
   default String inviteAccount(String storageTenantId, String notes) {
      // The account, invite and policy operations from here on return AWS Organizations and IAM
      // model types. An implementation for another provider has to build those types or leave
      // these methods unimplemented.
      throw new NotImplementedException();
   }

   /**
    * Cancels an account invite from the organization
    *
    * @param storageTenantId tenant id
    * @return HandshakeId the returned unique ID of the invite
    */
   default String cancelInvite(String storageTenantId) {
      throw new NotImplementedException();
   }

   /**
    * Get or create user policy.
    *
    * @param storageTenantId tenant id
    * @return user policy
    */
   default Policy getOrCreateUserPolicy(String storageTenantId) {
      throw new NotImplementedException();
   }

   /**
    * Create a account
    *
    * @param email email addr
    * @return accountId
    */
   default String createAccount(String email) {
      throw new NotImplementedException();
   }

   /**
    * Reset account
    *
    * @param storageTenantId tenant id
    * @param orgUnitId org unit id
    * @return success or not
    */
   default boolean resetAccount(String storageTenantId, String orgUnitId) {
      throw new NotImplementedException();
   }

   /**
    * Remove account.
    * @param storageTenantId tenant id
    * @return success or not
    */
   default boolean removeAccount(String storageTenantId) {
      throw new NotImplementedException();
   }

   /**
    * Validate account clean up.
    * @param storageTenantId tenant id
    * @return validate success or not
    */
   default boolean validateAccountCleanUp(String storageTenantId) {
      throw new NotImplementedException();
   }

   /**
    * Clean up account resources in exited account.
    * @param storageTenantId tenant id
    * @return success or not
    */
   default boolean cleanUpAccount(String storageTenantId) {
      throw new NotImplementedException();
   }

   /**
    * Get account detailed info
    *
    * @param storageTenantId tenant id
    * @return the specified account's metadata
    */
   default Account describeAccount(String storageTenantId) {
      throw new NotImplementedException();
   }

   /**
    * Get accounts those are created in root but without primary account id tag.
    * @return the account list.
    */
   default List<Account> listAccountsInRootWithoutPrimaryAccountId() {
      throw new NotImplementedException();
   }

   /**
    * Get the primary account id.
    * @return the primary account id.
    */
   default String getPrimaryAccountId() {
      throw new NotImplementedException();
   }

   /**
    * List all the accounts
    *
    * @return the list of accounts under the organization
    */
   default List<Account> listAccounts() {
      throw new NotImplementedException();
   }

   /**
    * Retrieve status of CreateAccount requests
    *
    * @param storageTenantId tenant id
    * @return the status of the create account.
    */
   default CreateAccountStatus getCreateAccountStatus(String storageTenantId) {
      throw new NotImplementedException();
   }

   /**
    * get account by account request
    *
    * @param createAccountRequestId the create account request id.
    * @return the account.
    */
   default Account getAccountByRequestId(String createAccountRequestId) {
      throw new NotImplementedException();
   }

   /**
    * Get handshake metadata
    *
    * @param storageTenantId tenant id
    * @return the specified organization invite
    */
   default Handshake getHandshake(String storageTenantId) {
      throw new NotImplementedException();
   }

   /**
    * match parent id and name
    * @param storageTenantId tenant id
    * @param parentId parent id
    * @param parentName parent name
    * @return true if exist
    */
   default boolean isParentMatch(String storageTenantId, String parentId, String parentName) {
      throw new NotImplementedException();
   }

   /**
    * attach allowed accounts scp policy
    * @param targetId target id
    * @return attach success or not
    */
   default boolean attachAllowedScp(String targetId) {
      throw new NotImplementedException();
   }

   /**
    * attach denied accounts scp policy
    * @param targetId target id
    * @return attach success or not
    */
   default boolean attachDeniedScp(String targetId) {
      throw new NotImplementedException();
   }

   /**
    * check if is the "all" user
    * @param storageUserId user id
    * @return is or not
    */
   default boolean isAllUsers(String storageUserId) {
      // AdminClientUtils already holds ALL_USERS ("*") and equalsToAllUsers for this check.
      throw new NotImplementedException();
   }

   /**
    * get all users
    * @return the all users identity
    */
   default String getAllUsers() {
      throw new NotImplementedException();
   }

   /**
    * get users with pagination and filter
    *
    * @param offset offset
    * @param limit limit
    * @param filter filters
    * @return storage users
    */
   default Page<StorageUser> listUsers(Long offset, Long limit, List<ResourceFilter> filter) {
      // Offset and limit are boxed Long here, so null is a possible argument. The primitive
      // getStorageTenants cannot receive it.
      throw new NotImplementedException();
   }

   /**
    * create user
    * @param user user to create
    * @return created user
    */
   default StorageUser createUser(StorageUser user) {
      throw new NotImplementedException();
   }

   /**
    * delete user
    * @param userFullId user id
    * @param purgeData delete data
    */
   default void deleteUser(String userFullId, boolean purgeData) {
      // Unlike the three-argument deleteUser, this form returns nothing, so it can only report
      // failure by throwing.
      throw new NotImplementedException();
   }

   /**
    * enable temp url
    * @param credential storage user credential
    */
   default void enableTempUrl(StorageUserCredential credential) {
      throw new NotImplementedException();
   }

   /**
    * Get osds
    * @param offset offset
    * @param limit limit
    * @param filter filters
    * @return page data of Osd
    */
   default Page<Osd> listOsds(Long offset, Long limit, List<ResourceFilter> filter) {
      // Offset and limit are boxed Long here, as in the paged listUsers.
      throw new NotImplementedException();
   }

   /**
    * get osd by id
    *
    * @param osdId id of osd
    * @return osd
    */
   default Osd getOsd(String osdId) {
      throw new NotImplementedException();
   }

   /**
    * attach osd
    *
    * @param osdId id of osd
    * @return task result
    */
   default TaskResult attachOsd(String osdId) {
      // Attach and detach return a TaskResult rather than a boolean.
      throw new NotImplementedException();
   }

   /**
    * detach osd
    *
    * @param osdId id of osd
    * @return task result
    */
   default TaskResult detachOsd(String osdId) {
      throw new NotImplementedException();
   }

   /**
    * Get quota and storage usage of provider.
    * @return quota and storage usage of the whole platform
    */
   default CommonUsage getProviderUsage() {
      throw new NotImplementedException();
   }

   /**
    * Get user traffic and bandwidth usage.
    * @param userFullId user id
    * @param startDate start time
    * @param endDate end time
    * @return traffic and bandwidth usage
    */
   default BandwidthUsage getUserBandwidthUsage(String userFullId, String startDate, String endDate) {
      // Start and end dates are plain strings, so their format is fixed by each implementation,
      // not by this signature.
      throw new NotImplementedException();
   }

   /**
    * Get provider traffic.
    * @param startDate start time
    * @param endDate end time
    * @return provider traffic usage.
    */
   default TrafficUsage getProviderTraffic(String startDate, String endDate) {
      throw new NotImplementedException();
   }

   /**
    * Get tenant traffic.
    * @param tenantName tenant name
    * @param startDate start time
    * @param endDate end time
    * @return tenant traffic usage.
    */
   default TrafficUsage getTenantTraffic(String tenantName, String startDate, String endDate) {
      throw new NotImplementedException();
   }

   /**
    * Set user quota.
    *
    * @param fullUserId user id
    * @param quota quota to set
    * @return quotas
    */
   default Quotas setUserQuota(String fullUserId, Quotas.Quota quota) {
      // This takes a single Quota but returns the whole Quotas set for the user.
      throw new NotImplementedException();
   }

   /**
    * Get user quotas.
    *
    * @param fullUserId user id
    * @return quotas
    */
   default Quotas getUserQuota(String fullUserId) {
      throw new NotImplementedException();
   }

   /**
    * Get provider or tenant total statistics
    *
    * @return platform or tenant total statistics
    */
   default TotalStatistics getTotalStatistics() {
      throw new NotImplementedException();
   }

   /**
    * Get platform basic info, e.g. name, storage classes and health status
    * @param healthService health service, may be null
    * @return platform basic info
    */
   default PlatformInfo getPlatformInfo(PlatformHealthService healthService) {
      // Step order matters here. Defaults are set first, then the implementation hook runs, and
      // the health check runs last on the fully customized bean.
      PlatformInfo platformInfo = new PlatformInfo();
      // The name comes from ContextHolder, not from the provider, so every implementation starts
      // from the same platform name.
      platformInfo.setName(ContextHolder.getPlatformName());
      // The baseline list holds only the S3 Standard class. Any other classes must be set by
      // customizePlatformInfo, which runs next.
      platformInfo.setStorageClasses(Collections.singletonList(StorageClass.Standard.toString()));
      // This must run before the health check so that checkHealth sees the customized values.
      customizePlatformInfo(platformInfo);
      // With a null healthService, health is left unset rather than reported.
      if (healthService != null) {
         platformInfo.setHealth(healthService.checkHealth(platformInfo));
      }
      return platformInfo;
   }

   /**
    * Further customize platform info
    * @param platformInfo the platform info bean to be customized
    */
   public void customizePlatformInfo(PlatformInfo platformInfo);

   /**
    * get version of platform
    * @return platform version
    */
   default String getPlatformVersion() {
      throw new NotImplementedException();
   }

   /**
    * get license of platform
    * @return platform license
    */
   default LicenseData getPlatformLicense() {
      throw new NotImplementedException();
   }

   /**
    * get object lock enabled
    * @return config value
    */
   default Boolean getPlatformObjectLockEnabled() {
      // The return type is boxed Boolean, so null is a possible result besides true and false.
      throw new NotImplementedException();
   }

   /**
    * get user scope prefix
    * @return prefix
    */
   default String getUserScope() {
      throw new NotImplementedException();
   }

   /**
    * list storage policies
    * @param region region
    * @param withBuckets if get buckets
    * @return storage policies
    */
   default List<StoragePolicy> listStoragePolicies(String region, boolean withBuckets) {
      // withBuckets controls whether each policy is returned with its buckets.
      throw new NotImplementedException();
   }

   /**
    * get storage policy by id
    * @param policyId required
    * @param withBuckets if get buckets
    * @return storage policy
    */
   default StoragePolicy getStoragePolicy(String policyId, boolean withBuckets) {
      throw new NotImplementedException();
   }

   /**
    * create storage policy
    * @param storagePolicy storage policy
    * @return created storage policy
    */
   default StoragePolicy createStoragePolicy(StoragePolicy storagePolicy) {
      throw new NotImplementedException();
   }

   /**
    * Update storage policy.
    * @param storagePolicy storage policy
    * @return updated storage policy
    */
   default StoragePolicy updateStoragePolicy(StoragePolicy storagePolicy) {
      throw new NotImplementedException();
   }

   /**
    * enable storage policy
    * @param policyId ID
    */
   default void enableStoragePolicy(String policyId) {
      // Enable, disable and delete return nothing, so failures surface only as exceptions.
      throw new NotImplementedException();
   }

   /**
    * disable storage policy
    * @param policyId ID
    */
   default void disableStoragePolicy(String policyId) {
      throw new NotImplementedException();
   }

   /**
    * delete storage policy
    * @param policyId ID
    */
   default void deleteStoragePolicy(String policyId) {
      throw new NotImplementedException();
   }

   /**
    * get all of the datacenters
    * @param region region
    * @return datacenters
    */
   default List<DataCenter> getDataCenters(String region) {
      throw new NotImplementedException();
   }

   /**
    * get bill
    * @param userId user id
    * @param groupId group id
    * @param canonicalUserId canonical user id
    * @param billingPeriod billing period
    * @return bill
    */
   default PlatformBill getPlatformBill(String userId, String groupId, String canonicalUserId, String billingPeriod) {
      // Getting a bill and creating one take the same four identifiers.
      throw new NotImplementedException();
   }

   /**
    * create a bill
    * @param userId user id
    * @param groupId group id
    * @param canonicalUserId canonical user id
    * @param billingPeriod billing period
    * @return bill
    */
   default PlatformBill createPlatformBill(String userId, String groupId, String canonicalUserId, String billingPeriod) {
      throw new NotImplementedException();
   }

   /**
    * get platform usage data
    * @param id id
    * @param canonicalUserId canonical user id
    * @param bucket bucket
    * @param operation operation
    * @param startTime start time
    * @param endTime end time
    * @param granularity granularity
    * @param reversed reversed order
    * @param region region
    * @param offset offset
    * @param pageSize page size
    * @param regionOffset region offset
    * @return usage data
    */
   default List<PlatformUsageData> getPlatformUsage(String id, String canonicalUserId, String bucket,
                                                    String operation, String startTime, String endTime, String granularity, boolean reversed,
                                                    String region, String offset, int pageSize, String regionOffset) {
      // Paging here uses string offsets and an int pageSize, unlike the Long offset and limit of
      // the paged list methods.
      throw new NotImplementedException();
   }

}
