package com.vmware.voss.client.impl;

import com.amazonaws.services.organizations.AWSOrganizations;
import com.amazonaws.services.organizations.model.AWSOrganizationsException;
import com.amazonaws.services.organizations.model.Account;
import com.amazonaws.services.organizations.model.AttachPolicyRequest;
import com.amazonaws.services.organizations.model.AttachPolicyResult;
import com.amazonaws.services.organizations.model.CancelHandshakeRequest;
import com.amazonaws.services.organizations.model.CancelHandshakeResult;
import com.amazonaws.services.organizations.model.Child;
import com.amazonaws.services.organizations.model.ChildType;
import com.amazonaws.services.organizations.model.CreateAccountRequest;
import com.amazonaws.services.organizations.model.CreateAccountStatus;
import com.amazonaws.services.organizations.model.CreateOrganizationalUnitRequest;
import com.amazonaws.services.organizations.model.CreatePolicyRequest;
import com.amazonaws.services.organizations.model.DeleteOrganizationalUnitRequest;
import com.amazonaws.services.organizations.model.DeleteOrganizationalUnitResult;
import com.amazonaws.services.organizations.model.DescribeAccountRequest;
import com.amazonaws.services.organizations.model.DescribeAccountResult;
import com.amazonaws.services.organizations.model.DescribeCreateAccountStatusRequest;
import com.amazonaws.services.organizations.model.DescribeOrganizationRequest;
import com.amazonaws.services.organizations.model.DescribeOrganizationalUnitRequest;
import com.amazonaws.services.organizations.model.DetachPolicyRequest;
import com.amazonaws.services.organizations.model.DetachPolicyResult;
import com.amazonaws.services.organizations.model.Handshake;
import com.amazonaws.services.organizations.model.HandshakeParty;
import com.amazonaws.services.organizations.model.InviteAccountToOrganizationRequest;
import com.amazonaws.services.organizations.model.InviteAccountToOrganizationResult;
import com.amazonaws.services.organizations.model.ListAccountsForParentRequest;
import com.amazonaws.services.organizations.model.ListAccountsForParentResult;
import com.amazonaws.services.organizations.model.ListAccountsRequest;
import com.amazonaws.services.organizations.model.ListAccountsResult;
import com.amazonaws.services.organizations.model.ListChildrenRequest;
import com.amazonaws.services.organizations.model.ListChildrenResult;
import com.amazonaws.services.organizations.model.ListHandshakesForOrganizationRequest;
import com.amazonaws.services.organizations.model.ListHandshakesForOrganizationResult;
import com.amazonaws.services.organizations.model.ListOrganizationalUnitsForParentRequest;
import com.amazonaws.services.organizations.model.ListOrganizationalUnitsForParentResult;
import com.amazonaws.services.organizations.model.ListParentsRequest;
import com.amazonaws.services.organizations.model.ListPoliciesForTargetRequest;
import com.amazonaws.services.organizations.model.ListPoliciesForTargetResult;
import com.amazonaws.services.organizations.model.ListPoliciesRequest;
import com.amazonaws.services.organizations.model.ListPoliciesResult;
import com.amazonaws.services.organizations.model.ListRootsRequest;
import com.amazonaws.services.organizations.model.ListRootsResult;
import com.amazonaws.services.organizations.model.MoveAccountRequest;
import com.amazonaws.services.organizations.model.OrganizationalUnit;
import com.amazonaws.services.organizations.model.Parent;
import com.amazonaws.services.organizations.model.PolicySummary;
import com.amazonaws.services.organizations.model.PolicyType;
import com.amazonaws.services.organizations.model.RemoveAccountFromOrganizationRequest;
import com.vmware.voss.client.factory.AmazonOrgClientFactory;
import com.vmware.voss.error.ErrorCategory;
import com.vmware.voss.error.ForbiddenException;
import com.vmware.voss.error.NotFoundException;
import com.vmware.voss.error.OssException;
import com.vmware.voss.i18n.MessageBundle;
import com.vmware.voss.model.internal.StorageUserCredential;
import com.vmware.voss.util.AmazonUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

/**
 * Set of APIs to interact with Amazon Organization Service
 */
@Lazy
@Component
public class AmazonOrganizationClientImpl extends AmazonClientBase implements InitializingBean {
    private final static Logger logger = LoggerFactory.getLogger(AmazonOrganizationClientImpl.class);

    /**
     * These are message bundle keys, not literal messages.
     */
    private final static String ERROR_INVALID_ROOT_CREDENTIAL = "ERROR_INVALID_ROOT_CREDENTIAL";
    private final static String ERROR_GET_CREATE_ACCOUNT_STATUS = "ERROR_GET_CREATE_ACCOUNT_STATUS";

    @Autowired
    private AmazonOrgClientFactory factory;

    private String rootOrgId;
    private AWSOrganizations orgClient;

    @Override
    public void afterPropertiesSet() throws Exception {
        // Spring calls this once after injection, so injected fields such as env are available
        // when the client is built.
        this.orgClient = getOrgClient();
    }

    /**
     * List organizational units that are direct children of the root.
     *
     * @return the Collection of Organizational unit object
     */
    public List<OrganizationalUnit> listOrganizationalUnitsForParent() {
        String parentId = getRootOrgId();
        try {
            ListOrganizationalUnitsForParentRequest request = new ListOrganizationalUnitsForParentRequest()
                    .withParentId(parentId);
            ListOrganizationalUnitsForParentResult result = orgClient.listOrganizationalUnitsForParent(request);
            // This returns empty only when the first page has no units and no next token. An empty
            // first page that still carries a token goes on to the paging loop.
            if (CollectionUtils.isEmpty(result.getOrganizationalUnits())
                    && StringUtils.isBlank(result.getNextToken())) {
                return Collections.emptyList();
            }
            List<OrganizationalUnit> organizationalUnits = new ArrayList<>(result.getOrganizationalUnits());
            // The same request object is reused and withNextToken overwrites its token, so each
            // call fetches the page after the one just read. Pages are appended in the order
            // returned until the token comes back blank.
            while (StringUtils.isNotBlank(result.getNextToken())) {
                result = orgClient.listOrganizationalUnitsForParent(request.withNextToken(result.getNextToken()));
                organizationalUnits.addAll(result.getOrganizationalUnits());
            }
            return organizationalUnits;
        } catch (AWSOrganizationsException e) {
            // Any client error while listing becomes a ForbiddenException carrying the parent id
            // and the AWS error code, whatever the actual cause.
            throw new ForbiddenException(e, "ERROR_LIST_OU_FOR_PARENT", parentId, e.getErrorCode());
        }
    }

    /**
     * Get the first organizational unit under the root whose name contains the account id.
     *
     * @param accountId The account id used to tag the organization.
     * @return the Organizational unit object.
     */
    public OrganizationalUnit getOrganizationalUnit(String accountId) {
        List<OrganizationalUnit> orgs = listOrganizationalUnitsForParent();
        // Matching is by substring, not equality, so an account id "12" also matches a unit named
        // "1234", and the first unit in listing order wins. Null means no unit matched. A null
        // accountId throws NullPointerException from String.contains.
        return orgs.stream()
                .filter(org -> org.getName().contains(accountId))
                .findFirst().orElse(null);
    }

    /**
     * Create an organization unit using the org name as accountId, under root organization
     *
     * @param accountId The account id used to tag the organization
     * @return the created Organizational unit object
     */
    public OrganizationalUnit createOrganizationalUnit(String accountId) {
        // The unit is named exactly after the account id, which is what getOrganizationalUnit
        // later searches for. Client exceptions are not caught here and reach the caller as they
        // are.
        return orgClient.createOrganizationalUnit(
                new CreateOrganizationalUnitRequest()
                .withParentId(getRootOrgId())
                .withName(accountId)
        ).getOrganizationalUnit();
    }

    /**
     * Delete an organization unit, clean up the child accounts and child based on organization unit
     *
     * @param orgUnitId used as the unique identification of the organization unit
     * @return if the organization unit has been deleted successfully
     */
    public boolean deleteOrganizationalUnit(String orgUnitId) {
        // Organizations refuses to delete an organizational unit that still holds accounts or
        // child units, so the unit is emptied first. Swapping these two steps makes the delete
        // call fail.
        cleanUpOrganizationalUnit(orgUnitId);
        DeleteOrganizationalUnitResult result = orgClient.deleteOrganizationalUnit(
                new DeleteOrganizationalUnitRequest()
                .withOrganizationalUnitId(orgUnitId)
        );
        return isSuccessful(result);
    }

    /**
     * Empties a unit in two steps: its accounts move to the root, then its child units are deleted
     * recursively.
     */
    private void cleanUpOrganizationalUnit(String orgUnitId) {
        // move all the child accounts to the root org
        List<Child> childAccounts = listChildren(orgUnitId, ChildType.ACCOUNT);
        if (!CollectionUtils.isEmpty(childAccounts)) {
            // Accounts are moved up to the root, not deleted, so they stay in the organization.
            // getRootOrgId is cached after its first call, so looping over many accounts costs at
            // most one listRoots call.
            childAccounts.forEach(c -> moveAccount(c.getId(), getRootOrgId()));
        }
        // delete all the child organization units
        List<Child> childOUs = listChildren(orgUnitId, ChildType.ORGANIZATIONAL_UNIT);
        if (!CollectionUtils.isEmpty(childOUs)) {
            // Recursion goes depth first, so the deepest units are deleted before their parents.
            // The boolean results of these nested deletes are discarded, and a failure surfaces
            // only as an exception from the client.
            childOUs.forEach(c -> deleteOrganizationalUnit(c.getId()));
        }
    }

    /**
     * List the children(billing accounts or organization units) of a specific organization unit
     *
     * @param orgUnitId used as the specific id of the organization unit
     * @param childType used as the child type: account or OU
     * @return the specific children of the organization unit
     */
    public List<Child> listChildren(String orgUnitId, ChildType childType) {
        try {
            ListChildrenRequest request = new ListChildrenRequest().withChildType(childType).withParentId(orgUnitId);
            ListChildrenResult result = orgClient.listChildren(request);
            if (CollectionUtils.isEmpty(result.getChildren())) {
                return Collections.emptyList();
            }
            List<Child> children = new ArrayList<>(result.getChildren());
            while (StringUtils.isNotBlank(result.getNextToken())) {
                result = orgClient.listChildren(request.withNextToken(result.getNextToken()));
                children.addAll(result.getChildren());
            }
            return children;
        } catch (AWSOrganizationsException e) {
            // The child type is included in the error so account and unit listings can be told
            // apart.
            throw new ForbiddenException(e, "ERROR_LIST_CHILDREN_FOR_PARENT", orgUnitId, childType.name(),
                    e.getErrorCode());
        }
    }

    /**
     * Move an account to another organization unit.
     *
     * @param accountId           used as the specific id of the account
     * @param destinationParentId used as the destination parent id(usually an organization id)
     * @return if the specific account has been moved successfully
     */
    public boolean moveAccount(String accountId, String destinationParentId) {
        List<Parent> parents = listParents(accountId);
        // An account with no parent is reported as not found here, whereas isParentMatch returns
        // false in the same case.
        if (CollectionUtils.isEmpty(parents)) {
            throw new NotFoundException("ACCOUNT_PARENT_NOT_FOUND", accountId);
        }
        // If the account is already under the destination, this returns false without a move call,
        // so a repeated call for the same pair changes nothing.
        Optional<Parent> parent = parents.stream().filter(p -> p.getId().equals(destinationParentId)).findAny();
        if (parent.isPresent()) {
            // no change on parent
            return false;
        }
        // each account has only one parent
        MoveAccountRequest request = new MoveAccountRequest()
                .withAccountId(accountId)
                .withSourceParentId(parents.get(0).getId())
                .withDestinationParentId(destinationParentId);
        return isSuccessful(orgClient.moveAccount(request));
    }

    /**
     * remove an account from the organization.
     *
     * @param accountId used as the specific id of the account
     * @return if the account has been removed
     */
    public boolean removeAccount(String accountId) {
        RemoveAccountFromOrganizationRequest request = new RemoveAccountFromOrganizationRequest()
                .withAccountId(accountId);
        return isSuccessful(orgClient.removeAccountFromOrganization(request));
    }

    /**
     * Validate the parent of the account if the (parent id and parent name) combination matches
     *
     * @param accountId used as the specific id of the account
     * @param parentId  the target parent id
     * @param parentOU  the target parent organization unit name
     * @return if the parent is a match
     */
    public boolean isParentMatch(String accountId, String parentId, String parentOU) {
        String finalParentId;
        // With neither a parent id nor a unit name given, the account is expected to sit directly
        // under the root.
        if (StringUtils.isBlank(parentId) && StringUtils.isBlank(parentOU)) {
            finalParentId = getRootOrgId();
        } else {
            finalParentId = parentId;
        }
        List<Parent> parents = listParents(accountId);
        if (CollectionUtils.isEmpty(parents)) {
            return false;
        }
        return parents.stream()
                .anyMatch(parent -> validateParent(parent, finalParentId, parentOU));
    }

    private boolean validateParent(Parent parent, String parentId, String parentOU) {
        // A blank argument acts as a wildcard. With only parentOU given, any parent id passes and
        // only the unit name is checked. With only parentId given, no describe call is made,
        // because the second operand is never evaluated.
        return (StringUtils.isBlank(parentId) || parent.getId().equals(parentId))
                && (StringUtils.isBlank(parentOU) || validateParentName(parent, parentOU));
    }

    private boolean validateParentName(Parent parent, String parentOU) {
        // Only organizational units carry a name to compare, so a root parent never matches a
        // requested unit name.
        if (!parent.getType().equals(AmazonUtil.ParentType.ORGANIZATIONAL_UNIT.name())) {
            return false;
        }
        // This makes one describe call per candidate parent. The name comparison is exact and
        // case-sensitive.
        OrganizationalUnit organizationalUnit = describeOrganizationalUnit(parent.getId());
        return organizationalUnit != null && organizationalUnit.getName().equals(parentOU);
    }

    private OrganizationalUnit describeOrganizationalUnit(String orgUnitId) {
        return orgClient.describeOrganizationalUnit(
                new DescribeOrganizationalUnitRequest()
                        .withOrganizationalUnitId(orgUnitId))
                        .getOrganizationalUnit();
    }

    private List<Parent> listParents(String accountId) {
        return orgClient.listParents(new ListParentsRequest().withChildId(accountId)).getParents();
    }

    /**
     * Describe an account
     *
     * @param accountId used as the specific id of the account
     * @return the basic information of an account, like name, email, creation time.
     */
    public Account describeAccount(String accountId) {
        if (StringUtils.isBlank(accountId)) {
            return null;
        }
        DescribeAccountResult result;
        try {
            result = orgClient.describeAccount(new DescribeAccountRequest().withAccountId(accountId));
        } catch (AWSOrganizationsException e) {
            // Every client error becomes null here, not just an unknown id. It is logged at warn
            // without the exception, so a caller cannot tell a missing account from a denied
            // request.
            logger.warn(MessageBundle.INSTANCE.get("ERROR_DESCRIBE_ACCOUNT", new Object[]{accountId}));
            return null;
        }
        return result.getAccount();
    }

    /**
     * List all accounts in the organization.
     *
     * @return the collection of accounts
     */
    public List<Account> listAccounts() {
        try {
            ListAccountsRequest request = new ListAccountsRequest();
            ListAccountsResult result = orgClient.listAccounts(request);
            if (CollectionUtils.isEmpty(result.getAccounts())) {
                return Collections.emptyList();
            }
            List<Account> accounts = new ArrayList<>(result.getAccounts());
            while (StringUtils.isNotBlank(result.getNextToken())) {
                result = orgClient.listAccounts(request.withNextToken(result.getNextToken()));
                accounts.addAll(result.getAccounts());
            }
            return accounts;
        } catch (AWSOrganizationsException e) {
            throw new ForbiddenException(e, "ERROR_LIST_ACCOUNTS", e.getErrorCode());
        }
    }

    /**
     * List accounts directly under the given parent.
     *
     * @param parentId used to identify the parent of a specific organization
     * @return the collection of accounts
     */
    public List<Account> listAccountsForParent(String parentId) {
        try {
            ListAccountsForParentRequest request = new ListAccountsForParentRequest().withParentId(parentId);
            ListAccountsForParentResult result = orgClient.listAccountsForParent(request);
            if (CollectionUtils.isEmpty(result.getAccounts())) {
                return Collections.emptyList();
            }
            List<Account> accounts = new ArrayList<>(result.getAccounts());
            while (StringUtils.isNotBlank(result.getNextToken())) {
                result = orgClient.listAccountsForParent(request.withNextToken(result.getNextToken()));
                accounts.addAll(result.getAccounts());
            }
            return accounts;
        } catch (AWSOrganizationsException e) {
            throw new ForbiddenException(e, "ERROR_LIST_ACCOUNTS_FOR_PARENT", parentId, e.getErrorCode());
        }
    }

    /**
     * <p>
     * Creates an AWS account that is automatically a member of the organization whose credentials made the request.
     * This is an asynchronous request that Amazon Web Services performs in the background. Because CreateAccount
     * operates asynchronously, it can return a successful completion message even though account initialization
     * takes a while to complete. If you want to get the status of the request, use the <a>DescribeCreateAccountStatus</a>
     * operation, and check the State response value.
     * </p>
     * <important>
     * <p>
     * When you create an account in an organization using the AWS Organizations console, API, or CLI commands, the
     * information required for the account to operate as a standalone account, such as a payment method is
     * <b>not</b> collected. After the account is created, you can sign in as a root user and complete the tasks
     * explained in <a href="http://docs.aws.amazon.com/awsaccountbilling/latest/aboutv2/create-and-activate-account.html"
     * >Activate Your Account</a>.
     *
     *
     * @param email the email address of the new account, also used to derive the account name
     * @return The asynchronous creation status of the new account
     */
    public CreateAccountStatus createAccount(String email) {
        CreateAccountRequest request = new CreateAccountRequest()
                .withAccountName(AmazonUtil.getAccountName(email))
                .withEmail(email);
        // Creation finishes asynchronously on the AWS side. The returned status holds the request
        // id to pass to getCreateAccountStatus.
        return orgClient.createAccount(request).getCreateAccountStatus();
    }

    /**
     * <p>
     * Retrieves the current status of an asynchronous request to create an account.
     * </p>
     *
     * @param createAccountRequestId The unique identifier (ID) that references this request. You get this value from
     *                               the response of the initial  CreateAccount request to create the account.
     * @return The current status of an asynchronous request to create an account, or null if the request is not found
     */
    public CreateAccountStatus getCreateAccountStatus(String createAccountRequestId) {
        try {
            return orgClient.describeCreateAccountStatus(
                    new DescribeCreateAccountStatusRequest()
                            .withCreateAccountRequestId(createAccountRequestId))
                            .getCreateAccountStatus();
        } catch (AWSOrganizationsException e) {
            logger.error(MessageBundle.INSTANCE.get(ERROR_GET_CREATE_ACCOUNT_STATUS,
                    new Object[]{createAccountRequestId, e.getErrorCode()}), e);
            // Only the not-found error code maps to null. Every other client error becomes a
            // ForbiddenException carrying the AWS error code. Both paths are first logged at error
            // with the stack trace.
            if (ErrorCategory.CREATE_ACCOUNT_STATUS_NOT_FOUND.getCode().equals(e.getErrorCode())) {
                return null;
            }
            throw new ForbiddenException(e, ERROR_GET_CREATE_ACCOUNT_STATUS,
                    createAccountRequestId, e.getErrorCode());
        }
    }

    /**
     * Invites an existing account into this organization and returns the new handshake's state
     * string. The notes embed the primary account id, which costs an extra describeOrganization
     * call per invitation.
     */
    public String inviteAccountToOrganization(String accountId, String businessNotes) {
        HandshakeParty party = new HandshakeParty()
                .withType(AmazonUtil.HandshakePartyType.ACCOUNT.name())
                .withId(accountId);
        InviteAccountToOrganizationResult result = orgClient.inviteAccountToOrganization(
                new InviteAccountToOrganizationRequest()
                .withTarget(party)
                .withNotes(AmazonUtil.getInviteAccountNotes(getPrimaryAccountId(), businessNotes)));
        return result.getHandshake().getState();
    }

    /**
     * Cancels the most recent handshake that names the account as a party and returns its new
     * state. When the account has no handshake, this returns null without calling cancel.
     */
    public String cancelHandshake(String accountId) {
        Handshake handshake = getHandshake(accountId);
        if (handshake == null) {
            return null;
        }
        CancelHandshakeResult result;
        try {
            result = orgClient.cancelHandshake(new CancelHandshakeRequest().withHandshakeId(handshake.getId()));
        } catch (AWSOrganizationsException e) {
            throw new ForbiddenException(e, "ERROR_CANCEL_HANDSHAKE", accountId, e.getErrorCode());
        }
        return result.getHandshake().getState();
    }

    /**
     * Get the primary account Id used for this base configured credentials
     *
     * @return primary account id
     */
    public String getPrimaryAccountId() {
        // This value is not cached: each call makes a describeOrganization request, unlike the
        // root id.
        return orgClient.describeOrganization(new DescribeOrganizationRequest())
                .getOrganization()
                .getMasterAccountId();
    }

    private List<Handshake> listHandshakesForOrganization() {
        try {
            ListHandshakesForOrganizationRequest request = new ListHandshakesForOrganizationRequest();
            ListHandshakesForOrganizationResult result = orgClient.listHandshakesForOrganization(request);
            if (CollectionUtils.isEmpty(result.getHandshakes())) {
                return Collections.emptyList();
            }
            List<Handshake> handshakes = new ArrayList<>(result.getHandshakes());
            while (StringUtils.isNotBlank(result.getNextToken())) {
                result = orgClient.listHandshakesForOrganization(request.withNextToken(result.getNextToken()));
                handshakes.addAll(result.getHandshakes());
            }
            return handshakes;
        } catch (AWSOrganizationsException e) {
            throw new ForbiddenException(e, "ERROR_LIST_HANDSHAKES", e.getErrorCode());
        }
    }

    /**
     * Get the most recently requested handshake in this organization that has the account as a party
     *
     * @param accountId the account id
     * @return handshake object
     */
    public Handshake getHandshake(String accountId) {
        // A blank id, or an organization with no handshakes at all, gives null. Every call lists
        // all handshakes of the organization across all pages before filtering.
        if (StringUtils.isBlank(accountId)) {
            return null;
        }
        List<Handshake> handshakes = listHandshakesForOrganization();
        if (CollectionUtils.isEmpty(handshakes)) {
            return null;
        }
        Optional<Handshake> found = handshakes.stream().filter(hk -> validateAccountId(hk, accountId))
                .max(Comparator.comparing(Handshake::getRequestedTimestamp));
        return found.orElse(null);
    }

    private boolean validateAccountId(Handshake hk, String accountId) {
        // Only parties of type ACCOUNT are compared. A party of any other type with the same id
        // does not count.
        return hk.getParties().stream()
                .anyMatch(party -> party.getType().equals(AmazonUtil.HandshakePartyType.ACCOUNT.name())
                && party.getId().equals(accountId));
    }

    public PolicySummary getOrCreateOrgUnitPolicy(String policyName, boolean isAllowEffect) {
        // Lookup is by exact name among service control policies. An existing policy is returned
        // as it is, so isAllowEffect only shapes the document of a newly created one.
        PolicySummary policySummary = getPolicy(policyName);
        if (policySummary != null) {
            return policySummary;
        }
        return createOrgUnitPolicy(policyName, AmazonUtil.getOrgUnitScpDocument(isAllowEffect));
    }

    private PolicySummary getPolicy(String policyName) {
        List<PolicySummary> policySummaries = listScps()
                .stream()
                .filter(policy -> policy.getName().equals(policyName))
                .collect(Collectors.toList());
        if (CollectionUtils.isEmpty(policySummaries)) {
            return null;
        }
        // When several policies share the name, the first one in listing order is used.
        return policySummaries.get(0);
    }

    private PolicySummary createOrgUnitPolicy(String policyName, String policyDoc) {
        CreatePolicyRequest request = AmazonUtil.getCreateOrgUnitPolicyRequest(policyName, policyDoc);
        return orgClient.createPolicy(request).getPolicy().getPolicySummary();
    }

    private List<PolicySummary> listScps() {
        try {
            // Restricted to service control policies, so a policy of another type with the same
            // name is not found and does not prevent creation.
            ListPoliciesRequest request = new ListPoliciesRequest().withFilter(PolicyType.SERVICE_CONTROL_POLICY);
            ListPoliciesResult result = orgClient.listPolicies(request);
            if (CollectionUtils.isEmpty(result.getPolicies())) {
                return Collections.emptyList();
            }
            List<PolicySummary> policySummaries = new ArrayList<>(result.getPolicies());
            while (StringUtils.isNotBlank(result.getNextToken())) {
                result = orgClient.listPolicies(request.withNextToken(result.getNextToken()));
                policySummaries.addAll(result.getPolicies());
            }
            return policySummaries;
        } catch (AWSOrganizationsException e) {
            throw new ForbiddenException(e, "ERROR_LIST_OU_POLICIES", e.getErrorCode());
        }
    }

    /**
     * List attached polices for the target (organization unit)
     *
     * @param targetId target organization unit id
     * @return the collection of policies
     */
    public List<PolicySummary> listPoliciesForTarget(String targetId) {
        try {
            // Only service control policies are listed for the target. Policies of other types are
            // left out.
            ListPoliciesForTargetRequest request = new ListPoliciesForTargetRequest()
                    .withFilter(PolicyType.SERVICE_CONTROL_POLICY)
                    .withTargetId(targetId);
            ListPoliciesForTargetResult result = orgClient.listPoliciesForTarget(request);
            if (CollectionUtils.isEmpty(result.getPolicies())) {
                return Collections.emptyList();
            }
            List<PolicySummary> policySummaries = new ArrayList<>(result.getPolicies());
            while (StringUtils.isNotBlank(result.getNextToken())) {
                result = orgClient.listPoliciesForTarget(request.withNextToken(result.getNextToken()));
                policySummaries.addAll(result.getPolicies());
            }
            return policySummaries;
        } catch (AWSOrganizationsException e) {
            throw new ForbiddenException(e, "ERROR_LIST_POLICIES_FOR_TARGET", targetId, e.getErrorCode());
        }
    }

    /**
     * Detach the target with the policy
     *
     * @param targetId target id
     * @param policyId policy id
     * @return if the detach succeed
     */
    public boolean detachScp(String targetId, String policyId) {
        // Client exceptions are not caught here and reach the caller as they are.
        DetachPolicyResult result = orgClient.detachPolicy(
                new DetachPolicyRequest().withPolicyId(policyId).withTargetId(targetId));
        return isSuccessful(result);
    }

    /**
     * Attach the target with the policy
     *
     * @param targetId target id
     * @param policyId policy id
     * @return if the attach succeed
     */
    public boolean attachScp(String targetId, String policyId) {
        AttachPolicyResult result = orgClient.attachPolicy(
                new AttachPolicyRequest().withPolicyId(policyId).withTargetId(targetId));
        return isSuccessful(result);
    }

    /**
     * Get root org id
     *
     * @return the root organization id of the credential
     */
    public String getRootOrgId() {
        // Fetched from AWS on first use and kept for the life of this bean. A blank value triggers
        // another listRoots call.
        if (StringUtils.isBlank(rootOrgId)) {
            setRootOrgId();
        }
        return rootOrgId;
    }

    private void setRootOrgId() {
        ListRootsResult result;
        try {
            result = orgClient.listRoots(new ListRootsRequest());
        } catch (AWSOrganizationsException e) {
            throw new OssException(e, HttpStatus.INTERNAL_SERVER_ERROR, ERROR_INVALID_ROOT_CREDENTIAL);
        }
        // A credential that sees no root cannot manage the organization, so this is reported as a
        // server error (500) rather than a client error. An organization has a single root, so the
        // first entry is taken.
        if (CollectionUtils.isEmpty(result.getRoots())) {
            throw new OssException(HttpStatus.INTERNAL_SERVER_ERROR, ERROR_INVALID_ROOT_CREDENTIAL);
        }
        rootOrgId = result.getRoots().get(0).getId();
    }

    /**
     * Builds the client from the primary account's keys and the configured region, so every call
     * in this class acts with that account's permissions.
     */
    private AWSOrganizations getOrgClient() {
        StorageUserCredential credential = new StorageUserCredential();
        credential.setAccessKey(env.getAmazonPrimaryAccountAccessKey());
        credential.setSecretKey(env.getAmazonPrimaryAccountSecretKey());
        return factory.getOrgClient(credential, getClientConfig(), env.getRegion());
    }
}
