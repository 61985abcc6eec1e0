package com.vmware.voss.client.model.vcloud;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Represents a list of running tasks.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "TasksInProgressType", propOrder = {
    "task"
})
public class TasksInProgressType
    extends VCloudExtensibleType
{

    @XmlElement(name = "Task")
    protected List<TaskType> task;

    /**
     * Gets the value of the task property.
     *
     * <p><br></br>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the task property.
     *
     * <p><br></br>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getTask().add(newItem);
     * </pre>
     *
     *
     * <p><br></br>
     * Objects of the following type(s) are allowed in the list
     * {@link TaskType }
     *
     *
     */
    public List<TaskType> getTask() {
        // Created on first access, so this getter never returns null; an empty object gains an
        // empty list here. The returned list is live, and changes to it change this object.
        if (task == null) {
            task = new ArrayList<TaskType>();
        }
        return this.task;
    }

}
