/*
 * Binds the platform information JSON to a plain bean and back. Each of the eleven fields has a
 * public constant holding its snake_case wire name, and that one constant is used by the property
 * order list, the getter and the setter, so a wire key is renamed in a single place. Getters and
 * setters both carry NON_NULL, so a field left unset is left out when the object is written. The
 * two nested enums turn wire strings into values: an unknown auth mode fails the read, while an
 * unknown status reads as UNKNOWN.
 */
package com.vmware.voss.client.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.fasterxml.jackson.annotation.JsonValue;

import io.swagger.annotations.ApiModelProperty;

import java.net.URI;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * What the platform says about itself; the only call made without credentials.
 */
@JsonPropertyOrder({
  // Sets the key order of written JSON. A new field needs an entry here as well, or Jackson writes
  // it after the listed keys.
  Information.JSON_PROPERTY_API_VERSION,
  Information.JSON_PROPERTY_AUTH_MODES,
  Information.JSON_PROPERTY_IAM,
  Information.JSON_PROPERTY_LOGO_URI,
  Information.JSON_PROPERTY_NOT_IMPLEMENTED,
  Information.JSON_PROPERTY_PLATFORM_NAME,
  Information.JSON_PROPERTY_PLATFORM_VERSION,
  Information.JSON_PROPERTY_REGIONS,
  Information.JSON_PROPERTY_SERVICES,
  Information.JSON_PROPERTY_STATUS,
  Information.JSON_PROPERTY_STORAGE_CLASSES
})
@JsonTypeName("Information")
public class Information {
  // The name constants are used inside annotations, so they must stay compile-time String
  // constants.
  public static final String JSON_PROPERTY_API_VERSION = "api_version";
  private String apiVersion;

  public static final String JSON_PROPERTY_AUTH_MODES = "auth_modes";
  // One unrecognised entry in the received list makes AuthModesEnum.fromValue throw, and the whole
  // response then fails to read.
  private List<AuthModesEnum> authModes;

  public static final String JSON_PROPERTY_IAM = "iam";
  // Boxed Boolean, so a key the platform leaves out stays null and is not written back. Callers
  // must check for null before unboxing.
  private Boolean iam;

  public static final String JSON_PROPERTY_LOGO_URI = "logo_uri";
  // Jackson reads this from a JSON string, so a string that is not a valid URI fails the read.
  private URI logoUri;

  public static final String JSON_PROPERTY_NOT_IMPLEMENTED = "not_implemented";
  private List<String> notImplemented;

  public static final String JSON_PROPERTY_PLATFORM_NAME = "platform_name";
  private String platformName;

  public static final String JSON_PROPERTY_PLATFORM_VERSION = "platform_version";
  private String platformVersion;

  public static final String JSON_PROPERTY_REGIONS = "regions";
  private List<String> regions;

  public static final String JSON_PROPERTY_SERVICES = "services";
  // Both keys and values are kept as the raw strings the platform sends; nothing here checks that
  // the values are URLs.
  private Map<String, String> services;

  public static final String JSON_PROPERTY_STATUS = "status";
  // A key left out of the JSON leaves this null, not UNKNOWN, because fromValue is only called
  // when a value is present.
  private StatusEnum status;

  public static final String JSON_PROPERTY_STORAGE_CLASSES = "storage_classes";
  private List<String> storageClasses;

  // Jackson needs this no-argument constructor to create the object before it calls the setters.
  public Information() {
  }

   /**
   * OSIS API version
   * @return apiVersion
  **/
  @Nullable
  @ApiModelProperty(value = "OSIS API version")
  @JsonProperty(JSON_PROPERTY_API_VERSION)
  @JsonInclude(JsonInclude.Include.NON_NULL)

  public String getApiVersion() {
    // Getters return the stored reference and not a copy, so a caller who changes a returned list
    // or map changes this object.
    return apiVersion;
  }


  // The setter repeats the wire name so that reading binds the same key that writing uses.
  @JsonProperty(JSON_PROPERTY_API_VERSION)
  @JsonInclude(JsonInclude.Include.NON_NULL)
  public void setApiVersion(String apiVersion) {
    this.apiVersion = apiVersion;
  }

   /**
   * authentication modes
   * @return authModes
  **/
  @Nullable
  @ApiModelProperty(value = "authentication modes")
  @JsonProperty(JSON_PROPERTY_AUTH_MODES)
  @JsonInclude(JsonInclude.Include.NON_NULL)

  public List<AuthModesEnum> getAuthModes() {
    return authModes;
  }


  @JsonProperty(JSON_PROPERTY_AUTH_MODES)
  @JsonInclude(JsonInclude.Include.NON_NULL)
  public void setAuthModes(List<AuthModesEnum> authModes) {
    this.authModes = authModes;
  }

   /**
   * whether the platform runs in IAM mode
   * @return iam
  **/
  @Nullable
  @ApiModelProperty(value = "whether the platform runs in IAM mode")
  @JsonProperty(JSON_PROPERTY_IAM)
  @JsonInclude(JsonInclude.Include.NON_NULL)

  public Boolean getIam() {
    return iam;
  }


  @JsonProperty(JSON_PROPERTY_IAM)
  @JsonInclude(JsonInclude.Include.NON_NULL)
  public void setIam(Boolean iam) {
    this.iam = iam;
  }

   /**
   * platform logo
   * @return logoUri
  **/
  @Nullable
  @ApiModelProperty(value = "platform logo")
  @JsonProperty(JSON_PROPERTY_LOGO_URI)
  @JsonInclude(JsonInclude.Include.NON_NULL)

  public URI getLogoUri() {
    return logoUri;
  }


  @JsonProperty(JSON_PROPERTY_LOGO_URI)
  @JsonInclude(JsonInclude.Include.NON_NULL)
  public void setLogoUri(URI logoUri) {
    this.logoUri = logoUri;
  }

   /**
   * operations the platform does not implement
   * @return notImplemented
  **/
  @Nullable
  @ApiModelProperty(value = "operations the platform does not implement")
  @JsonProperty(JSON_PROPERTY_NOT_IMPLEMENTED)
  @JsonInclude(JsonInclude.Include.NON_NULL)

  public List<String> getNotImplemented() {
    return notImplemented;
  }


  @JsonProperty(JSON_PROPERTY_NOT_IMPLEMENTED)
  @JsonInclude(JsonInclude.Include.NON_NULL)
  public void setNotImplemented(List<String> notImplemented) {
    this.notImplemented = notImplemented;
  }

   /**
   * platform name
   * @return platformName
  **/
  @Nullable
  @ApiModelProperty(value = "platform name")
  @JsonProperty(JSON_PROPERTY_PLATFORM_NAME)
  @JsonInclude(JsonInclude.Include.NON_NULL)

  public String getPlatformName() {
    return platformName;
  }


  @JsonProperty(JSON_PROPERTY_PLATFORM_NAME)
  @JsonInclude(JsonInclude.Include.NON_NULL)
  public void setPlatformName(String platformName) {
    this.platformName = platformName;
  }

   /**
   * platform version
   * @return platformVersion
  **/
  @Nullable
  @ApiModelProperty(value = "platform version")
  @JsonProperty(JSON_PROPERTY_PLATFORM_VERSION)
  @JsonInclude(JsonInclude.Include.NON_NULL)

  public String getPlatformVersion() {
    return platformVersion;
  }


  @JsonProperty(JSON_PROPERTY_PLATFORM_VERSION)
  @JsonInclude(JsonInclude.Include.NON_NULL)
  public void setPlatformVersion(String platformVersion) {
    this.platformVersion = platformVersion;
  }

   /**
   * regions
   * @return regions
  **/
  @Nullable
  @ApiModelProperty(value = "regions")
  @JsonProperty(JSON_PROPERTY_REGIONS)
  @JsonInclude(JsonInclude.Include.NON_NULL)

  public List<String> getRegions() {
    return regions;
  }


  @JsonProperty(JSON_PROPERTY_REGIONS)
  @JsonInclude(JsonInclude.Include.NON_NULL)
  public void setRegions(List<String> regions) {
    this.regions = regions;
  }

   /**
   * service endpoints keyed by service name
   * @return services
  **/
  @Nullable
  @ApiModelProperty(value = "service endpoints keyed by service name")
  @JsonProperty(JSON_PROPERTY_SERVICES)
  @JsonInclude(JsonInclude.Include.NON_NULL)

  public Map<String, String> getServices() {
    return services;
  }


  @JsonProperty(JSON_PROPERTY_SERVICES)
  @JsonInclude(JsonInclude.Include.NON_NULL)
  public void setServices(Map<String, String> services) {
    this.services = services;
  }

   /**
   * platform status
   * @return status
  **/
  @Nullable
  @ApiModelProperty(value = "platform status")
  @JsonProperty(JSON_PROPERTY_STATUS)
  @JsonInclude(JsonInclude.Include.NON_NULL)

  public StatusEnum getStatus() {
    return status;
  }


  @JsonProperty(JSON_PROPERTY_STATUS)
  @JsonInclude(JsonInclude.Include.NON_NULL)
  public void setStatus(StatusEnum status) {
    this.status = status;
  }

   /**
   * storage classes
   * @return storageClasses
  **/
  @Nullable
  @ApiModelProperty(value = "storage classes")
  @JsonProperty(JSON_PROPERTY_STORAGE_CLASSES)
  @JsonInclude(JsonInclude.Include.NON_NULL)

  public List<String> getStorageClasses() {
    return storageClasses;
  }


  @JsonProperty(JSON_PROPERTY_STORAGE_CLASSES)
  @JsonInclude(JsonInclude.Include.NON_NULL)
  public void setStorageClasses(List<String> storageClasses) {
    this.storageClasses = storageClasses;
  }

  /**
   * Authentication mode the platform's admin API accepts.
   */
  public enum AuthModesEnum {
    /**
     * The string in brackets is the wire value. getValue writes it, and fromValue matches it.
     */
    BASIC("Basic"),
    BEARER("Bearer");

    private String value;

    AuthModesEnum(String value) {
      this.value = value;
    }

    /**
     * Writes the wire string and not the constant name, e.g. BEARER is written as "Bearer".
     */
    @JsonValue
    public String getValue() {
      return value;
    }

    // Matches the wire value ignoring case; an unknown value fails deserialization.
    @JsonCreator
    public static AuthModesEnum fromValue(String value) {
      for (AuthModesEnum b : AuthModesEnum.values()) {
        // The match ignores case, so "bearer" gives BEARER and "BASIC" gives BASIC. A null never
        // matches, because equalsIgnoreCase(null) is false, so null falls through to the
        // exception.
        if (b.value.equalsIgnoreCase(value)) {
          return b;
        }
      }
      throw new IllegalArgumentException("Unexpected value '" + value + "'");
    }
  }


  /**
   * Overall platform status.
   */
  public enum StatusEnum {
    /**
     * Here the wire strings equal the constant names, so only the casing of the received value can
     * differ.
     */
    NORMAL("NORMAL"),
    WARNING("WARNING"),
    ERROR("ERROR"),
    UNKNOWN("UNKNOWN");

    private String value;

    StatusEnum(String value) {
      this.value = value;
    }

    /**
     * Writes the wire string, so an object read with an unknown status is written back as
     * "UNKNOWN".
     */
    @JsonValue
    public String getValue() {
      return value;
    }

    // Matches the wire value ignoring case; an unknown value reads as UNKNOWN instead of failing the
    // whole response.
    @JsonCreator
    public static StatusEnum fromValue(String value) {
      for (StatusEnum b : StatusEnum.values()) {
        // Worked cases: "warning" gives WARNING, and "DEGRADED" gives UNKNOWN. A null also gives
        // UNKNOWN, because equalsIgnoreCase(null) is false.
        if (b.value.equalsIgnoreCase(value)) {
          return b;
        }
      }
      return UNKNOWN;
    }
  }

}
