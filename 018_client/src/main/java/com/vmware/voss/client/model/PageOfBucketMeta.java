/*
 * Reads one page of bucket records from JSON, binding only the items array to a list of
 * OsisBucketMeta through the setter. Whether other keys in the page are tolerated depends on the
 * mapper's settings.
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
 * One page of buckets; only the items are read.
 */
@JsonPropertyOrder({
  PageOfBucketMeta.JSON_PROPERTY_ITEMS
})
@JsonTypeName("PageOfBucketMeta")
public class PageOfBucketMeta {
  public static final String JSON_PROPERTY_ITEMS = "items";
  // Null when the response had no items key; an empty page gives an empty list instead. Check both
  // before iterating.
  private List<OsisBucketMeta> items;

  public PageOfBucketMeta() {
  }

   /**
   * buckets on this page
   * @return items
  **/
  @Nullable
  @ApiModelProperty(value = "buckets on this page")
  @JsonProperty(JSON_PROPERTY_ITEMS)
  @JsonInclude(JsonInclude.Include.NON_NULL)

  public List<OsisBucketMeta> getItems() {
    return items;
  }


  @JsonProperty(JSON_PROPERTY_ITEMS)
  @JsonInclude(JsonInclude.Include.NON_NULL)
  public void setItems(List<OsisBucketMeta> items) {
    this.items = items;
  }
}
