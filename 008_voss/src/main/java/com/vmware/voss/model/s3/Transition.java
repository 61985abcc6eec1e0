package com.vmware.voss.model.s3;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

/**
 * One lifecycle transition. Null fields are omitted from output.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Transition {

    /**
     * Kept as text in the "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'" form that the lifecycle converter parses
     * and formats.
     */
    @JacksonXmlProperty(localName = "Date")
    private String date;

    /**
     * Null when the element is absent, so a transition set by date is written without Days.
     */
    @JacksonXmlProperty(localName = "Days")
    private Integer days;

    @JacksonXmlProperty(localName = "StorageClass")
    private String storageClass;

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public Integer getDays() {
        return days;
    }

    public void setDays(Integer days) {
        this.days = days;
    }

    public String getStorageClass() {
        return storageClass;
    }

    public void setStorageClass(String storageClass) {
        this.storageClass = storageClass;
    }
}
