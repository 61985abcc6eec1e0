/*
 * Static conversions between the Helm deployment model and the cluster-protection model.
 * fromHelmInstance turns a deployed Helm instance into a LaunchedApp for callers.
 * toAppLaunchHelmRequest builds a launch request for a cluster from its protection settings, with
 * the chart values serialized to YAML. toK8sClusterProtectionInfo derives the
 * ClusterProtectionInfo entity from the cluster id, the acting tenant user and the same protection
 * settings. The class holds no state, and its private constructor prevents instances.
 */
package com.vmware.voss.k8s.utils;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.vmware.voss.config.ContextHolder;
import com.vmware.voss.data.model.ClusterProtectionInfo;
import com.vmware.voss.factory.ObjectMapperFactory;
import com.vmware.voss.k8s.data.model.deployer.AppLaunchHelmRequest;
import com.vmware.voss.k8s.data.model.deployer.HelmAppStatus;
import com.vmware.voss.k8s.data.model.deployer.HelmInstance;
import com.vmware.voss.k8s.data.model.deployer.LaunchedApp;
import com.vmware.voss.model.TenantUser;
import com.vmware.voss.model.k8s.ClusterProtection;

import java.util.Arrays;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AppInstanceConverter {

   private static final Logger logger = LoggerFactory.getLogger(AppInstanceConverter.class);

   private AppInstanceConverter() {
      //no-op
   }

   /**
    * Copies id, name, creation date and description unchanged; only the status goes through a
    * conversion.
    */
   public static LaunchedApp fromHelmInstance(HelmInstance helmInstance) {
      LaunchedApp result = new LaunchedApp();
      result.setId(helmInstance.getId());
      result.setAppName(helmInstance.getName());
      result.setCreationDate(helmInstance.getCreationDate());
      // Translates the instance's own status into the HelmAppStatus value that LaunchedApp
      // carries.
      result.setStatus(HelmAppStatus.fromHelmInstance(helmInstance.getStatus()));
      result.setDescription(helmInstance.getDescription());
      return result;
   }

   /**
    * The release name and namespace come from the protection settings, so the Helm release and the
    * stored protection record use the same app name and namespace.
    */
   public static AppLaunchHelmRequest toAppLaunchHelmRequest(final String k8sClusterId,
                                                             final ClusterProtection clusterProtection,
                                                             final Object veleroHelmChartValues) {

      AppLaunchHelmRequest appLaunchHelmRequest = new AppLaunchHelmRequest();
      appLaunchHelmRequest.setClusterId(k8sClusterId);
      appLaunchHelmRequest.setName(clusterProtection.getAppName());
      appLaunchHelmRequest.setNamespace(clusterProtection.getNamespace());

      try {
         // The values object is written with the YAML mapper; on failure the error is logged and
         // the request is still returned, with valuesYaml left unset.
         appLaunchHelmRequest.setValuesYaml(ObjectMapperFactory.INSTANCE.getYamlMapper().writeValueAsString(veleroHelmChartValues));
         if (logger.isDebugEnabled()) {
            // Only a troubleshooting hint; it runs when debug logging is on and changes nothing in
            // the request.
            logger.debug("Run helm command 'helm -n [NAMESPACE] get values [RELEASE_NAME]' to troubleshoot the helm values of backup agent deployment");
         }
      } catch (JsonProcessingException e) {
         logger.warn("Fail to serialize Velero helm chart values.", e);
      }

      return appLaunchHelmRequest;
   }

   /**
    * The backup storage location is dereferenced several times and must be non-null; the volume
    * snapshot location may be null.
    */
   public static ClusterProtectionInfo toK8sClusterProtectionInfo(String clusterId,
                                                                  TenantUser tenantUser,
                                                                  ClusterProtection clusterProtection) {
      ClusterProtectionInfo clusterProtectionInfo = new ClusterProtectionInfo();
      clusterProtectionInfo.setClusterId(clusterId);
      clusterProtectionInfo.setAppName(clusterProtection.getAppName());
      // The platform name comes from ContextHolder, not from the arguments.
      clusterProtectionInfo.setPlatform(ContextHolder.getPlatformName());
      // Needs a tenant user whose tenant is non-null; the owner is that user's name.
      clusterProtectionInfo.setTenantId(tenantUser.getTenant().getId());
      clusterProtectionInfo.setBucket(clusterProtection.getBackupStorageLocation().getBucket());
      clusterProtectionInfo.withRegion(clusterProtection.getBackupStorageLocation().getRegion());
      clusterProtectionInfo.setOwner(tenantUser.getName());
      clusterProtectionInfo.setSseS3(clusterProtection.getBackupStorageLocation().isSseS3());
      clusterProtectionInfo.setAccessKey(clusterProtection.getAccessKey());
      // Stamped with the time of conversion, not a time taken from the protection settings.
      clusterProtectionInfo.setCreationDate(new Date());
      clusterProtectionInfo.setBackupServer(clusterProtection.getBackupServer());
      // Stored as "provider:name"; provider "aws" and name "default" give "aws:default", and a
      // null part becomes empty, such as ":default".
      clusterProtectionInfo.setBackupLocations(StringUtils.join(Arrays.asList(
            clusterProtection.getBackupStorageLocation().getProvider(),
            clusterProtection.getBackupStorageLocation().getName()), ":"));
      // Without a volume snapshot location, snapshotLocations stays unset.
      if (clusterProtection.getVolumeSnapshotLocation() != null) {
         clusterProtectionInfo.setSnapshotLocations(StringUtils.join(Arrays.asList(
               clusterProtection.getVolumeSnapshotLocation().getProvider(),
               clusterProtection.getVolumeSnapshotLocation().getName()), ":"));
      }
      clusterProtectionInfo.setNamespace(clusterProtection.getNamespace());
      clusterProtectionInfo.setProtectionStatus(clusterProtection.getStatus());

      return clusterProtectionInfo;
   }
}
