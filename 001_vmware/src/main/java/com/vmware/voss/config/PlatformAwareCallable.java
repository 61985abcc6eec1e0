package com.vmware.voss.config;

/**
 * A unit of work to be run within a platform context.
 */
public interface PlatformAwareCallable {
    /**
     * Declares no checked exceptions, so an implementation cannot throw one out of run.
     */
    public void run();
}
