/*
 * Holds the read-only flag, name and id of a role, each bound by Jackson as an XML attribute named
 * after its public field.
 */
package com.vmware.voss.client.model.vcloud;

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

/**
 * System Definition of a Role.
 *
 */
public class RoleRecord {
    @JacksonXmlProperty(isAttribute = true)
    public boolean isReadOnly;
    @JacksonXmlProperty(isAttribute = true)
    public String name;
    @JacksonXmlProperty(isAttribute = true)
    public String id;

}
