/*
 * Singleton wrapper around the translation client. Its constructor runs once, on first use of
 * INSTANCE. It loads the "vip-config" configuration, then applies overrides from system
 * properties, starts the service, attaches a MessageCache and creates the I18nFactory. A
 * VIPClientInitException is rethrown as OssException from enum construction, so the first access
 * fails. Each translate call looks up the key in the "backend" component and "oss-messages"
 * bundle, using the locale currently held by LocaleUtility.
 */
package com.vmware.voss.i18n;

import com.vmware.vipclient.i18n.I18nFactory;
import com.vmware.vipclient.i18n.VIPCfg;
import com.vmware.vipclient.i18n.base.cache.MessageCache;
import com.vmware.vipclient.i18n.base.instances.TranslationMessage;
import com.vmware.vipclient.i18n.exceptions.VIPClientInitException;
import com.vmware.vipclient.i18n.util.LocaleUtility;
import com.vmware.voss.error.OssException;

import java.util.Locale;

import org.springframework.http.HttpStatus;

public enum VipMessageBundle {
    INSTANCE;

    private static final String COMPONENT = "backend";
    private static final String BUNDLE = "oss-messages";
    private static final String VIP_CONFIG = "vip-config";
    private I18nFactory factory;

    VipMessageBundle() {
        VIPCfg cfg = VIPCfg.getInstance();
        try {
            cfg.initialize(VIP_CONFIG);
        } catch (VIPClientInitException e) {
            throw new OssException(e,  HttpStatus.INTERNAL_SERVER_ERROR, "Failed to initialize VIP service.");
        }
        // Overrides are applied after the config file is loaded, before the service starts.
        VipSysPropertyParser.setVipCfgArgs(cfg);
        cfg.initializeVIPService();
        cfg.createTranslationCache(MessageCache.class);
        factory = I18nFactory.getInstance(cfg);
    }

    /**
     * The body is empty; calling it only forces the enum's one-time construction earlier.
     */
    public void init() {

    }

    public String translate(String key, Object[] args) {
        TranslationMessage t = (TranslationMessage) factory.getMessageInstance(TranslationMessage.class);

        Locale locale = LocaleUtility.getLocale();
        return t.getString2(COMPONENT, BUNDLE, locale, key, args);
    }
}
