/*
 * Maps each ACL permission to the user role it grants on a bucket and the role it grants on an
 * object.
 */
package com.vmware.voss.model.s3;

import com.vmware.voss.model.UserRole;

public enum Permission {
    READ(UserRole.BUCKET_READER, UserRole.OBJECT_READER),
    /**
     * WRITE has no object role, so getObjectRole returns null for it and callers must handle that.
     */
    WRITE(UserRole.BUCKET_WRITER, null),
    READ_ACP(UserRole.BUCKET_ACL_READER, UserRole.OBJECT_ACL_READER),
    WRITE_ACP(UserRole.BUCKET_ACL_WRITER, UserRole.OBJECT_ACL_WRITER),
    FULL_CONTROL(UserRole.BUCKET_OWNER, UserRole.OBJECT_OWNER),
    /**
     * OWNERSHIP and RESERVED grant the same owner roles as FULL_CONTROL.
     */
    OWNERSHIP(UserRole.BUCKET_OWNER, UserRole.OBJECT_OWNER),
    RESERVED(UserRole.BUCKET_OWNER, UserRole.OBJECT_OWNER),
    ;

    private UserRole bucketRole;
    private UserRole objectRole;

    Permission(UserRole bucketRole, UserRole objectRole) {
        this.bucketRole = bucketRole;
        this.objectRole = objectRole;
    }

    public UserRole getBucketRole() {
        return bucketRole;
    }

    public UserRole getObjectRole() {
        return objectRole;
    }
}
