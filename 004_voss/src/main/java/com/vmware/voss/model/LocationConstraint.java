/*
 * Single-property JSON wrapper for a location constraint string; when it is unset, NON_NULL
 * inclusion makes it serialize as an empty object.
 */
package com.vmware.voss.model;

import com.fasterxml.jackson.annotation.JsonInclude;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class LocationConstraint {

   private String locationConstraint;

   public String getLocationConstraint() {
      return locationConstraint;
   }

   public void setLocationConstraint(String locationConstraint) {
      this.locationConstraint = locationConstraint;
   }
}
