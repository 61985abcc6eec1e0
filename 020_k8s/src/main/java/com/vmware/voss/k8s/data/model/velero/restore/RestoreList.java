/*
 * Wraps a list of Restore objects as a KubernetesListObject with a fixed kind and apiVersion.
 * Items have a setter but the list metadata does not, so metadata can only be set through the
 * field itself.
 */
package com.vmware.voss.k8s.data.model.velero.restore;

import io.kubernetes.client.common.KubernetesListObject;
import io.kubernetes.client.openapi.models.V1ListMeta;

import java.util.List;

public class RestoreList  implements KubernetesListObject {
    String apiVersion = "velero.io/v1";
    V1ListMeta metadata;
    String kind = "RestoreList";

    public V1ListMeta getMetadata() {
        return metadata;
    }

    private List<Restore> items;

    public List<Restore> getItems() {
        return items;
    }

    @Override
    public String getApiVersion() {
        return this.apiVersion;
    }

    @Override
    public String getKind() {
        return this.kind;
    }

    public void setItems(List<Restore> items) {
        this.items = items;
    }
}
