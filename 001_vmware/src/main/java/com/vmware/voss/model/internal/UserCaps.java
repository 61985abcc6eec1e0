/*
 * Pairs one storage-service user id with that user's capability list; there are no defaults, so
 * caps stays null until setCaps is called.
 */
package com.vmware.voss.model.internal;

import java.util.List;

public class UserCaps {

    // Tenant user id in storage service.
    private String userId;
    // List of capabilities.
    private List<Capability> caps;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public List<Capability> getCaps() {
        return caps;
    }

    public void setCaps(List<Capability> caps) {
        this.caps = caps;
    }
}
