/*
 * Describes one tenant (name, active flag, tenant id and an optional list of related tenant ids)
 * as a Jackson-mapped bean. Fluent methods and setters fill the fields, and getters expose them
 * under the JSON keys fixed by the constants, in the order given by the annotation. The list field
 * is created lazily by the item-adding method, or is replaced wholesale by the fluent method and
 * the setter. The three scalar fields are always written, even when null. Inclusion of the list is
 * left to the mapper's default rule. equals, hashCode and toString each use all four fields.
 */
package com.vmware.voss.client.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fasterxml.jackson.annotation.JsonTypeName;

import io.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

@JsonPropertyOrder({
  OsisTenant.JSON_PROPERTY_NAME,
  OsisTenant.JSON_PROPERTY_ACTIVE,
  OsisTenant.JSON_PROPERTY_TENANT_ID,
  OsisTenant.JSON_PROPERTY_CD_TENANT_IDS
})
@JsonTypeName("OsisTenant")
public class OsisTenant {
  public static final String JSON_PROPERTY_NAME = "name";
  private String name;

  public static final String JSON_PROPERTY_ACTIVE = "active";
  // Declared as a boxed Boolean, so an unset value stays null and is kept distinct from false.
  private Boolean active;

  public static final String JSON_PROPERTY_TENANT_ID = "tenant_id";
  private String tenantId;

  public static final String JSON_PROPERTY_CD_TENANT_IDS = "cd_tenant_ids";
  // Stays null, not an empty list, until a list is assigned or an item is added. The getter can
  // therefore return null.
  private List<String> cdTenantIds = null;

  public OsisTenant() { 
  }

  public OsisTenant name(String name) {
    this.name = name;
    return this;
  }

   /**
   * tenant name
   * @return name
  **/
  @Nonnull
  @ApiModelProperty(example = "ACME", required = true, value = "tenant name")
  @JsonProperty(JSON_PROPERTY_NAME)
  @JsonInclude(JsonInclude.Include.ALWAYS)

  public String getName() {
    return name;
  }


  @JsonProperty(JSON_PROPERTY_NAME)
  @JsonInclude(JsonInclude.Include.ALWAYS)
  public void setName(String name) {
    this.name = name;
  }


  public OsisTenant active(Boolean active) {
    this.active = active;
    return this;
  }

   /**
   * tenant status
   * @return active
  **/
  @Nonnull
  @ApiModelProperty(example = "true", required = true, value = "tenant status")
  @JsonProperty(JSON_PROPERTY_ACTIVE)
  @JsonInclude(JsonInclude.Include.ALWAYS)

  public Boolean getActive() {
    return active;
  }


  @JsonProperty(JSON_PROPERTY_ACTIVE)
  @JsonInclude(JsonInclude.Include.ALWAYS)
  public void setActive(Boolean active) {
    this.active = active;
  }


  public OsisTenant tenantId(String tenantId) {
    this.tenantId = tenantId;
    return this;
  }

   /**
   * tenant id
   * @return tenantId
  **/
  @Nonnull
  @ApiModelProperty(example = "d290f1ee-6c54-4b01-90e6-d701748f0851", required = true, value = "tenant id")
  @JsonProperty(JSON_PROPERTY_TENANT_ID)
  @JsonInclude(JsonInclude.Include.ALWAYS)

  public String getTenantId() {
    return tenantId;
  }


  @JsonProperty(JSON_PROPERTY_TENANT_ID)
  @JsonInclude(JsonInclude.Include.ALWAYS)
  public void setTenantId(String tenantId) {
    this.tenantId = tenantId;
  }


  // Stores the caller's list reference without copying it. Later changes to that list show up in
  // this object, and later added items go into it.
  public OsisTenant cdTenantIds(List<String> cdTenantIds) {
    this.cdTenantIds = cdTenantIds;
    return this;
  }

  // Creates an ArrayList on the first call. Two calls on a fresh tenant with "a" and then "b" give
  // ["a", "b"]. Duplicates are kept.
  public OsisTenant addCdTenantIdsItem(String cdTenantIdsItem) {
    if (this.cdTenantIds == null) {
      this.cdTenantIds = new ArrayList<String>();
    }
    this.cdTenantIds.add(cdTenantIdsItem);
    return this;
  }

   /**
   * Cloud Director tenant ids
   * @return cdTenantIds
  **/
  @Nullable
  @ApiModelProperty(example = "[\"8daca9a9-5b11-4f63-9c52-953a2ef77739\"]", value = "Cloud Director tenant ids")
  @JsonProperty(JSON_PROPERTY_CD_TENANT_IDS)
  @JsonInclude(JsonInclude.Include.USE_DEFAULTS)

  public List<String> getCdTenantIds() {
    return cdTenantIds;
  }


  // Unlike the other three properties, this one uses USE_DEFAULTS, so whether a null list is
  // written depends on the mapper's or the class's default inclusion setting.
  @JsonProperty(JSON_PROPERTY_CD_TENANT_IDS)
  @JsonInclude(JsonInclude.Include.USE_DEFAULTS)
  public void setCdTenantIds(List<String> cdTenantIds) {
    this.cdTenantIds = cdTenantIds;
  }


  @Override
  public boolean equals(java.lang.Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    OsisTenant osisTenant = (OsisTenant) o;
    // Lists compare element by element in order, and a null list does not equal an empty one.
    return Objects.equals(this.name, osisTenant.name) &&
        Objects.equals(this.active, osisTenant.active) &&
        Objects.equals(this.tenantId, osisTenant.tenantId) &&
        Objects.equals(this.cdTenantIds, osisTenant.cdTenantIds);
  }

  @Override
  public int hashCode() {
    // Covers the same four fields as equals, which keeps hashing consistent with equality.
    return Objects.hash(name, active, tenantId, cdTenantIds);
  }


  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class OsisTenant {\n");
    sb.append("    name: ").append(toIndentedString(name)).append("\n");
    sb.append("    active: ").append(toIndentedString(active)).append("\n");
    sb.append("    tenantId: ").append(toIndentedString(tenantId)).append("\n");
    // The list prints through its own toString, as in "[x, y]", or as "null" when the list is
    // unset.
    sb.append("    cdTenantIds: ").append(toIndentedString(cdTenantIds)).append("\n");
    sb.append("}");
    return sb.toString();
  }

  /**
   * Convert the given object to string with each line indented by 4 spaces
   * (except the first line).
   */
  private String toIndentedString(java.lang.Object o) {
    if (o == null) {
      return "null";
    }
    // Indents every line after the first by four spaces, so multi-line values nest under their
    // field label.
    return o.toString().replace("\n", "\n    ");
  }

}
