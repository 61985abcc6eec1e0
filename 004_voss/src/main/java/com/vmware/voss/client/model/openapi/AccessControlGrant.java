/*
 * Access control grant model: access level, grant type, id, object id, tenant reference and member
 * id. Values are set with chained with* methods that each return this, and because of NON_NULL
 * Jackson leaves unset, null fields out of the JSON it writes.
 */
package com.vmware.voss.client.model.openapi;

import com.fasterxml.jackson.annotation.JsonInclude;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class AccessControlGrant {
   protected String accessLevelId;
   protected String grantType;
   protected String id;
   protected String objectId;
   protected EntityReference tenant;
   protected String memberId;

   /**
    * Starts with every field null, so an untouched grant serializes as an empty object.
    */
   public AccessControlGrant() {
   }

   public String getAccessLevelId() {
      return accessLevelId;
   }

   /**
    * Returning this allows new AccessControlGrant().withObjectId(x).withAccessLevelId(y) in one
    * expression.
    */
   public AccessControlGrant withAccessLevelId(String accessLevelId) {
      this.accessLevelId = accessLevelId;
      return this;
   }

   public String getGrantType() {
      return grantType;
   }

   public AccessControlGrant withGrantType(String grantType) {
      this.grantType = grantType;
      return this;
   }

   public String getId() {
      return id;
   }

   public AccessControlGrant withId(String id) {
      this.id = id;
      return this;
   }

   public String getObjectId() {
      return objectId;
   }

   public AccessControlGrant withObjectId(String objectId) {
      this.objectId = objectId;
      return this;
   }

   public EntityReference getTenant() {
      return tenant;
   }

   public AccessControlGrant withTenant(EntityReference tenant) {
      this.tenant = tenant;
      return this;
   }

   public String getMemberId() {
      return memberId;
   }

   public AccessControlGrant withMemberId(String memberId) {
      this.memberId = memberId;
      return this;
   }

   /**
    * String fields appear in single quotes; the tenant is rendered by its own toString, or as
    * null.
    */
   @Override
   public String toString() {
      return "AccessControlGrant{" +
            "accessLevelId='" + accessLevelId + '\'' +
            ", grantType='" + grantType + '\'' +
            ", id='" + id + '\'' +
            ", objectId='" + objectId + '\'' +
            ", tenant=" + tenant +
            ", memberId='" + memberId + '\'' +
            '}';
   }
}
