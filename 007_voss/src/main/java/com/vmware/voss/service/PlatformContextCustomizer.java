/*
 * Contract with a single hook, customize, which the shown implementation uses to fill in the
 * platform name in ContextHolder.
 */
package com.vmware.voss.service;

public interface PlatformContextCustomizer {

    void customize();
}
