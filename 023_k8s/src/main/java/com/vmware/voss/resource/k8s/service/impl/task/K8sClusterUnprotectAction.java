/*
 * Removes Velero protection from a cluster. The record is first saved as DISABLE. The action then
 * deletes Velero Backup and Restore objects, the Velero CRDs, the install RBAC and the namespace,
 * deletes the protection record, and can optionally purge the bucket's objects. Each cleanup step
 * only logs at debug when it fails, and any exception is logged and swallowed. External clusters
 * are deleted afterwards whether or not disabling succeeded.
 */
package com.vmware.voss.resource.k8s.service.impl.task;

import com.vmware.voss.AppEnv;
import com.vmware.voss.data.model.ClusterProtectionInfo;
import com.vmware.voss.k8s.client.K8sClient;
import com.vmware.voss.k8s.data.model.velero.backup.Backup;
import com.vmware.voss.k8s.data.model.velero.restore.Restore;
import com.vmware.voss.k8s.data.repository.ClusterProtectionInfoRepository;
import com.vmware.voss.k8s.service.K8sClientService;
import com.vmware.voss.k8s.utils.ClusterUtils;
import com.vmware.voss.model.k8s.Cluster;
import com.vmware.voss.model.k8s.ProtectionStatusEvent;
import com.vmware.voss.model.s3.MultiObjectDeleteEx;
import com.vmware.voss.service.ClusterService;
import com.vmware.voss.service.impl.S3ObjectService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.ListUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class K8sClusterUnprotectAction extends K8sClusterAbstractAction {

   private static final Logger logger = LoggerFactory.getLogger(K8sClusterUnprotectAction.class);
   private ClusterProtectionInfo clusterProtectionInfo;
   private Cluster cluster;
   /**
    * A boxed flag. A null value throws a NullPointerException when it is checked, and the catch
    * block swallows it after the record has already been deleted.
    */
   private Boolean purge;
   private ClusterService clusterService;
   private S3ObjectService objectService;

   public K8sClusterUnprotectAction(AppEnv appEnv,
                                    Cluster cluster,
                                    K8sClientService k8sClientService,
                                    ClusterProtectionInfoRepository clusterProtectionInfoRepository,
                                    Boolean purge,
                                    ClusterService clusterService,
                                    ClusterProtectionInfo clusterProtectionInfo,
                                    S3ObjectService objectService) {
      super(appEnv, cluster.getId(), k8sClientService, clusterProtectionInfoRepository);
      this.purge = purge;
      this.cluster = cluster;
      this.objectService = objectService;
      this.clusterService = clusterService;
      this.clusterProtectionInfo = clusterProtectionInfo;
   }

   @Override
   public void doAction() {
      try {
         // Records DISABLE before touching the cluster, so the stored state changes even if the
         // later cleanup fails.
         ClusterUtils.updateProtectionStatus(cluster, clusterProtectionInfo, ProtectionStatusEvent.DISABLE);
         clusterProtectionInfoRepository.saveAndFlush(clusterProtectionInfo);

         String namespace = clusterProtectionInfo.getNamespace();
         K8sClient k8sClient = k8sClientService.getK8sClient(cluster.getKubeConfig());

         // Backups and restores are deleted while the Velero CRDs still exist, because listing
         // them requires those resource types.
         cleanVeleroBackupsAndRestores(namespace, k8sClient);

         // Deletes the OSE installation related resource on the target Kubernetes cluster.
         Map<String, String> labels = new HashMap<>();
         labels.put("component", "velero");
         // Selects CRDs by the label component=velero. A false result is only logged and cleanup
         // continues.
         if (!k8sClient.deleteCustomResourceDefinition(labels)) {
            logger.debug("Failed to delete CRD by labels {} from cluster {}.", labels, cluster.getName());
         }

         if (!cleanProtectionInstalledRBAC(k8sClient)) {
            logger.debug(
                    "Failed to clean ClusterRole {} and CluterRoleBinding {} on cluster {}.",
                    "ose-install-role",
                    "ose-install-role-binding",
                    cluster.getName()
            );
         }

         if (!cleanProtectionInstalledNamespace(namespace, k8sClient)) {
            logger.debug("Failed to clean Velero namespace {} on cluster {}.", namespace, cluster.getName());
         }

         // Remove the protection record.
         clusterProtectionInfoRepository.delete(clusterProtectionInfo);

         // Check purge.
         if (purge) {
            // Removes every object together with all its versions. Versions matter because
            // protection enabled versioning on the bucket, so deleting only current objects would
            // leave older versions behind.
            MultiObjectDeleteEx multiObjectDelete = new MultiObjectDeleteEx();
            multiObjectDelete.setRemoveAll(true);
            multiObjectDelete.setDeleteVersion(true);
            objectService.deleteAll(clusterProtectionInfo.getBucket(), null, multiObjectDelete, true);
         }
      } catch (Exception e) {
         logger.debug(String.format("Failed to disable protection for cluster %s.", cluster.getName()), e);
      }

      // Runs outside the try block, so an external cluster is removed even when disabling
      // protection threw.
      if (cluster.isExternalCluster()) {
         clusterService.deleteExternalCluster(this.clusterId);
         logger.debug(String.format("Deleted the external cluster %s.", cluster.getName()));
      }
   }

   /**
    * emptyIfNull turns a null item list into an empty one, so a namespace with no Backups or
    * Restores deletes nothing. Each object is deleted by its metadata name.
    */
   private void cleanVeleroBackupsAndRestores(String namespace, K8sClient k8sClient) {
      List<Backup> backups = ListUtils.emptyIfNull(k8sClient.listBackups(namespace).getItems());
      backups.forEach(backup -> {
         k8sClient.deleteBackup(namespace, backup.getMetadata().getName());
      });

      List<Restore> restores = ListUtils.emptyIfNull(k8sClient.listRestores(namespace).getItems());
      restores.forEach(restore -> k8sClient.deleteRestore(namespace, restore.getMetadata().getName()));
   }

}
