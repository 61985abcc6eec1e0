/*
 * Adapts the shared S3 client to the OSIS platform. After Spring injection, the endpoint and admin
 * client are looked up once. Buckets are created with no region, and the admin client's first
 * region is filled in afterwards when the region is still empty. In IAM mode, bucket listing goes
 * through the admin client instead: each canonical owner id is mapped to a user mapping, and then
 * to a tenant-admin credential that keys the result map.
 */
package com.vmware.voss.client.impl;

import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.model.CreateBucketRequest;
import com.google.common.base.Strings;
import com.vmware.voss.PlatformType;
import com.vmware.voss.annotation.ConditionalOnPlatform;
import com.vmware.voss.client.AdminClient;
import com.vmware.voss.client.S3Client;
import com.vmware.voss.config.ContextHolder;
import com.vmware.voss.i18n.MessageBundle;
import com.vmware.voss.model.IdentitySource;
import com.vmware.voss.model.S3Credential;
import com.vmware.voss.model.TenantUser;
import com.vmware.voss.model.internal.BucketList;
import com.vmware.voss.model.internal.StorageCredentialBuilder;
import com.vmware.voss.model.internal.StorageUserCredential;
import com.vmware.voss.model.internal.UserMapping;
import com.vmware.voss.model.s3.BucketEx;
import com.vmware.voss.service.CredentialService;
import com.vmware.voss.service.UserExchangeService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.stereotype.Component;

//@formatter:off

@Component
@ConditionalOnPlatform(platforms = PlatformType.OSIS, type = S3Client.class)
public class OsisS3Client extends S3ClientImpl implements InitializingBean {

   private static final Logger logger = LoggerFactory.getLogger(OsisS3Client.class);

   public PlatformType platform() {
      return PlatformType.OSIS;
   }

   /**
    * Spring calls this after injection, and it must finish before any S3 call, because apiEndpoint
    * and adminClient are only set here. Both index 0 lookups mean a missing OSIS platform stops
    * the bean from initializing.
    */
   public void afterPropertiesSet() throws Exception {
      // only the first configured OSIS platform is used
      this.apiEndpoint = env.getOsisPlatformS3Endpoint(env.getOsisPlatforms().get(0));
      // adminClient is later used by postCreateBucket and by both IAM listing paths.
      adminClient = platformBeanFactory.getPlatformBean(PlatformType.OSIS, AdminClient.class);
   }

   @Override
   public AmazonS3 getAwsS3Client(StorageUserCredential userCredential, String region) {
      // The region argument is dropped, so every OSIS S3 client is built with a null region
      // whatever the caller passes.
      return super.getAwsS3Client(userCredential, null);
   }

   @Override
   protected CreateBucketRequest generateCreateBucketRequest(BucketEx bucket) {
      return super.generateCreateBucketRequest(bucket);
   }

   /**
    * Both the model and the request are cleared, so neither carries a caller-supplied region into
    * creation.
    */
   protected void preCreateBucket(BucketEx bucket, CreateBucketRequest req) {
      // the bucket is created without a region
      bucket.setRegion(null);
      req.setRegion(null);
   }

   @Override
   protected BucketEx postCreateBucket(BucketEx bucket, AmazonS3 s3) {
      super.postCreateBucket(bucket, s3);
      // This also catches the null region left by preCreateBucket. For example, if the admin
      // client reports regions ["r1", "r2"], the bucket gets "r1".
      if (Strings.isNullOrEmpty(bucket.getRegion())) {
         // fall back to the first region when none is set
         bucket.setRegion(adminClient.getRegions().get(0));
      }
      return bucket;
   }

   @Override
   public Map<StorageUserCredential, List<BucketEx>> listBucketsByOwners(List<String> ownerTenantIds) {
      // In IAM mode each tenant id is translated to its storage tenant alias, and all buckets are
      // listed per canonical owner id. Owners without a user mapping are left out of the result.
      // Outside IAM the base implementation is used.
      if (platformService.isIam()) {
         Map<StorageUserCredential, List<BucketEx>> ret = new HashMap<>();
         ownerTenantIds.forEach(ownerTenantId -> {
            String ownerStorageTenantId = tenantAliasService.getTenantAliasId(ownerTenantId);
            final Map<String, List<BucketList.BucketMeta>> bucketMetas = adminClient.listAllBuckets(ownerStorageTenantId);
            bucketMetas.entrySet().forEach(entry -> {
               // mapping canonical id to tenant admin username
               getBucketsResult(ret, entry, ownerTenantId, ownerStorageTenantId);
            });
         });
         return ret;
      } else {
         return super.listBucketsByOwners(ownerTenantIds);
      }
   }

   @Override
   public Map<StorageUserCredential, List<BucketEx>> listBucketsByStorageTenantId(String ownerStorageTenantId, String ownerTenantId) {
      // Same flow as listBucketsByOwners, but for a single tenant whose storage tenant id is
      // already known, so no alias lookup is needed.
      if (platformService.isIam()) {
         Map<StorageUserCredential, List<BucketEx>> ret = new HashMap<>();
         final Map<String, List<BucketList.BucketMeta>> bucketMetas = adminClient.listAllBuckets(ownerStorageTenantId);
         bucketMetas.entrySet().forEach(entry -> {
            // mapping canonical id to tenant admin username
            getBucketsResult(ret, entry, ownerTenantId, ownerStorageTenantId);
         });
         return ret;
      } else {
         return super.listBucketsByStorageTenantId(ownerStorageTenantId, ownerTenantId);
      }
   }

   /**
    * The entry key is a canonical owner id. It is resolved through the UserExchangeService of the
    * current context platform. A null mapping is only logged, so those buckets are silently
    * missing from ret. Otherwise an immutable credential is fetched, and all of the entry's
    * buckets are filed under the built credential.
    */
   private void getBucketsResult(Map<StorageUserCredential, List<BucketEx>> ret, Map.Entry<String, List<BucketList.BucketMeta>> entry, String ownerTenantId,
         String ownerStorageTenantId) {
      UserMapping userMapping = platformBeanFactory.getPlatformBean(ContextHolder.getPlatformType(), UserExchangeService.class)
            .getMappingByPlatformCanonicalId(entry.getKey(), ownerTenantId);
      if (userMapping == null) {
         logger.error(MessageBundle.INSTANCE.get("ERROR_ACCOUNT_ADMIN_USER", new Object[]{entry.getKey(), ownerStorageTenantId, ownerTenantId}));
         return;
      }

      S3Credential immutablePlatformUserCredential = platformBeanFactory.getPlatformBean(ContextHolder.getPlatformType(),
            CredentialService.class).getImmutableCredential(ownerTenantId, ownerStorageTenantId, userMapping.getUserName(),
                  userMapping.getStorageUserId());
      StorageUserCredential storageUserCredential = buildStorageUserCredential(ownerTenantId, ownerStorageTenantId, immutablePlatformUserCredential);

      // Each BucketMeta becomes a BucketEx carrying the current platform name and the same shared
      // credential, keeping list order.
      List<BucketEx> bucketExList = entry.getValue().stream().map(meta -> BucketEx.fromMeta(ContextHolder.getPlatformName(), meta, storageUserCredential))
            .collect(Collectors.toList());

      // HashMap.put replaces any earlier list stored under an equal credential key.
      ret.put(storageUserCredential, bucketExList);
   }

   /**
    * The credential is always system-sourced with the tenant-admin role, and only the access and
    * secret keys are taken from the immutable platform credential.
    */
   private StorageUserCredential buildStorageUserCredential(String ownerTenantId, String ownerStorageTenantId, S3Credential immutablePlatformUserCredential) {
      return new StorageCredentialBuilder().sourceType(IdentitySource.SYSTEM).tenantId(ownerTenantId).platformTenantId(ownerStorageTenantId)
            .userRole(TenantUser.Role.TENANT_ADMIN).accessKey(immutablePlatformUserCredential.getAccessKey()).secretKey(immutablePlatformUserCredential.getSecretKey())
            .build();
   }

}
