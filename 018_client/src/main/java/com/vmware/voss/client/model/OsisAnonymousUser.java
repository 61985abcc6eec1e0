/*
 * Holds the id and name of the anonymous user as a Jackson-bound bean. The mapper fills it through
 * the no-argument constructor and the setters, and writes it back through the getters. Each
 * property sits under the JSON key kept in its JSON_PROPERTY constant.
 */
package com.vmware.voss.client.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fasterxml.jackson.annotation.JsonTypeName;

import io.swagger.annotations.ApiModelProperty;

import javax.annotation.Nullable;

/**
 * The platform's anonymous user, the owner of anonymous requests.
 */
@JsonPropertyOrder({
  // Fixes the order of keys on output: id first, then name.
  OsisAnonymousUser.JSON_PROPERTY_ID,
  OsisAnonymousUser.JSON_PROPERTY_NAME
})
@JsonTypeName("OsisAnonymousUser")
public class OsisAnonymousUser {
  public static final String JSON_PROPERTY_ID = "id";
  private String id;

  public static final String JSON_PROPERTY_NAME = "name";
  private String name;

  public OsisAnonymousUser() {
  }

   /**
   * anonymous user id
   * @return id
  **/
  @Nullable
  @ApiModelProperty(value = "anonymous user id")
  @JsonProperty(JSON_PROPERTY_ID)
  @JsonInclude(JsonInclude.Include.NON_NULL)

  public String getId() {
    return id;
  }


  // Uses the same JSON key as the getter, so reading and writing both use "id". With NON_NULL, a
  // null id is left out of the output instead of being written as null.
  @JsonProperty(JSON_PROPERTY_ID)
  @JsonInclude(JsonInclude.Include.NON_NULL)
  public void setId(String id) {
    this.id = id;
  }

   /**
   * anonymous user name
   * @return name
  **/
  @Nullable
  @ApiModelProperty(value = "anonymous user name")
  @JsonProperty(JSON_PROPERTY_NAME)
  @JsonInclude(JsonInclude.Include.NON_NULL)

  public String getName() {
    return name;
  }


  @JsonProperty(JSON_PROPERTY_NAME)
  @JsonInclude(JsonInclude.Include.NON_NULL)
  public void setName(String name) {
    this.name = name;
  }
}
