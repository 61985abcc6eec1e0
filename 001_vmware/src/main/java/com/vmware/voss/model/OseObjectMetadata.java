/*
 * Holds the standard headers stored with an object as a plain bean whose setters replace values
 * without any check. Because of NON_NULL, Jackson writes only the headers that were set, so an
 * unset header is left out of the JSON instead of appearing as null.
 */
package com.vmware.voss.model;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.Date;

/**
 * The standard HTTP headers stored with an object: Content-Disposition, Content-Encoding,
 * Content-Language, Content-Length, Content-Type, Cache-Control and Expires.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class OseObjectMetadata {

    private String contentDisposition;
    private String contentEncoding;
    private String contentLanguage;
    /**
     * Boxed Long rather than long, so an unknown length stays null and is omitted instead of being
     * written as a length of 0.
     */
    private Long contentLength;
    private String contentType;
    private String cacheControl;
    /**
     * Null means the object has no Expires header, and the property is then omitted.
     */
    private Date expires;

    public String getContentDisposition() {
        return contentDisposition;
    }

    public void setContentDisposition(String contentDisposition) {
        this.contentDisposition = contentDisposition;
    }

    public String getContentEncoding() {
        return contentEncoding;
    }

    public void setContentEncoding(String contentEncoding) {
        this.contentEncoding = contentEncoding;
    }

    public String getContentLanguage() {
        return contentLanguage;
    }

    public void setContentLanguage(String contentLanguage) {
        this.contentLanguage = contentLanguage;
    }

    public Long getContentLength() {
        return contentLength;
    }

    public void setContentLength(Long contentLength) {
        this.contentLength = contentLength;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public String getCacheControl() {
        return cacheControl;
    }

    public void setCacheControl(String cacheControl) {
        this.cacheControl = cacheControl;
    }

    public Date getExpires() {
        return expires;
    }

    /**
     * The given Date is stored as is, so a caller changing it afterwards changes this value too.
     */
    public void setExpires(Date expires) {
        this.expires = expires;
    }
}
