package com.vmware.voss.client.impl.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.util.List;

/**
 * One statement of an {@link AmazonPolicy}: the effect ("Allow" or "Deny") of the given actions on
 * the given resource ARNs.
 */
@JsonPropertyOrder({"Effect", "Action", "Resource"})
public class AmazonPolicyStatement {

    @JsonProperty("Effect")
    private String effect;

    @JsonProperty("Action")
    private List<String> action;

    @JsonProperty("Resource")
    private List<String> resource;

    public AmazonPolicyStatement(String effect, List<String> action, List<String> resource) {
        this.effect = effect;
        this.action = action;
        this.resource = resource;
    }
}
