/*
 * Maps sync-job configuration between the stored EntitySyncConfig and the JobSyncConfig DTO. The
 * read direction, populateConfig (wrapped by fromPO), copies the fields without checks and turns
 * stored names into enums. The write direction, populateEntityWithSyncConfig (wrapped by toPO),
 * copies a field only when it is non-null or non-blank, so it can patch an existing entity in
 * place. Both directions carry specified entities only for the specific scope with a non-empty
 * list. The write direction also stamps the modification time on every call.
 */
package com.vmware.voss.quartz.converter;

import com.vmware.voss.data.model.EntitySyncConfig;
import com.vmware.voss.quartz.model.JobIntervalUnit;
import com.vmware.voss.quartz.model.JobSyncConfig;
import com.vmware.voss.quartz.model.JobSyncEntity;
import com.vmware.voss.quartz.model.JobSyncName;
import com.vmware.voss.quartz.model.JobSyncScope;

import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Converter between Job sync configuration PO and DTO
 *
 */

public class JobSyncConfigConverter {
    private JobSyncConfigConverter(){
    }

    /**
     * valueOf throws IllegalArgumentException for an unknown unit or scope name and
     * NullPointerException for a null one, so the entity must hold valid names for both. When the
     * scope is not specific, the config's specified entities are left as they were.
     */
    public static JobSyncConfig populateConfig(final EntitySyncConfig entity, final JobSyncConfig config) {
        config.setId(entity.getId());
        config.setJobSyncName(JobSyncName.findByJobName(entity.getJobName()));
        config.setEnabled(entity.isEnabled());
        config.setInterval(entity.getRepeatInterval());
        config.setIntervalUnit(JobIntervalUnit.valueOf(entity.getIntervalUnit()));
        config.setSyncScope(JobSyncScope.valueOf(entity.getSyncScope()));
        if(JobSyncScope.isSpecific(entity.getSyncScope()) && CollectionUtils.isNotEmpty(entity.getSpecifiedEntities())){
            config.setSpecifiedEntities(entity.getSpecifiedEntities().stream().map(JobSyncEntity::new).collect(Collectors.toList()));
        }
        // Boolean.TRUE.equals maps a null syncing flag to false instead of failing on unboxing.
        config.setSyncing(Boolean.TRUE.equals(entity.isSyncing()));
        config.setLastStartDate(entity.getLastStartDate());
        config.setLastEndDate(entity.getLastEndDate());
        config.setCreationDate(entity.getCreationDate());
        config.setLastModified(entity.getLastModified());
        config.setPlatform(entity.getPlatform());
        config.setThreshold(entity.getThreshold());
        return config;
    }
    /**
     * Convert {@code EntitySyncConfig} to {@code JobSyncConfig}
     */
    public static JobSyncConfig fromPO(final EntitySyncConfig entity) {
        final JobSyncConfig config = new JobSyncConfig();
        return populateConfig(entity, config);
    }

    /**
     * Convert {@code JobSyncConfig} to {@code EntitySyncConfig}
     */
    public static EntitySyncConfig toPO(final JobSyncConfig config) {
        // A null DTO yields a null entity rather than an empty one.
        if (config == null) {
            return null;
        }
        final EntitySyncConfig entity = new EntitySyncConfig();
        return populateEntityWithSyncConfig(entity, config);
    }

    /**
     * Populate EntitySyncConfig with JobSyncConfig content
     */
    public static EntitySyncConfig populateEntityWithSyncConfig(final EntitySyncConfig entitySyncConfig,
                                                                final JobSyncConfig config) {
        // Each guard keeps the entity's existing value when the DTO leaves the field unset. For
        // example, a DTO holding only enabled=false changes just enabled, syncing and
        // lastModified.
        if (config.getJobSyncName() != null) {
            entitySyncConfig.setJobName(config.getJobSyncName().getJobName());
        }
        if (StringUtils.isNotBlank(config.getPlatform())) {
            entitySyncConfig.setPlatform(config.getPlatform());
        }
        if (config.getIntervalUnit() != null) {
            entitySyncConfig.setIntervalUnit(config.getIntervalUnit().name());
        }
        if (config.getInterval() != null) {
            entitySyncConfig.setRepeatInterval(config.getInterval());
        }
        if (config.getThreshold() != null) {
            entitySyncConfig.setThreshold(config.getThreshold());
        }
        if (config.isEnabled() != null) {
            entitySyncConfig.setEnabled(config.isEnabled());
        }

        if (config.getLastStartDate() != null) {
            entitySyncConfig.setLastStartDate(config.getLastStartDate());
        }
        if (config.getLastEndDate() != null) {
            entitySyncConfig.setLastEndDate(config.getLastEndDate());
        }else{
            // With no end date supplied and a sync in progress, the stored end date is cleared so
            // a running sync shows no finish time. A DTO that is not syncing keeps the old end
            // date.
            if(config.isSyncing()) {
                entitySyncConfig.setLastEndDate(null);
            }
        }
        if (config.getCreationDate() != null) {
            entitySyncConfig.setCreationDate(config.getCreationDate());
        }
        if (config.getSyncScope() != null) {
            entitySyncConfig.setSyncScope(config.getSyncScope().name());
        }
        // Only entity ids are stored. A scope other than SPECIFIC, or an empty list, leaves
        // whatever ids the entity already had.
        if (JobSyncScope.SPECIFIC == config.getSyncScope() &&
                CollectionUtils.isNotEmpty(config.getSpecifiedEntities())) {
            entitySyncConfig.setSpecifiedEntities(config.getSpecifiedEntities().stream().map(JobSyncEntity::getEntityId)
                                                        .collect(Collectors.toList()));
        }
        entitySyncConfig.setSyncing(config.isSyncing());
        // The DTO's lastModified is never copied in this direction; the current time always wins.
        entitySyncConfig.setLastModified(new Date());
        return entitySyncConfig;
    }
}
