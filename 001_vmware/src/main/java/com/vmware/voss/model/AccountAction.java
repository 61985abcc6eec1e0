/*
 * Defines the actions that can be applied to an account and decides, from the account's current
 * state, which of them a state transfer may perform. validateAllowedAction builds the allowed list
 * through allowedActions and throws ForbiddenException when the requested action is not in it;
 * startTenantOnboardActions gives the fixed set of actions that begin onboarding.
 */
package com.vmware.voss.model;

import com.vmware.voss.error.ForbiddenException;
import com.vmware.voss.model.internal.StateTransfer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.springframework.util.CollectionUtils;

public enum AccountAction {
   INVITE_ACCOUNT("inviteAccount"),
   CANCEL_INVITE("cancelInvite"),
   SYNC_STATE("syncState"),
   ASSUME_ROLE("assumeRole"),
   ENABLE_TENANT("enableTenant"),
   DISABLE_TENANT("disableTenant"),
   CREATE_ACCOUNT("createAccount"),
   RESET_ACCOUNT("resetAccount"),
   REUSE_ACCOUNT("reuseAccount"),
   SHARE_ACCOUNT("shareAccount"),
   REVOKE_ACCOUNT("revokeAccount");

   private String name;

   AccountAction(String name) {
      this.name = name;
   }

   /**
    * The check uses the transfer's old state: a READY account asked to CANCEL_INVITE gets
    * [SYNC_STATE, ENABLE_TENANT, RESET_ACCOUNT, REVOKE_ACCOUNT, DISABLE_TENANT], which lacks it,
    * so the call throws.
    */
   public static void validateAllowedAction(StateTransfer transfer, boolean isAbnormal, boolean isCompletedPurging) {
      AccountState accountState = transfer.getOldState();
      List<AccountAction> allowedActions = allowedActions(accountState, isAbnormal, isCompletedPurging);

      if (CollectionUtils.isEmpty(allowedActions) ||
            !allowedActions.contains(transfer.getAction())) {
         throw new ForbiddenException("FORBIDDEN_DUE_TO_ACCOUNT_STATE", accountState);
      }
   }

   private static List<AccountAction> allowedActions(AccountState state, boolean isAbnormal,
                                                     boolean isCompletedPurging) {
      // A null state yields an empty list, the only case where the emptiness check in
      // validateAllowedAction throws regardless of the action.
      if (state == null) {
         return Collections.EMPTY_LIST;
      }

      List<AccountAction> accountActions = new ArrayList<>();

      // SYNC_STATE is allowed in every non-null state; ENABLED, and a normal PENDING_CREATE,
      // PENDING_REUSE or PENDING_SHARE, allow nothing else.
      accountActions.add(SYNC_STATE);

      switch (state) {
         case PENDING_ACCEPT:
            accountActions.add(CANCEL_INVITE);
            break;
         case PENDING_AUTHORIZE:
            accountActions.add(RESET_ACCOUNT);
            accountActions.add(ASSUME_ROLE);
            break;
         case READY:
            accountActions.add(ENABLE_TENANT);
            accountActions.add(RESET_ACCOUNT);
            accountActions.add(REVOKE_ACCOUNT);
            accountActions.add(DISABLE_TENANT);
            break;
         case DISABLED:
            accountActions.add(INVITE_ACCOUNT);
            accountActions.add(CREATE_ACCOUNT);
            accountActions.add(REUSE_ACCOUNT);
            accountActions.add(SHARE_ACCOUNT);
            accountActions.add(RESET_ACCOUNT);
            break;
         default:
            break;
      }

      if ((AccountState.PENDING_CREATE == state || AccountState.PENDING_REUSE == state ||
            AccountState.PENDING_SHARE == state) && (isAbnormal || isCompletedPurging)) {
         // An abnormal or purged pending_create/reuse/share account may be revoked or reset.
         accountActions.add(REVOKE_ACCOUNT);
         accountActions.add(RESET_ACCOUNT);
      }

      return accountActions;
   }

   // Tenant onboard actions
   public static List<AccountAction> startTenantOnboardActions() {
      // Arrays.asList returns a fixed-size list, so callers cannot add or remove entries.
      return Arrays.asList(INVITE_ACCOUNT, CREATE_ACCOUNT, REUSE_ACCOUNT, SHARE_ACCOUNT);
   }
}
