package com.vmware.voss.client.model.vcloud;

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * Represents the list of files in the vCloud Directory.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "FilesListType", propOrder = { "file" })
public class FilesListType extends VCloudExtensibleType {

    // Each file is written as a repeated File element with no wrapper. The field starts as an
    // empty LinkedList, so getFile returns that list unless the field has been set to null.
    @JacksonXmlProperty(localName = "File")
    @JacksonXmlElementWrapper(useWrapping = false)
    protected List<FileType> files = new LinkedList<FileType>();

    /**
     * Gets the value of the file property. <p> This accessor method returns a reference to the live list, not a snapshot. Therefore any modification you make to the returned list will be present
     * inside the JAXB object. This is why there is not a <CODE>set</CODE> method for the file property. <p> For example, to add a new item, do as follows: <pre>
     * getFile().add(newItem); </pre>
     *
     * <p>
     * Objects of the following type(s) are allowed in the list {@link FileType }
     *
     *
     */
    public List<FileType> getFile() {
        // Reached only after the field has become null. The replacement is an ArrayList, so the
        // list class depends on which path created it.
        if (files == null) {
            files = new ArrayList<FileType>();
        }
        return this.files;
    }

}
