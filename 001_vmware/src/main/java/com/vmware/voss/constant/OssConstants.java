/*
 * Gathers shared string constants: path separators, format templates, encryption and HMAC
 * identifiers, names of system-metadata keys stored with objects, ACL group identifiers, ids for
 * remote users, and the paths of internal endpoints. Several keys are composed from
 * X_SYS_META_PREFIX, and the *_WITH_VERSION templates need String.format with a version id before
 * use. Path constants that contain brace placeholders must have those filled before a request is
 * sent.
 */
package com.vmware.voss.constant;

/**
 * Common constants string in oss application
 */
public class OssConstants {
    /**
     * Private constructor to hide the implicit public one.
     */
    private OssConstants() {
    }
    
    public static final String SLASH = "/";
    public static final String DOT = ".";
    /**
     * A single backslash character; the doubled one in the source is a Java escape.
     */
    public static final String BACK_SLASH = "\\";
    /**
     * The percent-encoded form of BACK_SLASH, for use where a backslash has to appear inside a
     * URL.
     */
    public static final String ENCODED_BACK_SLASH = "%5C";
    public static final char CHAR_SLASH = '/';
    
    /**
     * A String, unlike CHAR_SLASH, so it can be used directly with String methods such as split or
     * concatenation.
     */
    public static final String CHAR_COLON = ":";
    public static final String COMMA = ",";
    public static final String AT = "@";
    
    public static final String ZONE_GMT = "GMT";
    public static final String CREATED_FROM_OVA = "from-ova";

    public static final String META_NAME_CONTENT_TYPE = "content-type";
    public static final String DEFAULT_SUB_USER_ID = "subuser";
    /**
     * Joins three values with newlines and no trailing newline: String.format with a, b and c
     * gives "a\nb\nc".
     */
    public static final String TEMP_URL_HMAC_BODY_FORMAT = "%s\n%s\n%s";
    /**
     * AES256 and aws:kms are the two values S3 defines for its server-side encryption header.
     */
    public static final String AES256 = "AES256";
    public static final String AWS_KMS = "aws:kms";
    /**
     * The algorithm name Java's Mac.getInstance accepts for HMAC with SHA-1.
     */
    public static final String HMAC_SHA1 = "HmacSHA1";

    public static final String REQUEST_ID = "RequestId";
    
    //These are the meta data header names in ECS response to a head object call
    //The first group is saved along with the customer data encryption
    public static final String X_SYS_META_PREFIX = "x-vmware-";
    /**
     * Written as a literal here, but it equals X_SYS_META_PREFIX + "encryption", like the keys
     * built from the prefix.
     */
    public static final String X_SYS_META_ENCRYPTION = "x-vmware-encryption";
    public static final String X_SYS_META_ENCRYPTION_LEVEL = "x-vmware-encryption-level";
    public static final String X_SYS_META_ENCRYPTION_ALGORITHM = X_SYS_META_PREFIX + "encryption-algorithm";
    public static final String X_SYS_META_ENCRYPTION_KEY = X_SYS_META_PREFIX + "encryption-oek";
    public static final String X_SYS_META_ENCRYPTION_KEY_MD5 = X_SYS_META_PREFIX + "encryption-key-md5";
    /**
     * A suffix template: formatting it with version id v1 gives "-v1".
     */
    public static final String X_SYS_META_VERSION_ID = "-%s";
    /**
     * Each *_WITH_VERSION template adds a version id to the matching key, for example formatting
     * the oek template with "7" gives the prefix followed by "encryption-oek-7".
     */
    public static final String X_SYS_META_ENCRYPTION_WITH_VERSION = X_SYS_META_PREFIX + "encryption-%s";
    public static final String X_SYS_META_ENCRYPTION_LEVEL_WITH_VERSION = X_SYS_META_PREFIX + "encryption-level-%s";
    public static final String X_SYS_META_ENCRYPTION_KEY_WITH_VERSION = X_SYS_META_PREFIX + "encryption-oek-%s";
    public static final String X_SYS_META_ENCRYPTION_KEY_MD5_WITH_VERSION = X_SYS_META_PREFIX + "encryption-key-md5-%s";
    
    public static final String X_SYS_META_TENANT = X_SYS_META_PREFIX + "tenant";
    public static final String X_SYS_META_OWNER = X_SYS_META_PREFIX + "owner";
    public static final String X_SYS_META_CREATOR = X_SYS_META_PREFIX + "creator";
    public static final String X_SYS_META_CREATED_AT = X_SYS_META_PREFIX + "created-at";
    public static final String X_SYS_META_MODIFIER = X_SYS_META_PREFIX + "modifier";
    public static final String X_SYS_META_MODIFIED_AT = X_SYS_META_PREFIX + "modified-at";
    public static final String X_SYS_META_MIME = X_SYS_META_PREFIX + "mime";
    public static final String X_SYS_META_LENGTH = X_SYS_META_PREFIX + "length";
    public static final String X_SYS_META_SLO_PART = X_SYS_META_PREFIX + "slo-part";
    public static final String X_SYS_META_OBJECT_LOCK_RULE_SET = X_SYS_META_PREFIX + "object-lock-rule-set";
    public static final String X_SYS_META_OBJECT_LOCK = X_SYS_META_PREFIX + "object-lock";
    public static final String X_SYS_META_SLO = "static-large-object";  //ec-s3 meta data in response to be consistent
    // with s3 behavior
    
    //Public groups in ACL
    public static final String ALL_USERS_GROUP = "http://acs.amazonaws.com/groups/global/AllUsers";
    public static final String AUTH_USERS_GROUP = "http://acs.amazonaws.com/groups/global/AuthenticatedUsers";
    public static final String LOG_DELIVERY_GROUP = "http://acs.amazonaws.com/groups/s3/LogDelivery";
    
    /**
     * The display name of the logging user; LOCALIZE_BUCKET_LOGGING_USER is a separate key for its
     * localised text.
     */
    public static final String BUCKET_LOGGING_USER_NAME = "System Logger";
    public static final String LOCALIZE_BUCKET_LOGGING_USER = "SYSTEM_LOGGER";
    
    public static final String REMOTE_USER_ID_PREFIX = "Remote:";
    /**
     * Starts with REMOTE_USER_ID_PREFIX, so ids built from it can be recognised by that prefix;
     * formatting with a and b gives "Remote:a->b".
     */
    public static final String REMOTE_USER_ID_FORMAT = "Remote:%s->%s";

    //CEIP endpoints
    public static final String CEIP_STAGING_ENDPOINT = "https://telemetry-stg.example";
    public static final String CEIP_PRODUCTION_ENDPOINT = "https://telemetry.example";
    
    /**
     * Paths of internal endpoints, each beginning with a slash so that it can be appended to a
     * base address.
     */
    public static final String INTERNAL_API_PATH_REGION_INFO = "/region-info";
    public static final String INTERNAL_API_PATH_HANDSHAKE = "/region-endpoints/handshake";
    public static final String INTERNAL_API_PATH_REGION_ENDPOINT_SYNC = "/region-endpoints/sync";
    public static final String INTERNAL_API_PATH_USER_KEY_SYNC = "/user-keys/sync";
    public static final String INTERNAL_API_TENANTS = "/tenants";
    
    public static final String INTERNAL_API_REGION_STORAGE_POLICIES = "/region-storage-policies";
    public static final String INTERNAL_API_REGION_STORAGE_POLICY = "/region-storage-policy";
    public static final String INTERNAL_API_TENANT_STORAGE_POLICY = "/tenant-storage-policy";
    public static final String INTERNAL_API_AUTO_ONBOARD_CONFIG = "/auto-onboard-config";
    
    /**
     * Brace placeholders must be filled before use, for example /tenants/{tenantId}/auto-onboard
     * with tenant 42 becomes /tenants/42/auto-onboard.
     */
    public static final String INTERNAL_API_TENANT_AUTO_ONBOARD = "/tenants/{tenantId}/auto-onboard";
    public static final String INTERNAL_API_CSE_CLUSTERS = "/cse-clusters";
    public static final String INTERNAL_API_TENANT = "/tenant/{tenantId}";
    public static final String INTERNAL_API_TENANT_STORAGE_ID = "/tenant-storage-id/{tenantId}";
    public static final String INTERNAL_API_GET_REGION_STORAGE_POLICY = "/region-storage-policy/{storagePolicyId}";
    /**
     * Split across two lines, but it is one constant path with two placeholders, tenantId and
     * userName, to fill.
     */
    public static final String INTERNAL_API_UPDATE_REGION_S3_USER_MAPPINGS = "/tenants/{tenantId}/users/{userName}" +
            "/storage-users";
}
