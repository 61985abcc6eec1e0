/*
 * Strategy for sharing an existing account with a tenant. For SHARE_ACCOUNT the account must
 * exist, pass the admin client's parent check, and appear among the tenant's sharable accounts
 * from TenantOnboardService; the result is DISABLED as the starting state, and other actions
 * report READY. validateTimeline adds the task check for a PENDING_SHARE timeline, and the only
 * transfer allowed is DISABLED with SHARE_ACCOUNT, which goes to PENDING_SHARE.
 */
package com.vmware.voss.factory;

import com.amazonaws.services.organizations.model.Account;
import com.vmware.voss.error.ForbiddenException;
import com.vmware.voss.model.AccountAction;
import com.vmware.voss.model.AccountResponse;
import com.vmware.voss.model.AccountState;
import com.vmware.voss.model.TenantOnboardTimeline;
import com.vmware.voss.model.internal.StateTransfer;
import com.vmware.voss.service.TenantAliasService;
import com.vmware.voss.service.TenantOnboardService;
import com.vmware.voss.util.AmazonUtil;

import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.logging.log4j.util.Strings;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ShareAccountStrategy extends BasicAccountFlowStrategy {
   @Autowired
   TenantAliasService aliasService;

   @Autowired
   TenantOnboardService tenantOnboardService;

   @Override
   public AccountState getAccountCurrentState(TenantOnboardTimeline timeline,
                                              Account account, AccountAction action) {
      if (action.equals(AccountAction.SHARE_ACCOUNT)) {
         if (account == null) {
            throw new ForbiddenException("FORBIDDEN_DUE_TO_ACCOUNT_NOT_EXISTS",
               timeline.getAccountId());
         }
         if (!validateAllowShareAccount(timeline.getTenantId(), account)) {
            throw new ForbiddenException("FORBIDDEN_DUE_TO_ACCOUNT_NOT_ASSOCIATED",
               timeline.getAccountId());
         }
         // DISABLED is the starting state that transferState accepts for SHARE_ACCOUNT.
         return AccountState.DISABLED;
      }
      return AccountState.READY;
   }

   @Override
   protected boolean validateTimeline(TenantOnboardTimeline timeline, Account account,
                                   AccountState currentState, AccountAction action) {
      if (!super.validateTimeline(timeline, account, currentState, action)) {
         return false;
      }
      // As in the reuse flow, a pending share with a task id returns false after any failed task
      // reason is recorded.
      if (account != null && Strings.isNotBlank(timeline.getTaskId()) &&
            AccountState.PENDING_SHARE == timeline.getAccountStatus()) {
         addAbnormalFromTask(timeline, currentState);
         return false;
      }
      return true;
   }

   private boolean validateAllowShareAccount(String tenantId, Account account) {
      // The parent check runs first, so the sharable-account lookup is skipped when it fails.
      if (!client.isParentMatch(account.getId(), null, account.getId())) {
         return false;
      }
      List<AccountResponse> sharableAccounts = tenantOnboardService.getSharableAccounts(tenantId);
      // A null or empty list means nothing is sharable.
      if (CollectionUtils.isEmpty(sharableAccounts)) {
         return false;
      }
      // Matching is by account id only; for example, account 123 passes if any entry's account id
      // is 123.
      return sharableAccounts.stream().anyMatch(s -> account.getId().equals(s.getAccountId()));
   }

   @Override
   public AccountState transferState(StateTransfer transfer, String handshakeState) {
      AccountState oldState = transfer.getOldState();

      if (AmazonUtil.validateStateAndAction(oldState, AccountState.DISABLED, transfer.getAction(),
         AccountAction.SHARE_ACCOUNT)) {
         return AccountState.PENDING_SHARE;
      }
      throw new ForbiddenException("FORBIDDEN_DUE_TO_ACCOUNT_STATE", oldState);
   }

   @Override
   public String getHealthMsg(String accountId, Account account) {
      return null;
   }
}
