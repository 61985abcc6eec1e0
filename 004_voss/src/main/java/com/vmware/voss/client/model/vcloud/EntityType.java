package com.vmware.voss.client.model.vcloud;

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * Represents the basic entity type in the vCloud Directory.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "EntityType", propOrder = { "description", "tasks" })
public class EntityType extends IdentifiableResourceType {

    // Description and Tasks go in the v1.5 namespace. The name attribute sits next to the id and
    // operationKey attributes inherited from IdentifiableResourceType.
    @JacksonXmlProperty(localName = "Description", namespace = "http://www.vmware.com/vcloud/v1.5")
    protected String description;
    // Unlike the lazily created lists elsewhere, getTasks returns this field as it is and may
    // return null. setTasks stores the caller's list itself, not a copy.
    @JacksonXmlProperty(localName = "Tasks", namespace = "http://www.vmware.com/vcloud/v1.5")
    protected List<TaskType> tasks;
    @JacksonXmlProperty(isAttribute = true)
    protected String name;

    // Subclasses such as CatalogItemType hide this constant with their own value.
    public static final String CONTENT_TYPE = "application/vnd.vmware.vcloud.entity";

    /**
     * Gets the value of the description property.
     *
     * @return possible object is {@link String }
     *
     */
    public String getDescription() {
        return description;
    }

    /**
     * Sets the value of the description property.
     *
     * @param value allowed object is {@link String }
     *
     */
    public void setDescription(String value) {
        this.description = value;
    }

    /**
     * Gets the value of the tasks property.
     *
     * @return possible object is a list of {@link TaskType }
     *
     */
    public List<TaskType> getTasks() {
        return tasks;
    }

    /**
     * Sets the value of the tasks property.
     *
     * @param value allowed object is a list of {@link TaskType }
     *
     */
    public void setTasks(List<TaskType> value) {
        this.tasks = value;
    }

    /**
     * Gets the value of the name property.
     *
     * @return possible object is {@link String }
     *
     */
    public String getName() {
        return name;
    }

    /**
     * Sets the value of the name property.
     *
     * @param value allowed object is {@link String }
     *
     */
    public void setName(String value) {
        this.name = value;
    }

}
