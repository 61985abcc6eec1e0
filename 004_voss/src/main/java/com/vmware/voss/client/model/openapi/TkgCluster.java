/*
 * Builds a Kubernetes cluster view from two inputs. The raw defined entity supplies identity,
 * owner, worker count and version, and the typed TKG entity supplies the phase and health. The
 * two-argument constructor applies the raw entity, then the typed one; each step skips a null
 * argument and leaves its fields at their defaults. The provider is always TKG and no kubeconfig
 * is returned. Setters let callers fill fields without the constructor.
 */
package com.vmware.voss.client.model.openapi;

import com.vmware.voss.client.DefinedEntityHelper;
import com.vmware.voss.client.model.K8sCluster;
import com.vmware.voss.model.K8sProvider;
import com.vmware.voss.model.k8s.ClusterHealth;

/**
 * Representation of a Tanzu Kubernetes Grid (TKG) cluster hosted on VCD
 */
public class TkgCluster implements K8sCluster {

   /**
    * Compared ignoring case, so "Running" and "RUNNING" also count as healthy.
    */
   private static final String STATUS_RUNNING = "running";

   private String id;
   private String name;
   private String orgName;
   private String ownerName;
   private String ownerId;

   private String status;
   private ClusterHealth health;

   private String k8sVersion;
   private int nodeCount;

   public TkgCluster() {
   }

   @Override
   public String getKubeConfig() {
      // no kubeconfig is provided for TKG clusters
      return null;
   }

   public TkgCluster(RawDefinedEntity rde, TkgClusterEntity tkgEntity) {
      setPropertiesFromDefinedEntity(rde);
      setPropertiesFromTkgClusterEntity(tkgEntity);
   }

   private void setPropertiesFromDefinedEntity(RawDefinedEntity rde) {
      if (rde == null) {
         return;
      }

      this.id = rde.getId();
      this.name = rde.getName();

      if (rde.getOrg() != null) {
         this.orgName = rde.getOrg().getName();
      }

      if (rde.getOwner() != null) {
         this.ownerName = rde.getOwner().getName();
         // Stored after DefinedEntityHelper.parseOwnerId, in the same way as CseCluster.
         this.ownerId = DefinedEntityHelper.parseOwnerId(rde.getOwner().getId());
      }

      if (rde.getEntity() != null) {
         // Only worker nodes are counted. When the path is missing, nodeCount keeps its default of
         // 0, and a non-numeric value makes Integer.parseInt throw NumberFormatException.
         Object workersCount = rde.getDataFromEntity("spec", "topology", "workers", "count");
         if (workersCount != null) {
            this.nodeCount = Integer.parseInt(workersCount.toString());
         }
         // The version is read from the raw entity map, not from TkgClusterEntitySpec, and stays
         // null when absent.
         Object version = rde.getDataFromEntity("spec", "distribution", "version");
         if (version != null) {
            this.k8sVersion = version.toString();
         }
      }
   }

   private void setPropertiesFromTkgClusterEntity(TkgClusterEntity tkgEntity) {
      if (tkgEntity == null) {
         return;
      }

      if (tkgEntity.getStatus() != null) {
         this.status = tkgEntity.getStatus().getPhase();
      }

      // equalsIgnoreCase returns false for null, so a missing phase gives RED and only a running
      // phase gives GREEN. This line is reached only when tkgEntity is non-null; otherwise health
      // stays null.
      this.health = STATUS_RUNNING.equalsIgnoreCase(status) ? ClusterHealth.GREEN : ClusterHealth.RED;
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

   public String getStatus() {
      return status;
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
   public K8sProvider getK8sProvider() {
      return K8sProvider.TKG;
   }

   /*
    * Setter methods.
    */

   public void setId(String id) {
      this.id = id;
   }

   public void setName(String name) {
      this.name = name;
   }

   public void setOrgName(String orgName) {
      this.orgName = orgName;
   }

   public void setOwnerName(String ownerName) {
      this.ownerName = ownerName;
   }

   public void setOwnerId(String ownerId) {
      this.ownerId = ownerId;
   }

   public void setStatus(String status) {
      this.status = status;
   }

   public void setHealth(ClusterHealth health) {
      this.health = health;
   }

   public void setK8sVersion(String k8sVersion) {
      this.k8sVersion = k8sVersion;
   }

   public void setNodeCount(int nodeCount) {
      this.nodeCount = nodeCount;
   }
}
