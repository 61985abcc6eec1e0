/*
 * Implements the admin client contract for the Amazon platform. Tenants are Organizations
 * organizational units keyed by the account id, and account, unit and service control policy work
 * all goes through orgManager. IAM users, policies and access keys inside a member account are
 * handled either with an IAM client built from assumed-role credentials or through the
 * getResponseWithRetry and getResponseDependsOnRole helpers inherited from AmazonClientBase. Usage
 * figures come from the bucket info repository rather than from live calls. Account cleanup has to
 * run in a fixed order: policies are detached and deleted before roles, users and groups are
 * removed.
 */
package com.vmware.voss.client.impl;

import com.amazonaws.AmazonWebServiceResult;
import com.amazonaws.ResponseMetadata;
import com.amazonaws.services.identitymanagement.AmazonIdentityManagement;
import com.amazonaws.services.identitymanagement.model.AccessKey;
import com.amazonaws.services.identitymanagement.model.AccessKeyMetadata;
import com.amazonaws.services.identitymanagement.model.AmazonIdentityManagementException;
import com.amazonaws.services.identitymanagement.model.AttachUserPolicyRequest;
import com.amazonaws.services.identitymanagement.model.CreateAccessKeyRequest;
import com.amazonaws.services.identitymanagement.model.CreateAccessKeyResult;
import com.amazonaws.services.identitymanagement.model.CreatePolicyRequest;
import com.amazonaws.services.identitymanagement.model.CreatePolicyResult;
import com.amazonaws.services.identitymanagement.model.CreateUserRequest;
import com.amazonaws.services.identitymanagement.model.CreateUserResult;
import com.amazonaws.services.identitymanagement.model.DeleteAccessKeyRequest;
import com.amazonaws.services.identitymanagement.model.DeleteAccessKeyResult;
import com.amazonaws.services.identitymanagement.model.DeleteGroupRequest;
import com.amazonaws.services.identitymanagement.model.DeletePolicyRequest;
import com.amazonaws.services.identitymanagement.model.DeletePolicyVersionRequest;
import com.amazonaws.services.identitymanagement.model.DeleteRoleRequest;
import com.amazonaws.services.identitymanagement.model.DeleteUserRequest;
import com.amazonaws.services.identitymanagement.model.DeleteUserResult;
import com.amazonaws.services.identitymanagement.model.DetachGroupPolicyRequest;
import com.amazonaws.services.identitymanagement.model.DetachRolePolicyRequest;
import com.amazonaws.services.identitymanagement.model.DetachUserPolicyRequest;
import com.amazonaws.services.identitymanagement.model.GetAccessKeyLastUsedRequest;
import com.amazonaws.services.identitymanagement.model.GetAccessKeyLastUsedResult;
import com.amazonaws.services.identitymanagement.model.GetPolicyRequest;
import com.amazonaws.services.identitymanagement.model.GetPolicyResult;
import com.amazonaws.services.identitymanagement.model.GetUserRequest;
import com.amazonaws.services.identitymanagement.model.GetUserResult;
import com.amazonaws.services.identitymanagement.model.Group;
import com.amazonaws.services.identitymanagement.model.ListAccessKeysRequest;
import com.amazonaws.services.identitymanagement.model.ListAccessKeysResult;
import com.amazonaws.services.identitymanagement.model.ListEntitiesForPolicyRequest;
import com.amazonaws.services.identitymanagement.model.ListEntitiesForPolicyResult;
import com.amazonaws.services.identitymanagement.model.ListGroupsRequest;
import com.amazonaws.services.identitymanagement.model.ListGroupsResult;
import com.amazonaws.services.identitymanagement.model.ListPoliciesRequest;
import com.amazonaws.services.identitymanagement.model.ListPoliciesResult;
import com.amazonaws.services.identitymanagement.model.ListPolicyVersionsRequest;
import com.amazonaws.services.identitymanagement.model.ListRolesRequest;
import com.amazonaws.services.identitymanagement.model.ListRolesResult;
import com.amazonaws.services.identitymanagement.model.ListUsersRequest;
import com.amazonaws.services.identitymanagement.model.ListUsersResult;
import com.amazonaws.services.identitymanagement.model.NoSuchEntityException;
import com.amazonaws.services.identitymanagement.model.Policy;
import com.amazonaws.services.identitymanagement.model.PolicyGroup;
import com.amazonaws.services.identitymanagement.model.PolicyRole;
import com.amazonaws.services.identitymanagement.model.PolicyScopeType;
import com.amazonaws.services.identitymanagement.model.PolicyUser;
import com.amazonaws.services.identitymanagement.model.PolicyVersion;
import com.amazonaws.services.identitymanagement.model.Role;
import com.amazonaws.services.identitymanagement.model.StatusType;
import com.amazonaws.services.identitymanagement.model.UpdateAccessKeyRequest;
import com.amazonaws.services.identitymanagement.model.UpdateAccessKeyResult;
import com.amazonaws.services.identitymanagement.model.User;
import com.amazonaws.services.organizations.model.AWSOrganizationsException;
import com.amazonaws.services.organizations.model.Account;
import com.amazonaws.services.organizations.model.CreateAccountState;
import com.amazonaws.services.organizations.model.CreateAccountStatus;
import com.amazonaws.services.organizations.model.Handshake;
import com.amazonaws.services.organizations.model.OrganizationalUnit;
import com.amazonaws.services.organizations.model.PolicySummary;
import com.amazonaws.services.s3.model.Bucket;
import com.amazonaws.services.securitytoken.model.Credentials;
import com.vmware.voss.AppEnv;
import com.vmware.voss.PlatformType;
import com.vmware.voss.annotation.ConditionalOnPlatform;
import com.vmware.voss.client.AdminClient;
import com.vmware.voss.client.util.AdminClientUtils;
import com.vmware.voss.data.model.PlatformUserMapping;
import com.vmware.voss.data.model.UserKeyInfo;
import com.vmware.voss.data.repository.BucketInfoRepository;
import com.vmware.voss.data.repository.PlatformUserMappingRepository;
import com.vmware.voss.error.BadRequestException;
import com.vmware.voss.error.ErrorCategory;
import com.vmware.voss.error.ForbiddenException;
import com.vmware.voss.error.NotFoundException;
import com.vmware.voss.error.NotImplementedException;
import com.vmware.voss.i18n.MessageBundle;
import com.vmware.voss.model.CommonUsage;
import com.vmware.voss.model.Page;
import com.vmware.voss.model.PlatformInfo;
import com.vmware.voss.model.S3Credential;
import com.vmware.voss.model.TenantUser;
import com.vmware.voss.model.UsageScope;
import com.vmware.voss.model.internal.BucketList;
import com.vmware.voss.model.internal.StorageTenant;
import com.vmware.voss.model.internal.StorageUser;
import com.vmware.voss.param.PageBuilder;
import com.vmware.voss.service.TenantAliasService;
import com.vmware.voss.util.AmazonEndpointUtil;
import com.vmware.voss.util.AmazonModelConverter;
import com.vmware.voss.util.AmazonUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@ConditionalOnPlatform(platforms = PlatformType.AMAZON, type = AdminClient.class)
public class AmazonAdminClient extends AmazonClientBase implements AdminClient {

  private final static Logger logger = LoggerFactory.getLogger(AmazonAdminClient.class);
  private static final String ERROR_GET_USERS_FROM_ACCOUNT = "ERROR_GET_USERS_FROM_ACCOUNT";

  /**
   * Handles every Organizations call in this class, covering accounts, organizational units,
   * handshakes and service control policies.
   */
  @Autowired
  private AmazonOrganizationClientImpl orgManager;

  /**
   * Used only by getStorageTenantUsage, to move between account ids and tenant alias ids.
   */
  @Autowired
  private TenantAliasService aliasService;

  /**
   * Source of the usage summaries; each summarize query is read through its first row only.
   */
  @Autowired
  private BucketInfoRepository bucketInfoRepository;

  /**
   * Maps a platform user id to the user name that buckets are recorded under, for getUserUsage.
   */
  @Autowired
  private PlatformUserMappingRepository mappingRepository;

  /**
   * Supplies the service endpoints and logo asset settings that customizePlatformInfo publishes.
   */
  @Autowired
  private AppEnv appEnv;

  /**
   * Message key for NotFoundException when Organizations cannot describe the given account id.
   */
  private static final String AWS_ACCOUNT_NOT_FOUND = "AWS_ACCOUNT_NOT_FOUND";


  // >>>>>>>>>>>>>>>>>>>>>>>> Implementation of AdminClient interface <<<<<<<<<<<<<<<<<<<<<<<<

  @Override
  public List<StorageTenant> listTenants() {

    // orgManager decides which parent is listed, because no parent is passed in. Each unit becomes
    // a tenant, and any unit the converter maps to null is dropped by the filter below.
    List<OrganizationalUnit> organizationalUnits = orgManager.listOrganizationalUnitsForParent();
    if (CollectionUtils.isEmpty(organizationalUnits)) {
      return Collections.emptyList();
    }

    return organizationalUnits.stream()
        .map(AmazonModelConverter::toStorageTenantModel)
        .filter(Objects::nonNull)
        .collect(Collectors.toList());
  }

  @Override
  public Page<StorageTenant> getStorageTenants(long offset, long limit, String filter) {
    // The whole tenant list is filtered in memory before paging. The total is the filtered count:
    // with 25 tenants and 12 matching the filter, total is 12 whatever the offset and limit are.
    List<StorageTenant> storageTenants = listTenants().stream()
        .filter(
            storageTenant -> AdminClientUtils.filter(filter, storageTenant)).collect(Collectors.toList());
    long total = storageTenants.size();
    return new PageBuilder<>(storageTenants, offset, limit, true)
        .total(total)
        .build();
  }

  @Override
  public boolean hasTenant(String accountId) {
    // Every exception is logged and turned into false. This includes the NotFoundException that
    // getTenant throws when a unit exists but its account cannot be described.
    try {
      StorageTenant t = getTenant(accountId);
      return t != null;
    } catch (Exception e) {
      logger.error(e.getMessage());
      return false;
    }
  }

  @Override
  public StorageTenant getTenant(String accountId) {

    // The unit is looked up before the account. A missing unit means the tenant does not exist and
    // gives null, while a unit whose account is missing is treated as an error.
    OrganizationalUnit orgUnit = orgManager.getOrganizationalUnit(accountId);
    if (orgUnit == null) {
      return null;
    }

    Account account = orgManager.describeAccount(accountId);
    if (account == null) {
      throw new NotFoundException(AWS_ACCOUNT_NOT_FOUND, accountId);
    }
    return AmazonModelConverter.toStorageTenantModel(orgUnit);
  }

  @Override
  public StorageTenant createTenant(StorageTenant tenant) {

    // The tenant's group id is the account id. The account is checked before any unit is created,
    // so a missing account leaves nothing behind in Organizations.
    String accountId = tenant.getGroupId();
    Account account = orgManager.describeAccount(accountId);

    if (account == null) {
      throw new NotFoundException(AWS_ACCOUNT_NOT_FOUND, accountId);
    }

    // If unit creation returns null, the method returns null and the account is not moved.
    OrganizationalUnit orgUnit = orgManager.createOrganizationalUnit(accountId);
    if (orgUnit == null) {
      return null;
    }

    // Add account to the organization unit
    orgManager.moveAccount(account.getId(), orgUnit.getId());

    // Returns the caller's tenant object unchanged, unlike createOrUpdateTenant, which converts
    // the unit.
    return tenant;
  }

  @Override
  public String createAccount(String email) {
    // The e-mail is checked for uniqueness first by scanning every account. Organizations failures
    // are logged and rethrown as BadRequestException carrying the service's own error message.
    try {
      if (getAccountByEmail(email) != null) {
        throw new ForbiddenException("FORBIDDEN_DUE_TO_EMAIL_ASSOCIATED", email);
      }
      return orgManager.createAccount(email).getId();
    } catch (AWSOrganizationsException e) {
      logger.warn(MessageBundle.INSTANCE.get("ERROR_CREATE_ACCOUNT", email), e);
      throw new BadRequestException(ErrorCategory.INVALID_REQUEST,"ERROR_CREATE_ACCOUNT", email,
          e.getErrorMessage());
    }
  }

  /**
   * Exact, case-sensitive e-mail match; the first matching account wins, and null is returned when
   * there are no accounts or none matches.
   */
  private Account getAccountByEmail(String email) {
    List<Account> accounts = orgManager.listAccounts();
    if (CollectionUtils.isEmpty(accounts)) {
      return null;
    }
    return accounts.stream().filter(ac -> ac.getEmail().equals(email)).findFirst().orElse(null);
  }

  @Override
  public String inviteAccount(String accountId, String notes) {
    return orgManager.inviteAccountToOrganization(accountId, notes);
  }

  @Override
  public String cancelInvite(String accountId) {
    return orgManager.cancelHandshake(accountId);
  }

  @Override
  public boolean resetAccount(String accountId, String orgUnitId) {
    // Returns false without changing anything when the account cannot be described.
    Account account = describeAccount(accountId);
    if (account == null) {
      return false;
    }

    // The deny SCP is attached to the account itself before the move, so the account is already
    // restricted when it lands in its new parent.
    attachDeniedScp(accountId);

    // A blank or null unit id sends the account to the organization root. For example, passing " "
    // moves it to orgManager.getRootOrgId().
    return orgManager.moveAccount(accountId,
        StringUtils.isBlank(orgUnitId) ? orgManager.getRootOrgId() : orgUnitId);
  }

  @Override
  public boolean removeAccount(String accountId) {
    // Returns false without calling removal when the account cannot be described.
    Account account = describeAccount(accountId);
    if (account == null) {
      return false;
    }

    return orgManager.removeAccount(accountId);
  }

  @Override
  public boolean validateAccountCleanUp(String accountId) {
    // Checks groups, then customer-managed policies, then users, and returns false at the first
    // non-empty list. Roles are not checked. Users are listed through getResponseWithRetry, while
    // groups and policies use the assumed-role client.
    Credentials sessionToken = stsManager.getAssumedRoleCredentials(accountId);
    AmazonIdentityManagement client = getIamClient(sessionToken);

    List<Group> groups = listGroups(accountId, client);
    if (!CollectionUtils.isEmpty(groups)) {
      return false;
    }

    List<Policy> policies = listPolicies(accountId, client);
    if (!CollectionUtils.isEmpty(policies)) {
      return false;
    }

    List<User> users = listUsers(accountId);
    return CollectionUtils.isEmpty(users);
  }

  @Override
  public boolean cleanUpAccount(String accountId) {
    // Policies go first because IAM refuses to delete roles, users or groups that still have
    // managed policies attached. Roles named in AmazonUtil.ALLOWED_ROLES are kept. User deletion
    // failures are logged and skipped, but exceptions from the other IAM calls propagate. The
    // method returns true whenever it completes.
    Credentials sessionToken = stsManager.getAssumedRoleCredentials(accountId);
    AmazonIdentityManagement client = getIamClient(sessionToken);

    List<Policy> policies = listPolicies(accountId, client);
    cleanUpPolicies(policies, sessionToken);

    List<Role> roles = listRoles(accountId, client);
    if (!CollectionUtils.isEmpty(roles)) {
      roles.stream()
          .filter(r -> !AmazonUtil.ALLOWED_ROLES.contains(r.getRoleName()))
          .forEach(r -> client.deleteRole(new DeleteRoleRequest().withRoleName(r.getRoleName())));
    }

    List<User> users = listUsers(accountId);
    if (!CollectionUtils.isEmpty(users)) {
      users.forEach(u -> deleteUser(accountId, u.getUserName()));
    }

    // Groups are deleted last, after their users are gone.
    List<Group> groups = listGroups(accountId, client);
    if (!CollectionUtils.isEmpty(groups)) {
      groups.forEach(
          g -> client.deleteGroup(new DeleteGroupRequest().withGroupName(g.getGroupName())));
    }

    return true;
  }

  /**
   * Policies are deleted one at a time, and an exception on one stops the rest because forEach
   * does not catch it.
   */
  private void cleanUpPolicies(List<Policy> policies, Credentials credentials) {
    if (CollectionUtils.isEmpty(policies)) {
      return;
    }

    policies.forEach(p -> deletePolicy(p, credentials));
  }

  /**
   * IAM only deletes a managed policy once it is detached from every role, user and group and has
   * no non-default versions, so those steps run first. Each call builds its own IAM client from
   * the credentials.
   */
  private void deletePolicy(Policy policy, Credentials credentials) {
    AmazonIdentityManagement client = getIamClient(credentials);
    ListEntitiesForPolicyResult entitiesForPolicy = client.listEntitiesForPolicy(
        new ListEntitiesForPolicyRequest().withPolicyArn(policy.getArn()));

    detachRolesForPolicy(policy, entitiesForPolicy, client);
    detachUsersForPolicy(policy, entitiesForPolicy, client);
    detachGroupsForPolicy(policy, entitiesForPolicy, client);
    deleteNotDefaultVersionsForPolicy(policy, client);

    getIamClient(credentials).deletePolicy(new DeletePolicyRequest().withPolicyArn(policy.getArn()));
  }

  private void detachRolesForPolicy(Policy policy,
      ListEntitiesForPolicyResult entitiesForPolicy,
      AmazonIdentityManagement client) {
    // The entities come from the listing done once in deletePolicy, not from a new request.
    List<PolicyRole> roles = entitiesForPolicy.getPolicyRoles();
    if (!CollectionUtils.isEmpty(roles)) {
      roles.forEach(r -> client.detachRolePolicy(new DetachRolePolicyRequest()
          .withPolicyArn(policy.getArn()).withRoleName(r.getRoleName())));
    }
  }

  private void detachUsersForPolicy(Policy policy,
      ListEntitiesForPolicyResult entitiesForPolicy, AmazonIdentityManagement client) {
    List<PolicyUser> users = entitiesForPolicy.getPolicyUsers();
    if (!CollectionUtils.isEmpty(users)) {
      users.forEach(u -> client.detachUserPolicy(new DetachUserPolicyRequest()
          .withPolicyArn(policy.getArn()).withUserName(u.getUserName())));
    }
  }

  private void detachGroupsForPolicy(Policy policy,
      ListEntitiesForPolicyResult entitiesForPolicy,
      AmazonIdentityManagement client) {
    List<PolicyGroup> groups = entitiesForPolicy.getPolicyGroups();
    if (!CollectionUtils.isEmpty(groups)) {
      groups.forEach(g -> client.detachGroupPolicy(new DetachGroupPolicyRequest()
          .withPolicyArn(policy.getArn()).withGroupName(g.getGroupName())));
    }
  }

  /**
   * The default version cannot be deleted on its own and is removed together with the policy
   * itself.
   */
  private void deleteNotDefaultVersionsForPolicy(Policy policy,
      AmazonIdentityManagement client) {
    List<PolicyVersion> policyVersions = client.listPolicyVersions(
        new ListPolicyVersionsRequest().withPolicyArn(policy.getArn())).getVersions();
    policyVersions.stream()
        .filter(pv -> !pv.isDefaultVersion())
        .forEach(pv -> client.deletePolicyVersion(new DeletePolicyVersionRequest()
            .withPolicyArn(policy.getArn()).withVersionId(pv.getVersionId())));
  }

  private List<Policy> listPolicies(String accountId, AmazonIdentityManagement client) {
    try {
      // Local scope limits the list to customer-managed policies, so Amazon-managed policies are
      // never deleted by cleanup.
      ListPoliciesRequest request = new ListPoliciesRequest().withScope(PolicyScopeType.Local);
      ListPoliciesResult result = client.listPolicies(request);
      if (CollectionUtils.isEmpty(result.getPolicies())) {
        return Collections.emptyList();
      }
      List<Policy> policies = new ArrayList<>(result.getPolicies());
      // Follows the marker until IAM reports the result is no longer truncated. The same request
      // object is reused with its marker updated.
      while (result.isTruncated()) {
        result = client.listPolicies(request.withMarker(result.getMarker()));
        policies.addAll(result.getPolicies());
      }
      return policies;
    } catch (AmazonIdentityManagementException e) {
      // Any IAM error becomes a ForbiddenException carrying the account id and the IAM error code.
      throw new ForbiddenException(e, "ERROR_GET_POLICIES_FROM_ACCOUNT", accountId, e.getErrorCode());
    }
  }

  private List<User> listUsers(String accountId) {
    try {
      ListUsersRequest request = new ListUsersRequest();
      // Unlike the other list helpers, this one takes no client and goes through
      // getResponseWithRetry keyed by the account id.
      ListUsersResult result = getResponseWithRetry(accountId, request, AmazonAdminRequestHelper.listUsers);
      if (CollectionUtils.isEmpty(result.getUsers())) {
        return Collections.emptyList();
      }
      List<User> users = new ArrayList<>(result.getUsers());
      while (result.isTruncated()) {
        result = getResponseWithRetry(accountId, request.withMarker(result.getMarker()), AmazonAdminRequestHelper.listUsers);
        users.addAll(result.getUsers());
      }
      return users;
    } catch (AmazonIdentityManagementException e) {
      // IAM errors become ForbiddenException with the IAM error code, so callers such as
      // validateAccountCleanUp see an exception rather than an empty list.
      throw new ForbiddenException(e, ERROR_GET_USERS_FROM_ACCOUNT, accountId, e.getErrorCode());
    }
  }

  private List<Role> listRoles(String accountId, AmazonIdentityManagement client) {
    try {
      ListRolesRequest request = new ListRolesRequest();
      // Uses the same marker-paging pattern as listPolicies, over the caller's assumed-role
      // client.
      ListRolesResult result = client.listRoles(request);
      if (CollectionUtils.isEmpty(result.getRoles())) {
        return Collections.emptyList();
      }
      List<Role> roles = new ArrayList<>(result.getRoles());
      while (result.isTruncated()) {
        result = client.listRoles(request.withMarker(result.getMarker()));
        roles.addAll(result.getRoles());
      }
      return roles;
    } catch (AmazonIdentityManagementException e) {
      throw new ForbiddenException(e, "ERROR_GET_ROLES_FROM_ACCOUNT", accountId, e.getErrorCode());
    }
  }

  private List<Group> listGroups(String accountId, AmazonIdentityManagement client) {
    try {
      ListGroupsRequest request = new ListGroupsRequest();
      // Uses the same marker-paging pattern as listRoles. An empty first page returns an immutable
      // empty list.
      ListGroupsResult result = client.listGroups(request);
      if (CollectionUtils.isEmpty(result.getGroups())) {
        return Collections.emptyList();
      }
      List<Group> groups = new ArrayList<>(result.getGroups());
      while (result.isTruncated()) {
        result = client.listGroups(request.withMarker(result.getMarker()));
        groups.addAll(result.getGroups());
      }
      return groups;
    } catch (AmazonIdentityManagementException e) {
      throw new ForbiddenException(e, "ERROR_GET_GROUPS_FROM_ACCOUNT", accountId, e.getErrorCode());
    }
  }

  @Override
  public Account describeAccount(String accountId) {
    return orgManager.describeAccount(accountId);
  }

  @Override
  public List<Account> listAccountsInRootWithoutPrimaryAccountId() {
    // The primary account is removed from the root's accounts. For example, a root holding primary
    // P plus A and B gives [A, B].
    List<Account> accountsInRoot = orgManager.listAccountsForParent(orgManager.getRootOrgId());
    String primaryAccountId = orgManager.getPrimaryAccountId();
    return CollectionUtils.isEmpty(accountsInRoot) ? Collections.emptyList() :
        accountsInRoot.stream()
            .filter(a -> !a.getId().equals(primaryAccountId))
            .collect(Collectors.toList());
  }

  @Override
  public String getPrimaryAccountId() {
    return orgManager.getPrimaryAccountId();
  }

  @Override
  public List<Account> listAccounts() {
    return orgManager.listAccounts();
  }

  @Override
  public CreateAccountStatus getCreateAccountStatus(String accountId) {
    return orgManager.getCreateAccountStatus(accountId);
  }

  @Override
  public Account getAccountByRequestId(String createAccountRequestId) {
    // Only the SUCCEEDED state yields an account. Any other state, or a null status, gives null.
    // The enum name is compared with the status string.
    CreateAccountStatus accountStatus = getCreateAccountStatus(createAccountRequestId);
    if (accountStatus != null && CreateAccountState.SUCCEEDED.name().equals(accountStatus.getState())) {
      return describeAccount(accountStatus.getAccountId());
    }
    return null;
  }

  @Override
  public Handshake getHandshake(String accountId) {
    return orgManager.getHandshake(accountId);
  }

  @Override
  public boolean isParentMatch(String accountId, String parentId, String parentName) {
    return orgManager.isParentMatch(accountId, parentId, parentName);
  }

  @Override
  public Policy getOrCreateUserPolicy(String accountId) {
    // getUserPolicy returns null on any IAM error, not just a missing policy, and either case
    // leads to a createPolicy call.
    Policy policy = getUserPolicy(accountId);
    return policy == null ? createPolicy(accountId) : policy ;
  }

  @Override
  public boolean isAllUsers(String storageUserId) {
    return AdminClientUtils.equalsToAllUsers(storageUserId);
  }

  @Override
  public String getAllUsers() {
    // The all-users marker on this platform is the literal "*".
    return "*";
  }

  private Policy getUserPolicy(String accountId) {
    try {
      // AmazonUtil derives the tenant-user policy request from the account id alone.
      GetPolicyRequest request = AmazonUtil.getGetUserPolicyRequest(accountId);
      GetPolicyResult result = getResponseWithRetry(accountId, request, AmazonAdminRequestHelper.getPolicy);
      return result.getPolicy();
    } catch (AmazonIdentityManagementException e) {
      logger.error(MessageBundle.INSTANCE.get("ERROR_GET_ACCOUNT_POLICY", accountId));
      return null;
    }
  }

  /**
   * Errors from creation are not caught here and reach the caller of getOrCreateUserPolicy.
   */
  private Policy createPolicy(String accountId) {
    CreatePolicyRequest request = AmazonUtil.getCreatePolicyRequest(accountId);
    CreatePolicyResult result = getResponseWithRetry(accountId, request, AmazonAdminRequestHelper.createPolicy);
    return result.getPolicy();
  }

  @Override
  public boolean deleteTenant(String accountId) {

    // Returns false when the account has no unit; otherwise the result of the unit deletion is
    // returned.
    OrganizationalUnit orgUnit = orgManager.getOrganizationalUnit(accountId);
    if (orgUnit == null) {
      return false;
    }

    return orgManager.deleteOrganizationalUnit(orgUnit.getId());
  }

  @Override
  public StorageTenant createOrUpdateTenant (StorageTenant tenant, boolean enabled) {
    // Differs from createTenant in three ways: it reuses an existing unit, it applies the allow
    // SCP to it, and it returns the converted unit instead of the input.
    String accountId = tenant.getGroupId();
    Account account = orgManager.describeAccount(accountId);
    if (account == null) {
      throw new NotFoundException(AWS_ACCOUNT_NOT_FOUND, accountId);
    }
    OrganizationalUnit orgUnit = getOrCreateOrganizationalUnit(accountId);
    if (orgUnit == null) {
      return null;
    }

    // Add account to the organization unit
    orgManager.moveAccount(accountId, orgUnit.getId());

    return AmazonModelConverter.toStorageTenantModel(orgUnit);
  }

  private OrganizationalUnit getOrCreateOrganizationalUnit(String accountId) {
    // The allow SCP is applied to both found and newly created units, so every call re-checks the
    // unit's SCP set.
    OrganizationalUnit orgUnit = orgManager.getOrganizationalUnit(accountId);
    if (orgUnit == null) {
      orgUnit = orgManager.createOrganizationalUnit(accountId);
    }

    if (orgUnit != null) {
      attachAllowedScp(orgUnit.getId());
    }

    return orgUnit;
  }


  @Override
  public boolean attachAllowedScp(String targetId) {
    // Attach and detach both work from one snapshot taken before the attach. The newly attached
    // policy is therefore absent from the snapshot and cannot be detached. For example, a target
    // holding X and DenyServiceAccess gets AllowServiceAccess attached and both X and
    // DenyServiceAccess detached.
    List<PolicySummary> policySummaries = orgManager.listPoliciesForTarget(targetId);
    attachScpByName(policySummaries, targetId, "AllowServiceAccess", true);
    detachNotAllowedScps(policySummaries, targetId, Collections.singletonList("AllowServiceAccess"));
    return true;
  }

  @Override
  public boolean attachDeniedScp(String targetId) {
    // Mirror of attachAllowedScp, so the two calls switch a target between the allow and deny
    // policies.
    List<PolicySummary> policySummaries = orgManager.listPoliciesForTarget(targetId);
    attachScpByName(policySummaries, targetId, "DenyServiceAccess", false);
    detachNotAllowedScps(policySummaries, targetId, Collections.singletonList("DenyServiceAccess"));
    return true;
  }

  private void attachScpByName(List<PolicySummary> policySummaries, String targetId,
      String scpName, boolean isAllowEffect) {
    // The SCP is found or created by name, with the allow or deny effect chosen by the flag; if
    // that returns null, nothing is attached.
    PolicySummary policySummary = orgManager.getOrCreateOrgUnitPolicy(scpName, isAllowEffect);
    if (policySummary == null) {
      return;
    }

    // Matching against attached policies is by id, so an already attached SCP is never attached
    // twice.
    if (!CollectionUtils.isEmpty(policySummaries)) {
      Optional<PolicySummary> policy =
          policySummaries.stream().filter(p -> p.getId().equals(policySummary.getId())).findFirst();
      if (policy.isPresent()) {
        return;
      }
    }

    orgManager.attachScp(targetId, policySummary.getId());
  }

  private void detachNotAllowedScps(List<PolicySummary> policySummaries, String targetId,
      List<String> allowedScps) {
    // Matching here is by name, not id, and every attached SCP outside the allowed names is
    // detached.
    if (CollectionUtils.isEmpty(policySummaries)) {
      return;
    }
    policySummaries.stream()
        .filter(p -> !allowedScps.contains(p.getName()))
        .forEach(p -> orgManager.detachScp(targetId, p.getId()));
  }

  @Override
  public List<StorageUser> listUsers(String accountId, boolean activeOnly) {
    // The activeOnly parameter is useless for Amazon
    List<User> iamUsers = listUsers(accountId);
    return iamUsers.stream()
        .filter(iamUser -> !AmazonUtil.isTenantAdmin(iamUser.getUserName()))
        .map(iamUser -> AmazonModelConverter.toStorageUser(iamUser, false))
        .collect(Collectors.toList());
  }

  @Override
  public boolean hasUser(String accountId, String userName) {
    try {
      // getUser already returns null for a missing IAM user; the catch handles NotFoundException
      // raised on other paths.
      return getUser(accountId, userName) != null;
    } catch (NotFoundException e) {
      return false;
    }
  }

  @Override
  public StorageUser getUser(String accountId, String iamUsername) {
    // Only NoSuchEntityException is turned into null; other IAM errors propagate.
    GetUserRequest request = new GetUserRequest().withUserName(iamUsername);
    try {
      GetUserResult result = getResponseWithRetry(accountId, request, AmazonAdminRequestHelper.getUser);
      return AmazonModelConverter.toStorageUser(result.getUser(), false);
    } catch (NoSuchEntityException e) {
      logger.error(MessageBundle.INSTANCE.get("ERROR_NO_SUCH_IAM_USER", iamUsername));
      return null;
    }
  }

  @Override
  public StorageUser createUser(StorageUser user, String accountId, String iamUserName) {
    // The user's path is derived from the storage user id, while the IAM name is passed
    // separately.
    try {
      CreateUserRequest request = new CreateUserRequest()
          .withUserName(iamUserName)
          .withPath(AmazonUtil.getEncodedPath(user.getUserId()));
      CreateUserResult result = getResponseWithRetry(accountId, request, AmazonAdminRequestHelper.createUser);

      // Every created user gets the account's shared tenant-user policy, which is created on first
      // use. If attaching fails, the new IAM user stays in place without it and the exception is
      // rethrown.
      Policy tenantUserPolicy = getOrCreateUserPolicy(accountId);
      AttachUserPolicyRequest userPolicyRequest = new AttachUserPolicyRequest()
          .withUserName(result.getUser().getUserName())
          .withPolicyArn(tenantUserPolicy.getArn());
      getResponseWithRetry(accountId, userPolicyRequest, AmazonAdminRequestHelper.attachUserPolicy);

      return AmazonModelConverter.toStorageUser(result.getUser(), false);
    } catch (AmazonIdentityManagementException e) {
      logger.error(MessageBundle.INSTANCE.get("ERROR_USER_CAN_NOT_CREATE",
          user.getDisplayName(), iamUserName, accountId), e);
      throw e;
    }
  }

  @Override
  public StorageUser getOrCreateUser(String storageTenantId, String storageUserId, TenantUser.Role userRole) {
    // The storage user id doubles as the IAM user name.
    StorageUser storageUser;

    if (!hasUser(storageTenantId, storageUserId)) {
      storageUser = createUser(new StorageUser(storageTenantId, storageUserId, userRole), storageTenantId, storageUserId);

      // Make sure the newly created user is enabled.
      enableUser(storageTenantId, storageUserId);

    } else {
      storageUser = getUser(storageTenantId, storageUserId);

      // The returned object is the snapshot read before enabling, so an existing user that was
      // inactive is returned with isActive still false.
      if (!storageUser.isActive()) {
        enableUser(storageTenantId, storageUserId);
      }
    }

    return storageUser;
  }

  @Override
  public boolean deleteUser(String accountId, String username, boolean purgeData) {

    // Purging data is not supported for Amazon.
    if (purgeData) {
      throw new NotImplementedException();
    }

    try {
      DeleteUserRequest request = new DeleteUserRequest().withUserName(username);
      AmazonWebServiceResult<ResponseMetadata> result = getResponseWithRetry(accountId, request, AmazonAdminRequestHelper.deleteUser);
      return isSuccessful(result);
    } catch (AmazonIdentityManagementException e) {
      logger.error(String.format("The user %s cannot be deleted.", username), e);
      return false;
    }
  }

  @Override
  public String getCanonicalUserId(String accountId, String storageUserId) {
    StorageUser user = getUser(accountId, storageUserId);
    return user == null ? null : getS3AccountOwner(accountId);
  }

  /**
   * Used by cleanUpAccount. IAM failures are logged and reported as false so cleanup can move on
   * to the next user.
   */
  private boolean deleteUser(String accountId, String username) {
    try {
      DeleteUserResult result = getResponseWithRetry(accountId, new DeleteUserRequest().withUserName(username), AmazonAdminRequestHelper.deleteUser);
      return isSuccessful(result);
    } catch (AmazonIdentityManagementException e) {
      logger.error(String.format("The user %s cannot be deleted.", username), e);
      return false;
    }
  }

  @Override
  public StorageUser getOrCreateTenantAdmin(String accountId) {
    return super.getOrCreateTenantAdmin(accountId);
  }

  @Override
  public List<S3Credential> listUserS3Credentials(String accountId,
      String iamUsername, S3Credential.S3CredentialType type) {

    // Keys are sorted newest first. Each key costs an extra GetAccessKeyLastUsed call, so a user
    // with 2 keys needs 3 IAM calls in total.
    List<AccessKeyMetadata> accessKeyMetadataList = listAccessKeys(accountId, iamUsername);
    if (CollectionUtils.isEmpty(accessKeyMetadataList)) {
      return Collections.emptyList();
    }

    return accessKeyMetadataList
        .stream()
        .sorted(Comparator.comparing(AccessKeyMetadata::getCreateDate).reversed())
        .map(item -> {
          S3Credential s3Credential = new S3Credential();
          s3Credential.setAccessKey(item.getAccessKeyId());
          // The active flag is set from the key's status string.
          s3Credential.setActive(item.getStatus());
          s3Credential.setType(type);
          s3Credential.setCreatedDate(item.getCreateDate());
          s3Credential.setOwner(iamUsername);
          s3Credential.setImmutable(true);

          // Set the last access date
          s3Credential.setLastAccessDate(
              getAccessKeyLastUsed(accountId, iamUsername, item.getAccessKeyId()));
          return s3Credential;
        })
        .collect(Collectors.toList());
  }

  /**
   * Any IAM error here yields a null last-access date instead of failing the whole listing.
   */
  private Date getAccessKeyLastUsed(String accountId, String username, String accessKey) {
    try {
      GetAccessKeyLastUsedRequest request =
          new GetAccessKeyLastUsedRequest().withAccessKeyId(accessKey);
      GetAccessKeyLastUsedResult result = getResponseDependsOnRole(accountId, username, request,
          AmazonAdminRequestHelper.getAccessKeyLastUsed);
      return result.getAccessKeyLastUsed().getLastUsedDate();
    } catch (AmazonIdentityManagementException e) {
      logger.error("Cannot get the last used time for access key {} of the user {} in account {}.",
          accessKey, username, accountId);
      return null;
    }
  }

  /**
   * Access-denied and no-such-entity errors are rethrown so callers can tell a missing user or
   * missing permission from other failures. Any other IAM error is logged and gives an empty list.
   */
  private List<AccessKeyMetadata> listAccessKeys(String accountId, String iamUsername) {
    try {
      ListAccessKeysRequest request = new ListAccessKeysRequest().withUserName(iamUsername);
      ListAccessKeysResult result = getResponseDependsOnRole(accountId, iamUsername, request,
          AmazonAdminRequestHelper.listAccessKeys);
      return result.getAccessKeyMetadata();
    } catch (AmazonIdentityManagementException e) {
      if (ErrorCategory.ACCESS_DENIED.getCode().equals(e.getErrorCode())
          || ErrorCategory.NO_SUCH_ENTITY.getCode().equals(e.getErrorCode())) {
        throw e;
      }
      logger.error(String.format("The credential for user %s cannot be found.", iamUsername), e);
      return Collections.emptyList();
    }
  }

  @Override
  public S3Credential getOrCreateS3Credential(String accountId, String iamUserName) {
    List<S3Credential> s3Credentials = listUserS3Credentials(accountId, iamUserName, S3Credential.S3CredentialType.USER);
    Optional<S3Credential> cred = s3Credentials.stream().filter(S3Credential::isActive).findFirst();
    return cred.orElseGet(() -> createUserS3Credential(accountId, iamUserName));
  }

  @Override
  public S3Credential createUserS3Credential(String accountId, String iamUsername) {
    CreateAccessKeyResult result;
    try {
      CreateAccessKeyRequest request = new CreateAccessKeyRequest().withUserName(iamUsername);
      result = getResponseDependsOnRole(accountId, iamUsername, request,
          AmazonAdminRequestHelper.createAccessKey);
    } catch (AmazonIdentityManagementException e) {
      logger.error(String.format("The credential for iam user %s of account %s cannot be created.", iamUsername, accountId), e);
      throw e;
    }

    // Blocks the thread after creation so the new key can be used before it is returned. The debug
    // message is logged only after this wait.
    AmazonUtil.sleepToTakeEffect();

    AccessKey accessKey = result.getAccessKey();
    if (logger.isDebugEnabled()) {
      logger.debug("Sleep the thread for {} seconds to wait for new credential with access key {} of account {} to be valid.",
          AmazonUtil.getDefaultSleepTime(), accessKey.getAccessKeyId(), accountId);
    }
    return AmazonModelConverter.toS3Credential(accessKey);
  }

  @Override
  public S3Credential enableUserS3Credential(String accessKey) {
    return updateUserS3CredentialStatus(accessKey, StatusType.Active);
  }

  @Override
  public S3Credential disableUserS3Credential(String accessKey) {
    return updateUserS3CredentialStatus(accessKey, StatusType.Inactive);
  }

  @Override
  public void cleanUpUserCredentials(String storageTenantId, String storageUserId)  {
    // Each key is removed separately, and removeUserS3Credential swallows failures per key.
    // listAccessKeys can still throw for access-denied or no-such-entity errors.
    List<AccessKeyMetadata> accessKeyMetadataList = listAccessKeys(storageTenantId, storageUserId);

    if (CollectionUtils.isEmpty(accessKeyMetadataList)) {
      return;
    }

    accessKeyMetadataList.forEach(
        metadata -> removeUserS3Credential(
            storageTenantId, storageUserId, metadata.getAccessKeyId()));
  }

  private S3Credential updateUserS3CredentialStatus(String accessKey, StatusType status) {
    // Only the access key is given, so the account and owner come from the non-deleted database
    // record.
    Optional<UserKeyInfo> userKeyInfo = userKeyInfoRepository.findByIdAndDeletedFalse(accessKey);
    // Check platform type in case access key exists in other platform type.
    if (!userKeyInfo.isPresent() || !userKeyInfo.get().getPlatform().equals(PlatformType.AMAZON.name())) {
      if (logger.isDebugEnabled()) {
        logger.error("Fail to {} credential since record for access key {} of Platform AMAZON cannot be found in db.",
            status.name().toLowerCase(), accessKey);
      }
      return null;
    }

    String accountId = userKeyInfo.get().getStorageTenantId();
    String username = userKeyInfo.get().getOwner();
    try {
      UpdateAccessKeyRequest request = new UpdateAccessKeyRequest()
          .withAccessKeyId(accessKey)
          .withUserName(username)
          .withStatus(status);
      // IAM errors and unsuccessful results are both caught below and give null.
      UpdateAccessKeyResult result = getResponseWithRetry(accountId, request, AmazonAdminRequestHelper.updateUserCredentialStatus);
      if (!isSuccessful(result)) {
        throw new AmazonIdentityManagementException("Failed to update user credential status.");
      }
      // The returned credential is built from the database record, with the active flag set to the
      // requested status rather than re-read from IAM.
      S3Credential credential = credentialConverter.fromPO(userKeyInfo.get(), PlatformType.AMAZON.name());
      credential.setActive(status.equals(StatusType.Active));
      return credential;
    } catch (AmazonIdentityManagementException e) {
      logger.error(String.format("Fail to %s credential for access key %s of IAM user %s with account id %s.",
          status.name().toLowerCase(), accessKey, username, accountId), e);
      return null;
    }
  }

  @Override
  public boolean removeUserS3Credential(String accountId, String iamUsername, String accessKey) {
    // Every exception, not only IAM ones, is logged and reported as false.
    try {
      DeleteAccessKeyRequest request = new DeleteAccessKeyRequest().withUserName(iamUsername).withAccessKeyId(accessKey);
      DeleteAccessKeyResult result = getResponseDependsOnRole(accountId, iamUsername, request,
          AmazonAdminRequestHelper.deleteAccessKey);
      return isSuccessful(result);
    } catch (Exception e) {
      logger.error("The credential {} for user {} cannot be removed.", accessKey, iamUsername);
      return false;
    }
  }

  @Override
  public String getProviderConsoleSsoUrl(String lang) {
    // The lang argument is not used; the URL comes from stsManager alone.
    return stsManager.getSSOUrl();
  }

  @Override
  public List<String> getRegions() {
    // Only the single configured region is reported.
    return Collections.singletonList(env.getRegion());
  }

  @Override
  public CommonUsage getStorageTenantUsage(String accountId) {
    // A non-account id is treated as an alias and translated to its alias id. A real account id is
    // used as is, but only if at least one tenant id is registered under it as an alias; otherwise
    // ForbiddenException is thrown.
    String storageTenantId = accountId;
    if (! AmazonUtil.isAwsAccount(accountId)) {
      storageTenantId = aliasService.getTenantAliasId(accountId);
    } else if (CollectionUtils.isEmpty(aliasService.getTenantIdsByAlias(accountId))) {
      throw new ForbiddenException("ERROR_CANNOT_GET_REMOTE_USAGE", accountId);
    }

    // Only the first row of the summary is read.
    Object[] dataFromBucketInfo = bucketInfoRepository.summarizeForTenant(storageTenantId).get(0);
    return CommonUsage.fromRaw(UsageScope.TENANT, dataFromBucketInfo, false);
  }

  @Override
  public CommonUsage getUserUsage(String accountId, String userId) {
    // The buckets are kept under the owner's name; the platform service passes the user's id.
    PlatformUserMapping mapping = mappingRepository.findFirstByUserId(userId);
    // When no mapping exists, the raw user id is used as the owner name.
    Object[] dataFromBucketInfo = bucketInfoRepository.summarizeForTenantUserInTenant(
        mapping == null ? userId : mapping.getUserName(), accountId).get(0);

    return CommonUsage.fromRaw(UsageScope.USER, dataFromBucketInfo, false);
  }

  @Override
  public Map<String, List<BucketList.BucketMeta>> listAllBuckets(String accountId) {
    // Buckets are grouped by their owner's id, keeping the listing order within each group. For
    // example, a and b owned by X and c owned by Y give {X: [a, b], Y: [c]}.
    List<Bucket> bucketInfos = getS3Client(accountId).listBuckets();

    Map<String, List<BucketList.BucketMeta>> resultMap = new HashMap<>();

    bucketInfos.forEach(bucketInfo -> {
      String owner = bucketInfo.getOwner().getId();
      BucketList.BucketMeta bucketMeta = toBucketMeta(bucketInfo);

      if (resultMap.containsKey(owner)) {
        List<BucketList.BucketMeta> bucketMetaList = resultMap.get(owner);
        bucketMetaList.add(bucketMeta);
      } else {
        // Wrapped in an ArrayList because Collections.singleton is immutable and later buckets for
        // this owner are appended.
        List<BucketList.BucketMeta> bucketMetaList = new ArrayList<>(Collections.singleton(bucketMeta));
        resultMap.put(owner, bucketMetaList);
      }
    });

    return resultMap;
  }

  private BucketList.BucketMeta toBucketMeta(Bucket bucketInfo) {
    BucketList.BucketMeta bucketMeta = new BucketList.BucketMeta();
    bucketMeta.setBucketName(bucketInfo.getName());
    // The creation time is stored as epoch milliseconds in decimal string form.
    bucketMeta.setCreateTime(String.valueOf(bucketInfo.getCreationDate().getTime()));

    return bucketMeta;
  }

  @Override
  public void customizePlatformInfo(PlatformInfo platformInfo) {
    // The console URL is built for the single configured region, the service endpoints are the
    // configured ones.
    String defaultRegion = env.getRegion();
    // Each service endpoint is read from appEnv, and the logo URI is built from the static assets
    // path, the platform name and the configured file extension.
    platformInfo.addServices(PlatformInfo.ServiceType.S3, appEnv.getAmazonEndpoint(AmazonEndpointUtil.ServiceName.S3));
    platformInfo.addServices(PlatformInfo.ServiceType.MANAGEMENT_CONSOLE, AmazonUtil.getAmazonConsoleUrl(defaultRegion));
    platformInfo.addServices(PlatformInfo.ServiceType.IAM, appEnv.getAmazonEndpoint(AmazonEndpointUtil.ServiceName.IAM));
    platformInfo.addServices(PlatformInfo.ServiceType.STS, appEnv.getAmazonEndpoint(AmazonEndpointUtil.ServiceName.STS));
    platformInfo.addServices(PlatformInfo.ServiceType.ORGANIZATIONS, appEnv.getAmazonEndpoint(AmazonEndpointUtil.ServiceName.ORGANIZATIONS));
    platformInfo.addServices(PlatformInfo.ServiceType.KMS, appEnv.getAmazonEndpoint(AmazonEndpointUtil.ServiceName.KMS));
    platformInfo.setLogoUri(AdminClientUtils.generateLogoUri(appEnv.getStaticAssetsImagesPath(),
        PlatformType.AMAZON.name(), appEnv.getLogoFileExtension()));
  }
}
