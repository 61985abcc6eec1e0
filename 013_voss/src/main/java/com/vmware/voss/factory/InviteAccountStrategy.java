/*
 * Strategy for accounts invited into the organization through a handshake. The current state comes
 * from the timeline's stored state. The handshake state is either read through the admin client in
 * getHealthMsg or passed in to transferState, and getStatesByHandshake maps it to an AccountState.
 * Invite and cancel transfers follow the handshake, while a PENDING_AUTHORIZE account goes to
 * DISABLED on reset or to READY on assume role.
 */
package com.vmware.voss.factory;

import com.amazonaws.services.organizations.model.Account;
import com.amazonaws.services.organizations.model.Handshake;
import com.amazonaws.services.organizations.model.HandshakeState;
import com.vmware.voss.error.ForbiddenException;
import com.vmware.voss.i18n.MessageBundle;
import com.vmware.voss.model.AccountAction;
import com.vmware.voss.model.AccountState;
import com.vmware.voss.model.TenantOnboardTimeline;
import com.vmware.voss.model.internal.StateTransfer;
import com.vmware.voss.util.AmazonUtil;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

@Component
public class InviteAccountStrategy extends BasicAccountFlowStrategy {

   @Override
   public AccountState getAccountCurrentState(TenantOnboardTimeline timeline, Account account, AccountAction action) {
      if (timeline.getAccountStatus() == null) {
         return AccountState.DISABLED;
      }

      // With no account while still PENDING_ACCEPT, the handshake is fetched and any
      // invalid-invitation message is recorded; the state stays PENDING_ACCEPT.
      if (account == null && timeline.getAccountStatus() == AccountState.PENDING_ACCEPT) {
         timeline.addAbnormalInfo(getHealthMsg(timeline.getAccountId(), account), timeline.getAccountStatus());
         return timeline.getAccountStatus();
      }
      // Once the account exists, a PENDING_ACCEPT invite is treated as awaiting authorization, and
      // every other stored state reports READY.
      if (timeline.getAccountStatus() == AccountState.PENDING_ACCEPT) {
         return AccountState.PENDING_AUTHORIZE;
      }
      return AccountState.READY;
   }

   @Override
   public AccountState transferState(StateTransfer transfer, String handshakeState) {
      AccountState oldState = transfer.getOldState();
      AccountAction action = transfer.getAction();

      if (AmazonUtil.validateStateAndAction(oldState, AccountState.DISABLED, action, AccountAction.INVITE_ACCOUNT)
            || AmazonUtil
            .validateStateAndAction(oldState, AccountState.PENDING_ACCEPT, action, AccountAction.CANCEL_INVITE)) {
         // A blank handshake state gives DISABLED. Because account is passed as null, ACCEPTED
         // also maps to DISABLED, so this branch yields only DISABLED or PENDING_ACCEPT.
         return StringUtils.isBlank(handshakeState)
               ? AccountState.DISABLED
               : getStatesByHandshake(handshakeState, null);
      }
      if (AmazonUtil.validateStateAndAction(oldState, AccountState.PENDING_AUTHORIZE, action,
            AccountAction.RESET_ACCOUNT)) {
         return AccountState.DISABLED;
      }
      if (AmazonUtil
            .validateStateAndAction(oldState, AccountState.PENDING_AUTHORIZE, action, AccountAction.ASSUME_ROLE)) {
         return AccountState.READY;
      }

      throw new ForbiddenException("FORBIDDEN_DUE_TO_ACCOUNT_STATE", oldState);
   }

   @Override
   public String getHealthMsg(String accountId, Account account) {
      Handshake handshake = client.getHandshake(accountId);
      if (AccountState.DISABLED == getStatesByHandshake(handshake.getState(), account)) {
         return MessageBundle.INSTANCE.get("FORBIDDEN_DUE_TO_INVITATION_INVALID", accountId);
      }
      return null;
   }

   /**
    * Terminal handshake states, and any unknown or null string, give DISABLED; ACCEPTED counts as
    * PENDING_AUTHORIZE only when the account is present.
    */
   private static AccountState getStatesByHandshake(String state, Account account) {
      if (HandshakeState.CANCELED.name().equals(state)
            || HandshakeState.DECLINED.name().equals(state)
            || HandshakeState.EXPIRED.name().equals(state)) {
         return AccountState.DISABLED;
      }
      if (HandshakeState.REQUESTED.name().equals(state)
            || HandshakeState.OPEN.name().equals(state)) {
         return AccountState.PENDING_ACCEPT;
      }
      if (HandshakeState.ACCEPTED.name().equals(state) && account != null) {
         return AccountState.PENDING_AUTHORIZE;
      }
      return AccountState.DISABLED;
   }

}
