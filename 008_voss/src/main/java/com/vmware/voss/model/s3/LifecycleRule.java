/*
 * Models one bucket lifecycle rule as read from and written to XML: an ID, a status, a filter
 * selecting objects, repeated transition and noncurrent-version transition entries, and optional
 * expiration settings for current and noncurrent versions and for incomplete multipart uploads.
 * Jackson fills it through the implicit no-argument constructor and the setters, and null members
 * are left out when it is written back.
 */
package com.vmware.voss.model.s3;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonSetter;
import com.fasterxml.jackson.annotation.Nulls;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

import java.util.List;

import javax.validation.Valid;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class LifecycleRule {

    // Unique identifier for the rule
    @JacksonXmlProperty(localName = "ID")
    private String id;

    @JacksonXmlProperty(localName = "Status")
    private String status;

    /**
     * Nulls.AS_EMPTY makes Jackson put an empty GeneralFilter here when the input gives Filter as
     * null, so readers need not null-check that case; if the element is absent altogether the
     * setter is not called and the field stays null.
     */
    @JsonSetter(nulls = Nulls.AS_EMPTY)
    @JacksonXmlProperty(localName = "Filter")
    private GeneralFilter filter;

    /**
     * With wrapping off, each Transition element sits directly inside the rule with no enclosing
     * list element; if none appear the list stays null rather than empty. The same holds for
     * NoncurrentVersionTransition below.
     */
    @JacksonXmlProperty(localName = "Transition")
    @JacksonXmlElementWrapper(useWrapping = false)
    private List<Transition> transitions;

    @JacksonXmlProperty(localName = "NoncurrentVersionTransition")
    @JacksonXmlElementWrapper(useWrapping = false)
    private List<NoncurrentVersionTransition> noncurrentVersionTransitions;

    @JacksonXmlProperty(localName = "NoncurrentVersionExpiration")
    @Valid
    private NoncurrentVersionExpiration noncurrentVersionExpiration;

    // Specifies a lifecycle rule that aborts incomplete multipart uploads to an amazon S3 bucket.
    @JacksonXmlProperty(localName = "AbortIncompleteMultipartUpload")
    @Valid
    private AbortIncompleteMultipartUpload abortIncompleteMultipartUpload;

    // Indicates the lifetime of the objects that are subject to the rule
    @JacksonXmlProperty(localName = "Expiration")
    private Expiration expiration;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public GeneralFilter getFilter() {
        return filter;
    }

    public void setFilter(GeneralFilter filter) {
        this.filter = filter;
    }

    public List<Transition> getTransitions() {
        return transitions;
    }

    public void setTransitions(List<Transition> transitions) {
        this.transitions = transitions;
    }

    public List<NoncurrentVersionTransition> getNoncurrentVersionTransitions() {
        return noncurrentVersionTransitions;
    }

    public void setNoncurrentVersionTransitions(List<NoncurrentVersionTransition> noncurrentVersionTransitions) {
        this.noncurrentVersionTransitions = noncurrentVersionTransitions;
    }

    public NoncurrentVersionExpiration getNoncurrentVersionExpiration() {
        return noncurrentVersionExpiration;
    }

    public void setNoncurrentVersionExpiration(NoncurrentVersionExpiration noncurrentVersionExpiration) {
        this.noncurrentVersionExpiration = noncurrentVersionExpiration;
    }

    public AbortIncompleteMultipartUpload getAbortIncompleteMultipartUpload() {
        return abortIncompleteMultipartUpload;
    }

    public void setAbortIncompleteMultipartUpload(AbortIncompleteMultipartUpload abortIncompleteMultipartUpload) {
        this.abortIncompleteMultipartUpload = abortIncompleteMultipartUpload;
    }

    public Expiration getExpiration() {
        return expiration;
    }

    public void setExpiration(Expiration expiration) {
        this.expiration = expiration;
    }
}
