/*
 * Loads tenant records from the local repository, checks them against the remote endpoint, and
 * finds remote tenants tagged with a storage group. getAndValidateTenantInfo chains the local
 * lookup, the purge check and the enabled-state checks, then a remote check through the endpoint
 * service using the current user's auth context. Both local lookups remove a disabled tenant from
 * the shared cache as a side effect. Remote tenants are org records whose metadata under the key
 * ose-storage-id equals the given group id.
 */
package com.vmware.voss.handler.impl;

import com.vmware.voss.client.model.vcloud.IdHelper;
import com.vmware.voss.client.model.vcloud.OrgRecord;
import com.vmware.voss.config.OssCaches;
import com.vmware.voss.data.model.TenantInfo;
import com.vmware.voss.data.repository.TenantInfoRepository;
import com.vmware.voss.error.ForbiddenException;
import com.vmware.voss.error.NotFoundException;
import com.vmware.voss.error.RestClientException;
import com.vmware.voss.model.AuthContext;
import com.vmware.voss.model.RemoteTenantInfo;
import com.vmware.voss.model.Tenant;
import com.vmware.voss.service.EndpointService;
import com.vmware.voss.service.TenantHandler;
import com.vmware.voss.service.impl.VmServiceBase;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class TenantHandlerImpl extends VmServiceBase implements TenantHandler {

   @Autowired
   private TenantInfoRepository tenantInfoRepository;

   @Override
   public TenantInfo getAndValidateTenantInfo(String tenantId, Boolean isEnabled) {
      // Deleted tenants are reported as not found here, and a disabled tenant is also removed from
      // the cache.
      final TenantInfo tenantInfo = getByIdOrThrow(tenantId);
      if (tenantInfo.forPurge()) {
         throw new ForbiddenException("CANNOT_UPDATE_PURGING_TENANT", new Object[] { tenantId });
      }
      // isEnabled is the state the caller requires: false demands a disabled tenant, true an
      // enabled one, and null skips both checks. Example: passing false for an enabled tenant
      // throws FORBIDDEN_DUE_TO_TENANT_ENABLED.
      if (isEnabled != null && !isEnabled && tenantInfo.isEnabled()) {
         throw new ForbiddenException("FORBIDDEN_DUE_TO_TENANT_ENABLED", new Object[] { tenantId });
      }
      if (isEnabled != null && isEnabled && !tenantInfo.isEnabled()) {
         throw new ForbiddenException("FORBIDDEN_DUE_TO_TENANT_DISABLED", new Object[] { tenantId });
      }
      // The remote check runs only after every local check has passed, so local errors are
      // reported first.
      tenantValidationFromVCD(tenantId);
      return tenantInfo;
   }

   @Override
   public TenantInfo getByIdOrThrow(String tenantId) {
      Optional<TenantInfo> oneByIdAndDeletedFalse = tenantInfoRepository.findOneByIdAndDeletedFalse(tenantId);
      TenantInfo t = oneByIdAndDeletedFalse.orElseThrow(() -> new NotFoundException("TENANT_NOT_FOUND", new Object[] { tenantId }));
      if (!t.isEnabled()) {
         // force removing cache of disabled tenant
         OssCaches.getInstance().removeTenantById(tenantId);
      }
      return t;
  }

   /**
    * Same lookup and cache removal as getByIdOrThrow, but an absent tenant gives an empty Optional
    * instead of an exception.
    */
   public Optional<TenantInfo> getById(String tenantId) {
      Optional<TenantInfo> oneByIdAndDeletedFalse = tenantInfoRepository.findOneByIdAndDeletedFalse(tenantId);
      oneByIdAndDeletedFalse.ifPresent(t -> {
         if (!t.isEnabled()) {
            // force removing cache of disabled tenant
            OssCaches.getInstance().removeTenantById(tenantId);
         }
      });
      return oneByIdAndDeletedFalse;
   }

   private void tenantValidationFromVCD(String tenantId) {
      final EndpointService endpointService = getEndpointService();
      Tenant tenant;
      try {
         // Any RestClientException from the endpoint, whatever its cause, is reported as the
         // tenant not being found remotely.
         tenant = endpointService.getTenantById(getCurrentUser().getAuthContext(), tenantId);
      } catch (RestClientException e) {
         throw new NotFoundException(e, "TENANT_NOT_FOUND_IN_VCD", new Object[] { tenantId });
      }
      if (!tenant.isEnabled()) {
         throw new ForbiddenException("TENANT_NOT_ENABLED_IN_VCD", new Object[] { tenantId });
      }
      
   }

   @Override
   public Set<RemoteTenantInfo> getRemoteTenants(AuthContext auth, String groupId) {
      // Records are listed using the same metadata key that metadataValueIsMatch reads.
      List<OrgRecord> orgRecords = vCloudService.listOrgRecordFromRemoteSites(auth, "ose-storage-id");
      if (CollectionUtils.isEmpty(orgRecords)) {
         return Collections.emptySet();
      }
      // Records without metadata, with a blank id or with a non-matching alias map to null and are
      // filtered out. The set then removes duplicates according to RemoteTenantInfo's equality.
      return orgRecords.stream()
               .map((orgRecord) -> getTenantIdWithMetadata(groupId, orgRecord))
               .filter(Objects::nonNull)
               .collect(Collectors.toSet());
   }


   private RemoteTenantInfo getTenantIdWithMetadata(String metadataValue, OrgRecord orgRecord) {
      if (orgRecord.getMetadata() == null) {
         return null;
      }
      // The returned tenant id is taken from the record's URN id rather than used as stored.
      final String tenantId = !StringUtils.isBlank(orgRecord.getId()) &&
            metadataValueIsMatch(metadataValue, orgRecord) ? IdHelper.getIdFromUrn(orgRecord.getId()) : null;
      return tenantId == null ? null : RemoteTenantInfo.fromIdAndNameAndRemote(tenantId, orgRecord.getName(), true);
   }

   private boolean metadataValueIsMatch(String alias, OrgRecord orgRecord) {
      if (orgRecord == null) {
         return false;
      }
      final String metadataAlias = orgRecord.getAliasByMetaKey("ose-storage-id");
      // A blank metadata alias never matches, even when the given group id is also blank.
      return StringUtils.isNotBlank(metadataAlias) && metadataAlias.equals(alias);
   }
}
