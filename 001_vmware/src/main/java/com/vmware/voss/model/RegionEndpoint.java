/*
 * Describes a region's endpoint along with its state, its last update and connection times, the
 * key algorithm, public key and signature, and a vcdEndpoint value. Each with-method mutates and
 * returns the same instance for chaining, and JSON output skips null fields.
 */
package com.vmware.voss.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.vmware.voss.util.DateTimeHelper;

import java.util.Date;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class RegionEndpoint {
    String endpoint;
    String region;
    RegionState state;

    Date lastUpdate;
    Date lastConnected;

    String keyAlgorithm;  // algorithm to generate the public key + signature
    String publicKey;
    String signature;

    // whether the endpoint is connected
    boolean connected = true;

    String vcdEndpoint;

    public boolean isConnected() {
        return connected;
    }

    public RegionEndpoint withConnected(boolean connected) {
        this.connected = connected;
        return this;
    }

    public String getEndpoint() {
        return endpoint;
    }

    public RegionEndpoint withEndpoint(String endpoint) {
        this.endpoint = endpoint;
        return this;
    }

    public Date getLastConnected() {
        return lastConnected;
    }

    /**
     * Stores the given time in lastConnected and touches no other field.
     */
    public RegionEndpoint withLastConnected(Date lastHeartbeat) {
        this.lastConnected = lastHeartbeat;
        return this;
    }

    public String getKeyAlgorithm() {
        return keyAlgorithm;
    }

    public RegionEndpoint withKeyAlgorithm(String publicKeyAlgo) {
        this.keyAlgorithm = publicKeyAlgo;
        return this;
    }

    public String getRegion() {
        return region;
    }

    public RegionEndpoint withRegion(String region) {
        this.region = region;
        return this;
    }

    public RegionState getState() {
        return state;
    }

    /**
     * Changing the state does not update lastUpdate; that time has to be set separately with
     * withLastUpdate.
     */
    public RegionEndpoint withState(RegionState state) {
        this.state = state;
        return this;
    }

    public Date getLastUpdate() {
        return lastUpdate;
    }

    public RegionEndpoint withLastUpdate(Date lastUpdate) {
        this.lastUpdate = lastUpdate;
        return this;
    }

    public String getPublicKey() {
        return publicKey;
    }

    public RegionEndpoint withPublicKey(String publicKey) {
        this.publicKey = publicKey;
        return this;
    }

    public String getSignature() {
        return signature;
    }

    public RegionEndpoint withSignature(String signature) {
        this.signature = signature;
        return this;
    }

    public String getVcdEndpoint() {
        return vcdEndpoint;
    }

    public RegionEndpoint withVcdEndpoint(String vcdEndpoint) {
        this.vcdEndpoint = vcdEndpoint;
        return this;
    }

    /**
     * Leaves out keyAlgorithm, publicKey and signature. Both dates are rendered through
     * DateTimeHelper's ISO 8601 formatter rather than Date's default text.
     */
    @Override
    public String toString() {
        return "RegionEndpoint{" +
                "endpoint='" + endpoint + '\'' +
                ", region='" + region + '\'' +
                ", state=" + state +
                ", lastUpdate=" + DateTimeHelper.formatByISO8601(lastUpdate) +
                ", connected=" + connected +
                ", lastConnected=" + DateTimeHelper.formatByISO8601(lastConnected) +
                ", vcdEndpoint='" + vcdEndpoint + '\'' +
                '}';
    }
}
