/*
 * Describes which storage layouts can be offered, as one JSON document. It holds a set of data
 * centers and three optional capability blocks: plain replica counts, replicated erasure coding,
 * and erasure coding spread across data centers. The two erasure coding blocks list allowed
 * combinations of k and m, taken from fixed enums. Those enums are written out as objects with
 * their numbers, not as constant names.
 */
package com.vmware.voss.model;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@DataType("storagePolicyCapabilities")
@JsonInclude(JsonInclude.Include.NON_NULL)
public class StoragePolicyCapabilities {
  /**
   * Starts empty rather than null, so the JSON always holds at least [].
   */
  Set<DataCenter> dataCenters = new HashSet<>();
  ReplicasCap replicasCap;
  ReplicatedEcCap replicatedEcCap;
  EcCrossDcCap ecCrossDcCap;

  public StoragePolicyCapabilities() {
  }

  public Set<DataCenter> getDataCenters() {
    return dataCenters;
  }

  public void setDataCenters(Set<DataCenter> dataCenters) {
    this.dataCenters = dataCenters;
  }

  public ReplicasCap getReplicasCap() {
    return replicasCap;
  }

  public void setReplicasCap(ReplicasCap replicasCap) {
    this.replicasCap = replicasCap;
  }

  public ReplicatedEcCap getReplicatedEcCap() {
    return replicatedEcCap;
  }

  public void setReplicatedEcCap(ReplicatedEcCap replicatedEcCap) {
    this.replicatedEcCap = replicatedEcCap;
  }

  public EcCrossDcCap getEcCrossDcCap() {
    return ecCrossDcCap;
  }

  public void setEcCrossDcCap(EcCrossDcCap ecCrossDcCap) {
    this.ecCrossDcCap = ecCrossDcCap;
  }

  public static class ReplicasCap {
    int maxReplicasNum;
    /**
     * Starts as an empty map, so callers can add to it without creating one first.
     */
    Map<String, Integer> dcAssignment = new HashMap<>();

    public int getMaxReplicasNum() {
      return maxReplicasNum;
    }

    public void setMaxReplicasNum(int maxReplicasNum) {
      this.maxReplicasNum = maxReplicasNum;
    }

    public Map<String, Integer> getDcAssignment() {
      return dcAssignment;
    }

    public void setDcAssignment(Map<String, Integer> dcAssignment) {
      this.dcAssignment = dcAssignment;
    }
  }

  public static class ReplicatedEcCap {
    List<ReplicatedEcKm> replicatedEcKmValues;

    /**
     * Creates the list on the first call, so this getter never returns null. Jackson takes the
     * property name "ecKmValues" from this getter and its setter, not from the field name.
     */
    public List<ReplicatedEcKm> getEcKmValues() {
      if (replicatedEcKmValues == null) {
        replicatedEcKmValues = new ArrayList<>();
      }
      return replicatedEcKmValues;
    }

    public void setEcKmValues(List<ReplicatedEcKm> replicatedEcKmValues) {
      this.replicatedEcKmValues = replicatedEcKmValues;
    }
  }

  public static class EcCrossDcCap {
    List<EcCrossDcKm> ecCrossDcKmValues;

    /**
     * Creates the list on the first call, so callers can add to it without a null check.
     */
    public List<EcCrossDcKm> getEcCrossDcKmValues() {
      if (ecCrossDcKmValues == null) {
        ecCrossDcKmValues = new ArrayList<>();
      }
      return ecCrossDcKmValues;
    }

    public void setEcCrossDcKmValues(List<EcCrossDcKm> ecCrossDcKmValues) {
      this.ecCrossDcKmValues = ecCrossDcKmValues;
    }
  }

  @JsonFormat(shape = JsonFormat.Shape.OBJECT)
  public enum ReplicatedEcKm {
    KM_4_2(4, 2),
    KM_6_2(6, 2),
    KM_8_2(8, 2),
    KM_9_3(9, 3),
    KM_12_14(12, 4);

    int k;
    int m;

    ReplicatedEcKm(int k, int m) {
      this.k = k;
      this.m = m;
    }

    public int getK() {
      return k;
    }

    public int getM() {
      return m;
    }

    @JsonIgnore
    public int getTotal() {
      // Total fragment count, for example 9 + 3 = 12 for KM_9_3.
      return k + m;
    }
  }

  // Supported cross-DC erasure coding combinations: data center count, k and m
  @JsonFormat(shape = JsonFormat.Shape.OBJECT)
  public enum EcCrossDcKm {
    KM_3_5_4(3, 5, 4),
    KM_3_5_7(3, 5, 7),
    KM_4_8_4(4, 8, 4),
    KM_5_6_4(5, 6, 4),
    KM_6_8_4(6, 8, 4),
    KM_6_7_5(6, 7, 5),
    KM_7_10_4(7, 10, 4),
    KM_8_10_6(8, 10, 6),
    KM_9_10_8(9, 10, 8);

    /**
     * Number of data centers that the k + m fragments are spread over.
     */
    int dcs;
    int k;
    int m;

    EcCrossDcKm(int dcs, int k, int m) {
      this.dcs = dcs;
      this.k = k;
      this.m = m;
    }

    public int getDcs() {
      return dcs;
    }

    public int getK() {
      return k;
    }

    public int getM() {
      return m;
    }

    @JsonIgnore
    public int getFragmentsPerDc() {
      // Uses integer division. KM_3_5_4 gives (5 + 4) / 3 = 3, and KM_9_10_8 gives 18 / 9 = 2. For
      // every listed constant the sum divides evenly, so nothing is truncated.
      return (k + m) / dcs;
    }
  }
}
