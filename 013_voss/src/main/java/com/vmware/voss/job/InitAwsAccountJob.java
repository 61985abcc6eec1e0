/*
 * Runs a Quartz job, only on the Amazon platform and never concurrently, that pages through
 * account-initialization tasks and drives each one toward a ready account. executeJob lists pages
 * of NOT_STARTED or RUNNING tasks whose endDate precedes the job's start time. It fails RUNNING
 * tasks that have waited too long and hands each NOT_STARTED task to executeTask on the common
 * pool. executeTask claims the task, checks its retry count, looks up the AWS account, moves a
 * pending-accept timeline to pending-authorize and marks the account ready. Once a task is
 * claimed, a finally block has handleTask record the attempt, and for a COMPLETED task
 * autoEnableTenantByTimeline moves the timeline to READY and enables the tenant. The Task object
 * is the shared state these helpers read and change along this path.
 */
package com.vmware.voss.job;

import static com.vmware.voss.model.AccountState.PENDING_ACCEPT;
import static com.vmware.voss.model.AccountState.READY;
import static com.vmware.voss.model.Task.TaskStatus.COMPLETED;
import static com.vmware.voss.model.Task.TaskStatus.FAILED;
import static com.vmware.voss.model.Task.TaskStatus.NOT_STARTED;
import static com.vmware.voss.model.Task.TaskStatus.RUNNING;

import com.amazonaws.AmazonServiceException;
import com.amazonaws.services.organizations.model.Account;
import com.vmware.voss.PlatformType;
import com.vmware.voss.annotation.ConditionalOnPlatform;
import com.vmware.voss.client.AdminClient;
import com.vmware.voss.data.repository.PlatformUserMappingRepository;
import com.vmware.voss.data.repository.TaskInfoRepository;
import com.vmware.voss.data.util.FilterUtils;
import com.vmware.voss.error.ForbiddenException;
import com.vmware.voss.factory.AccountFlowStrategyFactory;
import com.vmware.voss.factory.BasicAccountFlowStrategy;
import com.vmware.voss.handler.impl.InitAccountHelper;
import com.vmware.voss.i18n.MessageBundle;
import com.vmware.voss.model.AccountAction;
import com.vmware.voss.model.AccountFlow;
import com.vmware.voss.model.AccountState;
import com.vmware.voss.model.Page;
import com.vmware.voss.model.Task;
import com.vmware.voss.model.TenantOnboardTimeline;
import com.vmware.voss.model.internal.StateTransfer;
import com.vmware.voss.service.CredentialService;
import com.vmware.voss.service.OnboardTimelineService;
import com.vmware.voss.service.TaskService;
import com.vmware.voss.service.TenantAliasService;
import com.vmware.voss.service.TenantService;
import com.vmware.voss.util.AmazonUtil;
import com.vmware.voss.util.CommonUtil;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.CompletableFuture;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.quartz.DisallowConcurrentExecution;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.PersistJobDataAfterExecution;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@DisallowConcurrentExecution
@PersistJobDataAfterExecution
@Component
@ConditionalOnPlatform(platforms = {PlatformType.AMAZON}, type = Job.class)
public class InitAwsAccountJob extends AbstractSyncJob {

   private static final Logger logger = LoggerFactory.getLogger(InitAwsAccountJob.class);
   // Sort order that puts the oldest tasks by start date first in each page.
   private static final String START_DATE_ASC = "startDate asc";
   private static final String RESOURCE_TYPE = "resourceType";
   private static final String STATUS = "status";
   private static final String END_DATE = "endDate";
   // Message key that wraps each failure text with the account ID, in handleRunningTasks,
   // getHealthMessage and validateTaskAbortion.
   private static final String FORBIDDEN_DUE_TO_SET_ACCOUNT_READY_ERROR =
         "FORBIDDEN_DUE_TO_SET_ACCOUNT_READY_ERROR";

   @Autowired
   private AdminClient adminClient;
   @Autowired
   private CredentialService credentialService;
   @Autowired
   private TenantAliasService aliasService;
   @Autowired
   private PlatformUserMappingRepository mappingRepository;
   @Autowired
   private TaskInfoRepository taskInfoRepository;
   @Autowired
   private TaskService taskService;
   @Autowired
   private OnboardTimelineService onboardTimelineService;
   @Autowired
   private AccountFlowStrategyFactory strategyFactory;
   @Autowired
   private InitAccountHelper initAccountHelper;
   @Autowired
   private TenantService tenantService;

   @Override
   protected void executeJob(JobExecutionContext context)
         throws JobExecutionException {

      // The flow name selects both the task resource type in listByPage and which retry limit
      // reachRetryTimes applies.
      String flow =
            CommonUtil.getJobFlowFromContext(context, "flow");
      logger.debug("Start initializing accounts, flow = {}!", flow);

      // To avoid being affected by the newly-imported accounts,
      // the date of starting InitAwsAccountJob needs to be recorded
      SimpleDateFormat startTimeFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
      // Formatted in UTC with a literal Z suffix, giving an ISO-8601 string used as the endDate
      // upper bound for every page of this run.
      startTimeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
      String startTime = startTimeFormat.format(new Date());
      // Paging starts at a configured offset, not zero, and grows by the page limit each round.
      long offset = env.getInitAccountJobOffset();

      List<Task> tasks;
      do {
         tasks = listByPage(offset, startTime, flow);
         // An empty or null page ends the loop; the while condition repeats the same check.
         if (CollectionUtils.isEmpty(tasks)) {
            break;
         }
         // Running tasks are checked synchronously on the job thread before any new work starts
         // for this page.
         tasks.stream().filter(task -> task != null && RUNNING == task.getStatus())
               .forEach(this::handleRunningTasks);
         // The futures are neither kept nor joined, so the loop moves to the next page, and
         // executeJob may return, while these tasks are still running.
         tasks.stream().filter(task -> task != null && NOT_STARTED == task.getStatus())
               // CompletableFuture.runAsync(Runnable runnable) uses
               // ForkJoinPool.commonPool() as its thread pool
               .forEach(task -> CompletableFuture.runAsync(() -> executeTask(task, flow)));
         // Example: with offset 0 and limit 50 the job fetches rows 0–49, then 50–99, until a page
         // comes back empty.
         offset += env.getInitAccountJobLimit();
      } while (!CollectionUtils.isEmpty(tasks));

      logger.debug("Complete initializing accounts, flow = {}!", flow);
   }

   // Fails a RUNNING task once the time since its endDate reaches getMaxRunningWaitTime
   // milliseconds; getEndDate must be non-null, and handleTask sets it after every attempt.
   // Example: with a limit of 600000 and an endDate five minutes ago, the elapsed 300000 is under
   // the limit, so the task is left alone.
   private void handleRunningTasks(Task task) {
      if (Duration.between(task.getEndDate().toInstant(), new Date().toInstant())
            .toMillis() < env.getMaxRunningWaitTime()) {
         return;
      }

      String healthMsg = MessageBundle.INSTANCE.get(FORBIDDEN_DUE_TO_SET_ACCOUNT_READY_ERROR,
            task.getResourceKey(), MessageBundle.INSTANCE.get("ERROR_RUNNING_TIMEOUT"));
      logger.debug(healthMsg);
      taskService.failTask(task.getId(), healthMsg);
   }

   // Runs one task inside the platform context. When the claim check fails, the return happens
   // before the try, so the finally block is skipped and the task is left untouched.
   private void executeTask(Task task, String flow) {
      platformContextExecutionManager.executeInPlatformContext(() -> {
         // before executing, we have to check task status and set it to RUNNING (to prevent repetitive job)
         if (!InitAccountHelper.compareAndUpdateToRunning(task, taskInfoRepository)) {
            return;
         }
         String tenantId = task.getTenant();
         TenantOnboardTimeline timeline = onboardTimelineService.getTimeline(tenantId);
         Account account = null;
         String healthMsg = null;
         String accountId = task.getResourceKey();
         // Stays true unless initAccount returns a non-blank message; a false value makes
         // handleTask abort the task and attach the denied SCP.
         boolean cleanBeforeReady = true;
         try {
            // A return here still runs the finally block, so the attempt is counted and
            // validateTaskAbortion decides whether the task fails.
            if (reachRetryTimes(task.getProgress(), flow)) {
               return;
            }

            // The account is looked up by the timeline's account ID, while messages use the task's
            // resource key; the two checks below handle a null result.
            account = adminClient.describeAccount(timeline.getAccountId());
            // if pending account, once the account status has accepted, we will change the account status
            if (!transferAccountToAuth(task, timeline, account, healthMsg)) {
               return;
            }

            // validate for ready account
            validateAccountAndThrowException(account, accountId);
            // initAccount either returns an empty string or throws into the catch below.
            healthMsg = initAccount(task, account);
            cleanBeforeReady = StringUtils.isBlank(healthMsg);
         } catch (Exception ex) {
            healthMsg = getHealthMessage(ex, accountId);
            task.setReason(healthMsg);
            // Resetting to NOT_STARTED puts the task back into the next run's query; handleTask
            // still counts the attempt, so repeated failures stop at the retry limit.
            task.setStatus(NOT_STARTED);
            logger.error(healthMsg, ex);
            return;
         } finally {
            logger.debug("Complete initializing account: {} with retry times: {}",
                  accountId, task.getProgress()) ;
            // handleTask persists the task first, then autoEnableTenantByTimeline acts only if the
            // task ended COMPLETED.
            handleTask(timeline, task, account, healthMsg, cleanBeforeReady);
            autoEnableTenantByTimeline(task, timeline);
         }
      });
   }

   // Acts only on COMPLETED tasks: it calls setVCDProviderAuthentication, then moves the timeline
   // to READY with ASSUME_ROLE when its status is PENDING_ACCEPT and with SYNC_STATE otherwise. It
   // then marks the timeline as reaching ready for the first time and enables the tenant. Example:
   // a PENDING_ACCEPT timeline yields a transfer from PENDING_ACCEPT to READY with ASSUME_ROLE.
   private void autoEnableTenantByTimeline(Task task, TenantOnboardTimeline timeline) {
      if (COMPLETED != task.getStatus()) {
         return;
      }
      setVCDProviderAuthentication();
      AccountAction action = PENDING_ACCEPT == timeline.getAccountStatus()
            ? AccountAction.ASSUME_ROLE : AccountAction.SYNC_STATE;
      StateTransfer transfer = new StateTransfer(timeline.getAccountFlow(), action,
            timeline.getAccountStatus());
      transfer.setNewState(READY);
      onboardTimelineService.transferTimeline(timeline, transfer);
      timeline.setFirstTimeToReady(true);
      tenantService.enableTenantByTimeline(timeline);
   }

   // Returns true at once for any timeline not in PENDING_ACCEPT. For a pending timeline with no
   // account, it asks the flow's strategy for a health message, fails the task only if that
   // message is non-blank, and returns false so executeTask stops. With an account, the timeline
   // moves to PENDING_AUTHORIZE.
   private boolean transferAccountToAuth(Task task, TenantOnboardTimeline timeline, Account account, String healthMsg) {
      if (PENDING_ACCEPT != timeline.getAccountStatus()) {
         return true;
      }

      if (account == null) {
         BasicAccountFlowStrategy strategy = strategyFactory.strategyMapper(timeline.getAccountFlow());
         healthMsg = strategy.getHealthMsg(timeline.getAccountId(), null);
         if (StringUtils.isNotBlank(healthMsg)) {
            task.setReason(healthMsg);
            task.setStatus(FAILED);
         }
         return false;
      }
      onboardTimelineService.transferTimeline(timeline, getStateTransferWithAuth(timeline));
      // Restarting progress at zero gives the account a full set of retries in its new state;
      // handleTask then raises it to 1.
      task.setProgress(0);
      return true;
   }

   // Builds a SYNC_STATE transfer from the timeline's current status to PENDING_AUTHORIZE.
   private StateTransfer getStateTransferWithAuth(TenantOnboardTimeline timeline) {
      StateTransfer transfer = new StateTransfer(timeline.getAccountFlow(), AccountAction.SYNC_STATE,
            timeline.getAccountStatus());
      transfer.setNewState(AccountState.PENDING_AUTHORIZE);
      return transfer;
   }

   // When the task has a vcdId, it is updated through taskService before setAccountToReady runs.
   // The task is then marked COMPLETED in memory only, and handleTask persists it. Always returns
   // an empty string.
   private String initAccount(Task task, Account account) {
      String tenantId = task.getTenant();

      if (StringUtils.isNotBlank(task.getVcdId())) {
         taskService.updateTask(task, true, false);
      }
      initAccountHelper.setAccountToReady(account, tenantId, false);
      task.setStatus(COMPLETED);

      return "";
   }

   // Fetches one page of up to getInitAccountJobLimit tasks starting at offset, sorted by
   // startDate ascending. The page is limited to tasks with endDate before the given date, the
   // flow's resource type, and status NOT_STARTED or RUNNING.
   private List<Task> listByPage(long offset, String date, String flow) {
      String resourceType = AmazonUtil.getJobResourceType(flow);
      Page<Task> taskPage = taskService
            .listTasks(START_DATE_ASC, offset, env.getInitAccountJobLimit(), true,
                  FilterUtils.less(END_DATE, date)
                , FilterUtils.matches(RESOURCE_TYPE, resourceType)
                , FilterUtils.or(FilterUtils.matches(STATUS, NOT_STARTED.name())
                       , FilterUtils.matches(STATUS, RUNNING.name()))
               );
      return taskPage.getItems();
   }

   // Turns a missing account into a ForbiddenException keyed FORBIDDEN_DUE_TO_ACCOUNT_NOT_EXISTS,
   // which the catch in executeTask turns into the task reason.
   private void validateAccountAndThrowException(Account account, String accountId) {
      if (account == null) {
         throw new ForbiddenException("FORBIDDEN_DUE_TO_ACCOUNT_NOT_EXISTS",
               accountId);
      }
   }

   // A ForbiddenException message passes through unchanged. An AmazonServiceException contributes
   // its error code instead of its message, and any other exception contributes its message, each
   // wrapped with the account ID in the set-ready error text.
   private String getHealthMessage(Exception ex, String accountId) {
      String errorMessage = ex.getMessage();
      if (ex instanceof ForbiddenException) {
         return errorMessage;
      }

      if (ex instanceof AmazonServiceException) {
         AmazonServiceException e = (AmazonServiceException) ex;
         errorMessage = e.getErrorCode();
      }
      return MessageBundle.INSTANCE.get(FORBIDDEN_DUE_TO_SET_ACCOUNT_READY_ERROR,
            accountId, errorMessage);
   }

   // Records every attempt by setting endDate to now and raising progress by one. A COMPLETED task
   // has its reason cleared and is saved. Otherwise a non-blank healthMsg replaces the reason, and
   // the task is either failed or saved for another attempt.
   private void handleTask(TenantOnboardTimeline timeline, Task task, Account account,
                           String healthMsg, boolean cleanBeforeReady) {

      // handle task
      task.setEndDate(new Date());
      task.setProgress(task.getProgress() + 1);

      if (COMPLETED == task.getStatus()) {
         task.setReason("");
         taskService.updateTask(task, true, true);
         return;
      }

      if (StringUtils.isNotBlank(healthMsg)) {
         task.setReason(healthMsg);
      }
      if (validateTaskAbortion(task, timeline, account, cleanBeforeReady)) {
         taskService.failTask(task.getId(), task.getReason());
      } else {
         taskService.updateTask(task);
      }
      // Attaches the denied SCP only when an account was found and initialization reported a
      // message.
      if (account != null && !cleanBeforeReady) {
         adminClient.attachDeniedScp(account.getId());
      }
   }

   // Aborts at once when no account was found outside PENDING_ACCEPT, or when cleanBeforeReady is
   // false. Otherwise it aborts only past the retry limit, filling in a max-retry reason if none
   // is set. Example: with a limit of 3, progress 4 aborts and progress 3 does not.
   private boolean validateTaskAbortion(Task task, TenantOnboardTimeline timeline, Account account, boolean cleanBeforeReady) {
      boolean result = (account == null && PENDING_ACCEPT != timeline.getAccountStatus()) || !cleanBeforeReady;
      if (result) {
         return true;
      }
      // Here the limit is chosen from the timeline's flow, while executeTask uses the job's flow
      // string.
      boolean reachRetryTimes = reachRetryTimes(task.getProgress(), timeline.getAccountFlow().name());
      if (reachRetryTimes && StringUtils.isBlank(task.getReason())) {
         String healthMsg = MessageBundle.INSTANCE.get(FORBIDDEN_DUE_TO_SET_ACCOUNT_READY_ERROR,
                 timeline.getAccountId(),
                 MessageBundle.INSTANCE.get("ERROR_REACHING_MAX_RETRY_TIMES"));
         logger.debug(healthMsg);
         task.setReason(healthMsg);
      }
      return reachRetryTimes;
   }

   // The comparison is strictly greater: with a limit of 3, progress 3 still runs and progress 4
   // stops. The INVITE flow has its own limit.
   private boolean reachRetryTimes(int retryTimes, String flow) {
      int maxRetries = AccountFlow.INVITE.name().equals(flow) ? env.getInitAccountMaxRetriesByInviteFlow() : env.getInitAccountMaxRetries();
      return retryTimes > maxRetries;
   }


}
