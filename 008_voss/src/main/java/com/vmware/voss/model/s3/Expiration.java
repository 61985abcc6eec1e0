package com.vmware.voss.model.s3;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

/**
 * Lifetime of the objects a lifecycle rule applies to. Null fields are omitted from output.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Expiration {

    /**
     * Kept as text in the "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'" form that the lifecycle converter parses
     * and formats.
     */
    @JacksonXmlProperty(localName = "Date")
    private String date;

    /**
     * Boxed, so a rule without a Days element can be told apart from 0.
     */
    @JacksonXmlProperty(localName = "Days")
    private Integer days;

    /**
     * A primitive, so it reads false when the element is absent. False is not written, since S3
     * allows the element only without Days and Date.
     */
    @JsonInclude(JsonInclude.Include.NON_DEFAULT)
    @JacksonXmlProperty(localName = "ExpiredObjectDeleteMarker")
    private boolean expiredObjectDeleteMarker;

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

    public boolean isExpiredObjectDeleteMarker() {
        return expiredObjectDeleteMarker;
    }

    public void setExpiredObjectDeleteMarker(boolean expiredObjectDeleteMarker) {
        this.expiredObjectDeleteMarker = expiredObjectDeleteMarker;
    }
}
