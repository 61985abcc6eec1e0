package com.vmware.voss.quartz.model;

/**
 * An entity a sync job works on, such as a tenant, identified by its id. A sync config with the
 * SPECIFIC scope lists the entities it covers; the sync results extend this with their state.
 */
public class JobSyncEntity {

   private String entityId;

   public JobSyncEntity() {
   }

   public JobSyncEntity(String entityId) {
      this.entityId = entityId;
   }

   public String getEntityId() {
      return entityId;
   }

   public void setEntityId(String entityId) {
      this.entityId = entityId;
   }
}
