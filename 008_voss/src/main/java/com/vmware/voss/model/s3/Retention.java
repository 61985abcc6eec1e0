/*
 * Retention setting holding a mode and a retain-until date, serialized under a Retention root with
 * null fields left out.
 */
package com.vmware.voss.model.s3;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;

import java.util.Date;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JacksonXmlRootElement(localName = "Retention")
public class Retention {

    @JacksonXmlProperty(localName = "Mode")
    private String mode;

    /**
     * The date is written as a string in this pattern, with three millisecond digits followed by a
     * literal Z character.
     */
    @JacksonXmlProperty(localName = "RetainUntilDate")
    @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
    private Date retainUntilDate;

    public String getMode() {
        return mode;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }

    /**
     * The with methods set a field and return this, so calls chain, e.g. new
     * Retention().withMode(m).withRetainUntilDate(d).
     */
    public Retention withMode(String mode) {
        setMode(mode);
        return this;
    }

    public Date getRetainUntilDate() {
        return retainUntilDate;
    }

    public void setRetainUntilDate(Date retainUntilDate) {
        this.retainUntilDate = retainUntilDate;
    }

    public Retention withRetainUntilDate(Date retainUntilDate) {
        setRetainUntilDate(retainUntilDate);
        return this;
    }
}
