/*
 * Declares the Kubernetes operations this module relies on, in three groups: cluster inspection
 * (nodes, API version, storage classes, CRDs), Velero custom resources (backups, restores,
 * schedules, delete and server-status requests, storage locations), and the namespace, RBAC,
 * secret, config map and job objects needed to set up a Velero server. Callers depend only on this
 * interface, so the concrete client can be replaced without touching them. Create calls return the
 * created model object. Most deletes, and the pod check, return only a boolean, so that flag is
 * the caller's only signal of the outcome.
 */
package com.vmware.voss.k8s.client;

import com.vmware.voss.k8s.data.model.velero.ServerStatusRequest;
import com.vmware.voss.k8s.data.model.velero.backup.Backup;
import com.vmware.voss.k8s.data.model.velero.backup.BackupList;
import com.vmware.voss.k8s.data.model.velero.backup.DeleteBackupRequest;
import com.vmware.voss.k8s.data.model.velero.location.BackupStorageLocation;
import com.vmware.voss.k8s.data.model.velero.restore.Restore;
import com.vmware.voss.k8s.data.model.velero.restore.RestoreList;
import com.vmware.voss.k8s.data.model.velero.schedule.Schedule;
import com.vmware.voss.k8s.data.model.velero.schedule.ScheduleList;

import io.kubernetes.client.openapi.models.V1ClusterRole;
import io.kubernetes.client.openapi.models.V1ClusterRoleBinding;
import io.kubernetes.client.openapi.models.V1ConfigMap;
import io.kubernetes.client.openapi.models.V1CustomResourceDefinitionList;
import io.kubernetes.client.openapi.models.V1Job;
import io.kubernetes.client.openapi.models.V1Namespace;
import io.kubernetes.client.openapi.models.V1NamespaceList;
import io.kubernetes.client.openapi.models.V1NodeList;
import io.kubernetes.client.openapi.models.V1PodList;
import io.kubernetes.client.openapi.models.V1RoleBindingList;
import io.kubernetes.client.openapi.models.V1Secret;
import io.kubernetes.client.openapi.models.V1ServiceAccount;
import io.kubernetes.client.openapi.models.V1StorageClassList;
import io.kubernetes.client.openapi.models.VersionInfo;

import java.util.Map;

/**
 * Partial subset of the io.kubernetes.client.apis methods used
 */
public interface K8sClient {
    V1NodeList listNode();
    VersionInfo getApiVersion();

    // velero backup plugin client
    BackupList listBackups(String namespace);
    /**
     * Gives back a boolean and no object, so a caller that must know whether the backup is gone
     * can rely only on this flag.
     */
    boolean deleteBackup(String namespace, String backupName);
    /**
     * Pods are selected by a label selector passed as one string, unlike
     * deleteCustomResourceDefinition, which takes a label map.
     */
    V1PodList listNamespacedPodsByLabels(String namespace, String labels);
    /**
     * Uses the same string selector as listNamespacedPodsByLabels but collapses the result into a
     * boolean.
     */
    boolean checkNamespacedPodsByLabels(String namespace, String labels);
    /**
     * Returns nothing, so any outcome of the watch within timeoutSec cannot reach the caller
     * through a return value.
     */
    void watchNamespacedPodsByLabels(String namespace, String labels, Integer timeoutSec);

    RestoreList listRestores(String namespace);
    Restore getRestore(String namespace, String name);
    boolean deleteRestore(String namespace, String name);
    /**
     * Takes no namespace argument, unlike getRestore and deleteRestore, so callers pass only the
     * Restore object.
     */
    Restore createRestore(Restore restore);
    Backup createBackup(Backup backup);
    V1Job createJob(String namespace, V1Job v1Job);
    V1Namespace createNamespace(String namespace);
    V1ServiceAccount createServiceAccount(V1ServiceAccount serviceAccount);
    V1ClusterRole createClusterRole(V1ClusterRole clusterRole);
    boolean deleteClusterRole(String clusterRoleName);
    V1ClusterRoleBinding createClusterRoleBinding(V1ClusterRoleBinding clusterRoleBinding);
    Backup getBackup(String namespace, String backupName);
    /**
     * Sets the backup's ttl (e.g. "720h0m0s") and moves its expiration accordingly.
     */
    Backup updateBackup(String namespace, String backupName, String ttl);
    /**
     * Differs from deleteBackup by returning a DeleteBackupRequest object; Velero removes backups
     * by processing requests of this kind.
     */
    DeleteBackupRequest createDeleteBackupRequest(String namespace, String backupName);

    ScheduleList listSchedules(String namespace);
    Schedule createSchedule(Schedule schedulePlugin);
    /**
     * Takes the whole Schedule, whereas updateBackup changes only the ttl, so a caller must send
     * every field it wants to keep.
     */
    Schedule updateSchedule(Schedule schedulePlugin);
    Schedule getSchedule(String namespace, String scheduledName);
    boolean deleteSchedule(String namespace, String name);
    /**
     * The single argument is named k8sSvcName, not namespace.
     */
    V1StorageClassList listStorageClasses(String k8sSvcName);

    V1NamespaceList listNamespaces(String labelSelector);
    boolean deleteNamespace(String namespace);
    boolean deleteClusterRoleBinding(String clusterRoleBindingName);
    V1ConfigMap createConfigMap(String namespace, V1ConfigMap v1ConfigMap);
    V1Secret createSecret(String namespace, V1Secret v1Secret);

    V1Secret getSecret(String namespace, String secretName);

    boolean deleteSecret(String namespace, String secretName);
    boolean createServerStatusRequest(ServerStatusRequest serverStatusRequest);
    /**
     * devMode is the first parameter, ahead of namespace.
     */
    ServerStatusRequest getServerStatusRequest(String devMode, String namespace);

    /**
     * A create-or-replace call, so repeating it with the same location should not fail the way a
     * plain create could.
     */
    BackupStorageLocation createOrReplaceBackupStorageLocation(BackupStorageLocation backupStorageLocation);
    V1RoleBindingList listRoleBindings(String namepsace);
    boolean deleteRoleBindings(String namespace, String roleBindingName);
    V1CustomResourceDefinitionList listCustomResourceDefinitions();
    /**
     * Definitions are chosen by a label map, for example one keyed by
     * VeleroConstants.VELERO_CRD_LABEL_NAME, not by name.
     */
    boolean deleteCustomResourceDefinition(Map<String, String> labels);

}
