/*
 * Converts clusters, backups, restores and schedules between three forms: stored records and
 * client models, the service's own k8s models, and the Velero custom-resource models sent to
 * Kubernetes. The cluster builders fill a Cluster from stored or provider data, and when asked
 * they also check the backup agent, update and save the stored protection record, and work out the
 * next backup time. The backup, restore and schedule converters map fields in both directions and
 * rewrite three text formats on the way: a day-based TTL against Velero's hour-based TTL, a "day d
 * hour:minute" schedule against a five-field cron string, and advanced options kept as flat
 * strings against Velero maps. Every member is static, and they share only the compiled patterns
 * and separator constants.
 */
package com.vmware.voss.k8s.utils;

import com.vmware.voss.client.model.K8sCluster;
import com.vmware.voss.data.model.ClusterProtectionInfo;
import com.vmware.voss.data.model.ExternalClusterInfo;
import com.vmware.voss.error.OssException;
import com.vmware.voss.i18n.MessageBundle;
import com.vmware.voss.k8s.client.K8sClient;
import com.vmware.voss.k8s.data.model.velero.backup.BackupList;
import com.vmware.voss.k8s.data.model.velero.backup.BackupSpec;
import com.vmware.voss.k8s.data.model.velero.restore.RestoreList;
import com.vmware.voss.k8s.data.repository.ClusterProtectionInfoRepository;
import com.vmware.voss.model.K8sProvider;
import com.vmware.voss.model.k8s.Backup;
import com.vmware.voss.model.k8s.BackupStatus;
import com.vmware.voss.model.k8s.Cluster;
import com.vmware.voss.model.k8s.ClusterHealth;
import com.vmware.voss.model.k8s.ClusterProtection;
import com.vmware.voss.model.k8s.ExternalCluster;
import com.vmware.voss.model.k8s.MetaData;
import com.vmware.voss.model.k8s.ProtectionStatus;
import com.vmware.voss.model.k8s.ProtectionStatusEvent;
import com.vmware.voss.model.k8s.Restore;
import com.vmware.voss.model.k8s.RestoreSpec;
import com.vmware.voss.model.k8s.RestoreStatus;
import com.vmware.voss.model.k8s.Schedule;
import com.vmware.voss.model.k8s.ScheduleSpec;
import com.vmware.voss.model.k8s.ScheduleStatus;
import com.vmware.voss.service.ClusterService;
import com.vmware.voss.util.DBCryptoFactory;
import com.vmware.voss.util.DateTimeHelper;
import com.vmware.voss.util.UserHelper;

import io.kubernetes.client.openapi.models.V1LabelSelector;
import io.kubernetes.client.openapi.models.V1ObjectMeta;
import io.kubernetes.client.util.KubeConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.springframework.http.HttpStatus;

public final class ClusterConverter {
    private ClusterConverter(){}

    /**
     * Schedule pattern: day interval, "d", hour, ":", minute, so "1d18:15" gives groups 1, 18 and
     * 15. Callers use find rather than a full match, so text around the first match is ignored.
     */
    private static final Pattern REGEX_PATTERN_OSE_SCHEDULE = Pattern.compile("([\\d]+)d([\\d]+):([\\d]+)");
    /**
     * TTL pattern for the service's form, which has days, then minutes, then seconds, and no hour
     * field; "2d16m51s" gives 2, 16 and 51.
     */
    private static final Pattern REGEX_PATTERN_OSE_TTL = Pattern.compile("([\\d]+)d([\\d]+)m([\\d]+)s");
    /**
     * TTL pattern for Velero's form, which has hours, then minutes, then seconds; "48h0m0s" gives
     * 48, 0 and 0.
     */
    private static final Pattern REGEX_PATTERN_VELERO_TTL = Pattern.compile("([\\d]+)h([\\d]+)m([\\d]+)s");
    /**
     * Separators for the flat advanced-option strings. Namespace mappings are "src:dst" pairs
     * joined by ",", and ordered resources are "kind=names" pairs joined by ";". The readers and
     * writers in this class share these constants, so changing one changes the text format in both
     * directions.
     */
    private static final String NAMESPACE_MAPPING_SPLIT_CHAR = ",";
    private static final String NAMESPACE_MAPPING_SRC_DST_SPLIT_CHAR = ":";
    private static final String ORDERED_RESOURCES_SPLIT_CHAR = ";";
    private static final String ORDERED_RESOURCES_KEY_VALUE_SPLIT_CHAR = "=";

    /**
     * Convert {@link Cluster} to {@link K8sCluster}
     *
     * @param cluster a {@link Cluster} instance
     * @return a {@link K8sCluster} instance
     */
    public static K8sCluster toK8sCluster(Cluster cluster) {
        // Returns a live view, not a copy: each getter reads the wrapped cluster on every call, so
        // later changes to that Cluster show through.
        return new K8sCluster() {
            @Override
            public String getId() {
                return cluster.getId();
            }

            @Override
            public String getName() {
                return cluster.getName();
            }

            @Override
            public String getOrgName() {
                return cluster.getOrgName();
            }

            @Override
            public K8sProvider getK8sProvider() {
                return cluster.getK8sProvider();
            }

            @Override
            public ClusterHealth getHealth() {
                return cluster.getHealth();
            }

            @Override
            public int getNodeCount() {
                return cluster.getNodeCount();
            }

            @Override
            public String getK8sVersion() {
                return cluster.getK8sVersion();
            }

            @Override
            public String getOwnerName() {
                return cluster.getOwnerName();
            }

            @Override
            public String getOwnerId() {
                return cluster.getOwnerId();
            }

            @Override
            public String getKubeConfig() {
                return cluster.getKubeConfig();
            }
        };
    }

    /**
     * Convert from {@link ExternalClusterInfo} to {@link Cluster}
     *
     * @param externalClusterInfo an {@link ExternalClusterInfo} object
     * @return a {@link Cluster} object
     */
    public static Cluster fromExternalClusterInfo(boolean withOnFlyProperties,
                                                  ExternalClusterInfo externalClusterInfo,
                                                  ClusterProtectionInfoRepository clusterProtectionInfoRepository,
                                                  K8sClient k8sClient,
                                                  ClusterService clusterService) {
        // Health comes from probing the stored server endpoint through getClusterHealth, so every
        // call makes a reachability check before anything else is filled.
        Cluster cluster = new Cluster();
        cluster.setName(externalClusterInfo.getName());
        cluster.setId(externalClusterInfo.getId());
        cluster.setLocation(externalClusterInfo.getServer());
        cluster.setHealth(getClusterHealth(externalClusterInfo.getServer()));
        cluster.setK8sProvider(K8sProvider.EXTERNAL);
        cluster.setOrgName(externalClusterInfo.getTenantName());

        // Owner names that begin with the given prefix go through
        // UserHelper.unwrapWithPoseAsPrefix and then wrapWithSystemUserPrefix; any other name,
        // including null, is kept as stored.
        String username = externalClusterInfo.getOwner();
        if (username != null && username.startsWith("vcd..system_")) {
            username = UserHelper.wrapWithSystemUserPrefix(
                    UserHelper.unwrapWithPoseAsPrefix(externalClusterInfo.getOwner()));
        }
        cluster.setOwnerName(username);
        cluster.setOwnerId(externalClusterInfo.getOwnerId());
        // toExternalClusterInfo stores the kubeconfig encrypted; here the stored value goes
        // through ClusterUtils.toPlainTextKubeConfig before it is put on the result.
        cluster.setKubeConfig(ClusterUtils.toPlainTextKubeConfig(externalClusterInfo.getKubeConfig()));
        // The live client is queried only when the probe reports GREEN. Any other health gives
        // zero nodes and no version, so an unreachable cluster is never contacted through
        // k8sClient.
        if (ClusterHealth.GREEN == cluster.getHealth()) {
            cluster.setNodeCount(k8sClient.listNode().getItems().size());
            cluster.setK8sVersion(k8sClient.getApiVersion().getGitVersion());
        } else {
            cluster.setNodeCount(0);
            cluster.setK8sVersion(null);
        }

        // getClusterHealth yields only GREEN or RED, so a failed probe always adds this
        // unreachable message, keyed by cluster id.
        if (ClusterHealth.RED == cluster.getHealth()) {
            cluster.getErrorMessages().add(MessageBundle.INSTANCE.get(
                    "ERROR_CLUSTER_NOT_REACHABLE", cluster.getId()));
        }

        // Protection details are built only on request, because they need a repository read, a pod
        // check on the cluster and a database write.
        if (withOnFlyProperties) {
            Optional<ClusterProtectionInfo> clusterProtectionInfo = clusterProtectionInfoRepository.findByClusterId(externalClusterInfo.getId());
            if (clusterProtectionInfo.isPresent()) {
                cluster.withClusterProtection(new ClusterProtection());
                cluster.getClusterProtection().setAccessKey(clusterProtectionInfo.get().getAccessKey());
                cluster.getClusterProtection().setTenantId(clusterProtectionInfo.get().getTenantId());
                cluster.getClusterProtection().setAppName(clusterProtectionInfo.get().getAppName());
                // The backup agent state comes from the Velero pods in the namespace stored on the
                // record. It becomes a ProtectionStatusEvent that drives updateProtectionStatus,
                // and the record is flushed afterwards so the new status is persisted within this
                // call.
                boolean backupAgentActive = clusterService.checkVeleroPodsStatus(cluster, clusterProtectionInfo.get().getNamespace());
                ClusterUtils.updateProtectionStatus(cluster, clusterProtectionInfo.get(), ClusterUtils.eventFromAgentStatus(backupAgentActive));
                clusterProtectionInfoRepository.saveAndFlush(clusterProtectionInfo.get());
                populateNextBackup(clusterService, cluster, clusterProtectionInfo.get());
                // Checked after the status update, so the pause message reflects the state just
                // computed; the message carries the health and the agent event.
                if (cluster.getProtectionStatus() == ProtectionStatus.PAUSE) {
                    cluster.getErrorMessages().add(MessageBundle.INSTANCE.get(
                            "ERROR_CLUSTER_PROTECTION_IS_PAUSED", cluster.getHealth(), ClusterUtils.eventFromAgentStatus(backupAgentActive)));
                }
                // Messages stored on the protection record are appended after the cluster's own
                // messages. Only external clusters copy them; fromCseCluster does not.
                if (CollectionUtils.isNotEmpty(clusterProtectionInfo.get().getMessages())) {
                    cluster.getErrorMessages().addAll(clusterProtectionInfo.get().getMessages());
                }

            } else {
                // Without a record the cluster is marked UNPROTECTED, and no ClusterProtection
                // object is attached.
                cluster.setProtectionStatus(ProtectionStatus.UNPROTECTED);
            }
        }

        return cluster;
    }

    private static void populateNextBackup(ClusterService clusterService, Cluster cluster, ClusterProtectionInfo clusterProtectionInfo) {
        // Sets nextBackup only when a schedule exists, its phase is "Enabled" in any letter case,
        // a last backup time is known and the spec has a schedule string; otherwise nextBackup is
        // left as it was. The result is the last backup time plus the day interval, in epoch
        // milliseconds, and the hour and minute are ignored: for "3d23:7" it is exactly three days
        // after the last backup. A schedule string that does not match the pattern makes
        // parseOseScheduleExp throw.
        Schedule schedule = clusterService.getClusterScheduleBackup(cluster, clusterProtectionInfo.getNamespace());
        if (schedule != null && schedule.getStatus() != null && "Enabled".equalsIgnoreCase(schedule.getStatus().getPhase())
                && schedule.getStatus().getLastBackup() != null && schedule.getSpec().getSchedule() != null) {
            Date date = DateTimeHelper.fromISO8601(schedule.getStatus().getLastBackup());
            List<Integer> interval = parseOseScheduleExp(schedule.getSpec().getSchedule());
            date = DateUtils.addDays(date, interval.get(0));
            cluster.setNextBackup(date.getTime());
        }
    }

    /**
     * Convert from {@link K8sCluster} to {@link Cluster}
     *
     * @param k8sCluster a {@link K8sCluster} object
     * @return a {@link Cluster} object
     */
    public static Cluster fromCseCluster(boolean withOnFlyProperties, K8sCluster k8sCluster, String siteName,
                                         ClusterProtectionInfoRepository clusterProtectionInfoRepository,
                                         ClusterService clusterService) {
        // Builds a Cluster from a provider-supplied K8sCluster. Unlike fromExternalClusterInfo, it
        // takes health, node count and version as given and probes nothing.
        Cluster cluster = new Cluster();

        cluster.setK8sProvider(k8sCluster.getK8sProvider());
        cluster.setId(k8sCluster.getId());
        cluster.setName(k8sCluster.getName());
        cluster.setOrgName(k8sCluster.getOrgName());
        cluster.setOwnerName(k8sCluster.getOwnerName());
        cluster.setOwnerId(k8sCluster.getOwnerId());
        cluster.setHealth(k8sCluster.getHealth());
        cluster.setLocation(ClusterUtils.buildClusterTitle(siteName, k8sCluster));
        cluster.setNodeCount(k8sCluster.getNodeCount());
        cluster.setK8sVersion(k8sCluster.getK8sVersion());
        cluster.setKubeConfig(k8sCluster.getKubeConfig());
        // The copied kubeconfig is replaced by the one the service resolves for this cluster. An
        // OssException here is outside the try below, so it propagates to the caller.
        cluster.setKubeConfig(clusterService.getKubeConfig(cluster));

        if (withOnFlyProperties) {
            Optional<ClusterProtectionInfo> clusterProtectionInfo = clusterProtectionInfoRepository.
                    findByClusterId(k8sCluster.getId());
            if (clusterProtectionInfo.isPresent()) {
                // The steps that can fail for a missing kubeconfig are inside this try. The
                // kubeconfig is resolved again with the protection details attached, and then the
                // agent check, status update, save and next-backup lookup run in the same order as
                // for external clusters.
                try {
                    cluster.withClusterProtection(new ClusterProtection());
                    cluster.getClusterProtection().setAccessKey(clusterProtectionInfo.get().getAccessKey());
                    cluster.getClusterProtection().setTenantId(clusterProtectionInfo.get().getTenantId());
                    cluster.getClusterProtection().setAppName(clusterProtectionInfo.get().getAppName());
                    cluster.setKubeConfig(clusterService.getKubeConfig(cluster));
                    boolean backupAgentActive = clusterService.checkVeleroPodsStatus(cluster, clusterProtectionInfo.get().getNamespace());
                    ClusterUtils.updateProtectionStatus(cluster, clusterProtectionInfo.get(), ClusterUtils.eventFromAgentStatus(backupAgentActive));
                    clusterProtectionInfoRepository.saveAndFlush(clusterProtectionInfo.get());
                    populateNextBackup(clusterService, cluster, clusterProtectionInfo.get());
                    if (cluster.getProtectionStatus() == ProtectionStatus.PAUSE) {
                        cluster.getErrorMessages().add(MessageBundle.INSTANCE.get(
                                "ERROR_CLUSTER_PROTECTION_IS_PAUSED", cluster.getHealth(), ClusterUtils.eventFromAgentStatus(backupAgentActive)));
                    }
                } catch (OssException e) {
                    // Only a missing kubeconfig is absorbed: health becomes RED, the record takes
                    // the CLUSTER_UNHEALTHY event and is saved, and an error message names the
                    // cluster. Any other OssException is rethrown unchanged, and the protection
                    // object set before the failure stays on the cluster.
                    if ("ERROR_KUBE_CONFIG_NOT_FOUND".equals(e.getCode())) {
                        cluster.setHealth(ClusterHealth.RED);
                        ClusterUtils.updateProtectionStatus(cluster, clusterProtectionInfo.get(), ProtectionStatusEvent.CLUSTER_UNHEALTHY);
                        clusterProtectionInfoRepository.saveAndFlush(clusterProtectionInfo.get());
                        cluster.getErrorMessages().add(MessageBundle.INSTANCE.get(
                                "ERROR_KUBE_CONFIG_NOT_FOUND", cluster.getId(), cluster.getName()));
                    } else {
                        throw e;
                    }
                }
            } else {
                cluster.setProtectionStatus(ProtectionStatus.UNPROTECTED);
            }
        }
        return cluster;
    }

    /**
     * Convert from {@link BackupList} to a list of {@link Backup}
     *
     * @param backupList a {@link BackupList} object on behalf of TKG/VKS clusters
     * @return a list of {@link Backup} objects
     */
    public static List<Backup> fromVeleroBackupList(BackupList backupList) {
        // A null list and one with no items both give an immutable empty list. Otherwise each item
        // is converted in order, and a null item becomes a null entry.
        if (backupList == null || CollectionUtils.isEmpty(backupList.getItems())) {
            return Collections.emptyList();
        }
        return backupList.getItems().stream().map(ClusterConverter::fromVeleroBackup).
            collect(Collectors.toList());
    }

    /**
     * Convert from {@link RestoreList} to a list of {@link Restore}
     *
     * @param restoreList a {@link RestoreList} object on behalf of TKG/VKS clusters
     * @return a list of {@link Restore} objects
     */
    public static List<Restore> fromVeleroRestoreList(RestoreList restoreList) {
        // Follows the same rules as fromVeleroBackupList: null or empty input gives an immutable
        // empty list, and a null item becomes a null entry.
        if (restoreList == null || CollectionUtils.isEmpty(restoreList.getItems())) {
            return Collections.emptyList();
        }
        return restoreList.getItems().stream().map(ClusterConverter::fromVeleroRestore).
            collect(Collectors.toList());
    }

    /**
     * Convert from {@link com.vmware.voss.k8s.data.model.velero.schedule.Schedule}
     * to {@link Schedule}
     *
     * @param veleroSchedule a velero schedule object
     * @return a TKG schedule object
     */
    public static Schedule fromVeleroSchedule(
        com.vmware.voss.k8s.data.model.velero.schedule.Schedule veleroSchedule) {
        // Only the schedule itself may be null. Metadata, spec and the spec's template must be
        // present, and when a status is present its phase must be set, because name() is called on
        // it.
        if (veleroSchedule == null) {
            return null;
        }

        Schedule schedule = new Schedule();
        MetaData metaData = new MetaData();
        // Only these six metadata fields reach the model; other metadata is not carried over.
        metaData.setName(veleroSchedule.getMetadata().getName());
        metaData.setNamespace(veleroSchedule.getMetadata().getNamespace());
        metaData.setLabels(veleroSchedule.getMetadata().getLabels());
        metaData.setAnnotations(veleroSchedule.getMetadata().getAnnotations());
        metaData.setResourceVersion(veleroSchedule.getMetadata().getResourceVersion());
        metaData.setCreationTimestamp(veleroSchedule.getMetadata().getCreationTimestamp());
        schedule.setMetadata(metaData);

        ScheduleSpec scheduleSpec = new ScheduleSpec();
        BackupSpec template = veleroSchedule.getSpec().getTemplate();
        // The template goes through the same fromVeleroBackupSpec as single backups, so scheduled
        // and one-off backups get the same TTL conversion and option flattening.
        com.vmware.voss.model.k8s.BackupSpec backupSpec = fromVeleroBackupSpec(template);
        scheduleSpec.setTemplate(backupSpec);
        schedule.setSpec(scheduleSpec);

        // The cron string becomes the "NdH:M" form. A blank string, or one without exactly five
        // fields, gives null.
        scheduleSpec.setSchedule(fromVeleroScheduleFrequency(veleroSchedule.getSpec().getSchedule()));

        // An empty status object is attached even when Velero reports none, so callers can read
        // getStatus without a null check but must expect null fields.
        ScheduleStatus scheduleStatus = new ScheduleStatus();
        if (veleroSchedule.getStatus() != null) {
            scheduleStatus.setLastBackup(veleroSchedule.getStatus().getLastBackup());
            scheduleStatus.setPhase(veleroSchedule.getStatus().getPhase().name());
            scheduleStatus.setValidationErrors(veleroSchedule.getStatus().getValidationErrors());
        }
        schedule.setStatus(scheduleStatus);
        return schedule;
    }

    /**
     * Convert from {@link BackupSpec} to {@link com.vmware.voss.model.k8s.BackupSpec}
     *
     * @param veleroBackupSpec a velero backup spec object
     * @return a TKG backup spec object
     */
    private static com.vmware.voss.model.k8s.BackupSpec fromVeleroBackupSpec(BackupSpec veleroBackupSpec) {
        // List fields are copied directly and the TTL is converted from hours to days. A null
        // veleroBackupSpec fails here, so callers must pass one.
        com.vmware.voss.model.k8s.BackupSpec backupSpec = new com.vmware.voss.model.k8s.BackupSpec();
        backupSpec.setIncludedNamespaces(veleroBackupSpec.getIncludedNamespaces());
        backupSpec.setSnapshotVolumes(veleroBackupSpec.getSnapshotVolumes());
        backupSpec.setStorageLocation(veleroBackupSpec.getStorageLocation());
        backupSpec.setVolumeSnapshotLocations(veleroBackupSpec.getVolumeSnapshotLocations());
        backupSpec.setTtl(fromVeleroBackupTtl(veleroBackupSpec.getTtl()));
        backupSpec.setExcludedNamespaces(veleroBackupSpec.getExcludedNamespaces());
        backupSpec.setExcludedResources(veleroBackupSpec.getExcludedResources());
        backupSpec.setIncludedResources(veleroBackupSpec.getIncludedResources());
        // Only the matchLabels part of the Kubernetes label selector is kept.
        if (veleroBackupSpec.getLabelSelector() != null) {
            backupSpec.setLabelSelector(veleroBackupSpec.getLabelSelector().getMatchLabels());
        }
        // Options that have no field in the model are flattened into strings, so they can travel
        // in advancedOptions and be parsed back by toVeleroBackup and updateVeleroSchedule.
        Map<String, String> advancedOptions = new HashMap<>();
        if (veleroBackupSpec.getOrderedResources() != null) {
            Map<String, String> orderedResourceMap = veleroBackupSpec.getOrderedResources();
            StringBuilder sb = new StringBuilder();
            // Each entry becomes "kind=names;", so {pod: mysql-m} gives "pod=mysql-m;" with a
            // trailing separator. String.split in the readers drops the empty piece after it.
            // Entries follow the map's key iteration order.
            orderedResourceMap.keySet().stream().forEach(s -> sb.append(s)
                    .append(ORDERED_RESOURCES_KEY_VALUE_SPLIT_CHAR).append(orderedResourceMap.get(s)).append(ORDERED_RESOURCES_SPLIT_CHAR));
            advancedOptions.put("orderedResources", sb.toString());
        }
        // Always written. A null flag becomes the text "null", which Boolean.valueOf later reads
        // back as false.
        advancedOptions.put("includeClusterResources", String.valueOf(veleroBackupSpec.getIncludeClusterResources()));
        backupSpec.setAdvancedOptions(advancedOptions);
        return backupSpec;
    }

    /**
     * Convert from {@link com.vmware.voss.k8s.data.model.velero.restore.RestoreSpec}
     * to {@link RestoreSpec}
     *
     * @param veleroRestoreSpec a velero restore spec object
     * @return a TKG restore spec object
     */
    private static RestoreSpec fromVeleroRestoreSpec(
        com.vmware.voss.k8s.data.model.velero.restore.RestoreSpec veleroRestoreSpec) {
        // Only backup name, schedule name and restorePVs map to fields; the namespace mapping and
        // the two flags go into advancedOptions.
        RestoreSpec restoreSpec = new RestoreSpec();
        restoreSpec.setBackupName(veleroRestoreSpec.getBackupName());
        restoreSpec.setScheduleName(veleroRestoreSpec.getScheduleName());
        restoreSpec.setRestorePVs(veleroRestoreSpec.getRestorePVs());

        Map<String, String> advancedOptions = new HashMap<>();
        StringBuilder namespaceMappingStringBuilder = new StringBuilder();
        // Each entry is written as "src:dst," and the trailing comma is cut off below, so {ns1:
        // ns2, ns3: ns4} becomes "ns1:ns2,ns3:ns4", in map iteration order.
        if (ObjectUtils.isNotEmpty(veleroRestoreSpec.getNamespaceMapping())) {
            veleroRestoreSpec.getNamespaceMapping().keySet().stream()
                    .forEach(s -> namespaceMappingStringBuilder.append(s)
                            .append(NAMESPACE_MAPPING_SRC_DST_SPLIT_CHAR)
                            .append(veleroRestoreSpec.getNamespaceMapping().get(s))
                            .append(NAMESPACE_MAPPING_SPLIT_CHAR));
        }
        // Each flag is stored only when set, as "true" or "false".
        if (veleroRestoreSpec.getIncludeClusterResources() != null) {
            advancedOptions.put("includeClusterResources", String.valueOf(veleroRestoreSpec.getIncludeClusterResources()));
        }
        if (veleroRestoreSpec.getPreserveNodePorts() != null) {
            advancedOptions.put("preserveNodePorts", String.valueOf(veleroRestoreSpec.getPreserveNodePorts()));
        }
        // The namespaceMapping key is written when includeClusterResources is set or any mapping
        // exists. With no mappings its value is the empty string, which toVeleroRestore ignores
        // because it checks isNotBlank.
        if (veleroRestoreSpec.getIncludeClusterResources() != null || namespaceMappingStringBuilder.length() > 0) {
            advancedOptions.put("namespaceMapping", namespaceMappingStringBuilder.length() > 0
                    ? namespaceMappingStringBuilder.substring(0, namespaceMappingStringBuilder.length() - 1) : "");
        }
        restoreSpec.setAdvancedOptions(advancedOptions);
        return restoreSpec;
    }

    /**
     * Convert from format "48h50m21s" to "2d50m21s" for velero backup TTL
     *
     * @param veleroTtl TTL string in format "XhYmZs" for velero backup TTL
     * @return TTL string in format "XdYmZs" for TKG backup TTL
     */
    private static String fromVeleroBackupTtl(String veleroTtl) {
        // Blank input gives null, so a backup without a TTL keeps none. Integer division turns
        // hours into whole days, and minutes and seconds are copied: "48h0m0s" gives "2d0m0s".
        if (StringUtils.isBlank(veleroTtl)) {
            return null;
        }
        // ex: 48h0m0s
        Matcher matcher = REGEX_PATTERN_VELERO_TTL.matcher(veleroTtl.trim());
        // Input with no match, such as a TTL without an "h" field, fails with a BAD_REQUEST
        // OssException carrying the original text.
        if (!matcher.find()) {
            throw new OssException(HttpStatus.BAD_REQUEST,
                                   "ERROR_PARSE_VELERO_TTL_FAILED", veleroTtl);
        }

        // The groups hold only digits, so parseInt can fail only when a number is beyond the int
        // range; that surfaces as the same BAD_REQUEST error.
        try {
            List<Integer> schedule = new ArrayList<>();
            schedule.add(Integer.parseInt(matcher.group(1)));
            schedule.add(Integer.parseInt(matcher.group(2)));
            schedule.add(Integer.parseInt(matcher.group(3)));
            return String.format("%sd%sm%ss", schedule.get(0) / 24, schedule.get(1), schedule.get(2));
        } catch (Exception e) {
            throw new OssException(e, HttpStatus.BAD_REQUEST,
                                   "ERROR_PARSE_VELERO_TTL_FAILED", veleroTtl);
        }
    }

    /**
     * Convert from {@link com.vmware.voss.k8s.data.model.velero.backup.Backup} to
     * {@link Backup}
     *
     * @param veleroBackup a velero backup object
     * @return a TKG backup object
     */
    public static Backup fromVeleroBackup(com.vmware.voss.k8s.data.model.velero.backup.Backup veleroBackup) {
        // Null gives null. A non-null backup must have metadata and a spec, and a present status
        // must have a phase.
        if (veleroBackup == null) {
            return null;
        }

        Backup backup = new Backup();
        MetaData metaData = new MetaData();
        metaData.setName(veleroBackup.getMetadata().getName());
        metaData.setNamespace(veleroBackup.getMetadata().getNamespace());
        metaData.setLabels(veleroBackup.getMetadata().getLabels());
        metaData.setAnnotations(veleroBackup.getMetadata().getAnnotations());
        metaData.setResourceVersion(veleroBackup.getMetadata().getResourceVersion());
        metaData.setCreationTimestamp(veleroBackup.getMetadata().getCreationTimestamp());
        backup.setMetadata(metaData);

        com.vmware.voss.model.k8s.BackupSpec backupSpec = fromVeleroBackupSpec(veleroBackup.getSpec());
        backup.setSpec(backupSpec);

        // An empty status is attached when Velero reports none. Progress counts are copied only
        // when present, so an absent count leaves the model's default.
        BackupStatus backupStatus = new BackupStatus();
        if (veleroBackup.getStatus() != null) {
            backupStatus.setCompletionTimestamp(veleroBackup.getStatus().getCompletionTimestamp());
            backupStatus.setStartTimestamp(veleroBackup.getStatus().getStartTimestamp());
            backupStatus.setExpiration(veleroBackup.getStatus().getExpiration());
            backupStatus.setPhase(veleroBackup.getStatus().getPhase().toString());
            backupStatus.setValidationErrors(veleroBackup.getStatus().getValidationErrors());
            backupStatus.setWarnings(veleroBackup.getStatus().getWarnings());
            backupStatus.setErrors(veleroBackup.getStatus().getErrors());
            if (veleroBackup.getStatus().getProgress() != null) {
                if (veleroBackup.getStatus().getProgress().getTotalItems() != null) {
                    backupStatus
                            .setTotalItems(veleroBackup.getStatus().getProgress().getTotalItems());
                }
                if (veleroBackup.getStatus().getProgress().getItemsBackedUp() != null) {
                    backupStatus
                            .setItemsBackedUp(veleroBackup.getStatus().getProgress().getItemsBackedUp());
                }
            }
        }
        backup.setStatus(backupStatus);
        return backup;
    }

    /**
     * Convert from {@link com.vmware.voss.k8s.data.model.velero.restore.Restore} to
     * {@link Restore}
     *
     * @param veleroRestore a velero restore object
     * @return a TKG restore object
     */
    public static Restore fromVeleroRestore(com.vmware.voss.k8s.data.model.velero.restore.Restore veleroRestore) {
        if (veleroRestore == null) {
            return null;
        }

        Restore restore = new Restore();
        MetaData metaData = new MetaData();
        metaData.setName(veleroRestore.getMetadata().getName());
        metaData.setNamespace(veleroRestore.getMetadata().getNamespace());
        metaData.setLabels(veleroRestore.getMetadata().getLabels());
        metaData.setAnnotations(veleroRestore.getMetadata().getAnnotations());
        metaData.setResourceVersion(veleroRestore.getMetadata().getResourceVersion());
        metaData.setCreationTimestamp(veleroRestore.getMetadata().getCreationTimestamp());
        restore.setMetadata(metaData);

        // The spec goes through fromVeleroRestoreSpec, which flattens the namespace mapping and
        // the flags into advancedOptions.
        restore.setSpec(fromVeleroRestoreSpec(veleroRestore.getSpec()));

        // As with backups, an empty status is attached when none is reported. Progress counts are
        // copied without null checks, and the restored-item count fills the status field named
        // itemsBackedUp.
        RestoreStatus restoreStatus = new RestoreStatus();
        if (veleroRestore.getStatus() != null) {
            restoreStatus.setPhase(veleroRestore.getStatus().getPhase().toString());
            restoreStatus.setValidationErrors(veleroRestore.getStatus().getValidationErrors());
            restoreStatus.setWarnings(veleroRestore.getStatus().getWarnings());
            restoreStatus.setErrors(veleroRestore.getStatus().getErrors());
            restoreStatus.setCompletionTimestamp(
                veleroRestore.getStatus().getCompletionTimestamp());
            restoreStatus.setStartTimestamp(veleroRestore.getStatus().getStartTimestamp());
            restoreStatus.setFailureReason(veleroRestore.getStatus().getFailureReason());
            if (veleroRestore.getStatus().getProgress() != null) {
                restoreStatus.setTotalItems(
                    veleroRestore.getStatus().getProgress().getTotalItems());
                restoreStatus
                    .setItemsBackedUp(veleroRestore.getStatus().getProgress().getItemsRestored());
            }
        }
        restore.setStatus(restoreStatus);
        return restore;
    }

    /**
     * Convert {@link ExternalCluster} to {@link ExternalClusterInfo}
     *
     * @param externalCluster a {@link ExternalCluster} instance
     * @return a {@link ExternalClusterInfo} instance
     */
    public static ExternalClusterInfo toExternalClusterInfo(ExternalCluster externalCluster,
                                                            KubeConfig kubeConfig) {
        // Each call assigns a fresh random id, so converting the same input twice gives two
        // records with different ids.
        ExternalClusterInfo externalClusterInfo = new ExternalClusterInfo();
        externalClusterInfo.setId(UUID.randomUUID().toString());
        externalClusterInfo.setName(externalCluster.getName());
        // The raw kubeconfig is encrypted through a new DBCryptoFactory instance before it is
        // stored. The server address comes from the parsed KubeConfig argument, not from the
        // stored text.
        externalClusterInfo.setKubeConfig(DBCryptoFactory.newInstance()
                .encrypt(externalCluster.getKubeConfig()));
        externalClusterInfo.setServer(kubeConfig.getServer());
        externalClusterInfo.setTenantId(externalCluster.getTenantId());
        externalClusterInfo.setTenantName(externalCluster.getTenantName());
        externalClusterInfo.setOwner(externalCluster.getOwnerName());
        externalClusterInfo.setOwnerId(externalCluster.getOwnerId());
        return externalClusterInfo;
    }


    /**
     * Convert from {@link Backup} to
     * {@link com.vmware.voss.k8s.data.model.velero.backup.Backup}
     *
     * @param backupRequest a TKG backup object
     * @return a velero backup object
     */
    public static com.vmware.voss.k8s.data.model.velero.backup.Backup toVeleroBackup(Backup backupRequest) {
        // A null namespace list becomes ["*"], and a null or empty label map gives no selector.
        // The TTL must be present in day form, because toVeleroTtl trims it without a null check.
        // defaultVolumesToFsBackup mirrors snapshotVolumes.
        BackupSpec backupSpec = new BackupSpec()
            .withTtl(toVeleroTtl(backupRequest.getSpec().getTtl()))
            .includedNamespaces(backupRequest.getSpec().getIncludedNamespaces() == null ?
                Collections.singletonList("*") : backupRequest.getSpec().getIncludedNamespaces())
            .excludedNamespaces(backupRequest.getSpec().getExcludedNamespaces())
            .storageLocation(backupRequest.getSpec().getStorageLocation())
            .snapshotVolumes(backupRequest.getSpec().getSnapshotVolumes())
            .labelSelector(backupRequest.getSpec().getLabelSelector() == null
                || backupRequest.getSpec().getLabelSelector().size() == 0
                ? null : new V1LabelSelector().matchLabels(backupRequest.getSpec().getLabelSelector()))
            .includedResources(backupRequest.getSpec().getIncludedResources())
            .excludedResources(backupRequest.getSpec().getExcludedResources())
            .defaultVolumesToFsBackup(backupRequest.getSpec().getSnapshotVolumes());

        // Each advanced option is read only when its key is present.
        // "pod=mysql-m;deployment=my-app" becomes {pod: mysql-m, deployment: my-app}. Pieces
        // without "=" or with a blank side are skipped, and a repeated kind keeps the last value.
        if (backupRequest.getSpec().getAdvancedOptions() != null) {
            Map<String, String> advancedOptions = backupRequest.getSpec().getAdvancedOptions();
            if (advancedOptions.containsKey("orderedResources")) {
                String orderedResources = advancedOptions.get("orderedResources");
                Map<String, String> orderedResourceMap = new HashMap<>();
                String[] stringArray = orderedResources.split(ORDERED_RESOURCES_SPLIT_CHAR);
                Arrays.stream(stringArray).forEach(s -> {
                    String[] sd = s.split(ORDERED_RESOURCES_KEY_VALUE_SPLIT_CHAR);
                    if (sd.length > 1 && sd[0].trim().length() > 0 && sd[1].trim().length() > 0) {
                        orderedResourceMap.put(sd[0].trim(), sd[1].trim());
                    }
                });
                backupSpec.setOrderedResources(orderedResourceMap);
            }

            // Boolean.valueOf gives true only for "true" in any letter case; any other text gives
            // false.
            if (advancedOptions.containsKey("includeClusterResources")) {
                backupSpec.setIncludeClusterResources(Boolean.valueOf(advancedOptions.get("includeClusterResources")));
            }
        }

        // The outgoing metadata has only name and namespace; labels and annotations from the
        // request are not sent.
        return new com.vmware.voss.k8s.data.model.velero.backup.Backup()
            .withMetadata(new V1ObjectMeta()
                .name(backupRequest.getMetadata().getName())
                .namespace(backupRequest.getMetadata().getNamespace()))
            .withSpec(backupSpec);
    }

    /**
     *
     * @param orderedResourcesString in format: pod=mysql-m;deployment=my-app
     * @return Map {pod:mysql-m, deployment:my-app}
     */
    private static Map<String, String> orderedResourcesFromString(String orderedResourcesString) {
        // Uses the same parsing as toVeleroBackup, but empty or null input gives null rather than
        // an empty map. The caller in updateVeleroSchedule checks isNotEmpty first, so it never
        // passes such input.
        if (StringUtils.isEmpty(orderedResourcesString)) {
            return null;
        }
        Map<String, String> orderedStringMap = new HashMap<>();
        String[] stringArray = orderedResourcesString.split(ORDERED_RESOURCES_SPLIT_CHAR);
        Arrays.stream(stringArray).forEach(s -> {
            String[] sd = s.split(ORDERED_RESOURCES_KEY_VALUE_SPLIT_CHAR);
            if (sd.length > 1 && sd[0].trim().length() > 0 && sd[1].trim().length() > 0) {
                orderedStringMap.put(sd[0].trim(), sd[1].trim());
            }
        });
        return orderedStringMap;
    }

    /**
     * Convert from {@link Restore} to
     * {@link com.vmware.voss.k8s.data.model.velero.restore.Restore}
     *
     * @param restore a TKG restore object
     * @return a velero restore object
     */
    public static com.vmware.voss.k8s.data.model.velero.restore.Restore toVeleroRestore(
        Restore restore) {
        // Backup name, excluded namespaces and restorePVs are the only fields mapped directly; all
        // other settings come from advancedOptions below.
        com.vmware.voss.k8s.data.model.velero.restore.RestoreSpec restoreSpec =
            new com.vmware.voss.k8s.data.model.velero.restore.RestoreSpec()
                .withBackupName(restore.getSpec().getBackupName())
                .withExcludedNamespaces(restore.getSpec().getExcludedNamespaces())
                .withRestorePVs(restore.getSpec().getRestorePVs());
        // Each advanced option is applied only when its text is non-blank, so an empty
        // namespaceMapping string leaves the mapping unset.
        if (ObjectUtils.isNotEmpty(restore.getSpec().getAdvancedOptions())) {
            Map<String, String> advancedOptions = restore.getSpec().getAdvancedOptions();
            if (StringUtils.isNotBlank(advancedOptions.get("namespaceMapping"))) {
                Map<String, String> namespaceMapping = new HashMap<>();
                // "ns1:ns2,ns3:ns4" becomes {ns1: ns2, ns3: ns4}. Pairs without ":" or with a
                // blank side are skipped, and when one source appears twice the last pair wins.
                String[] stringArray = advancedOptions.get("namespaceMapping").split(NAMESPACE_MAPPING_SPLIT_CHAR);
                Arrays.stream(stringArray).forEach(s -> {
                    String[] sd = s.split(NAMESPACE_MAPPING_SRC_DST_SPLIT_CHAR);
                    if (sd.length > 1 && sd[0].trim().length() > 0 && sd[1].trim().length() > 0) {
                        namespaceMapping.put(sd[0].trim(), sd[1].trim());
                    }
                });
                restoreSpec = restoreSpec.withNamespaceMapping(namespaceMapping);
            }
            if (StringUtils.isNotBlank(advancedOptions.get("preserveNodePorts"))) {
                restoreSpec = restoreSpec.
                        withPreserveNodePorts(Boolean.valueOf(advancedOptions.get("preserveNodePorts")));
            }
            if (StringUtils.isNotBlank(advancedOptions.get("includeClusterResources"))) {
                restoreSpec = restoreSpec.
                        withIncludeClusterResources(Boolean.valueOf(advancedOptions.get("includeClusterResources")));
            }
            // allowPartiallyFailed is accepted from the request, but fromVeleroRestoreSpec never
            // writes this key.
            if (StringUtils.isNotBlank(advancedOptions.get("allowPartiallyFailed"))) {
                restoreSpec = restoreSpec.
                        withAllowPartiallyFailed(Boolean.valueOf(advancedOptions.get("allowPartiallyFailed")));
            }
        }

        // As for backups, only name and namespace go into the outgoing metadata.
        return new com.vmware.voss.k8s.data.model.velero.restore.Restore()
            .withMetadata(new V1ObjectMeta()
                .name(restore.getMetadata().getName())
                .namespace(restore.getMetadata().getNamespace()))
            .withSpec(restoreSpec);
    }

    /**
     * Convert from {@link Schedule} to
     * {@link com.vmware.voss.k8s.data.model.velero.schedule.Schedule}
     *
     * @param schedule a TKG schedule object
     * @return a velero schedule object
     */
    public static com.vmware.voss.k8s.data.model.velero.schedule.Schedule updateVeleroSchedule(
            com.vmware.voss.k8s.data.model.velero.schedule.Schedule veleroSchedule, Schedule schedule,
            boolean onlySpec) {
        // Builds a fresh template from the model. Unlike toVeleroBackup, a null namespace list is
        // passed on instead of becoming ["*"], and defaultVolumesToFsBackup is not set. The TTL
        // must be present in day form.
        BackupSpec bs = new BackupSpec()
                .withTtl(toVeleroTtl(schedule.getSpec().getTemplate().getTtl()))
                .includedNamespaces(schedule.getSpec().getTemplate().getIncludedNamespaces())
                .excludedNamespaces(schedule.getSpec().getTemplate().getExcludedNamespaces())
                .labelSelector(schedule.getSpec().getTemplate().getLabelSelector() == null
                        || schedule.getSpec().getTemplate().getLabelSelector().size() == 0 ? null
                        : new V1LabelSelector()
                                .matchLabels(schedule.getSpec().getTemplate().getLabelSelector()))
                .storageLocation(schedule.getSpec().getTemplate().getStorageLocation())
                .snapshotVolumes(schedule.getSpec().getTemplate().getSnapshotVolumes())
                .includedResources(schedule.getSpec().getTemplate().getIncludedResources())
                .excludedResources(schedule.getSpec().getTemplate().getExcludedResources());
        // Options apply only when non-empty. orderedResources is parsed by
        // orderedResourcesFromString in the same "kind=names;" format.
        Map<String, String> advanceOptions = schedule.getSpec().getTemplate().getAdvancedOptions();
        if (advanceOptions != null) {
            if (StringUtils.isNotEmpty(advanceOptions.get("includeClusterResources"))) {
                bs = bs.includeClusterResources(Boolean.valueOf(advanceOptions.get("includeClusterResources")));
            }
            if (StringUtils.isNotEmpty(advanceOptions.get("orderedResources"))) {
                bs = bs.orderedResources(orderedResourcesFromString(advanceOptions.get("orderedResources")));
            }
        }
        // The whole spec of the given object is replaced, so spec fields not set here are lost.
        // The object is changed in place and also returned.
        veleroSchedule.withSpec(new com.vmware.voss.k8s.data.model.velero.schedule.ScheduleSpec()
                .withSchedule(toVeleroScheduleFrequency(schedule.getSpec().getSchedule()))
                .withTemplate(bs));
        // With onlySpec, the metadata already on veleroSchedule is kept, including fields the
        // model does not carry. Otherwise it is replaced by metadata holding only name and
        // namespace.
        if (!onlySpec) {
            veleroSchedule.withMetadata(new V1ObjectMeta().name(schedule.getMetadata().getName())
                    .namespace(schedule.getMetadata().getNamespace()));
        }
        return veleroSchedule;
    }

    /**
     * Convert from {@link Schedule} to
     * {@link com.vmware.voss.k8s.data.model.velero.schedule.Schedule}
     *
     * @param schedule a TKG schedule object
     * @return a velero schedule object
     */
    public static com.vmware.voss.k8s.data.model.velero.schedule.Schedule toVeleroSchedule(Schedule schedule) {
        // Starts from an empty Velero schedule with onlySpec false, so the name and namespace are
        // always written.
        return updateVeleroSchedule(new com.vmware.voss.k8s.data.model.velero.schedule.Schedule(), schedule, false);
    }

    /**
     * Convert from OSE format to velero/cron format for backup schedule
     *
     * @param oseScheduleExp an OSE format backup schedule
     * @return a velero format backup schedule
     */
    private static String toVeleroScheduleFrequency(String oseScheduleExp) {
        List<Integer> schedule = parseOseScheduleExp(oseScheduleExp);
        return String.format("%s %s */%s * *", schedule.get(2), schedule.get(1), schedule.get(0));
    }

    /**
     * Convert from format "0d16m51s" to "0h16m51s" for velero backup TTL
     *
     * @param oseTtl TTL string in format "XdYmZs" for TKG backup TTL
     * @return TTL string in format "XhYmZs" for velero backup TTL
     */
    private static String toVeleroTtl(String oseTtl) {
        // ex: 2d16m51s
        Matcher matcher = REGEX_PATTERN_OSE_TTL.matcher(oseTtl.trim());
        // "2d16m51s" becomes "48h16m51s" by multiplying the days by 24. Input with no match raises
        // a BAD_REQUEST OssException with the original text.
        if (!matcher.find()) {
            throw new OssException(HttpStatus.BAD_REQUEST,
                    "ERROR_PARSE_OSE_TTL_FAILED", oseTtl);
        }

        // As in fromVeleroBackupTtl, parseInt can fail only on a number beyond the int range, and
        // that failure is reported as the same BAD_REQUEST error.
        try {
            List<Integer> schedule = new ArrayList<>();
            schedule.add(Integer.parseInt(matcher.group(1)));
            schedule.add(Integer.parseInt(matcher.group(2)));
            schedule.add(Integer.parseInt(matcher.group(3)));
            return String.format("%sh%sm%ss", schedule.get(0) * 24, schedule.get(1), schedule.get(2));
        } catch (Exception e) {
            throw new OssException(e, HttpStatus.BAD_REQUEST,
                    "ERROR_PARSE_OSE_TTL_FAILED", oseTtl);
        }
    }

    /**
     * parse OSE format backup schedule (like 1d18:15) as a list
     *
     * @param oseScheduleExp an OSE format backup schedule
     * @return a list for {DAY_INTERVAL, HOUR, MINUTE}
     */
    public static List<Integer> parseOseScheduleExp(String oseScheduleExp) {
        // ex: 1d18:15
        Matcher matcher = REGEX_PATTERN_OSE_SCHEDULE.matcher(oseScheduleExp.trim());
        // Returns a new mutable list [day interval, hour, minute], with the numbers taken as
        // written and no range check. Input with no match raises BAD_REQUEST.
        if (!matcher.find()) {
            throw new OssException(HttpStatus.BAD_REQUEST,
                    "ERROR_PARSE_OSE_SCHEDULE_FAILED", oseScheduleExp);
        }

        // Digit-only groups make an int overflow the only parse failure, and it is wrapped into
        // the same error code.
        try {
            List<Integer> schedule = new ArrayList<>();
            schedule.add(Integer.parseInt(matcher.group(1)));
            schedule.add(Integer.parseInt(matcher.group(2)));
            schedule.add(Integer.parseInt(matcher.group(3)));
            return schedule;
        } catch (Exception e) {
            throw new OssException(e, HttpStatus.BAD_REQUEST,
                    "ERROR_PARSE_OSE_SCHEDULE_FAILED", oseScheduleExp);
        }
    }

    /**
     * Convert from velero format to ocse/mec format for backup schedule
     *
     * @param cronExp a velero format backup schedule
     * @return a ocse/mec format backup schedule
     */
    private static String fromVeleroScheduleFrequency(String cronExp) {
        // Blank or null input gives null, as does any string that does not split into exactly five
        // fields. StringUtils.split treats a run of spaces as one separator.
        if (StringUtils.isBlank(cronExp)) {
            return null;
        }

        List<String> parts = Arrays.asList(StringUtils.split(cronExp, " "));
        if (parts.size() != 5) {
            return null;
        }

        // cron - "7 23 */3 * *" => ocse/mec - "3d23:7"
        return String.format("%sd%s:%s", parts.get(2).substring("*/".length()), parts.get(1), parts.get(0));
    }

    private static ClusterHealth getClusterHealth(String server) {
        // GREEN only when ClusterUtils.probeEndpoint reports the server reachable, otherwise RED;
        // no other health value is produced here.
        return ClusterUtils.probeEndpoint(server) ? ClusterHealth.GREEN : ClusterHealth.RED;
    }
}
