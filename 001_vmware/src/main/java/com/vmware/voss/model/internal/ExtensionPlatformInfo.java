package com.vmware.voss.model.internal;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * What an extension storage platform (OSIS) says about itself: versions, name, logo, regions,
 * storage classes, the APIs it does not implement, its services, whether it runs in IAM mode, the
 * authentication modes it accepts and its status.
 */
public class ExtensionPlatformInfo {
   private String apiVersion;
   private String logoUri;
   private List<String> notImplemented;
   private String platformName;
   private String platformVersion;
   private List<String> regions;
   private List<String> storageClasses;
   private Boolean iam;
   // Both start empty, so callers can add to them and test contains without a null check.
   private final List<ExtensionPlatformAuthMode> authModes = new ArrayList<>();
   private final Map<String, String> services = new HashMap<>();
   private ExtensionPlatformStatus status;

   public void setApiVersion(String apiVersion) {
      this.apiVersion = apiVersion;
   }

   public String getLogoUri() {
      return logoUri;
   }

   public void setLogoUri(String logoUri) {
      this.logoUri = logoUri;
   }

   public List<String> getNotImplemented() {
      return notImplemented;
   }

   public void setNotImplemented(List<String> notImplemented) {
      this.notImplemented = notImplemented;
   }

   public void setPlatformName(String platformName) {
      this.platformName = platformName;
   }

   public String getPlatformVersion() {
      return platformVersion;
   }

   public void setPlatformVersion(String platformVersion) {
      this.platformVersion = platformVersion;
   }

   public List<String> getRegions() {
      return regions;
   }

   public void setRegions(List<String> regions) {
      this.regions = regions;
   }

   public List<String> getStorageClasses() {
      return storageClasses;
   }

   public void setStorageClasses(List<String> storageClasses) {
      this.storageClasses = storageClasses;
   }

   public Boolean getIam() {
      return iam;
   }

   public ExtensionPlatformInfo withIam(Boolean iam) {
      this.iam = iam;
      return this;
   }

   public List<ExtensionPlatformAuthMode> getAuthModes() {
      return authModes;
   }

   public Map<String, String> getServices() {
      return services;
   }

   public void setStatus(ExtensionPlatformStatus status) {
      this.status = status;
   }

   /**
    * How the platform's admin API authenticates: HTTP Basic with the admin username and password,
    * or a Bearer access token obtained with a refresh token.
    */
   public enum ExtensionPlatformAuthMode {
      BASIC, BEARER;

      /**
       * Matches the constant name ignoring case, so the OSIS values "Basic" and "Bearer" both
       * parse. Null or an unknown mode gives null.
       */
      public static ExtensionPlatformAuthMode parseAuthMode(String authMode) {
         for (ExtensionPlatformAuthMode mode : values()) {
            if (mode.name().equalsIgnoreCase(authMode)) {
               return mode;
            }
         }
         return null;
      }
   }

   /**
    * Overall status the platform reports.
    */
   public enum ExtensionPlatformStatus {
      NORMAL, WARNING, ERROR, UNKNOWN;

      /**
       * Matches the OSIS status ignoring case; null or a status not listed gives UNKNOWN.
       */
      public static ExtensionPlatformStatus parseOsisStatus(String status) {
         for (ExtensionPlatformStatus s : values()) {
            if (s.name().equalsIgnoreCase(status)) {
               return s;
            }
         }
         return UNKNOWN;
      }
   }
}
