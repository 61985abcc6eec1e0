/*
 * Collects path strings and parameter names for building admin REST requests as static constants
 * in a class that cannot be instantiated. Paths containing {id}, {namespace} or {uid} are
 * templates: callers replace those tokens with real values before sending. PARAM_NAMESPACE is used
 * both as a parameter key and, in the namespace paths, as a literal path segment.
 */
package com.vmware.voss.client.impl;

public class EcsAdminApiEndpoint {
    // common
    public static final String ID_PLACEHOLDER = "{id}";

    public static final String NAMESPACE_PLACEHOLDER = "{namespace}";

    public static final String UID_PLACEHOLDER = "{uid}";

    public static final String PARAM_NAMESPACE = "namespace";

    public static final String PARAM_LIMIT = "limit";

    public static final String PARAM_SIZE_UNIT = "sizeunit";

    public static final String PARAM_OFFSET = "offset";

    public static final String PARAM_INCLUDE_BUCKET_DETAIL = "include_bucket_detail";

    public static final String URI_SYSTEM_USER_LOGIN = "/login";

    public static final String URI_SYSTEM_USER_LOGOUT = "/logout";

    public static final String URI_SYSTEM_USER_ROOT = "/vdc/users/root";

    public static final String URI_VPOOL_LIST = "/vdc/data-service/vpools";

    // Namespace
    public static final String URI_NAMESPACE =
            "/object/namespaces" + "/" + PARAM_NAMESPACE;

    /**
     * Resolves to /object/namespaces/namespace/{id}, with {id} left for the caller to fill in.
     */
    public static final String URI_NAMESPACE_DETAILS =
            "/object/namespaces" + "/"
            + PARAM_NAMESPACE + "/" + ID_PLACEHOLDER;

    /**
     * Resolves to /object/namespaces/namespace/{namespace}/deactivate; for namespace ns1 the path
     * becomes /object/namespaces/namespace/ns1/deactivate after substitution.
     */
    public static final String URI_NAMESPACE_DELETE =
            "/object/namespaces" + "/" + PARAM_NAMESPACE
            + "/" + NAMESPACE_PLACEHOLDER + "/deactivate";

    public static final String URI_NAMESPACE_LIST =
            "/object/namespaces";

    /**
     * Example: namespace ns1 gives /object/billing/namespace/ns1/info.
     */
    public static final String URI_NAMESPACE_BILLING_INFO =
            "/object/billing/namespace" + "/"
            + NAMESPACE_PLACEHOLDER + "/" + "info";

    // Buckets
    public static final String URI_BUCKET_LIST = "/object/bucket";

    // User
    public static final String URI_OBJECT_USERS = "/object/users";

    public static final String URI_OBJECT_USER_DEACTIVATE =
            "/object/users/deactivate";

    public static final String URI_OBJECT_USER_LIST =
            "/object/users" + "/" + NAMESPACE_PLACEHOLDER;

    /**
     * For user u1 the substituted path is /object/users/u1/info.
     */
    public static final String URI_OBJECT_USER_INFO =
            "/object/users" + "/" + UID_PLACEHOLDER + "/info";

    public static final String URI_USER_SECRET_KEYS =
            "/object/user-secret-keys" + "/" + UID_PLACEHOLDER;

    public static final String URI_USER_LOCK =
            "/object/users/lock";

    // S3 Credential
    public static final String URI_USER_NAMESPACE_SECRET_KEYS =
            "/object/user-secret-keys" + "/" + UID_PLACEHOLDER + "/"
            + NAMESPACE_PLACEHOLDER;

    /**
     * Concatenates to the same string as URI_USER_SECRET_KEYS, /object/user-secret-keys/{uid}, so
     * the two constants are interchangeable as paths.
     */
    public static final String URI_USER_NAMESPACES_SECRET_KEYS =
            "/object/user-secret-keys" + "/" + UID_PLACEHOLDER;

    /**
     * Resolves to /object/user-secret-keys/{uid}/deactivate, sharing the user-secret-keys prefix
     * with the constants above.
     */
    public static final String URI_USER_SECRET_KEYS_DEACTIVATE =
            "/object/user-secret-keys" + "/" + UID_PLACEHOLDER
            + "/deactivate";

    // Config and Encoding
    public static final String URI_CONFIG_OBJECT_PROPERTIES =
            "/config/object/properties";

    // License Status
    public static final String URI_LICENSE = "/license";

    // Node
    public static final String URI_VDC_NODES = "/vdc/nodes";

    private EcsAdminApiEndpoint() {

    }
}
