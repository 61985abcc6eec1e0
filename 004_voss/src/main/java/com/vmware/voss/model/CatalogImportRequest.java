package com.vmware.voss.model;

/**
 * Request body to import the items of a catalog into a vCloud catalog of the given name.
 */
public class CatalogImportRequest {
   private String catalogName;

   public String getCatalogName() {
      return catalogName;
   }

   public void setCatalogName(String catalogName) {
      this.catalogName = catalogName;
   }
}
