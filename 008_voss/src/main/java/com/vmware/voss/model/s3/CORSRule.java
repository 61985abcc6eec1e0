package com.vmware.voss.model.s3;

import com.amazonaws.services.s3.model.CORSRule.AllowedMethods;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;
import com.vmware.voss.data.model.BucketCorsRule;

import java.util.List;
import java.util.stream.Collectors;

/**
 * One bucket CORS rule. The lists repeat their elements directly inside the rule, with no wrapper;
 * null fields are omitted. Rules are stored in the database as {@link BucketCorsRule}.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class CORSRule {

    @JacksonXmlProperty(localName = "ID")
    private String id;

    /**
     * Read by enum constant name, so only the upper-case names GET, PUT, HEAD, POST and DELETE
     * are accepted.
     */
    @JacksonXmlElementWrapper(useWrapping = false)
    @JacksonXmlProperty(localName = "AllowedMethod")
    private List<AllowedMethods> allowedMethods;

    @JacksonXmlElementWrapper(useWrapping = false)
    @JacksonXmlProperty(localName = "AllowedOrigin")
    private List<String> allowedOrigins;

    @JacksonXmlElementWrapper(useWrapping = false)
    @JacksonXmlProperty(localName = "AllowedHeader")
    private List<String> allowedHeaders;

    /**
     * Boxed, so a rule without MaxAgeSeconds can be given the configured default.
     */
    @JacksonXmlProperty(localName = "MaxAgeSeconds")
    private Integer maxAgeSeconds;

    @JacksonXmlElementWrapper(useWrapping = false)
    @JacksonXmlProperty(localName = "ExposeHeader")
    private List<String> exposeHeaders;

    /**
     * Builds a rule from its stored form. Method names go through {@link AllowedMethods#fromValue},
     * which throws IllegalArgumentException for a name it does not know.
     */
    public static CORSRule fromPO(BucketCorsRule po) {
        CORSRule rule = new CORSRule();
        rule.setId(po.getId());
        rule.setAllowedMethods(po.getAllowedMethods() == null ? null
                : po.getAllowedMethods().stream().map(AllowedMethods::fromValue).collect(Collectors.toList()));
        rule.setAllowedOrigins(po.getAllowedOrigins());
        rule.setAllowedHeaders(po.getAllowedHeaders());
        rule.setMaxAgeSeconds(po.getMaxAgeSeconds());
        rule.setExposeHeaders(po.getExposeHeaders());
        return rule;
    }

    /**
     * Converts to the stored form, with methods kept by name such as "GET". The bucket path is
     * left for the caller to set.
     */
    public BucketCorsRule toPO() {
        BucketCorsRule po = new BucketCorsRule();
        po.setId(id);
        po.setAllowedMethods(allowedMethods == null ? null
                : allowedMethods.stream().map(AllowedMethods::toString).collect(Collectors.toList()));
        po.setAllowedOrigins(allowedOrigins);
        po.setAllowedHeaders(allowedHeaders);
        po.setMaxAgeSeconds(maxAgeSeconds);
        po.setExposeHeaders(exposeHeaders);
        return po;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public List<AllowedMethods> getAllowedMethods() {
        return allowedMethods;
    }

    public void setAllowedMethods(List<AllowedMethods> allowedMethods) {
        this.allowedMethods = allowedMethods;
    }

    public List<String> getAllowedOrigins() {
        return allowedOrigins;
    }

    public void setAllowedOrigins(List<String> allowedOrigins) {
        this.allowedOrigins = allowedOrigins;
    }

    public List<String> getAllowedHeaders() {
        return allowedHeaders;
    }

    public void setAllowedHeaders(List<String> allowedHeaders) {
        this.allowedHeaders = allowedHeaders;
    }

    public Integer getMaxAgeSeconds() {
        return maxAgeSeconds;
    }

    public void setMaxAgeSeconds(Integer maxAgeSeconds) {
        this.maxAgeSeconds = maxAgeSeconds;
    }

    public List<String> getExposeHeaders() {
        return exposeHeaders;
    }

    public void setExposeHeaders(List<String> exposeHeaders) {
        this.exposeHeaders = exposeHeaders;
    }
}
