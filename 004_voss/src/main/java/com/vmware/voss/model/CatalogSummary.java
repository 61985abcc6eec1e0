package com.vmware.voss.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Summary of a catalog: the count and total size of its items per file type, plus the media and
 * vApp template counts derived from them.
 */
public class CatalogSummary {
   private String catalogName;
   // Starts empty, and holds one entry per file type that has items.
   private List<ItemSummary> items = new ArrayList<>();
   private long mediaCount;
   private long vappTemplateCount;

   public String getCatalogName() {
      return catalogName;
   }

   public void setCatalogName(String catalogName) {
      this.catalogName = catalogName;
   }

   public List<ItemSummary> getItems() {
      return items;
   }

   public long getMediaCount() {
      return mediaCount;
   }

   public void setMediaCount(long mediaCount) {
      this.mediaCount = mediaCount;
   }

   public long getVappTemplateCount() {
      return vappTemplateCount;
   }

   public void setVappTemplateCount(long vappTemplateCount) {
      this.vappTemplateCount = vappTemplateCount;
   }


   /**
    * Count and total size of the catalog items of one file type, with the type's localized title.
    */
   public static class ItemSummary {
      private CatalogFileType key;
      private String title;
      private long count;
      private long size;

      public CatalogFileType getKey() {
         return key;
      }

      public void setKey(CatalogFileType key) {
         this.key = key;
      }

      public String getTitle() {
         return title;
      }

      public void setTitle(String title) {
         this.title = title;
      }

      public long getCount() {
         return count;
      }

      public void setCount(long count) {
         this.count = count;
      }

      public long getSize() {
         return size;
      }

      public void setSize(long size) {
         this.size = size;
      }
   }
}
