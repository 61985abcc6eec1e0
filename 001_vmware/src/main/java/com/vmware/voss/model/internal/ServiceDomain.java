/*
 * Splits a service domain string into platform and region, and either part is an empty string when
 * it is missing.
 */
package com.vmware.voss.model.internal;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Representation of service domain with the syntax {@code service-platform-region}, for example:
 * s3-vcd-1, s3-azure-1.
 */
public class ServiceDomain {

   public static final String PREFIX_S3 = "s3";
   public static final String SEPARATOR = "-";

   private String platform;
   private String region;

   public ServiceDomain(String serviceDomain) {
      List<String> parts = Collections.emptyList();
      // Only non-blank input starting with "s3", in any case, is split. Otherwise both parts stay
      // empty: "s3-azure-1" gives platform "azure" and region "1", while "x-azure-1" gives "" and
      // "".
      if (StringUtils.isNotBlank(serviceDomain) && serviceDomain.toLowerCase().startsWith(PREFIX_S3)) {
         // StringUtils.split drops empty tokens, so "s3--1" gives platform "1" and region "", and
         // any tokens after the third are ignored.
         parts = Arrays.asList(StringUtils.split(serviceDomain, SEPARATOR));
      }
      this.platform = parts.size() > 1 ? parts.get(1) : StringUtils.EMPTY;
      this.region = parts.size() > 2 ? parts.get(2) : StringUtils.EMPTY;
   }

   public String getPlatform() {
      return platform;
   }

   public String getRegion() {
      return region;
   }
}
