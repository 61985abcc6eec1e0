/*
 * Describes a tenant as shown to a user: its id, name, storage tenant id, site id and remote flag.
 * Fields are set through the constructor or fluent with* methods returning this same object. Null
 * fields are left out of JSON.
 */
package com.vmware.voss.model;

import com.fasterxml.jackson.annotation.JsonInclude;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class VisibleTenants {

    /*
    The Id of the underlying tenant this visible one is based on
     */
    private String id;

    private String name;

    private String storageTenantId;

    private String siteId;

    /**
     * Boxed so it can stay null and be omitted; getIsRemote and setIsRemote expose it as the JSON
     * property isRemote.
     */
    private Boolean isRemote;

    public VisibleTenants() {}

    /**
     * Leaves siteId and isRemote null, so they are omitted from JSON until set.
     */
    public VisibleTenants(String id, String name, String storageTenantId) {
        this.id = id;
        this.name = name;
        this.storageTenantId = storageTenantId;
    }

    public String getId() {
        return id;
    }

    public VisibleTenants withId(String id) {
        this.id = id;
        return this;
    }

    public String getName() {
        return name;
    }

    public VisibleTenants withName(String name) {
        this.name = name;
        return this;
    }

    public String getStorageTenantId() {
        return storageTenantId;
    }

    public VisibleTenants withStorageTenantId(String storageTenantId) {
        this.storageTenantId = storageTenantId;
        return this;
    }

    public VisibleTenants withSiteId(String siteId) {
        this.siteId = siteId;
        return this;
    }

    public String getSiteId() {
        return siteId;
    }

    public Boolean getIsRemote() {
        return isRemote;
    }

    public void setIsRemote(Boolean remote) {
        isRemote = remote;
    }
}
