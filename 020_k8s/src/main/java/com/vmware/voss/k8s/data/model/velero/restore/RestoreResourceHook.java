package com.vmware.voss.k8s.data.model.velero.restore;

/**
 * exec and init may each be set or null; nothing here requires exactly one, or any, to be present.
 */
public class RestoreResourceHook {
    //exec defines an exec restore hook.
    ExecRestoreHook exec;
    //init defines an init restore hook.
    InitRestoreHook init;

    public ExecRestoreHook getExec() {
        return exec;
    }

    public void setExec(ExecRestoreHook exec) {
        this.exec = exec;
    }

    public InitRestoreHook getInit() {
        return init;
    }

    public void setInit(InitRestoreHook init) {
        this.init = init;
    }
}
