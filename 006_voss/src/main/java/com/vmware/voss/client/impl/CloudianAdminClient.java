/*
 * Translates the application's platform-neutral admin operations (tenants, users, S3 keys, usage,
 * storage policies, bills and usage records) into calls on the Cloudian Admin REST API, and is
 * created by Spring only when the platform type is CLOUDIAN. After injection, afterPropertiesSet
 * sets the endpoint, the header set that requests share and the JSON naming strategy, so it must
 * run before any call. Each public operation builds a URI on that endpoint, sends it through the
 * inherited exchange method and maps the response body to the application's model. Private
 * converters translate policies, bills and usage records in both directions. Console single
 * sign-on links are built by signing the user, group and timestamp with an HMAC-SHA1 key.
 */
package com.vmware.voss.client.impl;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.google.common.base.Strings;
import com.vmware.voss.AppEnv;
import com.vmware.voss.PlatformType;
import com.vmware.voss.annotation.ConditionalOnPlatform;
import com.vmware.voss.client.AdminClient;
import com.vmware.voss.client.RestClientBase;
import com.vmware.voss.client.impl.model.CloudianBill;
import com.vmware.voss.client.impl.model.CloudianBpPolicy;
import com.vmware.voss.client.impl.model.CloudianBucketsPerPolicy;
import com.vmware.voss.client.impl.model.CloudianDcNodes;
import com.vmware.voss.client.impl.model.CloudianQoS;
import com.vmware.voss.client.impl.model.CloudianRegionBill;
import com.vmware.voss.client.impl.model.CloudianS3Credential;
import com.vmware.voss.client.impl.model.CloudianUsageData;
import com.vmware.voss.client.impl.model.CloudianUsageGranularity;
import com.vmware.voss.client.impl.model.CloudianUsageType;
import com.vmware.voss.client.impl.model.CloudianUser;
import com.vmware.voss.client.util.AdminClientUtils;
import com.vmware.voss.error.ErrorCategory;
import com.vmware.voss.error.ForbiddenException;
import com.vmware.voss.error.NotFoundException;
import com.vmware.voss.error.RestClientException;
import com.vmware.voss.error.VossException;
import com.vmware.voss.model.CommonUsage;
import com.vmware.voss.model.DataCenter;
import com.vmware.voss.model.Page;
import com.vmware.voss.model.PlatformBill;
import com.vmware.voss.model.PlatformInfo;
import com.vmware.voss.model.PlatformUsageData;
import com.vmware.voss.model.Quotas;
import com.vmware.voss.model.S3Credential;
import com.vmware.voss.model.StoragePolicy;
import com.vmware.voss.model.TenantUser;
import com.vmware.voss.model.TrafficUsage;
import com.vmware.voss.model.UsageScope;
import com.vmware.voss.model.VisibleTenants;
import com.vmware.voss.model.internal.BucketList;
import com.vmware.voss.model.internal.LicenseData;
import com.vmware.voss.model.internal.StorageTenant;
import com.vmware.voss.model.internal.StorageUser;
import com.vmware.voss.model.internal.TotalStatistics;
import com.vmware.voss.param.PageBuilder;
import com.vmware.voss.service.PlatformService;
import com.vmware.voss.util.Crypto;
import com.vmware.voss.util.UriHelper;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;
import org.springframework.web.client.HttpStatusCodeException;

/**
 * REST call to Cloudian Management Console Admin API.
 */
@Component
@ConditionalOnPlatform(platforms = {PlatformType.CLOUDIAN}, type = AdminClient.class)
public class CloudianAdminClient extends RestClientBase implements AdminClient, InitializingBean {
   private static final Logger logger = LoggerFactory.getLogger(CloudianAdminClient.class);

   // The Cloudian admin group id
   private static final String ADMIN_GROUP = "0";
   // Query value sent as userType, and as userStatus when inactive users are wanted too.
   private static final String ALL = "all";
   // Query value sent as userStatus when only active users are listed.
   private static final String ACTIVE = "active";

   // Single sign-on login path, resolved against the CMC endpoint in getRedirectUrl.
   private static final String PATH_CMC_SSO = "Cloudian/ssosecurelogin.htm";
   // Console page opened after provider single sign-on; getProviderConsoleSsoUrl may append a lang
   // query to it.
   private static final String ADMIN_REDIRECT = "admin.htm";
   // Console page opened by getConsoleGroupSearchUrl, with a searchGroupId query appended.
   private static final String MANAGE_GROUPS_REDIRECT = "manage_groups.htm";

   // Limit sent on list calls so that one request returns all groups or users; no further pages
   // are requested.
   private static final int DEFAULT_PAGE_SIZE = 1000000;
   // Appended to caller filters in getStorageTenants(offset, limit, filter) so the admin group
   // never appears in tenant pages.
   private static final String CLOUDIAN_ADMIN_GROUP_FILTER = ";groupId!=0";

   // Header set shared by the requests; it is null until afterPropertiesSet runs or setHeaders
   // replaces it.
   private HttpHeaders headers;

   @Autowired
   AppEnv appEnv;

   @Autowired
   protected PlatformService platformService;

   // Spring calls this after injection. It points the client at the admin endpoint, builds the
   // auth and JSON Accept headers from the configured admin credentials, and sets lower camel case
   // JSON property names for mapping request and response bodies.
   @Override
   public void afterPropertiesSet() {
      setEndpoint(getEnv().getCloudianAdminEndpoint());
      headers = newBearerAuthAndAcceptHeaders(getEnv().getCloudianAdminUsername(),
            getEnv().getCloudianAdminPassword(), "application/json");
      this.propertyNamingStrategy = PropertyNamingStrategies.LOWER_CAMEL_CASE;
   }

   // Replaces the shared header set for all later requests, including the Accept-less copy used by
   // getPlatformVersion.
   public void setHeaders(HttpHeaders headers) {
      this.headers = headers;
   }

   // Returns every group from one unfiltered list call, admin group included.
   @Override
   public List<StorageTenant> listTenants() {
      return getStorageTenants();
   }

   // Filters the full group list in memory and then pages it, so the reported total is the count
   // of all matching tenants, not the size of the returned page. Example: filter "x" becomes
   // "x;groupId!=0", and 5 matches with limit 2 give a page built from those 5 with total 5.
   @Override
   public Page<StorageTenant> getStorageTenants(long offset, long limit, String filter) {
      String f = filter + CLOUDIAN_ADMIN_GROUP_FILTER; // exclude groupId==0
      List<StorageTenant> storageTenants = getStorageTenants()
            .stream()
            .filter(t -> AdminClientUtils.filter(f, t))
            .collect(Collectors.toList());
      long total = storageTenants.size();
      return new PageBuilder<>(storageTenants, offset, limit, true).total(total).build();
   }

   // Answers false when the GET fails with an HTTP status exception or the body is empty; other
   // exceptions propagate to the caller.
   @Override
   public boolean hasTenant(String storageTenantId) {
      try {
         StorageTenant t = getTenant(storageTenantId);
         return t != null;
      } catch (HttpStatusCodeException e) {
         //
      }
      return false;
   }

   // Fetches one group by id; wrapStorageTenantResponse stamps the requested id onto the body.
   @Override
   public StorageTenant getTenant(String storageTenantId) {
      ResponseEntity<StorageTenant> res = exchange(buildUri("/group", false, "groupId",
            storageTenantId), HttpMethod.GET, newEntity(headers, null), StorageTenant.class);
      return wrapStorageTenantResponse(storageTenantId, res);
   }

   // Creates the group with PUT; the reply is tagged with the request's group id.
   @Override
   public StorageTenant createTenant(StorageTenant storageTenant) {
      ResponseEntity<StorageTenant> res = exchange(buildUri("/group", false), HttpMethod.PUT,
            newEntity(headers, storageTenant), StorageTenant.class);
      return wrapStorageTenantResponse(storageTenant.getGroupId(), res);
   }

   // Updates with POST, the reverse of createTenant's PUT; the group is identified by the body's
   // group id.
   @Override
   public StorageTenant updateTenant(StorageTenant storageTenant) {
      ResponseEntity<StorageTenant> res = exchange(buildUri("/group", false), HttpMethod.POST,
            newEntity(headers, storageTenant), StorageTenant.class);
      return wrapStorageTenantResponse(storageTenant.getGroupId(), res);
   }

   // Success means any 2xx status on the DELETE.
   @Override
   public boolean deleteTenant(String storageTenantId) {
      ResponseEntity<Void> res = exchange(buildUri("/group", false, "groupId",
            storageTenantId), HttpMethod.DELETE, newEntity(headers, null), Void.class);
      return res.getStatusCode().is2xxSuccessful();
   }

   // Chooses update or create by checking existence first, which costs one extra GET. The active
   // flag is sent as the text "true" or "false".
   @Override
   public StorageTenant createOrUpdateTenant(StorageTenant storageTenant, boolean enabled) {
      StorageTenant t;
      if (hasTenant(storageTenant.getGroupId())) {
         storageTenant.setActive(String.valueOf(enabled));
         // Clear the group name before updating the existing tenant
         storageTenant.setGroupName(null);
         t = updateTenant(storageTenant);
      } else {
         storageTenant.setActive(String.valueOf(enabled));
         t = createTenant(storageTenant);
      }
      return t;
   }

   // Converts each user returned for the group, keeping the caller's group id on the result.
   @Override
   public List<StorageUser> listUsers(String storageGroupId, boolean activeOnly) {
      List<CloudianUser> users = getGroupUsers(activeOnly, storageGroupId, 0);
      return users.stream()
            .map(u -> CloudianUser.toStorageUser(u, storageGroupId, u.getUserId()))
            .collect(Collectors.toList());
   }

   // Lists users of one group in a single request from the given offset with the large page limit;
   // an empty body yields an empty list.
   private List<CloudianUser> getGroupUsers(boolean activeOnly, String storageGroupId, int offset) {
      ResponseEntity<CloudianUser[]> res = exchange(buildUri("/user/list", false,
            "groupId", storageGroupId,
            "userType", ALL,
            "userStatus", activeOnly ? ACTIVE : ALL,
            "offset", offset,
            "limit", DEFAULT_PAGE_SIZE),
            HttpMethod.GET, newEntity(headers, null), CloudianUser[].class);
      return res.getBody() == null ? Collections.emptyList() : Arrays.asList(res.getBody());
   }

   // Uses HEAD so no user body is transferred; only a 200 status counts as present.
   @Override
   public boolean hasUser(String storageTenantId, String storageUserId) {
      ResponseEntity<String> res = exchange(buildUri("/user", false, "groupId",
            storageTenantId, "userId", storageUserId), HttpMethod.HEAD,
            newEntity(headers, null), String.class);
      return HttpStatus.OK.equals(res.getStatusCode());
   }

   // Converts the fetched user using the ids passed in rather than ids from the response.
   @Override
   public StorageUser getUser(String storageGroupId, String storageUserId) {
      ResponseEntity<CloudianUser> res = exchange(buildUri("/user", false, "groupId",
            storageGroupId, "userId", storageUserId),
            HttpMethod.GET, newEntity(headers, null), CloudianUser.class);
      return CloudianUser.toStorageUser(res.getBody(), storageGroupId, storageUserId);
   }

   // Looks the user up by canonical id, so the group and user ids for conversion come from the
   // response body. Returns null when the body is empty.
   @Override
   public StorageUser getUser(String canonicalId) {
      ResponseEntity<CloudianUser> res = exchange(buildUri("/user", false,
            "canonicalUserId", canonicalId),
            HttpMethod.GET, newEntity(headers, null), CloudianUser.class);
      CloudianUser u = res.getBody();
      if (u == null) {
         return null;
      }
      return CloudianUser.toStorageUser(u, u.getGroupId(), u.getUserId());
   }

   // Creates the group first when it is missing, with only its id set, so the user PUT has a group
   // to join.
   @Override
   public StorageUser createUser(StorageUser storageUser, String storageTenantId, String storageUserId) {
      if (!hasTenant(storageTenantId)) {
         StorageTenant tenant = new StorageTenant();
         tenant.setGroupId(storageTenantId);
         createTenant(tenant);
      }
      ResponseEntity<CloudianUser> res = exchange(buildUri("/user", false), HttpMethod.PUT,
            newEntity(headers, CloudianUser.fromStorageUser(storageUser, storageTenantId, storageUserId)),
            CloudianUser.class);
      return CloudianUser.toStorageUser(res.getBody(), storageTenantId, storageUserId);
   }

   // A newly created user is enabled right after creation; an existing inactive user is
   // re-enabled. The returned object is the one read or created before enabling, so its active
   // flag reflects that earlier state.
   @Override
   public StorageUser getOrCreateUser(String storageTenantId, String storageUserId, TenantUser.Role userRole) {
      StorageUser storageUser;
      if (!hasUser(storageTenantId, storageUserId)) {
         storageUser = createUser(new StorageUser(storageTenantId, storageUserId, userRole), storageTenantId, storageUserId);
         enableUser(storageTenantId, storageUserId);
      } else {
         storageUser = getUser(storageTenantId, storageUserId);
         if (!storageUser.isActive()) {
            enableUser(storageTenantId, storageUserId);
         }
      }
      return storageUser;
   }

   // Read-modify-write: fetches the current user, sets it active and posts the whole user back, so
   // other fields keep their stored values.
   @Override
   public boolean enableUser(String storageTenantId, String storageUserId) {
      StorageUser u = getUser(storageTenantId, storageUserId);
      if (u != null) {
         u.setActive(true);
      }
      ResponseEntity<CloudianUser> res = exchange(buildUri("/user", false), HttpMethod.POST,
            newEntity(headers, CloudianUser.fromStorageUser(u, storageTenantId, storageUserId)), CloudianUser.class);
      return res.getStatusCode().is2xxSuccessful();
   }

   // Same read-modify-write path as enableUser, with the active flag cleared.
   @Override
   public boolean disableUser(String storageTenantId, String storageUserId) {
      StorageUser u = getUser(storageTenantId, storageUserId);
      if (u != null) {
         u.setActive(false);
      }
      ResponseEntity<CloudianUser> res = exchange(buildUri("/user", false), HttpMethod.POST,
            newEntity(headers, CloudianUser.fromStorageUser(u, storageTenantId, storageUserId)), CloudianUser.class);
      return res.getStatusCode().is2xxSuccessful();
   }

   // Deletes by group and user id; success means any 2xx status.
   @Override
   public boolean deleteUser(String storageTenantId, String storageUserId, boolean purgeData) {
      ResponseEntity<Void> res = exchange(buildUri("/user", false,
            "groupId", storageTenantId, "userId", storageUserId),
            HttpMethod.DELETE, newEntity(headers, null), Void.class);
      return res.getStatusCode().is2xxSuccessful();
   }

   // Returns null when getUser yields no user.
   @Override
   public String getCanonicalUserId(String storageTenantId, String storageUserId) {
      StorageUser user = getUser(storageTenantId, storageUserId);
      return user == null ? null : user.getCanonicalUserId();
   }

   @Override
   public List<S3Credential> listUserS3Credentials(String storageTenantId, String storageUserId,
         S3Credential.S3CredentialType type) {
      // Only the USER type restricts the listing to the root account
      boolean rootAccountOnly = S3Credential.S3CredentialType.USER == type;
      // A null type, or any type other than USER, lists all credentials of the user.
      ResponseEntity<CloudianS3Credential[]> res = exchange(buildUri("/user/credentials/list", false,
            "groupId", storageTenantId,
            "userId", storageUserId,
            "isRootAccountOnly", rootAccountOnly),
            HttpMethod.GET, newEntity(headers, null), CloudianS3Credential[].class);
      // Copies the array into a list; an empty body yields an empty list.
      return res.getBody() == null ? Collections.emptyList() :
            Arrays.stream(res.getBody()).collect(Collectors.toList());
   }

   // Reuses the first active root-account key in server order; only when none is active does it
   // create a new key.
   @Override
   public S3Credential getOrCreateS3Credential(String storageTenantId, String storageUserId) {
      List<S3Credential> s3Credentials = listUserS3Credentials(storageTenantId, storageUserId,
            S3Credential.S3CredentialType.USER);
      Optional<S3Credential> cred = s3Credentials.stream().filter(S3Credential::isActive).findFirst();
      return cred.orElseGet(() -> createUserS3Credential(storageTenantId, storageUserId));
   }

   // Looks a credential up by access key alone and turns an empty body into a not-found error that
   // carries the key.
   @Override
   public S3Credential getUserS3Credential(String accessKey) {
      CloudianS3Credential cred = exchange(buildUri("/user/credentials", false,
            "accessKey", accessKey),
            HttpMethod.GET, newEntity(headers, null), CloudianS3Credential.class).getBody();
      if (cred == null) {
         throw new NotFoundException("S3_ACCESS_KEY_NOT_FOUND", new Object[] { accessKey });
      }
      return cred;
   }

   // PUT with no body asks the server to generate a new key pair for the user and returns what it
   // sends back.
   @Override
   public S3Credential createUserS3Credential(String storageTenantId, String storageUserId) {
      ResponseEntity<CloudianS3Credential> res = exchange(buildUri("/user/credentials", false,
            "groupId", storageTenantId,
            "userId", storageUserId),
            HttpMethod.PUT, newEntity(headers, null), CloudianS3Credential.class);
      return res.getBody();
   }

   // Rejects keys that are already active with a forbidden error, then flips the status and
   // fetches the key again so the returned credential shows its new state.
   @Override
   public S3Credential enableUserS3Credential(String accessKey) {
      S3Credential credential = getUserS3Credential(accessKey);
      if (credential.isActive()) {
         throw new ForbiddenException("ACTIVATE_ACCESS_KEY_ERROR_STATE", new Object[] { accessKey });
      }
      exchange(buildUri("/user/credentials/status", false,
            "accessKey", accessKey,
            "isActive", true),
            HttpMethod.POST, newEntity(headers, null), Void.class);
      return getUserS3Credential(accessKey);
   }

   // A key counts as already disabled only when its active flag is exactly FALSE; then it is
   // rejected, otherwise the status is cleared and the key fetched again.
   @Override
   public S3Credential disableUserS3Credential(String accessKey) {
      S3Credential credential = getUserS3Credential(accessKey);
      if (Boolean.FALSE.equals(credential.isActive())) {
         throw new ForbiddenException("DEACTIVATE_ACCESS_KEY_ERROR_STATE", new Object[] { accessKey });
      }
      exchange(buildUri("/user/credentials/status", false,
            "accessKey", accessKey,
            "isActive", false),
            HttpMethod.POST, newEntity(headers, null), Void.class);
      return getUserS3Credential(accessKey);
   }

   // The key is removed by access key only; success means any 2xx status.
   @Override
   public boolean removeUserS3Credential(String storageTenantId, String storageUserId, String accessKey) {
      ResponseEntity<Void> res = exchange(buildUri("/user/credentials", false,
            "accessKey", accessKey),
            HttpMethod.DELETE, newEntity(headers, null), Void.class);
      return res.getStatusCode().is2xxSuccessful();
   }

   // The same millisecond timestamp goes into both the signature and the URL so the signed values
   // match the sent ones. Example: lang "en" gives redirect "admin.htm?lang=en"; null or empty
   // gives "admin.htm".
   @Override
   public String getProviderConsoleSsoUrl(String lang) {
      long epoch = java.time.Instant.now().toEpochMilli();
      String sig = getCmcSignature(epoch);
      String langQ = Strings.isNullOrEmpty(lang) ? "" : "?lang=" + lang;
      return getRedirectUrl(epoch, sig, ADMIN_REDIRECT + langQ);
   }

   // Signed like the provider link; the redirect opens the group management page searching for the
   // given group id.
   @Override
   public String getConsoleGroupSearchUrl(String storageTenantId) {
      long epoch = java.time.Instant.now().toEpochMilli();
      String sig = getCmcSignature(epoch);
      String groupQ = "?searchGroupId=" + storageTenantId;
      return getRedirectUrl(epoch, sig, MANAGE_GROUPS_REDIRECT + groupQ);
   }

   // An empty body yields an empty list of region names.
   @Override
   public List<String> getRegions() {
      ResponseEntity<String[]> res = exchange(buildUri("/system/regions", false), HttpMethod.GET,
            newEntity(headers, null), String[].class);
      return res.getBody() == null ? Collections.emptyList() : Arrays.asList(res.getBody());
   }

   // The "*" user id selects group-wide counts and makes getUserUsage report TENANT scope.
   @Override
   public CommonUsage getStorageTenantUsage(String storageTenantId) {
      return getUserUsage(storageTenantId, "*");
   }

   // Combines four calls: bucket count, object count, byte count and QoS limits. Missing bodies
   // count as 0.
   @Override
   public CommonUsage getUserUsage(String storageTenantId, String storageUserId) {
      CommonUsage usage = new CommonUsage(UsageScope.USER);
      usage.setScope("*".equals(storageUserId) ? UsageScope.TENANT : UsageScope.USER);

      // bucket count
      Long bucketCount = exchange(buildUri("/system/bucketcount", false,
            "groupId", storageTenantId), HttpMethod.GET, newEntity(headers, null),
            Long.class).getBody();
      usage.setBucketCount(bucketCount == null ? 0L : bucketCount);

      // object count = storage - bucket (the bucket is also an object)
      Long storageCount = exchange(buildUri("/system/objectcount", false,
            "groupId", storageTenantId, "userId", storageUserId),
            HttpMethod.GET, newEntity(headers, null), Long.class).getBody();
      // Example: 12 stored objects and 2 buckets give 10 objects. When the object count body is
      // missing, the result is 0 without subtracting.
      long objectCount = storageCount == null ? 0L : storageCount - usage.getBucketCount();
      usage.setObjectCount(objectCount);

      // bytes used
      Long byteCount = exchange(buildUri("/system/bytecount", false,
            "groupId", storageTenantId, "userId", storageUserId),
            HttpMethod.GET, newEntity(headers, null), Long.class).getBody();
      usage.setUsedBytes(byteCount == null ? 0L : byteCount);

      // total available quota
      CloudianQoS qos = exchange(buildUri("/qos/limits", false,
            "groupId", storageTenantId, "userId", storageUserId),
            HttpMethod.GET, newEntity(headers, null), CloudianQoS.class).getBody();
      long totalBytes = qos == null ? 0L : qos.getQoSItem("STORAGE_QUOTA_KBYTES");
      // The quota is in kilobytes and is scaled to bytes only when positive; zero or negative
      // values pass through unchanged. Example: 1000 KB becomes 1,024,000 bytes, and with 24,000
      // bytes used the available bytes are 1,000,000.
      usage.setTotalBytes(totalBytes > 0 ? totalBytes * 1024 : totalBytes);
      usage.setAvailableBytes(usage.getTotalBytes() > 0 ?
            usage.getTotalBytes() - usage.getUsedBytes() : usage.getTotalBytes());

      return usage;
   }

   // Returns buckets keyed by user id; users whose buckets are all outside this region are left
   // out.
   @Override
   public Map<String, List<BucketList.BucketMeta>> listAllBuckets(String storageTenantId) {
      ResponseEntity<BucketList[]> res = exchange(buildUri("/system/bucketlist", false,
            "groupId", storageTenantId), HttpMethod.GET, newEntity(headers, null),
            BucketList[].class);
      BucketList[] bucketList = res.getBody() == null ? new BucketList[] {} :
            res.getBody();
      // only list region specific buckets to the console
      for (BucketList bl : bucketList) {
         // Works on a new ArrayList so removeIf can run whatever kind of list the model returned.
         List<BucketList.BucketMeta> buckets = new ArrayList<>(bl.getBuckets());
         // Buckets with no region are kept, as are those matching the configured region; only
         // buckets tagged with another region are dropped.
         buckets.removeIf( meta -> (meta.getRegion() != null && !meta.getRegion().equals(env.getRegion())) );
         bl.setBuckets(buckets);
      }
      // Collectors.toMap throws IllegalStateException if two entries share a user id.
      return Arrays.stream(bucketList)
            .filter(bl -> !bl.getBuckets().isEmpty())
            .collect(Collectors.toMap(BucketList::getUserId, BucketList::getBuckets));
   }

   // Builds the console login URL with user, admin group, timestamp, signature and redirect target
   // as query parameters on the CMC endpoint.
   private String getRedirectUrl(long epoch, String sig, String redirect) {
      String rootUrl = getEnv().getCloudianCmcEndpoint();
      String user =  getEnv().getCloudianCmcUsername();
      return UriHelper.buildUrlWithRawQuery(rootUrl, PATH_CMC_SSO,
            "user", user, "group", ADMIN_GROUP, "timestamp", epoch, "signature", sig, "redirect", redirect);
   }

   // Signs "user=<name>&group=0&timestamp=<millis>" with HMAC-SHA1 using the configured CMC key
   // and Base64-encodes the raw digest.
   private String getCmcSignature(long epoch) {
      String user = getEnv().getCloudianCmcUsername();
      String secKey = getEnv().getCloudianCmcKey();
      // NB. the parameters have to be in this order
      String q = String.format("user=%s&group=%s&timestamp=%s", user, ADMIN_GROUP, epoch);
      return Base64.getEncoder().encodeToString(Crypto.hashByHmacSHA1(secKey, q));
   }

   // Overwrites the response's group id with the caller's, so the result carries the id that was
   // requested; a null body passes through as null.
   private StorageTenant wrapStorageTenantResponse(String storageTenantId, ResponseEntity<StorageTenant> res) {
      StorageTenant t = res.getBody();
      if (t != null) {
         t.setGroupId(storageTenantId);
      }
      return t;
   }

   // Delegates to the shared wildcard check used by the other admin clients.
   @Override
   public boolean isAllUsers(String storageUserId) {
      return AdminClientUtils.equalsToAllUsers(storageUserId);
   }

   // Same wildcard that getStorageTenantUsage passes to getUserUsage.
   @Override
   public String getAllUsers() {
      return "*";
   }

   // Reports a fixed capacity of 1024^4 = 1,099,511,627,776 bytes, all of it available, with 0
   // used.
   @Override
   public CommonUsage getProviderUsage() {
      CommonUsage cm = new CommonUsage(UsageScope.PROVIDER);
      cm.setAvailableBytes(1024L * 1024 * 1024 * 1024); //TODO from Cloudian
      cm.setTotalBytes(cm.getAvailableBytes());
      cm.setUsedBytes(0L);
      return cm;
   }

   // Returns an empty traffic record for any tenant and date range.
   @Override
   public TrafficUsage getTenantTraffic(String tenantName, String startDate, String endDate) {
      return new TrafficUsage();
   }

   // Gives callers blank bucket and overall quota objects rather than nulls.
   @Override
   public Quotas getUserQuota(String fullUserId) {
      Quotas q = new Quotas();
      q.setBucketQuota(new Quotas.Quota());
      q.setOverallQuota(new Quotas.Quota());
      return q;
   }

   @Override
   public TotalStatistics getTotalStatistics() {
      // Not supported for Cloudian; returns empty statistics.
      return new TotalStatistics();
   }

   // The account id comes from the inherited env, while the service endpoints, logo path and
   // extension come from the injected appEnv. The version is an empty string when
   // getPlatformVersion fails.
   @Override
   public void customizePlatformInfo(PlatformInfo platformInfo) {
      platformInfo.setAccountId(env.getCloudianAdminUsername());
      platformInfo.addServices(PlatformInfo.ServiceType.MANAGEMENT_CONSOLE, appEnv.getCloudianCmcEndpoint());
      platformInfo.addServices(PlatformInfo.ServiceType.S3, appEnv.getCloudianS3Endpoint());
      platformInfo.addServices(PlatformInfo.ServiceType.ADMINISTRATION, appEnv.getCloudianAdminEndpoint());
      platformInfo.addServices(PlatformInfo.ServiceType.IAM, appEnv.getCloudianIamEndpoint());
      platformInfo.setVersion(getPlatformVersion());
      platformInfo.setLogoUri( AdminClientUtils.generateLogoUri(appEnv.getStaticAssetsImagesPath(),
              PlatformType.CLOUDIAN.name(), appEnv.getLogoFileExtension()) );
   }

   // One request with the large limit and no offset returns the group list; an empty body yields
   // an empty list.
   private List<StorageTenant> getStorageTenants() {
      ResponseEntity<StorageTenant[]> res = exchange(buildUri("/group/list",
            false, "limit", DEFAULT_PAGE_SIZE),
            HttpMethod.GET, newEntity(headers, null), StorageTenant[].class);
      return res.getBody() == null ? Collections.emptyList() : Arrays.asList(res.getBody());
   }

   // Sends the request without an Accept header, and logs and returns an empty string when any
   // exception occurs so platform info can still be built.
   public String getPlatformVersion() {
      HttpHeaders versionReqHeaders = new HttpHeaders(headers);
      versionReqHeaders.remove(HttpHeaders.ACCEPT);
      String systemVersion = "";
      try {
         systemVersion = exchange(buildUri("/system/version", false), HttpMethod.GET,
                 newEntity(versionReqHeaders, null), String.class).getBody();
      } catch (Exception e) {
         // Log this exception and return an empty string to reflect that it was not possible to acquire
         // the platform version.
         logger.warn("Fail to retrieve the system version from the endpoint {}", getEndpoint());
      }
      return systemVersion;
   }

   // Returns null on any failure, after logging the exception message.
   public LicenseData getPlatformLicense() {
      try {
         return exchange(buildUri("/system/license", false), HttpMethod.GET, newEntity(headers, null),
               LicenseData.class).getBody();
      } catch (Exception e) {
         // Log the exception and return null to reflect that it was not possible to acquire
         // the platform license.
         logger.warn("Fail to retrieve the system license. {}", e.getMessage());
         return null;
      }
   }

   // Boolean.valueOf is true only for "true" in any letter case, so an empty or other body, as
   // well as any exception, gives false.
   @Override
   public Boolean getPlatformObjectLockEnabled() {
      try {
         ResponseEntity<String> result = exchange(buildUri("/system/objectlockenabled", false),
               HttpMethod.GET, newEntity(headers, null),String.class);
         return Boolean.valueOf(result.getBody());
      } catch (Exception e) {
         // Log the exception and return false to reflect that it was not possible to acquire
         // the platform object lock enabled status.
         logger.warn("Fail to retrieve the system object lock enabled status. {}", e.getMessage());
         return Boolean.FALSE;
      }
   }

   // Lists policies of one region. The bucket map is fetched once, and only when usage is wanted;
   // policies absent from it get null and so carry no usage.
   @Override
   public List<StoragePolicy> listStoragePolicies(String region, boolean withUsage) {
      ResponseEntity<CloudianBpPolicy[]> bpPolicies = exchange(buildUri("/bppolicy/listpolicy", false,
            "region", region), HttpMethod.GET, newEntity(headers, null), CloudianBpPolicy[].class);
      List<StoragePolicy> storagePolicies = new ArrayList<>();
      if (bpPolicies.getBody() == null) {
         return storagePolicies;
      }

      // Each policy is looked up by policy id in this map of policy id to bucket names.
      Map<String, List<String>> policyBucketsMap = withUsage ? getBucketsPerPolicy() : Collections.emptyMap();

      for (CloudianBpPolicy cloudianBpPolicy : bpPolicies.getBody()) {
         storagePolicies.add(toStoragePolicy(cloudianBpPolicy, policyBucketsMap.getOrDefault(cloudianBpPolicy.getPolicyId(),
               null)));
      }
      return storagePolicies;
   }

   // Any exception from the GET, or an empty body, gives null instead of an error.
   @Override
   public StoragePolicy getStoragePolicy(String policyId, boolean withBuckets) {
      ResponseEntity<CloudianBpPolicy> bpPolicy;
      try {
         bpPolicy = exchange(buildUri("/bppolicy", false, "policyId", policyId),
               HttpMethod.GET, newEntity(headers, null), CloudianBpPolicy.class);
      } catch (Exception e) {
         return null;
      }

      CloudianBpPolicy cloudianBpPolicy = bpPolicy.getBody();
      if (cloudianBpPolicy == null) {
         return null;
      }
      Map<String, List<String>> policyBucketsMap = withBuckets ? getBucketsPerPolicy() : Collections.emptyMap();
      return toStoragePolicy(cloudianBpPolicy, policyBucketsMap.getOrDefault(cloudianBpPolicy.getPolicyId(), null));
   }

   // Only RestClientException is translated here; other exceptions propagate unchanged.
   @Override
   public StoragePolicy createStoragePolicy(StoragePolicy storagePolicy) {
      CloudianBpPolicy cloudianBpPolicy = toCloudianBpPolicy(storagePolicy);
      try {
         ResponseEntity<CloudianBpPolicy> bpPolicy = exchange(buildUri("/bppolicy", false), HttpMethod.PUT,
               newEntity(headers, cloudianBpPolicy), CloudianBpPolicy.class);
         return toStoragePolicy(bpPolicy.getBody(), null);

      } catch (RestClientException restClientException) {
         // A 403 is reported under a category that names missing permission or the maximum policy
         // count; any other status gets the generic create failure category. Both carry the policy
         // name.
         if (restClientException.getStatusCode() == HttpStatus.FORBIDDEN) {

            throw new VossException(restClientException,
                  "ERROR_FAIL_TO_CREATE_STORAGE_POLICY_BY_PERMISSION_OR_REACH_MAX_NUMBER",
                  ErrorCategory.FAIL_TO_CREATE_STORAGE_POLICY_BY_PERMISSION,
                  storagePolicy.getName());
         } else {
            throw new VossException(restClientException, "ERROR_FAIL_TO_CREATE_STORAGE_POLICY",
                  ErrorCategory.FAIL_TO_CREATE_STORAGE_POLICY, storagePolicy.getName());
         }
      }
   }

   // A blank policy id is rejected before any request, since the POST identifies the policy by
   // that id.
   @Override
   public StoragePolicy updateStoragePolicy(StoragePolicy storagePolicy) {
      CloudianBpPolicy cloudianBpPolicy = toCloudianBpPolicy(storagePolicy);
      if (StringUtils.isBlank(cloudianBpPolicy.getPolicyId())) {
         throw new VossException(ErrorCategory.FAILED_TO_UPDATE_STORAGE_POLICY_WITHOUT_ID);
      }
      ResponseEntity<CloudianBpPolicy> bpPolicy = exchange(buildUri("/bppolicy", false), HttpMethod.POST,
            newEntity(headers, cloudianBpPolicy), CloudianBpPolicy.class);
      return toStoragePolicy(bpPolicy.getBody(), null);
   }

   // Enabling is a POST to its own path, while disabling is a DELETE on another path; neither
   // returns a result.
   @Override
   public void enableStoragePolicy(String policyId) {
      exchange(buildUri("/bppolicy/enable", false, "policyId", policyId),
            HttpMethod.POST, newEntity(headers, null), CloudianBpPolicy.class);
   }

   @Override
   public void disableStoragePolicy(String policyId) {
      exchange(buildUri("/bppolicy/disable", false, "policyId", policyId),
            HttpMethod.DELETE, newEntity(headers, null), Void.class);

   }

   // A 404 is ignored so deleting an absent policy succeeds. Other REST errors are rethrown as
   // they are, and any other exception is wrapped with the policy id.
   @Override
   public void deleteStoragePolicy(String policyId) {
      try {
         exchange(buildUri("/bppolicy", false, "policyId", policyId),
               HttpMethod.DELETE, newEntity(headers, null), Void.class);
      } catch (RestClientException restClientException) {
         // a not found response is ignored
         if (HttpStatus.NOT_FOUND != restClientException.getStatusCode()) {
            throw restClientException;
         }
      } catch (Exception e) {
         throw new VossException(e, "ERROR_FAIL_TO_DELETE_STORAGE_POLICY",
               ErrorCategory.FAIL_TO_DELETE_STORAGE_POLICY, policyId);
      }
   }

   // Each key of the returned node map becomes one DataCenter holding the key and its value; a
   // missing response, body or map gives an empty list.
   @Override
   public List<DataCenter> getDataCenters(String region) {
      ResponseEntity<CloudianDcNodes> cloudianDcNodes = exchange(buildUri("/system/dcnodelist", false,
            "region", region), HttpMethod.GET, newEntity(headers, null), CloudianDcNodes.class);
      if (cloudianDcNodes == null || cloudianDcNodes.getBody() == null || cloudianDcNodes.getBody().getDcNodes() == null) {
         return Collections.emptyList();
      }
      return cloudianDcNodes.getBody().getDcNodes().entrySet().stream()
            .map(dcNodes -> new DataCenter(dcNodes.getKey(), dcNodes.getValue()))
            .collect(Collectors.toList());
   }

   // Request failures are wrapped with the billing period, group, user and canonical ids. An empty
   // body or a 404 status gives null.
   @Override
   public PlatformBill getPlatformBill(String userId, String groupId, String canonicalUserId, String billingPeriod) {
      ResponseEntity<CloudianBill> bill;
      try {
         bill = exchange(buildUri("/billing", false, "userId", userId,
               "groupId", groupId, "canonicalUserId", canonicalUserId,
               "billingPeriod", billingPeriod), HttpMethod.GET, newEntity(headers, null),
               CloudianBill.class);
      } catch (Exception e) {
         throw new VossException(e, ErrorCategory.FAIL_TO_GET_PLATFORM_BILL.getDefaultMsg(),
               ErrorCategory.FAIL_TO_GET_PLATFORM_BILL, billingPeriod, groupId, userId, canonicalUserId);
      }
      CloudianBill cloudianBill = bill.getBody();
      if (cloudianBill == null || bill.getStatusCode().equals(HttpStatus.NOT_FOUND)) {
         return null;
      }
      return toPlatformBill(cloudianBill);
   }

   // POST asks the server to generate the bill for the period; error and empty handling match
   // getPlatformBill.
   @Override
   public PlatformBill createPlatformBill(String userId, String groupId, String canonicalUserId, String billingPeriod) {
      ResponseEntity<CloudianBill> bill;
      try {
         bill = exchange(buildUri("/billing", false, "userId", userId,
                     "groupId", groupId, "canonicalUserId", canonicalUserId,
                     "billingPeriod", billingPeriod), HttpMethod.POST, newEntity(headers, null),
               CloudianBill.class);
      } catch (Exception e) {
         throw new VossException(e, ErrorCategory.FAIL_TO_GENERATE_PLATFORM_BILL.getDefaultMsg(),
               ErrorCategory.FAIL_TO_GENERATE_PLATFORM_BILL, billingPeriod, groupId, userId, canonicalUserId);
      }
      CloudianBill cloudianBill = bill.getBody();
      if (cloudianBill == null || bill.getStatusCode().equals(HttpStatus.NOT_FOUND)) {
         return null;
      }
      return toPlatformBill(cloudianBill);
   }

   @Override
   public List<PlatformUsageData> getPlatformUsage(String id, String canonicalUserId, String bucket, String operation,
                                                   String startTime, String endTime, String granularity, boolean reversed,
                                                   String region, String offset, int pageSize, String regionOffset) {
      // Uses the builder variant with its empty-check flag set to true, and the same URI is
      // attached to the error when the request fails.
      URI uri = buildUriWithEmptyCheck("/usage", false, true, "id", id,
            "canonicalUserId", canonicalUserId, "bucket", bucket,
            "operation", operation, "startTime", startTime, "endTime",
            endTime, "granularity", granularity, "reversed", reversed,
            "pageSize", pageSize, "offset", offset, "region", region,
            "regionOffset", regionOffset);
      ResponseEntity<CloudianUsageData[]> usage;
      try {
         usage = exchange(uri, HttpMethod.GET, newEntity(headers, null), CloudianUsageData[].class);
      } catch (Exception e) {
         throw new VossException(e, ErrorCategory.FAIL_TO_GET_PLATFORM_USAGE.getDefaultMsg(),
               ErrorCategory.FAIL_TO_GET_PLATFORM_USAGE, uri);
      }
      // An empty body or a 404 status gives an empty list rather than null.
      CloudianUsageData[] cloudianUsage = usage.getBody();
      if (cloudianUsage == null || usage.getStatusCode().equals(HttpStatus.NOT_FOUND)) {
         return Collections.emptyList();
      }
      return toPlatformUsage(cloudianUsage, granularity);
   }

   // Maps each record one to one. The unit depends on the operation's usage type and on whether
   // the requested granularity is a rollup. The timestamp text is parsed as milliseconds since the
   // epoch, so non-numeric text throws NumberFormatException. Blank uri and ip become null.
   private List<PlatformUsageData> toPlatformUsage(CloudianUsageData[] cloudianUsage, String granularity) {
      return Arrays.stream(cloudianUsage)
            .map(cloudianUsageData -> new PlatformUsageData()
                  .withOperation(cloudianUsageData.getOperation())
                  .withUnit(CloudianUsageType.getCloudianUsageType(cloudianUsageData.getOperation())
                        .getUnitInUsage(CloudianUsageGranularity.getCloudianUsageGranularity(granularity).isRollupGranularity()))
                  .withValue(cloudianUsageData.getValue())
                  .withCount(cloudianUsageData.getCount())
                  .withAverageValue(cloudianUsageData.getAverageValue())
                  .withMaxValue(cloudianUsageData.getMaxValue())
                  .withStorageTenantId(cloudianUsageData.getGroupId())
                  .withRegion(cloudianUsageData.getRegion())
                  .withTimestamp(new Date(Long.parseLong(cloudianUsageData.getTimestamp())))
                  .withRawTimestamp(cloudianUsageData.getTimestamp())
                  .withUri(StringUtils.isBlank(cloudianUsageData.getUri()) ? null : cloudianUsageData.getUri())
                  .withIp(StringUtils.isBlank(cloudianUsageData.getIp()) ? null : cloudianUsageData.getIp())
                  .withPolicyId(cloudianUsageData.getPolicyId())
                  .withWhitelistValue(cloudianUsageData.getWhitelistValue())
                  .withWhitelistCount(cloudianUsageData.getWhitelistCount())
                  .withWhitelistAverageValue(cloudianUsageData.getWhitelistAverageValue())
                  .withWhitelistMaxValue(cloudianUsageData.getWhitelistMaxValue())
            )
            .collect(Collectors.toList());
   }

   // Start and end times are parsed from millisecond text. Each region bill becomes one RegionBill
   // whose item maps keep the source keys, with units taken from each item's usage type.
   private PlatformBill toPlatformBill(CloudianBill cloudianBill) {
      PlatformBill platformBill = new PlatformBill()
            .withCurrency(cloudianBill.getCurrency())
            .withStartTime(new Date(Long.parseLong(cloudianBill.getStartCal())))
            .withEndTime(new Date(Long.parseLong(cloudianBill.getEndCal())))
            .withStorageTenantId(cloudianBill.getGroupId())
            .withTotal(cloudianBill.getTotal())
            .withWhitelistTotal(cloudianBill.getWhitelistTotal());

      // Regular and whitelist items are converted the same way, into separate maps.
      for (CloudianRegionBill cloudianRegionBill: cloudianBill.getRegionBills()) {
         Map<String, PlatformBill.RegionBillItem> regionBillItemMap = cloudianRegionBill.getItems().entrySet()
               .stream()
               .collect(Collectors.toMap(Map.Entry::getKey,
                     entry -> new PlatformBill.RegionBillItem()
                           .withQuantity(entry.getValue().getQuantity())
                           .withRules(entry.getValue().getRules())
                           .withSubTotal(entry.getValue().getSubtotal())
                           .withUnit(CloudianUsageType.getCloudianUsageType(entry.getValue().getItem()).getUnitInBilling())));

         Map<String, PlatformBill.RegionBillItem> regionBillWhitelistItemMap = cloudianRegionBill.getWhitelistItems().entrySet()
               .stream()
               .collect(Collectors.toMap(Map.Entry::getKey,
                     entry -> new PlatformBill.RegionBillItem()
                           .withQuantity(entry.getValue().getQuantity())
                           .withRules(entry.getValue().getRules())
                           .withSubTotal(entry.getValue().getSubtotal())
                           .withUnit(CloudianUsageType.getCloudianUsageType(entry.getValue().getItem()).getUnitInBilling())));

         platformBill.getRegionBills().add(new PlatformBill.RegionBill()
               .withCurrency(cloudianRegionBill.getCurrency())
               .withRegion(cloudianRegionBill.getRegion())
               .withTotal(cloudianRegionBill.getTotal())
               .withWhitelistTotal(cloudianRegionBill.getWhitelistTotal())
               .withItems(regionBillItemMap)
               .withWhitelistItems(regionBillWhitelistItemMap)
         );
      }
      return platformBill;
   }

   // Converts the application policy into the request body for create and update; a null
   // regionDefault becomes false.
   private CloudianBpPolicy toCloudianBpPolicy(StoragePolicy storagePolicy) {
      CloudianBpPolicy cloudianBpPolicy = new CloudianBpPolicy();
      cloudianBpPolicy.setPolicyId(storagePolicy.getId());
      cloudianBpPolicy.setPolicyName(storagePolicy.getName());
      cloudianBpPolicy.setRegion(storagePolicy.getRegion());
      cloudianBpPolicy.setPolicyDescription(storagePolicy.getDescription());
      cloudianBpPolicy.setSystemDefault(Boolean.TRUE.equals(storagePolicy.isRegionDefault()));

      // for internal visibleTenants only have StorageTenantId, which will be used to implement cloudian visible tenant.
      // For external PlatformServiceClient, visibleTenants only has id, which will be used to implement the same cloudian method.
      // If both are present, the StorageTenantId is used.
      cloudianBpPolicy.setGroups(storagePolicy.getVisibleTenants().stream().map(t -> {
         // Example: tenants {storageTenantId "g1"}, {id "t2"} and {storageTenantId "g1"} give
         // groups {"g1", "t2"}; the set drops the duplicate, and entries with neither id are
         // filtered out.
         if (StringUtils.isEmpty(t.getStorageTenantId()) && StringUtils.isNotEmpty(t.getId())) {
            return t.getId();
         }
         return t.getStorageTenantId();
      }).filter(id -> StringUtils.isNotEmpty(id)).collect(Collectors.toSet()));

      // current StoragePolicy doesn't support this field, just set it to default.
      cloudianBpPolicy.setConsistencyLevel(new CloudianBpPolicy.ConsistencyLevel());

      // The status is mapped through its Cloudian name when present and left null otherwise.
      cloudianBpPolicy.setStatus(storagePolicy.getStatus() != null ?
            CloudianBpPolicy.PolicyStatus.getStatus(storagePolicy.getStatus().getCloudianBpPolicyStatus()) : null);

      // if storagePolicy have replicationScheme, then ecScheme will be null;
      if (storagePolicy.getReplicationScheme() != null) {
         // Replica counts are sent as text, so {"dc1": 3} becomes {"dc1": "3"}.
         cloudianBpPolicy.setReplicationScheme(storagePolicy.getReplicationScheme().entrySet().stream().collect(
               Collectors.toMap(Map.Entry::getKey, e -> String.valueOf(e.getValue()))
         ));
      } else {
         // replicationScheme is null, must be ecScheme;
         StoragePolicy.ECScheme ecScheme = storagePolicy.getEcScheme();
         // Data centers, k, m and the replicated flag come from the policy; implementation ISAL, L
         // of 0 and type DC are fixed for every erasure-coded policy.
         CloudianBpPolicy.ECScheme cloudianEcScheme = new CloudianBpPolicy.ECScheme();
         cloudianEcScheme.setDC(new ArrayList<>(ecScheme.getDataCenters()));
         cloudianEcScheme.setReplicated(ecScheme.isReplicated());
         cloudianEcScheme.setK(ecScheme.getK());
         cloudianEcScheme.setM(ecScheme.getM());
         cloudianEcScheme.setImplementation(CloudianBpPolicy.ECImplementation.ISAL);
         cloudianEcScheme.setL(0);
         cloudianEcScheme.setType(CloudianBpPolicy.ECType.DC);
         cloudianBpPolicy.setECScheme(cloudianEcScheme);
      }
      return cloudianBpPolicy;
   }

   // Converts a platform policy back to the application model; a null policy gives null.
   private StoragePolicy toStoragePolicy(CloudianBpPolicy cloudianBpPolicy, List<String> buckets) {
      if (cloudianBpPolicy == null) {
         return null;
      }
      StoragePolicy storagePolicy = new StoragePolicy();
      storagePolicy.setId(cloudianBpPolicy.getPolicyId());
      storagePolicy.setName(cloudianBpPolicy.getPolicyName());
      storagePolicy.setDescription(cloudianBpPolicy.getPolicyDescription());
      storagePolicy.setRegionDefault(cloudianBpPolicy.getSystemDefault());
      storagePolicy.setStatus(StoragePolicy.Status.getStatusFromCloudian(cloudianBpPolicy.getStatus().name()));
      // Each group id is translated to external tenant ids through the platform service; when none
      // are found, only the internal id is kept.
      for (String storageTenantId : cloudianBpPolicy.getGroups()) {
         // translate Cloudian group id to external ids
         final Set<VisibleTenants> vts = platformService.getTenantIdsByAlias(storageTenantId);
         if ( CollectionUtils.isNotEmpty(vts) ) {
            storagePolicy.getVisibleTenants().addAll(vts);
         } else {//if translate failed, only set internal tenantId
            storagePolicy.getVisibleTenants().add(new VisibleTenants().withStorageTenantId(storageTenantId));
         }
      }
      storagePolicy.setRegion(cloudianBpPolicy.getRegion());
      // ecScheme and replicationScheme are mutually exclusive
      if (cloudianBpPolicy.getReplicationScheme() != null && !cloudianBpPolicy.getReplicationScheme().isEmpty()) {
         // Replica counts come back as text and are parsed to integers, so "3" becomes 3.
         storagePolicy.setReplicationScheme(cloudianBpPolicy.getReplicationScheme().entrySet().stream().collect(
               Collectors.toMap(Map.Entry::getKey, e -> Integer.parseInt(e.getValue()))
         ));
      } else {
         CloudianBpPolicy.ECScheme cloudianEcScheme = cloudianBpPolicy.getECScheme();
         storagePolicy.setEcScheme(new StoragePolicy.ECScheme(new HashSet<>(cloudianEcScheme.getDC()),
               cloudianEcScheme.getK(), cloudianEcScheme.getM(), cloudianEcScheme.isReplicated()));
      }
      // Usage is set only when a bucket list was supplied; example: three bucket names give a
      // usage of 3 buckets.
      if (buckets != null) {
         StoragePolicy.Usage usage = new StoragePolicy.Usage();
         usage.setBuckets(buckets.size());
         storagePolicy.setUsage(usage);
      }
      return storagePolicy;
   }

   // Builds a map of policy id to bucket names from one request; an empty body gives an empty map,
   // and repeated policy ids make Collectors.toMap throw IllegalStateException.
   private Map<String, List<String>> getBucketsPerPolicy() {
      Map<String, List<String>> policyBucketsMap = new HashMap<>();
      ResponseEntity<CloudianBucketsPerPolicy[]> bucketsPerPolicy = exchange(buildUri("bppolicy/bucketsperpolicy",
            false), HttpMethod.GET, newEntity(headers, null), CloudianBucketsPerPolicy[].class);
      if (bucketsPerPolicy.getBody() != null) {
         policyBucketsMap = Arrays.stream(bucketsPerPolicy.getBody()).collect(Collectors.toMap(
               CloudianBucketsPerPolicy::getPolicyId, CloudianBucketsPerPolicy::getBuckets));
      }
      return policyBucketsMap;
   }
}
