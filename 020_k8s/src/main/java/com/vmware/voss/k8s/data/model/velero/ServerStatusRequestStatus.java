/*
 * Wraps the request's phase, NEW or PROCESSED; it stays null until set or deserialized.
 */
package com.vmware.voss.k8s.data.model.velero;

/**
 * Server status request status entity.
 */
public class ServerStatusRequestStatus {
    ServerStatusRequestPhase phase;

    public ServerStatusRequestPhase getPhase() {
        return phase;
    }

    public void setPhase(final ServerStatusRequestPhase phase) {
        this.phase = phase;
    }
}
