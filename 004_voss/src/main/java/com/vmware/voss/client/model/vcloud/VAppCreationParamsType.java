package com.vmware.voss.client.model.vcloud;

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Aggregates the creation parameters of a vApp.
 * <p>
 * Java class for VAppCreationParamsType complex type.
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * 
 * <pre>
 * &lt;complexType name="VAppCreationParamsType"&gt;
 *   &lt;complexContent&gt;
 *     &lt;extension base="{http://www.vmware.com/vcloud/v1.5}ParamsType"&gt;
 *       &lt;sequence&gt;
 *         &lt;element name="InstantiationParams" type="{http://www.vmware.com/vcloud/v1.5}InstantiationParamsType" minOccurs="0"/&gt;
 *       &lt;/sequence&gt;
 *       &lt;attribute name="powerOn" type="{http://www.w3.org/2001/XMLSchema}boolean" /&gt;
 *     &lt;/extension&gt;
 *   &lt;/complexContent&gt;
 * &lt;/complexType&gt;
 * </pre>
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "VAppCreationParamsType", propOrder = {"vAppParent","instantiationParams"})
public class VAppCreationParamsType extends ParamsType {

    /**
     * Instantiation parameters for the vApp.
     * 
     */
    @JacksonXmlProperty(localName = "InstantiationParams", namespace = "http://www.vmware.com/vcloud/v1.5")
    @XmlElement(name = "InstantiationParams")
    protected InstantiationParamsType instantiationParams;
    // Written as an attribute; null leaves it out of the output.
    @JacksonXmlProperty(isAttribute = true)
    protected Boolean powerOn;

    /**
     * Gets the value of the instantiationParams property.
     * 
     * @return possible object is {@link InstantiationParamsType }
     * 
     */
    public InstantiationParamsType getInstantiationParams() {
        // Null when the optional InstantiationParams element is absent.
        return instantiationParams;
    }

    /**
     * Sets the value of the instantiationParams property.
     * 
     * @param value
     *            allowed object is {@link InstantiationParamsType }
     * 
     */
    public void setInstantiationParams(InstantiationParamsType value) {
        // Passing null drops the InstantiationParams element.
        this.instantiationParams = value;
    }

    /**
     * Gets the value of the powerOn property.
     * 
     * @return possible object is {@link Boolean }
     * 
     */
    public Boolean isPowerOn() {
        // Returns a Boolean that is null when unset, so unboxing it directly can throw.
        return powerOn;
    }

    /**
     * Sets the value of the powerOn property.
     * 
     * @param value
     *            allowed object is {@link Boolean }
     * 
     */
    public void setPowerOn(Boolean value) {
        this.powerOn = value;
    }

}
