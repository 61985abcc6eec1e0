/*
 * Holds the literal query-parameter names as string constants, so callers share one spelling for
 * each. The class only carries values and cannot be instantiated.
 */
package com.vmware.voss.constant;

public class QueryParams {
    /**
     * Each value is the exact name on the wire and is matched case by case. Most values are
     * lower-case hyphenated words, but a few are camelCase, so read the value rather than deriving
     * it from the constant name.
     */
    public static final String VERSION = "version";
    public static final String LIMIT = "limit";
    public static final String OFFSET = "offset";
    public static final String FILTER = "filter";
    public static final String FIELDS = "fields";
    public static final String SORT = "sort";
    public static final String ORDER = "order";
    public static final String TENANT = "tenant";
    public static final String TYPE = "type";
    public static final String START_DATE = "start-date";
    public static final String END_DATE = "end-date";
    public static final String FETCH_VISIBLE = "fetch-visible";
    /**
     * SORT_ASC and SORT_DESC are camelCase names, separate from the SORT and ORDER pair above.
     */
    public static final String SORT_ASC = "sortAsc";
    public static final String SORT_DESC = "sortDesc";
    public static final String PAGE = "page";
    /**
     * PAGE_SIZE is "pageSize", while PAGE_HYPHEN_SIZE further down is "page-size"; they are
     * different strings and are not interchangeable.
     */
    public static final String PAGE_SIZE = "pageSize";
    public static final String FORMAT = "format";
    public static final String INCLUDE_PERMISSIONS = "include-permissions";
    public static final String INCLUDE_USAGE = "include-usage";
    public static final String APP_ID = "app-id";
    public static final String OWNER = "owner";
    public static final String LANG = "lang";
    public static final String REGION = "region";
    public static final String INCLUDE_REMOTE_TENANT = "include-remote-tenant";
    public static final String REGION_OFFSET = "region-offset";
    public static final String TOKEN = "token";
    public static final String MULTISITE_TENANT = "multisite-tenant";
    public static final String TENANT_CONTEXT = "tenant-context";
    public static final String USER_CONTEXT = "user-context";
    public static final String AUTH_CONTEXT = "auth-context";
    public static final String FORCE_DELETE = "force-delete";
    public static final String DELETE_NON_EMPTY = "delete-non-empty";
    public static final String INCLUDE_DELETED = "include-deleted";
    public static final String FILTER_ENCODED = "filterEncoded";
    /**
     * These five keep the mixed-case spelling of the Amazon S3 Signature Version 4 presigned-URL
     * query parameters, so changing the case changes the name.
     */
    public static final String X_AMZ_CREDENTIAL = "X-Amz-Credential";
    public static final String X_AMZ_ALGORITHM = "X-Amz-Algorithm";
    public static final String X_AMZ_SIGNEDHEADERS = "X-Amz-SignedHeaders";
    public static final String X_AMZ_SIGNATURE = "X-Amz-Signature";
    public static final String X_AMZ_DATE = "X-Amz-Date";
    public static final String INCLUDE_ONBOARD_TIMELINE = "include-onboard-timeline";
    public static final String CLEAN_BEFORE_READY = "clean-before-ready";
    public static final String PURGE = "purge";
    public static final String DATA_CENTERS = "data-centers";
    public static final String PERIOD = "period";
    public static final String BUCKET = "bucket";
    public static final String OPERATION = "operation";
    public static final String START_TIME = "start-time";
    public static final String END_TIME = "end-time";
    public static final String GRANULARITY = "granularity";
    public static final String TIMESTAMP_MARKER = "timestamp-marker";
    public static final String PAGE_HYPHEN_SIZE = "page-size";
    public static final String WITH_HEALTH = "with-health";
    public static final String SITE_ID = "site-id";
    public static final String ON_FLY_PROPS = "on-fly-props";

    /**
     * Private, so the class is reached only through its static constants.
     */
    private QueryParams() {
    }
}
