package com.vmware.voss.client;

import com.google.common.base.Strings;
import com.vmware.voss.error.InvalidArgumentException;

public class VCloudParamHelper {
   private static final char URN_DELIMITER = ':';
   private static final char PATH_DELIMITER = '/';

   // Default sorted value
   public static final String NAME = "name";
   public static final String ID = "id";

   private VCloudParamHelper() {
   }

   /**
    * Return VCloud supported sortAsc/sortDesc key
    * Possible inputs: orderBy=name | orderBy=name asc | orderBy=name desc
    */
   public static String parseSortKey(String order) {
      if (Strings.isNullOrEmpty(order)) {
         return null;
      }

      // Splits on single spaces, so "name desc" gives sortDesc. A double space leaves an empty
      // second token and throws, and tokens after the second are ignored.
      String[] seg = order.split(" ");
      if (seg.length == 1 || seg[1].equalsIgnoreCase("asc")) {
         return "sortAsc";
      } else if (seg[1].equalsIgnoreCase("desc")) {
         return "sortDesc";
      } else {
         throw new InvalidArgumentException("ERROR_ILLEGAL_ORDER_PARAM", new Object[] {order});
      }
   }

   /**
    * Return VCloud supported sort property
    * Possible inputs: orderBy=name | orderBy=name asc | orderBy=name desc
    */
   public static String parseSortValue(String order) {
      if (Strings.isNullOrEmpty(order)) {
         return NAME;
      }

      // Only the name property is currently supported
      String[] seg = order.split(" ");
      // Matched case-insensitively but always returned as lowercase "name". The direction token is
      // not checked here.
      if (NAME.equalsIgnoreCase(seg[0])) {
         return NAME;
      } else {
         throw new InvalidArgumentException("ERROR_ILLEGAL_ORDER_PROPERTY", new Object[] {seg[0]});
      }
   }

   /**
    *  Converts a filter to vcloud filter syntax
    */
   public static String normalizeFilter(String filter) {
      // Only lowercase, space-padded words are replaced: "a==1 and b==2 or c==3" becomes
      // "a==1;b==2,c==3". A null filter throws.
      return filter.replaceAll(" and ", ";")
               .replaceAll(" or ", ",");
   }

   /**
    * Extract urn id string from the given urn.
    *  <p>
    *  The example:
    *  <p>
    *  urn:vcloud:task:2d455af9-d783-4f77-8dfb-0eb8530beaed
    *  <p>
    *  => {@code 2d455af9-d783-4f77-8dfb-0eb8530beaed}
    */
   public static String extractUrnId(String id) {
      // A string without the delimiter is returned whole, and null gives an empty string. The same
      // holds for path ids.
      return id == null ? "" : id.substring(id.lastIndexOf(URN_DELIMITER) + 1);
   }

   /**
    * Extract path id string from the given uri.
    *  <p>
    *  The example:
    *  <p>
    *  https://addr:port/api/path/2d455af9-d783-4f77-8dfb-0eb8530beaed
    *  <p>
    *  => {@code 2d455af9-d783-4f77-8dfb-0eb8530beaed}
    */
   public static String extractPathId(String uri) {
      return uri == null ? "" : uri.substring(uri.lastIndexOf(PATH_DELIMITER) + 1);
   }
}
