/*
 * Wraps the single ResultContent element of a task as a string, bound by Jackson in the vcloud
 * v1.5 namespace. The type, the field and both accessors carry the same Supported 13.0 mark.
 */
package com.vmware.voss.client.model.vcloud;

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;
import com.vmware.voss.client.model.Supported;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * Holds the result content of a task.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ResultType", propOrder = { "resultContent" })
@Supported(addedIn="13.0")
public class ResultType {
    // The string is kept exactly as given, and stays null when the element is absent.
    @Supported(addedIn = "13.0")
    @JacksonXmlProperty(localName = "ResultContent", namespace = "http://www.vmware.com/vcloud/v1.5")
    protected String resultContent;

    /**
     * The result for a Task can be an entity URI.
     */
    @Supported(addedIn = "13.0")
    public String getResultContent() {
        return resultContent;
    }

    @Supported(addedIn = "13.0")
    public void setResultContent(String value) {
        this.resultContent = value;
    }

}
