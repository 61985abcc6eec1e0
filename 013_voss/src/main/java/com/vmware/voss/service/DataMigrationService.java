package com.vmware.voss.service;

import com.vmware.voss.model.Task;
import com.vmware.voss.model.TenantUser;

/**
 * Creates, fetches and updates migration Task records; createTask can ask for progress tracking.
 */
public interface DataMigrationService {
    Task createTask(TenantUser currentUser, String taskName, boolean trackProgress);
    Task getTask(String taskId);
    Task updateTask(Task task);

}
