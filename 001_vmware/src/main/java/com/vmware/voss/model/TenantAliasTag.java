package com.vmware.voss.model;

/**
 * A tag kept with a tenant's platform alias, such as the tenant's canonical id or account name on
 * the storage platform.
 */
public class TenantAliasTag {

    /**
     * Stored by name as the entity tag key, and read back with valueOf.
     */
    public enum Type {
        CANONICAL_ID,
        ACCOUNT_NAME
    }

    private Type key;
    private String value;

    public TenantAliasTag() {
    }

    public TenantAliasTag(Type key, String value) {
        this.key = key;
        this.value = value;
    }

    public Type getKey() {
        return key;
    }

    public void setKey(Type key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
