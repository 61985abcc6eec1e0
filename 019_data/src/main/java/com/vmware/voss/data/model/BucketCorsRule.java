package com.vmware.voss.data.model;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Index;
import javax.persistence.Table;

/**
 * One CORS rule of a bucket. The id is the rule id, unique across all buckets, and the bucket
 * path ("platform/bucket") ties the rule to its bucket.
 */
@Entity
@Table(name = "bucket_cors_rule", indexes = {@Index(name = "idx_cors_bucket_path", columnList = "bucket_path")})
public class BucketCorsRule {

    // Rule ids are limited to 255 characters.
    @Id
    @Column(length = 255)
    private String id;

    @Column(name = "bucket_path")
    private String bucketPath;

    // The lists are stored as serialized values, like the other list columns of this package.
    @Column(name = "allowed_origins")
    private ArrayList<String> allowedOrigins;

    // Method names such as GET or PUT.
    @Column(name = "allowed_methods")
    private ArrayList<String> allowedMethods;

    @Column(name = "allowed_headers")
    private ArrayList<String> allowedHeaders;

    @Column(name = "expose_headers")
    private ArrayList<String> exposeHeaders;

    // Boxed, so a rule without a max age can be told apart and given the default.
    @Column(name = "max_age_seconds")
    private Integer maxAgeSeconds;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getBucketPath() {
        return bucketPath;
    }

    public void setBucketPath(String bucketPath) {
        this.bucketPath = bucketPath;
    }

    public List<String> getAllowedOrigins() {
        return allowedOrigins;
    }

    // The list setters copy the argument, and a null argument clears the value.
    public void setAllowedOrigins(List<String> allowedOrigins) {
        this.allowedOrigins = copyOf(allowedOrigins);
    }

    public List<String> getAllowedMethods() {
        return allowedMethods;
    }

    public void setAllowedMethods(List<String> allowedMethods) {
        this.allowedMethods = copyOf(allowedMethods);
    }

    public List<String> getAllowedHeaders() {
        return allowedHeaders;
    }

    public void setAllowedHeaders(List<String> allowedHeaders) {
        this.allowedHeaders = copyOf(allowedHeaders);
    }

    public List<String> getExposeHeaders() {
        return exposeHeaders;
    }

    public void setExposeHeaders(List<String> exposeHeaders) {
        this.exposeHeaders = copyOf(exposeHeaders);
    }

    public Integer getMaxAgeSeconds() {
        return maxAgeSeconds;
    }

    public void setMaxAgeSeconds(Integer maxAgeSeconds) {
        this.maxAgeSeconds = maxAgeSeconds;
    }

    private static ArrayList<String> copyOf(List<String> values) {
        return values == null ? null : new ArrayList<>(values);
    }
}
