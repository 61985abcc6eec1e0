package com.vmware.voss.client.model.vcloud;

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * Base type of an OVF section.
 *
 *
 * <pre>
 * &lt;complexType name="Section_Type">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element ref="{http://schemas.dmtf.org/ovf/envelope/1}Info"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Section_Type", propOrder = {
    "info"
})
public abstract class SectionType {

    // Info lives in the OVF envelope namespace, not the vCloud one, matching the schema above; the
    // schema lists it, but the field stays null when the element is absent.
    @JacksonXmlProperty(localName = "Info", namespace = "http://schemas.dmtf.org/ovf/envelope/1")
    protected MsgType info;

    /**
     * Gets the value of the info property.
     *
     * @return
     *     possible object is
     *     {@link MsgType }
     *
     */
    public MsgType getInfo() {
        return info;
    }

    /**
     * Sets the value of the info property.
     *
     * @param value
     *     allowed object is
     *     {@link MsgType }
     *
     */
    public void setInfo(MsgType value) {
        this.info = value;
    }

}
