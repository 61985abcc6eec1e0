package com.vmware.voss.model.s3;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

/**
 * Byte range of the object to scan. Both ends are boxed and optional, so an open range keeps the
 * missing end null.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ScanRange {

    @JacksonXmlProperty(localName = "Start")
    private Long start;

    @JacksonXmlProperty(localName = "End")
    private Long end;

    public Long getStart() {
        return start;
    }

    public void setStart(Long start) {
        this.start = start;
    }

    public Long getEnd() {
        return end;
    }

    public void setEnd(Long end) {
        this.end = end;
    }
}
