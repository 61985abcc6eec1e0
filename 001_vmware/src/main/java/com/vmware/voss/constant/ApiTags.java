/*
 * Holds one fixed, human-readable label string for each functional area, such as tenants, buckets
 * or storage policies, as static constants that API operations and models are grouped under. The
 * final class and private constructor leave nothing but these shared values, so labels are
 * referenced by name and their spelling lives in one place.
 */
package com.vmware.voss.constant;

/**
 * Tags (groups) for attributes of APIDoc like operation or model
 */
public final class ApiTags {
    /**
     * Private so no instance can be created; the class serves only as a holder for its static
     * labels.
     */
    private ApiTags() {}
    
    public static final String TENANTS = "Tenant Management";
    public static final String TENANT_ENCRYPTION = "Tenant Encryption";
    public static final String USERS = "User Management";
    public static final String ROLES = "Role Management";
    public static final String QUOTA = "Quota Management";
    public static final String SYSTEM = "System Configuration";
    /**
     * This label differs from SYSTEM only by its suffix, which keeps the two groups as separate
     * entries, so the two values must not be made equal.
     */
    public static final String SYSTEM_INTERNAL = "System Configuration (Deprecating)";
    public static final String S3_OBJECTS = "Object Management";
    public static final String S3_OBJECT_EXTENSION = "Object Management Extension";
    public static final String S3_BUCKETS = "Bucket Management";
    public static final String S3_BUCKET_EXTENSION = "Bucket Management Extension";
    public static final String TASKS = "Task Management";
    public static final String VCD_CATALOGS = "Cloud Director Catalog Integration";
    public static final String VCD_VAPPS = "Cloud Director vApp Integration";
    public static final String VCD_PROXY = "Cloud Director Passing-through APIs";
    public static final String K8S = "Kubernetes Backup and Restore";
    public static final String STORAGE_POLICY = "Storage Policy";
    public static final String BILLING_USAGE = "Billing and Usage";
    public static final String REGION = "Region Management";
}
