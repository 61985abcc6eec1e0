/*
 * Holds a server-side encryption setting as either an SSE-S3 string or an SSE-KMS object, written
 * under those XML names with null fields omitted.
 */
package com.vmware.voss.model.s3;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;
import com.vmware.voss.model.SseKms;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class Encryption {

    @JacksonXmlProperty(localName = "SSE-S3")
    private String sseS3;

    @JacksonXmlProperty(localName = "SSE-KMS")
    private SseKms sseKms;

    public Encryption() {
    }

    /**
     * Each one-argument constructor sets just one of the two fields and leaves the other null, so
     * only that element is written; the setters still let both be set at once.
     */
    public Encryption(String sseS3) {
        this.sseS3 = sseS3;
    }

    public Encryption(SseKms sseKms) {
        this.sseKms = sseKms;
    }

    public String getSseS3() {
        return sseS3;
    }

    public void setSseS3(String sseS3) {
        this.sseS3 = sseS3;
    }

    public SseKms getSseKms() {
        return sseKms;
    }

    public void setSseKms(SseKms sseKms) {
        this.sseKms = sseKms;
    }
}
