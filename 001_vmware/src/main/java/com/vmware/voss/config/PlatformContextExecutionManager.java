package com.vmware.voss.config;

/**
 * Runs a callable within a platform context.
 */
public interface PlatformContextExecutionManager {
    /**
     * The callable returns nothing, so any result must travel through state the callable captures.
     */
    public void executeInPlatformContext(PlatformAwareCallable callable);
}
