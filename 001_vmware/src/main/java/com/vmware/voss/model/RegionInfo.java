/*
 * Holds a region's status as a JSON-serializable value: which region it is, its RegionState, when
 * it was last updated and last connected, whether it is connected, and nested endpoint details for
 * the platform, the cloud director and Ose. An instance is built in one of two ways. The copying
 * constructor fills it from a RegionEndpoint. Otherwise it starts empty and the with* methods fill
 * it; each sets one field and returns the same instance so calls can be chained. Null fields are
 * left out of the JSON, while the primitive connected flag is always written. The nested Platform
 * class is a separate chainable holder of platform name, version, account, required services,
 * storage classes and health.
 */
package com.vmware.voss.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Date;
import java.util.List;
import java.util.Map;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class RegionInfo {
   String  region;
   RegionState regionState;
   Date lastUpdate;
   /**
    * Read and written under the JSON name "platform" instead of the field name.
    */
   @JsonProperty("platform")
   PlatformInfo platformInfo;
   /**
    * Read and written under the JSON name "vcd".
    */
   @JsonProperty("vcd")
   CloudDirector cloudDirector;
   Ose ose;
   /**
    * Primitive, so it defaults to false and is never dropped by the NON_NULL rule.
    */
   boolean connected;
   Date lastConnected;

   public RegionInfo() {
   }

   /**
    * Copies region, state, last update and the connected flag from the endpoint, and wraps its
    * endpoint string in a new Ose. lastConnected, platformInfo and cloudDirector stay null, so
    * they are omitted from JSON until set. regionEndpoint must not be null, since its getters are
    * called directly.
    */
   public RegionInfo(RegionEndpoint regionEndpoint) {
      this.region = regionEndpoint.getRegion();
      this.regionState = regionEndpoint.getState();
      this.lastUpdate = regionEndpoint.getLastUpdate();
      this.ose = new Ose().withEndpoint(regionEndpoint.getEndpoint());
      this.connected = regionEndpoint.isConnected();
   }
   public PlatformInfo getPlatformInfo() {
      return platformInfo;
   }

   public RegionInfo withPlatformInfo(PlatformInfo platformInfo) {
      this.platformInfo = platformInfo;
      return this;
   }

   public CloudDirector getCloudDirector() {
      return cloudDirector;
   }

   public RegionInfo withCloudDirector(CloudDirector cloudDirector) {
      this.cloudDirector = cloudDirector;
      return this;
   }

   public Ose getOse() {
      return ose;
   }

   public RegionInfo withOse(Ose ose) {
      this.ose = ose;
      return this;
   }

   public RegionState getRegionState() {
      return regionState;
   }

   public RegionInfo withRegionState(RegionState regionState) {
      this.regionState = regionState;
      return this;
   }

   public Date getLastUpdate() {
      return lastUpdate;
   }

   public RegionInfo withLastUpdate(Date lastUpdate) {
      this.lastUpdate = lastUpdate;
      return this;
   }

   public String getRegion() {
      return region;
   }

   public RegionInfo withRegion(String region) {
      this.region = region;
      return this;
   }

   public boolean isConnected() {
      return connected;
   }

   public RegionInfo withConnected(boolean connected) {
      this.connected = connected;
      return this;
   }

   public Date getLastConnected() {
      return lastConnected;
   }

   public RegionInfo withLastConnected(Date lastConnected) {
      this.lastConnected = lastConnected;
      return this;
   }

   @Override
   public String toString() {
      return "RegionInfo{" +
            "region='" + region + '\'' +
            ", regionState=" + regionState +
            ", lastUpdate=" + lastUpdate +
            ", connected=" + connected +
            ", lastConnected=" + lastConnected +
            ", cloudDirector=" + cloudDirector +
            ", ose=" + ose +
            '}';
   }

   /**
    * Carries only an endpoint string; the RegionEndpoint constructor creates one from the
    * endpoint's address.
    */
   public static class Ose {
      String endpoint;

      public String getEndpoint() {
         return endpoint;
      }

      public Ose withEndpoint(String endpoint) {
         this.endpoint = endpoint;
         return this;
      }

      @Override
      public String toString() {
         return "Ose{" +
               "endpoint='" + endpoint + '\'' +
               '}';
      }
   }

   /**
    * Pairs a site with an endpoint; inside RegionInfo it is written under the JSON name vcd.
    */
   public static class CloudDirector {
      String site;
      String endpoint;

      public String getSite() {
         return site;
      }

      public CloudDirector withSite(String site) {
         this.site = site;
         return this;
      }

      public String getEndpoint() {
         return endpoint;
      }

      public CloudDirector withEndpoint(String endpoint) {
         this.endpoint = endpoint;
         return this;
      }

      @Override
      public String toString() {
         return "CloudDirector{" +
               "site='" + site + '\'' +
               ", endpoint='" + endpoint + '\'' +
               '}';
      }
   }

   /**
    * Chainable holder for platform attributes, where requiredServices maps each
    * PlatformInfo.ServiceType to a string value. The with* methods store the given map and list
    * references as passed, so later changes made by the caller show through.
    */
   public static class Platform {
      private String name;
      private String version;
      private String logoUri;
      private String accountId;
      private Map<PlatformInfo.ServiceType, String> requiredServices;
      private List<String> storageClasses;
      private Health health;

      public String getName() {
         return name;
      }

      public Platform withName(String name) {
         this.name = name;
         return this;
      }

      public String getVersion() {
         return version;
      }

      public Platform withVersion(String version) {
         this.version = version;
         return this;
      }

      public String getLogoUri() {
         return logoUri;
      }

      public Platform withLogoUri(String logoUri) {
         this.logoUri = logoUri;
         return this;
      }

      public String getAccountId() {
         return accountId;
      }

      public Platform withAccountId(String accountId) {
         this.accountId = accountId;
         return this;
      }

      public Map<PlatformInfo.ServiceType, String> getRequiredServices() {
         return requiredServices;
      }

      public Platform withRequiredServices(Map<PlatformInfo.ServiceType, String> requiredServices) {
         this.requiredServices = requiredServices;
         return this;
      }

      public List<String> getStorageClasses() {
         return storageClasses;
      }

      public Platform withStorageClasses(List<String> storageClasses) {
         this.storageClasses = storageClasses;
         return this;
      }

      public Health getHealth() {
         return health;
      }

      public Platform withHealth(Health health) {
         this.health = health;
         return this;
      }
   }
}
