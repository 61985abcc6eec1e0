/*
 * Lists task kinds and turns each into message text. getDescription looks up the constant's code,
 * which equals its own name, in MessageBundle.INSTANCE, with the resource id as the argument.
 */
package com.vmware.voss.model;

import com.vmware.voss.i18n.MessageBundle;

public enum OssTaskType {
    CAPTURE_VAPP_TASK("CAPTURE_VAPP_TASK"),
    RESTORE_VAPP_TASK("RESTORE_VAPP_TASK"),
    UPLOAD_CATALOG_ITEM_TASK("UPLOAD_CATALOG_ITEM_TASK"),
    IMPORT_CATALOG_TASK("IMPORT_CATALOG_TASK");

    private String code;

    OssTaskType(String code) {
        this.code = code;
    }

    public String getDescription(String resourceId) {
        return MessageBundle.INSTANCE.get(code, resourceId);
    }
}
