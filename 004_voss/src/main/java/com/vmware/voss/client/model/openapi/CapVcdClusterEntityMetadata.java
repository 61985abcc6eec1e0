/*
 * Metadata part of the CAPVCD cluster payload, holding only the virtual data center name that
 * CapVcdCluster copies.
 */
package com.vmware.voss.client.model.openapi;

public class CapVcdClusterEntityMetadata {
    private String virtualDataCenterName;

    public String getVirtualDataCenterName() {
        return virtualDataCenterName;
    }

    public void setVirtualDataCenterName(String virtualDataCenterName) {
        this.virtualDataCenterName = virtualDataCenterName;
    }
}
