/*
 * Puts a fresh random UUID into the SLF4J MDC under "RequestId" when each request starts and
 * clears the whole MDC when it ends.
 */
package com.vmware.voss.resource;

import java.util.UUID;

import javax.servlet.ServletRequestEvent;
import javax.servlet.ServletRequestListener;

import org.slf4j.MDC;

public class RequestIdGenerationListener implements ServletRequestListener {

    public void requestInitialized(ServletRequestEvent event) {
        MDC.put( "RequestId", UUID.randomUUID().toString());
    }

    public void requestDestroyed(ServletRequestEvent event) {
        MDC.clear();
    }
}
