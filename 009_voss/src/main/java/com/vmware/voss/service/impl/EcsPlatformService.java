/*
 * Adapts the shared platform service to the ECS platform type by choosing, on every call, between
 * the base class's default user and credential handling and an IAM-based variant. When
 * EcsCommonUtil.isIamUserStrategy() is true, each user or S3 credential method passes a static
 * StorageEntityOperator to the matching overload of PlatformServiceImpl; otherwise it calls the
 * overload without an operator. Each operator casts the admin client it receives to
 * EcsAdminClientInterface and wraps the client's answer in the matching result type.
 * customizeCapsAtRuntime follows the same switch to edit the ECS entry of the shared
 * platformsCaps, adding or removing object-lock exclusions and the tenant ACL-grantee spec.
 */
package com.vmware.voss.service.impl;

import static com.vmware.voss.PlatformType.ECS;

import com.vmware.voss.PlatformType;
import com.vmware.voss.annotation.ConditionalOnPlatform;
import com.vmware.voss.client.AdminClient;
import com.vmware.voss.client.EcsAdminClientInterface;
import com.vmware.voss.error.NotImplementedException;
import com.vmware.voss.model.PlatformsCaps;
import com.vmware.voss.model.S3Credential;
import com.vmware.voss.model.Tenant;
import com.vmware.voss.model.TenantUser;
import com.vmware.voss.model.internal.StorageUser;
import com.vmware.voss.operator.S3CredentialCreationRequest;
import com.vmware.voss.operator.S3CredentialCreationResult;
import com.vmware.voss.operator.S3CredentialDeletionRequest;
import com.vmware.voss.operator.S3CredentialDeletionResult;
import com.vmware.voss.operator.S3CredentialGetCreationRequest;
import com.vmware.voss.operator.S3CredentialGetCreationResult;
import com.vmware.voss.operator.S3CredentialListRequest;
import com.vmware.voss.operator.S3CredentialListResult;
import com.vmware.voss.operator.StorageEntityOperator;
import com.vmware.voss.operator.UserCanonicalIdRetrieverRequest;
import com.vmware.voss.operator.UserCanonicalIdRetrieverResult;
import com.vmware.voss.operator.UserCreationRequest;
import com.vmware.voss.operator.UserCreationResult;
import com.vmware.voss.operator.UserDeletionRequest;
import com.vmware.voss.operator.UserDeletionResult;
import com.vmware.voss.operator.UserDisablementRequest;
import com.vmware.voss.operator.UserDisablementResult;
import com.vmware.voss.operator.UserEnablementRequest;
import com.vmware.voss.operator.UserEnablementResult;
import com.vmware.voss.operator.UserExistenceRequest;
import com.vmware.voss.operator.UserExistenceResult;
import com.vmware.voss.operator.UserGetRequest;
import com.vmware.voss.operator.UserGetResult;
import com.vmware.voss.operator.UserListRequest;
import com.vmware.voss.operator.UserListResult;
import com.vmware.voss.service.PlatformService;
import com.vmware.voss.util.EcsCommonUtil;

import java.util.Collections;
import java.util.List;

import org.springframework.stereotype.Service;

/**
 * Declared as a Spring service, with the conditional annotation naming ECS as the platform and
 * PlatformService as the type it stands for.
 */
@Service
@ConditionalOnPlatform(platforms = ECS, type = PlatformService.class)
public class EcsPlatformService extends PlatformServiceImpl implements PlatformService {

    /**
     * The operators capture no state, so one static instance of each is shared by all calls; each
     * reads only ids from its request and delegates to the cast admin client.
     */
    private static final StorageEntityOperator<UserListRequest, UserListResult> LIST_IAM_USERS =
            (adminClient, request) -> new UserListResult(castEcsAdminClient(adminClient).listIamUsers(request.getStorageTenantId()));

    /**
     * Reads both the storage tenant id and the storage user id, since IAM users are looked up
     * within a tenant.
     */
    private static final StorageEntityOperator<UserGetRequest, UserGetResult> GET_IAM_USER =
            (adminClient, request) -> new UserGetResult(castEcsAdminClient(adminClient).getIamUser(request.getStorageTenantId(), request.getStorageUserId()));

    /**
     * The new IAM user carries a one-entry map whose "cloud-provider-username" value is the tenant
     * user's id encoded by ECS.encodeUsername; Collections.singletonMap makes that map immutable.
     */
    private static final StorageEntityOperator<UserCreationRequest, UserCreationResult> CREATE_IAM_USER =
            (adminClient, request) -> new UserCreationResult(castEcsAdminClient(adminClient).createIamUser(request.getStorageTenantId(), request.getStorageUserId(),
                    Collections.singletonMap("cloud-provider-username", ECS.encodeUsername(request.getStorageUser().getUserId()))));

    private static final StorageEntityOperator<UserDeletionRequest, UserDeletionResult> DELETE_IAM_USER =
            (adminClient, request) -> new UserDeletionResult(castEcsAdminClient(adminClient).deleteIamUser(request.getStorageTenantId(), request.getStorageUserId()));

    /**
     * Existence is answered by hasIamUser directly, not by fetching the user and checking the
     * result.
     */
    private static final StorageEntityOperator<UserExistenceRequest, UserExistenceResult> GET_IAM_USER_EXISTENCE =
            (adminClient, request) -> new UserExistenceResult(castEcsAdminClient(adminClient).hasIamUser(request.getStorageTenantId(), request.getStorageUserId()));

    private static final StorageEntityOperator<UserCanonicalIdRetrieverRequest, UserCanonicalIdRetrieverResult> GET_IAM_USER_CAN_ID =
            (adminClient, request) -> new UserCanonicalIdRetrieverResult(castEcsAdminClient(adminClient).getCanonicalIamUserId(request.getStorageTenantId(), request.getStorageUserId()));

    /**
     * Passes the requested credential type through, so filtering by type happens in the admin
     * client call.
     */
    private static final StorageEntityOperator<S3CredentialListRequest, S3CredentialListResult> LIST_IAM_CREDENTIALS =
            (adminClient, request) -> new S3CredentialListResult(castEcsAdminClient(adminClient).listIamS3Credentials(request.getStorageTenantId(), request.getStorageUserId(), request.getType()));

    /**
     * Unlike user creation, the encoded name here comes from request.getUsername() rather than
     * from the storage user's id.
     */
    private static final StorageEntityOperator<S3CredentialCreationRequest, S3CredentialCreationResult> CREATE_IAM_CREDENTIAL =
            (adminClient, request) -> new S3CredentialCreationResult(castEcsAdminClient(adminClient).createIamS3Credential(request.getStorageTenantId(), request.getStorageUserId(),
                    Collections.singletonMap("cloud-provider-username", ECS.encodeUsername(request.getUsername()))));

    /**
     * Uses the same one-entry username map as creation, so a credential created by this path is
     * tagged the same way.
     */
    private static final StorageEntityOperator<S3CredentialGetCreationRequest, S3CredentialGetCreationResult> GET_OR_CREATE_IAM_CREDENTIAL =
            (adminClient, request) -> new S3CredentialGetCreationResult(castEcsAdminClient(adminClient).getOrCreateIamS3Credential(request.getStorageTenantId(), request.getStorageUserId(),
                    Collections.singletonMap("cloud-provider-username", ECS.encodeUsername(request.getUsername()))));

    /**
     * Removal needs the access key as well as the tenant and user ids to pick the credential.
     */
    private static final StorageEntityOperator<S3CredentialDeletionRequest, S3CredentialDeletionResult> REMOVE_IAM_CREDENTIAL =
            (adminClient, request) -> new S3CredentialDeletionResult(castEcsAdminClient(adminClient).removeIamS3Credential(request.getStorageTenantId(), request.getStorageUserId(), request.getAccessKey()));

    /**
     * The strategy is read on every call and never cached, so a change in its value takes effect
     * on the next request.
     */
    @Override
    public List<StorageUser> listUsers(Tenant tenant, boolean activeOnly) {
        if (EcsCommonUtil.isIamUserStrategy()) {
            return super.listUsers(tenant, activeOnly, LIST_IAM_USERS);
        }
        return super.listUsers(tenant, activeOnly);
    }

    /**
     * Same two-way choice as listUsers, written as a conditional expression; the IAM path adds
     * GET_IAM_USER as a third argument.
     */
    @Override
    public StorageUser getUser(String storageTenantId, String storageUserId) {
        return EcsCommonUtil.isIamUserStrategy() ? super.getUser(storageTenantId, storageUserId, GET_IAM_USER) : super.getUser(storageTenantId, storageUserId);
    }

    /**
     * Overload keyed by a TenantUser instead of raw ids; it shares the GET_IAM_USER operator with
     * the id-based overload.
     */
    @Override
    public StorageUser getUser(TenantUser tenantUser) {
        return EcsCommonUtil.isIamUserStrategy() ? super.getUser(tenantUser, GET_IAM_USER) : super.getUser(tenantUser);
    }

    @Override
    public StorageUser createUser(TenantUser tenantUser) {
        return EcsCommonUtil.isIamUserStrategy() ? super.createUser(tenantUser, CREATE_IAM_USER) : super.createUser(tenantUser);
    }

    @Override
    public boolean enableUser(TenantUser tenantUser) {
        // Under the IAM strategy the operator throws NotImplementedException as soon as the base
        // class invokes it, so enabling reaches no admin client call on that path.
        return EcsCommonUtil.isIamUserStrategy() ? super.enableUser(tenantUser, (adminClient, request) -> {
            throw new NotImplementedException();
        }) : super.enableUser(tenantUser);
    }

    @Override
    public boolean disableUser(TenantUser tenantUser) {
        // Mirrors enableUser: under the IAM strategy the supplied operator throws
        // NotImplementedException whenever it is invoked.
        return EcsCommonUtil.isIamUserStrategy() ? super.disableUser(tenantUser, (adminClient, request) -> {
            throw new NotImplementedException();
        }) : super.disableUser(tenantUser);
    }

    @Override
    public boolean deleteUser(TenantUser tenantUser, boolean purgeData) {
        // purgeData is passed to both paths unchanged; the IAM path only adds DELETE_IAM_USER.
        return EcsCommonUtil.isIamUserStrategy() ? super.deleteUser(tenantUser, purgeData, DELETE_IAM_USER) : super.deleteUser(tenantUser, purgeData);
    }

    @Override
    public boolean hasUser(TenantUser tenantUser) {
        return EcsCommonUtil.isIamUserStrategy() ? super.hasUser(tenantUser, GET_IAM_USER_EXISTENCE) : super.hasUser(tenantUser);
    }

    @Override
    public String getCanonicalUserId(String tenantId, String username, boolean throwException) {
        // throwException reaches both overloads unchanged, so how a missing user is reported stays
        // with the base class.
        return EcsCommonUtil.isIamUserStrategy() ? super.getCanonicalUserId(tenantId, username, throwException, GET_IAM_USER_CAN_ID)
                : super.getCanonicalUserId(tenantId, username, throwException);
    }

    @Override
    public List<S3Credential> listUserS3Credentials(TenantUser tenantUser, S3Credential.S3CredentialType type) {
        // The IAM path hands LIST_IAM_CREDENTIALS to the base overload together with the requested
        // type.
        return EcsCommonUtil.isIamUserStrategy() ? super.listUserS3Credentials(tenantUser, type, LIST_IAM_CREDENTIALS) : super.listUserS3Credentials(tenantUser, type);
    }

    @Override
    public S3Credential createUserS3Credential(TenantUser tenantUser) {
        // Under the IAM strategy the base overload receives CREATE_IAM_CREDENTIAL, which tags the
        // credential with the encoded username.
        return EcsCommonUtil.isIamUserStrategy() ? super.createUserS3Credential(tenantUser, CREATE_IAM_CREDENTIAL) : super.createUserS3Credential(tenantUser);
    }

    @Override
    public S3Credential getOrCreateS3Credential(Tenant tenant, TenantUser tenantUser) {
        // The tenant goes to both overloads; the IAM operator uses only the storage ids and the
        // username from its request.
        return EcsCommonUtil.isIamUserStrategy() ? super.getOrCreateS3Credential(tenant, tenantUser, GET_OR_CREATE_IAM_CREDENTIAL) : super.getOrCreateS3Credential(tenant, tenantUser);
    }

    @Override
    public void removeUserS3Credential(TenantUser tenantUser, String accessKey) {
        // Written as if/else because the method returns void and cannot use the conditional
        // expression used by the other methods.
        if(EcsCommonUtil.isIamUserStrategy()) {
            super.removeUserS3Credential(tenantUser, accessKey, REMOVE_IAM_CREDENTIAL);
        } else {
            super.removeUserS3Credential(tenantUser, accessKey);
        }
    }

    @Override
    protected void customizeCapsAtRuntime() {
        // Base customisation runs first, so the edits below work on the caps it has already set
        // up.
        super.customizeCapsAtRuntime();

        if (EcsCommonUtil.isIamUserStrategy()) {
            // For IAM-based users - we can enable the lock operations
            platformsCaps.getMap().get(ECS.name()).getExclusions().remove("s3_get_object_lock_configuration");
            // Each lookup expects platformsCaps to hold an entry under ECS.name(); Map.remove of a
            // key that is not there does nothing, so a repeated run is harmless.
            platformsCaps.getMap().get(ECS.name()).getExclusions().remove("s3_put_object_lock_configuration");
            platformsCaps.getMap().get(ECS.name()).getExclusions().remove("s3_get_object_retention");
            platformsCaps.getMap().get(ECS.name()).getExclusions().remove("s3_put_object_retention");
            platformsCaps.getMap().get(ECS.name()).getExclusions().remove("s3_get_object_legal_hold");
            platformsCaps.getMap().get(ECS.name()).getExclusions().remove("s3_put_object_legal_hold");
            // Also allow the tenant as ECS ACL grantee
            if (!platformsCaps.getMap().get(ECS.name()).getAdditionalSpecs().contains(PlatformType.AdditionalSpecsConstants.TENANT_AS_ECS_ACL_GRANTEE.getConstant())) {
                platformsCaps.getMap().get(ECS.name()).getAdditionalSpecs().add(PlatformType.AdditionalSpecsConstants.TENANT_AS_ECS_ACL_GRANTEE.getConstant());
            }
        } else {
            // For non-IAM users - disable the lock operations
            platformsCaps.getMap().get(ECS.name()).getExclusions().put("s3_get_object_lock_configuration", new PlatformsCaps.ApiExclusion());
            // Map.put replaces any exclusion already stored under the key with a fresh
            // PlatformsCaps.ApiExclusion, so the six lock and retention calls are excluded
            // whatever the earlier state was.
            platformsCaps.getMap().get(ECS.name()).getExclusions().put("s3_put_object_lock_configuration", new PlatformsCaps.ApiExclusion());
            platformsCaps.getMap().get(ECS.name()).getExclusions().put("s3_get_object_retention", new PlatformsCaps.ApiExclusion());
            platformsCaps.getMap().get(ECS.name()).getExclusions().put("s3_put_object_retention", new PlatformsCaps.ApiExclusion());
            platformsCaps.getMap().get(ECS.name()).getExclusions().put("s3_get_object_legal_hold", new PlatformsCaps.ApiExclusion());
            platformsCaps.getMap().get(ECS.name()).getExclusions().put("s3_put_object_legal_hold", new PlatformsCaps.ApiExclusion());
            // Do not allow the tenant as ECS ACL grantee
            platformsCaps.getMap().get(ECS.name()).getAdditionalSpecs().remove(PlatformType.AdditionalSpecsConstants.TENANT_AS_ECS_ACL_GRANTEE.getConstant());
        }
    }


    /**
     * Exposes the same live strategy flag the service methods test, read again on each call.
     */
    public boolean isIam() {
        return EcsCommonUtil.isIamUserStrategy();
    }

    /**
     * Throws ClassCastException if the admin client given to an operator does not implement
     * EcsAdminClientInterface.
     */
    private static EcsAdminClientInterface castEcsAdminClient(AdminClient adminClient) {
        return ((EcsAdminClientInterface) adminClient);
    }
}
