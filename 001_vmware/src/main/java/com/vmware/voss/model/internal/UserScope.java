package com.vmware.voss.model.internal;

/**
 * Scope of user: global users for global tenant;
 */
public enum UserScope {
    /**
     * Global users belong to the global tenant; NAMESPACE is the other scope.
     */
    GLOBAL,
    NAMESPACE
}
