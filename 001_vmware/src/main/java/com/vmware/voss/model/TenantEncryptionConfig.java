package com.vmware.voss.model;

/**
 * The default server-side encryption of a tenant, applied to objects when neither the object nor
 * its bucket sets one.
 */
public class TenantEncryptionConfig extends EncryptionConfig {

    private String tenantId;

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }
}
