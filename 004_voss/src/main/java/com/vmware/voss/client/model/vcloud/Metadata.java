/*
 * Request body that wraps metadata entries in a Metadata root element, with each MetadataValue
 * written as a MetadataEntry element.
 */
package com.vmware.voss.client.model.vcloud;

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;
import com.vmware.voss.client.model.ContentType;
import com.vmware.voss.client.model.Supported;

import java.util.Collections;
import java.util.List;

import javax.xml.bind.annotation.XmlType;

/**
 * <pre>
 * used for adding metadata entries to an object.
 * </pre>
 */
@XmlType(name = "Metadata")
@Supported(addedIn = "1.5")
@ContentType("application/vnd.vmware.vcloud.metadata")
@JacksonXmlRootElement(
                localName = "Metadata",
                namespace = "http://www.vmware.com/vcloud/v1.5")
public class Metadata {
    /**
     * Wrapping is off, so entries sit directly under Metadata as repeated elements.
     */
    @JacksonXmlProperty(localName = "MetadataEntry", namespace = "http://www.vmware.com/vcloud/v1.5")
    @JacksonXmlElementWrapper(useWrapping = false)
    public List<MetadataValue> metadataEntryList;

    /**
     * Leaves metadataEntryList null.
     */
    public Metadata() {};

    /**
     * Holds exactly one entry in an immutable singleton list, so adding to metadataEntryList
     * afterwards throws UnsupportedOperationException.
     */
    public Metadata(MetadataValue singleMetaValue) {
        this.metadataEntryList = Collections.singletonList(singleMetaValue);
    }
}
