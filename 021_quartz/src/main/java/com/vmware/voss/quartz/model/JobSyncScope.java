/*
 * Names the scope of a sync run and matches incoming scope strings against the constant names
 * exactly, case-sensitively.
 */
package com.vmware.voss.quartz.model;

import java.util.Arrays;

public enum JobSyncScope {
   ALL,
   MULTISITE,
   SPECIFIC;

   public static boolean isAll(String scope){
      return ALL.toString().equals(scope);
   }

   public static boolean isMultiSite(String scope){
      return MULTISITE.toString().equals(scope);
   }

   public static boolean isSpecific(String scope){
      return SPECIFIC.toString().equals(scope);
   }

   /**
    * Returns null for an unknown, differently cased or null string, where valueOf would throw
    * instead.
    */
   public static JobSyncScope parse(String str) {
      return Arrays.stream(values())
            .filter(scope -> scope.toString().equals(str))
            .findFirst()
            .orElse(null);
   }
}
