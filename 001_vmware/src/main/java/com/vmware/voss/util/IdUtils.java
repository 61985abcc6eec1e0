package com.vmware.voss.util;

/**
 * Builds and splits the composite ids used for storage users and tenants.
 */
public class IdUtils {

    private static final String AT = "@";

    /**
     * Suffix that turns a storage tenant id into the grantee id standing for every user of that
     * tenant, e.g. "group1|".
     */
    private static final String WHOLE_TENANT_SUFFIX = "|";

    private IdUtils() {
    }

    /**
     * Joins user and tenant as "user@tenant".
     */
    public static String userNameCombineByAt(String tenantId, String userName) {
        return userName + AT + tenantId;
    }

    /**
     * The user part of "user@tenant", i.e. the text before the last '@'. Text without '@' is
     * returned as it is.
     */
    public static String userNameSubByAt(String id) {
        if (id == null) {
            return null;
        }
        int index = id.lastIndexOf(AT);
        return index < 0 ? id : id.substring(0, index);
    }

    /**
     * The namespace part of "user@namespace", i.e. the text after the last '@'. Text without '@'
     * is returned as it is.
     */
    public static String namespaceIdSubByAt(String id) {
        if (id == null) {
            return null;
        }
        int index = id.lastIndexOf(AT);
        return index < 0 ? id : id.substring(index + 1);
    }

    public static String getIdForWholeTenant(String tenantId) {
        return tenantId + WHOLE_TENANT_SUFFIX;
    }

    /**
     * Null gives false.
     */
    public static boolean isIdForWholeTenant(String id) {
        return id != null && id.endsWith(WHOLE_TENANT_SUFFIX);
    }

    /**
     * Strips the whole-tenant suffix; other ids are returned as they are.
     */
    public static String extractRawTenantId(String id) {
        return isIdForWholeTenant(id) ? id.substring(0, id.length() - WHOLE_TENANT_SUFFIX.length()) : id;
    }
}
