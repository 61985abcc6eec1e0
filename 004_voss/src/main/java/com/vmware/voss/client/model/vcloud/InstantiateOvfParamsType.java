package com.vmware.voss.client.model.vcloud;

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * Represents the parameters used to instantiate an OVF package in vCloud Directory.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "InstantiateOvfParamsType", propOrder = { "allEULAsAccepted", "removeNonStandardOvfExtensions", "networkMapping", "instantiateOvfProperty", "instantiateVmParams" })
@JacksonXmlRootElement(namespace = "http://www.vmware.com/vcloud/v1.5", localName = "InstantiateOvfParams")
public class InstantiateOvfParamsType
        extends VAppCreationParamsType
{

    // Boxed, so an unset value is null rather than false.
    @JacksonXmlProperty(localName = "AllEULAsAccepted", namespace = "http://www.vmware.com/vcloud/v1.5")
    protected Boolean allEULAsAccepted;

    // Each entry is written as a repeated InstantiateVmParams element with no wrapper.
    @JacksonXmlProperty(localName = "InstantiateVmParams", namespace = "http://www.vmware.com/vcloud/v1.5")
    @JacksonXmlElementWrapper(useWrapping = false)
    protected List<InstantiateVmParamsType> instantiateVmParams;

    // transferFormat is an attribute, and its value is not checked here.
    @JacksonXmlProperty(isAttribute = true)
    protected String transferFormat;

    // Media type for this root element. It has to match the InstantiateOvfParams root declared
    // above.
    public static final String CONTENT_TYPE = "application/vnd.vmware.vcloud.instantiateOvfParams";

    /**
     * Gets the value of the allEULAsAccepted property.
     *
     * @return possible object is {@link Boolean }
     *
     */
    public Boolean isAllEULAsAccepted() {
        return allEULAsAccepted;
    }

    /**
     * Sets the value of the allEULAsAccepted property.
     *
     * @param value allowed object is {@link Boolean }
     *
     */
    public void setAllEULAsAccepted(Boolean value) {
        this.allEULAsAccepted = value;
    }

    // May return null, since this list has no lazy creation.
    public List<InstantiateVmParamsType> getInstantiateVmParams() {
        return instantiateVmParams;
    }

    // Stores the caller's list itself, so later changes to that list show up here.
    public void setInstantiateVmParams(List<InstantiateVmParamsType> instantiateVmParams) {
        this.instantiateVmParams = instantiateVmParams;
    }

    /**
     * Gets the value of the transferFormat property.
     *
     * @return possible object is {@link String }
     *
     */
    public String getTransferFormat() {
        return transferFormat;
    }

    /**
     * Sets the value of the transferFormat property.
     *
     * @param value allowed object is {@link String }
     *
     */
    public void setTransferFormat(String value) {
        this.transferFormat = value;
    }

}
