/*
 * Reads one page of S3 credentials from JSON, binding only the items array to OsisS3Credential
 * objects. Other keys of the page have no property here, and whether they are tolerated depends on
 * the mapper's settings.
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
 * One page of S3 credentials; only the items are read.
 */
@JsonPropertyOrder({
  PageOfS3Credentials.JSON_PROPERTY_ITEMS
})
@JsonTypeName("PageOfS3Credentials")
public class PageOfS3Credentials {
  public static final String JSON_PROPERTY_ITEMS = "items";
  // Stays null if items was missing, and holds the list passed to setItems by reference.
  private List<OsisS3Credential> items;

  public PageOfS3Credentials() {
  }

   /**
   * S3 credentials on this page
   * @return items
  **/
  @Nullable
  @ApiModelProperty(value = "S3 credentials on this page")
  @JsonProperty(JSON_PROPERTY_ITEMS)
  @JsonInclude(JsonInclude.Include.NON_NULL)

  public List<OsisS3Credential> getItems() {
    return items;
  }


  @JsonProperty(JSON_PROPERTY_ITEMS)
  @JsonInclude(JsonInclude.Include.NON_NULL)
  public void setItems(List<OsisS3Credential> items) {
    this.items = items;
  }
}
