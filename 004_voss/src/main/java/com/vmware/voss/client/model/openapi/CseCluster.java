/*
 * Builds a Kubernetes cluster view from two inputs. The raw defined entity supplies identity,
 * ownership and a nested entity map. The typed CSE native entity supplies the phase, kubeconfig,
 * network and location. The two-argument constructor applies the raw entity first and the typed
 * entity second, so the typed entity wins where both set a field, as with the org name. Health is
 * derived from the phase string of the form operation:status. The no-argument constructor and the
 * setters let callers fill fields directly instead.
 */
package com.vmware.voss.client.model.openapi;

import com.vmware.voss.client.DefinedEntityHelper;
import com.vmware.voss.client.model.K8sCluster;
import com.vmware.voss.model.K8sProvider;
import com.vmware.voss.model.k8s.ClusterHealth;

import org.apache.commons.lang3.StringUtils;

/**
 * Representation of a native k8s cluster hosted within VMware Container
 * Service Extension (CSE)
 */
public class CseCluster implements K8sCluster {

   public static final String STATUS_CREATED = "CREATE:SUCCEEDED";
   public static final String STATUS_UPDATED = "UPDATE:SUCCEEDED";
   public static final String STATUS_UPGRADED = "UPGRADE:SUCCEEDED";
   public static final String STATUS_UPDATE_FAILED = "UPDATE:FAILED";

   private String id;
   private String name;
   private String orgName;
   private String vdcName;
   private String ownerName;
   private String ownerId;
   private String status;
   private String k8sVersion;
   private int nodeCount;
   private ClusterHealth health;

   /**
    * Starts as CSE_NATIVE and changes only when the raw entity carries a kind value.
    */
   private K8sProvider k8sProvider = K8sProvider.CSE_NATIVE;

   private String kubeConfig;

   private String networkName;

   @Override
   public String getKubeConfig() {
      return kubeConfig;
   }

   public void setKubeConfig(String kubeConfig) {
      this.kubeConfig = kubeConfig;
   }

   public CseCluster() {
   }

   /**
    * Either argument may be null; its step is then skipped and its fields keep their defaults. For
    * example, health stays null when cseEntity is null.
    */
   public CseCluster(RawDefinedEntity rde, CseNativeClusterEntity cseEntity) {
      setPropertiesFromDefinedEntity(rde);
      setPropertiesFromCseNativeClusterEntity(cseEntity);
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
         // The owner id is stored after DefinedEntityHelper.parseOwnerId, and getOwnerId returns
         // that parsed form.
         this.ownerId = DefinedEntityHelper.parseOwnerId(rde.getOwner().getId());
      }

      if (rde.getEntity() != null) {
         this.nodeCount = resolveNodeCount(rde);

         this.k8sVersion = rde.getDataFromEntity("status", "kubernetes").toString();

         // a kind mentioning TKG marks a TKG cluster, anything else is CSE native
         if (rde.getDataFromEntity("kind") != null) {
            String kind = rde.getDataFromEntity("kind").toString().toLowerCase();
            // K8sProvider.TKG.name() lowercased gives "tkg". A kind such as "TKGCluster"
            // lowercases to "tkgcluster", contains it and selects TKG; a kind without those
            // letters keeps CSE_NATIVE.
            this.k8sProvider =
                kind.contains(K8sProvider.TKG.name().toLowerCase()) ? K8sProvider.TKG : K8sProvider.CSE_NATIVE;
         }
      }
   }

   private int resolveNodeCount(RawDefinedEntity rde) {
      // The entity type must equal this exact string. Any other type reads the topology layout and
      // adds control plane nodes; for example, topology workers 3 and controlPlane 1 give 4.
      if ("urn:vcloud:type:cse:nativeCluster:1.0.0".equals(rde.getEntityType())) {
         // native cluster entity type 1.0.0
         return Integer.parseInt(rde.getDataFromEntity("spec", "workers", "count").toString());
         // caveat: doesn't include control plane nodes
      } else {
         // other native cluster entity types
         int workerCount = Integer.parseInt(rde.getDataFromEntity("spec", "topology", "workers", "count").toString());
         int cpCount = Integer.parseInt(rde.getDataFromEntity("spec", "topology", "controlPlane", "count").toString());
         return cpCount + workerCount;
      }
   }

   private void setPropertiesFromCseNativeClusterEntity(CseNativeClusterEntity nativeEntity) {
      if (nativeEntity == null) {
         return;
      }

      if (nativeEntity.getStatus() != null) {
         // The phase holds the combined operation:status string, such as "CREATE:SUCCEEDED", that
         // the health rules below inspect.
         this.status = nativeEntity.getStatus().getPhase();

         if (nativeEntity.getStatus().getPrivateProperty() != null) {
            this.kubeConfig = nativeEntity.getStatus().getPrivateProperty().getKubeConfig();
         }
      }

      if (nativeEntity.getSpec() != null) {
         this.networkName = nativeEntity.getSpec().getOrgVdcNetwork();
      }

      if (nativeEntity.getMetadata() != null) {
         // vdcName comes only from the metadata. The metadata's orgName replaces the raw entity's
         // org name only when it is non-null.
         this.vdcName = nativeEntity.getMetadata().getOvdcName();
         if (nativeEntity.getMetadata().getOrgName() != null) {
            this.orgName = nativeEntity.getMetadata().getOrgName();
         }
      }

      // Health is RED when the phase is blank, starts with UNKNOWN, or starts with CREATE without
      // ending in SUCCEEDED; any other phase is GREEN. For example, "CREATE:IN_PROGRESS" gives
      // RED, while "CREATE:SUCCEEDED" and "UPDATE:FAILED" give GREEN.
      if (operationCreateNotSucceeded(this.status) || operationUnknown(this.status)) {
         this.health = ClusterHealth.RED;
      } else {
         this.health = ClusterHealth.GREEN;
      }
   }

   private boolean operationUnknown(String status) {
      return StringUtils.isBlank(status) || status.startsWith(CseClusterOperation.Unknown.value);
   }

   private boolean operationCreateNotSucceeded(String status) {
      // && binds tighter than ||, so a blank status returns true on its own. Otherwise both the
      // CREATE prefix and the missing SUCCEEDED suffix are required.
      return StringUtils.isBlank(status) || status.startsWith(CseClusterOperation.Create.value) &&
          !status.endsWith(CseClusterStatus.Succeeded.value);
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
      return this.k8sProvider;
   }

   /*
    * Setter methods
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

   public void setStatus(String status) {
      this.status = status;
   }

   public void setK8sVersion(String k8sVersion) {
      this.k8sVersion = k8sVersion;
   }

   public void setNodeCount(int nodeCount) {
      this.nodeCount = nodeCount;
   }

   public void setHealth(ClusterHealth health) {
      this.health = health;
   }

   public void setOwnerName(String ownerName) {
      this.ownerName = ownerName;
   }

   // Operations by CSE on cluster.
   // Status values should be of the format <operation>:<status>
   // For example "CREATE:FAILED" and "UPDATE:IN_PROGRESS"
   enum CseClusterOperation {
      Create("CREATE"),
      Delete("DELETE"),
      Update("UPDATE"),
      Upgrade("UPGRADE"),
      Unknown("UNKNOWN");

      /**
       * The value is matched as a prefix of the status string; the health checks read only Create
       * and Unknown.
       */
      String value;

      private CseClusterOperation(String s) {
         this.value = s;
      }
   }

   // Overall status of CSE operation on the cluster
   // Values: Pending | Succeeded | Failed | Unknown
   enum CseClusterStatus {
      Pending("IN_PROGRESS"),
      Succeeded("SUCCEEDED"),
      Failed("FAILED"),
      Unknown("UNKNOWN");

      /**
       * The value is matched as a suffix of the status string; the health checks read only
       * Succeeded.
       */
      String value;

      CseClusterStatus(String s) {
         this.value = s;
      }
   }
}
