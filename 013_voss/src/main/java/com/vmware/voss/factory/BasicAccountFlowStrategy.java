/*
 * Shared base for the per-flow account strategies: it works out an account's current state from
 * its onboarding timeline and the AWS Organizations Account, and computes the next state for a
 * requested transfer. The four-argument getAccountCurrentState asks the subclass for the raw
 * state, then runs validateTimeline, which subclasses extend, and then the shared-account check.
 * getAccountNewState filters out incomplete transfers and the READY-plus-reset case before handing
 * off to the subclass's transferState. Problems either raise ForbiddenException or are recorded as
 * abnormal info on the timeline.
 */
package com.vmware.voss.factory;

import com.amazonaws.services.organizations.model.Account;
import com.amazonaws.services.organizations.model.AccountStatus;
import com.vmware.voss.client.AdminClient;
import com.vmware.voss.converter.TaskConverter;
import com.vmware.voss.data.model.TenantInfo;
import com.vmware.voss.data.repository.TaskInfoRepository;
import com.vmware.voss.error.ForbiddenException;
import com.vmware.voss.i18n.MessageBundle;
import com.vmware.voss.model.AccountAction;
import com.vmware.voss.model.AccountFlow;
import com.vmware.voss.model.AccountState;
import com.vmware.voss.model.Task;
import com.vmware.voss.model.TenantOnboardTimeline;
import com.vmware.voss.model.internal.StateTransfer;
import com.vmware.voss.service.OnboardTimelineService;
import com.vmware.voss.util.AmazonUtil;

import org.springframework.beans.factory.annotation.Autowired;

public abstract class BasicAccountFlowStrategy {

   @Autowired
   AdminClient client;

   @Autowired
   OnboardTimelineService timelineService;

   @Autowired
   private TaskInfoRepository taskInfoRepository;

   public AccountState getAccountCurrentState(TenantOnboardTimeline timeline, TenantInfo tenantInfo, Account account,
                                              StateTransfer transfer) {
      // The subclass logic runs first because its result is the state that validateTimeline
      // checks.
      AccountState currentState = getAccountCurrentState(timeline, account, transfer.getAction());

      // The boolean result is ignored here; a failed check only records abnormal info on the
      // timeline or throws.
      validateTimeline(timeline, account, currentState, transfer.getAction());
      // An enabled tenant whose stored timeline state is READY reports ENABLED and skips the
      // shared-account check.
      if (tenantInfo.isEnabled() && AccountState.READY.equals(timeline.getAccountStatus())) {
         return AccountState.ENABLED;
      }
      validateAccountNotShared(timeline, account, transfer);
      return currentState;
   }

   private void validateAccountNotShared(TenantOnboardTimeline timeline, Account account, StateTransfer transfer) {
      // Only a reset of an existing account is blocked, and only when timelineService reports the
      // account as shared by others.
      if (account != null && transfer.getAction().equals(AccountAction.RESET_ACCOUNT)
            && timelineService.validateAccountSharedByOthers(timeline.getTenantId(), account.getId())) {
         throw new ForbiddenException("FORBIDDEN_DUE_TO_ACCOUNT_SHARED", account.getId());
      }
   }

   protected boolean validateTimeline(TenantOnboardTimeline timeline, Account account, AccountState currentState,
                                      AccountAction action) {
      // An in-process state with no backing account is noted as abnormal and returns false without
      // throwing.
      if (account == null && AccountState.listInProcessAccountStates().contains(currentState)) {
         timeline.addAbnormalInfo(MessageBundle.INSTANCE.get("FORBIDDEN_DUE_TO_ACCOUNT_NOT_EXISTS",
               timeline.getAccountId()), currentState);
         return false;
      }
      if (
         account != null && account.getStatus().equals(AccountStatus.SUSPENDED.name())) {
         // A suspended account cannot be reused, so REUSE_ACCOUNT throws; other actions only
         // record the abnormal note.
         if (AccountAction.REUSE_ACCOUNT == action) {
            throw new ForbiddenException("FORBIDDEN_DUE_TO_ACCOUNT_IS_CLOSING", account.getId());
         }
         timeline.addAbnormalInfo(MessageBundle.INSTANCE
               .get("FORBIDDEN_DUE_TO_ACCOUNT_IS_CLOSING", account.getId()), currentState);
         return false;
      }
      return true;
   }

   protected void addAbnormalFromTask(TenantOnboardTimeline timeline, AccountState currentState) {
      // A missing task, or one that has not FAILED, adds nothing; a failed task's reason becomes
      // the abnormal message.
      Task task = taskInfoRepository.findById(timeline.getTaskId()).map(TaskConverter::fromPO).orElse(null);
      if (task != null && Task.TaskStatus.FAILED == task.getStatus()) {
         timeline.addAbnormalInfo(task.getReason(), currentState);
      }
   }

   public abstract AccountState getAccountCurrentState(TenantOnboardTimeline timeline, Account account,
                                                       AccountAction action);

   public AccountState getAccountNewState(StateTransfer transfer, String handshakeState) {
      if (transfer == null) {
         return AccountState.DISABLED;
      }

      AccountFlow flow = transfer.getFlow();
      AccountState oldState = transfer.getOldState();
      // Any missing part of the transfer yields DISABLED rather than an error.
      if (flow == null || oldState == null || transfer.getAction() == null) {
         return AccountState.DISABLED;
      }
      // Resetting a READY account goes to DISABLED before any flow-specific rule is consulted.
      if (AmazonUtil.validateStateAndAction(oldState, AccountState.READY, transfer.getAction(),
            AccountAction.RESET_ACCOUNT)) {
         return AccountState.DISABLED;
      }
      return transferState(transfer, handshakeState);
   }

   protected abstract AccountState transferState(StateTransfer transfer, String handshakeState);

   public abstract String getHealthMsg(String accountId, Account account);

}
