/*
 * Amazon variant of the S3 object service. Delegated credentials are not worked out per owner: the
 * overloads return the supplied default or the service's own credential. Bucket listings and
 * single-object reads are post-processed so that their owner and tenant fields carry exact values.
 * Tenant ids count as needing wrapping only when they are non-blank and AmazonUtil recognizes them
 * as accounts, and wrapping labels them as account text.
 */
package com.vmware.voss.service.impl;

import com.vmware.voss.PlatformType;
import com.vmware.voss.annotation.ConditionalOnPlatform;
import com.vmware.voss.data.model.PlatformUserMapping;
import com.vmware.voss.data.repository.impl.PlatformUserMappingRepositoryHelper;
import com.vmware.voss.model.internal.PlatformStorageClass;
import com.vmware.voss.model.internal.StorageUserCredential;
import com.vmware.voss.model.s3.AccessControlPolicy;
import com.vmware.voss.model.s3.BucketEx;
import com.vmware.voss.model.s3.ListBucketResult;
import com.vmware.voss.model.s3.ListBucketResultEx;
import com.vmware.voss.model.s3.ObjectBriefEx;
import com.vmware.voss.service.ListObjectOptions;
import com.vmware.voss.service.StorageObjectService;
import com.vmware.voss.util.AmazonUtil;

import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
@ConditionalOnPlatform(platforms = PlatformType.AMAZON, type = StorageObjectService.class)
public class AmazonObjectService extends S3ObjectServiceWithOwnerFix {

   @Autowired
   PlatformUserMappingRepositoryHelper helper;

   /**
    * The owner function, bucket and key are ignored; the caller's default credential comes back as
    * is.
    */
   protected StorageUserCredential getDelegatedCredential(S3ServiceBase.OwnerFunc ownerFunc, StorageUserCredential defaultCredential, String bucket, String key) {
      return defaultCredential;
   }

   /**
    * Ignores all arguments and falls back to the credential returned by getCredential.
    */
   protected StorageUserCredential getDelegatedCredential(S3ServiceBase.OwnerFunc ownerFunc, String bucket, String key) {
      return this.getCredential();
   }

   /**
    * Only the exact string "lifecycle" selects the lifecycle subset; null or any other value gives
    * the full list.
    */
   public List<PlatformStorageClass> getStorageClasses(String usedBy) {
      return "lifecycle".equals(usedBy) ? PlatformStorageClass.getLifecycleStorageClasses() : PlatformStorageClass.getFullStorageClasses();
   }

   @Override
   public ListBucketResult listBucketObjects(String bucketName, ListObjectOptions listOptions) {
      ListBucketResult result = super.listBucketObjects(bucketName, listOptions);
      // Owner and tenant fixes run only for the extended result type. The owner and tenant are
      // copied into a temporary BucketEx so the bucket-level fill methods can act on them, then
      // read back from it into the result.
      if (result instanceof ListBucketResultEx) {
         BucketEx bucket = new BucketEx();
         bucket.setName(bucketName);
         bucket.setOwner(((ListBucketResultEx) result).getOwner());
         bucket.setTenant(((ListBucketResultEx) result).getTenant());
         this.fillExactBucketOwner(Collections.singletonList(bucket));
         this.fillExactTenant(bucket);
         ((ListBucketResultEx) result).setOwner(bucket.getOwner());
         ((ListBucketResultEx) result).setTenant(bucket.getTenant());
      }

      return result;
   }

   @Override
   public ObjectBriefEx getObject(String bucketName, ObjectBriefEx objectBriefEx) {
      ObjectBriefEx updatedObject = super.getObject(bucketName, objectBriefEx);
      // The fixes apply to the object returned by the parent call, not to the argument passed in.
      this.fillExactObjectOwner(bucketName, updatedObject);
      this.fillExactTenant(updatedObject);
      return updatedObject;
   }

   /**
    * Null or blank ids are never wrapped.
    */
   protected boolean needWrapTenantId(String tenantId) {
      return StringUtils.isNotBlank(tenantId) ? AmazonUtil.isAwsAccount(tenantId) : false;
   }

   /**
    * True only when a mapping is found for the canonical owner id and that mapping's tenant equals
    * the current tenant.
    */
   protected boolean ownByCurrentTenant(AccessControlPolicy acp) {
      String ownerCanonicalId = acp.getOwner().getId();
      PlatformUserMapping userMapping = helper.getPlatformUserMappingWithCanonicalId(ownerCanonicalId, getCurrentTenantId());
      if (userMapping != null && this.getCurrentTenantId().equals(userMapping.getTenantId())) {
         return true;
      } else {
         return false;
      }

   }

   protected String wrapTenantId(String tenantId) {
      return AmazonUtil.wrapWithTextAccount(tenantId);
   }
}
