/*
 * Writes error-level log entries for failed requests, tagging each with the request id kept in the
 * logging MDC under "RequestId"; the second overload adds a dump of the servlet request with
 * credential-bearing headers masked. Both return at once when error logging is disabled, so no
 * message text is built.
 */
package com.vmware.voss.logging;

import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.MDC;

/**
 * Helper class for logging exceptions on request processing
 */
public class ExceptionLoggerHelper {
   private ExceptionLoggerHelper() {
   }

   public static void log(Logger logger, Exception e) {
      if (logger.isErrorEnabled()) {
         logger.error(String.format("Request %s has failed.", MDC.get("RequestId")), e);
      }
   }

   public static void log(Logger logger, HttpServletRequest request, Exception e) {
      if (logger.isErrorEnabled()) {
         StringBuilder reqInfo = new StringBuilder();

         reqInfo.append("Host: ").append(request.getScheme()).append("://").append(request.getHeader("host"))
                 .append(System.lineSeparator());
         reqInfo.append("URI: ").append(request.getRequestURI()).append(System.lineSeparator());
         reqInfo.append("Method: ").append(request.getMethod()).append(System.lineSeparator());
         reqInfo.append("Query: ").append(request.getQueryString()).append(System.lineSeparator());
         reqInfo.append("Headers: ");
         // getHeaderNames may return null, so the loop checks for null before each step; with no
         // headers the line is just "Headers: ".
         for (Enumeration<String> headers = request.getHeaderNames(); headers != null && headers.hasMoreElements();) {
            String h = headers.nextElement();
            // Header names are compared ignoring case, so "Cookie" and "COOKIE" are both replaced
            // by "***"; all other values are written as sent.
            String v = "authorization".equalsIgnoreCase(h) || "proxy-authorization".equalsIgnoreCase(h)
                    || "cookie".equalsIgnoreCase(h) || "jwt".equalsIgnoreCase(h) ? "***" : request.getHeader(h);
            reqInfo.append(h).append("=").append(v).append(";");
         }

         reqInfo.append(System.lineSeparator());
         logger.error(String.format("Request %s has failed with request info: [%s%s]", MDC.get("RequestId"),
                                    System.lineSeparator(), reqInfo.toString()), e);
      }
   }
}
