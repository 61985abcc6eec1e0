/*
 * Typed defined entity whose payload is an Entity holding a Portal and a list of regional
 * Endpoints, built with chained with-methods that return the receiver. The outer class sets the
 * inherited name, entity type and payload; the nested classes follow the same fluent pattern.
 * Equality and hashing are value-based at each level, and NON_NULL inclusion on every class leaves
 * unset fields out of JSON.
 */
package com.vmware.voss.model.rde;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.vmware.voss.client.model.openapi.DefinedEntity;

import java.util.List;
import java.util.Objects;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class OseDefinedEntity extends DefinedEntity<OseDefinedEntity.Entity> {

   /**
    * Each with-method changes this instance and returns it, so calls chain on one object rather
    * than producing copies.
    */
   public OseDefinedEntity withName(String name) {
      this.name = name;
      return this;
   }

   public OseDefinedEntity withEntityType(String entityType) {
      this.entityType = entityType;
      return this;
   }

   public OseDefinedEntity withEntity(OseDefinedEntity.Entity entity) {
      this.entity = entity;
      return this;
   }

   /**
    * Compares only entityType, name and the payload; id, state, org and owner are ignored, so two
    * records that differ only in those are equal.
    */
   @Override
   public boolean equals(Object obj) {
      if (obj == this) {
         return true;
      }
      if (!(obj instanceof OseDefinedEntity)) {
         return false;
      }

      OseDefinedEntity other = (OseDefinedEntity) obj;
      return Objects.equals(entityType, other.entityType) &&
            Objects.equals(name, other.name) &&
            Objects.equals(entity, other.entity);
   }

   /**
    * Hashes the same three fields that equals compares, keeping the two consistent for hash sets
    * and maps.
    */
   @Override
   public int hashCode() {
      return Objects.hash(entityType, name, entity);
   }

   @Override
   public String toString() {
      // Unlike equals, this includes the inherited id, state, org and owner, so two equal objects
      // can print differently.
      return "OseDefinedEntity{" +
            "id='" + id + '\'' +
            ", entityType='" + entityType + '\'' +
            ", name='" + name + '\'' +
            ", state='" + state + '\'' +
            ", org=" + org +
            ", owner=" + owner +
            ", entity=" + entity +
            '}';
   }

   @JsonInclude(JsonInclude.Include.NON_NULL)
   public static class Entity {

      Portal portal;
      List<OseDefinedEntity.Endpoint> endpoints;

      public Portal getPortal() {
         return portal;
      }

      public Entity withPortal(Portal portal) {
         this.portal = portal;
         return this;
      }

      public List<OseDefinedEntity.Endpoint> getEndpoints() {
         return endpoints;
      }

      /**
       * Stores the given list reference itself, so later changes to that list show up here.
       */
      public Entity withEndpoints(List<OseDefinedEntity.Endpoint> endpoints) {
         this.endpoints = endpoints;
         return this;
      }

      @Override
      public String toString() {
         return "Entity{" +
               "portal=" + portal +
               ", endpoints=" + endpoints +
               '}';
      }

      @Override
      public boolean equals(Object obj) {
         if (obj == this) {
            return true;
         }
         if (!(obj instanceof Entity)) {
            return false;
         }

         Entity other = (Entity) obj;
         // Endpoint lists compare element by element in order, so the same endpoints in a
         // different order make two entities unequal.
         return Objects.equals(portal, other.portal) &&
               Objects.equals(endpoints, other.endpoints);
      }

      @Override
      public int hashCode() {
         return Objects.hash(portal, endpoints);
      }
   }

   @JsonInclude(JsonInclude.Include.NON_NULL)
   public static class Endpoint {

      String region;
      String url;

      public String getRegion() {
         return region;
      }

      public Endpoint withRegion(String region) {
         this.region = region;
         return this;
      }

      public String getUrl() {
         return url;
      }

      public Endpoint withUrl(String url) {
         this.url = url;
         return this;
      }

      @Override
      public String toString() {
         return "Endpoint{" +
               "region='" + region + '\'' +
               ", url='" + url + '\'' +
               '}';
      }

      @Override
      public boolean equals(Object obj) {
         if (obj == this) {
            return true;
         }
         if (!(obj instanceof Endpoint)) {
            return false;
         }

         Endpoint other = (Endpoint) obj;
         // Both region and url must match; either may be null, and two nulls count as equal
         // through Objects.equals.
         return Objects.equals(region, other.region) &&
               Objects.equals(url, other.url);
      }

      @Override
      public int hashCode() {
         return Objects.hash(region, url);
      }
   }

   @JsonInclude(JsonInclude.Include.NON_NULL)
   public static class Portal {

      /**
       * Both portal fields are optional strings; the getters return null until the matching
       * with-method is called.
       */
      String k8sBR;
      String providerHome;

      public String getK8sBR() {
         return k8sBR;
      }

      public Portal withK8sBR(String k8sBR) {
         this.k8sBR = k8sBR;
         return this;
      }

      public String getProviderHome() {
         return providerHome;
      }

      public Portal withProviderHome(String providerHome) {
         this.providerHome = providerHome;
         return this;
      }

      @Override
      public String toString() {
         return "Portal{" +
               "k8sBR='" + k8sBR + '\'' +
               ", providerHome='" + providerHome + '\'' +
               '}';
      }

      @Override
      public boolean equals(Object obj) {
         if (obj == this) {
            return true;
         }
         if (!(obj instanceof Portal)) {
            return false;
         }

         Portal other = (Portal) obj;
         return Objects.equals(k8sBR, other.k8sBR) &&
               Objects.equals(providerHome, other.providerHome);
      }

      @Override
      public int hashCode() {
         return Objects.hash(k8sBR, providerHome);
      }
   }
}
