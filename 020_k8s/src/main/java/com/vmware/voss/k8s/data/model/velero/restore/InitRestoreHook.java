package com.vmware.voss.k8s.data.model.velero.restore;

import io.kubernetes.client.proto.V1;

import java.util.List;

/**
 * Init-container form of a restore hook. Both fields stay null until set, and nothing here checks
 * that the list is non-empty or that the timeout is positive.
 */
public class InitRestoreHook {
    //init contains restore hooks to run inside an init container.
    //list of Kubernetes init containers that will be added to
    //the target pod during resource restoration.
    List<V1.Container> initContainers;
    //timeout defines the maximum amount of time Velero should wait for
    //the hook to complete before considering the execution a failure.
    String timeout;

    public List<V1.Container> getInitContainers() {
        return initContainers;
    }

    public void setInitContainers(List<V1.Container> initContainers) {
        this.initContainers = initContainers;
    }

    public String getTimeout() {
        return timeout;
    }

    public void setTimeout(String timeout) {
        this.timeout = timeout;
    }
}
