/*
 * Holds catalog file names, JSON key values, a page-size cap and extension allow-lists; the
 * private constructor prevents instantiation.
 */
package com.vmware.voss.service;

import com.vmware.voss.model.CatalogFileType;

public class CatalogConstants {
   private CatalogConstants() {}

   public static final String VCD_VAPP = "vcd-vapp";
   public static final String VAPP_ID = "vapp-id";
   public static final String KEY_EAQ = "key==";

   // These are the <key> tag values in lib.json and items.json
   public static final String CATALOG_KEY = "vcd-catalog";
   public static final String CATALOG_ITEM_KEY = "vcd-catalog-item";
   public static final String BAD_FILE_FORMAT = "BAD_FILE_FORMAT";

   // Catalog library
   public static final String CATALOG_LIB_FILE = "lib.json";
   // Catalog items
   public static final String CATALOG_ITEMS_FILE = "items.json";

   public static final String JSON_EXTENSION = ".json";

   public static final String VCSP = "vcsp";
   public static final String OTHER = "other";

   /**
    * Upper bound of 100 items for one catalog page, held as a Long.
    */
   public static final Long MAX_CATALOG_PAGE_ITEM_COUNT = 100L;

   /**
    * Each array is built from CatalogFileType extensions at class load: the root allows only ISO
    * and OVA, while a folder allows OVF, VMDK, ISO and MF, so OVA appears in the general list and
    * the root list but not the folder list.
    */
   public static final String[] ALLOWED_MEDIA_FILES =
         {CatalogFileType.OVA.ext(), CatalogFileType.OVF.ext(), CatalogFileType.VMDK.ext(), CatalogFileType.ISO.ext()};
   public static final String[] ALLOWED_MEDIA_FILES_UNDER_FOLDER =
         {CatalogFileType.OVF.ext(), CatalogFileType.VMDK.ext(), CatalogFileType.ISO.ext(), CatalogFileType.MF.ext()};
   public static final String[] ALLOWED_MEDIA_FILES_UNDER_ROOT =
         {CatalogFileType.ISO.ext(), CatalogFileType.OVA.ext()};

}
