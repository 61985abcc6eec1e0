/*
 * Singleton entry point for message lookup. Both get overloads end in VipMessageBundle.translate;
 * the locale overload first sets LocaleUtility's locale, which translate reads back, and leaves it
 * set afterwards.
 */
package com.vmware.voss.i18n;

import com.vmware.vipclient.i18n.util.LocaleUtility;

import java.util.Locale;

import org.springframework.context.support.ReloadableResourceBundleMessageSource;

public enum MessageBundle {

	INSTANCE;
	private ReloadableResourceBundleMessageSource messageSource = new ReloadableResourceBundleMessageSource();

	private MessageBundle() {

		this.messageSource.setBasename("oss-messages");
		this.messageSource.setDefaultEncoding("UTF-8");
	}

	public String get(String key, Object... args) {
		return VipMessageBundle.INSTANCE.translate(key, args);
	}

	public String get(String key, Locale locale, Object... args) {
		LocaleUtility.setLocale(locale);
		return this.get(key, args);
	}

}
