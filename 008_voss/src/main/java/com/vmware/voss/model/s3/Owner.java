/*
 * Owner of a bucket or object as an ACL entity; the constructor passes the id and display name to
 * the base class, and null fields are omitted on output.
 */
package com.vmware.voss.model.s3;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.vmware.voss.model.internal.AclBaseEntity;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class Owner extends AclBaseEntity {
    public Owner() {
    }

    public Owner(String id, String displayName) {
        super(id, displayName);
    }
}
