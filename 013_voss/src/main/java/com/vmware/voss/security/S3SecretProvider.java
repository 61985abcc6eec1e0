package com.vmware.voss.security;

import com.vmware.voss.client.AdminClient;
import com.vmware.voss.config.OssCaches;
import com.vmware.voss.data.model.UserKeyInfo;
import com.vmware.voss.data.repository.UserKeyInfoRepository;
import com.vmware.voss.error.ErrorCategory;
import com.vmware.voss.error.VossException;
import com.vmware.voss.factory.PlatformBeanFactory;
import com.vmware.voss.model.TenantUser;
import com.vmware.voss.service.CacheableVCloudUserService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.stereotype.Component;

/**
 * Gives the secret and the owner of an S3 access key from the stored user keys, or the secret from
 * the platform when none is stored. An unknown or deleted key is refused as an invalid access key id.
 */
@Component
public class S3SecretProvider extends SecretProvider {

   @Autowired
   private UserKeyInfoRepository userKeyInfoRepository;

   @Autowired
   private CacheableVCloudUserService cacheableVCloudUserService;

   @Autowired
   private PlatformBeanFactory platformBeanFactory;

   @Override
   @Cacheable(cacheNames = OssCaches.S3_KEY_CACHE, key = "#accessKey")
   public S3KeyInfo getKeyInfo(String accessKey) {
      UserKeyInfo key = findKey(accessKey);
      // Keys of a platform that keeps the secret itself (Cloudian) are stored without it.
      return new S3KeyInfo(accessKey, key.getSecretKey() != null ? key.getSecretKeyWithDecryption()
            : platformBeanFactory.getPlatformBean(AdminClient.class).getUserS3Credential(accessKey).getSecretKey());
   }

   /**
    * The key's owner as the cloud director knows it in the key's tenant.
    */
   @Cacheable(cacheNames = OssCaches.S3_USER_CACHE, key = "#accessKey")
   public TenantUser getUser(String accessKey) {
      UserKeyInfo key = findKey(accessKey);
      return cacheableVCloudUserService.getVcloudUser(key.getStorageTenantId(), key.getOwner());
   }

   private UserKeyInfo findKey(String accessKey) {
      return userKeyInfoRepository.findByIdAndDeletedFalse(accessKey)
            .orElseThrow(() -> new VossException(ErrorCategory.INVALID_ACCESS_KEY_ID));
   }
}
