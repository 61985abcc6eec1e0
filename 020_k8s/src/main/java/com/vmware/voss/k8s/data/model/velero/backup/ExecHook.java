/*
 * One command that a backup hook runs inside a container: the container name, the command argument
 * array, the error mode and an optional timeout string. It has plain accessors only and applies no
 * defaults.
 */
package com.vmware.voss.k8s.data.model.velero.backup;

import com.vmware.voss.k8s.data.model.velero.HookErrorMode;

/**
 * Exec hook.
 */
public class ExecHook {
    private String container;

    /**
     * Argument array, for example {"sh", "-c", "sync"}; the setter stores the passed reference, so
     * later changes to that array show through.
     */
    private String[] command;

    /**
     * Null when unset; otherwise CONTINUE or FAIL, written as "Continue" or "Fail" under Gson.
     */
    private HookErrorMode onError;

    /**
     * A duration string such as "30s"; null when no timeout was set.
     */
    private String timeout;

    public String getContainer() {
        return container;
    }

    public void setContainer(final String container) {
        this.container = container;
    }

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

    public String getTimeout() {
        return timeout;
    }

    public void setTimeout(final String timeout) {
        this.timeout = timeout;
    }
}
