/*
 * Shared base for the S3-facing services. It decides which storage credential a request runs
 * under: the anonymous one, the caller's own, or a credential built for the bucket or object
 * owner. It maps buckets to tenants through the alias service, checks ACL policies and copy-source
 * ranges, computes a caller's effective permissions, and picks default server-side encryption for
 * reads and writes. Credential requests go from getCredentialFor* through getDelegatedCredential,
 * toDelegateCredential and tryAdminDelegatedCredential. An OwnerFunc resolves the owner, then
 * getOwnerCredential and newOwnerUser turn that owner into a StorageUser and a credential. The
 * class keeps no mutable state of its own beyond its injected handlers and services.
 */
package com.vmware.voss.service.impl;

import com.amazonaws.AmazonServiceException;
import com.amazonaws.services.s3.model.AmazonS3Exception;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.google.common.collect.LinkedHashMultimap;
import com.vmware.voss.OseMetaFactory;
import com.vmware.voss.PlatformType;
import com.vmware.voss.client.S3RestClient;
import com.vmware.voss.config.ContextHolder;
import com.vmware.voss.constant.Schemes;
import com.vmware.voss.data.model.BucketInfo;
import com.vmware.voss.data.model.ObjectInfo;
import com.vmware.voss.error.BadRequestException;
import com.vmware.voss.error.ErrorCategory;
import com.vmware.voss.error.InvalidArgumentException;
import com.vmware.voss.error.InvalidRequestException;
import com.vmware.voss.error.NoSuchResourceException;
import com.vmware.voss.error.NotFoundException;
import com.vmware.voss.error.NotImplementedException;
import com.vmware.voss.error.VossException;
import com.vmware.voss.factory.ObjectMapperFactory;
import com.vmware.voss.handler.BucketHandler;
import com.vmware.voss.handler.ObjectHandler;
import com.vmware.voss.handler.impl.CommonHandler;
import com.vmware.voss.i18n.MessageBundle;
import com.vmware.voss.model.CannedAcl;
import com.vmware.voss.model.EncryptionConfig;
import com.vmware.voss.model.IdentitySource;
import com.vmware.voss.model.Tenant;
import com.vmware.voss.model.TenantEncryptionConfig;
import com.vmware.voss.model.TenantUser;
import com.vmware.voss.model.internal.AnonymousUser;
import com.vmware.voss.model.internal.StorageUser;
import com.vmware.voss.model.internal.StorageUserCredential;
import com.vmware.voss.model.s3.AccessControlPolicy;
import com.vmware.voss.model.s3.AclSetting;
import com.vmware.voss.model.s3.BucketEx;
import com.vmware.voss.model.s3.BucketFeatures;
import com.vmware.voss.model.s3.Grant;
import com.vmware.voss.model.s3.Grantee;
import com.vmware.voss.model.s3.ListVersionsResult;
import com.vmware.voss.model.s3.ObjectBriefEx;
import com.vmware.voss.model.s3.ObjectEncryptionConfig;
import com.vmware.voss.model.s3.Owner;
import com.vmware.voss.model.s3.Permission;
import com.vmware.voss.service.AclService;
import com.vmware.voss.service.AnonymousCredentialBuilder;
import com.vmware.voss.service.BucketService;
import com.vmware.voss.service.CredentialBuilder;
import com.vmware.voss.service.KmsService;
import com.vmware.voss.service.ServiceBase;
import com.vmware.voss.service.StorageUserExchanger;
import com.vmware.voss.service.TenantAliasService;
import com.vmware.voss.service.TenantEncryptionService;
import com.vmware.voss.service.TenantService;
import com.vmware.voss.service.UserCredentialService;
import com.vmware.voss.util.AmazonPlatformIdentifierHelper;
import com.vmware.voss.util.AmazonUtil;
import com.vmware.voss.util.StorageClientHelper;
import com.vmware.voss.util.StringHelper;
import com.vmware.voss.util.UserHelper;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.util.CollectionUtils;

public abstract class S3ServiceBase extends ServiceBase {

   protected static final String SHARING_STATUS = "sharingStatus";
   protected static final String BUCKET_TYPE = "bucketType";

   /**
    * Message keys passed to the request exceptions; the extra arguments name the missing field or
    * the offending header.
    */
   private static final String ERROR_REQUEST_FIELDS_REQUIRED = "ERROR_REQUEST_FIELDS_REQUIRED";
   private static final String ERROR_ILLEGAL_HEADER_VALUE = "ERROR_ILLEGAL_HEADER_VALUE";

   private static final String ERROR_CODE = "Code";

   private static final Logger logger = LoggerFactory.getLogger(S3ServiceBase.class);

   /**
    * Prefix and separator of the x-amz-copy-source-range header, parsed by extractCopySourceRange.
    */
   private static final String RANGE_START = "bytes=";
   private static final String BAR = "-";
   /**
    * Keys of the map returned by extractCopySourceRange.
    */
   protected static final String FIRST = "first";
   protected static final String LAST = "last";

   @Autowired
   protected CommonHandler commonHandler;
   @Autowired
   protected BucketHandler bucketHandler;
   @Autowired
   protected ObjectHandler objectHandler;

   @Autowired
   private TenantEncryptionService tenantEncryptionService;
   @Autowired
   protected TenantAliasService aliasService;
   @Autowired
   protected TenantService tenantService;
   @Autowired
   protected UserCredentialService userCredentialService;

   /**
    * These platform services are looked up through platformBeanFactory on every call rather than
    * injected, so each call gets whatever bean the factory resolves at that moment.
    */
   protected AclService getAclService() {
      return platformBeanFactory.getPlatformBean(AclService.class);
   }

   protected KmsService getKmsService() {
      return platformBeanFactory.getPlatformBean(KmsService.class);
   }

   protected BucketService getBucketService() {
      return platformBeanFactory.getPlatformBean(BucketService.class);
   }

   protected S3RestClient getS3RestClient() {
      return platformBeanFactory.getPlatformBean(S3RestClient.class);
   }

   protected AmazonPlatformIdentifierHelper getAmazonIdentifierHelper() {
      return platformBeanFactory.getPlatformBean(AmazonPlatformIdentifierHelper.class);
   }

   /**
    * Bucket-level credential: the owner is resolved with getOwner(bucket), because
    * tryAdminDelegatedCredential passes a null object.
    */
   protected StorageUserCredential getCredentialForBucket(String bucket) {
      return getDelegatedCredential(this::getOwner, bucket, null);
   }

   /**
    * Returns the credential for the object, delegating to the owner's credential when the current user
    * qualifies for delegation.
    */
   protected StorageUserCredential getCredentialForObject(String bucket, String object) {
      return getDelegatedCredential(this::getOwner, bucket, object);
   }

   /**
    * The lambda captures versionId so a version-specific owner lookup still fits the two-argument
    * OwnerFunc shape.
    */
   protected StorageUserCredential getCredentialForObject(String bucket, String object, String versionId) {
      return getDelegatedCredential((bucketName, objectName) -> getOwner(bucketName, objectName, versionId), bucket, object);
   }

   protected boolean isAnonymous() {
      return getCurrentUser().getRole() == TenantUser.Role.ANONYMOUS;
   }

   /**
    * Picks the current tenant when it is among the tenants aliased to the bucket; otherwise the
    * first id the set's iterator yields. For ids {t1, t2} and current t2 the result is t2; for
    * current t3 it is whichever of t1 or t2 iterates first. Returns null when the bucket is
    * unknown or has no tenant ids.
    */
   protected String getTenantIdFromBucket(String bucketName, String currentTenantId) {
      Set<String> ids = getTenantIdsFromBucket(bucketName);
      if (CollectionUtils.isEmpty(ids)) {
         return null;
      }
      if (ids.contains(currentTenantId)) {
         return currentTenantId;
      } else {
         return ids.iterator().next();
      }
   }

   protected String getTenantIdFromBucket(String bucketName) {
      return getTenantIdFromBucket(bucketName, getCurrentTenantId());
   }

   /**
    * Resolves the bucket's storage tenant id to the tenant ids aliased to it; null when
    * commonHandler has no bucket info for the name.
    */
   protected Set<String> getTenantIdsFromBucket(String bucketName) {
      BucketInfo bucketInfo = commonHandler.getBucketInfoByName(bucketName);
      return bucketInfo == null ? null : aliasService.getTenantIdsByAlias(bucketInfo.getStorageTenantId());
   }

   /**
    * Returns null when no tenant is mapped to the bucket.
    */
   protected Tenant getTenantFromBucket(String bucketName, String currentTenantId) {
      String tenantId = getTenantIdFromBucket(bucketName, currentTenantId);
      // The tenant is fetched with the ON_NEED sync option.
      return tenantId == null ? null : tenantService.getTenant(tenantId, TenantService.TenantSyncOption.ON_NEED, false);
   }

   /**
    * Checks that the required fields of the policy are present.
    */
   protected void validatePolicy(AccessControlPolicy policy) {
      // Checks run in a fixed order (Owner, owner ID, then each grant in list order), so only the
      // first missing field is reported.
      Owner owner = policy.getOwner();
      if (owner == null) {
         throw new InvalidRequestException(ERROR_REQUEST_FIELDS_REQUIRED, "Owner");
      }
      if (StringUtils.isBlank(owner.getId())) {
         throw new InvalidRequestException(ERROR_REQUEST_FIELDS_REQUIRED, "ID");
      }
      policy.getGrants().forEach(this::validateGrants);
   }

   /**
    * Checks that the required fields of the grant are present.
    */
   protected void validateGrants(Grant grant) {
      // A grantee passes if at least one of ID, URI or email address is non-blank.
      if (null == grant.getPermission()) {
         throw new InvalidRequestException(ERROR_REQUEST_FIELDS_REQUIRED, "Permission");
      }
      Grantee grantee = grant.getGrantee();
      if (null == grantee) {
         throw new InvalidRequestException(ERROR_REQUEST_FIELDS_REQUIRED, "Grantee");
      }
      if (StringUtils.isBlank(grantee.getId()) && StringUtils.isBlank(grantee.getUri())
            && StringUtils.isBlank(grantee.getEmailAddress())) {
         throw new InvalidRequestException(ERROR_REQUEST_FIELDS_REQUIRED, "ID/URI/EmailAddress");
      }
   }

   /**
    * Throws NotImplementedException when the context's platform type reports this canned ACL as
    * unsupported.
    */
   protected void validateUnsupportedCannedAcl(CannedAcl acl) {
      if (ContextHolder.getPlatformType().containsUnsupportedCannedAcl(acl)) {
         throw new NotImplementedException();
      }
   }

   /**
    * Parses "bytes=first-last" into a FIRST/LAST map, and returns an empty map when the header is
    * absent. For "bytes=0-99" the result is first=0, last=99. For "bytes=5" or "bytes=5-" the
    * split yields one part (String.split drops trailing empty strings), so the map is empty. For
    * "bytes=-5" the parts are "" and "5", and parsing "" fails with InvalidArgumentException. The
    * values are not compared with each other.
    */
   protected Map<String, Long> extractCopySourceRange(String range) {
      if (range == null) {
         return Collections.emptyMap();
      }
      if (!range.startsWith(RANGE_START)) {
         throw new InvalidArgumentException(ERROR_ILLEGAL_HEADER_VALUE, "x-amz-copy-source-range");
      }
      // The prefix was just checked with startsWith, so indexOf returns 0 and this strips exactly
      // "bytes=".
      String rangeValue = range.substring(range.indexOf(RANGE_START) + RANGE_START.length());
      String[] bounds = rangeValue.split(BAR);
      if (bounds.length == 2) {
         try {
            Long first = Long.parseLong(bounds[0]);
            Long last = Long.parseLong(bounds[1]);
            Map<String, Long> map = new HashMap<>(2);
            map.put(FIRST, first);
            map.put(LAST, last);
            return map;
         } catch (NumberFormatException e) {
            throw new InvalidArgumentException(ERROR_ILLEGAL_HEADER_VALUE, "x-amz-copy-source-range");
         }
      } else {
         return Collections.emptyMap();
      }
   }

   /**
    * Resolves the credential for the current user. Anonymous callers get the anonymous credential.
    * Eligible callers are tried for delegation to the resource owner. Everyone else, and any
    * failed or empty delegation, falls back to getCredential().
    */
   protected StorageUserCredential getDelegatedCredential(OwnerFunc ownerFunc, String bucket, String object) {
      TenantUser currentUser = getCurrentUser();
      // Anonymous users get the anonymous credential.
      if (currentUser.getRole() == TenantUser.Role.ANONYMOUS) {
         return getAnonymousCredential();
      }
      StorageUserCredential credential = null;
      // Snapshot of the caller's identity so that both getDelegatedCredential overloads share
      // toDelegateCredential and tryAdminDelegatedCredential.
      StorageIdentity storageIdentity = new StorageIdentity(currentUser.getUsername(), currentUser.getId(),
            currentUser.getRole(), currentUser.getSourceType(), currentUser.getTenant().getId());
      if (toDelegateCredential(storageIdentity, bucket)) {
         // Errors during delegation are logged and swallowed on purpose, so the request continues
         // with the caller's own credential instead of failing.
         try {
            credential = tryAdminDelegatedCredential(ownerFunc, storageIdentity, bucket, object);
         } catch (Exception e) {
            logger.error(String.format("Failed to try admin delegated credential for the user: %s",
                  currentUser.getUsername()), e);
         }
         if (credential != null) {
            return credential;
         }
      }
      return getCredential();
   }

   /**
    * Returns a credential in context of requester to the extent we can.
    */
   protected StorageUserCredential getDelegatedCredential(OwnerFunc ownerFunc,
         StorageUserCredential cred,
         String bucket, String object) {
      // Unlike the overload above, this one does not catch exceptions from
      // tryAdminDelegatedCredential, and it falls back to the credential passed in rather than the
      // context's one.
      StorageUserCredential credential = null;
      StorageIdentity storageIdentity = new StorageIdentity(cred.getUsername(), cred.getUserId(), cred.getUserRole(),
            cred.getSourceType(), cred.getTenantId());
      if (toDelegateCredential(storageIdentity, bucket)) {
         credential = tryAdminDelegatedCredential(ownerFunc, storageIdentity, bucket, object);
      }
      return credential == null ? cred : credential;
   }

   /**
    * Returns a credential for the owner that ownerFunc reports. An anonymous owner gets an
    * anonymous credential, and a bucket logging user gets the bucket owner's credential. Another
    * user, or the caller on a customized mapping bucket, gets a credential built from the owner
    * and the bucket's storage user. In every other case it returns null, including a missing owner
    * or the caller owning the resource on a normally mapped bucket, and the caller falls back.
    */
   protected StorageUserCredential tryAdminDelegatedCredential(OwnerFunc ownerFunc,
         StorageIdentity identity,
         String bucket, String object) {
      StorageUserCredential credential = null;
      logger.debug("Trying to get resource owner for admin_user={}, bucket={}, object={}, tenant={}",
            identity.username, bucket, object, identity.tenantId);
      Owner owner = ownerFunc.getOwner(bucket, object);
      // The bucket's storage user id is read before the owner checks, and only the generic-owner
      // branch uses it.
      String storageUserId = commonHandler.getBucketInfoByName(bucket).getStorageUserId();
      if (owner != null && owner.getId() != null) {
         String ownerId = owner.getId();
         if (platformService.getAnonymousId().equals(ownerId)) {
            credential = new AnonymousCredentialBuilder(
                  platformService.getAnonymousId(), platformService.getAnonymousName()).build();
         } else if (platformService.isBucketLoggingUser(ownerId)) {
            credential = getBucketOwnerCredential(bucket);
         } else if (!identity.userId.equals(ownerId) || isCustomizedMappingBucket(identity, bucket)) { // another user, or a customized mapping bucket
            credential = getOwnerCredential(owner.getDisplayName(), ownerId, bucket, getCurrentTenantId(), storageUserId);
            logger.debug("Obtained delegated credential, admin_user={}, tenant_user={}, storage_user={}, tenant={}",
                  identity.username, owner.getDisplayName(), storageUserId, identity.tenantId);
         }
      }
      return credential;
   }

   /**
    * Delegation is allowed in two cases. A tenant admin qualifies when signed in with a
    * VCLOUD_TOKEN or VSPHERE_TOKEN and the bucket's tenant (as chosen by getTenantIdFromBucket) is
    * the current tenant. A tenant user qualifies only for a customized mapping bucket. Every other
    * role gets false.
    */
   protected boolean toDelegateCredential(StorageIdentity storageIdentity, String bucketName) {
      if (TenantUser.Role.TENANT_ADMIN == storageIdentity.role) {
         return (IdentitySource.VCLOUD_TOKEN == storageIdentity.sourceType
               || IdentitySource.VSPHERE_TOKEN == storageIdentity.sourceType)
               && getCurrentTenantId().equals(getTenantIdFromBucket(bucketName));
      } else if (TenantUser.Role.TENANT_USER == storageIdentity.role) {
         return isCustomizedMappingBucket(storageIdentity, bucketName);
      } else {
         return false;
      }
   }

   private boolean isCustomizedMappingBucket(StorageIdentity storageIdentity, String bucketName) {
      // a customized mapping bucket belongs to the current tenant and is owned by the user,
      // but is mapped to a storage user other than the user's default storage user
      String defaultStorageUserId = platformService.getStorageUserId(TenantUser.fromTenantAndName(
            Tenant.fromId(storageIdentity.tenantId), storageIdentity.username));
      return (IdentitySource.VCLOUD_TOKEN == storageIdentity.sourceType
            || IdentitySource.VSPHERE_TOKEN == storageIdentity.sourceType)
            && getCurrentTenantId().equals(getTenantIdFromBucket(bucketName))
            && storageIdentity.userId.equals(commonHandler.getBucketInfoByName(bucketName).getOwnerId())
            && commonHandler.getBucketInfoByName(bucketName).getStorageUserId() != null
            && !commonHandler.getBucketInfoByName(bucketName).getStorageUserId().equals(defaultStorageUserId);
   }

   /**
    * A bucket missing from the local database yields a null owner instead of an exception, which
    * tryAdminDelegatedCredential treats as "no delegation".
    */
   protected Owner getOwner(String bucket) {
      Owner owner = null;
      try {
         owner = bucketHandler.getBucketOwner(bucket);
      } catch (NoSuchResourceException e) {
         logger.debug("The bucket {} cannot be found in local database. Skip get owner for it.", bucket);
      }
      return owner;
   }

   protected boolean isPlatformAmazon() {
      return ContextHolder.getPlatformType().equals(PlatformType.AMAZON);
   }

   /**
    * Uses the current tenant's id and name as owner id and display name.
    */
   protected Owner getCurrentTenantAsOwner() {
      TenantUser currentUser = getCurrentUser();
      return new Owner(currentUser.getTenant().getId(), currentUser.getTenant().getName());
   }

   /**
    * A null object means a bucket-level lookup; otherwise the object owner comes from
    * objectHandler and its exceptions propagate.
    */
   protected Owner getOwner(String bucket, String object) {
      if (object == null) {
         return getOwner(bucket);
      }
      return objectHandler.getObjectOwner(bucket, object);
   }

   /**
    * Gets the owner specific to version of the object.
    *
    * The version is looked up with the bucket owner's credential when available.
    */
   protected Owner getOwner(String bucket, String object, String versionId) {
      // Without a version id the local DB is tried first. If the object is not there, the lookup
      // falls through to listing the latest version from storage.
      if (StringUtils.isBlank(versionId)) {
         try {
            return getOwner(bucket, object);
         } catch (NoSuchResourceException e) {
            logger.debug("No such object {} in the bucket {} of local DB.", object, bucket);
         }
      }
      Owner owner;
      // Versions are listed with the bucket owner's credential when one can be built, otherwise
      // with the caller's credential.
      StorageUserCredential credential = getBucketOwnerCredential(bucket);
      if (credential == null) {
         credential = getCredential();
      }
      ListVersionsResult.VersionSummary matchedVersion = StringUtils.isBlank(versionId) ?
            objectHandler.getObjectLatestVersion(bucket, object, credential) :
            objectHandler.getObjectVersion(bucket, object, versionId, credential);
      // An absent version is an error, but a version without owner information yields null.
      if (matchedVersion == null) {
         throw new NoSuchResourceException(ErrorCategory.NO_SUCH_VERSION);
      }
      if (matchedVersion.getOwner() == null) {
         return null;
      }
      owner = new Owner(matchedVersion.getOwner().getId(),
            matchedVersion.getOwner().getDisplayName());
      // Ownership exchange is skipped for the anonymous id and for bucket logging users; every
      // other owner is passed to commonHandler.exchangeOwnership for the current tenant.
      if (!platformService.getAnonymousId().equals(owner.getId())
            && !userExchangeService().isBucketLoggingUser(
                  owner.getId())) {
         commonHandler.exchangeOwnership(owner, getCurrentTenantId());
      }

      // Returns a new Owner built from the owner's id and display name after the exchange has run.
      return new Owner(owner.getId(), owner.getDisplayName());
   }

   /**
    * Builds a credential that acts as the given owner. The anonymous id short-circuits to the
    * anonymous credential. Otherwise a TenantUser is assembled, exchanged for its StorageUser, and
    * turned into a credential tagged with the S3_SIGNATURE source type.
    */
   protected StorageUserCredential getOwnerCredential(String owner, String ownerId,
         String bucketName, String currentTenantId,
         String storageUserId) {
      if (StringUtils.equals(ownerId, platformService.getAnonymousId())) {
         return getAnonymousCredential();
      }
      TenantUser ownerUser = newOwnerUser(owner, ownerId, bucketName, currentTenantId, storageUserId);
      StorageUser storageUser = new StorageUserExchanger(userExchangeService(), ownerUser, s3AccessKeyLogger).get();
      StorageUserCredential result = new CredentialBuilder(ownerUser, storageUser).build();
      result.setSourceType(IdentitySource.S3_SIGNATURE);
      return result;
   }

   /**
    * Builds the credential of the bucket's owner as seen from currentTenantId. Returns null when
    * bucketHandler reports the bucket as missing, for example a foreign bucket.
    */
   protected StorageUserCredential getBucketOwnerCredential(String bucketName, String currentTenantId) {
      BucketEx bucketEx;
      try {
         bucketEx = bucketHandler.getBucket(bucketName, currentTenantId);
         // fill in the owner display name
         if (StringUtils.isBlank(bucketEx.getOwner().getId()) && ContextHolder.getPlatformType() == PlatformType.AMAZON) {
            String tenantId = AmazonUtil.isAwsAccount(bucketEx.getTenant()) ? bucketEx.getTenant() : aliasService.getTenantAliasId(bucketEx.getTenant());
            String userId = getAmazonIdentifierHelper().getAdminUserName(tenantId);
            bucketEx.getOwner().setDisplayName(userId);
         }
         return getOwnerCredential(bucketEx.getOwner().getDisplayName(), bucketEx.getOwner().getId(), bucketName,
               currentTenantId, bucketEx.getStorageUserId());
      } catch (NoSuchResourceException e) {
         logger.debug(String.format("The credential of owner for foreign bucket %s is not accessible.", bucketName), e);
      }
      return null;
   }

   protected StorageUserCredential getBucketOwnerCredential(String bucketName) {
      return getBucketOwnerCredential(bucketName, getCurrentTenantId());
   }
   
   /**
    * Assembles the TenantUser that stands for a resource owner. A null display name gives a bare
    * user with the ANONYMOUS role. Otherwise the name is normalized by UserHelper, and the tenant,
    * id, active flag, storage user id and storage tenant id are filled from the bucket's tenant
    * mapping.
    */
   private TenantUser newOwnerUser(
         String owner, String ownerId,
         String bucketName, String currentTenantId,
         String storageUserId) {
      TenantUser ownerUser;
      if (owner == null) {
         ownerUser = new TenantUser();
         ownerUser.setRole(TenantUser.Role.ANONYMOUS);
      } else {
         // Names that UserHelper flags as pose-as users get the fixed prefix added before the
         // bracket-extracted name; other names are only bracket-extracted.
         owner = UserHelper.isPoseAsUser(owner) ?
               "vcd..system_" + UserHelper.extractFromBrackets(owner)
               : UserHelper.extractFromBrackets(owner);
         ownerUser = new TenantUser(owner, "", Collections.emptyList());
         ownerUser.setTenant(getTenantFromBucket(bucketName, currentTenantId));
         ownerUser.setId(ownerId);
         ownerUser.setActive(true);
         // An explicit storage user id wins over the alias lookup, which is keyed by the tenant id.
         ownerUser.setStorageUserId(storageUserId != null
               ? storageUserId
               : aliasService.getUserAlias(ContextHolder.getPlatformName(),
                     ObjectUtils.isNotEmpty(ownerUser.getTenant()) ? ownerUser.getTenant().getId() : null, owner));
         // The storage tenant id is set only when a tenant was resolved for the bucket.
         if (ObjectUtils.isNotEmpty(ownerUser.getTenant())) {
            ownerUser.setStorageTenantId(aliasService.getTenantAliasId(ownerUser.getTenant().getId()));
         }
      }
      return ownerUser;
   }

   /**
    * Same as the two-argument form with no explicit tenant, so the current tenant is used.
    */
   protected ObjectEncryptionConfig loadDefaultCreateEncryptionConfig(String bucketName) {
      return loadDefaultCreateEncryptionConfig(bucketName, null);
   }

   /**
    * Loads the default encryption config for new objects: the bucket's encryption if set, otherwise the
    * encryption config of the tenant mapped to the bucket.
    */
   protected ObjectEncryptionConfig loadDefaultCreateEncryptionConfig(String bucketName, String currentTenantId) {
      // Returns null, meaning no default encryption, when tenant SSE is off or the bucket has no
      // features record.
      if (!appEnv.isTenantSseEnabled()) {
         return null;
      } else {
         BucketFeatures features = commonHandler.getBucketFeatures(
               StorageClientHelper.getBucketPath(ContextHolder.getPlatformName(), bucketName));
         if (features == null) {
            return null;
         } else {
            if (StringUtils.isNotBlank(features.getEncryption())) {
               // A bucket-level SSE_C setting uses AES256 with the bucket's stored key and MD5.
               // Any other non-blank bucket encryption value maps to SSE_S3 at bucket level.
               if (StringUtils.equals(EncryptionConfig.SSEType.SSE_C.name(), features.getEncryption())) {
                  return new ObjectEncryptionConfig("AES256", features.getSseCKey(), features.getSseCKeyMd5(),
                        ObjectEncryptionConfig.EncryptionLevel.BUCKET);
               } else {
                  return new ObjectEncryptionConfig(EncryptionConfig.SSEType.SSE_S3, ObjectEncryptionConfig.EncryptionLevel.BUCKET);
               }
            } else {
               // With no bucket encryption, the config of the bucket's mapped tenant applies; a
               // blank currentTenantId falls back to the context's tenant.
               TenantEncryptionConfig encryptionConfig =
                     tenantEncryptionService.getConfig(getBucketMappedTenantId(bucketName,
                           StringUtils.isBlank(currentTenantId) ? getCurrentTenantId() : currentTenantId));
               return toObjectEncryptionConfig(encryptionConfig);
            }
         }
      }
   }

   /**
    * Same rule as getTenantIdFromBucket: the given tenant if it is shared on the bucket, else the
    * first id the set yields, else null. The orElse argument is evaluated even when a match is
    * found.
    */
   private String getBucketMappedTenantId(String bucketName, String currentTenantId) {
      Set<String> sharedIds = getTenantIdsFromBucket(bucketName);
      return CollectionUtils.isEmpty(sharedIds) ? null :
            sharedIds.stream().filter(id -> id.equals(currentTenantId)).findFirst().orElse(sharedIds.iterator().next());
   }

   /**
    * Resolves the encryption a read must use. A missing version id means the object's latest
    * version.
    */
   protected ObjectEncryptionConfig loadDefaultGetEncryptionConfig(String bucketName, String objectName, String versionId) {
      if (!appEnv.isTenantSseEnabled()) {
         return null;
      } else {
         ObjectBriefEx objectBrief = new ObjectBriefEx();
         ObjectInfo objectInfo = commonHandler.getObjectInfo(bucketName, objectName);
         versionId = (objectInfo != null && versionId == null) ? objectInfo.getLatestVersionId() : versionId;
         OseMetaFactory.INSTANCE.fromObjectPOEncryption(objectInfo, objectBrief, versionId);
         ObjectEncryptionConfig config = objectBrief.getEncryptionConfig();
         // Without a config, with a non-object-level config, or with SSE_KMS, the config is
         // returned as-is. An object-level SSE_S3 config yields null. Any other object-level type,
         // such as SSE_C, throws a mismatch error naming the bucket and object.
         if (config == null || config.getLevel() != ObjectEncryptionConfig.EncryptionLevel.OBJECT
               || config.getType() == EncryptionConfig.SSEType.SSE_KMS) {
            return config;
         } else if (config.getLevel() == ObjectEncryptionConfig.EncryptionLevel.OBJECT
               && config.getType() != EncryptionConfig.SSEType.SSE_S3) {
            throw new InvalidArgumentException("ERROR_SSE_TYPE_MISMATCH", bucketName, objectName);
         }
         return null;
      }
   }

   /**
    * Converts a tenant config into a TENANT-level object config. NONE or null gives null. SSE_C
    * carries the tenant's algorithm, key and MD5, and any other type is carried as-is. The result
    * passes the HTTPS check before it is returned.
    */
   private ObjectEncryptionConfig toObjectEncryptionConfig(TenantEncryptionConfig config) {
      if (config != null && config.getType() != EncryptionConfig.SSEType.NONE) {
         ObjectEncryptionConfig result = config.getType() == EncryptionConfig.SSEType.SSE_C
               ? new ObjectEncryptionConfig(
                     config.getSseCAlgorithm(), config.getSseCKey(), config.getSseCKeyMd5(),
                     ObjectEncryptionConfig.EncryptionLevel.TENANT)
               : new ObjectEncryptionConfig(
                     config.getType(), ObjectEncryptionConfig.EncryptionLevel.TENANT);
         validateHttpsForSseC(result);
         return result;
      } else {
         return null;
      }
   }

   /**
    * SSE_C configs are rejected unless the configured S3 endpoint uses HTTPS; null and other types
    * pass.
    */
   protected void validateHttpsForSseC(ObjectEncryptionConfig encryptionConfig) {
      if (encryptionConfig != null && EncryptionConfig.SSEType.SSE_C == encryptionConfig.getType()
            && !Schemes.isHttps(appEnv.getS3Endpoint())) {
         throw new InvalidArgumentException("ERROR_SSE_REQUIRES_HTTPS");
      }
   }

   protected boolean notset(ObjectEncryptionConfig config) {
      return config == null || EncryptionConfig.SSEType.NONE == config.getType();
   }

   /**
    * True for any NotFoundException, or for an AmazonS3Exception whose HTTP status is 404.
    */
   protected boolean notFoundError(Exception e) {
      return e instanceof NotFoundException || e instanceof AmazonS3Exception
            && HttpStatus.NOT_FOUND.value() == ((AmazonServiceException) e).getStatusCode();
   }

   /**
    * Computes the caller's effective permissions on a resource. If the caller's permission
    * decision id is the ACL owner's id, the result is FULL_CONTROL plus OWNERSHIP. Otherwise
    * grants are keyed by grantee ID, or by URI when the ID is null. The multimap collapses
    * duplicate grantee/permission pairs. A permission counts when its grantee is AllUsers,
    * AuthenticatedUsers (READ_ACP or FULL_CONTROL only), a special id, or the caller. If
    * FULL_CONTROL is among them, only FULL_CONTROL is returned.
    */
   protected Collection<Permission> calculatePermissions(AccessControlPolicy acp, TenantUser currentUser, Set<String> specialIdsToPermit) {
      Set<Permission> permissions = new HashSet<>();
      String permissionDecisionId = commonHandler.getPermissionDecisionId(currentUser, getCredential());

      if (acp.getOwner().getId().equals(permissionDecisionId)) {
         return Arrays.asList(Permission.FULL_CONTROL, Permission.OWNERSHIP);
      }

      LinkedHashMultimap<String, Permission> grantMap = LinkedHashMultimap.create();

      for (Grant grant : acp.getGrants()) {
         String key = grant.getGrantee().getId() == null ? grant.getGrantee().getUri() : grant.getGrantee().getId();
         grantMap.put(key, grant.getPermission());
      }
      grantMap.forEach((grantee, permission) -> {
         if (userPermissionValidation(grantee, permission, permissionDecisionId, specialIdsToPermit)) {
            permissions.add(permission);
         }
      });
      return permissions.contains(Permission.FULL_CONTROL) ? Collections.singletonList(Permission.FULL_CONTROL) : permissions;
   }

   /**
    * Prepares an ACL for creation under the bucket's tenant, or the current tenant when the bucket
    * maps to none. Grants are filled with canonical ids by the platform AclService. A null setting
    * returns null, and a setting without a policy is returned unchanged.
    */
   protected AclSetting exchangeAclIdBeforeCreate(String bucketName, AclSetting aclSetting) {
      if (aclSetting == null) {
         return null;
      }
      String tenantId = getTenantIdFromBucket(bucketName);

      if (StringUtils.isBlank(tenantId)) {
         tenantId = getCurrentTenantId();
      }
      AccessControlPolicy policy = aclSetting.getAclPolicy();
      if (policy != null) {
         policy = getAclService().fillACLWithCanonicalIds(policy, tenantId);
         aclSetting = new AclSetting(policy);
      }
      return aclSetting;
   }

   /**
    * Always throws. If the exception message parses as a JSON map whose "Code" equals the code of
    * a known ErrorCategory, that category is thrown as a VossException with args. Otherwise,
    * including when parsing fails, a BadRequestException with INVALID_REQUEST and the original
    * message is thrown.
    */
   protected void formatException(Exception e, Object... args) {
      try {
         Map<String, String> error = ObjectMapperFactory.INSTANCE
               .getMapper(PropertyNamingStrategies.LOWER_CAMEL_CASE, true)
               .readValue(e.getMessage(), Map.class);
         if (error != null && error.containsKey(ERROR_CODE)) {
            Optional<ErrorCategory> optional = Arrays.stream(ErrorCategory.values()).filter(errorCategory
                  -> errorCategory.getCode().equals(error.get(ERROR_CODE))).findFirst();
            if (optional.isPresent()) {
               throw new VossException(optional.get(), args);
            }
         }
      } catch (JsonProcessingException ex) {
         logger.debug("Error message parse failed: {}", e.getMessage(), ex);
      }
      throw new BadRequestException(e, ErrorCategory.INVALID_REQUEST, e.getMessage());
   }

   /**
    * Grantee matches for the public AllUsers group with any permission, for AuthenticatedUsers
    * with READ_ACP or FULL_CONTROL, for any id in specialIdsToPermit, and for the caller's own id.
    */
   private boolean userPermissionValidation(String grantee, Permission permission, String id, Set<String> specialIdsToPermit) {
      return "http://acs.amazonaws.com/groups/global/AllUsers".equals(grantee)
            || authUsersPermissionValidation(grantee, permission)
            || (specialIdsToPermit != null && specialIdsToPermit.contains(grantee))
            || id.equals(grantee);
   }

   private boolean authUsersPermissionValidation(String grantee, Permission permission) {
      return "http://acs.amazonaws.com/groups/global/AuthenticatedUsers".equals(grantee)
            && (Permission.READ_ACP.equals(permission)
            || Permission.FULL_CONTROL.equals(permission));
   }

   /**
    * The tenant-side anonymous user takes its id and name from platformService. The storage-side
    * anonymous user takes its id from the context's platform type.
    */
   private StorageUserCredential getAnonymousCredential() {
      PlatformType type = ContextHolder.getPlatformType();
      return new CredentialBuilder(new AnonymousUser(platformService.getAnonymousId(),
            platformService.getAnonymousName()),
            StorageUser.createAnonymous(type.getAnonymousId()))
            .build();
   }

   /**
    * A blank display name also counts as missing owner information.
    */
   public boolean isPlatformOwner(Owner owner) {
      // True when there is no owner information, or the owner id is neither a UUID,
      // a bucket logging user nor the anonymous user.
      return owner == null || StringUtils.isBlank(owner.getDisplayName()) ||
            (!StringHelper
                  .isUUID(owner.getId()) &&
                  !platformService.isBucketLoggingUser(owner.getId()) && !platformService.isAnonymousId(owner.getId()));
   }

   /**
    * Closes the stream if present and logs, rather than rethrows, an IOException, so cleanup never
    * masks the caller's own outcome.
    */
   protected static void safeClose(InputStream fis, String itemName) {
      if (fis != null) {
         try {
            fis.close();
         } catch (IOException e) {
            logger.error(MessageBundle.INSTANCE.get("CLOSE_STREAM_ERROR", itemName), e);
         }
      }
   }

   /**
    * Strategy for resolving the owner that delegation is based on; a null object means the bucket
    * itself.
    */
   protected interface OwnerFunc {
      Owner getOwner(String bucket, String object);
   }

   /**
    * Identity fields taken either from the current TenantUser or from an existing credential, so
    * the delegation checks work the same for both sources.
    */
   private static class StorageIdentity {
      private String username;
      private String userId;
      private TenantUser.Role role;
      private IdentitySource sourceType;
      private String tenantId;

      public StorageIdentity(String username, String userId,
                             TenantUser.Role role, IdentitySource sourceType, String tenantId) {
         this.username = username;
         this.userId = userId;
         this.role = role;
         this.sourceType = sourceType;
         this.tenantId = tenantId;
      }
   }
}
