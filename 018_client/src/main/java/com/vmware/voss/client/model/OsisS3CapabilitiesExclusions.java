/*
 * Carries three separate lists of names that one S3 API does not support, one list for each place
 * a request can carry them. Each list is bound to its own snake_case JSON key and is read and
 * written only through its own getter and setter pair. Nothing ties the lists together, and any of
 * them may be null.
 */
package com.vmware.voss.client.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fasterxml.jackson.annotation.JsonTypeName;

import io.swagger.annotations.ApiModelProperty;

import java.util.List;

import javax.annotation.Nullable;

/**
 * What is left out of one S3 API: the request parameters, headers and payload elements the
 * platform does not support.
 */
@JsonPropertyOrder({
  // Output always lists by_params, by_headers and by_payload in this order. A null list is skipped
  // by NON_NULL, while an empty list is written as [].
  OsisS3CapabilitiesExclusions.JSON_PROPERTY_BY_PARAMS,
  OsisS3CapabilitiesExclusions.JSON_PROPERTY_BY_HEADERS,
  OsisS3CapabilitiesExclusions.JSON_PROPERTY_BY_PAYLOAD
})
@JsonTypeName("OsisS3CapabilitiesExclusions")
public class OsisS3CapabilitiesExclusions {
  public static final String JSON_PROPERTY_BY_PARAMS = "by_params";
  // Null and an empty list differ here: null means the key was not present in the JSON, and it
  // stays absent when the object is written back.
  private List<String> byParams;

  public static final String JSON_PROPERTY_BY_HEADERS = "by_headers";
  private List<String> byHeaders;

  public static final String JSON_PROPERTY_BY_PAYLOAD = "by_payload";
  private List<String> byPayload;

  public OsisS3CapabilitiesExclusions() {
  }

   /**
   * unsupported request parameters
   * @return byParams
  **/
  @Nullable
  @ApiModelProperty(value = "unsupported request parameters")
  @JsonProperty(JSON_PROPERTY_BY_PARAMS)
  @JsonInclude(JsonInclude.Include.NON_NULL)

  public List<String> getByParams() {
    return byParams;
  }


  @JsonProperty(JSON_PROPERTY_BY_PARAMS)
  @JsonInclude(JsonInclude.Include.NON_NULL)
  public void setByParams(List<String> byParams) {
    // Keeps the passed list by reference, as the other two setters do, so a caller that changes
    // its list afterwards changes this object too.
    this.byParams = byParams;
  }

   /**
   * unsupported request headers
   * @return byHeaders
  **/
  @Nullable
  @ApiModelProperty(value = "unsupported request headers")
  @JsonProperty(JSON_PROPERTY_BY_HEADERS)
  @JsonInclude(JsonInclude.Include.NON_NULL)

  public List<String> getByHeaders() {
    return byHeaders;
  }


  @JsonProperty(JSON_PROPERTY_BY_HEADERS)
  @JsonInclude(JsonInclude.Include.NON_NULL)
  public void setByHeaders(List<String> byHeaders) {
    this.byHeaders = byHeaders;
  }

   /**
   * unsupported payload elements
   * @return byPayload
  **/
  @Nullable
  @ApiModelProperty(value = "unsupported payload elements")
  @JsonProperty(JSON_PROPERTY_BY_PAYLOAD)
  @JsonInclude(JsonInclude.Include.NON_NULL)

  public List<String> getByPayload() {
    return byPayload;
  }


  @JsonProperty(JSON_PROPERTY_BY_PAYLOAD)
  @JsonInclude(JsonInclude.Include.NON_NULL)
  public void setByPayload(List<String> byPayload) {
    this.byPayload = byPayload;
  }
}
