package com.vmware.voss.model;

import com.vmware.voss.PlatformType;

import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Canned ACLs accepted in the x-amz-acl header and offered in the UI. The value is the header
 * text; name and descriptions are message keys. GROUP_READ and GROUP_READ_WRITE are not S3 canned
 * ACLs: they share a bucket or object with the owner's whole tenant and are expanded into an
 * explicit policy, which only Cloudian does.
 */
public enum CannedAcl {

    PRIVATE("private", true, true),
    PUBLIC_READ("public-read", true, true),
    PUBLIC_READ_WRITE("public-read-write", true, true),
    AUTHENTICATED_READ("authenticated-read", true, true),
    BUCKET_OWNER_READ("bucket-owner-read", false, true),
    BUCKET_OWNER_FULL_CONTROL("bucket-owner-full-control", false, true),
    LOG_DELIVERY_WRITE("log-delivery-write", true, false),
    GROUP_READ("group-read", true, true),
    GROUP_READ_WRITE("group-read-write", true, true);

    /**
     * The group ACLs have no S3 counterpart, and only the Cloudian ACL service turns them into a
     * policy, so ECS, AWS and OSIS refuse them.
     */
    public static final Set<CannedAcl> ECS_EXCLUSION_CANNED_ACLS =
            Collections.unmodifiableSet(EnumSet.of(GROUP_READ, GROUP_READ_WRITE));

    public static final Set<CannedAcl> AMAZON_EXCLUSION_CANNED_ACLS =
            Collections.unmodifiableSet(EnumSet.of(GROUP_READ, GROUP_READ_WRITE));

    public static final Set<CannedAcl> OSIS_EXCLUSION_CANNED_ACLS =
            Collections.unmodifiableSet(EnumSet.of(GROUP_READ, GROUP_READ_WRITE));

    private final String value;
    private final boolean assignableToBucket;
    private final boolean assignableToObject;

    CannedAcl(String value, boolean assignableToBucket, boolean assignableToObject) {
        this.value = value;
        this.assignableToBucket = assignableToBucket;
        this.assignableToObject = assignableToObject;
    }

    /**
     * The x-amz-acl header value, for example "public-read".
     */
    public String getValue() {
        return value;
    }

    /**
     * Message key of the display name, for example "ACL_PUBLIC_READ_TITLE".
     */
    public String getName() {
        return "ACL_" + name() + "_TITLE";
    }

    /**
     * Message key of the description shown for buckets, for example
     * "ACL_PUBLIC_READ_BUCKET_DESCRIPTION".
     */
    public String getDescForBucket() {
        return "ACL_" + name() + "_BUCKET_DESCRIPTION";
    }

    /**
     * Message key of the description shown for objects, for example
     * "ACL_PUBLIC_READ_OBJECT_DESCRIPTION".
     */
    public String getDescForObject() {
        return "ACL_" + name() + "_OBJECT_DESCRIPTION";
    }

    /**
     * The bucket-owner ACLs only apply to objects.
     */
    public boolean isAssignableToBucket() {
        return assignableToBucket;
    }

    /**
     * The canned ACLs, in declaration order, that apply to buckets (or to objects) and that the
     * platform supports.
     */
    public static List<CannedAcl> getAvailableCannedAcls(boolean forBucket, PlatformType platformType) {
        return Arrays.stream(values())
                .filter(acl -> forBucket ? acl.assignableToBucket : acl.assignableToObject)
                .filter(acl -> !platformType.containsUnsupportedCannedAcl(acl))
                .collect(Collectors.toList());
    }
}
