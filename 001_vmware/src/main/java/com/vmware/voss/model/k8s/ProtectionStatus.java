/*
 * Drives a cluster's data-protection lifecycle as a state machine: each constant overrides
 * nextStatus, which maps the cluster health and an incoming event to the following status. Any
 * health other than GREEN, null included, keeps the current state, except PROTECTING, which falls
 * to PAUSE. With GREEN health, any event a state does not list, null included, throws a
 * VossException carrying the current state and event. The usual path runs UNPROTECTED, ENABLING,
 * PROTECTING, DISABLING and back to UNPROTECTED, with PAUSE entered from PROTECTING and left on
 * AGENT_ACTIVE or DISABLE.
 */
package com.vmware.voss.model.k8s;

import com.vmware.voss.error.ErrorCategory;
import com.vmware.voss.error.VossException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public enum ProtectionStatus {

    UNPROTECTED {
        @Override
        public ProtectionStatus nextStatus(ClusterHealth clusterHealth, ProtectionStatusEvent event) {
            if (clusterHealth != ClusterHealth.GREEN) {
                return this;
            }
            if (event == ProtectionStatusEvent.ENABLE) {
                return ENABLING;
            } else if (event == ProtectionStatusEvent.AGENT_INACTIVE) {
                return this;
            } else if (event == ProtectionStatusEvent.DISABLE) {
                return this;
            } else if (event == ProtectionStatusEvent.AGENT_ACTIVE) {
                // An active agent is logged and ignored, so the status stays UNPROTECTED.
                logger.info("Protection status transfer from {} with event {} due to agent is not inactive immediately after un-deploy request is sent.",
                            this, event);
                return this;
            }

            // Reached with GREEN health for ENABLE_FAILURE, ENABLE_SUCCESS, DISABLE_SUCCESS,
            // CLUSTER_UNHEALTHY or a null event.
            throw new VossException(ErrorCategory.CLUSTER_PROTECTION_STATUS_TRANSIT_UNEXPECTED, this, event);

        }
    },

    ENABLING {
        @Override
        public ProtectionStatus nextStatus(ClusterHealth clusterHealth, ProtectionStatusEvent event) {
            if (clusterHealth != ClusterHealth.GREEN) {
                return this;
            }

            if (event == ProtectionStatusEvent.ENABLE_FAILURE) {
                return UNPROTECTED;
            } else if (event == ProtectionStatusEvent.ENABLE_SUCCESS ||
                       event == ProtectionStatusEvent.AGENT_ACTIVE) {
                return PROTECTING;
            } else if (event == ProtectionStatusEvent.AGENT_INACTIVE) {
                // Agent may be blocked due to some reason(i.e disruption).
                return this;
            }

            // Reached for ENABLE, DISABLE, DISABLE_SUCCESS, CLUSTER_UNHEALTHY or null, so a
            // disable request while enabling throws.
            throw new VossException(ErrorCategory.CLUSTER_PROTECTION_STATUS_TRANSIT_UNEXPECTED, this, event);
        }
    },

    PROTECTING {
        @Override
        public ProtectionStatus nextStatus(ClusterHealth clusterHealth, ProtectionStatusEvent event) {
            // Here the health check moves PROTECTING to PAUSE whatever the event is.
            if (clusterHealth != ClusterHealth.GREEN) {
                return PAUSE;
            }

            if (event == ProtectionStatusEvent.AGENT_INACTIVE ||
                event == ProtectionStatusEvent.ENABLE_FAILURE) {
                // A lost agent or a failed enable pauses protection; PAUSE returns to PROTECTING
                // on AGENT_ACTIVE.
                return this.PAUSE;
            } else if (event == ProtectionStatusEvent.DISABLE) {
                return DISABLING;
            } else if (event == ProtectionStatusEvent.AGENT_ACTIVE ||
                       event == ProtectionStatusEvent.ENABLE_SUCCESS) {
                return this;
            }

            throw new VossException(ErrorCategory.CLUSTER_PROTECTION_STATUS_TRANSIT_UNEXPECTED, this, event);
        }
    },

    PAUSE {
        @Override
        public ProtectionStatus nextStatus(ClusterHealth clusterHealth, ProtectionStatusEvent event) {
            if (clusterHealth != ClusterHealth.GREEN) {
                return this;
            }

            if (event == ProtectionStatusEvent.AGENT_ACTIVE) {
                return PROTECTING;
            } else if (event == ProtectionStatusEvent.AGENT_INACTIVE) {
                return this;
            } else if (event == ProtectionStatusEvent.DISABLE) {
                return DISABLING;
            }

            throw new VossException(ErrorCategory.CLUSTER_PROTECTION_STATUS_TRANSIT_UNEXPECTED, this, event);
        }
    },

    DISABLING {
        @Override
        public ProtectionStatus nextStatus(ClusterHealth clusterHealth, ProtectionStatusEvent event) {
            if (clusterHealth != ClusterHealth.GREEN) {
                return this;
            }
            // An inactive agent also counts as finished disabling: DISABLING with GREEN and
            // AGENT_INACTIVE yields UNPROTECTED.
            if (event == ProtectionStatusEvent.DISABLE_SUCCESS ||
                event == ProtectionStatusEvent.AGENT_INACTIVE) {
                return UNPROTECTED;
            } else if (event == ProtectionStatusEvent.AGENT_ACTIVE || event == ProtectionStatusEvent.DISABLE) {
                return this;
            }

            throw new VossException(ErrorCategory.CLUSTER_PROTECTION_STATUS_TRANSIT_UNEXPECTED, this, event);
        }
    };

    /**
     * Used by the AGENT_ACTIVE branch of UNPROTECTED.
     */
    private final static Logger logger =
            LoggerFactory.getLogger(ProtectionStatus.class);

    /**
     * Callers store the returned status; this method does not change the cluster itself.
     */
    public abstract ProtectionStatus nextStatus(ClusterHealth clusterHealth, ProtectionStatusEvent event);
}
