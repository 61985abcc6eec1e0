/*
 * Holds the session payload in public fields and derives session facts from them on each call,
 * returning null when the user or org part is missing.
 */
package com.vmware.voss.client.model.openapi;

import com.vmware.voss.client.VCloudParamHelper;
import com.vmware.voss.client.model.AbstractVCDSessionAware;

import java.util.List;

import org.apache.commons.collections4.CollectionUtils;

public class OpenApiSession extends AbstractVCDSessionAware {

   public String id;
   public OpenApiEntity user;
   public OpenApiEntity org;
   public String location;
   public List<String> roles;

   @Override
   public String getOrgId() {
      // The stored org id passes through VCloudParamHelper.extractUrnId, so the result is that
      // helper's extraction rather than the raw field.
      return this.org == null ? null : VCloudParamHelper.extractUrnId(this.org.id);
   }

   @Override
   public String getOrgName() {
      return this.org == null ? null : this.org.name;
   }

   @Override
   public String getUsername() {
      return this.user == null ? null : this.user.name;
   }

   @Override
   public String getUserId() {
      return this.user == null ? null : VCloudParamHelper.extractUrnId(this.user.id);
   }

   @Override
   public String getRole() {
      // Returns the first role in list order, or null when roles is null or empty.
      return CollectionUtils.isEmpty(this.roles) ? null : this.roles.get(0);
   }

   @Override
   public List<String> getRoles() {
      return this.roles;
   }
}
