/*
 * Builds Task records in the NOT_STARTED state for vApp, catalog, tenant, account, cluster and
 * sync operations. Each method creates a new Task and fills its resource key, resource type and a
 * localized description from MessageBundle. It then returns the Task without storing it. The
 * builder keeps no state, so calls are independent and can come in any order. The methods differ
 * in the rest: some assign a random UUID id and others leave it unset, progress starts at 0 or 1,
 * and only a few set the tenant, dates, reason or metadata.
 */
package com.vmware.voss.service.impl.task;

import com.vmware.voss.converter.TaskMetadataConverter;
import com.vmware.voss.i18n.MessageBundle;
import com.vmware.voss.model.Task;
import com.vmware.voss.model.TenantAlias;
import com.vmware.voss.quartz.model.JobSyncName;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * Task builder
 */
public class VCloudTaskBuilder {

    /**
     * The resource type follows toExport: true gives export_vapp and false gives capture_vapp.
     * These are the same types used by createExportOVATask and createCaptureOVATask, while the
     * message key is ENABLE_VAPP_DOWNLOAD_LINK either way.
     */
    public Task createEnableVappDownloadTask(String vAppId, boolean toExport) {
        Task t = new Task();
        t.setId(UUID.randomUUID().toString());
        t.setResourceKey(vAppId);
        t.setResourceType(toExport ? "export_vapp" :
                "capture_vapp");
        t.setDescription(
                MessageBundle.INSTANCE.get("ENABLE_VAPP_DOWNLOAD_LINK",
                        vAppId));

        t.setStatus(Task.TaskStatus.NOT_STARTED);
        t.setProgress(0);

        return t;
    }

    /**
     * Shares the TRANSFER_OVA_TO_BUCKET message with createExportOVATask; the two differ only in
     * resource type.
     */
    public Task createCaptureOVATask(String vAppName) {
        Task t = new Task();
        t.setId(UUID.randomUUID().toString());
        t.setResourceKey(vAppName);
        t.setResourceType("capture_vapp");
        t.setDescription(
                MessageBundle.INSTANCE.get("TRANSFER_OVA_TO_BUCKET",
                        vAppName));

        t.setStatus(Task.TaskStatus.NOT_STARTED);
        t.setProgress(0);

        return t;
    }

    /**
     * Same as createCaptureOVATask except for the export_vapp resource type.
     */
    public Task createExportOVATask(String vAppName) {
        Task t = new Task();
        t.setId(UUID.randomUUID().toString());
        t.setResourceKey(vAppName);
        t.setResourceType("export_vapp");
        t.setDescription(
                MessageBundle.INSTANCE.get("TRANSFER_OVA_TO_BUCKET",
                        vAppName));

        t.setStatus(Task.TaskStatus.NOT_STARTED);
        t.setProgress(0);

        return t;
    }

    /**
     * Keyed by the vApp name with resource type delete_vapp, while the description uses the
     * overwrite-preparation message.
     */
    public Task createOverwriteVAppTask(String vAppName) {
        Task t = new Task();
        t.setId(UUID.randomUUID().toString());
        t.setResourceKey(vAppName);
        t.setResourceType("delete_vapp");
        t.setDescription(MessageBundle.INSTANCE.get("PREPARE_OVERWRITE_VAPP_ON_VCD", vAppName));
        t.setStatus(Task.TaskStatus.NOT_STARTED);
        t.setProgress(0);

        return t;
    }

    /**
     * Typed restore_vapp with a description for transferring the OVA to VCD, the reverse direction
     * of the capture and export tasks.
     */
    public Task createRestoreOVATask(String vAppName) {
        Task t = new Task();
        t.setId(UUID.randomUUID().toString());
        t.setResourceKey(vAppName);
        t.setResourceType("restore_vapp");
        t.setDescription(
                MessageBundle.INSTANCE.get("TRANSFER_OVA_TO_VCD",
                        vAppName));

        t.setStatus(Task.TaskStatus.NOT_STARTED);
        t.setProgress(0);

        return t;
    }

    /**
     * Keyed by the catalog name rather than a vApp, with type import_vcd_catalog.
     */
    public Task createImportCatalogTask(String catalogName) {
        Task t = new Task();
        t.setId(UUID.randomUUID().toString());
        t.setResourceKey(catalogName);
        t.setResourceType("import_vcd_catalog");
        t.setDescription(
                MessageBundle.INSTANCE.get("IMPORT_CATALOG_TO_VCD",
                        catalogName));

        t.setStatus(Task.TaskStatus.NOT_STARTED);
        t.setProgress(0);

        return t;
    }

    /**
     * The description lists every alias's org id through Arrays.toString. For example, org ids a
     * and b give [a, b], and an empty list gives []. Key and type are a fixed string, so tasks for
     * different alias lists share one resource key.
     */
    public Task createTenantAliasesUpdateTask(List<TenantAlias> aliasList) {
        Task t = new Task();
        t.setId(UUID.randomUUID().toString());
        t.setResourceKey("update_tenant_aliases");
        t.setResourceType("update_tenant_aliases");
        t.setDescription(
                MessageBundle.INSTANCE.get("UPDATE_TENANT_ALIASES",
                        Arrays.toString(aliasList.stream().map(TenantAlias::getOrgId).toArray())));

        t.setStatus(Task.TaskStatus.NOT_STARTED);
        t.setProgress(0);

        return t;
    }

    /**
     * Single-alias form of the method above: fixed key and type, with only this alias's org id in
     * the description.
     */
    public Task createTenantAliasUpdateTask(TenantAlias alias) {
        Task t = new Task();
        t.setId(UUID.randomUUID().toString());
        t.setResourceKey("update_tenant_alias");
        t.setResourceType("update_tenant_alias");
        t.setDescription(
                MessageBundle.INSTANCE.get("UPDATE_TENANT_ALIAS",
                        alias.getOrgId()));

        t.setStatus(Task.TaskStatus.NOT_STARTED);
        t.setProgress(0);

        return t;
    }

    /**
     * No id is assigned and progress starts at 1. The resource type is whatever the caller passes.
     * Start and end date both reference the same Date instance taken at creation, and the tenant
     * is set.
     */
    public Task createInitializeAccountTask(String accountId, String tenantId, String resourceType) {
        Task t = new Task();
        t.setResourceKey(accountId);
        t.setResourceType(resourceType);
        t.setDescription(MessageBundle.INSTANCE.get("INIT_AWS_ACCOUNT", accountId));
        t.setStatus(Task.TaskStatus.NOT_STARTED);
        t.setProgress(1);
        Date date = new Date();
        t.setStartDate(date);
        t.setEndDate(date);
        t.setTenant(tenantId);
        return t;
    }

    /**
     * Resource type is fixed as PURGE_ACCOUNT. The tenant is set but no dates or id.
     */
    public Task createCleanUpAccountTask(String accountId, String tenantId) {
        Task t = new Task();
        t.setResourceKey(accountId);
        t.setResourceType("PURGE_ACCOUNT");
        t.setDescription(MessageBundle.INSTANCE.get("CLEAN_UP_ACCOUNT", accountId));
        t.setStatus(Task.TaskStatus.NOT_STARTED);
        t.setProgress(1);
        t.setTenant(tenantId);
        return t;
    }

    /**
     * Keyed by the cluster id. The description receives both cluster id and tenant id, and the
     * tenant is also set on the task.
     */
    public Task createK8sScheduleBackupTask(String clusterId, String tenantId) {
        Task t = new Task();
        t.setResourceKey(clusterId);
        t.setResourceType("enable_kubernetes_cluster_protection");
        t.setDescription(MessageBundle.INSTANCE.get("CREATE_K8S_SCHEDULE_BACKUP", clusterId, tenantId));
        t.setStatus(Task.TaskStatus.NOT_STARTED);
        t.setProgress(1);
        t.setTenant(tenantId);
        return t;
    }

    /**
     * No resource key, id or tenant is set. The detail reason is formatted with zero counts, and
     * the given tenant and bucket totals go into metadata through TaskMetadataConverter.
     */
    public Task createBucketSyncTask(long totalTenants, long totalBuckets) {
        Task t = new Task();
        t.setResourceType(JobSyncName.GLOBAL_BUCKET_SYNC_JOB.getJobName());
        t.setDescription(
                MessageBundle.INSTANCE.get("SYNC_JOB_FOR_BUCKETS"));
        t.setReason(
                MessageBundle.INSTANCE.get("SYNC_JOB_FOR_BUCKETS_DETAIL", 0, 0));
        t.setStatus(Task.TaskStatus.NOT_STARTED);
        t.setProgress(1);
        t.setMetadata(TaskMetadataConverter.getMetadata(
                totalTenants, totalBuckets
        ));
        return t;
    }

    /**
     * Gets a random id but starts progress at 1. The tenant id appears only in the description,
     * since setTenant is not called.
     */
    public Task createUpdateCredentialsStatusTask(String tenantId) {
        Task t = new Task();
        t.setId(UUID.randomUUID().toString());
        t.setResourceKey("update_tenant_setting");
        t.setResourceType("update_tenant_setting");
        t.setDescription(MessageBundle.INSTANCE.get("UPDATE_CREDENTIALS_STATUS_TASK", tenantId));
        t.setStatus(Task.TaskStatus.NOT_STARTED);
        t.setProgress(1);
        return t;
    }

    /**
     * No id and no tenant are set; tenantId only fills the description.
     */
    public Task createAutoOnboardTask(String tenantId) {
        Task t = new Task();
        t.setResourceKey("tenant_auto_onboard");
        t.setResourceType("tenant_auto_onboard");
        t.setDescription(MessageBundle.INSTANCE.get("TENANT_AUTO_ONBOARD_TASK", tenantId));
        t.setStatus(Task.TaskStatus.NOT_STARTED);
        t.setProgress(1);
        return t;
    }

    /**
     * Keyed by username. The message receives username first, then tenantId.
     */
    public Task createSyncBucketForUserTask(String tenantId, String username) {
        Task t = new Task();
        t.setResourceKey(username);
        t.setResourceType("update_s3_user_mappings");
        t.setDescription(MessageBundle.INSTANCE.get("SYNC_BUCKET_FOR_USER_TASK",
                                                    username, tenantId));
        t.setStatus(Task.TaskStatus.NOT_STARTED);
        t.setProgress(1);
        return t;
    }
}
