/*
 * A notification configuration that targets a function, adding the CloudFunction string to the
 * inherited settings. When a validator runs, a missing CloudFunction fails with E_FIELD_MANDATORY,
 * and null fields are dropped on output.
 */
package com.vmware.voss.model.s3;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

import javax.validation.constraints.NotNull;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class LambdaFunctionConfiguration extends NotificationConfiguration {

    @JacksonXmlProperty(localName = "CloudFunction")
    @NotNull(message = "E_FIELD_MANDATORY")
    private String cloudFunction;

    public String getCloudFunction() {
        return cloudFunction;
    }

    public void setCloudFunction(String cloudFunction) {
        this.cloudFunction = cloudFunction;
    }
}
