/*
 * Reports the outcome of validating a region endpoint: the endpoint, its key algorithm, public key
 * and signature, any error messages, and region details flattened into the same JSON object.
 * Success is judged only by whether errors were recorded.
 */
package com.vmware.voss.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonUnwrapped;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class RegionEndpointValidationResponse {

    Boolean pass;
    String endpoint;
    String keyAlgorithm;
    String publicKey;
    String signature;
    /**
     * Starts empty, so a fresh response reports pass as true until a message is added or a
     * non-empty list is supplied.
     */
    List<String> errorMessages = new ArrayList<>();

    /**
     * JsonUnwrapped writes the RegionInfo properties at the top level of this object instead of
     * nesting them under a regionInfo key.
     */
    @JsonUnwrapped
    RegionInfo regionInfo;

    /**
     * Computed from errorMessages rather than the stored field: true when the list is null or
     * empty, false once it holds an entry. JsonProperty keeps it in the output, and since it is
     * never null, NON_NULL never drops it.
     */
    @JsonProperty
    public Boolean getPass() {
        return CollectionUtils.isEmpty(this.errorMessages);
    }

    public RegionEndpointValidationResponse withPass(Boolean pass) {
        this.pass = pass;
        return this;
    }

    public String getEndpoint() {
        return endpoint;
    }

    public RegionEndpointValidationResponse withEndpoint(String endpoint) {
        this.endpoint = endpoint;
        return this;
    }

    public String getKeyAlgorithm() {
        return keyAlgorithm;
    }

    public RegionEndpointValidationResponse withKeyAlgorithm(String publicKeyAlgo) {
        this.keyAlgorithm = publicKeyAlgo;
        return this;
    }

    public String getPublicKey() {
        return publicKey;
    }

    public RegionEndpointValidationResponse withPublicKey(String publicKey) {
        this.publicKey = publicKey;
        return this;
    }

    public String getSignature() {
        return signature;
    }

    public RegionEndpointValidationResponse withSignature(String signature) {
        this.signature = signature;
        return this;
    }

    public List<String> getErrorMessages() {
        return errorMessages;
    }

    public RegionEndpointValidationResponse withErrorMessages(List<String> errorMessages) {
        this.errorMessages = errorMessages;
        return this;
    }

    public RegionInfo getRegionInfo() {
        return regionInfo;
    }

    public RegionEndpointValidationResponse withRegionInfo(RegionInfo regionInfo) {
        this.regionInfo = regionInfo;
        return this;
    }
}
