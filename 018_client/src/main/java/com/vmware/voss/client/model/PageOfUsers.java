/*
 * Reads one page of users from JSON, binding only the items array to OsisUser objects. Each role
 * inside is mapped by RoleEnum.fromValue. Other page keys are not bound.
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
 * One page of users; only the items are read.
 */
@JsonPropertyOrder({
  PageOfUsers.JSON_PROPERTY_ITEMS
})
@JsonTypeName("PageOfUsers")
public class PageOfUsers {
  public static final String JSON_PROPERTY_ITEMS = "items";
  // Null if the key was absent; setItems stores the given list without copying.
  private List<OsisUser> items;

  public PageOfUsers() {
  }

   /**
   * users on this page
   * @return items
  **/
  @Nullable
  @ApiModelProperty(value = "users on this page")
  @JsonProperty(JSON_PROPERTY_ITEMS)
  @JsonInclude(JsonInclude.Include.NON_NULL)

  public List<OsisUser> getItems() {
    return items;
  }


  @JsonProperty(JSON_PROPERTY_ITEMS)
  @JsonInclude(JsonInclude.Include.NON_NULL)
  public void setItems(List<OsisUser> items) {
    this.items = items;
  }
}
