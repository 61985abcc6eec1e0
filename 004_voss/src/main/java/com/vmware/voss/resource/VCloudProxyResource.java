/*
 * Passes a small set of GET requests through to Cloud Director using VCloudClient. Only four path
 * patterns are mapped, each under two prefixes. The handler swaps the caller's Accept header for a
 * versioned Cloud Director media type and rewrites the local path into "/api" plus the part after
 * "/vcd-proxy". It forwards the query unchanged and rethrows client failures as OssException
 * carrying the upstream status code.
 */
package com.vmware.voss.resource;

import com.vmware.voss.client.VCloudClient;
import com.vmware.voss.error.OssException;
import com.vmware.voss.error.RestClientException;

import io.swagger.v3.oas.annotations.Hidden;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.security.PermitAll;
import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.util.MultiValueMap;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@Tag(name = "Cloud Director Passing-through APIs")
@Hidden
@RestController
@RequestMapping({ "/api/v1/core/vcd-proxy", "/api/v1/vcd-proxy" })
public class VCloudProxyResource extends ResourceBase {

   // extractPath splits on this marker; both mapped prefixes contain it, so the rewrite works for
   // either one.
   public static final String VCLOUD_PROXY_PREFIX = "/vcd-proxy";

   // These constants list the only pass-through paths; a new one is reachable only after it is
   // also added to the GetMapping below.
   public static final String VCD_PROXY_WHITE_LIST_URI_QUERY = "/query";
   public static final String VCD_PROXY_WHITE_LIST_URI_VDC = "/vdc/*";
   public static final String VCD_PROXY_WHITE_LIST_URI_VAPP = "/vApp/vapp-*";
   public static final String VCD_PROXY_WHITE_LIST_URI_ORG_ASSOCIATIONS = "/admin/org/*/associations";

   @Autowired
   VCloudClient vCloudClient;

   @Operation(operationId = "vcd_proxy")
   @PermitAll
   @GetMapping(path = {
         VCD_PROXY_WHITE_LIST_URI_QUERY,
         VCD_PROXY_WHITE_LIST_URI_VDC,
         VCD_PROXY_WHITE_LIST_URI_VAPP,
         VCD_PROXY_WHITE_LIST_URI_ORG_ASSOCIATIONS
   }, produces = {
         "application/*+json", MediaType.APPLICATION_XML_VALUE
   })
   public String vcdGet(
         @RequestParam MultiValueMap<String, String> query,
         HttpServletRequest request) {
      String requestUri = request.getRequestURI();

      Enumeration<String> acceptHeaders = request.getHeaders(HttpHeaders.ACCEPT);
      Map<String, List<String>> headers = new HashMap<>();

      // without an Accept header the JSON form is used
      String acceptString = acceptHeaders.hasMoreElements() ? acceptHeaders.nextElement() : null;
      if (MediaType.APPLICATION_XML_VALUE.equalsIgnoreCase(acceptString)) {
         acceptString = "application/*+xml;version=" + vCloudClient.getCurrentVcdApiVersion();
      } else {
         acceptString = "application/*+json;version=" + vCloudClient.getCurrentVcdApiVersion();
      }
      headers.put(HttpHeaders.ACCEPT, Collections.singletonList(acceptString));
      try {
         // The rewritten Accept header is the only header forwarded; every other header from the
         // caller is dropped.
         return vCloudClient.get(getToken(), extractPath(requestUri), query, headers);
      } catch (RestClientException e) {
         // The upstream status code is kept, so the caller sees the status Cloud Director
         // returned.
         throw new OssException(e, e.getStatusCode(), "VCD_RESPONSE_ERROR", e.getMessage());
      }
   }

   // Uses the first occurrence of the marker. For example, "/api/v1/core/vcd-proxy/vdc/123" keeps
   // "/vdc/123" and becomes "/api/vdc/123".
   private String extractPath(String path) {
      int index = path.indexOf(VCLOUD_PROXY_PREFIX);
      return "/api" + path.substring(index + VCLOUD_PROXY_PREFIX.length());
   }
}
