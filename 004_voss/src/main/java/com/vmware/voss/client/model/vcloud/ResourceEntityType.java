package com.vmware.voss.client.model.vcloud;

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * Specifies an entity and attaches files to upload/download to it.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ResourceEntityType", propOrder = { "files" })
public class ResourceEntityType extends EntityType {

    // Files is given no namespace, unlike the v1.5 elements elsewhere in this package; adding one
    // changes which element name matches on read.
    @JacksonXmlProperty(localName = "Files")
    protected FilesListType files;
    // An Integer, so an absent status attribute stays null and can be told apart from 0.
    @JacksonXmlProperty(isAttribute = true)
    protected Integer status;

    /**
     * Reference to the list of the attached files.
     *
     *
     * @return
     *     possible object is
     *     {@link FilesListType }
     *
     */
    public FilesListType getFiles() {
        return files;
    }

    /**
     * Sets the value of the files property.
     *
     * @param value
     *     allowed object is
     *     {@link FilesListType }
     *
     */
    public void setFiles(FilesListType value) {
        this.files = value;
    }

    /**
     * Gets the value of the status property.
     *
     *
     * @return
     *     possible object is
     *     {@link Integer }
     *
     */
    public Integer getStatus() {
        return status;
    }

    /**
     * Sets the value of the status property.
     *
     * @param value
     *     allowed object is
     *     {@link Integer }
     *
     */
    public void setStatus(Integer value) {
        this.status = value;
    }

}
