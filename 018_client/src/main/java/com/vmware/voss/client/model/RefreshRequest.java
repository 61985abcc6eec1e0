/*
 * Builds the body of the token refresh call, which holds only the refresh token under the key
 * refresh_token. Create it with new RefreshRequest().refreshToken(token) or with the setter.
 */
package com.vmware.voss.client.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fasterxml.jackson.annotation.JsonTypeName;

import io.swagger.annotations.ApiModelProperty;

import javax.annotation.Nonnull;

/**
 * Body of the token refresh call: the refresh token to trade for a new access token.
 */
@JsonPropertyOrder({
  RefreshRequest.JSON_PROPERTY_REFRESH_TOKEN
})
@JsonTypeName("RefreshRequest")
public class RefreshRequest {
  public static final String JSON_PROPERTY_REFRESH_TOKEN = "refresh_token";
  // Unlike most models here, this property uses ALWAYS, so a null token is written as
  // "refresh_token": null instead of being dropped. @Nonnull is only an annotation, and nothing
  // here rejects null.
  private String refreshToken;

  public RefreshRequest() {
  }

  public RefreshRequest refreshToken(String refreshToken) {
    this.refreshToken = refreshToken;
    return this;
  }

   /**
   * refresh token
   * @return refreshToken
  **/
  @Nonnull
  @ApiModelProperty(required = true, value = "refresh token")
  @JsonProperty(JSON_PROPERTY_REFRESH_TOKEN)
  @JsonInclude(JsonInclude.Include.ALWAYS)

  public String getRefreshToken() {
    return refreshToken;
  }


  @JsonProperty(JSON_PROPERTY_REFRESH_TOKEN)
  @JsonInclude(JsonInclude.Include.ALWAYS)
  public void setRefreshToken(String refreshToken) {
    this.refreshToken = refreshToken;
  }
}
