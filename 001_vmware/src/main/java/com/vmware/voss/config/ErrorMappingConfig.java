package com.vmware.voss.config;

import com.google.common.base.Strings;

import java.util.AbstractMap;
import java.util.Locale;
import java.util.Map;

import org.springframework.context.support.ReloadableResourceBundleMessageSource;

/**
 * Singleton that maps client error codes to an http code and message
 * read from a resource bundle.
 */
public enum ErrorMappingConfig {

    INSTANCE;

    private static final String SEPARATOR = ":";

    private ReloadableResourceBundleMessageSource mappingSource =
            new ReloadableResourceBundleMessageSource();

    private ErrorMappingConfig() {
        mappingSource.setBasename("storage-client-error-mapping");
        mappingSource.setDefaultEncoding("UTF-8");
    }

    /**
     * Get error http code and message by a specified client exception enumeration.
     * 
     * @param clientCode client exception code.
     * @return Entry for http code and message, null if the mapping is empty.
     */
    public Map.Entry<Integer, String> get(String clientCode) {
        // Spring throws NoSuchMessageException for an unknown code, so null is returned only for
        // an empty message.
        String value = mappingSource.getMessage(clientCode, null, Locale.US);
        if (Strings.isNullOrEmpty(value)) {
            return null;
        }
        // Values have the form "code:message"; for example, "404:Not found" yields (404, "Not
        // found"). Further colons stay in the message, and a non-numeric code throws
        // NumberFormatException.
        String[] mapping = value.split(SEPARATOR, 2);
        return new AbstractMap.SimpleEntry<>(Integer.parseInt(mapping[0]), mapping[1]);
    }
}
