package com.vmware.voss.model;

import com.vmware.voss.i18n.MessageBundle;

/**
 * The types of media/vapp catalog file types supported.
 */
public enum CatalogFileType {
   OVA(".ova", "OVA_FILE"),
   OVF(".ovf", "OVF_FILE"),
   VMDK(".vmdk", "VMDK_FILE"),
   ISO(".iso", "ISO_FILE"),
   MF(".mf", "MF_FILE"),
   NVRAM(".nvram", "NVRAM_FILE");

   private String ext;
   private String code;

   CatalogFileType(String ext, String code) {
      this.ext = ext;
      this.code = code;
   }

   public String ext() {
      return this.ext;
   }

   /**
    * Return the localized title for this file type.
    */
   public String title() {
      // The code is used as the message key, and no format arguments are passed.
      return MessageBundle.INSTANCE.get(this.code, new Object[0]);
   }


   /**
    * Utility method to check if key represents a media or vapp template.
    */
   public static boolean isMediaOrVappTemplate(String key) {
      for (CatalogFileType fileType: CatalogFileType.values()) {
         // Suffix match is case-sensitive, so "x.OVA" is not a template. A null key throws
         // NullPointerException here, while the isXxx helpers below return false.
         if (key.endsWith(fileType.ext)) {
            return true;
         }
      }
      return false;
   }


   public static boolean isOva(String key) {
      return key != null && key.endsWith(OVA.ext);
   }

   public static boolean isOvf(String key) {
      return key != null && key.endsWith(OVF.ext);
   }

   public static boolean isIso(String key) {
      return key != null && key.endsWith(ISO.ext);
   }

   public static boolean isVmdk(String key) {
      return key != null && key.endsWith(VMDK.ext);
   }

   public static boolean isMf(String key) {
      return key != null && key.endsWith(MF.ext);
   }

   public static boolean isNvram(String key) {
      return key != null && key.endsWith(NVRAM.ext);
   }


   /**
    * Get the literal name of a catalog item by stripping off any file extension
    * or folder/sub-folders in the name.
    *
    * We always yield the first level name from item-name as input item-name
    * could be item or folder.
    * <br><br>
    * e.g.
    * <ul>
    *    <li>folder1.ova -> folder1
    *    <li>folder1/folder2/test.iso -> folder1
    * </ul>
    * And other non-Media Or Vapp Templates folder are as is.
    * @see #isMediaOrVappTemplate(String)
    */
   public static String getName(String itemName) {
      // Only a slash after index 0 truncates. For "/a.iso" the whole string is kept, and the
      // result is "/a".
      int slashIndex = itemName.indexOf("/");
      if (slashIndex > 0) {
         itemName = itemName.substring(0, slashIndex);
      }
      if (CatalogFileType.isMediaOrVappTemplate(itemName)) {
         // Never -1 here, because every matched extension starts with a dot. For example,
         // "disk.vmdk" gives "disk".
         return itemName.substring(0, itemName.lastIndexOf('.'));
      } else {
         return itemName;
      }
   }
}
