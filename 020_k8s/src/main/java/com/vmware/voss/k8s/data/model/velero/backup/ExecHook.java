package com.vmware.voss.k8s.data.model.velero.backup;

import com.vmware.voss.k8s.data.model.velero.HookErrorMode;

import io.kubernetes.client.proto.Meta;

/**
 * Exec hook.
 */
public class ExecHook {
    private String container;

    private String[] command;

    private HookErrorMode onError;

    /**
     * Typed as the protobuf Meta.Duration from the Kubernetes client, not java.time.Duration; null
     * when no timeout was set.
     */
    private Meta.Duration timeout;

    public String getContainer() {
        return container;
    }

    public void setContainer(final String container) {
        this.container = container;
    }

    /**
     * Returned and stored by reference, so edits to the array change this hook.
     */
    public String[] getCommand() {
        return command;
    }

    public void setCommand(final String[] command) {
        this.command = command;
    }

    public HookErrorMode getOnError() {
        return onError;
    }

    public void setOnError(final HookErrorMode onError) {
        this.onError = onError;
    }

    public Meta.Duration getTimeout() {
        return timeout;
    }

    public void setTimeout(final Meta.Duration timeout) {
        this.timeout = timeout;
    }
}
