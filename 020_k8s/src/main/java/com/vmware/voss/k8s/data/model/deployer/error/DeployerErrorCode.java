/*
 * Enumerates deployer failure codes, grouped by area: missing IDs, admin config, credentials,
 * instance operations and addresses. invalidK8sToken checks a code string against the three
 * service-account credential failures.
 */
package com.vmware.voss.k8s.data.model.deployer.error;

/**
 * Error codes.
 */
public enum DeployerErrorCode {
    ORG_ID_NOT_FOUND,
    SITE_ID_NOT_FOUND,
    CLUSTER_ID_NOT_FOUND,
    USER_ID_NOT_FOUND,
    INSTANCE_ID_NOT_FOUND,

    ADMIN_CONFIG_NOT_FOUND,
    ADMIN_CONFIG_IS_BAD,
    ADMIN_CONFIG_MORE_THAN_ONE_ITEM,

    AUTH_TOKEN_NOT_FOUND,
    SERVICE_ACCOUNT_NOT_FOUND,
    SERVICE_ACCOUNT_IS_BAD,
    SERVICE_ACCOUNT_IS_OTHERS,
    SERVICE_ACCOUNT_IS_INSUFFICIENT_AUTH,

    CLUSTER_NOT_FOUND,
    LIST_INSTANCE_ERROR,
    DELETE_INSTANCE_ERROR,
    CREATE_INSTANCE_ERROR,
    CREATE_INSTANCE_LINT_ERROR,
    CREATE_INSTANCE_NAME_TOO_LONG,
    CREATE_INSTANCE_VALIDATE_FAILED,

    INSTANCE_NOT_FOUND,
    INSTANCE_REQUEST_IS_BAD,
    EXCHANGE_SERVICE_ACCOUNT_ISSUE,
    INIT_CLUSTER_ISSUE,

    INDEX_INFO_TIME_OUT,
    RETRIEVE_INSTANCE_ADDRESSES_ERROR,
    INSTANCE_ADDRESSES_REQUEST_IS_BAD;

    /**
     * Compares against the enum names ignoring case, so "service_account_is_bad" returns true.
     * SERVICE_ACCOUNT_NOT_FOUND and AUTH_TOKEN_NOT_FOUND return false, and a null code throws
     * NullPointerException.
     */
    public static boolean invalidK8sToken(final String code) {
        return code.equalsIgnoreCase(SERVICE_ACCOUNT_IS_BAD.name())
                || code.equalsIgnoreCase(SERVICE_ACCOUNT_IS_OTHERS.name())
                || code.equalsIgnoreCase(SERVICE_ACCOUNT_IS_INSUFFICIENT_AUTH.name());
    }
}
