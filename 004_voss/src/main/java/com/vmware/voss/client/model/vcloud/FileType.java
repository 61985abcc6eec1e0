package com.vmware.voss.client.model.vcloud;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.NormalizedStringAdapter;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * The FileType element contains detailed information for a file in a catalog item.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "FileType")
public class FileType extends EntityType {

    /**
     * All three fields are attributes. They are Long, so missing attributes stay null.
     */
    @XmlAttribute
    protected Long bytesTransferred;
    /**
     * When JAXB unmarshals, NormalizedStringAdapter turns tab, carriage return and line feed
     * characters in the checksum into spaces.
     */
    @XmlAttribute
    @XmlJavaTypeAdapter(NormalizedStringAdapter.class)
    protected String checksum;
    /**
     * Nothing in this class relates size to bytesTransferred.
     */
    @XmlAttribute
    protected Long size;

    /**
     * Gets the value of the bytesTransferred property.
     *
     * @return possible object is {@link Long }
     *
     */
    public Long getBytesTransferred() {
        return bytesTransferred;
    }

    /**
     * Sets the value of the bytesTransferred property.
     *
     * @param value allowed object is {@link Long }
     *
     */
    public void setBytesTransferred(Long value) {
        this.bytesTransferred = value;
    }

    /**
     * Gets the value of the checksum property.
     *
     * @return possible object is {@link String }
     *
     */
    public String getChecksum() {
        return checksum;
    }

    /**
     * Sets the value of the checksum property.
     *
     * @param value allowed object is {@link String }
     *
     */
    public void setChecksum(String value) {
        this.checksum = value;
    }

    /**
     * Gets the value of the size property.
     *
     * @return possible object is {@link Long }
     *
     */
    public Long getSize() {
        return size;
    }

    /**
     * Sets the value of the size property.
     *
     * @param value allowed object is {@link Long }
     *
     */
    public void setSize(Long value) {
        this.size = value;
    }

}
