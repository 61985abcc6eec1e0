/*
 * Response body saying whether a bucket counts as public, written as a PolicyStatus root holding
 * an IsPublic element.
 */
package com.vmware.voss.model.s3;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JacksonXmlRootElement(localName = "PolicyStatus")
public class PolicyStatus {
    /**
     * Takes the flag at construction; a null flag leaves IsPublic out of the output because of the
     * NON_NULL rule.
     */
    public PolicyStatus(Boolean isPublic) {
        this.isPublic = isPublic;
    }

    @JacksonXmlProperty(localName = "IsPublic")
    private Boolean isPublic;

    public Boolean getIsPublic() {
        return isPublic;
    }

    public void setIsPublic(Boolean aPublic) {
        isPublic = aPublic;
    }
}
