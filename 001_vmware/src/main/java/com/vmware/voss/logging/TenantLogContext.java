package com.vmware.voss.logging;

import com.google.common.base.Strings;

import org.slf4j.MDC;

/**
 * Utilities to set the tenant context for log appender/routing
 */
public class TenantLogContext {

   private TenantLogContext() {
   }

   public static void start(String tenant) {
      // A null or empty tenant is logged as "default".
      MDC.put("tenant", Strings.isNullOrEmpty(tenant) ? "default" : tenant);
   }

   public static void end() {
      // Clears the whole MDC, including RequestId and any other keys, not just the tenant.
      MDC.clear();
   }
}
