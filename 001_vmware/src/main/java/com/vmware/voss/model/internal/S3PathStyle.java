/*
 * Lists three S3 path styles, each tied to a lowercase text value, and resolves text to the
 * matching constant.
 */
package com.vmware.voss.model.internal;

public enum S3PathStyle {

   COMPACT_PATH_STYLE("compact"),
   PREFIX_PATH_STYLE("prefix"),
   NO_PREFIX_PATH_STYLE("no-prefix");

   String value;

   S3PathStyle(String value) {
      this.value = value;
   }

   public String getValue() {
      return value;
   }

   /**
    * Compares case-insensitively against each value in declaration order, so "PREFIX" gives
    * PREFIX_PATH_STYLE. Null or unknown input matches nothing and throws IllegalArgumentException.
    */
   public static S3PathStyle getS3PathStyle(String style) {
      for (S3PathStyle s3PathStyle : S3PathStyle.values()) {
         if (s3PathStyle.getValue().equalsIgnoreCase(style)) {
            return s3PathStyle;
         }
      }

      throw new IllegalArgumentException(
            String.format("There is no matching S3 path style for the input %s", style));
   }
}
