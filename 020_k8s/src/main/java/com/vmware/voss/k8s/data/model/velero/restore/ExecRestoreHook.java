package com.vmware.voss.k8s.data.model.velero.restore;

import com.vmware.voss.k8s.data.model.velero.HookErrorMode;

import java.util.List;

/**
 * Command run in a container of a restored pod. Timeouts are duration strings such as "30s".
 */
public class ExecRestoreHook {
    //Container is the container in the pod where the command should be executed.
    String container;
    //Command is the command and arguments to execute from within a container after a pod has been restored.
    List<String> command;
    //OnError specifies how Velero should behave if it encounters an error executing this hook.
    HookErrorMode onError;
    //ExecTimeout defines the maximum amount of time Velero should wait for the hook to complete.
    String execTimeout;
    //WaitTimeout defines the maximum amount of time Velero should wait for the container to be ready.
    String waitTimeout;

    public String getContainer() {
        return container;
    }

    public void setContainer(String container) {
        this.container = container;
    }

    public List<String> getCommand() {
        return command;
    }

    public void setCommand(List<String> command) {
        this.command = command;
    }

    public HookErrorMode getOnError() {
        return onError;
    }

    public void setOnError(HookErrorMode onError) {
        this.onError = onError;
    }

    public String getExecTimeout() {
        return execTimeout;
    }

    public void setExecTimeout(String execTimeout) {
        this.execTimeout = execTimeout;
    }

    public String getWaitTimeout() {
        return waitTimeout;
    }

    public void setWaitTimeout(String waitTimeout) {
        this.waitTimeout = waitTimeout;
    }
}
