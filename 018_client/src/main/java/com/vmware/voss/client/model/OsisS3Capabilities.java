/*
 * Wraps the per-API exclusion map for JSON binding. Jackson builds it through the empty
 * constructor and setExclusions, and writes it back through getExclusions.
 */
package com.vmware.voss.client.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fasterxml.jackson.annotation.JsonTypeName;

import io.swagger.annotations.ApiModelProperty;

import java.util.Map;

import javax.annotation.Nullable;

/**
 * S3 capabilities of the platform: the exclusions keyed by S3 API name, such as put_object.
 */
@JsonPropertyOrder({
  OsisS3Capabilities.JSON_PROPERTY_EXCLUSIONS
})
@JsonTypeName("OsisS3Capabilities")
public class OsisS3Capabilities {
  public static final String JSON_PROPERTY_EXCLUSIONS = "exclusions";
  // Keys are S3 API names, and each value lists what that API lacks. The map is null when the
  // exclusions key was not sent, and get returns null for an API with no entry.
  private Map<String, OsisS3CapabilitiesExclusions> exclusions;

  public OsisS3Capabilities() {
  }

   /**
   * exclusions keyed by S3 API name
   * @return exclusions
  **/
  @Nullable
  @ApiModelProperty(value = "exclusions keyed by S3 API name")
  @JsonProperty(JSON_PROPERTY_EXCLUSIONS)
  @JsonInclude(JsonInclude.Include.NON_NULL)

  public Map<String, OsisS3CapabilitiesExclusions> getExclusions() {
    return exclusions;
  }


  @JsonProperty(JSON_PROPERTY_EXCLUSIONS)
  @JsonInclude(JsonInclude.Include.NON_NULL)
  public void setExclusions(Map<String, OsisS3CapabilitiesExclusions> exclusions) {
    // Stores the caller's map itself, not a copy, so later changes to that map show through
    // getExclusions.
    this.exclusions = exclusions;
  }
}
