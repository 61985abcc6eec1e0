/*
 * Describes a defined entity type as a plain data holder. Each with method sets one field and
 * returns the same instance, so calls can be chained. When Jackson serializes it, NON_NULL omits
 * null fields, but the primitive readonly is always written.
 */
package com.vmware.voss.client.model.openapi;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;
import java.util.Map;

/**
 * Defined entity type with basic details such as name, id, etc.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class DefinedEntityType {

   /*
    * fields
    */
   String description;
   String externalId;
   /**
    * hooks and schema are kept as untyped maps. The with methods store the caller's map instance
    * directly, so later changes to that map show through the getters.
    */
   Map<String, Object> hooks;
   String id;
   String inheritedVersion;
   /**
    * Interfaces are kept as plain strings; nothing in this class resolves them to DefinedInterface
    * objects.
    */
   List<String> interfaces;
   String maxImplicitRight;
   String name;
   String nss;
   /**
    * Defaults to false when never set, unlike the object fields, which default to null.
    */
   boolean readonly;
   Map<String, Object> schema;
   String vendor;
   String version;

   public String getDescription() {
      return this.description;
   }

   /**
    * Each with method changes this object and returns it, for example new
    * DefinedEntityType().withName(n).withVersion(v).withReadonly(true).
    */
   public DefinedEntityType withDescription(String description) {
      this.description = description;
      return this;
   }

   public String getExternalId() {
      return this.externalId;
   }

   public DefinedEntityType withExternalId(String externalId) {
      this.externalId = externalId;
      return this;
   }

   public Map<String, Object> getHooks() {
      return this.hooks;
   }

   public DefinedEntityType withHooks(Map<String, Object> hooks) {
      this.hooks = hooks;
      return this;
   }

   public String getId() {
      return this.id;
   }

   public DefinedEntityType withId(String id) {
      this.id = id;
      return this;
   }

   public String getInheritedVersion() {
      return this.inheritedVersion;
   }

   public DefinedEntityType withInheritedVersion(String inheritedVersion) {
      this.inheritedVersion = inheritedVersion;
      return this;
   }

   public List<String> getInterfaces() {
      return this.interfaces;
   }

   public DefinedEntityType withInterfaces(List<String> interfaces) {
      this.interfaces = interfaces;
      return this;
   }

   public String getMaxImplicitRight() {
      return this.maxImplicitRight;
   }

   public DefinedEntityType withMaxImplicitRight(String maxImplicitRight) {
      this.maxImplicitRight = maxImplicitRight;
      return this;
   }

   public String getName() {
      return this.name;
   }

   public DefinedEntityType withName(String name) {
      this.name = name;
      return this;
   }

   public String getNss() {
      return this.nss;
   }

   public DefinedEntityType withNss(String nss) {
      this.nss = nss;
      return this;
   }

   public boolean isReadonly() {
      return this.readonly;
   }

   public DefinedEntityType withReadonly(boolean readonly) {
      this.readonly = readonly;
      return this;
   }

   public Map<String, Object> getSchema() {
      return this.schema;
   }

   public DefinedEntityType withSchema(Map<String, Object> schema) {
      this.schema = schema;
      return this;
   }

   public String getVendor() {
      return this.vendor;
   }

   public DefinedEntityType withVendor(String vendor) {
      this.vendor = vendor;
      return this;
   }

   public String getVersion() {
      return this.version;
   }

   public DefinedEntityType withVersion(String version) {
      this.version = version;
      return this;
   }

   @Override
   public String toString() {
      // String fields are printed inside single quotes, and maps and lists through their own
      // toString. A null string prints as 'null' and a null map as null, so absent and literal
      // "null" values can look alike.
      return "DefinedEntityType{" +
          "description='" + description + '\'' +
          ", externalId='" + externalId + '\'' +
          ", hooks=" + hooks +
          ", id='" + id + '\'' +
          ", inheritedVersion='" + inheritedVersion + '\'' +
          ", interfaces=" + interfaces +
          ", maxImplicitRight='" + maxImplicitRight + '\'' +
          ", name='" + name + '\'' +
          ", nss='" + nss + '\'' +
          ", readonly=" + readonly +
          ", schema=" + schema +
          ", vendor='" + vendor + '\'' +
          ", version='" + version + '\'' +
          '}';
   }
}
