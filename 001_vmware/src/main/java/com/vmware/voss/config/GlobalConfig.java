/*
 * Holds the URL path prefixes for the API groups, each built on the shared /api/v1 prefix; the
 * private constructor blocks instantiation.
 */
package com.vmware.voss.config;

public class GlobalConfig {

    public static final String API_PREFIX = "/api/v1";
    public static final String ADMIN_API_PREFIX = API_PREFIX + "/admin";
    public static final String CORE_API_PREFIX = API_PREFIX + "/core";
    public static final String INTERNAL_API_PREFIX = API_PREFIX + "/internal";
    public static final String VCD_EXT_API_PREFIX = API_PREFIX + "/vcd-ext";
    public static final String VCD_PROXY_API_PREFIX = API_PREFIX + "/vcd-proxy";
    public static final String S3_API_PREFIX = API_PREFIX + "/s3";
    /**
     * This is the only prefix not under /api/v1.
     */
    public static final String VIP_PREFIX = "/i18n/api";

    public static final String K8S_API_PREFIX = API_PREFIX + "/k8s";

    private GlobalConfig() {}
}
