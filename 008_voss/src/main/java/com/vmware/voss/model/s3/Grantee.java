package com.vmware.voss.model.s3;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;
import com.vmware.voss.model.internal.AclBaseEntity;

/**
 * The grantee of an ACL grant: a canonical user (ID, DisplayName), a user by email address, or a
 * group by URI. The type is the xsi:type attribute S3 expects on the Grantee element (CanonicalUser,
 * AmazonCustomerByEmail or Group); null fields are left out.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Grantee extends AclBaseEntity {

    @JacksonXmlProperty(isAttribute = true, localName = "type", namespace = "http://www.w3.org/2001/XMLSchema-instance")
    private String type;

    @JacksonXmlProperty(localName = "EmailAddress")
    private String emailAddress;

    @JacksonXmlProperty(localName = "URI")
    private String uri;

    public Grantee() {
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    public void setEmailAddress(String emailAddress) {
        this.emailAddress = emailAddress;
    }

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }
}
