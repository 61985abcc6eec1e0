package com.vmware.voss.data.repository;

import com.vmware.voss.data.model.TelemetryMetricsInfo;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

/**
 * Keyed by tenant id, one row per tenant.
 */
@Repository
public interface TelemetryMetricsInfoRepository extends JpaRepository<TelemetryMetricsInfo, String> {
}
