/*
 * Pairs a CapAspect with a CapValue and renders the pair as "type=perm" from each part's getValue.
 */
package com.vmware.voss.model.internal;

public class Capability {

   private CapAspect type;
   private CapValue perm;

   public Capability() {
      // To support the calling of a default constructor
   }

   public Capability(CapAspect type, CapValue perm) {
      this.type = type;
      this.perm = perm;
   }

   public CapAspect getType() {
      return type;
   }

   public void setType(CapAspect type) {
      this.type = type;
   }

   public CapValue getPerm() {
      return perm;
   }

   public void setPerm(CapValue perm) {
      this.perm = perm;
   }
   
   /**
    * Both fields must be set, so a null type or perm, as left by the no-arg constructor, throws
    * NullPointerException here.
    */
   public String formatToString() {
      return type.getValue() + "=" + perm.getValue();
   }
}
