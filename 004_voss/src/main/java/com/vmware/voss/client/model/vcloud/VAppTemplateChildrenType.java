package com.vmware.voss.client.model.vcloud;

import com.vmware.voss.client.model.Supported;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A list of vApp templates that are children of this vApp template.
 * <p>
 * Java class for VAppTemplateChildrenType complex type.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * 
 * <pre>
 * &lt;complexType name="VAppTemplateChildrenType"&gt;
 *   &lt;complexContent&gt;
 *     &lt;extension base="{http://www.vmware.com/vcloud/v1.5}VCloudExtensibleType"&gt;
 *       &lt;sequence&gt;
 *         &lt;element name="Vm" type="{http://www.vmware.com/vcloud/v1.5}VAppTemplateType" maxOccurs="unbounded" minOccurs="0"/&gt;
 *       &lt;/sequence&gt;
 *     &lt;/extension&gt;
 *   &lt;/complexContent&gt;
 * &lt;/complexType&gt;
 * </pre>
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "VAppTemplateChildrenType", propOrder = { "vm" })
@Supported(addedIn = "1.5")
public class VAppTemplateChildrenType extends VCloudExtensibleType {

    // Stays null until getVm is called or Vm elements are read.
    @XmlElement(name = "Vm")
    @Supported(addedIn = "1.5")
    protected List<VAppTemplateType> vm;

    /**
     * Gets the value of the vm property.
     *
     * <p>
     * This accessor method returns a reference to the live list, not a
     * snapshot. Therefore any modification you make to the returned list will
     * be present inside the JAXB object. This is why there is not a
     * <CODE>set</CODE> method for the vm property.
     *
     * <p>
     * For example, to add a new item, do as follows:
     * 
     * <pre>
     * getVm().add(newItem);
     * </pre>
     *
     *
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link VAppTemplateType }
     *
     * @return stable list for the vm element
     *
     */
    @Supported(addedIn = "1.5")
    public List<VAppTemplateType> getVm() {
        // Created on first access so getVm never returns null. The returned list is the field
        // itself, so additions are kept.
        if (vm == null) {
            vm = new ArrayList<>();
        }
        return this.vm;
    }
}
