/*
 * Maps a tenant between its model form, Tenant, and its stored form, TenantInfo. toPO fills
 * defaults for model fields that may be null, so the stored record gets a purge state, delete
 * request, modification date, usage counters and pose-as permission even when the caller left them
 * unset. fromPO copies stored values back mostly unchanged and always gives the tenant a newly
 * built TenantSetting.
 */
package com.vmware.voss.converter;

import com.vmware.voss.data.model.TenantInfo;
import com.vmware.voss.model.Tenant;
import com.vmware.voss.model.TenantSetting;

import java.util.Date;

public class TenantConverter
{

   private TenantConverter()
   {
   }

   public static TenantInfo toPO( Tenant tenant )
   {
      TenantInfo tenantInfo = new TenantInfo();
      tenantInfo.setId( tenant.getId() );
      tenantInfo.setName( tenant.getName() );
      tenantInfo.setFullName( tenant.getFullName() );
      tenantInfo.setSourceType( tenant.getSource() );
      tenantInfo.setEnabled( tenant.isEnabled() );
      // A null becomes NONE so that the stored purge state always holds a value, and the delete
      // request on the next line follows the same rule.
      tenantInfo.setPurgeState( tenant.getPurgeState() == null ? Tenant.PurgeState.NONE : tenant.getPurgeState() );
      tenantInfo.setDeleteRequest( tenant.getDeleteRequest() == null ? Tenant.DeleteRequest.NONE : tenant.getDeleteRequest() );
      tenantInfo.setErrorMessage( tenant.getErrorMessage() );
      // A missing modification date is stamped with the time of conversion instead of being stored
      // as null.
      tenantInfo.setLastModifiedDate( tenant.getLastModifiedDate() == null ? //
         new Date() : tenant.getLastModifiedDate() );
      tenantInfo.setModifier( tenant.getModifier() );
      // Null counters are stored as 0; for example, a tenant with no usage data yet gets usedBytes
      // 0, objectCount 0 and bucketCount 0.
      tenantInfo.setUsedBytes( tenant.getUsedBytes() == null ? 0 : tenant.getUsedBytes() );
      tenantInfo.setObjectCount( tenant.getObjectCount() == null ? 0 : tenant.getObjectCount() );
      tenantInfo.setBucketCount( tenant.getBucketCount() == null ? 0 : tenant.getBucketCount() );
      tenantInfo.setRegion( tenant.getRegion() );
      tenantInfo.withSiteId( tenant.getSiteId() );

      // DISALLOW is used only when the whole setting is null; a non-null setting whose permission
      // is null passes that null through.
      tenantInfo.setPoseAsPermission( tenant.getTenantSetting() == null ? TenantSetting.PoseAsPermission.DISALLOW
         : tenant.getTenantSetting().getPoseAsPermission() );
      tenantInfo.setAutoOnboardForbidden( tenant.isAutoOnboardForbidden() );
      return tenantInfo;
   }

   public static Tenant fromPO( TenantInfo tenantInfo )
   {
      // The id and source type go in through the constructor, and every other field is set
      // afterwards.
      Tenant tenant = new Tenant( tenantInfo.getId(), tenantInfo.getSourceType() );
      tenant.setName( tenantInfo.getName() );
      tenant.setFullName( tenantInfo.getFullName() );
      tenant.setEnabled( tenantInfo.isEnabled() );
      tenant.setPurgeState( tenantInfo.getPurgeState() );
      tenant.setDeleteRequest( tenantInfo.getDeleteRequest() );
      tenant.setErrorMessage( tenantInfo.getErrorMessage() );
      tenant.setLastModifiedDate( tenantInfo.getLastModifiedDate() );
      tenant.setModifier( tenantInfo.getModifier() );
      tenant.setUsedBytes( tenantInfo.getUsedBytes() );
      tenant.setObjectCount( tenantInfo.getObjectCount() );
      tenant.setBucketCount( tenantInfo.getBucketCount() );
      tenant.setRegion( tenantInfo.getRegion() );
      tenant.setStoragePolicyLocked( tenantInfo.isStoragePolicyLocked() );
      tenant.setStoragePolicy( tenantInfo.getStoragePolicy() );
      tenant.setSiteId( tenantInfo.getSiteId() );
      // A stored null permission is read back as DISALLOW, the same default that toPO applies.
      tenant.setTenantSetting( new TenantSetting( tenantInfo.getPoseAsPermission() == null ?
         TenantSetting.PoseAsPermission.DISALLOW : tenantInfo.getPoseAsPermission() ) );
      tenant.setAutoOnboardForbidden( tenantInfo.isAutoOnboardForbidden() );

      return tenant;
   }
}
