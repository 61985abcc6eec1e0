package com.vmware.voss.client.model.vcloud;

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;
import com.vmware.voss.client.model.ContentType;
import com.vmware.voss.client.model.Supported;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * VMS v1.5 Media Type
 * 
 * <p>
 * Java class for MediaType complex type.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="MediaType">
 *   &lt;complexContent>
 *     &lt;extension base="{http://www.vmware.com/vcloud/v1.5}EntityType">
 *       &lt;sequence>
 *         &lt;element ref="{http://www.vmware.com/vcloud/v1.5}Owner" minOccurs="0"/>
 *         &lt;element ref="{http://www.vmware.com/vcloud/v1.5}VdcStorageProfile" minOccurs="0"/>
 *       &lt;/sequence>
 *       &lt;attribute name="imageType" use="required" type="{http://www.vmware.com/vcloud/v1.5}IsoMediaType" />
 *       &lt;attribute name="size" use="required" type="{http://www.w3.org/2001/XMLSchema}long" />
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * @see #setImageType
 * @see #setSize
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "MediaType", propOrder = {
    "owner",
    "vdcStorageProfile"
})
@Supported(addedIn = "1.5")
@ContentType("application/vnd.vmware.vcloud.media")
@JacksonXmlRootElement(
                localName = "Media",
                namespace = "http://www.vmware.com/vcloud/v1.5")
public class MediaType {

    // A schema-required attribute of the Media element. Nothing here checks that it is set.
    @XmlAttribute(required = true)
    @Supported(addedIn = "1.5")
    @JacksonXmlProperty(isAttribute = true)
    protected String imageType;
    // A primitive long, so an unset size is 0 rather than absent. It holds the size at creation in
    // bytes.
    @XmlAttribute(required = true)
    @Supported(addedIn = "1.5")
    @JacksonXmlProperty(isAttribute = true)
    protected long size;

    // Written as the name attribute of the Media element.
    @JacksonXmlProperty(isAttribute = true)
    protected String name;

    // The Files child element in the vCloud v1.5 namespace. This field is the only one that
    // MediaRequestType lacks.
    @JacksonXmlProperty(localName = "Files", namespace = "http://www.vmware.com/vcloud/v1.5")
    protected FilesListType files;

    /**
     * The type of media represented by the Media entity
     * 
     */
    @Supported(addedIn = "1.5")
    public String getImageType() {
        return imageType;
    }

    /**
     * Sets the value of the imageType property.
     * 
     */
    @Supported(addedIn = "1.5")
    public void setImageType(String value) {
        this.imageType = value;
    }

    /**
     * The original size of the Media entity at the time of creation in bytes.
     * 
     */
    @Supported(addedIn = "1.5")
    public long getSize() {
        return size;
    }

    /**
     * Sets the value of the size property.
     * 
     */
    @Supported(addedIn = "1.5")
    public void setSize(long value) {
        this.size = value;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public FilesListType getFiles() {
        return files;
    }

    public void setFiles(FilesListType files) {
        this.files = files;
    }

    //////////////////////////////////////////////////
    // Constants
    //////////////////////////////////////////////////

    public static final String CONTENT_TYPE
        = "application/vnd.vmware.vcloud.media";
}
