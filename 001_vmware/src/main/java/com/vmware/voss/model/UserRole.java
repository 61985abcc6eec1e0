/*
 * Lists roles for users and for access to buckets and objects. Each role is tagged with the
 * UserRoleCategory of what it applies to, which getCategory returns.
 */
package com.vmware.voss.model;

public enum UserRole {

    // USER ROLES
    PROVIDER_ADMIN(UserRoleCategory.USER),
    TENANT_ADMIN(UserRoleCategory.USER),
    TENANT_USER(UserRoleCategory.USER),
    EXTERNAL_USER(UserRoleCategory.USER),
    ANONYMOUS(UserRoleCategory.USER),

    /**
     * Two sets of storage roles follow: a viewer/editor pair per level here, and a finer reader,
     * writer, ACL and owner set below.
     */
    BUCKET_VIEWER(UserRoleCategory.BUCKET),
    BUCKET_EDITOR(UserRoleCategory.BUCKET),
    OBJECT_VIEWER(UserRoleCategory.OBJECT),
    OBJECT_EDITOR(UserRoleCategory.OBJECT),

    BUCKET_READER(UserRoleCategory.BUCKET),
    BUCKET_WRITER(UserRoleCategory.BUCKET),
    BUCKET_ACL_READER(UserRoleCategory.BUCKET),
    BUCKET_ACL_WRITER(UserRoleCategory.BUCKET),
    BUCKET_OWNER(UserRoleCategory.BUCKET),
    OBJECT_READER(UserRoleCategory.OBJECT),
    OBJECT_ACL_READER(UserRoleCategory.OBJECT),
    OBJECT_ACL_WRITER(UserRoleCategory.OBJECT),
    OBJECT_OWNER(UserRoleCategory.OBJECT);

    /**
     * Fixed per constant at declaration; no setter exists.
     */
    private UserRoleCategory category;

    UserRole(UserRoleCategory category) {
        this.category = category;
    }

    public UserRoleCategory getCategory() {
        return category;
    }
}
