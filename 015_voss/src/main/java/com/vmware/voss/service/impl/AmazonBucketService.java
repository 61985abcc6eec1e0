/*
 * Amazon variant of the S3 bucket service that ties bucket ownership to tenants. A policy owner is
 * picked from the tenant ids behind the bucket's tenant alias. Bucket listing turns an
 * access-denied error into a forbidden error when delegated credentials are mocked, then fills
 * each listed bucket's exact owner. Ownership checks go from the canonical owner id to a platform
 * user mapping looked up for the current tenant.
 */
package com.vmware.voss.service.impl;

import com.amazonaws.AmazonServiceException;
import com.vmware.voss.PlatformType;
import com.vmware.voss.annotation.ConditionalOnPlatform;
import com.vmware.voss.data.model.PlatformUserMapping;
import com.vmware.voss.data.repository.PlatformUserMappingRepository;
import com.vmware.voss.data.repository.TenantInfoRepository;
import com.vmware.voss.data.repository.impl.PlatformUserMappingRepositoryHelper;
import com.vmware.voss.error.ErrorCategory;
import com.vmware.voss.error.ForbiddenException;
import com.vmware.voss.error.InvalidArgumentException;
import com.vmware.voss.i18n.MessageBundle;
import com.vmware.voss.model.Page;
import com.vmware.voss.model.s3.AccessControlPolicy;
import com.vmware.voss.model.s3.BucketEx;
import com.vmware.voss.model.s3.Owner;
import com.vmware.voss.param.PageOptions;
import com.vmware.voss.service.BucketService;

import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
@ConditionalOnPlatform(platforms = PlatformType.AMAZON, type = BucketService.class)
public class AmazonBucketService extends S3BucketService {

   @Autowired
   TenantInfoRepository tenantInfoRepository;

   @Autowired
   PlatformUserMappingRepository platformUserMappingRepository;

   @Autowired
   PlatformUserMappingRepositoryHelper helper;

   /**
    * Sets the owner whenever the bucket has a tenant, whether or not one is already present. The
    * current tenant wins when the alias covers it; otherwise the first id the set's iterator
    * yields is used. An empty set makes next() throw NoSuchElementException.
    */
   protected void setPolicyOwnerIfMissing(AccessControlPolicy policy, BucketEx bucket) {
      if (bucket.getTenant() == null) {
         throw new InvalidArgumentException(MessageBundle.INSTANCE.get("ERROR_MISSING_ACL_OWNER", bucket.getName()));
      } else {
         Set<String> tenantIds = aliasService.getTenantIdsByAlias(bucket.getTenant());
         String id = tenantIds.contains(getCurrentTenantId()) ? this.getCurrentTenantId() : tenantIds.iterator().next();
         Owner owner = new Owner(id, (String)null);
         policy.setOwner(owner);
      }
   }

   @Override
   public Page<BucketEx> listBuckets(PageOptions options, boolean fetchAll) {
      Page<BucketEx> buckets;

      try {
         buckets = super.listBuckets(options, fetchAll);
      } catch (AmazonServiceException e) {
         // Only an access-denied code together with mocked credentials is rewritten; every other
         // service error is rethrown unchanged.
         if (ErrorCategory.ACCESS_DENIED.getCode().equals(e.getErrorCode()) && shouldMockCredential()) {
            throw new ForbiddenException("DELEGATED_CREDENTIAL_NOT_TAKE_EFFECT");
         }

         throw e;
      }

      // Owner filling is skipped for a null page or an empty item list; both branches return the
      // same page object.
      if (buckets != null && !CollectionUtils.isEmpty(buckets.getItems())) {
         this.fillExactBucketOwner(buckets.getItems());
         return buckets;
      } else {
         return buckets;
      }
   }

   /**
    * True only when a mapping exists for the canonical id and its tenant id equals the current
    * tenant; a mapping that belongs to another tenant yields false.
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
}
