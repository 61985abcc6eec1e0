/*
 * Adapts a defined entity and its CAPVCD cluster payload into the K8sCluster view. The constructor
 * copies identity, org, owner and kind from the raw entity first, then phase, version, node count,
 * kubeconfig and VDC name from the payload, and derives health from the phase. Either argument may
 * be null, in which case the fields it would supply keep their defaults.
 */
package com.vmware.voss.client.model.openapi;

import com.vmware.voss.client.model.K8sCluster;
import com.vmware.voss.model.K8sProvider;
import com.vmware.voss.model.k8s.ClusterHealth;

import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class CapVcdCluster implements K8sCluster {

    /**
     * Phase that maps to GREEN health, compared ignoring case.
     */
    private static final String PROVISIONED = "Provisioned";

    private String id;
    private String name;
    private String orgName;
    private String ownerName;
    private String ownerId;
    private String status;
    private ClusterHealth health;
    private String k8sVersion;
    private int nodeCount;
    private String clusterType;
    private String kubeConfig;
    private String vdcName;
    private String entityType;

    public CapVcdCluster(RawDefinedEntity raw,CapVcdClusterEntity capVcdClusterEntityEntity) {
        setPropertiesFromDefinedEntity(raw);
        setPropertiesFromCseNativeClusterEntity(capVcdClusterEntityEntity);
    }

    private void setPropertiesFromDefinedEntity(RawDefinedEntity definedEntity) {
        if (definedEntity == null) return;
        id = definedEntity.getId();
        name = definedEntity.getName();
        entityType = definedEntity.getEntityType();
        if (definedEntity.getOrg() != null) orgName = definedEntity.getOrg().getName();

        // The entity payload is read as a map; kind is copied only when the key exists, and a key
        // holding null becomes the string null through String.valueOf.
        if (definedEntity.getEntity() != null && definedEntity.getEntity().containsKey("kind")) {
            clusterType = String.valueOf(((Map) definedEntity.getEntity()).get("kind"));
        }
        if (definedEntity.getOwner() != null) {
            ownerName = definedEntity.getOwner().getName();
            ownerId = definedEntity.getOwner().getId();
        }
    }

    private void setPropertiesFromCseNativeClusterEntity(CapVcdClusterEntity capvcdClsEntity) {
        // Returning here also skips the health step, so with no payload getHealth returns null
        // rather than RED.
        if (capvcdClsEntity == null) return;
        if (capvcdClsEntity.getStatus() != null) {
            CapVcdClusterEntityStatus.CapVcd capvcdStatus = capvcdClsEntity.getStatus().getCapvcd();
            if (capvcdStatus != null) {
                status = capvcdStatus.getPhase();
                k8sVersion = capvcdStatus.getKubernetes();

                // Node count is the sum of available replicas over all pools, for example pools
                // with 3 and 2 give 5; with no pools it stays 0.
                if (CollectionUtils.isNotEmpty(capvcdStatus.getNodePool())) {
                    nodeCount = 0;
                    for (CapVcdClusterEntityStatus.NodePool np: capvcdStatus.getNodePool()) {
                        nodeCount += np.getAvailableReplicas();
                    }
                }
            }

            // Kubeconfig comes from the private property block, read only when the CAPVCD status
            // exists.
            CapVcdClusterEntityStatus.PrivateProperty privateProperty =
                    capvcdStatus != null ? capvcdStatus.getPrivateProperty() : null;
            if (privateProperty != null) this.kubeConfig = privateProperty.getKubeConfig();
        }

        if (capvcdClsEntity.getMetadata() != null) {
            vdcName = capvcdClsEntity.getMetadata().getVirtualDataCenterName();
        }

        // Any phase other than Provisioned, including a missing status or phase, gives RED.
        if (StringUtils.equalsIgnoreCase(status, PROVISIONED)) {
            health = ClusterHealth.GREEN;
        } else {
            health = ClusterHealth.RED;
        }
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getOrgName() {
        return orgName;
    }

    @Override
    public K8sProvider getK8sProvider() {
        // Fixed provider; it does not depend on the entity data.
        return K8sProvider.CAPVCD;
    }

    @Override
    public ClusterHealth getHealth() {
        return health;
    }

    @Override
    public int getNodeCount() {
        return nodeCount;
    }

    @Override
    public String getK8sVersion() {
        return k8sVersion;
    }

    @Override
    public String getOwnerName() {
        return ownerName;
    }

    @Override
    public String getOwnerId() {
        return ownerId;
    }

    @Override
    public String getKubeConfig() {
        return kubeConfig;
    }

    public String getEntityType() {
        return entityType;
    }

    public void setEntityType(String entityType) {
        this.entityType = entityType;
    }
}
