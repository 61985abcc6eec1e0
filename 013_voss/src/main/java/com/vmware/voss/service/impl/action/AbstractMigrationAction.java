/*
 * Runs a migration as a tracked task. doAction marks the task RUNNING with a start date and saves
 * it, then calls the subclass's doMigrate. It records either COMPLETED with progress 100 or
 * FAILED, plus a SUCCEEDED or FAILED entry in the task metadata under getActionName. Finally it
 * sets the end date and saves again. setTask must be called before doAction, because task is
 * dereferenced from the first log line on. fromVersion appears only in log messages.
 */
package com.vmware.voss.service.impl.action;

import com.vmware.voss.converter.TaskConverter;
import com.vmware.voss.data.repository.TaskInfoRepository;
import com.vmware.voss.model.Task;
import com.vmware.voss.service.VoidAction;

import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Abstract migration actions.
 */
public abstract class AbstractMigrationAction implements VoidAction {
    protected static final Logger logger = LoggerFactory.getLogger(AbstractMigrationAction.class);

    /** Migration task. */
    protected Task task;

    /** The initial Data Version in storage and we are migrating from. */
    protected String fromVersion = "default";

    private static final String SUCCEEDED = "SUCCEEDED";
    private static final String FAILED = "FAILED";

    @Autowired
    protected TaskInfoRepository taskRepository;

    /**
     * Entry of migration actions.
     */
    @Override
    public void doAction() {
        if (logger.isDebugEnabled()) {
            logger.info("Migration started from version {}, task id : {}", fromVersion, task.getId());
        }
        task.setStartDate(new Date());
        task.setStatus(Task.TaskStatus.RUNNING);
        // Saving before doMigrate lets the RUNNING state and start date be stored while the
        // migration works.
        updateTask(task);

        // Only Exception subclasses are caught. Any other Throwable leaves the method before the
        // end date is set and the second save runs.
        try {
            doMigrate();
            task.setStatus(Task.TaskStatus.COMPLETED);
            task.setProgress(100);
            // The metadata key is the action's name, so each action writes its own entry and a
            // repeated run overwrites it.
            task.getMetadata().put(getActionName(), SUCCEEDED);
        } catch (Exception e) {
            //Make sure the task status won't keep 'Running'
            task.setStatus(Task.TaskStatus.FAILED);
            task.getMetadata().put(getActionName(), FAILED);
            logger.error("Migration task has failed:", e);
        }
        // Reached after either outcome, so completed and failed tasks both get an end date and a
        // final save.
        task.setEndDate(new Date());
        updateTask(task);
        if (logger.isDebugEnabled()) {
            logger.info("Migration completed from version {}, task id : {}", fromVersion, task.getId());
        }
    }

    /**
     * Migrate data.
     */
    protected abstract void doMigrate();

    /*
     * Return the action name. It is to record its action status in the migration task metadata.
     */
    protected abstract String getActionName();

    public void setFromVersion(String fromVersion) {
        this.fromVersion = fromVersion;
    }

    private void updateTask(Task task) {
        // The saved copy is converted back but not returned. The caller's task object is left as
        // it was.
        TaskConverter.fromPO(taskRepository.save(TaskConverter.toPO(task)));
    }

    public void setTask(Task task) {
        this.task = task;
    }

    protected Task saveTask(Task task) {
        // Unlike updateTask, this returns the repository's saved copy converted back to a Task.
        return TaskConverter.fromPO(taskRepository.save(TaskConverter.toPO(task)));
    }
}
