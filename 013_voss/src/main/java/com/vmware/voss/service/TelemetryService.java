package com.vmware.voss.service;

/**
 * Telemetry: sends collected data and reports the tenant's master site ID.
 */
public interface TelemetryService {

    /**
     * Sends data to the Super Collider
     */
    void sendDataToSuperCollider();

    /**
     * Obtains master site ID associated with the S3 tenant.
     *
     * @return the string value of the site ID.
     */
    String getSiteId();

}
