package com.vmware.voss.client.model.openapi;

/**
 * A runtime defined entity (RDE) as returned by /cloudapi/1.0.0/entities. T is the type of the
 * entity body. Fields are protected so subclasses can offer their own with* setters.
 */
public class DefinedEntity<T> {

   /**
    * URN of the entity, e.g. "urn:vcloud:entity:vendor:nss:version:uuid".
    */
   protected String id;
   protected String name;
   /**
    * URN of the entity type, e.g. "urn:vcloud:type:vendor:nss:version".
    */
   protected String entityType;
   /**
    * One of the EntityState.State names: PRE_CREATED, RESOLVED or RESOLUTION_ERROR.
    */
   protected String state;
   protected EntityReference org;
   protected EntityReference owner;
   protected T entity;

   public String getId() {
      return id;
   }

   public String getName() {
      return name;
   }

   public String getEntityType() {
      return entityType;
   }

   public String getState() {
      return state;
   }

   /**
    * The org the entity belongs to; may be null.
    */
   public EntityReference getOrg() {
      return org;
   }

   /**
    * The owning user. Its id is an org member URN, "urn:vcloud:orgMember:<id>"; may be null.
    */
   public EntityReference getOwner() {
      return owner;
   }

   public T getEntity() {
      return entity;
   }
}
