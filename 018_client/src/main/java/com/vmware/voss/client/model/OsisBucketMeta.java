/*
 * Holds the metadata of one bucket (its name, creation instant and owner's user id) as a bean that
 * Jackson maps to and from JSON. Callers can set values through fluent methods that return the
 * same instance for chaining, or through plain setters, which Jackson uses when reading. The
 * getters carry the JSON key names for writing. The string constants fix both the JSON keys and
 * their output order. Equality, hashing and the text form all cover the same three fields.
 */
package com.vmware.voss.client.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fasterxml.jackson.annotation.JsonTypeName;

import io.swagger.annotations.ApiModelProperty;

import java.time.Instant;
import java.util.Objects;

import javax.annotation.Nonnull;

/**
 * Serialized JSON lists the fields in this order, with name first, whatever the declaration order
 * of the getters.
 */
@JsonPropertyOrder({
  OsisBucketMeta.JSON_PROPERTY_NAME,
  OsisBucketMeta.JSON_PROPERTY_CREATION_DATE,
  OsisBucketMeta.JSON_PROPERTY_USER_ID
})
@JsonTypeName("OsisBucketMeta")
public class OsisBucketMeta {
  // The key constants are shared by the order list and the property annotations, so changing one
  // here renames the key in both places.
  public static final String JSON_PROPERTY_NAME = "name";
  private String name;

  public static final String JSON_PROPERTY_CREATION_DATE = "creation_date";
  private Instant creationDate;

  public static final String JSON_PROPERTY_USER_ID = "user_id";
  private String userId;

  public OsisBucketMeta() { 
  }

  // Chaining example: new OsisBucketMeta().name("b1").userId("u1") fills two fields and leaves
  // creationDate null.
  public OsisBucketMeta name(String name) {
    this.name = name;
    return this;
  }

   /**
   * bucket name
   * @return name
  **/
  @Nonnull
  @ApiModelProperty(required = true, value = "bucket name")
  @JsonProperty(JSON_PROPERTY_NAME)
  @JsonInclude(JsonInclude.Include.ALWAYS)

  public String getName() {
    return name;
  }


  // Jackson calls this setter when it reads the "name" key. Because of ALWAYS, a null name is
  // still written out as an explicit null.
  @JsonProperty(JSON_PROPERTY_NAME)
  @JsonInclude(JsonInclude.Include.ALWAYS)
  public void setName(String name) {
    this.name = name;
  }


  public OsisBucketMeta creationDate(Instant creationDate) {
    this.creationDate = creationDate;
    return this;
  }

   /**
   * bucket creation date
   * @return creationDate
  **/
  @Nonnull
  @ApiModelProperty(required = true, value = "bucket creation date")
  @JsonProperty(JSON_PROPERTY_CREATION_DATE)
  @JsonInclude(JsonInclude.Include.ALWAYS)

  public Instant getCreationDate() {
    return creationDate;
  }


  @JsonProperty(JSON_PROPERTY_CREATION_DATE)
  @JsonInclude(JsonInclude.Include.ALWAYS)
  public void setCreationDate(Instant creationDate) {
    this.creationDate = creationDate;
  }


  public OsisBucketMeta userId(String userId) {
    this.userId = userId;
    return this;
  }

   /**
   * user id of bucket owner
   * @return userId
  **/
  @Nonnull
  @ApiModelProperty(required = true, value = "user id of bucket owner")
  @JsonProperty(JSON_PROPERTY_USER_ID)
  @JsonInclude(JsonInclude.Include.ALWAYS)

  public String getUserId() {
    return userId;
  }


  @JsonProperty(JSON_PROPERTY_USER_ID)
  @JsonInclude(JsonInclude.Include.ALWAYS)
  public void setUserId(String userId) {
    this.userId = userId;
  }


  @Override
  public boolean equals(java.lang.Object o) {
    if (this == o) {
      return true;
    }
    // Comparing getClass rather than using instanceof means a subclass instance never equals a
    // plain instance, which keeps equals symmetric.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    OsisBucketMeta osisBucketMeta = (OsisBucketMeta) o;
    // Objects.equals treats two nulls as equal, so two freshly constructed, empty instances
    // compare equal.
    return Objects.equals(this.name, osisBucketMeta.name) &&
        Objects.equals(this.creationDate, osisBucketMeta.creationDate) &&
        Objects.equals(this.userId, osisBucketMeta.userId);
  }

  @Override
  public int hashCode() {
    // Hashes exactly the fields that equals compares, so equal objects always give equal hash
    // codes.
    return Objects.hash(name, creationDate, userId);
  }


  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class OsisBucketMeta {\n");
    sb.append("    name: ").append(toIndentedString(name)).append("\n");
    sb.append("    creationDate: ").append(toIndentedString(creationDate)).append("\n");
    sb.append("    userId: ").append(toIndentedString(userId)).append("\n");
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
    // A value whose text is "a\nb" becomes "a\n    b", so continuation lines line up under the
    // four-space field indent used by toString.
    return o.toString().replace("\n", "\n    ");
  }

}
