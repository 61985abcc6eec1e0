package com.vmware.voss.handler.impl.task;

import com.vmware.voss.model.Task;
import com.vmware.voss.service.TaskService;

public class TaskHelper {

    public static final int PROGRESS_INC = 20;

    public static final int CEIL_PROGRESS = 99;

    public static final int COMPLETE_PROTGRESS = 100;


    private TaskHelper() {
    }

    /**
     * Increase the progress bar by up to 20% each step until it hits the ceiling
     */
    public static void incrementTaskProgress(TaskService taskService, Task task, boolean approaching) {
        // Defaults to saving the update to the database.
        incrementTaskProgress(taskService, task, approaching, true);
    }

    /**
     * Increase the progress bar by up to 20% each step until it hits the ceiling
     */
    public static void incrementTaskProgress(TaskService taskService,
                                             Task task,
                                             boolean approaching,
                                             boolean isSaveDB) {
        task.setProgress(getVirtualProgress(task.getProgress(), approaching));
        // Any increment marks the task RUNNING, including the first one after NOT_STARTED.
        task.setStatus(Task.TaskStatus.RUNNING);
        taskService.updateTask(task, approaching, isSaveDB);
    }

    /**
     * With approaching set, the step is half of what remains to 100, capped at 20. For example 0
     * becomes 20, 80 becomes 90 and 98 becomes 99. Without it the step is always 20. The result is
     * clamped to 99 either way, so 100 is never reached through this path.
     */
    public static int getVirtualProgress(int oldProgress, boolean approaching) {
        int newProgress = oldProgress + (approaching
                ? Math.min((TaskHelper.COMPLETE_PROTGRESS - oldProgress) / 2, PROGRESS_INC)
                : PROGRESS_INC);
        return Math.min(newProgress, CEIL_PROGRESS);
    }


}
