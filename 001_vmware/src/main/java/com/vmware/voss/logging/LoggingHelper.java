package com.vmware.voss.logging;

public final class LoggingHelper {
   private static final int KEY_MAST_PREFIX_LEN = 5;
   private static final String KEY_MASK = "********";

   private LoggingHelper() {
   }

   public static String mask(String secretKey) {
      if (secretKey == null) {
         return null;
      }

      int len = secretKey.length();
      // At most five characters, and at most a quarter of the key, are kept at each end. A
      // 12-character key keeps 3 and 3; a 4-character key keeps 1 and 1.
      int start = Math.min(len / 4, KEY_MAST_PREFIX_LEN);
      int end = len - start;

      return secretKey.substring(0, start) + KEY_MASK + secretKey.substring(end);
   }
}
