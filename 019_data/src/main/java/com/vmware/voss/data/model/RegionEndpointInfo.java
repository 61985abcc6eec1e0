/*
 * JPA entity that stores one row of region_endpoint_info per endpoint string, holding the region
 * name, state, update and connect times, key algorithm, public key, signature, a connected flag
 * and a VCD endpoint URL. Setters are fluent with* methods that return this, so a caller can chain
 * them. The copy constructor carries over only some fields, and toString prints a subset that
 * leaves out the key algorithm, public key and signature.
 */
package com.vmware.voss.data.model;

import com.vmware.voss.model.RegionState;
import com.vmware.voss.util.DateTimeHelper;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Id;
import javax.persistence.Index;
import javax.persistence.Table;

@Entity
@Table(name = "region_endpoint_info", indexes = {
        @Index(columnList = "endpoint", unique = true) })
public class RegionEndpointInfo {
    // The endpoint string is the primary key, and the table also declares a unique index on the
    // same column.
    @Id
    @Column(name = "endpoint")
    private String endpoint;

    @Column(name = "region")
    private String region;

    // Stored as the enum constant name, so renaming a RegionState constant stops existing rows
    // from mapping back to it.
    @Enumerated(EnumType.STRING)
    @Column(name = "state")
    private RegionState state;

    @Column(name = "last_update")
    private Date lastUpdate; // last update time of this region endpoint

    @Column(name = "last_connected")
    private Date lastConnected; // last connected time of this region endpoint

    @Column(name = "key_algorithm")
    private String keyAlgorithm;

    // TEXT column type lets key material run past the provider's default string column length; the
    // signature column below uses the same type.
    @Column(name = "public_key", columnDefinition = "TEXT")
    private String publicKey;

    @Column(name = "signature", columnDefinition = "TEXT")
    private String signature;

    // New instances start as connected, whichever constructor builds them; the copy constructor
    // never copies this field, so a copy reads true even when the source was false.
    @Column(name = "connected")
    private boolean connected = true; // if this endpoint is connected

    @Column(name = "vcd_endpoint")
    private String vcdEndpoint; // VCD endpoint URL

    public boolean isConnected() {
        return connected;
    }

    // Fluent setter that returns this for chaining, the pattern every with* method in this class
    // follows.
    public RegionEndpointInfo withConnected(boolean connected) {
        this.connected = connected;
        return this;
    }

    public String getEndpoint() {
        return endpoint;
    }

    public RegionEndpointInfo withEndpoint(String endpoint) {
        this.endpoint = endpoint;
        return this;
    }

    public String getKeyAlgorithm() {
        return keyAlgorithm;
    }

    public Date getLastConnected() {
        return lastConnected;
    }

    public RegionEndpointInfo withLastConnected(Date lastConnected) {
        this.lastConnected = lastConnected;
        return this;
    }

    public RegionEndpointInfo() {
    }

    // Copies endpoint, region, state, lastUpdate, keyAlgorithm, publicKey and signature by plain
    // assignment, so the copy shares the same lastUpdate Date object. lastConnected and
    // vcdEndpoint stay null, and connected stays at its default of true.
    public RegionEndpointInfo(RegionEndpointInfo source) {
        endpoint = source.endpoint;
        region = source.region;
        state = source.state;
        lastUpdate = source.lastUpdate;
        keyAlgorithm = source.keyAlgorithm;
        publicKey = source.publicKey;
        signature = source.signature;
    }

    public RegionEndpointInfo withKeyAlgorithm(String keyAlgorithm) {
        this.keyAlgorithm = keyAlgorithm;
        return this;
    }

    public String getRegion() {
        return region;
    }

    public RegionEndpointInfo withRegion(String region) {
        this.region = region;
        return this;
    }

    public RegionState getState() {
        return state;
    }

    public RegionEndpointInfo withState(RegionState state) {
        this.state = state;
        return this;
    }

    public Date getLastUpdate() {
        return lastUpdate;
    }

    public RegionEndpointInfo withLastUpdate(Date lastUpdate) {
        this.lastUpdate = lastUpdate;
        return this;
    }

    public String getPublicKey() {
        return publicKey;
    }

    public RegionEndpointInfo withPublicKey(String publicKey) {
        this.publicKey = publicKey;
        return this;
    }

    public String getSignature() {
        return signature;
    }

    public RegionEndpointInfo withSignature(String signature) {
        this.signature = signature;
        return this;
    }

    public String getVcdEndpoint() {
        return vcdEndpoint;
    }

    public RegionEndpointInfo withVcdEndpoint(String vcdEndpoint) {
        this.vcdEndpoint = vcdEndpoint;
        return this;
    }

    @Override
    public String toString() {
        // Both dates go through DateTimeHelper.formatByISO8601; the key algorithm, public key and
        // signature never appear in this string.
        return "RegionEndpointInfo{" +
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
