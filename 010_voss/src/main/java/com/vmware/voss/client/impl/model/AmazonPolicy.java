package com.vmware.voss.client.impl.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.util.List;

/**
 * IAM policy document. The keys are written as IAM spells them ("Version", "Statement"), whatever
 * naming strategy the mapper uses, and in a fixed order, so the same policy always serializes to
 * the same text.
 */
@JsonPropertyOrder({"Version", "Statement"})
public class AmazonPolicy {

    @JsonProperty("Version")
    private String version;

    @JsonProperty("Statement")
    private List<AmazonPolicyStatement> statement;

    public AmazonPolicy(String version) {
        this.version = version;
    }

    public void setStatement(List<AmazonPolicyStatement> statement) {
        this.statement = statement;
    }
}
