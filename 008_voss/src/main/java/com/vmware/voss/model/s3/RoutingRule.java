/*
 * One website routing rule: an optional condition plus a redirect that bean validation requires,
 * reporting E_FIELD_MANDATORY.
 */
package com.vmware.voss.model.s3;

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

import javax.validation.constraints.NotNull;

public class RoutingRule {
    /**
     * May stay null; only the redirect is checked for presence.
     */
    @JacksonXmlProperty(localName = "Condition")
    private Condition condition;

    @NotNull(message = "E_FIELD_MANDATORY")
    @JacksonXmlProperty(localName = "Redirect")
    private GeneralRedirect redirect;

    public Condition getCondition() {
        return condition;
    }

    public void setCondition(Condition condition) {
        this.condition = condition;
    }


    public GeneralRedirect getRedirect() {
        return redirect;
    }

    public void setRedirect(GeneralRedirect redirect) {
        this.redirect = redirect;
    }
}
