package com.vmware.voss.client.model.vcloud;

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * Represents a list of group references.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "GroupReferences", propOrder = { "groups" })
public class GroupReferencesType
{
    // The field is public and can be set to null directly. getGroups then recovers by creating an
    // empty list. Entries are unwrapped GroupReference elements.
    @JacksonXmlProperty(localName = "GroupReference", namespace = "http://www.vmware.com/vcloud/v1.5")
    @JacksonXmlElementWrapper(useWrapping = false)
    public List<ReferenceType> groups;

    /**
     * Gets the value of the groups property.
     *
     * @return the live list of group references, never null
     */
    public List<ReferenceType> getGroups()
    {
        if (groups == null)
        {
            groups = new ArrayList<ReferenceType>();
        }
        return this.groups;
    }
}
