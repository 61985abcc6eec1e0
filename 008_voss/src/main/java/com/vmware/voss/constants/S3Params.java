/*
 * String constants for S3 request parameter names, most of them bucket or object subresources such
 * as acl, tagging or versioning, plus a header name and the S3 XML namespace. Each "!" constant
 * negates one base name.
 */
package com.vmware.voss.constants;

public class S3Params {

    /**
     * Private constructor: the class only holds constants and is never instantiated.
     */
    private S3Params(){}

    public static final String PARAM_TAGGING = "tagging";
    public static final String PARAM_CORS = "cors";
    public static final String PARAM_ACL = "acl";
    public static final String PARAM_COPY = "copy";
    public static final String PARAM_META = "meta";
    public static final String PARAM_PERMISSIONS = "permissions";
    public static final String PARAM_SYNC = "sync";
    public static final String PARAM_SHARED = "shared";
    public static final String PARAM_ALL = "all";
    public static final String PARAM_CANNED_ACLS = "cannedAcls";
    public static final String PARAM_DELETE = "delete";
    public static final String PARAM_ENCRYPTION = "encryption";
    public static final String PARAM_INVENTORY = "inventory";
    public static final String PARAM_ANALYTICS = "analytics";
    public static final String PARAM_LIFECYCLE = "lifecycle";
    public static final String PARAM_POLICY = "policy";
    public static final String PARAM_REPLICATION = "replication";
    public static final String PARAM_WEBSITE = "website";
    public static final String PARAM_METRICS = "metrics";
    public static final String PARAM_ACCELERATE = "accelerate";
    public static final String PARAM_LOGGING = "logging";
    /**
     * Hyphenated like object-lock and legal-hold below, unlike the camel-case names such as
     * uploadId.
     */
    public static final String PARAM_SET_LOG_DELIVERY = "set-log-delivery";
    public static final String PARAM_VERSIONING = "versioning";
    public static final String PARAM_VERSIONS = "versions";
    public static final String PARAM_LOCATION = "location";
    public static final String PARAM_UPLOADS = "uploads";
    /**
     * Unlike flag-style subresources, uploadId and partNumber carry values in multipart upload
     * requests.
     */
    public static final String PARAM_UPLOAD_ID = "uploadId";
    public static final String PARAM_PART_NUMBER = "partNumber";
    public static final String PARAM_FOLDER = "folder";
    public static final String PARAM_SUMMARY = "summary";
    public static final String PARAM_PUBLISH = "publish";
    public static final String PARAM_SHARE = "share";
    public static final String PARAM_IMPORT = "import";
    public static final String PARAM_RESTORE = "restore";
    public static final String PARAM_EXPORTS = "exports";
    public static final String PARAM_SELECT = "select";
    /**
     * Name and value differ: the constant is PARAM_PUBLISH_VERSION but the value is "pubVersion".
     */
    public static final String PARAM_PUBLISH_VERSION = "pubVersion";
    /**
     * The only name here without the PARAM_ prefix; its value is the versionId query parameter.
     */
    public static final String VERSION_ID = "versionId";
    public static final String PARAM_REQUEST_PAYMENT = "requestPayment";
    public static final String PARAM_PUBLIC_ACCESS_BLOCK = "publicAccessBlock";
    public static final String PARAM_POLICY_STATUS = "policyStatus";
    public static final String PARAM_OBJECT_LOCK = "object-lock";
    public static final String PARAM_RETENTION = "retention";
    public static final String PARAM_LEGAL_HOLD = "legal-hold";
    public static final String PARAM_NOTIFICATION = "notification";
    public static final String PARAM_TORRENT = "torrent";

    /**
     * Not part of the S3 subresource list.
     */
    public static final String PARAM_EXIST = "exist";
    public static final String PARAM_FROM_PLATFORM = "fromPlatform";

    /**
     * Prepended to a base name to form its negated constant, e.g. PARAM_NOT_ACL is "!acl". Since
     * both operands are constants, each concatenation is itself a compile-time constant and can be
     * used in annotation values or switch labels. Not every base name has one: PARAM_COPY,
     * PARAM_SET_LOG_DELIVERY, PARAM_IMPORT, PARAM_EXPORTS, VERSION_ID and PARAM_FROM_PLATFORM have
     * none.
     */
    public static final String PREFIX_NOT = "!";
    public static final String PARAM_NOT_ACL = PREFIX_NOT + PARAM_ACL;
    public static final String PARAM_NOT_META = PREFIX_NOT + PARAM_META;
    public static final String PARAM_NOT_PERMISSIONS = PREFIX_NOT + PARAM_PERMISSIONS;
    public static final String PARAM_NOT_CANNED_ACLS = PREFIX_NOT + PARAM_CANNED_ACLS;
    public static final String PARAM_NOT_TAGGING = PREFIX_NOT + PARAM_TAGGING;
    public static final String PARAM_NOT_DELETE = PREFIX_NOT + PARAM_DELETE;
    public static final String PARAM_NOT_SHARED = PREFIX_NOT + PARAM_SHARED;
    public static final String PARAM_NOT_ALL = PREFIX_NOT + PARAM_ALL;
    public static final String PARAM_NOT_CORS = PREFIX_NOT + PARAM_CORS;
    public static final String PARAM_NOT_ENCRYPTION = PREFIX_NOT + PARAM_ENCRYPTION;
    public static final String PARAM_NOT_INVENTORY = PREFIX_NOT + PARAM_INVENTORY;
    public static final String PARAM_NOT_ANALYTICS = PREFIX_NOT + PARAM_ANALYTICS;
    public static final String PARAM_NOT_LIFECYCLE = PREFIX_NOT + PARAM_LIFECYCLE;
    public static final String PARAM_NOT_POLICY = PREFIX_NOT + PARAM_POLICY;
    public static final String PARAM_NOT_REPLICATION = PREFIX_NOT + PARAM_REPLICATION;
    public static final String PARAM_NOT_WEBSITE = PREFIX_NOT + PARAM_WEBSITE;
    public static final String PARAM_NOT_METRICS = PREFIX_NOT + PARAM_METRICS;
    public static final String PARAM_NOT_SYNC = PREFIX_NOT + PARAM_SYNC;
    public static final String PARAM_NOT_ACCELERATE = PREFIX_NOT + PARAM_ACCELERATE;
    public static final String PARAM_NOT_LOGGING = PREFIX_NOT + PARAM_LOGGING;
    public static final String PARAM_NOT_VERSIONING = PREFIX_NOT + PARAM_VERSIONING;
    public static final String PARAM_NOT_VERSIONS = PREFIX_NOT + PARAM_VERSIONS;
    public static final String PARAM_NOT_LOCATION = PREFIX_NOT + PARAM_LOCATION;

    /**
     * Constant names drop the inner underscore (PARTNUMBER, UPLOADID), but the values keep the
     * base spelling, e.g. "!partNumber".
     */
    public static final String PARAM_NOT_PARTNUMBER = PREFIX_NOT + PARAM_PART_NUMBER;
    public static final String PARAM_NOT_UPLOADID = PREFIX_NOT + PARAM_UPLOAD_ID;
    public static final String PARAM_NOT_UPLOADS = PREFIX_NOT + PARAM_UPLOADS;
    public static final String PARAM_NOT_FOLDER = PREFIX_NOT + PARAM_FOLDER;
    public static final String PARAM_NOT_SUMMARY = PREFIX_NOT + PARAM_SUMMARY;
    public static final String PARAM_NOT_PUBLISH = PREFIX_NOT + PARAM_PUBLISH;
    public static final String PARAM_NOT_SHARE = PREFIX_NOT + PARAM_SHARE;
    public static final String PARAM_NOT_PUBLISH_VERSION = PREFIX_NOT + PARAM_PUBLISH_VERSION;
    public static final String PARAM_NOT_REQUEST_PAYMENT = PREFIX_NOT + PARAM_REQUEST_PAYMENT;
    public static final String PARAM_NOT_PUBLIC_ACCESS_BLOCK = PREFIX_NOT + PARAM_PUBLIC_ACCESS_BLOCK;
    /**
     * From here the names repeat PARAM (PARAM_NOT_PARAM_...); the values still follow the same
     * pattern, e.g. "!policyStatus".
     */
    public static final String PARAM_NOT_PARAM_POLICY_STATUS = PREFIX_NOT + PARAM_POLICY_STATUS;
    public static final String PARAM_NOT_PARAM_OBJECT_LOCK = PREFIX_NOT + PARAM_OBJECT_LOCK;
    public static final String PARAM_NOT_PARAM_RETENTION = PREFIX_NOT + PARAM_RETENTION;
    public static final String PARAM_NOT_PARAM_LEGAL_HOLD = PREFIX_NOT + PARAM_LEGAL_HOLD;
    public static final String PARAM_NOT_PARAM_NOTIFICATION = PREFIX_NOT + PARAM_NOTIFICATION;
    public static final String PARAM_NOT_PARAM_TORRENT = PREFIX_NOT + PARAM_TORRENT;
    public static final String PARAM_NOT_PARAM_RESTORE = PREFIX_NOT + PARAM_RESTORE;
    public static final String PARAM_NOT_PARAM_SELECT = PREFIX_NOT + PARAM_SELECT;

    /**
     * Negated form of the non-S3 "exist" name, giving "!exist".
     */
    public static final String PARAM_NOT_PARAM_EXIST = PREFIX_NOT + PARAM_EXIST;

    /**
     * Written as a literal rather than built from PREFIX_NOT, but it has the same "!" form, here
     * applied to the S3 copy-source header name instead of a query parameter.
     */
    public static final String HEADER_NOT_COPY_SOURCE = "!x-amz-copy-source";

    // XML
    public static final String XML_NS_AWS_S3 = "http://s3.amazonaws.com/doc/2006-03-01/";

}
