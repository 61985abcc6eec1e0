/*
 * Exposes the org and virtual data center names from either naming style, preferring the camelCase
 * properties over the snake_case ones.
 */
package com.vmware.voss.client.model.openapi;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.apache.commons.lang3.StringUtils;

public class CseNativeClusterEntityMetadata {

   @JsonProperty("ovdc_name")
   private String ovdcName;

   @JsonProperty("org_name")
   private String orgName;


   // properties in new runtime
   @JsonProperty("virtualDataCenterName")
   private String ovdcNameV2;

   @JsonProperty("orgName")
   private String orgNameV2;


   public String getOvdcName() {
      // A blank or absent V2 value falls back to the legacy one: with ovdc_name "a" and
      // virtualDataCenterName " ", the result is "a".
      return StringUtils.isNotBlank(ovdcNameV2) ? ovdcNameV2 : ovdcName;
   }

   public String getOrgName() {
      return StringUtils.isNotBlank(orgNameV2) ? orgNameV2 : orgName;
   }
}
