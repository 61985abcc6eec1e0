package com.vmware.voss.model;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Descriptor of one catalog item, written as its own JSON file and listed in items.json. The
 * version field must be declared here, since it is read back by reflection to bump it.
 */
public class CatalogItem {
   private String id;
   private String name;
   // The item type, such as "vcsp.ovf" or "vcsp.iso".
   private String type;
   private String version;
   // Same format as the created date of the library descriptor.
   @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd'T'HH:mmZ")
   private Date created;
   // Holds the fingerprint of the item's files, so it changes when any file changes.
   private String description;
   @JsonProperty("selfHref") private String selfHref;
   private List<CatalogFile> files = new ArrayList<>();

   // Used when a stored descriptor is read back.
   private CatalogItem() {
   }

   public CatalogItem(String type) {
      this.type = type;
   }

   public String getId() {
      return id;
   }

   public void setId(String id) {
      this.id = id;
   }

   public String getName() {
      return name;
   }

   public void setName(String name) {
      this.name = name;
   }

   public String getType() {
      return type;
   }

   public String getVersion() {
      return version;
   }

   public void setVersion(String version) {
      this.version = version;
   }

   public Date getCreated() {
      return created;
   }

   public void setCreated(Date created) {
      this.created = created;
   }

   public String getDescription() {
      return description;
   }

   public void setDescription(String description) {
      this.description = description;
   }

   public String getSelfHref() {
      return selfHref;
   }

   public void setSelfHref(String selfHref) {
      this.selfHref = selfHref;
   }

   public List<CatalogFile> getFiles() {
      return files;
   }


   /**
    * One stored file of an item, with the hrefs it can be fetched from.
    */
   public static class CatalogFile {
      private String name;
      private long size;
      private String etag;
      private String[] hrefs;

      public String getName() {
         return name;
      }

      public void setName(String name) {
         this.name = name;
      }

      public long getSize() {
         return size;
      }

      public void setSize(long size) {
         this.size = size;
      }

      public String getEtag() {
         return etag;
      }

      public void setEtag(String etag) {
         this.etag = etag;
      }

      public String[] getHrefs() {
         return hrefs;
      }

      public void setHrefs(String[] hrefs) {
         this.hrefs = hrefs;
      }
   }
}
