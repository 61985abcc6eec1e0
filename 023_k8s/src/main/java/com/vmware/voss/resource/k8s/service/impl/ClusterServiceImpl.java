/*
 * Runs Kubernetes cluster backup and restore through Velero for the current tenant and user.
 * Clusters come from two sources: clusters that the user can reach through the CSE client, merged
 * across the regions of the same site, and external clusters registered in the repository with a
 * base64 kubeconfig. Protection state lives in ClusterProtectionInfo rows. Backups, restores,
 * schedules, secrets and storage locations are read and written directly on each cluster through
 * K8sClientService. Most per-cluster operations first resolve the cluster with getCluster, then
 * load its protection row and require PROTECTING status before calling the cluster. Enabling and
 * disabling protection hand off to background actions via AsyncTasks.
 */
package com.vmware.voss.resource.k8s.service.impl;

import com.vmware.voss.client.model.ClusterConfig;
import com.vmware.voss.client.model.K8sCluster;
import com.vmware.voss.client.util.AdminClientUtils;
import com.vmware.voss.config.ContextHolder;
import com.vmware.voss.config.OssCaches;
import com.vmware.voss.data.model.BucketInfo;
import com.vmware.voss.data.model.ClusterProtectionInfo;
import com.vmware.voss.data.model.ExternalClusterInfo;
import com.vmware.voss.data.repository.BucketInfoRepository;
import com.vmware.voss.error.BadRequestException;
import com.vmware.voss.error.ErrorCategory;
import com.vmware.voss.error.OssException;
import com.vmware.voss.error.VossException;
import com.vmware.voss.factory.OseInternalClientFacotry;
import com.vmware.voss.handler.impl.CertificateHandler;
import com.vmware.voss.handler.impl.CommonHandler;
import com.vmware.voss.i18n.MessageBundle;
import com.vmware.voss.k8s.data.model.error.PodStatusException;
import com.vmware.voss.k8s.data.model.velero.location.BackupStorageLocation;
import com.vmware.voss.k8s.data.model.velero.location.BackupStorageLocationAccessMode;
import com.vmware.voss.k8s.data.model.velero.location.BackupStorageLocationCredential;
import com.vmware.voss.k8s.data.model.velero.location.BackupStorageLocationSpec;
import com.vmware.voss.k8s.data.model.velero.location.ObjectStorageLocation;
import com.vmware.voss.k8s.service.K8sClientService;
import com.vmware.voss.k8s.utils.ClusterConverter;
import com.vmware.voss.k8s.utils.ClusterUtils;
import com.vmware.voss.model.CredentialRequest;
import com.vmware.voss.model.K8sProvider;
import com.vmware.voss.model.Page;
import com.vmware.voss.model.RegionScope;
import com.vmware.voss.model.S3Credential;
import com.vmware.voss.model.Task;
import com.vmware.voss.model.Tenant;
import com.vmware.voss.model.TenantUser;
import com.vmware.voss.model.internal.StorageUserCredential;
import com.vmware.voss.model.k8s.Backup;
import com.vmware.voss.model.k8s.BackupSpec;
import com.vmware.voss.model.k8s.Cluster;
import com.vmware.voss.model.k8s.ClusterHealth;
import com.vmware.voss.model.k8s.ClusterProtection;
import com.vmware.voss.model.k8s.ExternalCluster;
import com.vmware.voss.model.k8s.MetaData;
import com.vmware.voss.model.k8s.ProtectingRegion;
import com.vmware.voss.model.k8s.ProtectionStatus;
import com.vmware.voss.model.k8s.Restore;
import com.vmware.voss.model.k8s.RestoreSpec;
import com.vmware.voss.model.k8s.Schedule;
import com.vmware.voss.model.s3.SSERule;
import com.vmware.voss.param.PageBuilder;
import com.vmware.voss.param.PageOptions;
import com.vmware.voss.resource.k8s.service.impl.region.CseClustersAggregator;
import com.vmware.voss.resource.k8s.service.impl.region.CseClustersRetriever;
import com.vmware.voss.resource.k8s.service.impl.task.K8sClusterProtectAction;
import com.vmware.voss.resource.k8s.service.impl.task.K8sClusterUnprotectAction;
import com.vmware.voss.service.BucketService;
import com.vmware.voss.service.ClusterService;
import com.vmware.voss.service.CredentialService;
import com.vmware.voss.service.ProductInfoService;
import com.vmware.voss.service.RegionMgmtService;
import com.vmware.voss.service.TaskService;
import com.vmware.voss.service.async.AsyncTasks;
import com.vmware.voss.service.impl.S3ObjectService;
import com.vmware.voss.service.impl.S3ServiceProxy;
import com.vmware.voss.util.Base64StringHelper;
import com.vmware.voss.util.Crypto;
import com.vmware.voss.util.DateTimeHelper;
import com.vmware.voss.util.StorageClientHelper;
import com.vmware.voss.util.UriHelper;

import io.kubernetes.client.openapi.models.V1ObjectMeta;
import io.kubernetes.client.openapi.models.V1Secret;
import io.kubernetes.client.util.KubeConfig;

import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;

@Service
public class ClusterServiceImpl extends K8sServiceBase implements ClusterService {
   private static final Logger logger = LoggerFactory.getLogger(ClusterServiceImpl.class);
   /**
    * User rights that unlock CSE cluster listing. Entries are stored lowercased and
    * hasCseEditRight lowercases each right before the lookup, so the match ignores case.
    */
   private static final Set<String> CSE_CLUSTERS_EDIT_RIGHTS = new HashSet<String>();
   /**
    * Key in a Backup's extension map that holds the user-facing name computed by
    * resolveBackupDisplayName.
    */
   public static final String EXT_PROPERTY_DISPLAY_NAME = "displayName";
   /**
    * Key in a Backup's extension map that holds the status of the most recent restore taken from
    * that backup.
    */
   public static final String EXT_PROPERTY_RESTORE_STATUS = "restoreStatus";
   /**
    * Display format for backups made by the default schedule; the %s is filled with the backup's
    * ISO 8601 creation time.
    */
   public static final String SCHEDULED_BACKUP_DISPLAY_NAME_PATTERN = "scheduled-%s";
   /**
    * Prefix that marks on-demand backups; createClusterBackup produces it for unnamed backups
    * through ON_DEMAND_BACKUP_DISPLAY_NAME_PATTERN, and resolveBackupDisplayName detects it.
    */
   public static final String ON_DEMAND_BACKUP_NAME_PREFIX = "manual-";
   public static final String ON_DEMAND_BACKUP_DISPLAY_NAME_PATTERN = "manual-%s";
   /**
    * DNS-1123 subdomain form: lowercase alphanumeric labels separated by dots, with hyphens
    * allowed only inside a label, so "manual-a1" passes and "Manual_1" or "-x" fail.
    */
   private static final String BACKUP_NAME_REGEX = "[a-z0-9]([-a-z0-9]*[a-z0-9])?(\\.[a-z0-9]([-a-z0-9]*[a-z0-9])?)*";
   /**
    * Checked against the trimmed namespaceMapping restore option. A list of source:target pairs
    * such as "ns1:ns2,ns3:ns4" matches, and the value may not end in a colon or comma.
    */
   private static final String NAMESPACE_MAPPING_REGEX =
         "\\s*[-a-z0-9]+\\s*[:]\\s*[-a-z0-9]+\\s*[[,]\\s*[-a-z0-9]+\\s*[:]\\s*[-a-z0-9]+\\s*]*[^:,]";
   /**
    * Checked against the trimmed orderedResources backup option: one or more kind=name lists,
    * optionally separated by semicolons, e.g. "pods=ns1/pod1,ns1/pod2;persistentvolumes=pv1".
    */
   private static final String ORDERED_RESOURCE_REGEX = "(\\s*[\\.a-zA-Z\\d]+\\s*=\\s*[-/,\\.a-zA-Z\\d/]+\\s*[;]*)+";
   /**
    * Namespace where Velero is installed. Every backup template and restore excludes it, and it is
    * also hidden from getClusterNamespaces.
    */
   private static final String VELERO_DEFAULT_NAMESPACE = "velero";
   /**
    * Name of the BackupStorageLocation resource written by buildBackupStorageLocation;
    * populateClusterProtection sets the same literal on the protection request.
    */
   private static final String VELERO_STORAGE_LOCATION_NAME = "bsl-aws";
   /**
    * Velero object-store plugin name used for both the storage location and the volume snapshot
    * location.
    */
   private static final String PROVIDER_NAME = "aws";

   static {
      CSE_CLUSTERS_EDIT_RIGHTS.addAll(Arrays.asList("cse:nativeCluster: Modify".toLowerCase(),
                                                    "vmware:tkgcluster: Modify".toLowerCase(),
                                                    "vmware:capvcdCluster: Modify".toLowerCase()));
   }

   @Autowired
   CertificateHandler certificateHandler;

   @Autowired
   BucketService bucketService;

   @Autowired
   CommonHandler handler;

   @Autowired
   S3ServiceProxy s3ServiceProxy;

   @Autowired
   TaskService taskService;

   @Autowired
   S3ObjectService objectService;

   @Autowired
   CredentialService credentialService;

   @Autowired
   RegionMgmtService regionMgmtService;

   /**
    * Passed to CseClustersRetriever so that listClusters can fetch clusters from the other regions
    * of the site.
    */
   @Autowired
   OseInternalClientFacotry oseInternalClientFacotry;

   @Autowired
   K8sClientService k8sClientService;

   @Autowired
   ProductInfoService productInfoService;

   /**
    * Maps a bucket path to its BucketInfo, whose storage user id decides which storage user owns
    * the protection credential.
    */
   @Autowired
   BucketInfoRepository bucketInfoRepository;

   /**
    * Builds the full candidate list and then pages it in memory. Because the filter, the sort and
    * addStorageUserInfo run before paging, every visible cluster is processed even when only one
    * page is returned.
    */
   @Override
   public Page<Cluster> listClusters(PageOptions pageOptions, boolean withOnFlyProperties) {
      //aggregate cse clusters from the regions of the same site
      List<Cluster> clusters = regionMgmtService.aggregateResultsFromRegions(getLocalCseClusters(withOnFlyProperties),
                                                                             new CseClustersRetriever(
                                                                                   oseInternalClientFacotry,
                                                                                   "on-fly-props",
                                                                                   withOnFlyProperties),
                                                                             new CseClustersAggregator(),
                                                                             RegionScope.REGIONS_OF_SAME_SITE);
      // External clusters are appended after the region aggregation, so they are filtered and
      // sorted together with the CSE clusters.
      clusters.addAll(getVisibleExternalClusters(withOnFlyProperties));
      // Sorting by name gives a stable order for the offset/limit paging below; getCluster relies
      // on this list too.
      List<Cluster> clusterList = clusters.stream()
            .filter(c -> AdminClientUtils.filter(pageOptions.getFilter(), c))
            .sorted(Comparator.comparing(Cluster::getName))
            .collect(Collectors.toList());
      // Fills in the storage user id for every filtered cluster that has a bucket.
      clusterList.stream().forEach(cluster -> addStorageUserInfo(cluster));
      Page<Cluster> clusterPage =
            new PageBuilder<>(clusterList, pageOptions.getOffset(), pageOptions.getLimit(), true).build();
      // Restore status needs a list call against each cluster, so it runs only for the items on
      // the returned page and only when on-fly properties are requested.
      if (withOnFlyProperties) {
         clusterPage.getItems().forEach(cluster -> {
            // REMOTE clusters belong to another region, and their restores cannot be read through
            // this service's client, so they are skipped.
            if (cluster.getProtectingRegion() != ProtectingRegion.REMOTE) {
               resolveClusterRestoreStatus(cluster);
            }
         });
      }
      return clusterPage;
   }

   /**
    * Chooses the storage user that owns a protected cluster's bucket. A stored BucketInfo storage
    * user id wins; when that id is null, the platform's default storage user for the cluster owner
    * in the current tenant is used.
    */
   private void addStorageUserInfo(Cluster cluster) {
      // Clusters without a bucket are not protected and get no storage user.
      if (cluster.getBucket() != null) {
         // Computed for every bucketed cluster, even though it is used only when the bucket record
         // carries no storage user id.
         String defaultStorageUserId = platformService.getStorageUserId(TenantUser.fromTenantAndName(Tenant.fromId(
               getCurrentTenantId()), cluster.getOwnerName()));
         // Requires a BucketInfo row for the bucket path; Optional.get throws
         // NoSuchElementException when none exists, which aborts the whole listing.
         String storageUserId = bucketInfoRepository.findByPath(StorageClientHelper.getBucketPath(ContextHolder.getPlatformName(),
                                                                                                  cluster.getBucket()))
               .get()
               .getStorageUserId();
         // Requires a non-null ClusterProtection on any cluster that has a bucket.
         cluster.getClusterProtection()
               .setStorageUserId(storageUserId == null ? defaultStorageUserId : storageUserId);
      }
   }

   /**
    * Returns this site's CSE clusters, but only when the current user holds at least one right
    * listed in CSE_CLUSTERS_EDIT_RIGHTS; otherwise it returns an empty list. GREEN clusters always
    * appear. Clusters in any other health state appear only while they are protecting, so a broken
    * but protected cluster still shows up. The concatenation puts all GREEN clusters before the
    * others, but listClusters re-sorts by name afterwards.
    */
   public List<Cluster> getLocalCseClusters(boolean withOnFlyProperties) {
      //get cse clusters of current site
      List<Cluster> cseClusters = vCloudAdminClient.getUserRightsByUserId(vCloudAdminClient.getAdminSession(),
                                                                          getCurrentUser().getId())
            .stream()
            .anyMatch(this::hasCseEditRight) ? getCseClusters(withOnFlyProperties) : Collections.emptyList();
      //load cluster in GREEN status always, not GREEN cluster only when it is protecting
      return Stream.concat(cseClusters.stream().filter(cluster -> cluster.getHealth() == ClusterHealth.GREEN),
                           cseClusters.stream().filter(
                                 cluster -> cluster.getHealth() != ClusterHealth.GREEN && cluster.isProtecting()))
            .collect(Collectors.toList());
   }

   /**
    * Convenience overload without the on-fly properties, which avoids the per-cluster
    * restore-status calls.
    */
   public Page<Cluster> listClusters(PageOptions pageOptions) {
      return listClusters(pageOptions, false);
   }

   /**
    * Registers an external cluster and enables protection in one step, undoing the registration
    * when enabling fails.
    */
   @Override
   public Task protectExternalCluster(ExternalCluster externalCluster) {
      // Rejects the request before anything is saved, so a missing protection config never leaves
      // a registered cluster behind.
      if (ObjectUtils.isEmpty(externalCluster.getClusterProtection())) {
         throw new BadRequestException(ErrorCategory.INVALID_REQUEST, "ERROR_MISSING_CLUSTER_PROTECTION_CONFIG");
      }
      ClusterProtection clusterProtection = externalCluster.getClusterProtection();
      // The S3 URL always comes from the service endpoint, so any value sent by the client is
      // overwritten.
      clusterProtection.setS3Url(UriHelper.buildPathStyleUri(appEnv.getEndpointUrl(),
                                                             appEnv.withPathStylePrefix()));
      Cluster addedCluster = addExternalCluster(externalCluster);
      if (logger.isDebugEnabled()) {
         logger.debug("Added external cluster {}", addedCluster.getName());
      }
      // Only exceptions thrown synchronously by enableClusterProtection, such as validation or
      // credential errors, reach this catch; the background installation reports through the
      // returned Task instead.
      try {
         return enableClusterProtection(addedCluster.getId(), externalCluster.getClusterProtection());
      } catch (Exception e) {
         //failed to enable protection for added external cluster, delete it
         deleteExternalCluster(addedCluster.getId());
         // Rethrows the original exception after cleanup so the caller still sees the root cause.
         throw e;
      }
   }

   /**
    * Validates and stores a new external cluster for the current user. The name and kubeconfig are
    * checked against external clusters of all tenants (getGlobalExternalClusters), not just this
    * tenant's. The kubeconfig must be non-blank base64 and is decoded before it is parsed. Tenant
    * and owner fields are then stamped from the current user, and the saved row is converted back
    * into a Cluster that uses a client built from the decoded config.
    */
   public Cluster addExternalCluster(ExternalCluster externalCluster) {
      // Loaded with on-fly properties, which builds a Kubernetes client for every stored external
      // cluster before validation starts.
      List<Cluster> existingGlobalExternalClusters = getGlobalExternalClusters(true);
      ClusterUtils.validateClusterName(externalCluster, existingGlobalExternalClusters);
      // A blank string is rejected here, before the base64 check, so it gets the EMPTY_KUBE_CONFIG
      // error instead of the pattern error.
      if (externalCluster.getKubeConfig() == null || StringUtils.isBlank(externalCluster.getKubeConfig())) {
         throw new VossException(ErrorCategory.EMPTY_KUBE_CONFIG);
      }
      //kubeConfig should be base64 encoded
      if (!Base64StringHelper.isInBase64Pattern(externalCluster.getKubeConfig())) {
         throw new VossException(ErrorCategory.INVALID_KUBE_CONFIG_BASE64);
      }
      // Decoding uses the platform default charset.
      String kubeConfigStr = new String(Base64.getDecoder().decode(externalCluster.getKubeConfig()));
      KubeConfig kubeConfig = ClusterUtils.extractKubeConfig(kubeConfigStr);
      ClusterUtils.validateKubeConfig(kubeConfig, existingGlobalExternalClusters);
      externalCluster.setTenantId(getCurrentTenantId());
      externalCluster.setTenantName(getCurrentUser().getTenant().getName());
      externalCluster.setOwnerName(getCurrentUser().getName());
      externalCluster.setOwnerId(getCurrentUser().getId());
      // saveAndFlush writes the row immediately, so a later failure, e.g. in
      // protectExternalCluster, must delete it explicitly.
      ExternalClusterInfo externalClusterInfo = externalClusterInfoRepository.saveAndFlush(ClusterConverter
                                                                                                .toExternalClusterInfo(
                                                                                                      externalCluster,
                                                                                                      kubeConfig));
      return ClusterConverter.fromExternalClusterInfo(true, externalClusterInfo,
                                                      clusterProtectionInfoRepository,
                                                      k8sClientService.getK8sClient(kubeConfigStr), this);
   }

   /**
    * Plain lookup without refreshing protection or restore status from the cluster.
    */
   @Override
   public Cluster getCluster(String clusterId) {
      return getCluster(clusterId, false);
   }

   /**
    * True when any cluster protection row stores this access key, letting callers tell whether the
    * credential is in use.
    */
   public boolean isKeyUsedByClusterProtection(String accessKey) {
      return clusterProtectionInfoRepository.findByAccessKey(accessKey).isPresent();
   }

   /**
    * Resolves a cluster by listing everything the user can see and picking the id, so access
    * control comes from the listing itself. The list is capped at the first 1000 clusters in name
    * order. With on-fly properties, the stored protection status is recomputed from the live
    * Velero pod state and saved back, and the latest restore status is attached.
    */
   @Override
   public Cluster getCluster(String clusterId, boolean withOnFlyProperties) {
      // The list is always built with on-fly properties, whatever the caller asked for, so restore
      // status is resolved for every returned cluster.
      List<Cluster> clusters =
            listClusters(new PageOptions(0L, 1000L, "", ""), true).getItems();
      // Not finding the id is reported as no access, because the listing already drops clusters
      // the user may not see.
      Cluster cluster = clusters.stream().filter(c -> clusterId.equals(c.getId())).findFirst().orElseThrow(() -> // Empty cluster result means no access to the cluster
                                                                                                                 new BadRequestException(
                                                                                                                       ErrorCategory.CLUSTER_NO_ACCESS,
                                                                                                                       "ERROR_CLUSTER_NO_ACCESS",
                                                                                                                       clusterId));
      if (withOnFlyProperties) {
         Optional<ClusterProtectionInfo> clusterProtectionInfo =
               clusterProtectionInfoRepository.findByClusterId(clusterId);
         if (clusterProtectionInfo.isPresent()) {
            // Pod health is checked in the namespace recorded for the protection, and the result
            // is turned into an event that drives the status update on both the cluster and the
            // stored row.
            ClusterUtils.updateProtectionStatus(cluster, clusterProtectionInfo.get(),
                                                ClusterUtils.eventFromAgentStatus(checkVeleroPodsStatus(cluster,
                                                                                                        clusterProtectionInfo
                                                                                                              .get()
                                                                                                              .getNamespace())));
            // Persists the status change made by updateProtectionStatus so later reads of the row
            // see it.
            clusterProtectionInfoRepository.saveAndFlush(clusterProtectionInfo.get());
         } else {
            // No protection row means the cluster was never protected.
            cluster.setProtectionStatus(ProtectionStatus.UNPROTECTED);
         }
         // Runs a second time when listClusters already resolved it; the value is re-read from the
         // cluster.
         resolveClusterRestoreStatus(cluster);
      }
      return cluster;
   }

   /**
    * Removes an external cluster and any protection row for it from the database only. Velero
    * installed on the cluster is left in place even when protection is active, which is logged as
    * a warning.
    */
   @Override
   public void deleteExternalCluster(String clusterId) {
      logger.debug("Ready to delete external cluster {}.", clusterId);
      // The lookup goes through the visible clusters, so a tenant user can delete only their own
      // external clusters and a tenant admin any in the tenant.
      Cluster cluster = getVisibleExternalClusters(true).stream()
            .filter(c -> c.getId().equals(clusterId))
            .findFirst()
            .orElseThrow(() -> new VossException(ErrorCategory.NOT_MANAGED_EXTERNAL_CLUSTER, clusterId));
      if (cluster.isProtecting()) {
         logger.warn("force to delete a protected external cluster from database.");
      }
      // The protection row is removed first so that no row points at a deleted cluster.
      Optional<ClusterProtectionInfo> cpi = clusterProtectionInfoRepository.findByClusterId(cluster.getId());
      if (cpi.isPresent()) {
         clusterProtectionInfoRepository.deleteById(cpi.get().getId());
      }
      externalClusterInfoRepository.deleteById(cluster.getId());
   }

   /**
    * Creates the Velero Schedule on the cluster from the API model, which is allowed only while
    * protection is PROTECTING.
    */
   @Override
   public Schedule createClusterScheduleBackup(Cluster cluster, Schedule schedule) {
      ClusterProtectionInfo clusterProtectionInfo =
            clusterProtectionInfoRepository.findByClusterId(cluster.getId())
                  .orElseThrow(() -> new VossException(ErrorCategory.NO_CLUSTER_PROTECTION, cluster.getId()));
      // UNPROTECTED reports a missing protection, while every other state other than PROTECTING
      // (e.g. still installing) is reported as a disallowed operation with the current status.
      if (clusterProtectionInfo.getProtectionStatus() == ProtectionStatus.UNPROTECTED) {
         throw new VossException(ErrorCategory.NO_CLUSTER_PROTECTION, cluster.getId());
      } else if (clusterProtectionInfo.getProtectionStatus() != ProtectionStatus.PROTECTING) {
         throw new VossException(ErrorCategory.CLUSTER_OPERATION_NOT_ALLOWED,
                                 clusterProtectionInfo.getProtectionStatus());
      }
      // getKubeConfig falls back to the stored external config or the CSE config cache when the
      // Cluster object has no kubeconfig.
      String kubeConfigString = getKubeConfig(cluster);
      return ClusterConverter
            .fromVeleroSchedule(k8sClientService.getK8sClient(kubeConfigString)
                                      .createSchedule(ClusterConverter.toVeleroSchedule(schedule)));
   }

   /**
    * Writes the default storage location named VELERO_STORAGE_LOCATION_NAME into the protection
    * namespace using the stored region and bucket. It returns true when the client returned a
    * resource.
    */
   @Override
   public boolean createOrReplaceBackupStorageLocation(Cluster cluster) {
      ClusterProtectionInfo clusterProtectionInfo = clusterProtectionInfoRepository.findByClusterId(cluster.getId())
            .orElseThrow(() -> new VossException(ErrorCategory.NO_CLUSTER_PROTECTION, cluster.getId()));
      BackupStorageLocation bsl = buildBackupStorageLocation(clusterProtectionInfo.getNamespace(),
                                                             clusterProtectionInfo.getRegion(),
                                                             clusterProtectionInfo.getBucket());
      if (logger.isDebugEnabled()) {
         logger.debug("build backup location to create : {}", bsl.toString());
      }
      // Uses the kubeconfig carried on the Cluster object directly, without the getKubeConfig
      // fallbacks.
      return k8sClientService.getK8sClient(cluster.getKubeConfig()).createOrReplaceBackupStorageLocation(bsl) != null;
   }

   /**
    * Builds the config map of Velero's aws plugin. Path-style addressing is forced because buckets
    * are reached on a single endpoint rather than on per-bucket hostnames. The TLS skip flag comes
    * from application settings.
    */
   private Map<String, String> buildBackupStorageLocationConfig(String region, String s3Url, boolean skipTLS) {
      Map<String, String> config = new HashMap();
      config.put("region", region);
      config.put("s3Url", s3Url);
      config.put("s3ForcePathStyle", Boolean.TRUE.toString());
      config.put("insecureSkipTLSVerify", String.valueOf(skipTLS));
      return config;
   }

   /**
    * Reads the default schedule of the current tenant from the given namespace; a missing
    * protection row is rejected before the cluster is contacted.
    */
   public Schedule getClusterScheduleBackup(Cluster cluster, String namespace) {
      Optional<ClusterProtectionInfo> clusterProtectionInfo =
            clusterProtectionInfoRepository.findByClusterId(cluster.getId());
      if (!clusterProtectionInfo.isPresent()) {
         throw new VossException(ErrorCategory.NO_CLUSTER_PROTECTION, cluster.getId());
      }
      String kubeConfigString = getKubeConfig(cluster);
      return ClusterConverter.fromVeleroSchedule(k8sClientService.getK8sClient(kubeConfigString)
                                                       .getSchedule(namespace, getScheduleName()));
   }

   /**
    * Lists the cluster's Velero backups, newest first, and pages them in memory. Each backup on
    * the page is then decorated with the status of its latest restore and a display name; the
    * restores are fetched once and grouped by backup name.
    */
   @Override
   public Page<Backup> getClusterBackups(String clusterId, PageOptions pageOptions) {
      // Also checks that the current user may see the cluster before any Velero call.
      Cluster cluster = getCluster(clusterId);
      ClusterProtectionInfo clusterProtectionInfo =
            clusterProtectionInfoRepository.findByClusterId(clusterId)
            .orElseThrow(() -> new VossException(ErrorCategory.NO_CLUSTER_PROTECTION, clusterId));
      List<Backup> backups =
            ClusterConverter.fromVeleroBackupList(k8sClientService.getK8sClient(cluster.getKubeConfig())
                                                        .listBackups(clusterProtectionInfo.getNamespace()));
      if (logger.isDebugEnabled()) {
         backups.forEach(backup -> logger.debug("backup {}", backup.toString()));
      }
      // The comparator places the later creation timestamp first.
      Page<Backup> backupPage = new PageBuilder<>(
            backups.stream()
                  .sorted((r1, r2) -> r1.getMetadata().getCreationTimestamp()
                        .isAfter(r2.getMetadata().getCreationTimestamp())
                        ? -1
                        : 1)
                  .collect(Collectors.toList()), pageOptions.getOffset(), pageOptions.getLimit(), true).build();
      // Only the first 1000 restores, sorted by name, are considered when matching restores to
      // backups.
      Map<String, List<Restore>> restoresByBackupName = getRestoreByBackupName(cluster);
      backupPage.getItems().forEach(backup -> resolveBackupRestoreStatus(restoresByBackupName, backup));
      backupPage.getItems()
            .forEach(backup -> backup.getExtension().put(EXT_PROPERTY_DISPLAY_NAME, resolveBackupDisplayName(backup)));
      return backupPage;
   }

   /**
    * Turns Velero backup names into readable ones. Names starting with default-schedule come from
    * the default schedule and become "scheduled-<creation time>". Names starting with "manual-"
    * become "manual-<creation time>". Any other name is returned unchanged.
    */
   private String resolveBackupDisplayName(Backup backup) {
      String backupName = backup.getMetadata().getName();
      // Velero names backups made by a schedule after the schedule, and getScheduleName builds
      // names that start with default-schedule.
      if (backupName.startsWith("default-schedule")) {
         return String.format(SCHEDULED_BACKUP_DISPLAY_NAME_PATTERN,
                              DateTimeHelper.formatByISO8601(backup.getMetadata().getCreationTimestamp()));
      } else if (backupName.startsWith(ON_DEMAND_BACKUP_NAME_PREFIX)) {
         return String.format(ON_DEMAND_BACKUP_DISPLAY_NAME_PATTERN,
                              DateTimeHelper.formatByISO8601(backup.getMetadata().getCreationTimestamp()));
      } else {
         return backupName;
      }
   }

   /**
    * Same as the Cluster overload after getCluster has enforced access.
    */
   @Override
   public Page<Restore> getClusterRestores(String clusterId, PageOptions pageOptions) {
      return getClusterRestores(getCluster(clusterId), pageOptions);
   }

   /**
    * Lists restores in the protection namespace, sorted by name and paged in memory; used directly
    * by the restore-status helpers with a 1000-item page.
    */
   public Page<Restore> getClusterRestores(Cluster cluster, PageOptions pageOptions) {
      ClusterProtectionInfo clusterProtectionInfo =
            clusterProtectionInfoRepository.findByClusterId(cluster.getId())
            .orElseThrow(() -> new VossException(ErrorCategory.NO_CLUSTER_PROTECTION, cluster.getId()));
      List<Restore> restores =
            ClusterConverter.fromVeleroRestoreList(k8sClientService.getK8sClient(cluster.getKubeConfig())
                                                         .listRestores(clusterProtectionInfo.getNamespace()));
      return new PageBuilder<>(restores.stream()
                                     .sorted(Comparator.comparing(restore -> restore.getMetadata().getName()))
                                     .collect(Collectors.toList()), pageOptions.getOffset(), pageOptions.getLimit(),
                               true).build();
   }

   /**
    * Fetches one backup and adds the same restore status and display name that the list view adds.
    */
   @Override
   public Backup getClusterBackup(String clusterId, String backupName) {
      Cluster cluster = getCluster(clusterId);
      ClusterProtectionInfo clusterProtectionInfo =
            clusterProtectionInfoRepository.findByClusterId(clusterId)
            .orElseThrow(() -> new VossException(ErrorCategory.NO_CLUSTER_PROTECTION, clusterId));
      Backup backup = ClusterConverter
            .fromVeleroBackup(k8sClientService.getK8sClient(cluster.getKubeConfig())
                                    .getBackup(clusterProtectionInfo.getNamespace(), backupName));
      Map<String, List<Restore>> restoresByBackupName = getRestoreByBackupName(cluster);
      resolveBackupRestoreStatus(restoresByBackupName, backup);
      backup.getExtension().put(EXT_PROPERTY_DISPLAY_NAME, resolveBackupDisplayName(backup));
      return backup;
   }

   /**
    * Fetches one restore from the protection namespace; unlike backups, no extension fields are
    * added.
    */
   @Override
   public Restore getClusterRestore(String clusterId, String restoreName) {
      Cluster cluster = getCluster(clusterId);
      ClusterProtectionInfo clusterProtectionInfo =
            clusterProtectionInfoRepository.findByClusterId(clusterId)
            .orElseThrow(() -> new VossException(ErrorCategory.NO_CLUSTER_PROTECTION, clusterId));
      return ClusterConverter
            .fromVeleroRestore(k8sClientService.getK8sClient(cluster.getKubeConfig())
                                     .getRestore(clusterProtectionInfo.getNamespace(), restoreName));
   }

   /**
    * Creates an on-demand backup. The namespace always comes from the protection row, a blank name
    * becomes "manual-" plus a compact timestamp, and the name must pass the DNS-1123 check. The
    * spec is validated and filled with defaults and the stored storage and snapshot locations
    * before it is converted to a Velero object and created on the cluster.
    */
   @Override
   public Backup createClusterBackup(String clusterId, Backup backup) {
      Cluster cluster = getCluster(clusterId);
      ClusterProtectionInfo clusterProtectionInfo =
            clusterProtectionInfoRepository.findByClusterId(clusterId)
            .orElseThrow(() -> new VossException(ErrorCategory.NO_CLUSTER_PROTECTION, clusterId));
      if (clusterProtectionInfo.getProtectionStatus() == ProtectionStatus.UNPROTECTED) {
         throw new VossException(ErrorCategory.NO_CLUSTER_PROTECTION, clusterId);
      } else if (clusterProtectionInfo.getProtectionStatus() != ProtectionStatus.PROTECTING) {
         throw new VossException(ErrorCategory.CLUSTER_OPERATION_NOT_ALLOWED,
                                 clusterProtectionInfo.getProtectionStatus());
      }
      // Lets callers omit metadata entirely; it is created so the namespace and name can be set.
      if (backup.getMetadata() == null) {
         backup.setMetadata(new MetaData());
      }
      //specify namespace according to cluster protection
      backup.getMetadata().setNamespace(clusterProtectionInfo.getNamespace());
      if (StringUtils.isBlank(backup.getMetadata().getName())) {
         backup.getMetadata().setName(String.format(ON_DEMAND_BACKUP_DISPLAY_NAME_PATTERN,
                                                    formalizeCurrentDate()));
      }
      // The name is checked after the default is applied, so the generated name must satisfy the
      // regex as well.
      if (!validateBackupName(backup.getMetadata().getName())) {
         throw new VossException(ErrorCategory.CLUSTER_BACKUP_NAME_INVALID, backup.getMetadata().getName());
      }
      validateBackupSpec(backup.getSpec());
      // The stored location strings are colon-separated, and the field after the first colon is
      // used, e.g. "abc:def" yields "def". Snapshot locations are optional; a blank value leaves
      // the spec without one.
      populateBackupSpec(backup.getSpec(),
                         StringUtils.split(clusterProtectionInfo.getBackupLocations(), ":")[1],
                         StringUtils.isNotBlank(clusterProtectionInfo.getSnapshotLocations())
                               ? StringUtils.split(clusterProtectionInfo.getSnapshotLocations(), ":")[1]
                               : null);
      com.vmware.voss.k8s.data.model.velero.backup.Backup backupToCreate = ClusterConverter.toVeleroBackup(backup);
      if (logger.isDebugEnabled()) {
         logger.debug("To create backup {}", backupToCreate.toString());
      }
      return ClusterConverter.fromVeleroBackup(
            k8sClientService.getK8sClient(cluster.getKubeConfig())
                  .createBackup(backupToCreate));
   }

   /**
    * Full-string match, so any character outside the DNS-1123 subdomain form fails.
    */
   private boolean validateBackupName(String name) {
      return Pattern.matches(BACKUP_NAME_REGEX, name);
   }

   /**
    * Checks the free-form restore advancedOptions before any cluster call. A null spec or a null
    * options map passes. The checks run in a fixed order and stop at the first failure: the
    * namespace mapping format, then preserveNodePorts, includeClusterResources and
    * allowPartiallyFailed, each of which must be "true" or "false" when present.
    */
   private void validateRestoreSpec(RestoreSpec restoreSpec) {
      if (restoreSpec == null) {
         return;
      }
      if (restoreSpec.getAdvancedOptions() != null) {
         Map<String, String> advancedOptions = restoreSpec.getAdvancedOptions();
         if (StringUtils.isNotBlank(advancedOptions.get("namespaceMapping")) && !Pattern.matches(
               NAMESPACE_MAPPING_REGEX,
               advancedOptions.get("namespaceMapping").trim())) {
            throw new VossException(ErrorCategory.INVALID_NAMESPACE_MAPPING);
         } else if (StringUtils.isNotEmpty(advancedOptions.get("preserveNodePorts"))
               && !isBooleanString(advancedOptions.get("preserveNodePorts"))) {
            throw new VossException(ErrorCategory.INVALID_BOOLEAN_STRING, advancedOptions.get("preserveNodePorts"));
         } else if (StringUtils.isNotEmpty(advancedOptions.get("includeClusterResources"))
               && !isBooleanString(advancedOptions.get("includeClusterResources"))) {
            throw new VossException(ErrorCategory.INVALID_BOOLEAN_STRING,
                                    advancedOptions.get("includeClusterResources"));
         } else if (StringUtils.isNotEmpty(advancedOptions.get("allowPartiallyFailed"))
               && !isBooleanString(advancedOptions.get("allowPartiallyFailed"))) {
            throw new VossException(ErrorCategory.INVALID_BOOLEAN_STRING,
                                    advancedOptions.get("allowPartiallyFailed"));
         }
      }

   }

   /**
    * Accepts "true" or "false" in any case, ignoring surrounding spaces; null or blank input
    * yields false.
    */
   private static boolean isBooleanString(String str) {
      if (StringUtils.isNotBlank(str)) {
         return str.trim().equalsIgnoreCase("true") || str.trim().equalsIgnoreCase("false");
      }
      return false;
   }

   /**
    * Starts a Velero restore from an existing backup. The options are validated before the cluster
    * is looked up. Protection must be PROTECTING and a backup name is required. The Velero
    * namespace is always added to the excluded namespaces so that the restore cannot overwrite the
    * running Velero install.
    */
   @Override
   public Restore createClusterRestore(String clusterId, Restore restore) {
      validateRestoreSpec(restore.getSpec());
      Cluster cluster = getCluster(clusterId);
      ClusterProtectionInfo clusterProtectionInfo =
            clusterProtectionInfoRepository.findByClusterId(clusterId)
            .orElseThrow(() -> new VossException(ErrorCategory.NO_CLUSTER_PROTECTION, clusterId));
      if (clusterProtectionInfo.getProtectionStatus() == ProtectionStatus.UNPROTECTED) {
         throw new VossException(ErrorCategory.NO_CLUSTER_PROTECTION, clusterId);
      } else if (clusterProtectionInfo.getProtectionStatus() != ProtectionStatus.PROTECTING) {
         throw new VossException(ErrorCategory.CLUSTER_OPERATION_NOT_ALLOWED,
                                 clusterProtectionInfo.getProtectionStatus());
      } else if (StringUtils.isBlank(restore.getSpec().getBackupName())) {
         throw new VossException(ErrorCategory.MISSING_BACKUP_NAME_FOR_RESTORE);
      }
      if (restore.getMetadata() == null) {
         restore.setMetadata(new MetaData());
      }
      //specify namespace according to cluster protection
      restore.getMetadata().setNamespace(clusterProtectionInfo.getNamespace());
      // A blank name defaults to "<backupName>-<compact timestamp>", so repeated restores from the
      // same backup get distinct names.
      if (StringUtils.isBlank(restore.getMetadata().getName())) {
         restore.getMetadata().setName(String.format("%s-%s", restore.getSpec().getBackupName(),
                                                     formalizeCurrentDate()));
      }
      //always exclude velero resources from restore
      if (!restore.getSpec().getExcludedNamespaces().contains(getDefaultVeleroNamespace())) {
         // Mutates the caller's excluded-namespace list, which must therefore be non-null and
         // modifiable.
         restore.getSpec().getExcludedNamespaces().add(getDefaultVeleroNamespace());
      }
      com.vmware.voss.k8s.data.model.velero.restore.Restore
            toCreateRestore = ClusterConverter.toVeleroRestore(restore);
      if (logger.isDebugEnabled()) {
         logger.debug("To create restore {}", toCreateRestore.toString());
      }
      return ClusterConverter.fromVeleroRestore(k8sClientService.getK8sClient(cluster.getKubeConfig())
                                                      .createRestore(toCreateRestore));
   }

   /**
    * Produces a timestamp token for resource names: the ISO 8601 text is lowercased and its
    * hyphens, colons and dots are removed, so the result fits the lowercase, digit and hyphen rule
    * of validateBackupName.
    */
   private String formalizeCurrentDate() {
      return DateTimeHelper.formatByISO8601(new Date()).toLowerCase()
            .replace("-", "")
            .replace(":", "")
            .replace(".", "");
   }

   /**
    * Changes the TTL of an existing backup; allowed only while protection is PROTECTING.
    */
   @Override
   public Backup updateClusterBackup(String clusterId, String backupName, String ttl) {
      Cluster cluster = getCluster(clusterId);
      ClusterProtectionInfo clusterProtectionInfo =
            clusterProtectionInfoRepository.findByClusterId(clusterId)
                  .orElseThrow(() -> new VossException(ErrorCategory.NO_CLUSTER_PROTECTION, clusterId));
      if (clusterProtectionInfo.getProtectionStatus() == ProtectionStatus.UNPROTECTED) {
         throw new VossException(ErrorCategory.NO_CLUSTER_PROTECTION, clusterId);
      } else if (clusterProtectionInfo.getProtectionStatus() != ProtectionStatus.PROTECTING) {
         throw new VossException(ErrorCategory.CLUSTER_OPERATION_NOT_ALLOWED,
                                 clusterProtectionInfo.getProtectionStatus());
      }
      return ClusterConverter
            .fromVeleroBackup(k8sClientService.getK8sClient(cluster.getKubeConfig())
                                    .updateBackup(clusterProtectionInfo.getNamespace(), backupName, ttl));
   }

   /**
    * Asks Velero to delete a backup by creating a delete request in the protection namespace.
    * Unlike create and update, any status other than PROTECTING, UNPROTECTED included, is reported
    * as a disallowed operation. The boolean is the result of comparing the client's return value
    * with null.
    */
   @Override
   public boolean deleteClusterBackup(String clusterId, String backupName) {
      Cluster cluster = getCluster(clusterId);
      ClusterProtectionInfo clusterProtectionInfo =
            clusterProtectionInfoRepository.findByClusterId(clusterId)
                  .orElseThrow(() -> new VossException(ErrorCategory.NO_CLUSTER_PROTECTION, clusterId));
      if (clusterProtectionInfo.getProtectionStatus() != ProtectionStatus.PROTECTING) {
         throw new VossException(ErrorCategory.CLUSTER_OPERATION_NOT_ALLOWED,
                                 clusterProtectionInfo.getProtectionStatus());
      }
      return k8sClientService.getK8sClient(cluster.getKubeConfig())
            .createDeleteBackupRequest(clusterProtectionInfo.getNamespace(), backupName) == null;
   }

   /**
    * Waits on the pods carrying the standard installed-Velero labels until they are ready or the
    * timeout passes. A failure of a pod whose name starts with "ose-velero" is rethrown so the
    * caller sees which pod failed; any other failure, including timeouts and client errors, just
    * yields false.
    */
   @Override
   public boolean monitorVeleroPodsStatus(Cluster cluster, String namespace, Integer timeoutInSeconds) {
      try {
         k8sClientService.getK8sClient(cluster.getKubeConfig())
               .watchNamespacedPodsByLabels(namespace, ClusterServiceConst.OSE_INSTALLED_VELERO_POD_LABELS,
                                            timeoutInSeconds);
         return true;
      } catch (PodStatusException e) {
         if (e.getName().startsWith("ose-velero")) {
            throw e;
         } else {
            return false;
         }
      } catch (Exception e) {
         return false;
      }
   }

   /**
    * Resolves a kubeconfig in this order: the one already on the Cluster, the stored config for
    * external clusters, then the per-session CSE config cache for the rest. When the cache gives
    * nothing, its entry for the tenant and cluster is evicted before the error, so the next call
    * tries a fresh load.
    */
   public String getKubeConfig(Cluster cluster) {
      if (StringUtils.isNotBlank(cluster.getKubeConfig())) {
         return cluster.getKubeConfig();
      }
      if (K8sProvider.EXTERNAL == cluster.getK8sProvider()) {
         String kubeConfig = getExternalClusterConfig(cluster);
         if (kubeConfig != null) {
            return kubeConfig;
         }
      } else {
         ClusterConfig clusterConfig =
               cseClusterConfigCache.getCseClusterConfig(getCurrentUser().getSessionToken(), getCurrentTenantId(),
                                                         cluster.getId());
         if (clusterConfig != null) {
            return clusterConfig.getMessage();
         }
         OssCaches.getInstance().removeCseConfigCache(getCurrentTenantId(), cluster.getId());
      }
      // Also thrown for an external cluster whose stored config cannot be found.
      throw new OssException(HttpStatus.BAD_REQUEST, "ERROR_KUBE_CONFIG_NOT_FOUND", cluster.getId(),
                             cluster.getName());
   }

   /**
    * Checks once, without waiting, whether the Velero pods in the namespace are running.
    */
   public boolean checkVeleroPodsStatus(Cluster cluster, String namespace) {
      String label = ClusterServiceConst.OSE_INSTALLED_VELERO_POD_LABELS;
      // When the namespace contains the protection's tenant id, the pods are located by the
      // instance label of the protection's app name instead of the standard labels, e.g. app
      // "br-agent-x" gives "app.kubernetes.io/instance=br-agent-x".
      if (cluster.getClusterProtection() != null && namespace.contains(cluster.getClusterProtection().getTenantId())) {
         label = String.format("%s=%s", "app.kubernetes.io/instance", cluster.getClusterProtection().getAppName());
      }
      return k8sClientService.getK8sClient(cluster.getKubeConfig()).checkNamespacedPodsByLabels(namespace, label);
   }

   /**
    * Validates the request and returns at once with a NOT_STARTED Task at progress 0. The
    * installation runs in K8sClusterProtectAction, which receives the same Task object and reports
    * its progress through TaskService. The Task's owner and tenant come from the storage user
    * credential.
    */
   @Override
   public Task enableClusterProtection(String clusterId, ClusterProtection clusterProtection) {
      // The S3 URL is set before validation, so it is always the service endpoint.
      clusterProtection.setS3Url(UriHelper.buildPathStyleUri(appEnv.getEndpointUrl(),
                                                             appEnv.withPathStylePrefix()));
      validateClusterProtection(clusterProtection);
      // Fetched here on the request thread, so a credential failure is thrown to the caller
      // instead of inside the background task.
      StorageUserCredential cred = getCredential();
      Task statusQueryTask = new Task();
      statusQueryTask.setId(UUID.randomUUID().toString());
      // The cluster id is the task's resource key, which lets clients match the task to the
      // cluster.
      statusQueryTask.setResourceKey(clusterId);
      statusQueryTask.setResourceType("enable_kubernetes_cluster_protection");
      statusQueryTask.setDescription(
            MessageBundle.INSTANCE.get("QUERY_CLUSTER_PROTECTION_INSTALLATION_STATUS",
                                       ClusterServiceConst.getVeleroInstallJobName(),
                                       appEnv.getK8sPodsStatusQueryTimeout()));
      statusQueryTask.setStatus(Task.TaskStatus.NOT_STARTED);
      statusQueryTask.setTenant(cred.getTenantId());
      statusQueryTask.setOwner(cred.getTenant());
      statusQueryTask.setProgress(0);
      AsyncTasks.run(new AsyncTasks.AsyncTask(new K8sClusterProtectAction(appEnv,
                                                                          clusterId,
                                                                          clusterProtectionInfoRepository,
                                                                          k8sClientService,
                                                                          clusterProtection,
                                                                          getCurrentUser(),
                                                                          statusQueryTask,
                                                                          this,
                                                                          taskService,
                                                                          bucketService,
                                                                          productInfoService,
                                                                          s3ServiceProxy,
                                                                          handler,
                                                                          cred)));
      return statusQueryTask;
   }

   /**
    * Turns protection off. Unprotected CSE clusters are left alone, unprotected external clusters
    * are simply unregistered, and protected clusters are handed to K8sClusterUnprotectAction in
    * the background. purge is passed on to that action unchanged.
    */
   @Override
   public void disableClusterProtection(String clusterId, boolean purge) {
      Cluster cluster = getCluster(clusterId);
      if (cluster == null) {
         return;
      }
      Optional<ClusterProtectionInfo> clusterProtectionInfo = clusterProtectionInfoRepository
            .findByClusterId(cluster.getId());
      if (!clusterProtectionInfo.isPresent() && !cluster.isExternalCluster()) {
         //it is tanzu cluster and not protected yet
         logger.debug("Tanzu cluster {} is not in protection yet", cluster.getName());
         return;
      } else if (!clusterProtectionInfo.isPresent() && cluster.isExternalCluster()) {
         //it is external cluster and not protected, remove it from database.
         logger.debug("External cluster {} is not in protection; delete it.", cluster.getName());
         deleteExternalCluster(clusterId);
         return;
      }
      // The background action receives the already-loaded protection row and the Cluster, so it
      // works on the state read here.
      AsyncTasks.run(new AsyncTasks.AsyncTask(new K8sClusterUnprotectAction(appEnv,
                                                                            cluster,
                                                                            k8sClientService,
                                                                            clusterProtectionInfoRepository,
                                                                            purge,
                                                                            this,
                                                                            clusterProtectionInfo.get(),
                                                                            objectService)));
   }

   /**
    * Builds the protection view from the stored row, the live cluster status, the bucket's
    * encryption settings and the current default schedule. A cluster without a protection row is
    * rejected before the cluster lookup.
    */
   @Override
   public ClusterProtection getClusterProtection(String clusterId) {
      ClusterProtectionInfo clusterProtectionInfo =
            clusterProtectionInfoRepository.findByClusterId(clusterId)
                  .orElseThrow(() -> new VossException(ErrorCategory.NO_CLUSTER_PROTECTION, clusterId));
      // The status shown comes from the on-fly refresh, which also saves any change to the row.
      Cluster cluster = getCluster(clusterId, true);
      ClusterProtection result = new ClusterProtection();
      result.setAppId(clusterProtectionInfo.getId());
      result.setAppName(clusterProtectionInfo.getAppName());
      result.setStatus(cluster.getProtectionStatus());
      result.setCreationDate(clusterProtectionInfo.getCreationDate());
      result.setAccessKey(clusterProtectionInfo.getAccessKey());
      ClusterProtection.BackupStorageLocation backupStorageLocation = new ClusterProtection.BackupStorageLocation();
      backupStorageLocation.setProvider(PROVIDER_NAME);
      backupStorageLocation.setBucket(clusterProtectionInfo.getBucket());
      // Rows without a region fall back to the service's configured region.
      backupStorageLocation.withRegion(StringUtils.isNotBlank(clusterProtectionInfo.getRegion())
                                             ? clusterProtectionInfo.getRegion()
                                             : appEnv.getRegion());

      if (StringUtils.isNotEmpty(clusterProtectionInfo.getBucket())) {
         // The SSE flag reflects only the first encryption rule, and it is true only when that
         // rule uses AES256; a bucket without rules leaves the flag at its default.
         List<SSERule> sseRules = s3ServiceProxy.getBucketEncryption(clusterProtectionInfo.getBucket(), true, true)
               .getSseRules();
         if (CollectionUtils.isNotEmpty(sseRules)) {
            backupStorageLocation.setSseS3(
                  "AES256".equals(sseRules.get(0).getSseByDefault().getSseAlgorithm()));
         }
      }
      result.setBackupStorageLocation(backupStorageLocation);
      result.setSupportSnapshotVolume(StringUtils.isNotBlank(clusterProtectionInfo.getSnapshotLocations()));
      // The schedule is read from the cluster only when protection exists, since an unprotected
      // cluster has no Velero to ask.
      if (cluster.getProtectionStatus() != ProtectionStatus.UNPROTECTED) {
         Schedule schedule = getClusterScheduleBackup(cluster, clusterProtectionInfo.getNamespace());
         result.setSchedule(schedule);
      }
      if (CollectionUtils.isNotEmpty(clusterProtectionInfo.getMessages())) {
         // Stored messages are joined through the collection's toString.
         result.setMessage(clusterProtectionInfo.getMessages().toString());
      }
      return result;
   }

   /**
    * Changes an active protection: its credential and its schedule. Only the user named as owner
    * on the row may edit it, and the bucket's SSE setting cannot change. The steps run in a fixed
    * order: backfill the region, fill the request, replace the credentials secret, persist the
    * access key, then recreate the schedule. The result is re-read through getClusterProtection.
    */
   @Override
   public ClusterProtection updateClusterProtection(String clusterId, ClusterProtection clusterProtection) {
      clusterProtection.setS3Url(UriHelper.buildPathStyleUri(appEnv.getEndpointUrl(),
                                                             appEnv.withPathStylePrefix()));
      ClusterProtectionInfo clusterProtectionInfo =
            clusterProtectionInfoRepository.findByClusterId(clusterId)
                  .orElseThrow(() -> new VossException(ErrorCategory.NO_CLUSTER_PROTECTION, clusterId));
      Cluster cluster = getCluster(clusterId, true);
      // UNPROTECTED is taken from the live status, while the PROTECTING check uses the stored row,
      // which getCluster has just saved.
      if (cluster.getProtectionStatus() == ProtectionStatus.UNPROTECTED) {
         throw new VossException(ErrorCategory.NO_CLUSTER_PROTECTION, clusterId);
      } else if (clusterProtectionInfo.getProtectionStatus() != ProtectionStatus.PROTECTING) {
         throw new VossException(ErrorCategory.CLUSTER_OPERATION_NOT_ALLOWED,
                                 clusterProtectionInfo.getProtectionStatus());
      } else if (!getCurrentUser().getName().equals(clusterProtectionInfo.getOwner())) {
         throw new VossException(ErrorCategory.ONLY_OWNER_CAN_EDIT_CLUSTER_PROTECTION);
      } else if (clusterProtection.getBackupStorageLocation() != null &&
            clusterProtection.getBackupStorageLocation().isSseS3() != clusterProtectionInfo.isSseS3()) {
         throw new VossException(ErrorCategory.BUCKET_ENCRYPTION_NOT_UPDATABLE);
      }

      // Older rows without a region are completed with the configured region before anything else
      // runs.
      if (StringUtils.isBlank(clusterProtectionInfo.getRegion())) {
         clusterProtectionInfo = clusterProtectionInfoRepository.saveAndFlush(
               clusterProtectionInfo.withRegion(appEnv.getRegion()));
      }

      if (clusterProtection.getSchedule() != null && clusterProtection.getSchedule().getSpec() != null &&
            clusterProtection.getSchedule().getSpec().getTemplate() != null) {
         validateBackupSpec(clusterProtection.getSchedule().getSpec().getTemplate());
      }
      // Fills in the app name, locations and keys; a blank access key here means a new credential
      // is created.
      populateClusterProtection(cluster, clusterProtection);
      // Reuses the existing cloud-credentials secret as the template so its other fields are kept.
      V1Secret secret = k8sClientService.getK8sClient(cluster.getKubeConfig())
            .getSecret(clusterProtectionInfo.getNamespace(), "cloud-credentials");
      // AWS shared-credentials file format with a default profile; the "cloud" data key matches
      // the credential key referenced by the storage location.
      String newSecret = String.format("[default]\naws_access_key_id=%s\naws_secret_access_key=%s",
                                       clusterProtection.getAccessKey(),
                                       clusterProtection.getSecretKey());
      secret.getData().put("cloud", newSecret.getBytes());
      // A secret sent to create must not carry a resourceVersion, which Kubernetes rejects on
      // create.
      secret.getMetadata().setResourceVersion(null);
      // The secret is deleted and recreated instead of updated, so there is a short window with no
      // secret.
      k8sClientService.getK8sClient(cluster.getKubeConfig())
            .deleteSecret(clusterProtectionInfo.getNamespace(), "cloud-credentials");
      k8sClientService.getK8sClient(cluster.getKubeConfig())
            .createSecret(clusterProtectionInfo.getNamespace(), secret);
      // The access key is saved only after the secret holds the new key, so the row matches what
      // Velero uses.
      clusterProtectionInfo.setAccessKey(clusterProtection.getAccessKey());
      clusterProtectionInfoRepository.saveAndFlush(clusterProtectionInfo);

      // The old schedule is always removed. When the request has no schedule, the cluster ends up
      // with no scheduled backups.
      k8sClientService.getK8sClient(cluster.getKubeConfig())
            .deleteSchedule(clusterProtectionInfo.getNamespace(), getScheduleName());
      if (clusterProtection.getSchedule() != null) {
         // Calls back into createClusterScheduleBackup, which reloads the row and checks
         // PROTECTING again.
         createClusterScheduleBackup(cluster, clusterProtection.getSchedule());
      }
      return getClusterProtection(clusterId);
   }

   public String getDefaultVeleroNamespace() {
      return VELERO_DEFAULT_NAMESPACE;
   }

   /**
    * Returns the current tenant's external clusters that the current user may see, each with a
    * Kubernetes client built from its decoded stored kubeconfig.
    */
   public List<Cluster> getVisibleExternalClusters(boolean withOnFlyProperties) {
      return externalClusterInfoRepository.findByTenantId(getCurrentTenantId()).stream()
            .filter(this::isVisibleToCurrentUser)
            .map(externalClusterInfo -> ClusterConverter.fromExternalClusterInfo(withOnFlyProperties,
                                                                                 externalClusterInfo,
                                                                                 clusterProtectionInfoRepository,
                                                                                 k8sClientService.getK8sClient(
                                                                                       ClusterUtils.toPlainTextKubeConfig(
                                                                                             externalClusterInfo
                                                                                                   .getKubeConfig())),
                                                                                 this))
            .collect(Collectors.toList());
   }

   /**
    * Returns external clusters of every tenant without any visibility filter; addExternalCluster
    * uses this list for its uniqueness checks.
    */
   public List<Cluster> getGlobalExternalClusters(boolean withOnFlyProperties) {
      return externalClusterInfoRepository.findAll().stream()
            .map(externalClusterInfo -> ClusterConverter.fromExternalClusterInfo(withOnFlyProperties,
                                                                                 externalClusterInfo,
                                                                                 clusterProtectionInfoRepository,
                                                                                 k8sClientService.getK8sClient(
                                                                                       ClusterUtils.toPlainTextKubeConfig(
                                                                                             externalClusterInfo
                                                                                                   .getKubeConfig())),
                                                                                 this))
            .collect(Collectors.toList());
   }

   /**
    * Builds the storage location resource Velero uses by default. It is read-write, points at the
    * bucket through the service endpoint, and takes its credentials from the "cloud" key of the
    * cloud-credentials secret, which updateClusterProtection rewrites.
    */
   private BackupStorageLocation buildBackupStorageLocation(String namespace, String region, String bucket) {
      BackupStorageLocation bsl = new BackupStorageLocation();
      V1ObjectMeta meta = new V1ObjectMeta();
      meta.setName(VELERO_STORAGE_LOCATION_NAME);
      meta.setNamespace(namespace);
      bsl.setMetadata(meta);
      BackupStorageLocationSpec bslSpec = new BackupStorageLocationSpec();
      bslSpec.setProvider(PROVIDER_NAME);
      bslSpec.setDefault(true);
      bslSpec.setAccessMode(BackupStorageLocationAccessMode.READ_WRITE);
      bslSpec.setConfig(buildBackupStorageLocationConfig(region, appEnv.getEndpointUrl(),
                                                         appEnv.getVeleroInsecureSkipTlsVerify()));
      ObjectStorageLocation osl = new ObjectStorageLocation();
      osl.setBucket(bucket);
      bslSpec.setObjectStorage(osl);
      BackupStorageLocationCredential credential = new BackupStorageLocationCredential();
      credential.setKey("cloud");
      credential.setName("cloud-credentials");
      bslSpec.setCredential(credential);
      bsl.setSpec(bslSpec);
      return bsl;
   }

   /**
    * Tenant admins see all external clusters of the tenant, tenant users only those they own, and
    * any other role sees none.
    */
   private boolean isVisibleToCurrentUser(ExternalClusterInfo externalClusterInfo) {
      return (TenantUser.Role.TENANT_ADMIN == getCurrentUser().getRole()) ||
            (TenantUser.Role.TENANT_USER == getCurrentUser().getRole() &&
                  getCurrentUser().getId().equals(externalClusterInfo.getOwnerId()));
   }

   /**
    * Completes a protection request with values from server settings: agent name, Velero version
    * and image, storage and snapshot locations, CA certificate, namespace, schedule defaults and
    * S3 keys. Status is reset to UNPROTECTED. Any location provider and name the caller sent are
    * overwritten, while the bucket is kept.
    */
   @Override
   public void populateClusterProtection(Cluster cluster, ClusterProtection clusterProtection) {
      // The agent name is a hash of user, cluster and tenant, so the same user protecting the same
      // cluster always gets the same name.
      clusterProtection.setAppName(generateBrAgentName(cluster));
      clusterProtection.setVeleroVersion(appEnv.getVeleroImageTag());
      clusterProtection.setStatus(ProtectionStatus.UNPROTECTED);
      if (clusterProtection.getBackupStorageLocation() == null) {
         clusterProtection.setBackupStorageLocation(new ClusterProtection.BackupStorageLocation());
      }
      clusterProtection.getBackupStorageLocation().setProvider("aws");
      clusterProtection.getBackupStorageLocation().setName("bsl-aws");
      clusterProtection.getBackupStorageLocation().getConfig().put("region", appEnv.getRegion());
      // Velero either talks to the service's own endpoint (resolveOseS3Endpoint) or to the
      // separately configured S3 endpoint, depending on settings.
      clusterProtection.getBackupStorageLocation().getConfig().put("s3Url",
                                                                   appEnv.getVeleroUseOseEndpoint()
                                                                         ? resolveOseS3Endpoint(clusterProtection)
                                                                         : appEnv.getS3Endpoint());
      clusterProtection.getBackupStorageLocation().setCaCert(certificateHandler.getOseCaPemCert());
      //create a new credential when no access key is given, otherwise look up the secret key of the given one
      if (StringUtils.isBlank(clusterProtection.getAccessKey())) {
         // The new credential belongs to the storage user of the bucket when the bucket is known;
         // otherwise the request carries a null storage user id.
         Optional<BucketInfo> bucketInfo = bucketInfoRepository
               .findByPath(StorageClientHelper.getBucketPath(ContextHolder.getPlatformName(),
                                                             clusterProtection.getBackupStorageLocation()
                                                                   .getBucket()));
         String storageUserId = bucketInfo.isPresent() ? bucketInfo.get().getStorageUserId() : null;
         CredentialRequest request = new CredentialRequest();
         request.setStorageUserId(storageUserId);
         S3Credential newS3Credential = credentialService.createCredential(getCurrentUser().getTenant().getId(),
                                                                          getCurrentUser().getName(), request);
         clusterProtection.setAccessKey(newS3Credential.getAccessKey());
         clusterProtection.setSecretKey(newS3Credential.getSecretKey());
      } else {
         // An existing access key is looked up for the current user to obtain its secret key; the
         // key must belong to that user.
         clusterProtection.setSecretKey(credentialService.getCredential(getCurrentUser().getId(),
                                                                        getCurrentUser().getName(),
                                                                        clusterProtection.getAccessKey()).getSecretKey());
      }
      clusterProtection.setNamespace(getDefaultVeleroNamespace());
      // The image reference is "<repository>:<tag>".
      clusterProtection.setBackupServer(StringUtils.join(Arrays.asList(appEnv.getVeleroRepository(),
                                                                       appEnv.getVeleroImageTag()), ":"));
      if (clusterProtection.getVolumeSnapshotLocation() == null) {
         clusterProtection.setVolumeSnapshotLocation(new ClusterProtection.VolumeSnapshotLocation());
      }
      clusterProtection.getVolumeSnapshotLocation().setProvider(PROVIDER_NAME);
      clusterProtection.getVolumeSnapshotLocation().setName("vsl-aws");
      clusterProtection.getVolumeSnapshotLocation().getConfig().put("region", appEnv.getRegion());
      clusterProtection.getVolumeSnapshotLocation().getConfig().put("profile", "default");
      // Runs last, because the schedule template needs the location names set above.
      populateProtectionSchedule(clusterProtection);
   }

   /**
    * A dedicated endpoint from settings takes precedence; otherwise the request's S3 URL, already
    * set to the service endpoint by the callers, is used.
    */
   private String resolveOseS3Endpoint(ClusterProtection clusterProtection) {
      if (StringUtils.isNotBlank(appEnv.getVeleroOseEndpoint())) {
         return appEnv.getVeleroOseEndpoint();
      } else {
         return clusterProtection.getS3Url();
      }
   }

   /**
    * The inputs are joined with "@" before hashing, e.g. user u1, cluster c1 and tenant t1 hash
    * "u1@c1@t1".
    */
   private String generateBrAgentName(Cluster cluster) {
      return "br-agent-" + Crypto.md5(
            getCurrentUser().getId() + "@" + cluster.getId() + "@" + getCurrentTenantId());
   }

   /**
    * Gives the schedule the tenant's default name and the Velero namespace, and fills its template
    * through populateBackupSpec. Schedule metadata must be non-null. Nothing happens when there is
    * no schedule or spec.
    */
   private void populateProtectionSchedule(ClusterProtection clusterProtection) {
      if (clusterProtection.getSchedule() != null && clusterProtection.getSchedule().getSpec() != null) {
         BackupSpec template = clusterProtection.getSchedule().getSpec().getTemplate();
         clusterProtection.getSchedule().getMetadata().setName(getScheduleName());
         clusterProtection.getSchedule().getMetadata().setNamespace(getDefaultVeleroNamespace());
         template = populateBackupSpec(template, clusterProtection.getBackupStorageLocation().getName(),
                                       clusterProtection.getVolumeSnapshotLocation() == null
                                             ? null
                                             : clusterProtection.getVolumeSnapshotLocation().getName());
         clusterProtection.getSchedule().getSpec().setTemplate(template);
      }
   }

   /**
    * One default schedule per tenant, e.g. tenant t1 gives "default-schedule-t1", which is also
    * the prefix resolveBackupDisplayName looks for.
    */
   private String getScheduleName() {
      return String.format("%s-%s", "default-schedule", getCurrentTenantId());
   }

   /**
    * Fills defaults into a backup spec, creating one if null, and returns it. An empty included
    * list becomes all namespaces ("*"), the Velero namespace is always excluded, and volume
    * snapshots default to on. The storage location is always overwritten, and the snapshot
    * location only when one is given.
    */
   private BackupSpec populateBackupSpec(BackupSpec template,
                                         String backupStorageLocation,
                                         String volumeSnapshotLocation) {
      if (template == null) {
         template = new BackupSpec();
      }
      // "30d0m0s" is the API's XdYmZs form, which the converter turns into Velero's "720h0m0s".
      if (StringUtils.isBlank(template.getTtl())) {
         //default 30 days
         template.setTtl("30d0m0s");
      }
      if (CollectionUtils.isEmpty(template.getIncludedNamespaces())) {
         template.setIncludedNamespaces(Collections.singletonList("*"));
      }
      String veleroNS = getDefaultVeleroNamespace();
      // An empty list is replaced with an immutable singleton, while a non-empty list is appended
      // to and must be modifiable.
      if (CollectionUtils.isEmpty(template.getExcludedNamespaces())) {
         template.setExcludedNamespaces(Collections.singletonList(veleroNS));
      } else if (!template.getExcludedNamespaces().contains(veleroNS)) {
         template.getExcludedNamespaces().add(veleroNS);
      }
      if (template.getSnapshotVolumes() == null) {
         template.setSnapshotVolumes(true);
      }
      template.setStorageLocation(backupStorageLocation);
      if (StringUtils.isNotBlank(volumeSnapshotLocation)) {
         template.setVolumeSnapshotLocations(Collections.singletonList(volumeSnapshotLocation));
      }
      return template;
   }

   /**
    * True when any storage class on the cluster uses the provisioner named in the filter below. An
    * OssException, such as a missing kubeconfig from getKubeConfig, is passed on to the caller,
    * and every other failure is logged and treated as unsupported.
    */
   public boolean snapshotVolumeSupported(Cluster cluster) {
      try {
         return k8sClientService.getK8sClient(cluster.getKubeConfig())
               .listStorageClasses(getKubeConfig(cluster))
               .getItems()
               .stream()
               .anyMatch(sc -> "csi.vsphere.vmware.com".equalsIgnoreCase(sc.getProvisioner()));
      } catch (OssException e) {
         throw e;
      } catch (Exception e) {
         logger.info("Failed to list storage classes for cluster {}", cluster.getId());
         return false;
      }
   }

   /**
    * Lists the cluster's namespace names for selection, leaving out the Velero namespace and any
    * entry without metadata.
    */
   @Override
   public List<String> getClusterNamespaces(String clusterId) {
      Cluster cluster = getCluster(clusterId);
      String vns = getDefaultVeleroNamespace();
      return k8sClientService.getK8sClient(cluster.getKubeConfig())
            .listNamespaces(getKubeConfig(cluster))
            .getItems()
            .stream()
            .filter(n -> n.getMetadata() != null && !StringUtils.equals(vns, n.getMetadata().getName()))
            .map(n -> n.getMetadata().getName())
            .collect(Collectors.toList());
   }

   /**
    * Rejects backup specs whose included and excluded namespaces or resources overlap, naming the
    * first conflicting entry. It also rejects an includeClusterResources value that is not "true"
    * or "false", and an orderedResources value that does not match ORDERED_RESOURCE_REGEX. A null
    * spec passes. Being static, it is usable without an instance.
    */
   public static void validateBackupSpec(BackupSpec backup) {
      if (backup == null) {
         return;
      }
      if (CollectionUtils.isNotEmpty(backup.getIncludedNamespaces()) &&
            CollectionUtils.isNotEmpty(backup.getExcludedNamespaces())) {
         Optional<String> ns = backup.getIncludedNamespaces()
               .stream()
               .filter(n -> backup.getExcludedNamespaces().contains(n))
               .findFirst();
         // Throwing from the lambda ends validation at the first overlap found in included-list
         // order.
         ns.ifPresent(n -> {
            throw new VossException(ErrorCategory.INVALID_INCLUDED_EXCLUDED_NAMESPACES, n);
         });
      }
      if (CollectionUtils.isNotEmpty(backup.getIncludedResources()) &&
            CollectionUtils.isNotEmpty(backup.getExcludedResources())) {
         Optional<String> rs = backup.getIncludedResources()
               .stream()
               .filter(r -> backup.getExcludedResources().contains(r))
               .findFirst();
         rs.ifPresent(r -> {
            throw new VossException(ErrorCategory.INVALID_INCLUDED_EXCLUDED_RESOURCES, r);
         });
      }
      if (backup.getAdvancedOptions() != null) {
         if (StringUtils.isNotEmpty(backup.getAdvancedOptions().get("includeClusterResources")) &&
               !isBooleanString(backup.getAdvancedOptions().get("includeClusterResources"))) {
            throw new VossException(ErrorCategory.INVALID_BOOLEAN_STRING,
                                    backup.getAdvancedOptions().get("includeClusterResources"));
         }
         if (StringUtils.isNotEmpty(backup.getAdvancedOptions().get("orderedResources")) && !Pattern.matches(
               ORDERED_RESOURCE_REGEX,
               backup.getAdvancedOptions().get("orderedResources").trim())) {
            throw new VossException(ErrorCategory.INVALID_ORDERED_RESOURCES);
         }
      }
   }

   /**
    * Requires a storage location with a bucket. When a schedule spec is sent, its schedule
    * expression must be set (reported under "template") and its template must pass
    * validateBackupSpec.
    */
   private void validateClusterProtection(ClusterProtection clusterProtection) {
      if (clusterProtection.getBackupStorageLocation() == null) {
         throw new VossException(ErrorCategory.PROPERTY_MISSED_FOR_CLUSTER_PROTECTION, "backupStorageLocation");
      } else if (clusterProtection.getBackupStorageLocation().getBucket() == null) {
         throw new VossException(ErrorCategory.PROPERTY_MISSED_FOR_CLUSTER_PROTECTION, "bucket");
      } else if (clusterProtection.getSchedule() != null &&
            clusterProtection.getSchedule().getSpec() != null &&
            clusterProtection.getSchedule().getSpec().getSchedule() == null) {
         throw new VossException(ErrorCategory.PROPERTY_MISSED_FOR_CLUSTER_PROTECTION, "template");
      }
      if (clusterProtection.getSchedule() != null && clusterProtection.getSchedule().getSpec() != null) {
         validateBackupSpec(clusterProtection.getSchedule().getSpec().getTemplate());
      }
   }

   /**
    * Lists the CSE clusters visible through the current user's auth context and converts each with
    * this site's name and its protection row.
    */
   private List<Cluster> getCseClusters(boolean withOnFlyProperties) {
      List<K8sCluster> records = client.listClusters(getCurrentUser().getAuthContext());
      return records.stream()
            .map(r -> ClusterConverter.fromCseCluster(withOnFlyProperties, r, getCurrentSiteName(),
                                                      clusterProtectionInfoRepository, this))
            .collect(Collectors.toList());
   }

   private boolean hasCseEditRight(String userRight) {
      return CSE_CLUSTERS_EDIT_RIGHTS.contains(userRight.toLowerCase());
   }

   /**
    * Sets the cluster's restore status from its newest restore by creation timestamp, looking at
    * up to 1000 restores. Any failure, e.g. no protection row or an unreachable cluster, is logged
    * and leaves the status unset, so one bad cluster does not break the listing.
    */
   private void resolveClusterRestoreStatus(Cluster cluster) {
      try {
         List<Restore> restoreList =
               getClusterRestores(cluster, new PageOptions(0L, 1000L, null, null)).getItems();
         Optional<Restore> latestRestore = restoreList
               .stream()
               .max((r1, r2) -> r1.getMetadata().getCreationTimestamp()
                     .isAfter(r2.getMetadata().getCreationTimestamp())
                     ? 1
                     : -1);
         latestRestore.ifPresent(restore -> cluster.setRestoreStatus(restore.getStatus()));
      } catch (Exception e) {
         logger.info(String.format("Restore status is not available for cluster %s", cluster.getId()), e);
      }
   }

   /**
    * Groups the cluster's restores (up to 1000) by the name of the backup they restore, so each
    * backup can find its restores with one map lookup.
    */
   private Map<String, List<Restore>> getRestoreByBackupName(Cluster cluster) {
      return getClusterRestores(cluster, new PageOptions(0L, 1000L, null, null)).getItems()
            .stream()
            .collect(Collectors.groupingBy(
                  restore -> restore.getSpec().getBackupName()));
   }

   /**
    * Puts the status of the backup's newest restore under EXT_PROPERTY_RESTORE_STATUS; backups
    * that were never restored get no entry.
    */
   private void resolveBackupRestoreStatus(Map<String, List<Restore>> restoresByBackupName, Backup backup) {
      if (restoresByBackupName.containsKey(backup.getMetadata().getName())) {
         Optional<Restore> latestRestore = restoresByBackupName.get(backup.getMetadata().getName())
               .stream()
               .max((r1, r2) -> r1.getMetadata().getCreationTimestamp()
                     .isAfter(r2.getMetadata().getCreationTimestamp())
                     ? 1
                     : -1);
         latestRestore.ifPresent(restore -> backup.getExtension().put(EXT_PROPERTY_RESTORE_STATUS,
                                                                      restore.getStatus()));
      }
   }
}
