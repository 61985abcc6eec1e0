/*
 * Binds a storage user to JSON: its storage-side user id, canonical user id and tenant id, the
 * Cloud Director user and tenant it maps to, a name, an email, an active flag and a role. Jackson
 * builds it through the empty constructor and setters and writes it through the getters, leaving
 * out null properties. The role goes through RoleEnum, which writes its value string and reads any
 * string back into one of its constants. Hand-built users can chain the fluent setters, which
 * exist for every property except email.
 */
package com.vmware.voss.client.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.fasterxml.jackson.annotation.JsonValue;

import io.swagger.annotations.ApiModelProperty;

import javax.annotation.Nullable;

/**
 * A storage user of an OSIS tenant, with the Cloud Director tenant and user it is mapped to.
 */
@JsonPropertyOrder({
  // Fixes the output key order. Here cd_user_id comes before cd_tenant_id, the reverse of their
  // order in OsisS3Credential.
  OsisUser.JSON_PROPERTY_USER_ID,
  OsisUser.JSON_PROPERTY_CANONICAL_USER_ID,
  OsisUser.JSON_PROPERTY_TENANT_ID,
  OsisUser.JSON_PROPERTY_ACTIVE,
  OsisUser.JSON_PROPERTY_CD_USER_ID,
  OsisUser.JSON_PROPERTY_CD_TENANT_ID,
  OsisUser.JSON_PROPERTY_USERNAME,
  OsisUser.JSON_PROPERTY_EMAIL,
  OsisUser.JSON_PROPERTY_ROLE
})
@JsonTypeName("OsisUser")
public class OsisUser {
  public static final String JSON_PROPERTY_USER_ID = "user_id";
  private String userId;

  public static final String JSON_PROPERTY_CANONICAL_USER_ID = "canonical_user_id";
  // A separate field from user_id; nothing in this class derives one from the other.
  private String canonicalUserId;

  public static final String JSON_PROPERTY_TENANT_ID = "tenant_id";
  private String tenantId;

  public static final String JSON_PROPERTY_ACTIVE = "active";
  // Boxed: null means the flag was absent from the JSON, which is not the same as false.
  private Boolean active;

  public static final String JSON_PROPERTY_CD_USER_ID = "cd_user_id";
  private String cdUserId;

  public static final String JSON_PROPERTY_CD_TENANT_ID = "cd_tenant_id";
  private String cdTenantId;

  public static final String JSON_PROPERTY_USERNAME = "username";
  private String username;

  public static final String JSON_PROPERTY_EMAIL = "email";
  private String email;

  public static final String JSON_PROPERTY_ROLE = "role";
  // Read through RoleEnum.fromValue, so an unrecognized role string becomes UNKNOWN instead of an
  // error, and written through getValue.
  private RoleEnum role;

  public OsisUser() {
  }

  // Fluent setter that stores the value and returns this, e.g. new
  // OsisUser().userId("u1").tenantId("t1").role(RoleEnum.TENANT_USER). It writes the same field as
  // setUserId, and the other fluent setters below follow the same pattern.
  public OsisUser userId(String userId) {
    this.userId = userId;
    return this;
  }

   /**
   * user id
   * @return userId
  **/
  @Nullable
  @ApiModelProperty(value = "user id")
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

  public OsisUser canonicalUserId(String canonicalUserId) {
    this.canonicalUserId = canonicalUserId;
    return this;
  }

   /**
   * canonical user id
   * @return canonicalUserId
  **/
  @Nullable
  @ApiModelProperty(value = "canonical user id")
  @JsonProperty(JSON_PROPERTY_CANONICAL_USER_ID)
  @JsonInclude(JsonInclude.Include.NON_NULL)

  public String getCanonicalUserId() {
    return canonicalUserId;
  }


  @JsonProperty(JSON_PROPERTY_CANONICAL_USER_ID)
  @JsonInclude(JsonInclude.Include.NON_NULL)
  public void setCanonicalUserId(String canonicalUserId) {
    this.canonicalUserId = canonicalUserId;
  }

  public OsisUser tenantId(String tenantId) {
    this.tenantId = tenantId;
    return this;
  }

   /**
   * tenant id of the user
   * @return tenantId
  **/
  @Nullable
  @ApiModelProperty(value = "tenant id of the user")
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

  public OsisUser active(Boolean active) {
    this.active = active;
    return this;
  }

   /**
   * user status
   * @return active
  **/
  @Nullable
  @ApiModelProperty(value = "user status")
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

  public OsisUser cdUserId(String cdUserId) {
    this.cdUserId = cdUserId;
    return this;
  }

   /**
   * Cloud Director user id
   * @return cdUserId
  **/
  @Nullable
  @ApiModelProperty(value = "Cloud Director user id")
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

  public OsisUser cdTenantId(String cdTenantId) {
    this.cdTenantId = cdTenantId;
    return this;
  }

   /**
   * Cloud Director tenant id
   * @return cdTenantId
  **/
  @Nullable
  @ApiModelProperty(value = "Cloud Director tenant id")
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

  public OsisUser username(String username) {
    this.username = username;
    return this;
  }

   /**
   * user name
   * @return username
  **/
  @Nullable
  @ApiModelProperty(value = "user name")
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
   * user email
   * @return email
  **/
  @Nullable
  @ApiModelProperty(value = "user email")
  @JsonProperty(JSON_PROPERTY_EMAIL)
  @JsonInclude(JsonInclude.Include.NON_NULL)

  public String getEmail() {
    return email;
  }


  // Email has only this plain setter and no chaining form.
  @JsonProperty(JSON_PROPERTY_EMAIL)
  @JsonInclude(JsonInclude.Include.NON_NULL)
  public void setEmail(String email) {
    this.email = email;
  }

  public OsisUser role(RoleEnum role) {
    this.role = role;
    return this;
  }

   /**
   * user role
   * @return role
  **/
  @Nullable
  @ApiModelProperty(value = "user role")
  @JsonProperty(JSON_PROPERTY_ROLE)
  @JsonInclude(JsonInclude.Include.NON_NULL)

  public RoleEnum getRole() {
    return role;
  }


  @JsonProperty(JSON_PROPERTY_ROLE)
  @JsonInclude(JsonInclude.Include.NON_NULL)
  public void setRole(RoleEnum role) {
    this.role = role;
  }

  /**
   * User role on the storage platform.
   */
  public enum RoleEnum {
    /**
     * Each constant's wire value equals its name, so the JSON text and the Java constant read the
     * same.
     */
    PROVIDER_ADMIN("PROVIDER_ADMIN"),
    TENANT_ADMIN("TENANT_ADMIN"),
    TENANT_USER("TENANT_USER"),
    ANONYMOUS("ANONYMOUS"),
    UNKNOWN("UNKNOWN");

    private String value;

    RoleEnum(String value) {
      this.value = value;
    }

    /**
     * Jackson uses this as the JSON form, so a role is written as a bare string such as
     * "TENANT_USER".
     */
    @JsonValue
    public String getValue() {
      return value;
    }

    // Matches the wire value ignoring case; an unknown value reads as UNKNOWN instead of failing the
    // whole response.
    @JsonCreator
    public static RoleEnum fromValue(String value) {
      // Scans the constants in declaration order. For example, "tenant_admin" matches
      // TENANT_ADMIN, while "auditor" matches nothing and falls through. A null argument also
      // matches nothing, because equalsIgnoreCase(null) is false, so it yields UNKNOWN.
      for (RoleEnum b : RoleEnum.values()) {
        if (b.value.equalsIgnoreCase(value)) {
          return b;
        }
      }
      // UNKNOWN is also a real constant, so the input "unknown" and unmatched input give the same
      // result.
      return UNKNOWN;
    }
  }

}
