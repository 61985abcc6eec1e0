/*
 * Holds one storage policy as a mutable bean that Jackson turns into JSON, leaving out any field
 * that is null. Its nested types carry the usage counts, the erasure coding layout and the
 * lifecycle status. Status translates status strings from the storage backend into its own
 * constants. The @DataType annotation lists "name" as the only property offered for filtering and
 * sorting.
 */
package com.vmware.voss.model;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

@DataType(value = "storagePolicy", filterProperties = {"name"},
        sortableProperties = {"name"})
@JsonInclude(JsonInclude.Include.NON_NULL)
public class StoragePolicy {

  String id;
  String name;
  String description;
  // Stays null until set, so it is left out of the JSON until then.
  Map<String, Integer> replicationScheme;
  ECScheme ecScheme;
  Usage usage;
  // Starts as an empty list, so NON_NULL still writes it out as [] unless a caller sets it to
  // null.
  List<VisibleTenants> visibleTenants = new ArrayList<>();
  // Boxed, so an unset policy reports null here rather than false.
  Boolean regionDefault;
  Status status;
  String region;

  public StoragePolicy() {

  }

  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public ECScheme getEcScheme() {
    return ecScheme;
  }

  public void setEcScheme(ECScheme ecScheme) {
    this.ecScheme = ecScheme;
  }

  public Map<String, Integer> getReplicationScheme() {
    return replicationScheme;
  }

  public void setReplicationScheme(Map<String, Integer> replicationScheme) {
    this.replicationScheme = replicationScheme;
  }

  // Can return null, and unboxing that into a boolean throws NullPointerException.
  public Boolean isRegionDefault() {
    return regionDefault;
  }

  public void setRegionDefault(Boolean regionDefault) {
    this.regionDefault = regionDefault;
  }

  public Status getStatus() {
    return status;
  }

  public void setStatus(Status status) {
    this.status = status;
  }

  public List<VisibleTenants> getVisibleTenants() {
    return visibleTenants;
  }

  public void setVisibleTenants(List<VisibleTenants> visibleTenants) {
    this.visibleTenants = visibleTenants;
  }

  public Usage getUsage() {
    return usage;
  }

  public void setUsage(Usage usage) {
    this.usage = usage;
  }

  public String getRegion() {
    return region;
  }

  public void setRegion(String region) {
    this.region = region;
  }

  // Both counts are boxed, so each one is omitted from the JSON until it is set.
  @JsonInclude(JsonInclude.Include.NON_NULL)
  public static class Usage {
    Integer tenants;
    Integer buckets;

    public Usage() {
    }

    public Usage(Integer tenants, Integer buckets) {
      this.tenants = tenants;
      this.buckets = buckets;
    }

    public Integer getTenants() {
      return tenants;
    }

    public void setTenants(Integer tenants) {
      this.tenants = tenants;
    }

    public Integer getBuckets() {
      return buckets;
    }

    public void setBuckets(Integer buckets) {
      this.buckets = buckets;
    }
  }

  // erasure coding scheme supported by bp
  public static class ECScheme {
    private Set<String> dataCenters;
    /**
     * Stay at 0 when the no-argument constructor is used and no setter is called.
     */
    private int k;
    private int m;
    private boolean replicated;

    public ECScheme() {
    }

    public ECScheme(Set<String> dataCenters, int k, int m,
        boolean replicated) {
      this.dataCenters = dataCenters;
      this.k = k;
      this.m = m;
      this.replicated = replicated;
    }

    public Set<String> getDataCenters() {
      return dataCenters;
    }

    public void setDataCenters(Set<String> dataCenters) {
      this.dataCenters = dataCenters;
    }

    public int getK() {
      return k;
    }

    public void setK(int k) {
      this.k = k;
    }

    public int getM() {
      return m;
    }

    public void setM(int m) {
      this.m = m;
    }

    public boolean isReplicated() {
      return replicated;
    }

    public void setReplicated(boolean replicated) {
      this.replicated = replicated;
    }
  }

  // Each constant carries the backend's status string, and INACTIVE is the only one whose string
  // ("DISABLED") differs from its own name.
  public enum Status {
    ACTIVE("ACTIVE"),
    PENDING("PENDING"),
    INACTIVE("DISABLED"),
    FAILED("FAILED"),
    DELETED("DELETED");

    private final String cloudianBpPolicyStatus;

    Status(String cloudianBpPolicyStatus) {
      this.cloudianBpPolicyStatus = cloudianBpPolicyStatus;
    }

    /**
     * Scans the constants in declaration order and returns the first whose backend string matches,
     * ignoring case. For example, "disabled" gives INACTIVE, while "INACTIVE" gives null. Any
     * value with no match, including null, also returns null, so callers must check for it.
     */
    public static Status getStatusFromCloudian(String value) {
      for (Status status : Status.values()) {
        if (status.getCloudianBpPolicyStatus().equalsIgnoreCase(value)) {
          return status;
        }
      }
      return null;
    }

    public String getCloudianBpPolicyStatus() {
      return cloudianBpPolicyStatus;
    }
  }

}
