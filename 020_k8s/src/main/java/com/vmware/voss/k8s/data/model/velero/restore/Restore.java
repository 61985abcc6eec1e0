/*
 * Models a Velero Restore resource as a KubernetesObject with a fixed kind and apiVersion, plus
 * metadata, spec and status. Each with-method sets one field and returns the same instance, so a
 * restore can be built in one chained expression such as new
 * Restore().withMetadata(meta).withSpec(spec). toString builds a one-line summary from the name
 * and selected spec settings.
 */
package com.vmware.voss.k8s.data.model.velero.restore;

import io.kubernetes.client.common.KubernetesObject;
import io.kubernetes.client.openapi.models.V1ObjectMeta;

public class Restore implements KubernetesObject{
    String kind = "Restore";
    String apiVersion = "velero.io/v1";

    V1ObjectMeta metadata;
    RestoreSpec spec;
    RestoreStatus status;

    @Override
    public V1ObjectMeta getMetadata() {
        return metadata;
    }

    @Override
    public String getApiVersion() {
        return apiVersion;
    }


    @Override
    public String getKind() {
        return kind;
    }


    /**
     * Metadata has no plain setter, so this is the only method here that assigns it.
     */
    public Restore withMetadata(V1ObjectMeta metadata) {
        this.metadata = metadata;
        return this;
    }

    public RestoreSpec getSpec() {
        return spec;
    }

    public void setSpec(RestoreSpec spec) {
        this.spec = spec;
    }

    public Restore withSpec(RestoreSpec spec) {
        this.spec = spec;
        return this;
    }

    public RestoreStatus getStatus() {
        return status;
    }

    public void setStatus(RestoreStatus status) {
        this.status = status;
    }

    public Restore withStatus(RestoreStatus status) {
        this.status = status;
        return this;
    }

    /**
     * A section is skipped when its part is null, so a restore with neither metadata nor spec
     * prints an empty string. Null values inside a present part print as the text null.
     */
    @Override
    public String toString() {
        StringBuilder sb=new StringBuilder();
        if(metadata!=null){
            sb.append("Name:").append(metadata.getName()).append("; ");
        }
        if(spec!=null) {
            sb.append("FromBackupName:").append(spec.getBackupName())
                    .append("; ExistingResourcePolicy:").append(spec.getExistingResourcePolicy())
                    .append("; IncludedClusterResources:").append(spec.getIncludeClusterResources())
                    .append("; AllowPartiallyFailed:").append(spec.getAllowPartiallyFailed())
                    .append("; NamespaceMapping:").append(spec.getNamespaceMapping())
                    .append("; ScheduleName:").append(spec.getScheduleName())
                    .append("; RestorePVs:").append(spec.getRestorePVs())
                    .append("; PreserveNodePorts:").append(spec.getPreserveNodePorts());
        }


        return sb.toString();
    }
}
