/*
 * Checks the AWS account onboarding rules without a running program, calling AmazonUtil,
 * AccountAction, AccountState and the account strategies directly. The tests cover which actions a
 * state allows and how a flag lifts a refusal, which state each flow's strategy moves to given an
 * optional status string, the formats AmazonUtil builds and recognizes for admin names, account
 * ids and paths with their length limits, and that policies and notes built from templates have
 * their placeholders filled. The two helpers at the end build the StateTransfer values these
 * checks take.
 */
package com.vmware.voss.amazon;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vmware.voss.error.BadRequestException;
import com.vmware.voss.error.ForbiddenException;
import com.vmware.voss.factory.CreateAccountStrategy;
import com.vmware.voss.factory.InviteAccountStrategy;
import com.vmware.voss.factory.ReuseAccountStrategy;
import com.vmware.voss.model.AccountAction;
import com.vmware.voss.model.AccountFlow;
import com.vmware.voss.model.AccountState;
import com.vmware.voss.model.internal.StateTransfer;
import com.vmware.voss.util.AmazonUtil;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/**
 * The rules of the AWS account onboarding: the actions each account state allows, the state each
 * flow moves to, and AmazonUtil's names and the policies it builds from the shipped templates.
 */
class AmazonRulesTest {

   @Test
   void statesAllowOnlyTheirActions() {
      // Passing here means no exception: RESET_ACCOUNT is allowed from READY.
      AccountAction.validateAllowedAction(transfer(AccountFlow.CREATE, AccountAction.RESET_ACCOUNT, AccountState.READY),
            false, false);
      // CREATE_ACCOUNT on an account already READY is refused with ForbiddenException.
      assertThrows(ForbiddenException.class, () -> AccountAction.validateAllowedAction(
            transfer(AccountFlow.CREATE, AccountAction.CREATE_ACCOUNT, AccountState.READY), false, false));
      assertThrows(ForbiddenException.class, () -> AccountAction.validateAllowedAction(
            transfer(AccountFlow.INVITE, AccountAction.ASSUME_ROLE, AccountState.DISABLED), false, false));
      // a pending account is reset only once it is abnormal or purged
      StateTransfer resetPending = transfer(AccountFlow.CREATE, AccountAction.RESET_ACCOUNT, AccountState.PENDING_CREATE);
      assertThrows(ForbiddenException.class, () -> AccountAction.validateAllowedAction(resetPending, false, false));
      // Setting the first of the two flags is enough to let the same reset through.
      assertDoesNotThrow(() -> AccountAction.validateAllowedAction(resetPending, true, false));
      // A transfer with no old state is refused.
      assertThrows(ForbiddenException.class, () -> AccountAction.validateAllowedAction(
            transfer(AccountFlow.CREATE, AccountAction.SYNC_STATE, null), false, false));

      // PENDING_AUTHORIZE counts as pending, PENDING_ACCEPT does not.
      assertTrue(AccountState.isPendingState(AccountState.PENDING_AUTHORIZE));
      assertFalse(AccountState.isPendingState(AccountState.PENDING_ACCEPT));
      // PENDING_REUSE to READY and PENDING_ACCEPT to PENDING_AUTHORIZE are accepted, but
      // PENDING_ACCEPT straight to READY is not.
      assertTrue(AmazonUtil.validateSetAccountToReady(toState(AccountState.PENDING_REUSE, AccountState.READY)));
      assertTrue(AmazonUtil.validateSetAccountToReady(toState(AccountState.PENDING_ACCEPT, AccountState.PENDING_AUTHORIZE)));
      assertFalse(AmazonUtil.validateSetAccountToReady(toState(AccountState.PENDING_ACCEPT, AccountState.READY)));
      // READY counts as abnormal in the REUSE flow but not in CREATE.
      assertTrue(AmazonUtil.validateAbnormalState(AccountFlow.REUSE, AccountState.READY));
      assertFalse(AmazonUtil.validateAbnormalState(AccountFlow.CREATE, AccountState.READY));
   }

   @Test
   void eachFlowMovesToItsNextState() {
      CreateAccountStrategy create = new CreateAccountStrategy();
      // CREATE_ACCOUNT from DISABLED leads to PENDING_CREATE; a reset from READY returns to
      // DISABLED.
      assertEquals(AccountState.PENDING_CREATE, create.getAccountNewState(
            transfer(AccountFlow.CREATE, AccountAction.CREATE_ACCOUNT, AccountState.DISABLED), null));
      assertEquals(AccountState.DISABLED, create.getAccountNewState(
            transfer(AccountFlow.CREATE, AccountAction.RESET_ACCOUNT, AccountState.READY), null));
      // Creating again while PENDING_CREATE is refused rather than given a state.
      assertThrows(ForbiddenException.class, () -> create.getAccountNewState(
            transfer(AccountFlow.CREATE, AccountAction.CREATE_ACCOUNT, AccountState.PENDING_CREATE), null));
      // A null transfer falls back to DISABLED.
      assertEquals(AccountState.DISABLED, create.getAccountNewState(null, null));

      InviteAccountStrategy invite = new InviteAccountStrategy();
      StateTransfer inviting = transfer(AccountFlow.INVITE, AccountAction.INVITE_ACCOUNT, AccountState.DISABLED);
      // The status string decides the invite: OPEN leads to PENDING_ACCEPT, an empty string leaves
      // it DISABLED, and CANCELED on CANCEL_INVITE returns it to DISABLED.
      assertEquals(AccountState.PENDING_ACCEPT, invite.getAccountNewState(inviting, "OPEN"));
      assertEquals(AccountState.DISABLED, invite.getAccountNewState(inviting, ""));
      assertEquals(AccountState.DISABLED, invite.getAccountNewState(
            transfer(AccountFlow.INVITE, AccountAction.CANCEL_INVITE, AccountState.PENDING_ACCEPT), "CANCELED"));
      // ASSUME_ROLE from PENDING_AUTHORIZE reaches READY without any status.
      assertEquals(AccountState.READY, invite.getAccountNewState(
            transfer(AccountFlow.INVITE, AccountAction.ASSUME_ROLE, AccountState.PENDING_AUTHORIZE), null));

      // REUSE_ACCOUNT from DISABLED leads to PENDING_REUSE.
      assertEquals(AccountState.PENDING_REUSE, new ReuseAccountStrategy().getAccountNewState(
            transfer(AccountFlow.REUSE, AccountAction.REUSE_ACCOUNT, AccountState.DISABLED), null));
   }

   @Test
   void namesOfAccountsAdminsAndRequests() {
      // The admin name is admin@account@tenant; getAccountId takes the account back out, and
      // isTenantAdmin recognizes this form but not a UUID.
      String admin = AmazonUtil.getAdminUserName("123456789012", "tenant-1");
      assertEquals("admin@123456789012@tenant-1", admin);
      assertEquals("123456789012", AmazonUtil.getAccountId(admin));
      assertTrue(AmazonUtil.isTenantAdmin(admin));
      assertFalse(AmazonUtil.isTenantAdmin("2f0c1b7a-0003-4000-8000-000000000003"));

      // Exactly twelve digits is an account id; thirteen digits or a UUID are not.
      assertTrue(AmazonUtil.isAwsAccount("123456789012"));
      assertFalse(AmazonUtil.isAwsAccount("1234567890123"));
      assertFalse(AmazonUtil.isAwsAccount("7e1d2c3b-4a59-4867-9c0b-5a4f3e2d1c0b"));
      // An id of the car-0123456789abcdef form is a create-account request id; an account id is
      // not.
      assertTrue(AmazonUtil.isCreateAccountRequestId("car-0123456789abcdef"));
      assertFalse(AmazonUtil.isCreateAccountRequestId("123456789012"));
      // The CREATE flow maps to the job resource type INIT_ACCOUNT_CREATE.
      assertEquals("INIT_ACCOUNT_CREATE", AmazonUtil.getJobResourceType(AccountFlow.CREATE.name()));

      // The encoded path is wrapped in slashes and decodes back with its space and @ intact; a
      // bare slash decodes to null.
      String path = AmazonUtil.getEncodedPath("acme user@acme");
      assertTrue(path.startsWith("/") && path.endsWith("/"));
      assertEquals("acme user@acme", AmazonUtil.getDecodedPath(path));
      assertEquals(null, AmazonUtil.getDecodedPath("/"));

      // Sixty letters plus @example.com give an account name cut to 50 characters.
      assertEquals(50, AmazonUtil.getAccountName("a".repeat(60) + "@example.com").length());
      // Too short an address and one with no @ are refused, a normal one passes, and notes of 301
      // characters are refused.
      assertThrows(BadRequestException.class, () -> AmazonUtil.validateAccountEmail("a@b.c"));
      assertThrows(BadRequestException.class, () -> AmazonUtil.validateAccountEmail("no-at-sign.example.com"));
      assertDoesNotThrow(() -> AmazonUtil.validateAccountEmail("acme@example.com"));
      assertThrows(BadRequestException.class, () -> AmazonUtil.validateAccountNotesLength("n".repeat(301)));
   }

   @Test
   void policiesComeFromTheShippedTemplates() {
      // The user policy is named userPolicy@account and grants s3:*.
      var userPolicy = AmazonUtil.getCreatePolicyRequest("123456789012");
      assertEquals("userPolicy@123456789012", userPolicy.getPolicyName());
      assertTrue(userPolicy.getPolicyDocument().contains("\"s3:*\""));
      // The ARN is arn:aws:iam::account:policy/ followed by the policy name.
      assertEquals("arn:aws:iam::123456789012:policy/userPolicy@123456789012",
            AmazonUtil.getGetUserPolicyRequest("123456789012").getPolicyArn());

      // true fills the effect with Allow and false with Deny, and neither document keeps the
      // effect placeholder.
      String allow = AmazonUtil.getOrgUnitScpDocument(true);
      String deny = AmazonUtil.getOrgUnitScpDocument(false);
      assertTrue(allow.contains("\"Effect\": \"Allow\"") && deny.contains("\"Effect\": \"Deny\""));
      assertFalse(allow.contains("<effect>") || deny.contains("<effect>"));

      // IAM answers an inline policy URL-encoded; the admin policy is kept only when it is the template
      var adminPolicy = AmazonUtil.getPutAdminPolicyRequest("admin@123456789012@t1", "123456789012");
      assertEquals("adminPolicy@123456789012", adminPolicy.getPolicyName());
      // The URL-encoded template document passes, while a document holding only a version is
      // refused.
      assertTrue(AmazonUtil.validateAdminPolicyDoc(URLEncoder.encode(adminPolicy.getPolicyDocument(), StandardCharsets.UTF_8)));
      assertFalse(AmazonUtil.validateAdminPolicyDoc(URLEncoder.encode("{\"Version\":\"2012-10-17\"}", StandardCharsets.UTF_8)));

      // With blank business notes the default notes are used, and the master account id fills its
      // placeholder.
      String notes = AmazonUtil.getInviteAccountNotes("100000000001", " ");
      assertTrue(notes.contains("100000000001") && notes.contains(AmazonUtil.DEFAULT_BUSSINESS_NOTES));
      assertFalse(notes.contains("<master-account-id>") || notes.contains("<business-notes>"));
   }

   private static StateTransfer transfer(AccountFlow flow, AccountAction action, AccountState oldState) {
      // The new state stays unset; the strategies compute it.
      return new StateTransfer(flow, action, oldState);
   }

   private static StateTransfer toState(AccountState oldState, AccountState newState) {
      // REUSE and SYNC_STATE only fill the required fields; the checks vary just the old and new
      // states.
      StateTransfer transfer = new StateTransfer(AccountFlow.REUSE, AccountAction.SYNC_STATE, oldState);
      transfer.setNewState(newState);
      return transfer;
   }
}
