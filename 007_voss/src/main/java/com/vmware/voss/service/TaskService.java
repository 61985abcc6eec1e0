/*
 * Declares the task operations callers use to page through, read, create, update, fail, cancel and
 * delete tasks, keyed by task ID and often scoped by storage ID. A task is created on behalf of
 * either a storage credential or a task user. Updates can mark a task as finished or terminated.
 */
package com.vmware.voss.service;

import com.vmware.voss.data.model.TaskInfo;
import com.vmware.voss.model.Page;
import com.vmware.voss.model.Task;
import com.vmware.voss.model.internal.StorageUserCredential;
import com.vmware.voss.model.internal.TaskUser;

import java.util.List;

public interface TaskService {
  /**
   * List the tasks as a page.
   */
  Page<Task> listTasks(
    String storageId,
    Long limit,
    Long page,
    boolean latest,
    String group,
    String... types);

  Task getTask(String taskId);

  List<TaskInfo> getSyncingTask(String storageId, String taskId, String type);

  Task createTask(Task task, StorageUserCredential credential);

  Task createTask(Task task, TaskUser user);

  Task createTask(Task task, TaskUser user, boolean isForbiddenTypeAllowed);

  Task failTask(String taskId, String error);

  Task cancelTask(String taskId);

  Task updateTask(Task task);

  Task updateTask(Task task, boolean finished, boolean isTerminated);

  Task getLatestActiveTask(String storageId, String taskType);

  void deleteTask(String taskId);

  /**
   * Returns only a boolean, so callers learn whether the metadata save took effect rather than
   * getting the task back.
   */
  boolean compareAndSaveTaskMetadata(Task task);
}
