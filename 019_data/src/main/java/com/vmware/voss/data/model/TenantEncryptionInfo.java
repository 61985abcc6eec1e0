/*
 * JPA entity holding one row per tenant id, with the server-side encryption type plus the SSE-C
 * key algorithm, key and key MD5. The key values are held as plain strings exactly as set. This
 * class does no encoding or checking of its own; it only offers getters and setters.
 */
package com.vmware.voss.data.model;

import com.vmware.voss.model.EncryptionConfig;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Id;
import javax.persistence.Index;
import javax.persistence.Table;

@Entity
@Table(name = "tenant_encryption_info", indexes = {
        @Index(columnList = "tenant_id", unique = true) })
public class TenantEncryptionInfo {
    // tenant_id is both the primary key and covered by a unique index, and is limited to 128
    // characters.
    @Id
    @Column(name = "tenant_id", length = 128)
    private String tenantId;
    // Stored by enum constant name, so a renamed SSEType constant no longer matches existing rows.
    @Enumerated(EnumType.STRING)
    @Column(name = "sse_type")
    private EncryptionConfig.SSEType sseType;
    @Column(name = "sse_c_alg")
    private String sseCAlg; // SSE-C user provided key algorithm
    @Column(name = "sse_c_key")
    private String sseCKey; // SSE-C user provided key
    @Column(name = "sse_c_key_md5")
    private String sseCKeyMd5; // SSE-C user provided key MD5

    // No-argument constructor that JPA needs to create instances when loading rows.
    public TenantEncryptionInfo() {
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public EncryptionConfig.SSEType getSseType() {
        return sseType;
    }

    public void setSseType(EncryptionConfig.SSEType sseType) {
        this.sseType = sseType;
    }

    public String getSseCAlg() {
        return sseCAlg;
    }

    public void setSseCAlg(String sseCAlg) {
        this.sseCAlg = sseCAlg;
    }

    public String getSseCKey() {
        return sseCKey;
    }

    public void setSseCKey(String sseCKey) {
        this.sseCKey = sseCKey;
    }

    public String getSseCKeyMd5() {
        return sseCKeyMd5;
    }

    public void setSseCKeyMd5(String sseCKeyMd5) {
        this.sseCKeyMd5 = sseCKeyMd5;
    }
}
