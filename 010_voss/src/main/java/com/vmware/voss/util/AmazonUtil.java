/*
 * Static helpers for the AWS side of account onboarding, plus shared constants. The helpers build
 * IAM and Organizations policy requests from account ids and policy templates. They also derive
 * and parse admin user names and IAM paths, and validate account emails, notes and state
 * transitions. Policy and notes templates come from classpath resources through
 * getContentFromFile, which tries the bare name first and then the same name under "default/". The
 * admin and user policies fall back to AmazonPolicyDocuments when both resources are blank. The
 * class holds no mutable state and cannot be instantiated.
 */
package com.vmware.voss.util;

import com.amazonaws.arn.Arn;
import com.amazonaws.services.identitymanagement.model.CreatePolicyRequest;
import com.amazonaws.services.identitymanagement.model.GetPolicyRequest;
import com.amazonaws.services.identitymanagement.model.GetUserPolicyRequest;
import com.amazonaws.services.identitymanagement.model.PutUserPolicyRequest;
import com.amazonaws.services.organizations.model.PolicyType;
import com.vmware.voss.PlatformType;
import com.vmware.voss.constant.AmazonPolicyDocuments;
import com.vmware.voss.error.BadRequestException;
import com.vmware.voss.error.ErrorCategory;
import com.vmware.voss.error.InvalidRequestException;
import com.vmware.voss.error.NotFoundException;
import com.vmware.voss.i18n.MessageBundle;
import com.vmware.voss.model.AccountAction;
import com.vmware.voss.model.AccountFlow;
import com.vmware.voss.model.AccountState;
import com.vmware.voss.model.TenantOnboardTimeline;
import com.vmware.voss.model.internal.StateTransfer;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Util class for AWS.
 */
public class AmazonUtil {

   /**
    * Logger.
    */
   private static final Logger logger =
         LoggerFactory.getLogger(AmazonUtil.class);

   /**
    * Sleep length in seconds, used by the no-argument sleepToTakeEffect and reported by
    * getDefaultSleepTime.
    */
   private static final long SECONDS_TO_SLEEP = 10;
   /**
    * The default key size.
    */
   public static final int DEFAULT_SECRET_KEY_SIZE = 2;
   /**
    * The admin name prefix.
    */
   private static final String ADMIN_USER_NAME_PREFIX = "admin@";
   /**
    * The admin name suffix.
    */
   private static final String ADMIN_USER_NAME_SUFFIX = "%s@%s";
   /**
    * The admin user name format.
    */
   private static final String ADMIN_USER_NAME_FORMAT = ADMIN_USER_NAME_PREFIX
         + ADMIN_USER_NAME_SUFFIX;
   /**
    * Admin policy name format.
    */
   private static final String ADMIN_POLICY_NAME_FORMAT = "adminPolicy@%s";
   /**
    * The user policy name format.
    */
   private static final String USER_POLICY_NAME_FORMAT = "userPolicy@%s";
   /**
    * The policy arn format.
    */
   private static final String POLICY_ARN_FORMAT = "arn:aws:iam::%s:policy/%s";
   /**
    * The admin policy file name.
    */
   public static final String ADMIN_POLICY_FILE = "admin-policy.json";
   /**
    * The user policy file name.
    */
   private static final String USER_POLICY_FILE = "aws-user-policy.json";
   /**
    * The organization unit policy file name.
    */
   private static final String ORG_UNIT_POLICY_FILE = "org-unit-policy.json";
   /**
    * The effect placeholder.
    */
   private static final String EFFECT_PLACEHOLDER = "<effect>";
   /**
    * Substituted for every <effect> placeholder in the organization unit SCP template, chosen by
    * getOrgUnitScpDocument's isAllowEffect flag.
    */
   private static final String ALLOW_EFFECT = "Allow";
   private static final String DENY_EFFECT = "Deny";
   /**
    * The invite account notes file name.
    */
   private static final String INVITE_ACCOUNT_NOTES_FILE =
         "invite-account-notes";
   /**
    * Replaced by the primary account id in the invite notes template; the placeholder below is
    * replaced by the business notes.
    */
   private static final String PRIMARY_ACCOUNT_ID_PLACEHOLDER =
         "<master-account-id>";
   private static final String BUSINESS_NOTES_PLACEHOLDER = "<business-notes>";
   public static final String FULL_AWS_ACCESS_SCP_NAME = "FullAWSAccess";
   public static final String ALLOW_SERVICE_ACCESS_SCP_NAME =
         "AllowServiceAccess";
   public static final String DENY_SERVICE_ACCESS_SCP_NAME =
         "DenyServiceAccess";
   /**
    * getAccountName truncates emails longer than this to build an account name.
    */
   final static public int ACCOUNT_NAME_MAX_LENGTH = 50;
   final static private int ACCOUNT_EMAIL_MIN_LENGTH = 6;
   final static private int ACCOUNT_EMAIL_MAX_LENGTH = 64;
   final static private String ACCOUNT_EMAIL_FORMAT = "[^\\s@]+@[^\\s@]+\\.[^\\s@]+";
   final static private int ACCOUNT_INVITE_NOTES_MAX_LENGTH = 300;
   /**
    * isCreateAccountRequestId treats ids starting with this prefix as create-account request ids
    * rather than AWS account ids.
    */
   final static public String CREATE_ACCOUNT_ID_PREFIX = "car-";
   public final static String DEFAULT_BUSSINESS_NOTES = "This is a request to "
         + "enable object storage service for your tenant.";
   /**
    * Fallback classpath folder that getContentFromFile searches when the bare resource name yields
    * blank content.
    */
   private final static String DEFAULT_PATH = "default/";
   /**
    * Arn allowed roles.
    */
   public final static List<String> ALLOWED_ROLES =
         Arrays.asList("AWSServiceRoleForOrganizations",
               "AWSServiceRoleForSupport", "AWSServiceRoleForTrustedAdvisor",
               "OrganizationAccountAccessRole");
   /**
    * Amazon console url.
    */
   private static final String AMAZON_CONSOLE_BASE_URL =
         "https://console.aws.amazon.com";
   private static final String AMAZON_CONSOLE_URL_FORMAT =
         AMAZON_CONSOLE_BASE_URL + "/console/home?region=%s";
   private static final String AMAZON_CONSOLE_ORGANIZATIONS_URL_FORMAT =
         AMAZON_CONSOLE_BASE_URL + "/organizations";
   /**
    * Alias prefix.
    */
   public static final String KMS_KEY_ALIAS_PREFIX = "alias/";
   /**
    * Default alias name.
    */
   public static final String KMS_KEY_AWS_S3_ALIAS = "aws/s3";
   /**
    * Default Full alias name.
    */
   public static final String KMS_KEY_AWS_S3_FULL_ALIAS =
         KMS_KEY_ALIAS_PREFIX + KMS_KEY_AWS_S3_ALIAS;
   public static final String FOREIGN_ACCOUNT_FORMAT = "Foreign Account (%s)";
   public static final String TENANT_FORMAT = "Tenant (%s)";
   public static final String TASK_USER_NAME = "PROVIDER_ADMIN";
   /**
    * Exactly twelve digits, anchored at both ends, so isAwsAccount rejects ids that only contain
    * twelve digits somewhere inside them.
    */
   public static final String ACCOUNT_ID_PATTERN = "^\\d{12}$";
   public static final String FLOW_JOB_DATA_KEY = "flow";
   public static final String INIT_ACCOUNT_PREFIX = "INIT_ACCOUNT";
   /**
    * Example: getJobResourceType("REUSE") yields "INIT_ACCOUNT_REUSE".
    */
   public static final String INIT_ACCOUNT_FORMAT =
         INIT_ACCOUNT_PREFIX + "_%s";
   /**
    * Wraps an encoded user name in slashes to form an IAM path. The bare "/" below is the path
    * that getDecodedPath maps back to no user.
    */
   public static final String AWS_PATH_FORMAT = "/%s/";
   public static final String AWS_DEFAULT_PATH = "/";
   public static final String PURGE_ACCOUNT = "PURGE_ACCOUNT";
   public static final String GLOBAL_BUCKETS = "GLOBAL_BUCKETS";
   //ExtraInfo keys:
   public static final String BUCKETS_SYNC_TOTAL_NUMBER_KEY =
         "BUCKETS_SYNC_TOTAL_NUMBER";
   public static final String TENANTS_SYNC_TOTAL_NUMBER_KEY =
         "TENANTS_SYNC_TOTAL_NUMBER";
   public static final String BUCKETS_SYNCED_NUMBER_KEY = "BUCKETS_SYNCED_NUMBER";
   public static final String OBJECTS_SYNCED_NUMBER_KEY = "OBJECTS_SYNCED_NUMBER";
   public static final String TENANTS_SYNCED_NUMBER_KEY = "TENANTS_SYNCED_NUMBER";
   public static final int DEFAULT_TENANTS_SYNCED_ADD_VALUE = 1;
   public static final int COMPARE_AND_UPDATE_DB_STATUS_FAILED = 0;

   /**
    * Private so the class is used only through its static members.
    */
   private AmazonUtil() {
   }

   /**
    * Check whether the given account identifier is an AWS account.
    * @param accountId - accountId.
    * @return <code>true</code> if the accountId is an AWS account;
    * <code>false</code> otherwise.
    */
   public static boolean isAwsAccount(String accountId) {
      // The pattern is compiled on every call. accountId must be non-null, since Pattern.matcher
      // dereferences it.
      Pattern pattern = Pattern.compile(ACCOUNT_ID_PATTERN);
      return pattern.matcher(accountId).find();
   }

   public static long getDefaultSleepTime(){
      return SECONDS_TO_SLEEP;
   }

   public static void sleepToTakeEffect() {
      sleepToTakeEffect(SECONDS_TO_SLEEP);
   }

   /**
    * On interruption the sleep ends early, the error is logged, and the thread's interrupt flag is
    * set again so callers further up can still see the interrupt.
    */
   public static void sleepToTakeEffect(long seconds) {
      try {
         TimeUnit.SECONDS.sleep(seconds);
      } catch (InterruptedException ex) {
         logger.error(MessageBundle.INSTANCE.get("ERROR_SLEEP_THREAD",
               seconds), ex);
         Thread.currentThread().interrupt();
      }
   }

   /**
    * Blank user names yield null rather than a path. Otherwise the encoded name sits between
    * slashes, e.g. "/<encoded>/", which getDecodedPath reverses.
    */
   public static String getEncodedPath(String username) {
      if (StringUtils.isBlank(username)) {
         return null;
      }
      // Encode user name to avoid path since path doesn't support
      // any invalid character <,>,!,@. etc.
      return String.format(AWS_PATH_FORMAT,
            PlatformType.AMAZON.encodeUsername(username));
   }

   /**
    * Drops the first and last character, the slashes added by getEncodedPath, and then decodes the
    * rest. Blank input and the default "/" path both give null.
    */
   public static String getDecodedPath(String path) {
      if (StringUtils.isBlank(path) || AWS_DEFAULT_PATH.equals(path)) {
         return null;
      }
      return PlatformType.AMAZON.decodeUsername(
            path.substring(1, path.length() - 1));
   }

   /**
    * Parses the full ARN string with the SDK's Arn parser; for "arn:aws:iam::123456789012:user/x"
    * the result is "123456789012".
    */
   public static String getAccountIdFromArn(String arn) {
      return Arn.fromString(arn).getAccountId();
   }

   public static String getAmazonConsoleUrl(String region) {
      return String.format(AMAZON_CONSOLE_URL_FORMAT, region);
   }

   public static String getConsoleOrganizationJumpUrl() {
      return AMAZON_CONSOLE_ORGANIZATIONS_URL_FORMAT;
   }

   /**
    * Uses the same name as getCreatePolicyRequest, so this looks up the policy that request
    * creates. For account 123456789012 the ARN is
    * "arn:aws:iam::123456789012:policy/userPolicy@123456789012".
    */
   public static GetPolicyRequest getGetUserPolicyRequest(String accountId) {
      final String policyName = getUserPolicyName(accountId);
      return new GetPolicyRequest()
            .withPolicyArn(getUserPolicyArn(accountId, policyName));
   }

   public static CreatePolicyRequest getCreatePolicyRequest(
         String accountId) {
      return new CreatePolicyRequest()
            .withPolicyName(getUserPolicyName(accountId))
            .withPolicyDocument(getUserPolicyDocument(accountId));
   }

   /**
    * Builds an Organizations service control policy request. The content is passed in, typically
    * the text from getOrgUnitScpDocument.
    */
   public static
   com.amazonaws.services.organizations.model.CreatePolicyRequest getCreateOrgUnitPolicyRequest(
         String policyName, String policyDoc) {
      return new com.amazonaws.services.organizations.model.CreatePolicyRequest()
            .withName(policyName).withContent(policyDoc)
            .withDescription(
                  "Restrict the target object (OU / Account) to" + " "
                        + "have access to allowed services only.")
            .withType(PolicyType.SERVICE_CONTROL_POLICY);
   }

   /**
    * Reads the inline policy named adminPolicy@accountId from the admin user; it matches the name
    * written by getPutAdminPolicyRequest.
    */
   public static GetUserPolicyRequest getGetAdminPolicyRequest(
         String adminName, String accountId) {
      return new GetUserPolicyRequest()
            .withUserName(adminName)
            .withPolicyName(getAdminPolicyName(accountId));
   }

   /**
    * Attaches the admin policy document inline to the named admin user, under the same per-account
    * name that getGetAdminPolicyRequest reads.
    */
   public static PutUserPolicyRequest getPutAdminPolicyRequest(
         String adminName, String accountId) {
      return new PutUserPolicyRequest()
         .withUserName(adminName)
         .withPolicyName(getAdminPolicyName(accountId))
         .withPolicyDocument(getAdminPolicyDocument());
   }

   /**
    * Get back tenant admin user name prefix by account id.
    *
    * @param accountId - Account id.
    * @return admin user name prefix.
    */
   public static String getAdminUserNamePrefixByAccountId(String accountId) {
      // Yields "admin@" followed by the account id, the start of every name built by
      // getAdminUserName for that account.
      return ADMIN_USER_NAME_PREFIX + accountId;
   }

   /**
    * Create a user name for the provider to be able to log on to AWS console.
    * The account id and tenant id are encoded in the admin username as
    * admin@accountId@tenantId.
    *
    * @param accountId - AWS account id.
    * @param tenantId  - tenant id.
    * @return generated user name.
    */
   public static String getAdminUserName(String accountId, String tenantId) {
      return String.format(ADMIN_USER_NAME_FORMAT, accountId, tenantId);
   }

   /**
    * Reverses getAdminUserName by taking the text between the "admin@" prefix and the last '@'.
    * "admin@111@t1" gives "111". A name with no second '@' makes the end index fall before the
    * start, and substring throws.
    */
   public static String getAccountId(String adminUserName) {
      return adminUserName
            .substring(ADMIN_USER_NAME_PREFIX.length(),
                  adminUserName.lastIndexOf("@"));
   }

   /**
    * Only the fixed "admin@" prefix is checked; the account and tenant parts are not verified.
    */
   public static boolean isTenantAdmin(String username) {
      return username.startsWith(ADMIN_USER_NAME_PREFIX);
   }

   /**
    * Loads a classpath resource as UTF-8 through this class's loader. A missing or unreadable
    * resource is logged and yields an empty string instead of an exception.
    */
   public static String getResource(String name) {
      try {
         return IOUtils.resourceToString(name, StandardCharsets.UTF_8,
               AmazonUtil.class.getClassLoader());
      } catch (IOException ex) {
         logger.error("The policy template {} is not found in "
               + "resources. Empty policy used.", name);
      }
      return "";
   }

   /**
    * Blank business notes are replaced by the default text. The template must exist, because a
    * missing one raises NotFoundException.
    */
   public static String getInviteAccountNotes(String primaryAccountId,
                                              String businessNotes) {
      if (StringUtils.isBlank(businessNotes)) {
         businessNotes = DEFAULT_BUSSINESS_NOTES;
      }
      return getContentFromFile(INVITE_ACCOUNT_NOTES_FILE, true)
            .replace(PRIMARY_ACCOUNT_ID_PLACEHOLDER, primaryAccountId)
            .replace(BUSINESS_NOTES_PLACEHOLDER, businessNotes);
   }

   /**
    * The resource template wins when it has content. Otherwise the built-in format from
    * AmazonPolicyDocuments is used unchanged, with no account id filled in.
    */
   private static String getAdminPolicyDocument() {
      final String adminPolicyByResource =
            getContentFromFile(ADMIN_POLICY_FILE, false);
      if (!StringUtils.isBlank(adminPolicyByResource)) {
         return adminPolicyByResource;
      }
      return AmazonPolicyDocuments.getAdminPolicyDocumentFormat();
   }

   /**
    * The stored document is URL-decoded and then compared as exact strings with the expected admin
    * policy. Any whitespace or ordering difference therefore counts as a mismatch.
    */
   public static boolean validateAdminPolicyDoc(String policyDoc) {
      return getAdminPolicyDocument().equals(decodePolicy(policyDoc));
   }

   private static String decodePolicy(String policyDoc) {
      return URLDecoder.decode(policyDoc);
   }

   /**
    * A non-blank resource template is returned verbatim without the account id. Only the built-in
    * fallback format has accountId formatted into it.
    */
   private static String getUserPolicyDocument(String accountId) {
      final String userPolicyByResource =
            getContentFromFile(USER_POLICY_FILE, false);
      if (!StringUtils.isBlank(userPolicyByResource)) {
         return userPolicyByResource;
      }
      return String.format(AmazonPolicyDocuments.getUserPolicyDocumentFormat(),
            accountId);
   }

   /**
    * The template is required, so a missing file throws NotFoundException. replaceAll treats
    * "<effect>" as a regex, which matches it literally, and every occurrence becomes Allow or
    * Deny.
    */
   public static String getOrgUnitScpDocument(boolean isAllowEffect) {
      final String getOrgUnitScpByResource =
            getContentFromFile(ORG_UNIT_POLICY_FILE, true);
      return getOrgUnitScpByResource.replaceAll(EFFECT_PLACEHOLDER,
            isAllowEffect ? ALLOW_EFFECT : DENY_EFFECT);
   }

   /**
    * Suspended accounts get the "closing" message and all others get the "not exists" message,
    * both parameterized by the account id.
    */
   public static String getAbnormalMsg(String accountId, boolean isSuspended) {
      return isSuspended ?
            MessageBundle.INSTANCE
            .get("FORBIDDEN_DUE_TO_ACCOUNT_IS_CLOSING", accountId) :
            MessageBundle.INSTANCE
            .get("FORBIDDEN_DUE_TO_ACCOUNT_NOT_EXISTS", accountId);
   }

   private static String getAdminPolicyName(String accountId) {
      return String.format(ADMIN_POLICY_NAME_FORMAT, accountId);
   }

   /**
    * Looks up the bare name first, then the name under "default/". An exception is raised only
    * when both are blank and isThrowException is true; otherwise blank content comes back as an
    * empty string.
    */
   public static String getContentFromFile(String fileName,
                                           boolean isThrowException){
      String resourceContent = getResource(fileName);
      if (StringUtils.isNotBlank(resourceContent)) {
         return resourceContent;
      }
      resourceContent = getResource(DEFAULT_PATH + fileName);
      if (!StringUtils.isNotBlank(resourceContent) && isThrowException){
         throw new NotFoundException("FILE_NOT_FOUND",
               new Object[]{ fileName });
      }
      return resourceContent;
   }

   /**
    * Blank or null notes are accepted. Non-blank notes longer than 300 characters are rejected
    * with the limit in the error arguments.
    */
   public static void validateAccountNotesLength(String notes) {
      if (StringUtils.isNotBlank(notes)) {
         if (notes.length() > ACCOUNT_INVITE_NOTES_MAX_LENGTH) {
            throw new BadRequestException(ErrorCategory.INVALID_REQUEST,
                  "ACCOUNT_NOTES_MAX_SIZE_EXCEEDED",
                  new Object[] { ACCOUNT_INVITE_NOTES_MAX_LENGTH });
         }
      }
   }

   public static void validateAccountIdNotBlank(String accountId) {
      if (StringUtils.isBlank(accountId)) {
         throw new InvalidRequestException("ERROR_NULL_REQUEST_BODY");
      }
   }

   public static void validateAccountEmail(String email) {
      if (StringUtils.isBlank(email)) {
         throw new InvalidRequestException("ERROR_NULL_REQUEST_BODY");
      }
      if (email.length() < ACCOUNT_EMAIL_MIN_LENGTH ||
            email.length() > ACCOUNT_EMAIL_MAX_LENGTH) {
         throw new BadRequestException(ErrorCategory.INVALID_REQUEST,
               "ACCOUNT_EMAIL_SIZE_EXCEEDED",
               new Object[] { ACCOUNT_EMAIL_MIN_LENGTH,
                     ACCOUNT_EMAIL_MAX_LENGTH });
      }
      Pattern pattern = Pattern.compile(ACCOUNT_EMAIL_FORMAT);
      // matches() requires the whole string to match the pattern.
      if (!pattern.matcher(email).matches()){
         throw new BadRequestException(ErrorCategory.INVALID_REQUEST,
               "ACCOUNT_EMAIL_FORMAT_ERROR", new Object[] {email});
      }
   }

   /**
    * A 60-character email yields its first 50 characters; shorter emails are returned as they are.
    */
   public static String getAccountName(String email) {
      return email.length() > ACCOUNT_NAME_MAX_LENGTH ?
            email.substring(0, ACCOUNT_NAME_MAX_LENGTH) : email;
   }

   private static String getUserPolicyName(String accountId) {
      return String.format(USER_POLICY_NAME_FORMAT, accountId);
   }

   /**
    * Returns false for null instead of failing.
    */
   public static boolean isCreateAccountRequestId(String accountId){
      return accountId != null && accountId.startsWith(CREATE_ACCOUNT_ID_PREFIX);
   }

   public static String getJobResourceType(String flow){
      return String.format(INIT_ACCOUNT_FORMAT, flow);
   }

   private static String getUserPolicyArn(String accountId, String policyName) {
      return String.format(POLICY_ARN_FORMAT, accountId, policyName);
   }

   /**
    * Two transitions are allowed: any state that isPendingState accepts moving to READY, and
    * PENDING_ACCEPT moving to PENDING_AUTHORIZE. All other old/new pairs give false.
    */
   public static boolean validateSetAccountToReady(StateTransfer transfer){
      return (AccountState.isPendingState(transfer.getOldState()) && AccountState.READY == transfer.getNewState()) ||
            (AccountState.PENDING_ACCEPT == transfer.getOldState() &&
                  AccountState.PENDING_AUTHORIZE == transfer.getNewState());
   }

   /**
    * True for pending states and for PENDING_ACCEPT. READY counts only when the flow is REUSE.
    */
   public static boolean validateAbnormalState(AccountFlow flow, AccountState state){
      return AccountState.isPendingState(state) ||
            ( AccountFlow.REUSE == flow  && AccountState.READY == state ) ||
            AccountState.PENDING_ACCEPT == state;
   }

   public static boolean validateAccountAbnormal(TenantOnboardTimeline.AccountHealth accountHealth){
      return TenantOnboardTimeline.AccountHealth.ABNORMAL == accountHealth;
   }

   /**
    * equals is called on state1 and action1, so those two must be non-null; state2 and action2 may
    * be null, which simply gives false.
    */
   public static boolean validateStateAndAction(AccountState state1, AccountState state2,
                                                AccountAction action1, AccountAction action2){
      return state1.equals(state2) && action1.equals(action2);

   }

   /**
    * Sub kms key alias full name to alias name to display.
    * @return The alias name without the alias prefix.
    */
   public static String subKmsKeyAliasName(String fullAlias) {
      // Blank input, including null, is returned unchanged. "alias/aws/s3" becomes "aws/s3", and
      // an alias without the prefix is returned as it is.
      if (StringUtils.isBlank(fullAlias)) {
         return fullAlias;
      }
      return fullAlias.startsWith(KMS_KEY_ALIAS_PREFIX) ?
            fullAlias.substring(KMS_KEY_ALIAS_PREFIX.length()) : fullAlias;
   }

   /**
    * These wrappers fetch a localized message by fixed key, with the given name as the message
    * argument.
    */
   public static String wrapWithTextAccount(String name) {
      return MessageBundle.INSTANCE.get("ACCOUNT", name);
   }

   public static String wrapWithTextTenant(String name) {
      return MessageBundle.INSTANCE.get("TENANT", name);
   }

   public static String wrapWithTextGroup(String name) {
      return MessageBundle.INSTANCE.get("GROUP", name);
   }

   public static String fillWithTextMyTenant() {
      return MessageBundle.INSTANCE.get("MY_TENANT");
   }

   public enum ParentType {
      ORGANIZATIONAL_UNIT,
      ROOT
   }

   public enum HandshakePartyType {
      ACCOUNT,
      EMAIL,
      ORGANIZATION
   }
}
