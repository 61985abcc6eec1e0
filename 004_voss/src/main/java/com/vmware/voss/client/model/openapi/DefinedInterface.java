/*
 * Holds a defined interface's id, name, nss, vendor, version and readonly flag, set through
 * chainable with methods. Jackson's NON_NULL setting drops null fields on output but always writes
 * readonly.
 */
package com.vmware.voss.client.model.openapi;

import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * Defined interface with basic details such as name, id, etc.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class DefinedInterface {

   /*
    * fields
    */
   String id;
   String name;
   String nss;
   /**
    * Primitive, so it is false until set and is never omitted by NON_NULL.
    */
   boolean readonly;
   String vendor;
   String version;

   public String getId() {
      return this.id;
   }

   /**
    * Returns this so that several with calls can be chained on one new instance.
    */
   public DefinedInterface withId(String id) {
      this.id = id;
      return this;
   }

   public String getName() {
      return this.name;
   }

   public DefinedInterface withName(String name) {
      this.name = name;
      return this;
   }

   public String getNss() {
      return this.nss;
   }

   public DefinedInterface withNss(String nss) {
      this.nss = nss;
      return this;
   }

   public boolean isReadonly() {
      return this.readonly;
   }

   public DefinedInterface withReadonly(boolean readonly) {
      this.readonly = readonly;
      return this;
   }

   public String getVendor() {
      return this.vendor;
   }

   public DefinedInterface withVendor(String vendor) {
      this.vendor = vendor;
      return this;
   }

   public String getVersion() {
      return this.version;
   }

   public DefinedInterface withVersion(String version) {
      this.version = version;
      return this;
   }

   @Override
   public String toString() {
      // Builds a debug string in field order, with string values quoted and null strings shown as
      // 'null'.
      return "DefinedInterface{" +
          "id='" + id + '\'' +
          ", name='" + name + '\'' +
          ", nss='" + nss + '\'' +
          ", readonly=" + readonly +
          ", vendor='" + vendor + '\'' +
          ", version='" + version + '\'' +
          '}';
   }
}
