/*
 * Describes an organization on a local or remote site as shown to a user, with the site's portal
 * and API addresses and whether a session to it was obtained. The second constructor splits a
 * combined id into organization and site parts, and sortOrder ranks entries by locality,
 * accessibility and the first character of the organization id. Fields marked JsonIgnore stay out
 * of JSON, as do null values.
 */
package com.vmware.voss.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.vmware.voss.PlatformType;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class AssociatedOrg {
   private String name;
   private String orgId;
   private String siteName;
   private String siteId;
   private boolean isLocal;
   private String fullId;
   private String sitePortalUrl;
   private @JsonIgnore String siteApiUrl;
   private @JsonIgnore String authContext;
   /**
    * Records that an organization session was obtained; isAccessible still reports true for a
    * local organization when this is false.
    */
   private boolean accessible = false; // org session got
   private @JsonIgnore String platformOrg;
   private @JsonIgnore PlatformType platformType;

   /**
    * Copies every field; strings and other references are shared with the source, not duplicated.
    */
   public AssociatedOrg(AssociatedOrg source) {
      this.name = source.name;
      this.orgId = source.orgId;
      this.siteName = source.siteName;
      this.siteId = source.siteId;
      this.isLocal = source.isLocal;
      this.fullId = source.fullId;
      this.sitePortalUrl = source.sitePortalUrl;
      this.siteApiUrl = source.siteApiUrl;
      this.authContext = source.authContext;
      this.accessible = source.accessible;
      this.platformOrg = source.platformOrg;
      this.platformType = source.platformType;
   }

   /**
    * Builds a remote entry; the organization name also serves as the auth context.
    */
   public AssociatedOrg(String id, String siteName, String orgName,
                        String sitePortalUrl, String siteApiUrl) {
      this.setFullId(id);
      this.setSiteName(siteName);
      this.setName(orgName);
      this.setAuthContext(orgName);

      // id has the form organization_id@site_id
      String[] ids = id.split("@");
      // For "org1@site2" orgId is "org1" and siteId "site2"; an id without "@" throws
      // ArrayIndexOutOfBoundsException, and parts after a second "@" are dropped.
      this.setOrgId(ids[0]);
      this.setSiteId(ids[1]);

      this.setLocal(false);
      this.setSitePortalUrl(sitePortalUrl);
      this.setSiteApiUrl(siteApiUrl);
   }

   public String getName() {
      return name;
   }

   public void setName(String name) {
      this.name = name;
   }

   public String getOrgId() {
      return orgId;
   }

   public void setOrgId(String orgId) {
      this.orgId = orgId;
   }

   public String getSiteName() {
      return siteName;
   }

   public String getSiteId() {
      return siteId;
   }

   public void setSiteName(String siteName) {
      this.siteName = siteName;
   }

   public void setSiteId(String siteId) {
      this.siteId = siteId;
   }

   public boolean isLocal() {
      return isLocal;
   }

   public void setLocal(boolean local) {
      isLocal = local;
   }

   public String getAuthContext() {
      return authContext;
   }

   public void setAuthContext(String authContext) {
      this.authContext = authContext;
   }

   public String getFullId() {
      return fullId;
   }

   public void setFullId(String fullId) {
      this.fullId = fullId;
   }

   public String getSitePortalUrl() {
      return sitePortalUrl;
   }

   public void setSitePortalUrl(String sitePortalUrl) {
      this.sitePortalUrl = sitePortalUrl;
   }

   public String getSiteApiUrl() {
      return siteApiUrl;
   }

   public void setSiteApiUrl(String siteApiUrl) {
      this.siteApiUrl = siteApiUrl;
   }

   public boolean isAccessible() {
      return isLocal || accessible;
   }

   public void setAccessible(boolean accessible) {
      this.accessible = accessible;
   }

   public String getPlatformOrg() {
      return platformOrg;
   }

   public void setPlatformOrg(String platformOrg) {
      this.platformOrg = platformOrg;
   }

   public PlatformType getPlatformType() {
      return platformType;
   }

   public void setPlatformType(PlatformType platformType) {
      this.platformType = platformType;
   }

   @Override
   public String toString() {
      // Lists only name, orgId, siteId, isLocal and siteApiUrl.
      return "AssociatedOrg{"
            + "name='" + name + '\''
            + ", orgId='" + orgId + '\''
            + ", siteId='" + siteId + '\''
            + ", isLocal=" + isLocal
            + ", siteApiUrl='" + siteApiUrl + '\''
            + '}';
   }

   @JsonIgnore
   public Integer sortOrder() {
      int i;
      if (isAccessible()) {
         i = isLocal ? 0 : 100;
      } else {
         i = 200;
      }
      // Local accessible orgs start at 0, remote accessible at 100 and inaccessible at 200, then
      // the first orgId character code is added: a remote accessible org with id "b1" gives 100 +
      // 98 = 198. An empty orgId throws.
      return i + this.getOrgId().charAt(0);
   }
}
