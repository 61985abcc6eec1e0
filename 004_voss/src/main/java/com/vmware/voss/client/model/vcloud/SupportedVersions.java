/*
 * Holds a schema root and a list of version entries. The VersionInfo elements repeat directly
 * under the root with no wrapper, and Jackson parses the SchemaRoot text into a java.net.URI.
 */
package com.vmware.voss.client.model.vcloud;

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

import java.net.URI;
import java.util.List;

import javax.xml.bind.annotation.XmlType;

/**
 * Holds a list of API versions.
 */
@XmlType(name = "SupportedVersions")
public class SupportedVersions {
    @JacksonXmlProperty(localName = "SchemaRoot")
    public URI schemaRoot;
    @JacksonXmlProperty(localName = "VersionInfo")
    @JacksonXmlElementWrapper(useWrapping = false)
    public List< VersionInfo > versionInfoList;

}
