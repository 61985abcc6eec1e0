/*
 * Builder-style holder for what MultipartUploader needs for each upload: content type and length,
 * user metadata, encryption config and per-part retry settings. Each with-method and addCustomMeta
 * returns this, so calls can be chained. The content length decides how many parts are cut, and
 * maxRetries and retryInterval go to every part's RetryExecutor.
 */
package com.vmware.voss.service.impl.upload;

import com.vmware.voss.model.s3.ObjectEncryptionConfig;

import java.util.Map;
import java.util.TreeMap;

public class UploadMeta {
    private String contentType;
    private String contentName;
    /**
     * Total bytes to transfer; with 0, no parts are created.
     */
    private long contentLength;
    private int maxRetries;
    private long retryInterval;
    /*
    Serialize them in treemap  : "x-amz-meta-keyname": "keyvalue"
     */
    private Map<String, String> customMeta;
    private ObjectEncryptionConfig objectEncryptionConfig;

    public String getContentType() {
        return contentType;
    }

    public UploadMeta withContentType(String contentType) {
        this.contentType = contentType;
        return this;
    }

    public String getContentName() {
        return contentName;
    }

    public UploadMeta withContentName(String contentName) {
        this.contentName = contentName;
        return this;
    }

    /**
     * Lazily creates an empty sorted map, so callers never get null, even after
     * withObjectMeta(null).
     */
    public Map<String, String> getCustomMeta() {
        if (customMeta == null) {
            customMeta = new TreeMap<>();
        }
        return customMeta;
    }

    /**
     * Stores the caller's map itself, not a copy, so later addCustomMeta calls write into that
     * same map.
     */
    public UploadMeta withObjectMeta(Map<String, String> objectMeta) {
        this.customMeta = objectMeta;
        return this;
    }

    public UploadMeta addCustomMeta(String k,String v){
        getCustomMeta().put(k,v);
        return this;
    }

    /**
     * For a key that is already present, the value from meta replaces the existing one.
     */
    public UploadMeta addCustomMeta(Map<String, String> meta) {
        getCustomMeta().putAll(meta);
        return this;
    }

    public ObjectEncryptionConfig getObjectEncryptionConfig() {
        return objectEncryptionConfig;
    }

    public UploadMeta withObjectEncryptionConfig(ObjectEncryptionConfig objectEncryptionConfig) {
        this.objectEncryptionConfig = objectEncryptionConfig;
        return this;
    }

    public long getContentLength() {
        return contentLength;
    }

    public UploadMeta withContentLength(long contentLength) {
        this.contentLength = contentLength;
        return this;
    }

    public int getMaxRetries() {
        return maxRetries;
    }

    public UploadMeta withMaxRetries(int maxRetries) {
        this.maxRetries = maxRetries;
        return this;
    }

    public long getRetryInterval() {
        return retryInterval;
    }

    public UploadMeta withRetryInterval(long retryInterval) {
        this.retryInterval = retryInterval;
        return this;
    }
}
