package com.vmware.voss.model;

import org.apache.commons.codec.binary.StringUtils;

/**
 * Authentication context of REST calls to local and remote VOSS sites
 */
public class AuthContext {
   /**
    * Session Id to VOSS user login.
    */
   public String sessionId;
   /**
    * Session token.
    */
   public String sessionToken;
   /**
    * Organization name. This organization could be local organization or remote organization.
    */
   public String orgName;
   /**
    * Organization id. This organization could be local organization or remote organization.
    */
   public String orgId;

   /**
    * If the organization is local organization. True by default, false for a remote user's organization.
    */
   public boolean local = true;

   /**
    * For local organization, it's null. For remote organization, it is the site id of the user's tenant.
    */
   public String siteEndpoint;

   /**
    * Starts as local, with every other field null.
    */
   public AuthContext() {
   }

   public AuthContext(String sessionToken) {
      this.sessionToken = sessionToken;
   }

   public AuthContext(String sessionToken, String orgId) {
      this.sessionToken = sessionToken;
      this.orgId = orgId;
   }

   public AuthContext(String sessionToken, String orgName, String orgId) {
      this.sessionToken = sessionToken;
      this.orgName = orgName;
      this.orgId = orgId;
   }

   public AuthContext(String sessionId, String sessionToken, String orgName, String orgId) {
      this.sessionId = sessionId;
      this.sessionToken = sessionToken;
      this.orgName = orgName;
      this.orgId = orgId;
   }

   /**
    * orgId and sessionId stay null. A remote user gets local set to false and the tenant's site id
    * as siteEndpoint.
    */
   public AuthContext(TenantUser user) {
      this.sessionToken = user.getSessionToken();
      this.orgName = user.getTenant().getName();
      if (user.isRemote()) {
         this.local = false;
         this.siteEndpoint = user.getTenant().getSiteId();
      }
   }

   @Override
   public boolean equals(Object o) {
      if (o instanceof AuthContext) {
         return StringUtils.equals(this.sessionToken, ((AuthContext) o).sessionToken) &&
               StringUtils.equals(this.orgName, ((AuthContext) o).orgName) &&
               StringUtils.equals(this.orgId, ((AuthContext) o).orgId);
      }
      return false;
   }

   @Override
   public int hashCode() {
      // Sums the hashes of the same three fields that equals compares, counting null as 0, which
      // keeps hashCode consistent with equals.
      int h1 = sessionToken == null ? 0 : sessionToken.hashCode();
      int h2 = orgName == null ? 0 : orgName.hashCode();
      int h3 = orgId == null ? 0 : orgId.hashCode();

      return h1 + h2 + h3;
   }
}
