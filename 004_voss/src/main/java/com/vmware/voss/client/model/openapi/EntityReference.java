package com.vmware.voss.client.model.openapi;

import java.util.Objects;

/**
 * Reference to a VCD entity by URN id and name, as used for the org and owner of a defined entity
 * and the tenant of an access control grant.
 */
public class EntityReference {
   protected String id;
   protected String name;

   public EntityReference() {
   }

   public String getId() {
      return id;
   }

   /**
    * The with* methods change this same instance and return it for chaining.
    */
   public EntityReference withId(String id) {
      this.id = id;
      return this;
   }

   public String getName() {
      return name;
   }

   public EntityReference withName(String name) {
      this.name = name;
      return this;
   }

   /**
    * Two references are equal when both id and name are equal, a null matching only a null.
    */
   @Override
   public boolean equals(Object obj) {
      if (obj == this) {
         return true;
      }
      if (!(obj instanceof EntityReference)) {
         return false;
      }
      EntityReference other = (EntityReference) obj;
      return Objects.equals(id, other.id) &&
            Objects.equals(name, other.name);
   }

   @Override
   public int hashCode() {
      return Objects.hash(id, name);
   }

   @Override
   public String toString() {
      return "EntityReference{" +
            "id='" + id + '\'' +
            ", name='" + name + '\'' +
            '}';
   }
}
