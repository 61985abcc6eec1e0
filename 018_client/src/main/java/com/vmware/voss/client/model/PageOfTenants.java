/*
 * Reads one page of tenants from JSON, binding only the items array to a list of OsisTenant
 * through the setter. Other page keys have no property here, and whether they are tolerated
 * depends on the mapper's settings.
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
 * One page of tenants; only the items are read.
 */
@JsonPropertyOrder({
  PageOfTenants.JSON_PROPERTY_ITEMS
})
@JsonTypeName("PageOfTenants")
public class PageOfTenants {
  public static final String JSON_PROPERTY_ITEMS = "items";
  // Null when items is absent and empty for an empty page, so callers must handle both.
  private List<OsisTenant> items;

  public PageOfTenants() {
  }

   /**
   * tenants on this page
   * @return items
  **/
  @Nullable
  @ApiModelProperty(value = "tenants on this page")
  @JsonProperty(JSON_PROPERTY_ITEMS)
  @JsonInclude(JsonInclude.Include.NON_NULL)

  public List<OsisTenant> getItems() {
    return items;
  }


  @JsonProperty(JSON_PROPERTY_ITEMS)
  @JsonInclude(JsonInclude.Include.NON_NULL)
  public void setItems(List<OsisTenant> items) {
    this.items = items;
  }
}
