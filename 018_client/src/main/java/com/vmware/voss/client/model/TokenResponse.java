/*
 * Receives the reply of the token refresh call. Jackson fills the single access_token property
 * through the setter, and the caller reads it with getAccessToken.
 */
package com.vmware.voss.client.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fasterxml.jackson.annotation.JsonTypeName;

import io.swagger.annotations.ApiModelProperty;

import javax.annotation.Nonnull;

/**
 * Reply of the token refresh call.
 */
@JsonPropertyOrder({
  TokenResponse.JSON_PROPERTY_ACCESS_TOKEN
})
@JsonTypeName("TokenResponse")
public class TokenResponse {
  public static final String JSON_PROPERTY_ACCESS_TOKEN = "access_token";
  // @Nonnull on the getter is not enforced. If the reply lacks access_token, the field stays null,
  // and ALWAYS would then write it back as null.
  private String accessToken;

  public TokenResponse() {
  }

   /**
   * access token
   * @return accessToken
  **/
  @Nonnull
  @ApiModelProperty(required = true, value = "access token")
  @JsonProperty(JSON_PROPERTY_ACCESS_TOKEN)
  @JsonInclude(JsonInclude.Include.ALWAYS)

  public String getAccessToken() {
    return accessToken;
  }


  @JsonProperty(JSON_PROPERTY_ACCESS_TOKEN)
  @JsonInclude(JsonInclude.Include.ALWAYS)
  public void setAccessToken(String accessToken) {
    this.accessToken = accessToken;
  }
}
