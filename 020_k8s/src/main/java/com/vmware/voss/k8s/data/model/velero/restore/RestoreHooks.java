/*
 * Holds the list of per-resource hook specifications that a restore spec carries in its hooks
 * field.
 */
package com.vmware.voss.k8s.data.model.velero.restore;

import java.util.List;

public class RestoreHooks {
    List<RestoreResourceHookSpec> resources;

    public List<RestoreResourceHookSpec> getResources() {
        return resources;
    }

    public void setResources(List<RestoreResourceHookSpec> resources) {
        this.resources = resources;
    }
}
