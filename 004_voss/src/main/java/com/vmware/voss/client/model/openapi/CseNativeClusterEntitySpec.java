/*
 * Reads the org VDC network name from a free-form settings map, accepting either of two keys.
 */
package com.vmware.voss.client.model.openapi;

import java.util.Map;

public class CseNativeClusterEntitySpec {

    public static final String PROP_CSE_OVDC_NETWORK = "ovdcNetwork";
    public static final String PROP_CSE_NETWORK = "network"; // new cse native runtime property for OVDC network name

    private Map<String, Object> settings;

    public Map<String, Object> getSettings() {
        return settings;
    }

    public String getOrgVdcNetwork() {
        if (settings == null) {
            return null;
        }
        // note: new field 'network'
        Object network = settings.get(PROP_CSE_OVDC_NETWORK);
        // The "network" key is consulted only when "ovdcNetwork" is absent or null. A non-String
        // value yields null, so {"ovdcNetwork": 5} returns null without trying "network".
        if (network == null) {
            network = settings.get(PROP_CSE_NETWORK);
        }
        return (network instanceof String) ? (String) network : null;
    }
}
