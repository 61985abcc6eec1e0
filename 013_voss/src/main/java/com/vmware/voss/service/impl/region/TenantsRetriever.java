/*
 * Fetches the full tenant list of one region with a single getTenants call. The call uses the
 * stored query parameters on a strict internal client built for the region endpoint and the
 * caller's session token. Unlike the per-org retriever, it has no admin-token option.
 */
package com.vmware.voss.service.impl.region;

import com.vmware.voss.factory.OseInternalClientFacotry;
import com.vmware.voss.model.AuthContext;
import com.vmware.voss.model.RegionEndpoint;
import com.vmware.voss.model.Tenant;
import com.vmware.voss.service.RegionMgmtService;

import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TenantsRetriever implements RegionMgmtService.RegionDataRetriever<List<Tenant>> {
   private static final Logger logger = LoggerFactory
         .getLogger(TenantsRetriever.class);
   
   OseInternalClientFacotry oseInternalClientFacotry;
   /**
    * Passed unchanged to getTenants on every retrieve call, so one instance applies the same
    * filters to every region it is run against.
    */
   Object[] queryParams;
   
   public TenantsRetriever(OseInternalClientFacotry oseInternalClientFacotry,
         Object[] queryParams) {
      super();
      this.oseInternalClientFacotry = oseInternalClientFacotry;
      this.queryParams = queryParams;
   }

   @Override
   public List<Tenant> retrieve(AuthContext authContext,
         RegionEndpoint regionEndpoint) {
      logger.debug("Start to retrieve info from {}", regionEndpoint);
      
      List<Tenant> results;
      
      // Any failure is logged with the exception and returns an empty list, so callers cannot
      // tell an unreachable region from one with no tenants.
      try {
         results = oseInternalClientFacotry
            .getOseInternalStrictClient(
                  regionEndpoint.getEndpoint(),
                  authContext.sessionToken
                  )
            .getTenants(queryParams);
         logger.debug("Complete to retrieve. Result is {}", results);
         // Returning inside the try means the empty list below is reached only after an exception.
         return results;
      } catch (Exception e) {
         logger.warn("Failed to retrieve tenant list of region {} with endpoint {}",
               regionEndpoint.getRegion(),
               regionEndpoint.getEndpoint(),
               e);
      }
      
      return Collections.emptyList();
   }

}
