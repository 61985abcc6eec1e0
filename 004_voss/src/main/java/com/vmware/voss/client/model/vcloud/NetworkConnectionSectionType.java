package com.vmware.voss.client.model.vcloud;

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Specifies the configuration of the virtual networks to which the virtual
 * machine is connected. * The label for the Info element is "Network Configuration".
 * 
 * <p>
 * Java class for NetworkConnectionSectionType complex type.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="NetworkConnectionSectionType">
 *   &lt;complexContent>
 *     &lt;extension base="{http://www.vmware.com/vcloud/v1.5}SectionType">
 *       &lt;sequence>
 *         &lt;element name="PrimaryNetworkConnectionIndex" type="{http://www.w3.org/2001/XMLSchema}int" minOccurs="0"/>
 *         &lt;element ref="{http://www.vmware.com/vcloud/v1.5}NetworkConnection" maxOccurs="unbounded"/>
 *         &lt;element ref="{http://www.vmware.com/vcloud/v1.5}Link" minOccurs="0"/>
 *         &lt;any/>
 *       &lt;/sequence>
 *       &lt;attribute name="href" type="{http://www.w3.org/2001/XMLSchema}anyURI" />
 *       &lt;attribute name="type" type="{http://www.w3.org/2001/XMLSchema}string" />
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * @see #setPrimaryNetworkConnectionIndex
 * @see #setNetworkConnection
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "NetworkConnectionSectionType", propOrder = {
    "primaryNetworkConnectionIndex",
    "networkConnection",
    "link",
    "any"
})
public class NetworkConnectionSectionType
    extends SectionType {
    // An Integer rather than an int, so that null can stand for the absent element. The getter
    // comment allows that when the connection list is empty. The index is zero-based.
    @XmlElement(name = "PrimaryNetworkConnectionIndex")
    @JacksonXmlProperty(localName = "PrimaryNetworkConnectionIndex",
                        namespace = "http://www.vmware.com/vcloud/v1.5")
    protected Integer primaryNetworkConnectionIndex;
    // One NetworkConnection child element per connection in the vCloud v1.5 namespace, with no
    // wrapper.
    @JacksonXmlElementWrapper(useWrapping = false)
    @JacksonXmlProperty(localName = "NetworkConnection",
                        namespace = "http://www.vmware.com/vcloud/v1.5")
    @XmlElement(name = "NetworkConnection")
    protected List<NetworkConnectionType> networkConnection;
    // href and type are attributes of the section element, not child elements.
    @XmlAttribute
    @JacksonXmlProperty(isAttribute = true)
    protected String href;
    @XmlAttribute
    @JacksonXmlProperty(isAttribute = true)
    protected String type;

    /**
     * The zero-based index into the NetworkConnection element list. The NIC with this NetworkConnection element is the
     * primary NIC for the virtual machine. This element may be missing if the NetworkConnection element list is empty.
     * 
     * @return possible object is {@link Integer }
     * 
     */
    public Integer getPrimaryNetworkConnectionIndex() {
        return primaryNetworkConnectionIndex;
    }

    /**
     * Sets the value of the primaryNetworkConnectionIndex property.
     * 
     * @param value allowed object is {@link Integer }
     * 
     */
    public void setPrimaryNetworkConnectionIndex(Integer value) {
        this.primaryNetworkConnectionIndex = value;
    }

    /**
     * Gets the value of the networkConnection property.
     *
     */
    public List<NetworkConnectionType> getNetworkConnection() {
        return networkConnection;
    }

    /**
     * Sets the value of the networkConnection property.
     *
     */
    public void setNetworkConnection(List<NetworkConnectionType> networkConnection) {
        this.networkConnection = networkConnection;
    }


    /**
     * Gets the value of the href property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getHref() {
        return href;
    }

    /**
     * Sets the value of the href property.
     * 
     * @param value allowed object is {@link String }
     * 
     */
    public void setHref(String value) {
        this.href = value;
    }

    /**
     * Gets the value of the type property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getType() {
        return type;
    }

    /**
     * Sets the value of the type property.
     * 
     * @param value allowed object is {@link String }
     * 
     */
    public void setType(String value) {
        this.type = value;
    }

    //////////////////////////////////////////////////
    // Constants
    //////////////////////////////////////////////////

    public final static String CONTENT_TYPE = "application/vnd.vmware.vcloud."
        + "networkConnectionSection";
}
