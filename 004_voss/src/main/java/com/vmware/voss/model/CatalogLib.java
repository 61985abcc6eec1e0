/*
 * Jackson-mapped description of a catalog library, with nested types for its capabilities and its
 * key/value metadata entries. The class-level property order fixes the field order in emitted
 * JSON. Defaults set at construction, the item type and the capability transfers, appear in output
 * unless they are overwritten. Metadata is held as an array of entries whose type, domain and
 * visibility are enums, which Jackson writes by constant name.
 */
package com.vmware.voss.model;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.util.Date;

/**
 * These names must match the JSON property names; the listed properties come first, in this order,
 * when serialized.
 */
@JsonPropertyOrder({"vcspVersion", "version", "id", "name", "created", "itemType", "itemsHref", "capabilities", "metadata"})
public class CatalogLib {
   private String version;
   private String name;
   // Written as a string with minute precision and a numeric zone offset, so seconds and
   // milliseconds are dropped and lost on a round trip.
   @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd'T'HH:mmZ")
   private Date created;
   @JsonProperty("itemsHref") private String itemsHref;
   private String id;
   // Defaults to the catalog item type, so a newly constructed library reports it without a setter
   // call.
   @JsonProperty("itemType") private String itemType = "vcsp.CatalogItem";
   private Capabilities capabilities;
   @JsonProperty("vcspVersion") private String vcspVersion;
   private CatalogMetadata[] metadata;


   public String getVersion() {
      return version;
   }

   public void setVersion(String version) {
      this.version = version;
   }

   public String getName() {
      return name;
   }

   public void setName(String name) {
      this.name = name;
   }

   public Date getCreated() {
      return created;
   }

   public void setCreated(Date created) {
      this.created = created;
   }

   public String getItemsHref() {
      return itemsHref;
   }

   public void setItemsHref(String itemsHref) {
      this.itemsHref = itemsHref;
   }

   public String getId() {
      return id;
   }

   public void setId(String id) {
      this.id = id;
   }

   public Capabilities getCapabilities() {
      return capabilities;
   }

   public void setCapabilities(Capabilities capabilities) {
      this.capabilities = capabilities;
   }

   public String getVcspVersion() {
      return vcspVersion;
   }

   public void setVcspVersion(String vcspVersion) {
      this.vcspVersion = vcspVersion;
   }

   public String getItemType() {
      return itemType;
   }

   public void setItemType(String itemType) {
      this.itemType = itemType;
   }

   public CatalogMetadata[] getMetadata() {
      return metadata;
   }

   public void setMetadata(CatalogMetadata[] metadata) {
      this.metadata = metadata;
   }


   // Fixed output order for the three capability properties.
   @JsonPropertyOrder({"transferIn", "transferOut", "generateIds"})
   public static class Capabilities {

      @JsonProperty("transferIn") private String[] transferIn;
      @JsonProperty("transferOut") private String[] transferOut;
      @JsonProperty("generateIds") private boolean generateIds;

      // Only constructor, so every instance starts with httpGet in both directions and ID
      // generation on; there are no setters, so values change only when Jackson fills the
      // annotated fields on read.
      public Capabilities() {
         this.generateIds = true;
         // Each instance gets its own one-element arrays, and the getters return them directly, so
         // a caller that edits an array changes this instance.
         this.transferIn = new String[]{"httpGet"};
         this.transferOut = new String[]{"httpGet"};
      }

      public String[] getTransferIn() {
         return transferIn;
      }

      public String[] getTransferOut() {
         return transferOut;
      }

      public boolean isGenerateIds() {
         return generateIds;
      }
   }

   // Kinds of value a metadata entry carries; the value itself is always stored as a string, so
   // NUMBER or DATETIME content must be parsed by whoever reads it.
   public enum MetadataType {
      STRING,
      BOOLEAN,
      DATETIME,
      NUMBER
   }

   public enum MetadataDomain {
      GENERAL,
      SYSTEM
   }

   public enum MetadataVisibility {
      PRIVATE,
      READONLY,
      READWRITE
   }

   // One metadata entry, made of plain getter/setter pairs; every field starts null until set.
   public static class CatalogMetadata {
      private MetadataType type;        // Type of metadata value
      private MetadataDomain domain;    // Metadata domain
      private String key;
      private String value;
      private MetadataVisibility visibility;    // Metadata visibility

      public MetadataType getType() {
         return type;
      }

      public void setType(MetadataType type) {
         this.type = type;
      }

      public MetadataDomain getDomain() {
         return domain;
      }

      public void setDomain(MetadataDomain domain) {
         this.domain = domain;
      }

      public String getKey() {
         return key;
      }

      public void setKey(String key) {
         this.key = key;
      }

      public String getValue() {
         return value;
      }

      public void setValue(String value) {
         this.value = value;
      }

      public MetadataVisibility getVisibility() {
         return visibility;
      }

      public void setVisibility(MetadataVisibility visibility) {
         this.visibility = visibility;
      }
   }
}
