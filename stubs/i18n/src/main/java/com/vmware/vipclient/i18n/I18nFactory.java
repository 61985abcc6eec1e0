/*
 * Stand-in for the i18n client's factory (not the maker's library): hands out the translation
 * instance that reads the program's own bundle.
 */
package com.vmware.vipclient.i18n;

import com.vmware.vipclient.i18n.base.instances.TranslationMessage;

public final class I18nFactory {
   private final TranslationMessage translation;

   private I18nFactory(VIPCfg cfg) {
      this.translation = new TranslationMessage(cfg.isPseudo());
   }

   public static I18nFactory getInstance(VIPCfg cfg) {
      return new I18nFactory(cfg);
   }

   public Object getMessageInstance(Class<?> type) {
      return TranslationMessage.class.equals(type) ? translation : null;
   }
}
