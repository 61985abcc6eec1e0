/*
 * Waits for the backup agent pods in a cluster's protection namespace to become ready, then sets
 * up backup storage and an optional backup schedule as one tracked task. The namespace comes from
 * the cluster's ClusterProtectionInfo record, and the same record is reloaded and saved whenever
 * its protection status or messages change. The main loop calls monitorVeleroPodsStatus once per
 * watch period until it reports ready or the total query budget runs out. Only after readiness
 * does it create the storage location and then the schedule, failing the task and stopping at the
 * first step that fails.
 */
package com.vmware.voss.resource.k8s.service.impl.task;

import com.google.common.base.Stopwatch;
import com.vmware.voss.data.model.ClusterProtectionInfo;
import com.vmware.voss.error.ErrorCategory;
import com.vmware.voss.error.VossException;
import com.vmware.voss.handler.impl.action.AbstractVCDTaskAction;
import com.vmware.voss.i18n.MessageBundle;
import com.vmware.voss.k8s.data.model.error.BackAgentStartException;
import com.vmware.voss.k8s.data.model.error.PodStatusException;
import com.vmware.voss.k8s.data.repository.ClusterProtectionInfoRepository;
import com.vmware.voss.k8s.utils.ClusterUtils;
import com.vmware.voss.model.Task;
import com.vmware.voss.model.TenantUser;
import com.vmware.voss.model.k8s.Cluster;
import com.vmware.voss.model.k8s.ProtectionStatus;
import com.vmware.voss.model.k8s.ProtectionStatusEvent;
import com.vmware.voss.model.k8s.Schedule;
import com.vmware.voss.service.ClusterService;
import com.vmware.voss.service.TaskService;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QueryBackupAgentStatusAction extends AbstractVCDTaskAction<String> {

   private static final Logger logger = LoggerFactory.getLogger(QueryBackupAgentStatusAction.class);

   private Cluster cluster;
   private Schedule schedule;

   /**
    * Both values are in seconds: queryTimeout is the total polling budget and watchTimeout is the
    * length of one monitoring round, also used as the minimum time charged per round.
    */
   private int queryTimeout;
   private int watchTimeout;
   private ClusterService clusterService;

   private ClusterProtectionInfoRepository clusterProtectionInfoRepository;

   public QueryBackupAgentStatusAction(Cluster cluster, Schedule schedule, int queryTimeout, int watchTimeout,
                                       ClusterService clusterService,
                                       ClusterProtectionInfoRepository clusterProtectionInfoRepository,
                                       TaskService taskService, Task task, TenantUser tenantUser) {
      // The tenant id is read from tenantUser, so tenantUser and its tenant must be non-null or
      // construction throws.
      super(taskService, tenantUser.getTenant().getId(), task);
      this.cluster = cluster;
      this.schedule = schedule;

      this.queryTimeout = queryTimeout;
      this.watchTimeout = watchTimeout;
      this.clusterService = clusterService;
      this.clusterProtectionInfoRepository = clusterProtectionInfoRepository;
   }

   @Override
   protected List<String> run(int from, int to) {
      // This lookup sits outside the try, so a missing protection record throws to the caller
      // instead of reaching failTask.
      final String namespace = clusterProtectionInfoRepository.findByClusterId(cluster.getId())
                                                              .orElseThrow(() -> new VossException(
                                                                 "ERROR_PROTECTION_NOT_ENABLED",
                                                                 ErrorCategory.INTERNAL_ERROR, cluster.getId()))
                                                              .getNamespace();
      try {
         // Counts seconds of the query budget used so far; it is compared against queryTimeout,
         // not the stopwatch.
         int timer = 0;
         Stopwatch sw = Stopwatch.createStarted();
         while (timer < queryTimeout) {
            if (logger.isDebugEnabled()) {
               logger.debug("Query backup agent status for cluster {}. Current timer is {}",
                            cluster.getId(), timer);
            }
            // Resetting and restarting on each pass makes elapsed cover only the current round.
            sw.reset();
            sw.start();
            try {
               // A true result records ENABLE_SUCCESS and completes the task progress, then leaves
               // the loop; false falls through to the wait below.
               if (clusterService.monitorVeleroPodsStatus(cluster, namespace, watchTimeout)) {
                  if (logger.isDebugEnabled()) {
                     logger.debug("Backup agent is ready for cluster {}", cluster.getId());
                  }
                  updateClusterProtectionInfo(ProtectionStatusEvent.ENABLE_SUCCESS);
                  completeTaskProgress();
                  break;
               }
            } catch (PodStatusException pe) {
               // A terminated container with a non-zero exit code fails the task at once, with the
               // pod name, reason and message saved first; an exit code of 0 keeps polling.
               if (pe.getStatus().getTerminated() != null) {
                  Integer exitCode = pe.getStatus().getTerminated().getExitCode();
                  String reason =  pe.getStatus().getTerminated().getReason();
                  if (exitCode != 0) {
                     updateClusterProtectionMessage(
                             pe.getName(),
                             reason,
                             pe.getStatus().getTerminated().getMessage());
                     updateClusterProtectionInfo(ProtectionStatusEvent.ENABLE_FAILURE);
                     failTask(new BackAgentStartException(
                        MessageBundle.INSTANCE.get("ERROR_BACKUP_AGENT_START_FAILED", cluster.getName(), queryTimeout)));
                     return Collections.emptyList();
                  }
               } else if (pe.getStatus().getWaiting() != null) {
                  String reason = pe.getStatus().getWaiting().getReason();
                  // Only an ErrImagePull wait is recorded, and polling continues, so each such
                  // round adds another message; other waiting reasons are ignored.
                  if (StringUtils.compareIgnoreCase("ErrImagePull", reason) == 0) {
                     updateClusterProtectionMessage(
                             pe.getName(),
                             reason,
                             pe.getStatus().getWaiting().getMessage());
                  }
               }
            }
            if (logger.isDebugEnabled()) {
               logger.debug("Backup agent is not ready for cluster {}", cluster.getId());
            }
            // Pads the round up to a full watch period. For example, with watchTimeout 30 and a
            // call that returned after 12 seconds, it sleeps 18 seconds and timer grows by 30. A
            // call that took 45 seconds gets no sleep and timer grows by 45.
            long elapsed = sw.elapsed(TimeUnit.SECONDS);
            if (elapsed < watchTimeout) {
               // if no watching result returned, this may be the final pod terminated or timeout from the api level
               if (logger.isDebugEnabled()) {
                  logger.debug("Waiting {} seconds to continue.", watchTimeout - elapsed);
               }
               TimeUnit.SECONDS.sleep(watchTimeout - elapsed);
            }
            // advance by at least one watch period
            timer += Math.max(watchTimeout, elapsed);
            // Progress advances once per unready round.
            incrementTaskProgress(true);
         }
         // A break leaves timer below queryTimeout because the loop condition still held, so this
         // only runs when the budget ran out. If queryTimeout is zero or negative, the loop never
         // runs and the task fails here at once.
         if (timer >= queryTimeout) {
            if (logger.isDebugEnabled()) {
               logger.debug("Backup agent is not ready for cluster {}", cluster.getId());
            }
            updateClusterProtectionInfo(ProtectionStatusEvent.ENABLE_FAILURE);
            failTask(new BackAgentStartException(
               MessageBundle.INSTANCE.get("ERROR_BACKUP_AGENT_START_FAILED", cluster.getName(), queryTimeout)));
            return Collections.emptyList();
         }
         try {
            logger.debug("Ready to create backup location for cluster {}", cluster.getId());
            // Runs only after the agent is ready. A failure here records ENABLE_FAILURE even
            // though ENABLE_SUCCESS was already saved.
            clusterService.createOrReplaceBackupStorageLocation(cluster);
            logger.debug("Finish creating backup location for cluster {}", cluster.getId());
         } catch (Exception e) {
            updateClusterProtectionInfo(ProtectionStatusEvent.ENABLE_FAILURE);
            failTask(new BackAgentStartException(
                    MessageBundle.INSTANCE.get("ERROR_CREATE_BACKUP_LOCATION", cluster.getName())));
            return Collections.emptyList();
         }
         // The schedule is optional and is skipped when either it or its spec is null. An
         // exception from it reaches the outer catch, which fails the task but leaves the
         // protection status unchanged.
         if (schedule != null && schedule.getSpec() != null) {
            if (logger.isDebugEnabled()) {
               logger.debug("Ready to create schedule for cluster {}", cluster.getId());
            }
            clusterService.createClusterScheduleBackup(cluster, schedule);
            if (logger.isDebugEnabled()) {
               logger.debug("Finish creating schedule for cluster {}", cluster.getId());
            }
         }
      } catch (Exception e) {
         // Also catches anything from the sleep and from the status updates. It logs with the
         // namespace and fails the task with the original exception.
         logger.warn(String.format("Failed to query pods status in namespace %s", namespace), e);
         failTask(e);
      }
      // The list is always empty; the outcome is carried by the task state and the saved
      // protection info.
      return Collections.emptyList();
   }

   /**
    * Reloads the record on each call, so changes saved by earlier message updates are kept.
    * ClusterUtils applies the event to the status. If the status ends up UNPROTECTED, the
    * start-failure message is appended; if it ends up PROTECTING, all stored messages are cleared.
    * saveAndFlush writes the change immediately.
    */
   private void updateClusterProtectionInfo(ProtectionStatusEvent event) {
      ClusterProtectionInfo clusterProtectionInfo = clusterProtectionInfoRepository.findByClusterId(cluster.getId())
                                                                                   .orElseThrow(() -> new VossException(
                                                                                      "ERROR_PROTECTION_NOT_ENABLED",
                                                                                      ErrorCategory.INTERNAL_ERROR,
                                                                                      cluster.getId()));
      ClusterUtils.updateProtectionStatus(cluster, clusterProtectionInfo, event);
      if (clusterProtectionInfo.getProtectionStatus() == ProtectionStatus.UNPROTECTED) {
         clusterProtectionInfo.getMessages().add(
            MessageBundle.INSTANCE.get("ERROR_BACKUP_AGENT_START_FAILED", cluster.getName(), queryTimeout));
      } else if (clusterProtectionInfo.getProtectionStatus() == ProtectionStatus.PROTECTING) {
         clusterProtectionInfo.getMessages().clear();
      }
      clusterProtectionInfoRepository.saveAndFlush(clusterProtectionInfo);
   }

   private void updateClusterProtectionMessage(String podName, String reason, String message) {
      ClusterProtectionInfo clusterProtectionInfo = clusterProtectionInfoRepository.findByClusterId(cluster.getId())
              .orElseThrow(() -> new VossException(
                      "ERROR_PROTECTION_NOT_ENABLED",
                      ErrorCategory.INTERNAL_ERROR,
                      cluster.getId()));

      // Messages are stored as reason, pod name and detail joined as "reason-pod:message".
      clusterProtectionInfo.getMessages().add(String.format("%s-%s:%s", reason, podName, message));
      clusterProtectionInfoRepository.saveAndFlush(clusterProtectionInfo);
   }
}
