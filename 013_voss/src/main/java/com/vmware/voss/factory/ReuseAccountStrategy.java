/*
 * Strategy for reusing an existing account. The current state depends on whether the account is
 * found and whether the admin client reports it under the root organization. The REUSE_ACCOUNT
 * action is refused when the account is missing or already associated. validateTimeline adds a
 * check on the reuse task recorded on a PENDING_REUSE timeline, and the only transfer allowed is
 * DISABLED with REUSE_ACCOUNT, which goes to PENDING_REUSE.
 */
package com.vmware.voss.factory;

import com.amazonaws.services.organizations.model.Account;
import com.vmware.voss.error.ForbiddenException;
import com.vmware.voss.i18n.MessageBundle;
import com.vmware.voss.model.AccountAction;
import com.vmware.voss.model.AccountState;
import com.vmware.voss.model.TenantOnboardTimeline;
import com.vmware.voss.model.internal.StateTransfer;
import com.vmware.voss.util.AmazonUtil;

import org.apache.logging.log4j.util.Strings;
import org.springframework.stereotype.Component;

@Component
public class ReuseAccountStrategy extends BasicAccountFlowStrategy {

   @Override
   public AccountState getAccountCurrentState(TenantOnboardTimeline timeline, Account account, AccountAction action) {
      // For other actions a missing account simply reports READY.
      if (account == null && (action.equals(AccountAction.REUSE_ACCOUNT))) {
         throw new ForbiddenException("FORBIDDEN_DUE_TO_ACCOUNT_NOT_EXISTS", timeline.getAccountId());
      }
      if (account != null) {
         boolean inRootOrg = client.isParentMatch(account.getId(), null, null);
         // An account in the root org whose timeline has no state or is DISABLED is free to reuse.
         if (inRootOrg && (timeline.getAccountStatus() == null || AccountState.DISABLED == timeline.getAccountStatus())) {
            return AccountState.DISABLED;
         }
         // A timeline that already has a live state while the account sits in the root org is
         // noted as abnormal, not thrown.
         if (inRootOrg && AccountState.DISABLED != timeline.getAccountStatus()) {
            timeline.addAbnormalInfo(MessageBundle.INSTANCE
                  .get("FORBIDDEN_DUE_TO_ACCOUNT_IN_ROOT_ORG", timeline.getAccountId()),
                  timeline.getAccountStatus());
         }
         // Reaching this line with REUSE_ACCOUNT means the account is not free, so the request is
         // refused.
         if (action.equals(AccountAction.REUSE_ACCOUNT)) {
            throw new ForbiddenException("FORBIDDEN_DUE_TO_ACCOUNT_ASSOCIATED", account.getId());
         }
      }
      return AccountState.READY;
   }

   @Override
   protected boolean validateTimeline(TenantOnboardTimeline timeline, Account account, AccountState currentState,
                                      AccountAction action) {
      if (!super.validateTimeline(timeline, account, currentState, action)) {
         return false;
      }
      // After the base checks pass, a pending reuse with a task id reports any failed task reason
      // and returns false even if the task has not failed.
      if (account != null && Strings.isNotBlank(timeline.getTaskId()) &&
            AccountState.PENDING_REUSE == timeline.getAccountStatus()) {
         addAbnormalFromTask(timeline, currentState);
         return false;
      }
      return true;
   }

   @Override
   public AccountState transferState(StateTransfer transfer, String handshakeState) {
      AccountState oldState = transfer.getOldState();
      if (AmazonUtil
            .validateStateAndAction(oldState, AccountState.DISABLED, transfer.getAction(),
                  AccountAction.REUSE_ACCOUNT)) {
         return AccountState.PENDING_REUSE;
      }
      throw new ForbiddenException("FORBIDDEN_DUE_TO_ACCOUNT_STATE", oldState);
   }

   @Override
   public String getHealthMsg(String accountId, Account account) {
      return null;
   }
}
