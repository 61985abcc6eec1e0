package com.vmware.voss.client.model.vcloud;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

/**
 * Container for all possible types of values for a Metadata value
 */
public class TypedValue {
    /**
     * Constant names must match the incoming type attribute exactly, since Jackson maps enums by
     * name. Renaming a constant breaks reading documents that use it, and an unknown name fails
     * deserialization.
     */
    public enum MetadataValueType {
        MetadataStringValue, MetadataNumberValue, MetadataDateTimeValue,
        MetadataBooleanValue
    }

    /**
     * Read and written as an attribute in the XML Schema instance namespace; in JSON the key is
     * "_type".
     */
    @JsonProperty("_type")
    @JacksonXmlProperty(isAttribute = true, namespace = "http://www.w3.org/2001/XMLSchema-instance")
    public MetadataValueType type;

    // The value is kept as its plain string form, whatever its metadata type.
    @JacksonXmlProperty(localName = "Value", namespace = "http://www.vmware.com/vcloud/v1.5")
    public String value;

    /**
     * Leaves type and value null.
     */
    public TypedValue() {

    }

    /**
     * Always sets the string type; other metadata types need setType afterwards.
     */
    public TypedValue(String value) {
        this.type = MetadataValueType.MetadataStringValue;
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public MetadataValueType getType() {
        return type;
    }

    public void setType(MetadataValueType type) {
        this.type = type;
    }
}
