/*
 * Tracks long-running operations as task records in the local repository and, when a task has a
 * vCloud counterpart, mirrors its status, progress, details and end time to the vCloud task
 * through VCloudService. Creation fills defaults, optionally creates the vCloud task first and
 * stores its id on the local record. Updates, failures and cancellations change the vCloud task
 * only while it is not yet stopped, then persist the local record. Failing or cancelling also
 * interrupts a thread whose name equals the task id. Listing applies schema validation, a default
 * sort and tenant or owner scoping by the caller's role unless forced.
 */
package com.vmware.voss.service.impl;

import com.google.common.base.Strings;
import com.vmware.voss.client.model.vcloud.ErrorType;
import com.vmware.voss.client.model.vcloud.IdHelper;
import com.vmware.voss.client.model.vcloud.ReferenceType;
import com.vmware.voss.client.model.vcloud.TaskType;
import com.vmware.voss.client.model.vcloud.VCDTaskStatus;
import com.vmware.voss.converter.TaskConverter;
import com.vmware.voss.data.model.TaskInfo;
import com.vmware.voss.data.query.QuerySpecBuilder;
import com.vmware.voss.data.query.SpecHelper;
import com.vmware.voss.data.repository.TaskInfoRepository;
import com.vmware.voss.data.util.DataServiceUtils;
import com.vmware.voss.data.util.FilterUtils;
import com.vmware.voss.data.util.JsonConverter;
import com.vmware.voss.handler.impl.task.TaskHelper;
import com.vmware.voss.i18n.MessageBundle;
import com.vmware.voss.model.Page;
import com.vmware.voss.model.Task;
import com.vmware.voss.model.TenantUser;
import com.vmware.voss.model.internal.StorageUserCredential;
import com.vmware.voss.model.internal.TaskUser;
import com.vmware.voss.service.SchemaService;
import com.vmware.voss.service.ServiceBase;
import com.vmware.voss.service.TaskService;
import com.vmware.voss.service.VCloudService;
import com.vmware.voss.util.DateTimeHelper;
import com.vmware.voss.util.UserHelper;

import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;

@Service
public class TaskServiceImpl extends ServiceBase implements TaskService {

   /**
    * Sort applied by listTasks when the caller passes a null or empty order, so newest tasks come
    * first.
    */
   private static final String DEFAULT_ORDER = "startDate DESC";
   /**
    * Service namespace stamped on every vCloud task built by fromOSSTask.
    */
   private static final String VCD_TASK_NAMESPACE = "com.vmware.vcdext.ose";

   @Autowired
   SchemaService schemaService;

   @Autowired
   TaskInfoRepository taskInfoRepository;

   @Autowired
   VCloudService vCloudService;

   @Override
   public Page<com.vmware.voss.model.Task> listTasks(
         String order, Long offset, Long limit, boolean force,
         String filter, String... otherFilter) {
      // Filter and order are checked against the "task" schema before any query is built from
      // them.
      schemaService.validate("task", filter, order);
      Pageable pageRequest = DataServiceUtils.getPageRequest(Strings.isNullOrEmpty(order) ? DEFAULT_ORDER : order, offset, limit);
      QuerySpecBuilder querySpecBuilder = new QuerySpecBuilder(
            FilterUtils.getFilterSpec(filter, otherFilter));
      Specification querySpec;
      // With force set, only the caller's filters apply and no tenant or owner restriction is
      // added.
      if (force) {
         querySpec = querySpecBuilder.build();
      } else {
         // An authenticated role is limited to the current tenant's tasks, and a TENANT_USER is
         // further limited to tasks whose owner is their own username.
         TenantUser.Role role = getCurrentUserRole();
         querySpec = querySpecBuilder
               .andIf(UserHelper.isAuthenticatedUser(role))
               .then(SpecHelper.tenantEquals(getCurrentTenantId()))
               .andIf(TenantUser.Role.TENANT_USER == role)
                  .then(SpecHelper.ownerEquals(getCurrentUser().getUsername()))
               .build();
      }
      // Fully qualified because the service returns its own Page model while the repository
      // returns Spring Data's Page.
      com.vmware.voss.model.Page<com.vmware.voss.model.Task> taskPage = new com.vmware.voss.model.Page<>();
      taskPage.setLimit(limit);
      taskPage.setOffset(offset);
      org.springframework.data.domain.Page<TaskInfo> taskInfoPage = taskInfoRepository.findAll(querySpec, pageRequest);
      // Entities on the current page are converted one by one and the total comes from the
      // repository count, so total can exceed the item count.
      taskPage.setItems(taskInfoPage.map(TaskConverter::fromPO).getContent());
      taskPage.setTotal(taskInfoPage.getTotalElements());

      return taskPage;
   }

   @Override
   public com.vmware.voss.model.Task getTask(String taskId) {
      if (StringUtils.isBlank(taskId)) {
         return null;
      }
      return TaskConverter.fromPO(taskInfoRepository.getOne(taskId));
   }

   /**
    * A blank tenant id yields null rather than an empty list, so callers must check for null.
    */
   public List<TaskInfo> getSyncingTask(String tenantId, String resourceKey, String resourceType) {
      if (StringUtils.isBlank(tenantId)) {
         return null;
      }
      return taskInfoRepository.summarizeForSyncingTask(
            tenantId, resourceKey, resourceType);
   }

   @Override
   public com.vmware.voss.model.Task createTask(com.vmware.voss.model.Task task, StorageUserCredential credential) {
      // The tenant comes from the current user unless there is none or it is posing as another
      // user, in which case the credential's tenant is used; user id and name fall back to the
      // credential only when there is no current user.
      final String tenantId = getCurrentUser() != null && !getCurrentUser().isPoseAsUser() ?
            getCurrentUser().getLocalTenantId() : credential.getTenantId();
      final String userId = getCurrentUser() != null ? getCurrentUser().getLocalUserId() : credential.getUserId();
      final String username = getCurrentUser() != null ? getCurrentUser().getLocalUsername() : credential.getUsername();
      return createTask(task, new TaskUser(userId, username, tenantId), true);
   }

   @Override
   public com.vmware.voss.model.Task createTask(com.vmware.voss.model.Task task, TaskUser taskUser) {
      return createTask(task, taskUser, true);
   }

   @Override
   public com.vmware.voss.model.Task createTask(com.vmware.voss.model.Task task, TaskUser taskUser, boolean syncToVcd) {
      // A fresh UUID is always assigned, replacing any id the caller set.
      task.setId(UUID.randomUUID().toString());
      if (task.getStartDate() == null) {
         task.setStartDate(new Date());
      }
      // Tenant, owner and status are filled from the task user or NOT_STARTED only when the caller
      // left them unset.
      if (task.getTenant() == null) {
         task.setTenant(taskUser.getTenantId());
      }
      if (Strings.isNullOrEmpty(task.getOwner())) {
         task.setOwner(taskUser.getUserName());
      }
      if (task.getStatus() == null) {
         task.setStatus(Task.TaskStatus.NOT_STARTED);
      }
      // The vCloud task is created before the local save so its id, taken from the returned URN,
      // is stored with the record; if that call throws, nothing is saved locally.
      if (syncToVcd) {
         TaskType vcdTask = vCloudService.createTask(fromOSSTask(task, taskUser), taskUser.getTenantId());
         task.setVcdId(IdHelper.getIdFromUrn(vcdTask.getId()));
      }
      TaskInfo result = taskInfoRepository.save(TaskConverter.toPO(task));

      return TaskConverter.fromPO(result);
   }

   @Override
   public com.vmware.voss.model.Task updateTask(com.vmware.voss.model.Task task) {
      return updateTask(task, false, true);
   }

   @Override
   public com.vmware.voss.model.Task updateTask(com.vmware.voss.model.Task task, boolean approaching, boolean isSaveDB) {
      // Tasks without a vCloud id skip the remote update entirely; a remote task already in a
      // stopped state is left untouched.
      if (StringUtils.isNotBlank(task.getVcdId())) {
         TaskType t = vCloudService.getTaskById(task.getVcdId());
         if (!stoppedTask(t)) {
            t.setProgress(computeProgress(task, approaching));
            t.setStatus(VCDTaskStatus.convert(task.getStatus()));
            t.setDetails(task.getReason());
            if (task.getEndDate() != null) {
               t.setEndTime(DateTimeHelper.formatByISO8601(task.getEndDate()));
            }
            vCloudService.updateTask(t);
         }
      }
      // With isSaveDB false the caller's task object is returned as is and nothing is written
      // locally.
      if (!isSaveDB) {
         return task;
      }
      TaskInfo result = taskInfoRepository.save(
            TaskConverter.toPO(task));
      return TaskConverter.fromPO(result);
   }

   /**
    * Example: approaching false returns the stored progress, such as 40; approaching true with
    * status COMPLETED returns 100; any other status with approaching true is delegated to
    * TaskHelper.getVirtualProgress.
    */
   private int computeProgress(com.vmware.voss.model.Task task, boolean approaching) {
      if (!approaching) {
         return task.getProgress();
      } else if (Task.TaskStatus.COMPLETED == task.getStatus()) {
         return 100;
      }
      return TaskHelper.getVirtualProgress(task.getProgress(), approaching);
   }

   /**
    * Returns the task with the newest start date among all tasks for the resource key and tenant,
    * or null when there are none; status is not considered.
    */
   public com.vmware.voss.model.Task getLatestActiveTask(String resourceKey, String tenant) {
      List<TaskInfo> taskInfos = taskInfoRepository.findAllByResourceKeyAndTenantId(resourceKey, tenant);
      if (CollectionUtils.isEmpty(taskInfos)) {
         return null;
      }
      return taskInfos.stream()
            .map(TaskConverter::fromPO)
            .sorted(Comparator.comparing(com.vmware.voss.model.Task::getStartDate).reversed())
            .collect(Collectors.toList())
            .get(0);
   }

   @Override
   public com.vmware.voss.model.Task failTask(String taskId, String reason) {
      // The vCloud task gets FAILED status, progress 100 and an error with major code 500 and
      // minor code INTERNAL_SERVER_ERROR; the error message falls back to the localized
      // UNKNOWN_ERROR text when the reason is null or empty.
      TaskInfo task = taskInfoRepository.getOne(taskId);
      if (task.getVcdId() != null) {
         TaskType t = vCloudService.getTaskById(task.getVcdId());
         if (!stoppedTask(t)) {
            t.setStatus(VCDTaskStatus.convert(Task.TaskStatus.FAILED));
            t.setProgress(100);
            t.setDetails(reason);
            ErrorType error = new ErrorType();
            error.setMajorErrorCode(500);
            error.setMinorErrorCode(HttpStatus.INTERNAL_SERVER_ERROR.name());
            error.setMessage(Strings.isNullOrEmpty(reason) ? MessageBundle.INSTANCE.get("UNKNOWN_ERROR") : reason);
            t.setError(error);
            vCloudService.updateTask(t);
         }
      }
      // Every live thread is scanned and only the first one named exactly after the task id is
      // interrupted, which signals work running under that name to stop.
      for (Thread t : Thread.getAllStackTraces().keySet()) {
         if (t.getName().equals(taskId)) {
            t.interrupt();
            break;
         }
      }
      // Stored progress is set to 100, as on the vCloud task.
      task.setProgress(100);
      task.setEndDate(new Date());
      task.setReason(reason);
      task.setStatus(Task.TaskStatus.FAILED);
      // saveAndFlush writes the failure to the database immediately rather than at transaction
      // end.
      task = taskInfoRepository.saveAndFlush(task);
      return TaskConverter.fromPO(task);
   }

   /**
    * Unlike failTask, cancelling leaves progress, end date and reason unchanged and sets no error
    * on the vCloud task.
    */
   @Override
   public com.vmware.voss.model.Task cancelTask(String taskId) {
      TaskInfo task = taskInfoRepository.getOne(taskId);
      if (task.getVcdId() != null) {
         TaskType t = vCloudService.getTaskById(task.getVcdId());
         if (!stoppedTask(t)) {
            t.setStatus(VCDTaskStatus.convert(Task.TaskStatus.CANCELLED));
            t.setDetails(MessageBundle.INSTANCE.get("TASK_CANCELLED_BY_USER"));
            vCloudService.updateTask(t);
         }
      }
      for (Thread t : Thread.getAllStackTraces().keySet()) {
         if (t.getName().equals(taskId)) {
            t.interrupt();
            break;
         }
      }
      task.setStatus(Task.TaskStatus.CANCELLED);
      task = taskInfoRepository.save(task);
      return TaskConverter.fromPO(task);
   }

   @Override
   public void deleteTask(String taskId) {
      // A blank or unknown id is a silent no-op instead of a repository error.
      if (StringUtils.isBlank(taskId)) {
         return;
      }
      if (!taskInfoRepository.existsById(taskId)) {
         return;
      }
      taskInfoRepository.deleteById(taskId);
   }

   /**
    * Returns false without touching the database when the task is null or has no end date;
    * otherwise the metadata map is serialized to a string and the conditional repository update is
    * passed the id, metadata, the current time and the end date, and true means at least one row
    * changed.
    */
   public boolean compareAndSaveTaskMetadata(com.vmware.voss.model.Task task) {
      if (task == null || task.getEndDate() == null) {
         return false;
      }

      JsonConverter converter = new JsonConverter.StringMapConverter();
      String metadata = converter.convertToDatabaseColumn(task.getMetadata());
      return taskInfoRepository.compareAndUpdateMetadata(
            task.getId(),
            metadata,
            new Date(),
            task.getEndDate()) != 0;
   }

   /**
    * Operation name and name both carry the resource type, and one reference built from the tenant
    * id serves as both owner and organization; hrefs are formed from the configured vCloud
    * endpoint.
    */
   private TaskType fromOSSTask(com.vmware.voss.model.Task task, TaskUser taskUser) {
      TaskType t = new TaskType();
      t.setOperation(task.getDescription());
      t.setOperationName(task.getResourceType());
      t.setName(task.getResourceType());
      t.setServiceNamespace(VCD_TASK_NAMESPACE);
      t.setStatus(VCDTaskStatus.convert(task.getStatus()));
      t.setProgress(task.getProgress());
      t.setDetails(task.getReason());
      t.setStartTime(DateTimeHelper.formatByISO8601(task.getStartDate()));
      ReferenceType owner = new ReferenceType();
      owner.href = super.appEnv.getVcdEndpoint() + "/api/admin/org/" + taskUser.getTenantId();
      owner.name = taskUser.getTenantId();
      owner.type = "application/vnd.vmware.admin.organization+xml";
      t.setOwner(owner);
      t.setOrganization(owner);
      ReferenceType user = new ReferenceType();
      user.href = super.appEnv.getVcdEndpoint() + "/api/admin/user/" + taskUser.getUserId();
      user.name = taskUser.getUserName();
      user.type = "application/vnd.vmware.admin.user+xml";
      t.setUser(user);
      return t;
   }

   /**
    * Only success (compared ignoring case) and the failed statuses of VCDTaskStatus.failed (error,
    * aborted) count as stopped. Any other status, including null, counts as still running.
    */
   private boolean stoppedTask(TaskType t) {
      return "success".equalsIgnoreCase(t.getStatus()) || VCDTaskStatus.failed(t.getStatus());
   }

}
