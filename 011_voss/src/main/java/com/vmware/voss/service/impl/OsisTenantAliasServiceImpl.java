/*
 * Handles tenant alias updates on OSIS platforms. An alias is validated, saved locally and copied
 * into tenant metadata, and the organization is then moved from its old storage tenant's mapped
 * ids to the new one's. A task is then created and run asynchronously to finish the update.
 * Default alias mapping from the base class is turned off here.
 */
package com.vmware.voss.service.impl;

import com.vmware.voss.PlatformType;
import com.vmware.voss.annotation.ConditionalOnPlatform;
import com.vmware.voss.client.AdminClient;
import com.vmware.voss.converter.EntityAliasConverter;
import com.vmware.voss.data.model.EntityAliasInfo;
import com.vmware.voss.model.AuthContext;
import com.vmware.voss.model.Tenant;
import com.vmware.voss.model.TenantAlias;
import com.vmware.voss.model.internal.StorageTenant;
import com.vmware.voss.model.internal.TaskUser;
import com.vmware.voss.service.TenantAliasService;
import com.vmware.voss.service.async.AsyncTasks;
import com.vmware.voss.service.impl.task.VCloudTaskBuilder;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@ConditionalOnPlatform(platforms = PlatformType.OSIS, type = TenantAliasService.class)
@Service
public class OsisTenantAliasServiceImpl
    extends TenantAliasServiceImpl {
    private static final Logger logger = LoggerFactory
        .getLogger(
            OsisTenantAliasServiceImpl.class);
    @Autowired
    private AdminClient adminClient;

    @Transactional
    public com.vmware.voss.model.Task addOrUpdateTenantAlias(
        TenantAlias aliases) {
        if (aliases == null) {
            return null;
        }
        // Validation comes first and the mapping is saved before usage is recomputed and the task
        // created, so both see the new aliases.
        validateTenantAlias(aliases);
        saveNewAliasMapping(aliases);
        TaskUser tu = new TaskUser(
            getCurrentUser());
        tenantService.updateUsage(aliases.getOrgId());
        com.vmware.voss.model.Task task = new VCloudTaskBuilder().createTenantAliasUpdateTask(
            aliases);
        // The task is created for the current user, tagged with the org id and given to
        // TenantAliasUpdateAction on the async runner; the caller gets it back without waiting for
        // that action.
        task = taskService.createTask(task, tu, true);
        task.setTenant(aliases.getOrgId());
        // Send task to async processing
        AsyncTasks.run(new AsyncTasks.AsyncTask(
            new TenantAliasUpdateAction(taskService, tu, task,
                mappingRepository, tenantReSync, cacheCleaner, true)));

        return task;
    }

    public void saveNewAliasMapping(TenantAlias aliases) {
        // Read before any alias changes, so t is the storage tenant the org was attached to under
        // the old mapping.
        StorageTenant t = platformService
            .getStorageTenant(Tenant.fromId(aliases.getOrgId()));
        if (logger.isDebugEnabled()) {
            logger.debug("The tenant alias mapping is as following: {}",
                aliases);
        }
        List<EntityAliasInfo> entityAliasInfoList = EntityAliasConverter.toEntityAliasInfoList(
            aliases, true);
        // post the storage alias of each platform to the tenant metadata
        aliases.getPlatforms().forEach((s, p) -> {
            // For each platform entry, its storage tenant id is written into the org's metadata
            // together with the site id.
            postMetadataToUpdateTenant(s, aliases.getSiteId(),
                aliases.getOrgId(),
                p.getStorageTenantId());
        });
        // save into local db first
        entityAliasInfoList.forEach(eai -> {
            // Rows with matching ids are deleted before the whole list is saved, so an id is never
            // left pointing at its old alias.
            if (repository.existsById(eai.getId())) {
                repository.deleteById(eai.getId()); // in case of onboarded aliases, old alias record should be removed
            }
        });
        repository.saveAll(entityAliasInfoList);
        // detach the org from its original storage tenant
        if (t != null) {
            // The old tenant drops the org id; the storage tenant resolved again under the new
            // aliases then gains it, so if old and new are the same tenant the id ends up present.
            t.getMappedTenantIds().remove(aliases.getOrgId());
            adminClient.updateTenant(t);
        }
        t = platformService.getStorageTenant(Tenant.fromId(aliases.getOrgId()));
        t.getMappedTenantIds().add(aliases.getOrgId());
        adminClient.updateTenant(t);
    }

    /**
     * Left empty, so no default alias mapping is created for a storage tenant on OSIS.
     */
    protected void addDefaultMapping(AuthContext ctx, String storageTenantId,
        List<TenantAlias> associatedList) {
        // override to do nothing
    }

}
