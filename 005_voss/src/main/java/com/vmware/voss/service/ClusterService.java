package com.vmware.voss.service;

import com.vmware.voss.model.Page;
import com.vmware.voss.model.Task;
import com.vmware.voss.model.k8s.Backup;
import com.vmware.voss.model.k8s.Cluster;
import com.vmware.voss.model.k8s.ClusterProtection;
import com.vmware.voss.model.k8s.ExternalCluster;
import com.vmware.voss.model.k8s.Restore;
import com.vmware.voss.model.k8s.Schedule;
import com.vmware.voss.param.PageOptions;

import java.util.List;

/**
 * Cluster operations for a tenant: CSE and external cluster discovery, backup schedules, backups,
 * restores and DR protection. Several lookups come in pairs, one taking a Cluster object and one
 * taking a cluster id string.
 */
public interface ClusterService {

   /**
    * List Kubernetes clusters provisioned by CSE in local.
    * @param withDetails indicate if contains detail information
    * @return CSE cluster info
    */
   List<Cluster> getLocalCseClusters(boolean withDetails);

   /**
    * List Kubernetes cluster instances within the tenant.
    *
    * @param pageOptions options used for list Kubernetes cluster instances
    * @return a {@link Page} object of {@link Cluster}
    */
   Page<Cluster> listClusters(PageOptions pageOptions);

   /**
    * List Kubernetes cluster instances within the tenant.
    *
    * @param pageOptions
    *           options used for list Kubernetes cluster instances
    * @param withCloud
    *           flag to indicate it also returns information directly retrieved
    *           from cloud
    * @return a {@link Page} object of {@link Cluster}
    */
   Page<Cluster> listClusters(PageOptions pageOptions, boolean withCloud);

   /**
    * Start to protect an external cluster registered with tenant level MTV
    * @param extCluster external cluster info
    * @return task id of tenant level
    */
   Task protectExternalCluster(ExternalCluster extCluster);

   /**
    * Add an external cluster registered to tenant level MTV
    * @param extCluster external cluster info
    * @return added external cluster
    */
   Cluster addExternalCluster(ExternalCluster extCluster);

   Schedule getClusterScheduleBackup(Cluster cluster, String namespace);

   Page<Backup> getClusterBackups(String region, PageOptions pageOptions);

   Schedule createClusterScheduleBackup(Cluster cluster, Schedule schedule);

   boolean createOrReplaceBackupStorageLocation(Cluster cluster);

   /**
    * Takes the Cluster object. The overload further down takes the cluster id instead.
    */
   Page<Restore> getClusterRestores(Cluster cluster, PageOptions pageOptions);

   Backup getClusterBackup(String clusterId, String backupId);

   /**
    * Same lookup as getCluster(String, boolean), but without the withCloud flag.
    */
   Cluster getCluster(String id);

   boolean isKeyUsedByClusterProtection(String keyId);

   Cluster getCluster(String id, boolean withCloud);

   void deleteExternalCluster(String clusterId);

   /**
    * Takes the cluster id. The overload above takes a Cluster object.
    */
   Page<Restore> getClusterRestores(String clusterId, PageOptions pageOptions);

   Restore getClusterRestore(String clusterId, String restoreId);

   Restore createClusterRestore(String clusterId, Restore restore);

   Backup createClusterBackup(String clusterId, Backup backup);

   Backup updateClusterBackup(String clusterId, String backupId, String backupTTL);

   boolean deleteClusterBackup(String clusterId, String backupId);

   /**
    * retryNum is a boxed Integer, so callers can pass null. checkVeleroPodsStatus below takes no
    * retry count at all.
    */
   boolean monitorVeleroPodsStatus(Cluster cluster, String tenantId,
         Integer retryNum);

   String getKubeConfig(Cluster cluster);

   boolean checkVeleroPodsStatus(Cluster cluster, String tenantId);

   /**
    * Enable cluster protection for DR.
    * @param clusterId Id of the source cluster
    * @param clusterProtection configurations for cluster protection
    */
   Task enableClusterProtection(String clusterId, ClusterProtection clusterProtection);

   /**
    * Disable cluster protection for DR.
    * @param id id of Cluster Protection
    * @param force whether force to remove resources
    */
   void disableClusterProtection(String id, boolean force);

   ClusterProtection getClusterProtection(String scId);

   ClusterProtection updateClusterProtection(String clusterProtectionId, ClusterProtection clusterProtection);

   boolean snapshotVolumeSupported(Cluster cluster);

   List<String> getClusterNamespaces(String clusterId);

   /**
    * Returns nothing, so any result reaches the caller only through the passed objects.
    */
   void populateClusterProtection(Cluster cluster, ClusterProtection clusterProtection);
}
