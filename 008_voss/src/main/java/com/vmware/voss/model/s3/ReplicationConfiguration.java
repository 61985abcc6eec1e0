/*
 * Bucket replication settings read from and written to a ReplicationConfiguration XML root, made
 * of a role string plus a list of rules. Bean validation requires both and reports
 * E_FIELD_MANDATORY when either is missing, and null fields are omitted on output.
 */
package com.vmware.voss.model.s3;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;

import java.util.List;

import javax.validation.constraints.NotNull;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JacksonXmlRootElement(localName = "ReplicationConfiguration")
public class ReplicationConfiguration {

    @NotNull(message = "E_FIELD_MANDATORY")
    @JacksonXmlProperty(localName = "Role")
    private String role;

    /**
     * Rules appear as repeated Rule elements directly under the root, with no enclosing list
     * element; an empty list still passes the NotNull check.
     */
    @JacksonXmlElementWrapper(useWrapping = false)
    @NotNull(message = "E_FIELD_MANDATORY")
    @JacksonXmlProperty(localName = "Rule")
    private List<ReplicationRule> rule;

    public String getRole() {
        return role;
    }

    public void setRole(String role) {
        this.role = role;
    }

    public List<ReplicationRule> getRule() {
        return rule;
    }

    public void setRule(List<ReplicationRule> rule) {
        this.rule = rule;
    }

}
