package com.vmware.voss.model;

import java.util.List;

/**
 * The items.json descriptor: every item descriptor of a catalog, under one version. The version
 * field must be declared here, since it is read back by reflection to bump it.
 */
public class CatalogItems {
   private List<CatalogItem> items;
   private String version;

   // Used when a stored items.json is read back.
   private CatalogItems() {
   }

   public CatalogItems(List<CatalogItem> items, String version) {
      this.items = items;
      this.version = version;
   }

   public List<CatalogItem> getItems() {
      return items;
   }

   public String getVersion() {
      return version;
   }
}
