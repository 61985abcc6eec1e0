/*
 * Turns a ClusterProtection into the nested map of Helm chart values used to install Velero. build
 * fills one map in fixed steps: image, plugin init containers, configuration with node agent and
 * config maps, credentials and service account, each step adding its own top-level keys. Plugin
 * container specs are made once in afterPropertiesSet from AppEnv and kept in a shared map, which
 * setInitContainers filters by the providers named in the request, so build relies on Spring
 * having run that hook first.
 */
package com.vmware.voss.k8s.data.model.velero.helm;

import com.vmware.voss.AppEnv;
import com.vmware.voss.k8s.utils.YamlMapBuilder;
import com.vmware.voss.model.k8s.ClusterProtection;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("singleton")
public class VeleroHelmChartValuesBuilder implements InitializingBean {
    @Autowired
    AppEnv appEnv;
    /**
     * Maps a provider name to its init container spec; it is filled only in afterPropertiesSet and
     * only read by build afterwards, so calls on the singleton share it without writing to it.
     */
    private final Map<String, Map<String, Object>> veleroProviderContainerMap = new HashMap<>();

    /**
     * The backup storage location must be non-null, since its provider is read at once; the volume
     * snapshot location is optional and adds a second provider only when present.
     */
    public Map<String, Object> build(ClusterProtection clusterProtection) {
        // A TreeMap keeps the top-level keys in sorted order, so the rendered values come out in
        // the same order on every call.
        Map<String, Object> data = new TreeMap<>();
        setImage(data);
        List<String> providers = new ArrayList<>();
        providers.add(clusterProtection.getBackupStorageLocation().getProvider());
        if (clusterProtection.getVolumeSnapshotLocation() != null) {
            providers.add(clusterProtection.getVolumeSnapshotLocation().getProvider());
        }
        setInitContainers(data, providers);
        setConfiguration(data, clusterProtection.getBackupStorageLocation(), clusterProtection.getVolumeSnapshotLocation());
        setCredentials(data, clusterProtection.getAccessKey(), clusterProtection.getSecretKey());
        setServiceAccount(data);
        return data;
    }

    private void setImage(Map<String, Object> data) {
        data.put("image", new YamlMapBuilder().put("repository", appEnv.getVeleroRepository())
            .put("tag", appEnv.getVeleroImageTag())
            .build());
    }

    private void setInitContainers(Map<String, Object> data, List<String> providers) {
        if (CollectionUtils.isEmpty(providers)) {
            throw new IllegalArgumentException("There should be at lease one Velero plugin.");
        }
        // Iterates the plugin map rather than the provider list, so a provider with no entry is
        // dropped and a provider named twice yields one container; for example providers [aws,
        // aws] give one aws container, while [aws, velero.io/vsphere] give both, in the map's own
        // iteration order.
        data.put("initContainers", veleroProviderContainerMap.entrySet().stream()
            .filter(entry -> providers.contains(entry.getKey()))
            .map(Map.Entry::getValue)
            .collect(Collectors.toList()));
    }

    private void setConfiguration(Map<String, Object> data,
                                  ClusterProtection.BackupStorageLocation backupStorageLocation,
                                  ClusterProtection.VolumeSnapshotLocation volumeSnapshotLocation) {
        // provider appears both at the top of configuration and inside backupStorageLocation, and
        // region and s3Url are read from the location's config. The two putIf calls take opposite
        // conditions from the same VeleroInsecureSkipTlsVerify setting.
        YamlMapBuilder builder = new YamlMapBuilder()
            .put("provider", backupStorageLocation.getProvider())
            .put("backupStorageLocation", new YamlMapBuilder()
                .put("provider", backupStorageLocation.getProvider())
                .put("name", backupStorageLocation.getName())
                .put("bucket", backupStorageLocation.getBucket())
                .putIf("caCert", backupStorageLocation.getCaCert(), !appEnv.getVeleroInsecureSkipTlsVerify())
                .put("config", new YamlMapBuilder()
                    .put("region", backupStorageLocation.getConfig().get("region"))
                    .putIf("insecureSkipTLSVerify", Boolean.TRUE.toString(), appEnv.getVeleroInsecureSkipTlsVerify())
                    .put("s3ForcePathStyle", true)
                    .put("s3Url", backupStorageLocation.getConfig().get("s3Url"))
                    .build())
                .build());
        if (volumeSnapshotLocation != null) {
            builder.put("volumeSnapshotLocation", new YamlMapBuilder()
                .put("name", volumeSnapshotLocation.getName())
                .put("provider", volumeSnapshotLocation.getProvider())
                .put("config", new YamlMapBuilder()
                    .put("region", backupStorageLocation.getRegion())
                    .build())
                .build());
        }
        // The default location is named after the backup storage location, and file-system backups
        // through kopia are turned on for every volume by default.
        builder.put("defaultBackupStorageLocation", backupStorageLocation.getName());
        builder.put("uploaderType", "kopia");
        builder.put("defaultVolumesToFsBackup", true);
        YamlMapBuilder nodeAgentBuilder = new YamlMapBuilder()
            .put("resources", new YamlMapBuilder()
                .put("limits", new YamlMapBuilder()
                    .put("cpu", appEnv.getVeleroNodeAgentCPU())
                    .put("memory", appEnv.getVeleroNodeAgentMemory())
                    .build())
                .build());
        data.put("nodeAgent", nodeAgentBuilder.build());
        // deployNodeAgent is set alongside nodeAgent, whose CPU and memory limits come straight
        // from AppEnv.
        data.put("deployNodeAgent", true);
        data.put("configuration", builder.build());
        // The fs-restore-action-config map carries the restore helper image in its data, with
        // Velero's plugin-config and pod-volume-restore labels attached.
        data.put("configMaps", new YamlMapBuilder()
            .put("fs-restore-action-config", new YamlMapBuilder()
                .put("data", new YamlMapBuilder()
                    .put("image", appEnv.getVeleroRestoreHelperImage())
                    .build())
                .put("labels", new YamlMapBuilder()
                    .put("velero.io/plugin-config", "")
                    .put("velero.io/pod-volume-restore", "RestoreItemAction")
                    .build())
                .build())
            .build());
    }

    /**
     * secretContents.cloud is an AWS-style credentials profile text under a [default] section,
     * with both keys put in by String.format, so a null key is written as the text null. The
     * secret is named cloud-credentials and useSecret is set to true.
     */
    private void setCredentials(Map<String, Object> data, String accessKey, String secretKey) {
        data.put("credentials", new YamlMapBuilder()
            .put("useSecret", Boolean.TRUE)
            .put("name", "cloud-credentials")
            .put("secretContents", new YamlMapBuilder()
                .put("cloud", String.format("[default]\naws_access_key_id=%s\naws_secret_access_key=%s", accessKey, secretKey))
                .build())
            .build());
    }

    private void setServiceAccount(Map<String, Object> data) {
        data.put("serviceAccount", new YamlMapBuilder()
            .put("server", new YamlMapBuilder()
                .put("name", "velero")
                .put("create", true)
                .build())
            .build());
    }

    /**
     * Spring calls this after appEnv is injected, which is why the plugin map is filled here
     * rather than in a field initializer. Each plugin image falls back to a built-in default when
     * its AppEnv value is blank or null, and both containers mount the plugins volume at /target.
     */
    @Override
    public void afterPropertiesSet() throws Exception {
        veleroProviderContainerMap.put("aws", new YamlMapBuilder()
            .put("name", "velero-plugin-for-aws")
            .put("image", StringUtils.isBlank(appEnv.getVeleroAwsPluginImage()) ? "velero/velero-plugin-for-aws:v1.5.0" : appEnv.getVeleroAwsPluginImage())
            .put("imagePullPolicy", "IfNotPresent")
            .put("volumeMounts", new Map[]{
                new YamlMapBuilder()
                    .put("mountPath", "/target")
                    .put("name", "plugins")
                    .build()
            })
            .build());
        // The vsphere entry is keyed by the full provider string velero.io/vsphere, so a
        // ClusterProtection must name that exact provider to get this container.
        veleroProviderContainerMap.put("velero.io/vsphere", new YamlMapBuilder()
            .put("name", "velero-plugin-for-vsphere")
            .put("image", StringUtils.isBlank(appEnv.getVeleroVspherePluginImage()) ? "vsphereveleroplugin/velero-plugin-for-vsphere:v1.2.1" : appEnv.getVeleroVspherePluginImage())
            .put("imagePullPolicy", "IfNotPresent")
            .put("volumeMounts", new Map[]{
                new YamlMapBuilder()
                    .put("mountPath", "/target")
                    .put("name", "plugins")
                    .build()
            })
            .build());

    }
}
