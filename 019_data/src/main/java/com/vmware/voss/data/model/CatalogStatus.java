/*
 * Catalog states, each holding a message key; getMessage looks the key up in
 * MessageBundle.INSTANCE on every call.
 */
package com.vmware.voss.data.model;

import com.vmware.voss.i18n.MessageBundle;

public enum CatalogStatus {
    PUBLISHED("CATALOG_STATE_PUBLISHED"), UNPUBLISHED("CATALOG_STATE_UNPUBLISHED"), NEW("CATALOG_STATE_NEW");

    private String code;

    CatalogStatus(String code) {
        this.code = code;
    }

    public String getMessage() {
        return MessageBundle.INSTANCE.get(code);
    }
}
