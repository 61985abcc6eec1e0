package com.vmware.voss.model.k8s;

import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * A cluster added by its kubeconfig rather than found through the cloud director. The kubeconfig
 * arrives Base64 encoded. Tenant and owner are filled in by the server from the current user,
 * whatever the request carries. clusterProtection, when given, is applied right after the cluster
 * is added.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ExternalCluster {
    private String name;
    private String kubeConfig;
    private String tenantId;
    private String tenantName;
    private String ownerName;
    private String ownerId;
    private ClusterProtection clusterProtection;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getKubeConfig() {
        return kubeConfig;
    }

    public void setKubeConfig(String kubeConfig) {
        this.kubeConfig = kubeConfig;
    }

    public String getTenantId() {
        return tenantId;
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

    public String getOwnerName() {
        return ownerName;
    }

    public void setOwnerName(String ownerName) {
        this.ownerName = ownerName;
    }

    public String getOwnerId() {
        return ownerId;
    }

    public void setOwnerId(String ownerId) {
        this.ownerId = ownerId;
    }

    public ClusterProtection getClusterProtection() {
        return clusterProtection;
    }

    public void setClusterProtection(ClusterProtection clusterProtection) {
        this.clusterProtection = clusterProtection;
    }
}
