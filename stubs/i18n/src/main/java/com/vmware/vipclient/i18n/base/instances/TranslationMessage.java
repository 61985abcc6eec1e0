/*
 * Stand-in for the i18n client's translation instance (not the maker's library): reads the
 * message from the bundle named by the caller on the classpath and formats it with its
 * arguments; a key that the bundle lacks is returned as it is.
 */
package com.vmware.vipclient.i18n.base.instances;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class TranslationMessage {
   private final boolean pseudo;

   public TranslationMessage(boolean pseudo) {
      this.pseudo = pseudo;
   }

   public String getString2(String component, String bundle, Locale locale, String key, Object... args) {
      String pattern;
      try {
         pattern = ResourceBundle.getBundle(bundle, locale == null ? Locale.getDefault() : locale).getString(key);
      } catch (MissingResourceException e) {
         pattern = key;
      }
      String message = args == null || args.length == 0 ? pattern : new MessageFormat(pattern, locale).format(args);
      return pseudo ? "@@" + message + "@@" : message;
   }
}
