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
      // At most five characters are kept at each end. A 12-character key keeps 5 and 5; a
      // 4-character key keeps 2 and 2.
      int start = Math.min(len / 2, KEY_MAST_PREFIX_LEN);
      int end = Math.max(len - KEY_MAST_PREFIX_LEN, len / 2);

      return secretKey.substring(0, start) + KEY_MASK + secretKey.substring(end);
   }
}
