/*
 * Builds the tenant list for one region endpoint. It asks the associated org service for the orgs
 * tied to the configured tenant id and keeps only orgs whose site API URL matches the region's vCD
 * endpoint. It then fetches each kept org's tenant through a strict internal client for the region
 * endpoint. Those fetches use the session token from the auth context, or null when the
 * admin-token flag is set.
 */
package com.vmware.voss.service.impl.region;

import com.vmware.voss.factory.OseInternalClientFacotry;
import com.vmware.voss.model.AssociatedOrg;
import com.vmware.voss.model.AuthContext;
import com.vmware.voss.model.RegionEndpoint;
import com.vmware.voss.model.Tenant;
import com.vmware.voss.service.AssociatedOrgService;
import com.vmware.voss.service.RegionMgmtService;
import com.vmware.voss.util.UriHelper;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TenantRetriever implements RegionMgmtService.RegionDataRetriever<List<Tenant>> {
   private static final Logger logger = LoggerFactory
         .getLogger(TenantRetriever.class);
   
   OseInternalClientFacotry oseInternalClientFacotry;
   String tenantId;
   AssociatedOrgService associatedOrgService;
   /**
    * Defaults to false, so only the four-argument constructor can switch the fetches to a null
    * token.
    */
   boolean useAdminToken = false;
   
   public TenantRetriever(OseInternalClientFacotry oseInternalClientFacotry,
         String tenantId,
         AssociatedOrgService associatedOrgService) {
      super();
      this.oseInternalClientFacotry = oseInternalClientFacotry;
      this.tenantId = tenantId;
      this.associatedOrgService = associatedOrgService;
   }

   public TenantRetriever(OseInternalClientFacotry oseInternalClientFacotry,
         String tenantId,
         AssociatedOrgService associatedOrgService,
         boolean adminToken) {
      this(oseInternalClientFacotry, tenantId, associatedOrgService);
      useAdminToken = adminToken;
   }
   
   /**
    * Chooses the token passed to the client factory: null when useAdminToken is true, otherwise
    * the caller's session token. It is called once per matching org.
    */
   String getSessionToken(AuthContext authContext) {
      return useAdminToken?null:authContext.sessionToken;
   }

   @Override
   public List<Tenant> retrieve(AuthContext authContext,
         RegionEndpoint regionEndpoint) {
      logger.debug("Start to retrieve info from {}", regionEndpoint);
      
      // Filled from inside the forEach lambda, which is why it is a final local. The stream is
      // sequential, so a plain ArrayList is enough.
      final List<Tenant> tenants = new ArrayList<Tenant>();
      //only retrieve associated org under this site
      List<AssociatedOrg> orgs =
            this.associatedOrgService.getAssociatedOrgs(tenantId, authContext);
      // The org list is fetched once with the caller's auth context before filtering. An org
      // matches only when UriHelper treats its site API URL and the region's vCD endpoint as the
      // same endpoint. For example, orgs on two sites checked against one region yield only the
      // org on that region's site.
      orgs.stream()
         .filter(org -> {
            return UriHelper.isSameEndpoint(org.getSiteApiUrl(), regionEndpoint.getVcdEndpoint());
         })
         .forEach(org -> {
            // A failure for one org is logged and skipped, so the list can hold fewer tenants than
            // matching orgs. The exception is logged along with the org id.
            try {
               Tenant tenant =
                     oseInternalClientFacotry
                        .getOseInternalStrictClient(regionEndpoint.getEndpoint(), getSessionToken(authContext))
                        .getTenant(org.getOrgId());
               logger.debug("Complete to retrieve tenant {}. Result is {}", org.getOrgId(), tenant);
               tenants.add(tenant);
            } catch (Exception e) {
               logger.warn(
                     "Failed to retrieve get tenant {} from region {} with endpoint {}",
                     org.getOrgId(),
                     regionEndpoint.getRegion(),
                     regionEndpoint.getEndpoint(),
                     e);
            }
         });
      logger.debug("Complete to retrieve. Result is {}", tenants);
      return tenants;
   }

}
