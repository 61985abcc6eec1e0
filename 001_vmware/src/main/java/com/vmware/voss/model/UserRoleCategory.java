/*
 * Groups UserRole constants by what they apply to: a user, a bucket or an object.
 */
package com.vmware.voss.model;

public enum UserRoleCategory {

    USER,
    BUCKET,
    OBJECT;
}
