package com.vmware.voss.client.model.vcloud;

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * A reference to a vCD entity such as a role, user, organization or storage profile. All four
 * values are attributes; NON_EMPTY (from VCloudExtensibleType) leaves unset ones out of requests.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ReferenceType")
public class ReferenceType extends VCloudExtensibleType {

    /**
     * The URI of the referenced entity.
     */
    @JacksonXmlProperty(isAttribute = true)
    public String href;

    /**
     * The id of the referenced entity, usually a URN. It may be absent, in which case callers fall
     * back to the id at the end of href.
     */
    @JacksonXmlProperty(isAttribute = true)
    public String id;

    /**
     * The MIME type of the referenced entity.
     */
    @JacksonXmlProperty(isAttribute = true)
    public String type;

    /**
     * The name of the referenced entity.
     */
    @JacksonXmlProperty(isAttribute = true)
    public String name;

}
