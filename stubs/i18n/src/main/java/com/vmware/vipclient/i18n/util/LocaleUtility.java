/* Stand-in for the i18n client's per-thread locale (not the maker's library). */
package com.vmware.vipclient.i18n.util;

import java.util.Locale;

public final class LocaleUtility {
   private static final ThreadLocal<Locale> LOCALE = ThreadLocal.withInitial(Locale::getDefault);

   private LocaleUtility() {
   }

   public static Locale getLocale() {
      return LOCALE.get();
   }

   public static void setLocale(Locale locale) {
      LOCALE.set(locale == null ? Locale.getDefault() : locale);
   }
}
