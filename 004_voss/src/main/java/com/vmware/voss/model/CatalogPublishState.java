/*
 * Holds a catalog's publish outcome for JSON output: subscription URL, token, message, status and
 * a public flag. NON_NULL inclusion omits unset string and status fields, while the primitive
 * public flag is always written.
 */
package com.vmware.voss.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.voss.data.model.CatalogStatus;

/**
 * Publish state of a catalog, including its subscription URL.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class CatalogPublishState {
   private String subscriptionUrl;
   private String token;
   private String message;
   private CatalogStatus catalogStatus;

   /**
    * A Java keyword cannot name a field, so the JSON name is set here; it defaults to false.
    */
   @JsonProperty("public")
   private boolean isPublic;

   public String getSubscriptionUrl() {
      return subscriptionUrl;
   }

   public void setSubscriptionUrl(String subscriptionUrl) {
      this.subscriptionUrl = subscriptionUrl;
   }

   public String getToken() {
      return token;
   }

   public void setToken(String token) {
      this.token = token;
   }

   public String getMessage() {
      return message;
   }

   public void setMessage(String message) {
      this.message = message;
   }


   /**
    * Derived from catalogStatus and kept out of JSON; a null status gives false.
    */
   @JsonIgnore
   public boolean isPublished() {
      return CatalogStatus.PUBLISHED == catalogStatus;
   }

   public CatalogStatus getCatalogStatus() {
      return catalogStatus;
   }

   public void setCatalogStatus(CatalogStatus catalogStatus) {
      this.catalogStatus = catalogStatus;
   }

   public boolean isPublic() {
      return isPublic;
   }

   public void setPublic(boolean aPublic) {
      isPublic = aPublic;
   }

}
