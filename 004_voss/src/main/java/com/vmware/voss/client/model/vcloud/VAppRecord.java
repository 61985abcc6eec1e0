package com.vmware.voss.client.model.vcloud;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A vApp record of a type=vApp query in idrecords format, read as JSON. Other record fields are
 * ignored.
 */
public class VAppRecord {

    private static final String POWERED_OFF = "POWERED_OFF";

    /**
     * URN of the vApp.
     */
    @JsonProperty("id")
    private String id;

    /**
     * URN of the VDC that holds the vApp.
     */
    @JsonProperty("vdc")
    private String vdc;

    /**
     * Status name, for example POWERED_ON, POWERED_OFF, SUSPENDED or RESOLVED.
     */
    @JsonProperty("status")
    private String status;

    /**
     * Primitive, so an absent isDeployed reads as false.
     */
    @JsonProperty("isDeployed")
    private boolean isDeployed;

    public String getId() {
        return id;
    }

    public String getVdc() {
        return vdc;
    }

    /**
     * True when the vApp is not deployed, or its status is POWERED_OFF. A deployed vApp in any
     * other status, such as POWERED_ON or SUSPENDED, is still running.
     */
    @JsonIgnore
    public boolean isShutDown() {
        return !isDeployed || POWERED_OFF.equals(status);
    }
}
