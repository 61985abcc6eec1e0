/*
 * Pairs an entity of any type with its id, a message and two state strings, all set through
 * chainable with methods.
 */
package com.vmware.voss.client.model.openapi;

public class EntityState<T> {

   protected String id;
   protected String message;
   // values - PRE_CREATED, RESOLVED, RESOLUTION_ERROR
   String state;

   /**
    * entityState is kept separately from state and has its own accessors; the generic T lets the
    * same wrapper carry any entity payload.
    */
   String entityState;
   protected T entity;

   public String getId() {
      return id;
   }

   public EntityState<T> withId(String id) {
      this.id = id;
      return this;
   }

   public String getMessage() {
      return message;
   }

   public EntityState<T> withMessage(String message) {
      this.message = message;
      return this;
   }

   public String getState() {
      return state;
   }

   public EntityState<T> withState(String state) {
      this.state = state;
      return this;
   }

   public String getEntityState() {
      return entityState;
   }

   public EntityState<T> withEntityState(String entityState) {
      this.entityState = entityState;
      return this;
   }

   public T getEntity() {
      return entity;
   }

   public EntityState<T> withEntity(T entity) {
      this.entity = entity;
      return this;
   }

   @Override
   public String toString() {
      return "EntityState{" +
          "id='" + id + '\'' +
          ", message='" + message + '\'' +
          ", state='" + state + '\'' +
          ", entityState='" + entityState + '\'' +
          ", entity=" + entity +
          '}';
   }

   /**
    * Lists the same three names as the comment on state. However, state is a plain String, so
    * assigning it is not checked against this enum.
    */
   public enum State {
      PRE_CREATED, RESOLVED, RESOLUTION_ERROR
   }
}
