/*
 * Builds the media-type strings sent as Accept or Content-Type in requests to the cloud director
 * API. Most of them end in the ";version=" parameter with no value, so a caller must append an API
 * version. For example, VCD_TASK plus "35.0" ends in ";version=35.0". VCD_STORAGE_PROFILE and
 * VCD_OPENAPI_V35_ACCEPT_JSON are already complete and are used as they are.
 */
package com.vmware.voss.constant;

/**
 * All supported MIME type
 */
public class Mime {
    private Mime() {}

    /**
     * A parameter with an empty value; strings that end with it are valid only once a version
     * number is appended.
     */
    public static final String VCD_API_VERSION = ";version=";
    public static final String VCD_ACCEPT_XML = "application/*+xml" + VCD_API_VERSION;
    public static final String VCD_ACCEPT_JSON = "application/*+json" + VCD_API_VERSION;
    public static final String VCD_INST_OVA =
            "application/vnd.vmware.vcloud.instantiateOvfParams+xml;charset=UTF-8" + VCD_API_VERSION;
    /**
     * Carries no charset and no version parameter, unlike its neighbours, so nothing is appended
     * to it.
     */
    public static final String VCD_STORAGE_PROFILE = "application/vnd.vmware.vcloud.vdcStorageProfile+xml";
    public static final String VCD_CATALOG = "application/vnd.vmware.admin.catalog+xml;charset=UTF-8" + VCD_API_VERSION;
    public static final String VCD_CATALOG_UPLOAD = 
            "application/vnd.vmware.vcloud.uploadVAppTemplateParams+xml;charset=UTF-8" + VCD_API_VERSION;
    public static final String VCD_CATALOG_UPLOAD_MEDIA = "application/vnd.vmware.vcloud.media+xml;charset=UTF-8" + VCD_API_VERSION;
    public static final String VCD_TASK = "application/vnd.vmware.vcloud.task+xml;charset=UTF-8" + VCD_API_VERSION;
    public static final String VCD_METADATA = "application/vnd.vmware.vcloud.metadata+xml;charset=UTF-8" + VCD_API_VERSION;
    
    public static final String VCD_OPENAPI_ACCEPT_JSON = "application/json" + VCD_API_VERSION;
    /**
     * Already has its version filled in, giving "application/json;version=35.0".
     */
    public static final String VCD_OPENAPI_V35_ACCEPT_JSON = "application/json" + VCD_API_VERSION + "35.0";
}
