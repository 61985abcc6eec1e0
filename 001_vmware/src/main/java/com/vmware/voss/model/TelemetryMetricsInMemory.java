/*
 * Counts uploads and downloads per tenant ID in memory, with one ConcurrentHashMap for each of the
 * two metric types. The maps are static fields of a single-constant enum, so the whole process
 * shares one set of counts. The counts grow through addCount, are read through getCount, and are
 * cleared all at once by clean.
 */
package com.vmware.voss.model;

import com.vmware.voss.constant.TelemetryType;
import com.vmware.voss.error.InvalidArgumentException;

import java.util.Arrays;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Singleton class to hold upload and download metric count of different tenantsId <tenantsId,long>
 * counts against tenants, cached in memory.
 */
public enum TelemetryMetricsInMemory {
  INSTANCE;

  private static final ConcurrentHashMap<String, Long> UPLOAD_COUNT_MAP =
      new ConcurrentHashMap<>();
  private static final ConcurrentHashMap<String, Long> DOWNLOAD_COUNT_MAP =
      new ConcurrentHashMap<>();

  /**
   * A tenant with no recorded events reads as 0, not null.
   */
  public static Long getCount(String tenantId, TelemetryType type) {
    Long count = getMap(type).get(tenantId);
    return count == null ? 0 : count;
  }

  /**
   * Adds 1 for each entry in the array, so a type listed twice counts twice. merge updates each
   * key atomically, so concurrent calls lose no increments. A null tenantId throws, because
   * ConcurrentHashMap rejects null keys.
   */
  public static void addCount(String tenantId, TelemetryType[] telemetryTypes) {
    Arrays.stream(telemetryTypes)
        .forEach(type -> {
          ConcurrentHashMap<String, Long> map = getMap(type);
          map.merge(tenantId, 1L, Long::sum);
        });
  }

  public static void clean() {
    UPLOAD_COUNT_MAP.clear();
    DOWNLOAD_COUNT_MAP.clear();
  }

  /**
   * A null type throws NullPointerException in the switch. Any type other than UPLOAD or DOWNLOAD
   * throws InvalidArgumentException.
   */
  private static ConcurrentHashMap<String, Long> getMap(TelemetryType type) {
    switch (type) {
      case UPLOAD:
        return UPLOAD_COUNT_MAP;
      case DOWNLOAD:
        return DOWNLOAD_COUNT_MAP;
      default:
        throw new InvalidArgumentException("ERROR_UNKNOWN_METRIC_TYPE");
    }
  }

}
