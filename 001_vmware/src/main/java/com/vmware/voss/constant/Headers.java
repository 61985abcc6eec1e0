/*
 * Collects HTTP header names and a few header values as string constants so request and response
 * handling share one spelling. The groups cover standard HTTP headers, S3 request and response
 * headers, custom system-metadata headers written with objects, custom authentication headers, and
 * the values used for copy directives. CORS_EXPOSED_HEADERS is assembled from constants declared
 * further down, which works because each of them is a compile-time constant. The private
 * constructor leaves only static members.
 */
package com.vmware.voss.constant;

/**
 * All valid header names in http request and response and
 * default header values and patters
 */
public class Headers {
    private Headers() {}
    
    // Default CORS headers
    public static final String[] CORS_ALLOWED_HEADERS = { "*" };
    /**
     * Each entry is qualified with the class name, which Java needs for a forward reference to a
     * field declared later. Because every referenced field is a constant string, the array
     * receives its real value rather than null.
     */
    public static final String[] CORS_EXPOSED_HEADERS = { Headers.CONTENT_TYPE,
            Headers.CONTENT_ENCODING, Headers.CONTENT_DISPOSITION,
            Headers.X_FRAME_OPTIONS, Headers.LOCATION,
            Headers.VMWARE_OSS_KEY, Headers.VMWARE_OSS_CREATION_DATE,
            Headers.VMWARE_OSS_TENANT, Headers.VMWARE_OSS_OWNER,
            Headers.VMWARE_OSS_PATH, Headers.VMWARE_OSS_SIZE,
            Headers.S3_STORAGE_CLASS, Headers.S3_METADATA, Headers.S3_METADATA_PREFIX,
            Headers.S3_COPY_SOURCE, Headers.S3_COPY_BEHAVIOR_REPLACE,
            Headers.S3_COPY_BEHAVIOR_COPY, Headers.S3_X_AMZ_DATE,
            Headers.S3_TAGGING, Headers.S3_TAGGING_DIRECTIVE, Headers.ACCEPT_ENCODING,
            Headers.ACCEPT_LANGUAGE, Headers.CONTENT_LOCATION,
            Headers.LAST_MODIFIED, Headers.ETAG, Headers.S3_X_AMZ_RESTORE };
    
    // Fake headers for authentication, not compatible with S3 API
    public static final String X_VCENTER_AUTHORIZATION = "x-vcenter-authorization";
    /**
     * These values use upper case while others here use lower case; HTTP header names are
     * case-insensitive, so the case matters only where code compares strings directly.
     */
    public static final String X_VMWARE_VCLOUD_ACCESS_TOKEN = "X-VMWARE-VCLOUD-ACCESS-TOKEN";
    public static final String X_VMWARE_VCLOUD_AUTH_CONTEXT = "X-VMWARE-VCLOUD-AUTH-CONTEXT";
    public static final String X_VMWARE_VCLOUD_TENANT_CONTEXT = "X-VMWARE-VCLOUD-TENANT-CONTEXT";
    public static final String X_VMWARE_VCLOUD_CEIP_ID = "x-vmware-vcloud-ceip-id";
    
    public static final String X_OSS_USER_NAME = "x-oss-username";   //Used for console
    public static final String JWT = "jwt";                          //Used for console
    
    /**
     * A custom request header name for a verbose flag, outside both the HTTP and S3 sets.
     */
    public static final String VMWARE_OSS_VERBOSE = "VMWARE-OSS-VERBOSE";
    
    //Pre-defined HTTP Headers
    public static final String CONTENT_TYPE = "Content-Type";
    /**
     * Names defined by HTTP itself, written in their usual capitalisation.
     */
    public static final String CONTENT_LENGTH = "Content-Length";
    public static final String CONTENT_ENCODING = "Content-Encoding";
    public static final String CONTENT_DISPOSITION = "Content-Disposition";
    public static final String CONTENT_LOCATION = "Content-Location";
    public static final String CONTENT_LANGUAGE = "Content-Language";
    public static final String CONTENT_MD5 = "Content-MD5";
    public static final String CONTENT_RANGE = "Content-Range";

    public static final String ACCEPT = "Accept";
    public static final String ACCEPT_ENCODING = "Accept-Encoding";
    public static final String ACCEPT_RANGES = "Accept-Ranges";
    public static final String ACCEPT_LANGUAGE = "Accept-Language";

    public static final String LOCATION = "Location";
    public static final String AUTHORIZATION = "Authorization";
    public static final String WWW_AUTHENICATE = "WWW-Authenticate";
    public static final String X_FRAME_OPTIONS = "X-Frame-Options";

    public static final String DATE = "Date";
    public static final String LAST_MODIFIED = "Last-Modified";
    public static final String ETAG = "ETag";
    public static final String EXPIRES = "Expires";
    public static final String CACHE_CONTROL = "Cache-Control";

    public static final String USER_AGENT = "User-Agent";
    public static final String HOST = "Host";
    public static final String EXPECT = "Expect";
    public static final String RANGE = "Range";
    public static final String ORIGIN = "Origin";
    public static final String REFERER = "Referer";
    public static final String TRANSFER_ENCODING = "Transfer-Encoding";

    /**
     * A value for the Content-Disposition header, not a header name.
     */
    public static final String DISPOSITION_ATTACHMENT = "attachment";
    
    /**
     * The trailing space belongs to the prefix: the eight characters of "SESSION " are removed to
     * leave the token, so "SESSION abc" yields "abc".
     */
    public static final String AUTH_HEADER_PREFIX_SESSION = "SESSION ";
    
    //Pre-defined OSS system metadata
    /*
     * IMPORTANT: There are strong correlations between the codes for the following headers.
     * If any inconsistency, the object system meta data may get corrupted.
     */
    public static final String VMWARE_OSS_KEY = "X-VMWARE-VOSS-KEY";
    public static final String VMWARE_OSS_OWNER = "X-VMWARE-VOSS-OWNER";
    public static final String VMWARE_OSS_OWNER_ID = "X-VMWARE-VOSS-OWNER-ID";
    public static final String VMWARE_OSS_TENANT = "X-VMWARE-VOSS-TENANT";
    public static final String VMWARE_OSS_PATH = "X-VMWARE-VOSS-PATH";
    public static final String VMWARE_OSS_CREATION_DATE = "X-VMWARE-VOSS-CREATION-DATE";
    public static final String VMWARE_OSS_SIZE = "X-VMWARE-VOSS-SIZE";
    public static final String VMWARE_OSS_ENCRYPTION = "X-VMWARE-VOSS-ENCRYPTION";
    /**
     * Unlike the neighbouring names, these two values begin with "X-VMWARE-VOSE-" rather than
     * "X-VMWARE-VOSS-", so matching on the shared "VOSS" prefix string does not catch them; keep
     * the text exactly as written.
     */
    public static final String VMWARE_OSS_MULTISITE_TENANT = "X-VMWARE-VOSE-MULTISITE-TENANT";
    public static final String VMWARE_OSS_USER_CONTEXT = "X-VMWARE-VOSE-USER-CONTEXT";
    public static final String VMWARE_OSS_OBJECT_LOCK = "X-VMWARE-VOSS-OBJECT-LOCK";
    public static final String VMWARE_OSS_EVIDENCE = "X-VMWARE-VOSS-EVIDENCE";
    public static final String VMWARE_OSS_REGION = "X-VMWARE-VOSS-REGION";

    // S3 standard header - request specific
    public static final String S3_X_AMZ_DATE = "X-Amz-Date"; //UTC value
    public static final String S3_X_AMZ_ABORT_DATE = "x-amz-abort-date";
    public static final String S3_X_AMZ_ABORT_RULE_ID = "x-amz-abort-rule-id";
    public static final String S3_X_AMZ_EXPIRES = "X-Amz-Expires"; //Response
    
    // S3 standard headers - response
    public static final String S3_X_AMZ_EXPIRATION = "x-amz-expiration";
    public static final String S3_X_AMZ_CONTENT_SHA256 = "x-amz-content-sha256";
    public static final String S3_X_AMZ_REQUEST_ID = "x-amz-request-id";
    public static final String S3_X_AMZ_REQUEST_PAYER = "x-amz-request-payer";
    public static final String S3_X_AMZ_REQUEST_CHARGED = "x-amz-request-charged";
    public static final String S3_X_AMZ_VERSION_ID = "x-amz-version-id";
    public static final String S3_X_AMZ_MP_PARTS_COUNT = "x-amz-mp-parts-count";
    public static final String S3_X_AMZ_REPLICATION_STATUS = "x-amz-replication-status";
    
    // S3 standard headers - request
    public static final String S3_X_AMZ_BYPASS_GOVERNANCE_RETENTION = "x-amz-bypass-governance-retention";
    public static final String S3_X_AMZ_RESTORE_OUTPUT_PATH = "x-amz-restore-output-path";
    public static final String S3_X_AMZ_RESTORE = "x-amz-restore";
    public static final String S3_X_AMZ_MFA = "x-amz-mfa";
    public static final String S3_X_AMZ_TAGGING_COUNT = "x-amz-tagging-count";
    public static final String S3_X_AMZ_CONFIRM_REMOVE_SELF_BUCKET_ACCESS = "x-amz-confirm-remove-self-bucket-access";
    public static final String S3_X_AMZ_BUCKET_OBJECT_LOCK_TOKEN = "x-amz-bucket-object-lock-token";
    public static final String S3_X_AMZ_BUCKET_OBJECT_LOCK_ENABLED = "x-amz-bucket-object-lock-enabled";
    public static final String S3_X_AMZ_OBJECT_LOCK_LEGAL_HOLD = "x-amz-object-lock-legal-hold";
    public static final String S3_X_AMZ_OBJECT_LOCK_MODE = "x-amz-object-lock-mode";
    public static final String S3_X_AMZ_OBJECT_LOCK_RETAIN_UNTIL_DATE = "x-amz-object-lock-retain-until-date";
    public static final String S3_X_AMZ_DECODED_CONTENT_LENGTH = "x-amz-decoded-content-length";
    public static final String S3_X_AMZ_EXPECTED_BUCKET_OWNER = "x-amz-expected-bucket-owner";
    
    // S3 standard headers - object metadata
    public static final String S3_METADATA_PREFIX = "x-amz-meta-";
    /**
     * This is the pattern "x-amz-meta-*", not a literal header; a user metadata key such as color
     * travels as "x-amz-meta-color", which is built from S3_METADATA_PREFIX.
     */
    public static final String S3_METADATA = S3_METADATA_PREFIX + "*";
    /**
     * In S3 this directive takes COPY or REPLACE, the values declared at the end of this class.
     */
    public static final String S3_METADATA_DIRECTIVE = "x-amz-metadata-directive";
    
    //Tags
    public static final String S3_TAGGING = "x-amz-tagging";
    /**
     * Takes the same COPY or REPLACE values as the metadata directive, but applies them to object
     * tags.
     */
    public static final String S3_TAGGING_DIRECTIVE = "x-amz-tagging-directive";
    
    // S3 standard headers - conditions
    public static final String IF_MATCH = "If-Match";
    public static final String IF_NONE_MATCH = "If-None-Match";
    public static final String IF_MODIFIED_SINCE = "If-Modified-Since";
    public static final String IF_UNMODIFIED_SINCE = "If-Unmodified-Since";
    
    // S3 standard headers - copy source
    public static final String S3_COPY_SOURCE = "x-amz-copy-source";
    /**
     * In S3 this carries a byte range such as "bytes=0-99", used when copying part of a source
     * object.
     */
    public static final String S3_COPY_SOURCE_RANGE = "x-amz-copy-source-range";
    public static final String S3_COPY_SOURCE_IF_MATCH = "x-amz-copy-source-if-match";
    public static final String S3_COPY_SOURCE_IF_NONE_MATCH = "x-amz-copy-source-if-none-match";
    public static final String S3_COPY_SOURCE_IF_UNMODIFIED_SINCE = "x-amz-copy-source-if-unmodified-since";
    public static final String S3_COPY_SOURCE_IF_MODIFIED_SINCE = "x-amz-copy-source-if-modified-since";
    public static final String S3_COPY_SOURCE_VERSION_ID = "x-amz-copy-source-version-id";
    
    // S3 standard headers - storage class
    public static final String S3_STORAGE_CLASS = "x-amz-storage-class";
    
    // S3 standard headers - access control
    public static final String S3_AMZ_ACL = "x-amz-acl";
    public static final String S3_GRANT_READ = "x-amz-grant-read";
    public static final String S3_GRANT_WRITE = "x-amz-grant-write";
    public static final String S3_GRANT_READ_ACP = "x-amz-grant-read-acp";
    public static final String S3_GRANT_WRITE_ACP = "x-amz-grant-write-acp";
    public static final String S3_GRANT_FULL_CONTROL = "x-amz-grant-full-control";
    
    // S3 standard headers - server side encryption
    public static final String S3_SSE = "x-amz-server-side-encryption";
    public static final String S3_SSE_CUSTOMER_ALGORITHM = "x-amz-server-side-encryption-customer-algorithm";
    public static final String S3_SSE_CUSTOMER_KEY = "x-amz-server-side-encryption-customer-key";
    public static final String S3_SSE_CUSTOMER_KEY_MD5 = "x-amz-server-side-encryption-customer-key-md5";
    public static final String S3_SSE_AWS_KMS_KEY_ID = "x-amz-server-side-encryption-aws-kms-key-id";
    public static final String S3_SSE_AWS_KMS_CONTEXT = "x-amz-server-side-encryption-context";
    /**
     * Split across two lines, but the concatenation is still a compile-time constant, so the value
     * is one continuous header name.
     */
    public static final String S3_SOURCE_SSE_CUSTOMER_ALGORITHM = "x-amz-copy-source-server-side-encryption-customer" +
            "-algorithm";
    public static final String S3_SOURCE_SSE_CUSTOMER_KEY = "x-amz-copy-source-server-side-encryption-customer-key";
    public static final String S3_SOURCE_SSE_CUSTOMER_KEY_MD5 = "x-amz-copy-source-server-side-encryption-customer-key" +
            "-md5";
    
    // S3 standard headers - redirect
    public static final String S3_REDIRECT_LOCATION = "x-amz-website-redirect-location";

    // Customized headers for vECS and vECS S3 gateway inbound traffic
    public static final String STORAGE_POLICY_ID = "x-gmt-policyid";
    public static final String ECS_SDS_AUTH_TOKEN = "X-SDS-AUTH-TOKEN";
    
    // Customized header values
    public static final String S3_COPY_BEHAVIOR_COPY = "COPY";
    public static final String S3_COPY_BEHAVIOR_REPLACE = "REPLACE";
}
