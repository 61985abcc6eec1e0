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
 * Represents an asynchronous operation in a vCloud Director system.
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "TaskType", propOrder = {
    "owner",
    "error",
    "user",
    "organization",
    "progress",
    "params",
    "details",
    "result"
})
@Supported(addedIn = "1.5")
@ContentType(TaskType.CONTENT_TYPE)
@JacksonXmlRootElement(namespace = "http://www.vmware.com/vcloud/v1.5", localName = "Task")
public class TaskType
    extends EntityType {

    // Child elements here carry only Jackson annotations. Under JAXB field access the element
    // names come from the field names, so renaming a field changes the JAXB mapping. The
    // @Supported markers differ by member: Details, CancelRequested and ServiceNamespace carry
    // 5.1, Result carries 13.0, and the rest carry 1.5.
    @Supported(addedIn = "1.5")
    @JacksonXmlProperty(localName = "Owner", namespace = "http://www.vmware.com/vcloud/v1.5")
    protected ReferenceType owner;
    @Supported(addedIn = "1.5")
    @JacksonXmlProperty(localName = "Error", namespace = "http://www.vmware.com/vcloud/v1.5")
    protected ErrorType error;
    @Supported(addedIn = "1.5")
    @JacksonXmlProperty(localName = "User", namespace = "http://www.vmware.com/vcloud/v1.5")
    protected ReferenceType user;
    @Supported(addedIn = "1.5")
    @JacksonXmlProperty(localName = "Organization", namespace = "http://www.vmware.com/vcloud/v1.5")
    protected ReferenceType organization;
    // An Integer, so an absent Progress stays null and differs from 0; the percentage range is not
    // enforced here.
    @Supported(addedIn = "1.5")
    @JacksonXmlProperty(localName = "Progress", namespace = "http://www.vmware.com/vcloud/v1.5")
    protected Integer progress;
    // Typed as Object, so Jackson builds generic maps or strings from Params rather than a
    // specific class; callers must inspect the runtime type.
    @Supported(addedIn = "1.5")
    @JacksonXmlProperty(localName = "Params", namespace = "http://www.vmware.com/vcloud/v1.5")
    protected Object params;
    @Supported(addedIn = "5.1")
    @JacksonXmlProperty(localName = "Details", namespace = "http://www.vmware.com/vcloud/v1.5")
    protected String details;
    // Holds the task result; null when the document has no Result element.
    @Supported(addedIn = "13.0")
    @JacksonXmlProperty(localName = "Result", namespace = "http://www.vmware.com/vcloud/v1.5")
    protected ResultType result;
    // A Boolean, so null means the attribute was absent, not false.
    @XmlAttribute
    @Supported(addedIn = "5.1")
    @JacksonXmlProperty(isAttribute = true)
    protected Boolean cancelRequested;
    // Times are kept as unparsed strings, exactly as received. Comparing two of them as text
    // orders them correctly only if both share one format and offset.
    @XmlAttribute
    @Supported(addedIn = "1.5")
    @JacksonXmlProperty(isAttribute = true)
    protected String endTime;
    @XmlAttribute
    @Supported(addedIn = "1.5")
    @JacksonXmlProperty(isAttribute = true)
    protected String expiryTime;
    @XmlAttribute
    @Supported(addedIn = "1.5")
    @JacksonXmlProperty(isAttribute = true)
    protected String operation;
    @XmlAttribute
    @Supported(addedIn = "1.5")
    @JacksonXmlProperty(isAttribute = true)
    protected String operationName;
    @XmlAttribute
    @Supported(addedIn = "5.1")
    @JacksonXmlProperty(isAttribute = true)
    protected String serviceNamespace;
    @XmlAttribute
    @Supported(addedIn = "1.5")
    @JacksonXmlProperty(isAttribute = true)
    protected String startTime;
    // Required only for JAXB; Jackson leaves status null when the attribute is missing.
    @XmlAttribute(required = true)
    @Supported(addedIn = "1.5")
    @JacksonXmlProperty(isAttribute = true)
    protected String status;

    /**
     * A reference to the entity that owns the task.
     *
     * @return
     *     possible object is
     *     {@link ReferenceType }
     *
     */
    @Supported(addedIn = "1.5")
    public ReferenceType getOwner() {
        return owner;
    }

    /**
     * Sets the value of the owner property.
     *
     * @param value
     *     allowed object is
     *     {@link ReferenceType }
     *
     */
    @Supported(addedIn = "1.5")
    public void setOwner(ReferenceType value) {
        this.owner = value;
    }

    /**
     * Represents error information from a failed task.
     *
     * @return
     *     possible object is
     *     {@link ErrorType }
     *
     */
    @Supported(addedIn = "1.5")
    public ErrorType getError() {
        // Null when the document carries no Error element.
        return error;
    }

    /**
     * Sets the value of the error property.
     *
     * @param value
     *     allowed object is
     *     {@link ErrorType }
     *
     */
    @Supported(addedIn = "1.5")
    public void setError(ErrorType value) {
        this.error = value;
    }

    /**
     * The user or system that started this task.
     *
     * @return
     *     possible object is
     *     {@link ReferenceType }
     *
     */
    @Supported(addedIn = "1.5")
    public ReferenceType getUser() {
        return user;
    }

    /**
     * Sets the value of the user property.
     *
     * @param value
     *     allowed object is
     *     {@link ReferenceType }
     *
     */
    @Supported(addedIn = "1.5")
    public void setUser(ReferenceType value) {
        this.user = value;
    }

    /**
     * The organization to which the user belonged when this task was started.
     *
     * @return
     *     possible object is
     *     {@link ReferenceType }
     *
     */
    @Supported(addedIn = "1.5")
    public ReferenceType getOrganization() {
        return organization;
    }

    /**
     * Sets the value of the organization property.
     *
     * @param value
     *     allowed object is
     *     {@link ReferenceType }
     *
     */
    @Supported(addedIn = "1.5")
    public void setOrganization(ReferenceType value) {
        this.organization = value;
    }

    /**
     * Represents the completion percentage of the task.
     *
     * @return
     *     possible object is
     *     {@link Integer }
     *
     */
    @Supported(addedIn = "1.5")
    public Integer getProgress() {
        // May be null; unboxing it to int throws NullPointerException.
        return progress;
    }

    /**
     * Sets the value of the progress property.
     *
     * @param value
     *     allowed object is
     *     {@link Integer }
     *
     */
    @Supported(addedIn = "1.5")
    public void setProgress(Integer value) {
        this.progress = value;
    }

    /**
     * Optional parameters required to execute the task.
     *
     * @return
     *     possible object is
     *     {@link Object }
     *
     */
    @Supported(addedIn = "1.5")
    public Object getParams() {
        // Callers must cast or inspect the returned object; its runtime type depends on how the
        // Params element was read.
        return params;
    }

    /**
     * Sets the value of the params property.
     *
     * @param value
     *     allowed object is
     *     {@link Object }
     *
     */
    @Supported(addedIn = "1.5")
    public void setParams(Object value) {
        this.params = value;
    }

    /**
     * Detailed message about the task.
     *
     * @return
     *     possible object is
     *     {@link String }
     *
     */
    @Supported(addedIn = "5.1")
    public String getDetails() {
        return details;
    }

    /**
     * Sets the value of the details property.
     *
     * @param value
     *     allowed object is
     *     {@link String }
     *
     */
    @Supported(addedIn = "5.1")
    public void setDetails(String value) {
        this.details = value;
    }

    @Supported(addedIn = "13.0")
    public ResultType getResult() {
        return result;
    }

    @Supported(addedIn = "13.0")
    public void setResult(ResultType value) {
        this.result = value;
    }

    /**
     * True if we have tried to cancel this task. This does not necessarily
     * mean that cancellation happened.
     *
     *
     * @return
     *     possible object is
     *     {@link Boolean }
     *
     */
    @Supported(addedIn = "5.1")
    public Boolean isCancelRequested() {
        // May return null. Using it directly in an if or a boolean expression then throws
        // NullPointerException. JavaBeans treats an is- getter as a property only for primitive
        // boolean, so serialization relies on the annotated field.
        return cancelRequested;
    }

    /**
     * Sets the value of the cancelRequested property.
     *
     * @param value
     *     allowed object is
     *     {@link Boolean }
     *
     */
    @Supported(addedIn = "5.1")
    public void setCancelRequested(Boolean value) {
        this.cancelRequested = value;
    }

    /**
     * The end date and time when the task completed.
     *
     * @return
     *     possible object is
     *     {@link String }
     *
     */
    @Supported(addedIn = "1.5")
    public String getEndTime() {
        return endTime;
    }

    /**
     * Sets the value of the endTime property.
     *
     * @param value
     *     allowed object is
     *     {@link String }
     *
     */
    @Supported(addedIn = "1.5")
    public void setEndTime(String value) {
        this.endTime = value;
    }

    /**
     * The expiration date and time of a completed task.
     *
     * @return
     *     possible object is
     *     {@link String }
     *
     */
    @Supported(addedIn = "1.5")
    public String getExpiryTime() {
        // An unparsed string; null when the attribute is absent.
        return expiryTime;
    }

    /**
     * Sets the value of the expiryTime property.
     *
     * @param value
     *     allowed object is
     *     {@link String }
     *
     */
    @Supported(addedIn = "1.5")
    public void setExpiryTime(String value) {
        this.expiryTime = value;
    }

    /**
     * Contains a message describing the operation that the task represents.
     *
     * @return
     *     possible object is
     *     {@link String }
     *
     */
    @Supported(addedIn = "1.5")
    public String getOperation() {
        return operation;
    }

    /**
     * Sets the value of the operation property.
     *
     * @param value
     *     allowed object is
     *     {@link String }
     *
     */
    @Supported(addedIn = "1.5")
    public void setOperation(String value) {
        this.operation = value;
    }

    /**
     * Identifier of the operation that the task represents.
     *
     * @return
     *     possible object is
     *     {@link String }
     *
     */
    @Supported(addedIn = "1.5")
    public String getOperationName() {
        return operationName;
    }

    /**
     * Sets the value of the operationName property.
     *
     * @param value
     *     allowed object is
     *     {@link String }
     *
     */
    @Supported(addedIn = "1.5")
    public void setOperationName(String value) {
        this.operationName = value;
    }

    /**
     * A task has a namespace that is used to group similar tasks.
     *
     *
     * @return
     *     possible object is
     *     {@link String }
     *
     */
    @Supported(addedIn = "5.1")
    public String getServiceNamespace() {
        return serviceNamespace;
    }

    /**
     * Sets the value of the serviceNamespace property.
     *
     * @param value
     *     allowed object is
     *     {@link String }
     *
     */
    @Supported(addedIn = "5.1")
    public void setServiceNamespace(String value) {
        this.serviceNamespace = value;
    }

    /**
     * The start date and time when the task started execution.
     *
     * @return
     *     possible object is
     *     {@link String }
     *
     */
    @Supported(addedIn = "1.5")
    public String getStartTime() {
        return startTime;
    }

    /**
     * Sets the value of the startTime property.
     *
     * @param value
     *     allowed object is
     *     {@link String }
     *
     */
    @Supported(addedIn = "1.5")
    public void setStartTime(String value) {
        this.startTime = value;
    }

    /**
     * Represents the status of the task.
     *
     *
     * @return
     *     possible object is
     *     {@link String }
     *
     */
    @Supported(addedIn = "1.5")
    public String getStatus() {
        // Status is a free string, not an enum, so comparisons are plain text matches and unknown
        // values pass through.
        return status;
    }

    /**
     * Sets the value of the status property.
     *
     * @param value
     *     allowed object is
     *     {@link String }
     *
     */
    @Supported(addedIn = "1.5")
    public void setStatus(String value) {
        this.status = value;
    }

    /** The content type. */
    public static final String CONTENT_TYPE =
        "application/vnd.vmware.vcloud.task";

}
