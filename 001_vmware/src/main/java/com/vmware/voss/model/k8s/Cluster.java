package com.vmware.voss.model.k8s;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonUnwrapped;
import com.vmware.voss.model.K8sProvider;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.ObjectUtils;

/**
 * Object defining a k8s cluster.
 * <p>
 * Rule - Cluster model now is used as model that
 * <li>Represents the state of cluster persisted to database
 * <li>Used in DTO between UX and backend. So changes here must be backward compatible
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Cluster {
    private String id; // Internal unique identifier of the cluster
    private String name; // A friendly name of the cluster
    private String location; // Location string of the cluster
    @JsonProperty("orgName")
    private String orgName; // Organization name under which this cluster is listed in VIDM, NULL if not listed.
    private String ownerName; // User name of the owner from IdentitySource
    private String ownerId; // User id of the owner.
    private ClusterHealth health; // Health condition of the cluster.
    @JsonProperty("k8sVersion")
    private String k8sVersion; // Version string of the k8s cluster.
    private int nodeCount; // Node count of the cluster.
    @JsonProperty("k8sProvider")
    private K8sProvider k8sProvider;
    /**
     * setProtectionStatus is not run for this default, so protecting starts false and
     * protectingRegion starts null.
     */
    private ProtectionStatus protectionStatus = ProtectionStatus.UNPROTECTED;
    /**
     * Ignored in both directions, so the kubeconfig never reaches or comes from JSON.
     */
    @JsonIgnore
    private String kubeConfig; // The kubeConfig file content of the cluster.
    private String bucket; // Data protection is enabled, the bucket allocated
    private String protectedBy; // Username of the operator who enabled data protection.
    private boolean protecting; // Indicate the cluster is being protected or not.
    @JsonProperty
    private ProtectingRegion protectingRegion;
    private Long nextBackup; // Next required backup.
    private List<String> errorMessages;
    private RestoreStatus restoreStatus;
    /**
     * The properties of ClusterProtection are flattened into the cluster's own JSON object.
     */
    @JsonUnwrapped
    private ClusterProtection clusterProtection;

    public Cluster(){}
    /**
     * Copies only id, name, orgName, ownerName, health, k8sVersion, k8sProvider, nodeCount and
     * protectionStatus. protecting and protectingRegion are not recomputed, so a copied PROTECTING
     * status still reports protecting as false.
     */
    public Cluster(Cluster cluster) {
        this.id = cluster.id;
        this.name = cluster.name;
        this.orgName = cluster.orgName;
        this.ownerName = cluster.ownerName;
        this.health = cluster.health;
        this.k8sVersion = cluster.k8sVersion;
        this.k8sProvider = cluster.k8sProvider;
        this.nodeCount = cluster.nodeCount;
        this.protectionStatus = cluster.protectionStatus;
    }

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

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getOrgName() {
        return orgName;
    }

    public void setOrgName(String orgName) {
        this.orgName = orgName;
    }

    public String getK8sVersion() {
        return k8sVersion;
    }

    public void setK8sVersion(String k8sVersion) {
        this.k8sVersion = k8sVersion;
    }

    public K8sProvider getK8sProvider() {
        return k8sProvider;
    }

    public void setK8sProvider(K8sProvider k8sProvider) {
        this.k8sProvider = k8sProvider;
    }

    /**
     * False when k8sProvider is null.
     */
    public boolean isExternalCluster() {
        return k8sProvider == K8sProvider.EXTERNAL;
    }

    public ClusterHealth getHealth() {
        return health;
    }

    public void setHealth(ClusterHealth health) {
        this.health = health;
    }

    @JsonProperty
    public boolean isProtecting() {
        return protecting;
    }

    public ProtectingRegion getProtectingRegion() {
        return protectingRegion;
    }

    /**
     * setProtectionStatus overwrites this value. A REMOTE region has to be set after any status
     * change.
     */
    public Cluster withProtectingRegion(ProtectingRegion protectingRegion) {
        this.protectingRegion = protectingRegion;
        return this;
    }

    public int getNodeCount() {
        return nodeCount;
    }

    public void setNodeCount(int nodeCount) {
        this.nodeCount = nodeCount;
    }

    public ProtectionStatus getProtectionStatus() {
        return protectionStatus;
    }

    /**
     * Every status except UNPROTECTED gives protecting=true and region LOCAL. For example, PAUSE
     * gives true/LOCAL and UNPROTECTED gives false/NONE. A null status counts as not UNPROTECTED,
     * so it also gives true/LOCAL.
     */
    public void setProtectionStatus(ProtectionStatus protectionStatus) {
        this.protectionStatus = protectionStatus;
        this.protecting = this.protectionStatus != ProtectionStatus.UNPROTECTED;
        this.protectingRegion = this.protectionStatus != ProtectionStatus.UNPROTECTED ? ProtectingRegion.LOCAL : ProtectingRegion.NONE;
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

    public String getKubeConfig() {
        return kubeConfig;
    }

    public void setKubeConfig(String kubeConfig) {
        this.kubeConfig = kubeConfig;
    }

    public String getBucket() {
        return bucket;
    }

    public void setBucket(String bucket) {
        this.bucket = bucket;
    }

    public String getProtectedBy() {
        return protectedBy;
    }

    public void setProtectedBy(String protectedBy) {
        this.protectedBy = protectedBy;
    }

    public List<String> getErrorMessages() {
        // The list is stored before it is returned, so additions persist. It is never null.
        if (errorMessages == null) {
            errorMessages = new ArrayList<>();
        }
        return errorMessages;
    }

    public void setErrorMessages(List<String> errorMessages) {
        this.errorMessages = errorMessages;
    }

    public Long getNextBackup() {
        return this.nextBackup;
    }

    public void setNextBackup(Long nextBackup) {
        this.nextBackup = nextBackup;
    }

    public RestoreStatus getRestoreStatus() {
        return restoreStatus;
    }

    public void setRestoreStatus(RestoreStatus restoreStatus) {
        this.restoreStatus = restoreStatus;
    }

    public ClusterProtection getClusterProtection() {
        return clusterProtection;
    }

    public Cluster withClusterProtection(ClusterProtection clusterProtection) {
        this.clusterProtection = clusterProtection;
        return this;
    }

    public String getAccessKey() {
        // ObjectUtils.isEmpty is true here only for null, so "" means no clusterProtection.
        // Otherwise the result is whatever its key getter returns, which may be null.
        return ObjectUtils.isEmpty(clusterProtection)? "" : clusterProtection.getAccessKey();
    }
}
