package com.vmware.voss.handler.impl.action;

import com.vmware.voss.handler.impl.task.TaskHelper;
import com.vmware.voss.model.Task;
import com.vmware.voss.service.TaskService;

import java.util.Date;

/**
 *
 * Abstract class which implements the VCDTaskAwareAction interface
 * and keeps the task it is running up to date
 *  - responsible to fail task objects
 *  - responsible to update task objects
 *  - responsible to update task progress
 */
public abstract class AbstractVCDTaskAction<T> extends TenantAwareAction<T> implements VCDTaskAwareAction {

    /**
     * Null when the single-argument constructor is used; subclasses using that constructor must
     * assign task and taskService before any task method below runs.
     */
    protected Task task;
    protected TaskService taskService;

    public AbstractVCDTaskAction(final TaskService taskService, final String tenantId, final Task task) {
        super(tenantId);
        setTask(task);
        this.taskService = taskService;
    }

    /**
     * Leaves task and taskService null; failTask, updateTask and the progress methods need both
     * set first.
     */
    public AbstractVCDTaskAction(final String tenantId) {
        super(tenantId);
    }

    /**
     * Mark the task as failed with the exception message
     * @param e - exception occurred and the reason for the failure
     */
    protected void failTask(final Exception e) {
        // Keeps the instance returned by the service, so later updates start from it rather than
        // from the previous reference.
        this.task = taskService.failTask(this.task.getId(), e.getMessage());
    }

    /**
     * Update task entity in case there is no error
     */
    protected void updateTask() {
        this.task = taskService.updateTask(this.task);
    }

    /**
     * Increment task progress
     */
    protected void incrementTaskProgress() {
        incrementTaskProgress(false);
    }

    /**
     * Increment task progress; the flag marks that the task is close to its end
     */
    protected void incrementTaskProgress(final boolean closeToEnd) {
        TaskHelper.incrementTaskProgress(taskService, this.task, closeToEnd);
    }

    /**
     * Mark the task progress as complete and update the entity
     */
    protected void completeTaskProgress() {
        // Progress 100, COMPLETED and the end date are set together and then persisted in one
        // update.
        this.task.setProgress(100);
        this.task.setStatus(Task.TaskStatus.COMPLETED);
        this.task.setEndDate(new Date());
        this.task = taskService.updateTask(this.task);
    }

    @Override
    public void setTask(final Task task) {
        this.task = task;
    }

}
