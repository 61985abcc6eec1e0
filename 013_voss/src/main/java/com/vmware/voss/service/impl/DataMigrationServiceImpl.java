/*
 * Creates, looks up and updates data-migration tasks stored as TaskInfo rows, one task family per
 * source version, keyed by a resource type of MIGRATE_TASK plus that version. createTask and
 * getTask both find running tasks by filtering on status and sorting by startDate. buildAndStart
 * saves a NOT_STARTED task, then startTask picks the migration action by numeric version and runs
 * it asynchronously. If no action matches, startTask marks the task UNKNOWN. The 2.0 action is one
 * shared bean whose task and version are set just before each run.
 */
package com.vmware.voss.service.impl;

import com.vmware.voss.converter.TaskConverter;
import com.vmware.voss.data.model.TaskInfo;
import com.vmware.voss.data.query.GenericRSQLSpecification;
import com.vmware.voss.data.repository.TaskInfoRepository;
import com.vmware.voss.model.Task;
import com.vmware.voss.model.TenantUser;
import com.vmware.voss.service.DataMigrationService;
import com.vmware.voss.service.VoidAction;
import com.vmware.voss.service.async.AsyncTasks;
import com.vmware.voss.service.impl.action.DataMigrationAction_2_0;

import cz.jirutka.rsql.parser.ast.RSQLOperators;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.stereotype.Service;

/**
 * Create, persist and manage the migration task.
 */
@Service
@Scope("singleton")
public class DataMigrationServiceImpl implements DataMigrationService {
   private static final Logger logger = LoggerFactory.getLogger(DataMigrationServiceImpl.class);
   /**
    * Prefix of every migration resource type; for version "2_0_0-SNAPSHOT" the resource type is
    * "MigrationTask_2_0_0-SNAPSHOT".
    */
   public static final String MIGRATE_TASK = "MigrationTask_";
   /**
    * Attribute names used in the RSQL specifications below.
    */
   public static final String RESOURCE_TYPE = "resourceType";
   public static final String PROGRESS = "progress";
   public static final String STATUS = "status";

   @Autowired
   private TaskInfoRepository taskRepository;

   @Autowired
   DataMigrationAction_2_0 dataMigrationAction_2_0;

   @Override
   public synchronized Task createTask(TenantUser user, String fromVersion, boolean force) {
      // Get the running migration task.
      // If no running task found, create and start a new migration task.
      // If running task found and force flag is true,
      // mark the existing running task as cancelled and
      // try to create and launch a new migration task.
      // If running task found and force flag is false,
      // return the running task.

      TaskInfo task = null;
      // Any task whose status is not COMPLETED, CANCELLED or UNKNOWN counts as running. The newest
      // startDate comes first and only that one is used.
      List<TaskInfo> tasks = getRunningMigrateTask(fromVersion);
      // Synchronized, so two callers cannot both see no running task and each start a migration
      // for the same version.
      if (tasks.size() == 0) {
         task = buildAndStart(user, fromVersion);
      } else {
         task = tasks.get(0);
         // Without force, the existing running task is returned unchanged and nothing new is
         // started.
         if (force) {
            // Progress 100 with an end date lets getLatestMigrateTask find this cancelled task
            // later as a finished one.
            task.setStatus(Task.TaskStatus.CANCELLED);
            task.setProgress(100);
            task.setEndDate(new Date());
            taskRepository.save(task);
            task = buildAndStart(user, fromVersion);
         }
      }

      return TaskConverter.fromPO(task);
   }

   @Override
   public Task getTask(String fromVersion) {
      Task task = null;
      // A running task wins over finished ones; returns null when neither exists.
      List<TaskInfo> taskInfoList = getRunningMigrateTask(fromVersion);
      if (taskInfoList.size() > 0) {
         return TaskConverter.fromPO(taskInfoList.get(0));
      } else {
         // Finished means progress equals 100, and the newest endDate comes first.
         taskInfoList = getLatestMigrateTask(fromVersion);
         if(taskInfoList.size() > 0) {
            return TaskConverter.fromPO(taskInfoList.get(0));
         }
      }
      return task;
   }

   @Override
   public Task updateTask(Task task) {
      // Returns the entity as saved by the repository, converted back, not the caller's object.
      return TaskConverter.fromPO(taskRepository.save(TaskConverter.toPO(task)));
   }

   /**
    * Only versions below 2.1 have an action. Example: "2_0_0-SNAPSHOT" gives 2.0, which is below
    * 2.1, so the 2.0 action runs. "2_1_0" gives 2.1, which has no action, so the task becomes
    * UNKNOWN.
    */
   private TaskInfo startTask(String fromVersion, TaskInfo task) {
      VoidAction action = null;
      if(toDouble(fromVersion) < 2.1) {
         // The action bean is shared, so its task and version are overwritten on each start before
         // the async run.
         dataMigrationAction_2_0.setTask(TaskConverter.fromPO(task));
         dataMigrationAction_2_0.setFromVersion(fromVersion);
         action = dataMigrationAction_2_0;
      }
      if(action != null) {
         AsyncTasks.run(new AsyncTasks.AsyncTask(action));
      } else {
         // An UNKNOWN task is left out of running tasks and keeps progress 0, so getTask will not
         // return it as running or as finished.
         task.setStatus(Task.TaskStatus.UNKNOWN);
         task.setReason("Don't support migrate data from version : " + fromVersion);
         taskRepository.save(task);
         logger.error("Can't find the migration action for this version {}", fromVersion);
      }
      return task;
   }

   /**
    *  Change the string to the double for version compare.
    *  e.g. toDouble("2_0_0-SNAPSHOT") will return 2.0
    *
    * @param version
    * @return  double version
    */
   private double toDouble(String version) {
      // Keeps text before the second underscore and turns underscores into dots: "2_0_0-SNAPSHOT"
      // has underscores at 1 and 3, giving "2_0", then "2.0". With fewer than two underscores
      // indexOf gives -1 and substring throws.
      return Double.parseDouble(version.substring(0, version.indexOf('_',version.indexOf('_') + 1)).replaceAll("_", "."));
   }

   private TaskInfo buildAndStart(TenantUser user, String fromVersion) {
      TaskInfo task = new TaskInfo();
      task.setId(UUID.randomUUID().toString());
      task.setTenantId(user.getTenant().getId());
      task.setOwner(user.getName());
      task.setResourceKey(fromVersion);
      task.setResourceType(buildMigrateResourceType(fromVersion));
      task.setStatus(Task.TaskStatus.NOT_STARTED);
      task.setProgress(0);
      // Saved before startTask so the row exists when the async action runs; startTask may save it
      // again as UNKNOWN.
      taskRepository.save(task);

      startTask(fromVersion, task);
      return task;
   }

   private List<TaskInfo> getLatestMigrateTask(String fromVersion) {
      Specification spec = new GenericRSQLSpecification(RESOURCE_TYPE, RSQLOperators.EQUAL,
            Collections.singletonList(buildMigrateResourceType(fromVersion)));
      spec = spec.and(
          new GenericRSQLSpecification(PROGRESS, RSQLOperators.EQUAL, Collections.singletonList(String.valueOf(100))));
      return taskRepository
          .findAll(spec, Sort.by(Sort.Direction.DESC, "endDate"));
   }
   private List<TaskInfo> getRunningMigrateTask(String fromVersion) {
      Specification spec = new GenericRSQLSpecification(RESOURCE_TYPE, RSQLOperators.EQUAL,
            Collections.singletonList(buildMigrateResourceType(fromVersion)));
      spec = spec.and(
            new GenericRSQLSpecification(STATUS, RSQLOperators.NOT_EQUAL, Collections.singletonList(Task.TaskStatus.COMPLETED.toString())));
      spec = spec.and(
            new GenericRSQLSpecification(STATUS, RSQLOperators.NOT_EQUAL, Collections.singletonList(Task.TaskStatus.CANCELLED.toString())));
      spec = spec.and(
            new GenericRSQLSpecification(STATUS, RSQLOperators.NOT_EQUAL, Collections.singletonList(Task.TaskStatus.UNKNOWN.toString())));
      return taskRepository.findAll(spec, Sort.by(Sort.Direction.DESC, "startDate"));
   }

   private String buildMigrateResourceType(String fromVersion) {
      // fromVersion is used verbatim, so each distinct version string gets its own set of tasks.
      return MIGRATE_TASK + fromVersion;
   }
}
