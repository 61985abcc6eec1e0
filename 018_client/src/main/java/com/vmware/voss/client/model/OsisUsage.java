/*
 * Holds five storage counters for JSON binding: available, total and used bytes, plus bucket and
 * object counts. Jackson fills the object through the empty constructor and setters and writes it
 * through the getters under snake_case keys. Any counter that is null is left out of the output.
 */
package com.vmware.voss.client.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fasterxml.jackson.annotation.JsonTypeName;

import io.swagger.annotations.ApiModelProperty;

import javax.annotation.Nullable;

/**
 * Storage usage of the provider, a tenant or a user.
 */
@JsonPropertyOrder({
  // Keys come out in this fixed, alphabetical order. For example, a usage with only used bytes set
  // to 42 is written as {"used_bytes":42}.
  OsisUsage.JSON_PROPERTY_AVAILABLE_BYTES,
  OsisUsage.JSON_PROPERTY_BUCKET_COUNT,
  OsisUsage.JSON_PROPERTY_OBJECT_COUNT,
  OsisUsage.JSON_PROPERTY_TOTAL_BYTES,
  OsisUsage.JSON_PROPERTY_USED_BYTES
})
@JsonTypeName("OsisUsage")
public class OsisUsage {
  public static final String JSON_PROPERTY_AVAILABLE_BYTES = "available_bytes";
  // Every counter is a boxed Long, so null, meaning not reported, stays distinct from a real zero,
  // and unboxing a null counter throws NullPointerException. Nothing here checks that the byte
  // counts agree with each other or are non-negative.
  private Long availableBytes;

  public static final String JSON_PROPERTY_BUCKET_COUNT = "bucket_count";
  private Long bucketCount;

  public static final String JSON_PROPERTY_OBJECT_COUNT = "object_count";
  private Long objectCount;

  public static final String JSON_PROPERTY_TOTAL_BYTES = "total_bytes";
  private Long totalBytes;

  public static final String JSON_PROPERTY_USED_BYTES = "used_bytes";
  private Long usedBytes;

  public OsisUsage() {
  }

   /**
   * available bytes
   * @return availableBytes
  **/
  @Nullable
  @ApiModelProperty(value = "available bytes")
  @JsonProperty(JSON_PROPERTY_AVAILABLE_BYTES)
  @JsonInclude(JsonInclude.Include.NON_NULL)

  public Long getAvailableBytes() {
    return availableBytes;
  }


  @JsonProperty(JSON_PROPERTY_AVAILABLE_BYTES)
  @JsonInclude(JsonInclude.Include.NON_NULL)
  public void setAvailableBytes(Long availableBytes) {
    this.availableBytes = availableBytes;
  }

   /**
   * bucket count
   * @return bucketCount
  **/
  @Nullable
  @ApiModelProperty(value = "bucket count")
  @JsonProperty(JSON_PROPERTY_BUCKET_COUNT)
  @JsonInclude(JsonInclude.Include.NON_NULL)

  public Long getBucketCount() {
    return bucketCount;
  }


  @JsonProperty(JSON_PROPERTY_BUCKET_COUNT)
  @JsonInclude(JsonInclude.Include.NON_NULL)
  public void setBucketCount(Long bucketCount) {
    this.bucketCount = bucketCount;
  }

   /**
   * object count
   * @return objectCount
  **/
  @Nullable
  @ApiModelProperty(value = "object count")
  @JsonProperty(JSON_PROPERTY_OBJECT_COUNT)
  @JsonInclude(JsonInclude.Include.NON_NULL)

  public Long getObjectCount() {
    return objectCount;
  }


  @JsonProperty(JSON_PROPERTY_OBJECT_COUNT)
  @JsonInclude(JsonInclude.Include.NON_NULL)
  public void setObjectCount(Long objectCount) {
    this.objectCount = objectCount;
  }

   /**
   * total bytes
   * @return totalBytes
  **/
  @Nullable
  @ApiModelProperty(value = "total bytes")
  @JsonProperty(JSON_PROPERTY_TOTAL_BYTES)
  @JsonInclude(JsonInclude.Include.NON_NULL)

  public Long getTotalBytes() {
    return totalBytes;
  }


  @JsonProperty(JSON_PROPERTY_TOTAL_BYTES)
  @JsonInclude(JsonInclude.Include.NON_NULL)
  public void setTotalBytes(Long totalBytes) {
    this.totalBytes = totalBytes;
  }

   /**
   * used bytes
   * @return usedBytes
  **/
  @Nullable
  @ApiModelProperty(value = "used bytes")
  @JsonProperty(JSON_PROPERTY_USED_BYTES)
  @JsonInclude(JsonInclude.Include.NON_NULL)

  public Long getUsedBytes() {
    return usedBytes;
  }


  @JsonProperty(JSON_PROPERTY_USED_BYTES)
  @JsonInclude(JsonInclude.Include.NON_NULL)
  public void setUsedBytes(Long usedBytes) {
    this.usedBytes = usedBytes;
  }
}
