/*
 * Pairs one grantee with one permission as an ACL entry, written as Grantee then Permission.
 */
package com.vmware.voss.model.s3;

import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

/**
 * One Grant of an access control list: who is granted, and which permission.
 */
@JsonPropertyOrder({ "grantee", "permission" })
public class Grant {

    @JacksonXmlProperty(localName = "Grantee")
    private Grantee grantee;

    @JacksonXmlProperty(localName = "Permission")
    private Permission permission;

    // Lets Jackson create a grant from an ACL body and fill it through the setters.
    public Grant() {
    }

    // Builds a grant in code; neither argument is checked, so a null is stored as given.
    public Grant(Grantee grantee, Permission permission) {
        this.grantee = grantee;
        this.permission = permission;
    }

    public Grantee getGrantee() {
        return grantee;
    }

    public void setGrantee(Grantee grantee) {
        this.grantee = grantee;
    }

    public Permission getPermission() {
        return permission;
    }

    public void setPermission(Permission permission) {
        this.permission = permission;
    }
}
