package com.vmware.voss.k8s.data.model.error;

import io.kubernetes.client.openapi.models.V1ContainerState;

/**
 * A watched pod has a container that is waiting or terminated with a non-zero exit code. Carries
 * the pod name and that container's state.
 */
public class PodStatusException extends RuntimeException {
    private final String name;
    private final transient V1ContainerState status;

    public PodStatusException(final String name, final V1ContainerState status, final String message) {
        super(message);
        this.name = name;
        this.status = status;
    }

    /**
     * Name of the pod.
     */
    public String getName() {
        return name;
    }

    /**
     * State of the failing container.
     */
    public V1ContainerState getStatus() {
        return status;
    }
}
