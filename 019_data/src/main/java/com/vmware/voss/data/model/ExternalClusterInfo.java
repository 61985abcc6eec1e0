/*
 * Maps one row of external_cluster_info to a JPA entity that holds a registered cluster's name,
 * API server address, kubeconfig, owning tenant (id and name) and owning user (name and id).
 * Members are plain accessors with no checks, and the tenant_id index serves listing one tenant's
 * clusters.
 */
package com.vmware.voss.data.model;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Index;
import javax.persistence.Table;

/**
 * An external Kubernetes cluster registered by a tenant user. The id is a random UUID string
 * and the kubeconfig is stored encrypted.
 */
@Entity
@Table(name = "external_cluster_info", indexes = {@Index(name = "idx_external_cluster_tenant_id", columnList = "tenant_id")})
public class ExternalClusterInfo {

    // Capped at 36 characters, the length of a UUID in its standard text form; there is no
    // generator, so setId must be called before saving.
    @Id
    @Column(length = 36)
    private String id;

    @Column
    private String name;

    // Encrypted kubeconfig text, which can be several kilobytes long.
    @Column(name = "kube_config", columnDefinition = "text")
    private String kubeConfig;

    // API server address taken from the kubeconfig.
    @Column
    private String server;

    // Stored beside tenantName as a separate column, so the two values are set independently and
    // nothing here keeps them in step.
    @Column(name = "tenant_id")
    private String tenantId;

    @Column(name = "tenant_name")
    private String tenantName;

    @Column
    private String owner;

    @Column(name = "owner_id")
    private String ownerId;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    // Returns the column value unchanged; no encryption or decryption happens in this class.
    public String getKubeConfig() {
        return kubeConfig;
    }

    public void setKubeConfig(String kubeConfig) {
        this.kubeConfig = kubeConfig;
    }

    public String getServer() {
        return server;
    }

    public void setServer(String server) {
        this.server = server;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public String getTenantName() {
        return tenantName;
    }

    public void setTenantName(String tenantName) {
        this.tenantName = tenantName;
    }

    public String getOwner() {
        return owner;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public String getOwnerId() {
        return ownerId;
    }

    public void setOwnerId(String ownerId) {
        this.ownerId = ownerId;
    }
}
