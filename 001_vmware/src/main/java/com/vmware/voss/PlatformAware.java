package com.vmware.voss;

/**
 * Enforce to implement platform() method
 */
public interface PlatformAware {
    /**
     * Reports which platform this implementation serves, so callers can choose behaviour per
     * platform.
     */
    PlatformType platform();
}
