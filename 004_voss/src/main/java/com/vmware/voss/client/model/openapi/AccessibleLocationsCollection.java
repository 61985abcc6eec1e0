/*
 * One page of accessible locations: paging fields sit at the top level of the JSON, and the values
 * array becomes locations.
 */
package com.vmware.voss.client.model.openapi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonUnwrapped;

import java.util.List;

public class AccessibleLocationsCollection {

   @JsonUnwrapped
   public OpenApiPage pageInfo;

   public List<Association> associations;

   @JsonProperty("values")
   public List<AccessibleLocation> locations;

}
