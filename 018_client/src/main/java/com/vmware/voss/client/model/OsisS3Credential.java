/*
 * Binds one S3 access key pair to JSON, together with its owner named in two systems. On the
 * storage side the owner is a tenant id, user id and username; on the Cloud Director side it is a
 * tenant id and user id. Jackson fills the object through the empty constructor and setters and
 * writes it through the getters, each property under the snake_case key in its JSON_PROPERTY
 * constant, and null properties are left out. Code that builds one by hand can chain active(...);
 * every other property is set with a plain setter.
 */
package com.vmware.voss.client.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fasterxml.jackson.annotation.JsonTypeName;

import io.swagger.annotations.ApiModelProperty;

import java.time.Instant;

import javax.annotation.Nullable;

/**
 * An S3 access key pair of a storage user, with its owner's ids on both sides.
 */
@JsonPropertyOrder({
  // Fixes output key order: first the key pair, its state and creation date, then the storage-side
  // owner, then the Cloud Director ids.
  OsisS3Credential.JSON_PROPERTY_ACCESS_KEY,
  OsisS3Credential.JSON_PROPERTY_SECRET_KEY,
  OsisS3Credential.JSON_PROPERTY_ACTIVE,
  OsisS3Credential.JSON_PROPERTY_CREATION_DATE,
  OsisS3Credential.JSON_PROPERTY_TENANT_ID,
  OsisS3Credential.JSON_PROPERTY_USER_ID,
  OsisS3Credential.JSON_PROPERTY_USERNAME,
  OsisS3Credential.JSON_PROPERTY_CD_TENANT_ID,
  OsisS3Credential.JSON_PROPERTY_CD_USER_ID
})
@JsonTypeName("OsisS3Credential")
public class OsisS3Credential {
  public static final String JSON_PROPERTY_ACCESS_KEY = "access_key";
  private String accessKey;

  public static final String JSON_PROPERTY_SECRET_KEY = "secret_key";
  // The secret is written to JSON whenever it is non-null, under the same NON_NULL rule as every
  // other property here.
  private String secretKey;

  public static final String JSON_PROPERTY_ACTIVE = "active";
  // Boxed, so the flag has three states: true, false, or null when the response did not carry it.
  // Unboxing a null into a boolean throws NullPointerException.
  private Boolean active;

  public static final String JSON_PROPERTY_CREATION_DATE = "creation_date";
  // Jackson reads and writes Instant only when java.time support is registered on its mapper. The
  // mapper's settings also decide whether it is written as a number or as an ISO-8601 string.
  private Instant creationDate;

  public static final String JSON_PROPERTY_TENANT_ID = "tenant_id";
  // tenant_id, user_id and username name the owner on the storage platform, while cd_tenant_id and
  // cd_user_id name it in Cloud Director. They are independent fields, and nothing here checks
  // that the two sets match.
  private String tenantId;

  public static final String JSON_PROPERTY_USER_ID = "user_id";
  private String userId;

  public static final String JSON_PROPERTY_USERNAME = "username";
  private String username;

  public static final String JSON_PROPERTY_CD_TENANT_ID = "cd_tenant_id";
  private String cdTenantId;

  public static final String JSON_PROPERTY_CD_USER_ID = "cd_user_id";
  private String cdUserId;

  public OsisS3Credential() {
  }

   /**
   * access key
   * @return accessKey
  **/
  @Nullable
  @ApiModelProperty(value = "access key")
  @JsonProperty(JSON_PROPERTY_ACCESS_KEY)
  @JsonInclude(JsonInclude.Include.NON_NULL)

  public String getAccessKey() {
    return accessKey;
  }


  @JsonProperty(JSON_PROPERTY_ACCESS_KEY)
  @JsonInclude(JsonInclude.Include.NON_NULL)
  public void setAccessKey(String accessKey) {
    this.accessKey = accessKey;
  }

   /**
   * secret key
   * @return secretKey
  **/
  @Nullable
  @ApiModelProperty(value = "secret key")
  @JsonProperty(JSON_PROPERTY_SECRET_KEY)
  @JsonInclude(JsonInclude.Include.NON_NULL)

  public String getSecretKey() {
    return secretKey;
  }


  @JsonProperty(JSON_PROPERTY_SECRET_KEY)
  @JsonInclude(JsonInclude.Include.NON_NULL)
  public void setSecretKey(String secretKey) {
    this.secretKey = secretKey;
  }

  // Sets the flag and returns this so calls can be chained, e.g. new
  // OsisS3Credential().active(true). It writes the same field as setActive.
  public OsisS3Credential active(Boolean active) {
    this.active = active;
    return this;
  }

   /**
   * credential status
   * @return active
  **/
  @Nullable
  @ApiModelProperty(value = "credential status")
  @JsonProperty(JSON_PROPERTY_ACTIVE)
  @JsonInclude(JsonInclude.Include.NON_NULL)

  public Boolean getActive() {
    return active;
  }


  @JsonProperty(JSON_PROPERTY_ACTIVE)
  @JsonInclude(JsonInclude.Include.NON_NULL)
  public void setActive(Boolean active) {
    this.active = active;
  }

   /**
   * credential creation date
   * @return creationDate
  **/
  @Nullable
  @ApiModelProperty(value = "credential creation date")
  @JsonProperty(JSON_PROPERTY_CREATION_DATE)
  @JsonInclude(JsonInclude.Include.NON_NULL)

  public Instant getCreationDate() {
    return creationDate;
  }


  @JsonProperty(JSON_PROPERTY_CREATION_DATE)
  @JsonInclude(JsonInclude.Include.NON_NULL)
  public void setCreationDate(Instant creationDate) {
    this.creationDate = creationDate;
  }

   /**
   * tenant id of the owner
   * @return tenantId
  **/
  @Nullable
  @ApiModelProperty(value = "tenant id of the owner")
  @JsonProperty(JSON_PROPERTY_TENANT_ID)
  @JsonInclude(JsonInclude.Include.NON_NULL)

  public String getTenantId() {
    return tenantId;
  }


  @JsonProperty(JSON_PROPERTY_TENANT_ID)
  @JsonInclude(JsonInclude.Include.NON_NULL)
  public void setTenantId(String tenantId) {
    this.tenantId = tenantId;
  }

   /**
   * user id of the owner
   * @return userId
  **/
  @Nullable
  @ApiModelProperty(value = "user id of the owner")
  @JsonProperty(JSON_PROPERTY_USER_ID)
  @JsonInclude(JsonInclude.Include.NON_NULL)

  public String getUserId() {
    return userId;
  }


  @JsonProperty(JSON_PROPERTY_USER_ID)
  @JsonInclude(JsonInclude.Include.NON_NULL)
  public void setUserId(String userId) {
    this.userId = userId;
  }

   /**
   * user name of the owner
   * @return username
  **/
  @Nullable
  @ApiModelProperty(value = "user name of the owner")
  @JsonProperty(JSON_PROPERTY_USERNAME)
  @JsonInclude(JsonInclude.Include.NON_NULL)

  public String getUsername() {
    return username;
  }


  @JsonProperty(JSON_PROPERTY_USERNAME)
  @JsonInclude(JsonInclude.Include.NON_NULL)
  public void setUsername(String username) {
    this.username = username;
  }

   /**
   * Cloud Director tenant id of the owner
   * @return cdTenantId
  **/
  @Nullable
  @ApiModelProperty(value = "Cloud Director tenant id of the owner")
  @JsonProperty(JSON_PROPERTY_CD_TENANT_ID)
  @JsonInclude(JsonInclude.Include.NON_NULL)

  public String getCdTenantId() {
    return cdTenantId;
  }


  @JsonProperty(JSON_PROPERTY_CD_TENANT_ID)
  @JsonInclude(JsonInclude.Include.NON_NULL)
  public void setCdTenantId(String cdTenantId) {
    this.cdTenantId = cdTenantId;
  }

   /**
   * Cloud Director user id of the owner
   * @return cdUserId
  **/
  @Nullable
  @ApiModelProperty(value = "Cloud Director user id of the owner")
  @JsonProperty(JSON_PROPERTY_CD_USER_ID)
  @JsonInclude(JsonInclude.Include.NON_NULL)

  public String getCdUserId() {
    return cdUserId;
  }


  @JsonProperty(JSON_PROPERTY_CD_USER_ID)
  @JsonInclude(JsonInclude.Include.NON_NULL)
  public void setCdUserId(String cdUserId) {
    this.cdUserId = cdUserId;
  }
}
