package com.vmware.voss.model.k8s;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.time.OffsetDateTime;
import java.util.Map;

/**
 * Metadata of a backup, restore or schedule as shown to API clients. It is copied from the
 * Kubernetes object metadata; only name and namespace are carried back when a resource is created.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class MetaData {
    String name;
    String namespace;
    Map<String, String> labels;
    Map<String, String> annotations;
    String resourceVersion;
    /**
     * Set by the cluster when the resource is created; used to order backups and restores.
     */
    OffsetDateTime creationTimestamp;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNamespace() {
        return namespace;
    }

    public void setNamespace(String namespace) {
        this.namespace = namespace;
    }

    public Map<String, String> getLabels() {
        return labels;
    }

    public void setLabels(Map<String, String> labels) {
        this.labels = labels;
    }

    public Map<String, String> getAnnotations() {
        return annotations;
    }

    public void setAnnotations(Map<String, String> annotations) {
        this.annotations = annotations;
    }

    public String getResourceVersion() {
        return resourceVersion;
    }

    public void setResourceVersion(String resourceVersion) {
        this.resourceVersion = resourceVersion;
    }

    public OffsetDateTime getCreationTimestamp() {
        return creationTimestamp;
    }

    public void setCreationTimestamp(OffsetDateTime creationTimestamp) {
        this.creationTimestamp = creationTimestamp;
    }
}
