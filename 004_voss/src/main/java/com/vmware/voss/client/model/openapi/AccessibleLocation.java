/*
 * A location the user can reach; convert builds an AssociatedOrg from it, keying the auth context
 * on the org name and copying the local flag.
 */
package com.vmware.voss.client.model.openapi;

import com.vmware.voss.client.model.LocalAware;
import com.vmware.voss.model.AssociatedOrg;

public class AccessibleLocation extends LocalAware{

   public String locationId;
   public OpenApiEntity site;
   public OpenApiEntity org;
   public String restApiEndpoint;
   public String uiEndpoint;
   public String apiVersion;

   public AssociatedOrg convert() {
      // Reads site.name and org.name, so both must be non-null before convert is called.
      AssociatedOrg associatedOrg = new AssociatedOrg(locationId, site.name, org.name, uiEndpoint, restApiEndpoint);
      associatedOrg.setAuthContext(org.name);
      associatedOrg.setLocal(isLocal());
      return associatedOrg;
   }

}
