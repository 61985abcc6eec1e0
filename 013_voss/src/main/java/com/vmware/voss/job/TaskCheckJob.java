/*
 * Finds the locally stored tasks that are still HANGING or RUNNING and brings each one in line
 * with its vCD tasks on every scheduled run. Tasks whose resource type starts with INIT_ACCOUNT
 * are skipped. Every other task goes through three checks in a fixed order: timeout, then the
 * associated vCD task, then its own vCD task. The associated task can fail the local task, resume
 * it or advance its progress. Resuming re-reads the stored row and only proceeds if it is still
 * HANGING; it flips the row to RUNNING and runs a capture or restore action synchronously before
 * marking the task COMPLETED.
 */
package com.vmware.voss.job;

import static com.vmware.voss.handler.impl.task.TaskMetaBox.getCaptureRequest;
import static com.vmware.voss.handler.impl.task.TaskMetaBox.getPrincipal;
import static com.vmware.voss.handler.impl.task.TaskMetaBox.getRestoreRequest;
import static com.vmware.voss.handler.impl.task.TaskMetaBox.getStorageToken;
import static com.vmware.voss.handler.impl.task.TaskMetaBox.getVcdToken;
import static com.vmware.voss.service.sync.SyncTasks.run;

import com.google.common.base.Strings;
import com.vmware.voss.AppEnv;
import com.vmware.voss.client.model.vcloud.TaskType;
import com.vmware.voss.client.model.vcloud.VCDTaskStatus;
import com.vmware.voss.config.impl.PlatformContextExecutionManagerImpl;
import com.vmware.voss.converter.TaskConverter;
import com.vmware.voss.data.model.TaskInfo;
import com.vmware.voss.data.repository.TaskInfoRepository;
import com.vmware.voss.error.RestClientException;
import com.vmware.voss.i18n.MessageBundle;
import com.vmware.voss.model.AuthContext;
import com.vmware.voss.model.Task;
import com.vmware.voss.model.Task.TaskStatus;
import com.vmware.voss.model.TenantUser;
import com.vmware.voss.model.VAppCaptureRequest;
import com.vmware.voss.model.VAppRestoreRequest;
import com.vmware.voss.model.internal.StorageUserCredential;
import com.vmware.voss.service.TaskService;
import com.vmware.voss.service.VCloudService;
import com.vmware.voss.service.VCloudVappService;
import com.vmware.voss.service.impl.task.CaptureVAppAction;
import com.vmware.voss.service.impl.task.RestoreVAppAction;
import com.vmware.voss.service.impl.task.VCloudTaskBuilder;
import com.vmware.voss.service.sync.SyncTasks;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.quartz.DisallowConcurrentExecution;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.PersistJobDataAfterExecution;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;

@PersistJobDataAfterExecution
@DisallowConcurrentExecution
@Component
public class TaskCheckJob extends AbstractJob {

   private static final Logger logger = LoggerFactory.getLogger(TaskCheckJob.class);
   /**
    * Ceiling below which progressReport keeps adding 5 per run. From 0, ten runs reach 50, and no
    * further ticks are applied after that.
    */
   private static final int TASK_PROGRESS_TICK_LIMIT = 50;
   @Autowired
   TaskInfoRepository taskInfoRepository;
   @Autowired
   TaskService taskService;
   @Autowired
   VCloudService vCloudService;
   @Autowired
   VCloudVappService vCloudVappService;
   @Autowired
   AppEnv env;
   @Autowired
   private ApplicationContext context;
   @Autowired
   PlatformContextExecutionManagerImpl platformContextExecutionManager;

   protected void executeJob(JobExecutionContext context) throws JobExecutionException {

      // The whole pass runs inside the platform context so that the repository and vCloud calls
      // below act on behalf of the platform.
      platformContextExecutionManager.executeInPlatformContext(() -> {
         logger.debug("Start check tasks.");
         TaskStatus[] array = {TaskStatus.HANGING, TaskStatus.RUNNING};
         final List<TaskInfo> taskList = taskInfoRepository
               .findAllByStatusIn(Arrays.asList(array));
         // Each check works on the TaskInfo loaded once at the start of this pass; the object is
         // not re-read between checks.
         for (TaskInfo t : taskList) {
            // INIT_ACCOUNT tasks get none of the checks below, so they are never timed out or
            // synced with vCD here.
            if (checkQuartzJob(t)) {
               continue;
            }
            checkExpiration(t);
            checkAssociatedVcdTask(t);
            checkSelfVcdTask(t);
         }
         logger.debug("End check tasks.");

      });

   }

   /**
    * Check whether the task belongs to a quartz job
    */
   private boolean checkQuartzJob(TaskInfo t) {
      String resourceType = t.getResourceType();
      // Blank or null resource types return false, so those tasks take the normal checking path.
      return StringUtils.isNotBlank(resourceType) && resourceType.startsWith("INIT_ACCOUNT");
   }

   /**
    * Fail the task if it has expired
    */
   private void checkExpiration(TaskInfo t) {
      // A task with no start date never counts as expired; see expired().
      if (expired(t)) {
         logger.debug("Task {} is expired and to be removed.", t.getId());
         taskService.failTask(t.getId(), MessageBundle.INSTANCE.get("ERROR_TASK_TIMED_OUT", t.getId()));
      }
   }

   /**
    * Check task cancellation and failure through its own vCD task
    */
   private void checkSelfVcdTask(TaskInfo t) {
      // Tasks without their own vCD id are left unchanged by this check.
      if (!Strings.isNullOrEmpty(t.getVcdId())) {
         try {
            TaskType taskType = vCloudService.getTaskById(t.getVcdId());
            // Cancellation needs both the cancel flag and a vCD status of running. A task that is
            // cancel-requested but already finished is instead checked for failure in the next
            // branch.
            if (taskType.isCancelRequested() && taskRunning(taskType)) {
               logger.debug("Cancelling task {} as as its associated vCD task {} has been requested cancellation.",
                     t.getId(), taskType.getId());
               taskService.cancelTask(t.getId());
            } else if (taskFailed(taskType)) {
               logger.debug("Failing task {} as its associated vCD task {} has failed.", t.getId(),
                     taskType.getId());
               taskService.failTask(t.getId(), taskType.getDetails());
            }
         } catch (RestClientException e) {
            logger.warn("Failed to get vCD task " + t.getVcdId(), e);
            // When its own vCD task cannot be fetched, the local task is failed with the error
            // message, so its status stays visible to clients. failTask is not used, as it fetches
            // the same vCD task again.
            t.setStatus(TaskStatus.FAILED);
            t.setProgress(100);
            t.setEndDate(new Date());
            t.setReason(e.getMessage());
            taskInfoRepository.save(t);
         }
      }
   }

   /**
    * Fail, resume or report progress of the task according to its associated vCD task
    */
   private void checkAssociatedVcdTask(TaskInfo t) {
      if (!Strings.isNullOrEmpty(t.getVcdAssociationId())) {
         // Unlike checkSelfVcdTask, there is no catch here, so a client error propagates out of
         // this call.
         TaskType taskType = vCloudService.getTaskById(t.getVcdAssociationId());
         // Failure of the associated vCD task wins over everything else and fails the local task
         // whatever its local status.
         if (taskFailed(taskType)) {
            logger.debug("Failing task {} as its associated vCD task {} has failed.", t.getId(),
                  taskType.getId());
            taskService.failTask(t.getId(), taskType.getDetails());
         } else if (TaskStatus.HANGING.equals(t.getStatus()) && taskSucc(taskType)) {
            logger.debug("Resuming task {} as its associated vCD task {} is done.", t.getId(), taskType.getId());
            resume(t);
         } else if (taskRunning(taskType)) {
            logger.debug("Reporting progress for task {} as it is running", t.getId());
            progressReport(t);
         }
      }
   }

   /**
    * Update task progress
    */
   private void progressReport(TaskInfo t) {
      Task task = TaskConverter.fromPO(t);
      // Progress is read through the converted Task, incremented and written back via taskService.
      // For example, 45 becomes 50, and 50 stays 50.
      if (task.getProgress() < TASK_PROGRESS_TICK_LIMIT) {
         task.setProgress(task.getProgress() + 5);
         taskService.updateTask(task);
      }
   }

   /**
    * Resume a hanging capture, export or delete vApp task
    */
   private void resume(TaskInfo t) {
      Task task = TaskConverter.fromPO(t);
      final String taskResourceType = task.getResourceType();

      try {
         // capture_vapp and export_vapp share one path. initUploadTask picks export or capture
         // from the request's isToExport flag.
         if (Arrays.asList("capture_vapp", "export_vapp").contains(taskResourceType)) {
            final AuthContext token = getVcdToken(task);
            final StorageUserCredential credential = getStorageToken(task);
            final VAppCaptureRequest req = getCaptureRequest(task);
            final TenantUser principal = getPrincipal(task);

            // The row is reloaded so that the HANGING check sees the stored state rather than the
            // copy loaded at the start of the pass. Without it, a task changed in the meantime
            // could be resumed.
            t = taskInfoRepository.getOne(t.getId());
            if (TaskStatus.HANGING == t.getStatus()) {
               // Saving RUNNING before the action starts means a later pass no longer sees
               // HANGING, so it will not resume the same task again.
               t.setStatus(TaskStatus.RUNNING);
               taskInfoRepository.save(t);
               initUploadTask(token, credential, req, principal);
               // The action runs synchronously, so reaching this line means it has returned. The
               // original task is then closed as COMPLETED at 100%.
               task.setProgress(100);
               task.setStatus(TaskStatus.COMPLETED);
               taskService.updateTask(task);
            }
         } else if ("delete_vapp".equals(taskResourceType)) {
            t = taskInfoRepository.getOne(t.getId());
            if (TaskStatus.HANGING == t.getStatus()) {
               final AuthContext token = getVcdToken(task);
               final StorageUserCredential credential = getStorageToken(task);
               final VAppRestoreRequest req = getRestoreRequest(task);
               final TenantUser principal = getPrincipal(task);
               t.setStatus(TaskStatus.RUNNING);
               taskInfoRepository.save(t);
               initOverwriteTask(token, credential, req, principal);
               task.setProgress(100);
               task.setStatus(TaskStatus.COMPLETED);
               taskService.updateTask(task);
            }
         }
      } catch (Exception e) {
         // Any failure while reading the metadata, changing state or running the action fails the
         // task with the exception message.
         logger.error("Failed to resume task " + task.getId(), e);
         taskService.failTask(task.getId(), e.getMessage());
      }
   }

   private void initUploadTask(AuthContext token, StorageUserCredential credential, VAppCaptureRequest req,
                               TenantUser principal) {
      // A new task record is created for the upload itself, separate from the hanging task being
      // resumed, and is handed to the action to report on.
      Task uploadTask = taskService.createTask(
            req.isToExport() ?
                  new VCloudTaskBuilder().createExportOVATask(req.getStorageVAppName()) :
                  new VCloudTaskBuilder().createCaptureOVATask(req.getStorageVAppName()),
            credential);

      CaptureVAppAction uploadVAppAction = new CaptureVAppAction(
            taskService,
            vCloudVappService,
            credential,
            token,
            req,
            principal,
            uploadTask);
      // SyncTasks.run executes the action in the calling thread, so resume blocks until the upload
      // action returns.
      run(new SyncTasks.SyncTask(uploadVAppAction));
   }

   private void initOverwriteTask(AuthContext token, StorageUserCredential credential, VAppRestoreRequest req,
                                  TenantUser principal) {
      // The delete path creates a restore task and runs a RestoreVAppAction with the stored
      // restore request.
      Task overwriteTask = taskService.createTask(new VCloudTaskBuilder().createRestoreOVATask(req.getStorageVAppName()),
            credential);
      RestoreVAppAction restoreVAppAction = new RestoreVAppAction(
            taskService,
            vCloudVappService,
            credential,
            token,
            req,
            principal,
            overwriteTask);

      run(new SyncTasks.SyncTask(restoreVAppAction));
   }

   private boolean expired(TaskInfo t) {
      // Age is measured in milliseconds from the start date against the configured lifetime. For
      // example, with a lifetime of 3600000, a task started 3600001 ms ago is expired.
      return t.getStartDate() != null && System.currentTimeMillis() - t.getStartDate().getTime() > env
            .getOssTaskLifeTime();
   }

   /**
    * vCD statuses are compared case-insensitively, but for failed: error or aborted, as
    * VCDTaskStatus.failed knows them. Any other status matches none of running, failed or success.
    */
   private boolean taskRunning(TaskType t) {
      return "running".equalsIgnoreCase(t.getStatus());
   }

   private boolean taskFailed(TaskType t) {
      return VCDTaskStatus.failed(t.getStatus());
   }

   private boolean taskSucc(TaskType t) {
      return "success".equalsIgnoreCase(t.getStatus());
   }

}
