/*
 * Strategy for accounts made through AWS Organizations CreateAccount. It derives the current state
 * from the Account when one exists, and otherwise from the create-account request status fetched
 * through the admin client. When creation has finished, timelineTransfer writes the new account id
 * back to a timeline that is still PENDING_CREATE and persists it, so later reads take the Account
 * path. The only transfer allowed is DISABLED with CREATE_ACCOUNT, which goes to PENDING_CREATE,
 * and no health message is produced.
 */
package com.vmware.voss.factory;

import com.amazonaws.services.organizations.model.Account;
import com.amazonaws.services.organizations.model.CreateAccountState;
import com.amazonaws.services.organizations.model.CreateAccountStatus;
import com.vmware.voss.error.BadRequestException;
import com.vmware.voss.error.ErrorCategory;
import com.vmware.voss.error.ForbiddenException;
import com.vmware.voss.i18n.MessageBundle;
import com.vmware.voss.model.AccountAction;
import com.vmware.voss.model.AccountState;
import com.vmware.voss.model.TenantOnboardTimeline;
import com.vmware.voss.model.internal.StateTransfer;
import com.vmware.voss.util.AmazonUtil;

import java.util.Date;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

@Component
public class CreateAccountStrategy extends BasicAccountFlowStrategy {

   @Override
   public AccountState getAccountCurrentState(TenantOnboardTimeline timeline, Account account, AccountAction action) {
      // An account whose id is not a create-account request id is a real account, so the timeline
      // is moved over to it and the state is READY.
      if (account != null && (!AmazonUtil.isCreateAccountRequestId(account.getId()))) {
         timelineTransfer(account.getId(), timeline);
         return AccountState.READY;
      }
      // With no account and no account id on the timeline, but a valid request id, creation is
      // still being tracked, so its status is polled.
      if ((account == null && StringUtils.isBlank(timeline.getAccountId()))
            && AmazonUtil.isCreateAccountRequestId(timeline.getCreateAccountRequestId())) {
         CreateAccountStatus createAccountStatus = client.getCreateAccountStatus(timeline.getCreateAccountRequestId());
         return getStateByCreateAccountState(createAccountStatus, timeline);
      }
      // In every other case the stored timeline state is returned unchanged.
      return timeline.getAccountStatus();
   }

   private AccountState getStateByCreateAccountState(CreateAccountStatus createAccountStatus,
         TenantOnboardTimeline timeline) {
      // A missing status or a blank state records abnormal info and keeps the stored state instead
      // of failing.
      if ((createAccountStatus == null) || StringUtils.isBlank(createAccountStatus.getState())) {
         timeline.addAbnormalInfo(
               MessageBundle.INSTANCE.get("FORBIDDEN_DUE_TO_GET_CREATE_ACCOUNT_ERROR",
                     timeline.getAccountEmail()), timeline.getAccountStatus());
         return timeline.getAccountStatus();
      }
      // valueOf throws IllegalArgumentException for a state string outside the SDK enum.
      CreateAccountState createAccountState = CreateAccountState.valueOf(createAccountStatus.getState());
      switch (createAccountState) {
         case IN_PROGRESS:
            return AccountState.PENDING_CREATE;
         case SUCCEEDED:
            timelineTransfer(createAccountStatus.getAccountId(), timeline);
            // The message uses the timeline's account id, which timelineTransfer may have just
            // set.
            timeline.addAbnormalInfo(
                  MessageBundle.INSTANCE.get("FORBIDDEN_DUE_TO_ACCOUNT_NOT_EXISTS",
                        timeline.getAccountId()), timeline.getAccountStatus());
            return AccountState.READY;
         case FAILED:
            timeline.addAbnormalInfo(
                  MessageBundle.INSTANCE.get("FORBIDDEN_DUE_TO_CREATE_ACCOUNT_ERROR",
                        createAccountStatus.getAccountName(),
                        createAccountStatus.getFailureReason()), timeline.getAccountStatus());
            // A failed creation still reports PENDING_CREATE, with the account name and failure
            // reason recorded as abnormal info.
            return AccountState.PENDING_CREATE;
         default:
            throw new BadRequestException(ErrorCategory.INVALID_REQUEST, "FORBIDDEN_DUE_TO_CREATE_ACCOUNT_ERROR",
                  createAccountStatus.getAccountName(),
                  createAccountStatus.getFailureReason());
      }
   }

   private void timelineTransfer(String accountId, TenantOnboardTimeline timeline) {
      // The write happens only when all three conditions hold: the timeline is PENDING_CREATE, it
      // has no account id yet, and it carries a valid request id. After one write the account id
      // is set, so repeated calls write nothing more.
      if (!timeline.getAccountStatus().equals(AccountState.PENDING_CREATE)
            || !StringUtils.isBlank(timeline.getAccountId())
            || !AmazonUtil.isCreateAccountRequestId(timeline.getCreateAccountRequestId())) {
         return;
      }
      timeline.setAccountId(accountId);
      timeline.setLastModifiedDate(new Date());
      timelineService.updateTimeline(timeline);
   }

   @Override
   public AccountState transferState(StateTransfer transfer, String handshakeState) {
      AccountState oldState = transfer.getOldState();
      AccountAction action = transfer.getAction();

      if (AmazonUtil.validateStateAndAction(oldState, AccountState.DISABLED, action, AccountAction.CREATE_ACCOUNT)) {
         return AccountState.PENDING_CREATE;
      }
      throw new ForbiddenException("FORBIDDEN_DUE_TO_ACCOUNT_STATE", oldState);
   }

   @Override
   public String getHealthMsg(String accountId, Account account) {
      return null;
   }


}
