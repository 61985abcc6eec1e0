/*
 * Maps one supported API version entry. The deprecated flag is an attribute that reads as false
 * when absent, while Version and LoginUrl are child elements.
 */
package com.vmware.voss.client.model.vcloud;

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

import javax.xml.bind.annotation.XmlType;

/**
 * One entry of the supported API versions list.
 */
@SuppressWarnings("Duplicates")
@XmlType( name = "VersionInfo")
public class VersionInfo {

    @JacksonXmlProperty (isAttribute = true)
    public boolean deprecated;

    @JacksonXmlProperty (localName = "Version")
    public String version;

    @JacksonXmlProperty (localName = "LoginUrl")
    public String loginUrl;

}
