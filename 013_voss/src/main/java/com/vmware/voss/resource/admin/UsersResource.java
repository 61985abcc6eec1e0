/*
 * A Spring REST controller for a tenant's users: it lists and reads users, manages a user's S3
 * credentials (list, create, read, activate or deactivate, delete, rotate), returns the logged-in
 * user and a user's canonical id, and reads or updates mappings to storage users. Each handler
 * delegates its real work to UserService or CredentialService. Every credential handler first runs
 * ensureOwnerAccess, which requires the caller to be the user named in the path. Delete and rotate
 * then also run the cluster-protection check. Only after both checks pass do they resolve the
 * platform-specific tenant and user ids and call the service.
 */
package com.vmware.voss.resource.admin;

import com.vmware.voss.PlatformType;
import com.vmware.voss.annotation.Excluded;
import com.vmware.voss.annotation.ExcludedOnPlatform;
import com.vmware.voss.annotation.PreAuthAnyUser;
import com.vmware.voss.annotation.PreAuthTenantAdmin;
import com.vmware.voss.annotation.PreAuthTenantUser;
import com.vmware.voss.config.ContextHolder;
import com.vmware.voss.error.BadRequestException;
import com.vmware.voss.error.ErrorCategory;
import com.vmware.voss.error.ForbiddenException;
import com.vmware.voss.model.CredentialRequest;
import com.vmware.voss.model.Page;
import com.vmware.voss.model.S3Credential;
import com.vmware.voss.model.S3Credential.S3CredentialType;
import com.vmware.voss.model.StorageUserInfo;
import com.vmware.voss.model.Tenant;
import com.vmware.voss.model.TenantUser;
import com.vmware.voss.model.TenantUser.Role;
import com.vmware.voss.param.ListUsersOptions;
import com.vmware.voss.resource.CoreResourceBase;
import com.vmware.voss.service.ClusterService;
import com.vmware.voss.service.CredentialService;
import com.vmware.voss.service.UserService;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

@Tag(name = "User Management")
@RestController
public class UsersResource extends CoreResourceBase {

   /**
    * Gives the caller's identity for owner checks, and serves every user, canonical-id and
    * storage-mapping endpoint.
    */
   @Autowired
   private UserService userService;

   /**
    * Serves every credential endpoint; it is reached only after ensureOwnerAccess has passed.
    */
   @Autowired
   private CredentialService credentialService;

   /**
    * Consulted only by checkAccessKeyUsedByClusterProtection, before a key is deleted or rotated.
    */
   @Autowired
   ClusterService clusterService;

   /**
    * Restricted to tenant admins. An admin can list every user in the tenant, unlike the
    * credential endpoints, which only the named user may use.
    */
   @Operation(
         operationId = "list_users")
   @PreAuthTenantAdmin
   @GetMapping(
         path = "/tenants/{tenantId}/users",
         produces = MediaType.APPLICATION_JSON_VALUE)
   public Page<TenantUser> getTenantUsers(
         @Parameter(description = "${api_param.tenantId}")
         @PathVariable("tenantId")
         String tenantId,
         @Parameter(description = "${api_param.include-usage}")
         @RequestParam(
               value = "include-usage",
               required = false)
         boolean includeUsage,
         @Parameter(description = "${api_param.offset}")
         @RequestParam(
               value = "offset",
               required = false)
         Long offset,
         @Parameter(description = "${api_param.limit}")
         @RequestParam(
               value = "limit",
               required = false)
         Long limit,
         @Parameter(description = "${api_param.order}")
         @RequestParam(
               value = "order",
               required = false)
         String order,
         @RequestParam(
               value = "filter",
               defaultValue = "",
               required = false)
         String filter) {
      // getOffset and getLimit come from the base class and turn the optional paging values into
      // the values passed on. A missing include-usage flag binds to false, and a missing filter
      // arrives as the empty string from its default.
      return userService.getUsers(tenantId, includeUsage, new ListUsersOptions(getOffset(offset), getLimit(limit), order, filter, true));
   }

   /**
    * Any tenant user may call this, and there is no owner check, so the caller can read a user
    * record other than their own.
    */
   @Operation(
         operationId = "get_user")
   @PreAuthTenantUser
   @GetMapping(
         path = "/tenants/{tenantId}/users/{userName}",
         produces = MediaType.APPLICATION_JSON_VALUE)
   public TenantUser getTenantUser(
         @Parameter(description = "${api_param.tenantId}")
         @PathVariable("tenantId")
         String tenantId,
         @Parameter(description = "${api_param.userName}")
         @PathVariable("userName")
         String name) {
      return userService.getUser(tenantId, name);
   }

   @Operation(
         operationId = "list_s3_credentials")
   @PreAuthTenantUser
   @GetMapping(
         path = "/tenants/{tenantId}/users/{userName}/credentials",
         produces = MediaType.APPLICATION_JSON_VALUE)
   public Page<S3Credential> getTenantUserCredentials(
         @Parameter(description = "${api_param.tenantId}")
         @PathVariable("tenantId")
         String tenantId,
         @Parameter(description = "${api_param.userName}")
         @PathVariable("userName")
         String userName,
         @Parameter(description = "${api_param.credType}")
         @RequestParam(
               value = "type",
               defaultValue = "USER")
         S3CredentialType type,
         @Parameter(description = "${api_param.offset}")
         @RequestParam(
               value = "offset",
               required = false)
         Long offset,
         @Parameter(description = "${api_param.limit}")
         @RequestParam(
               value = "limit",
               required = false)
         Long limit) {

      // Must run before the service call, so a caller asking for another user's credentials gets
      // PERMISSION_DENIED instead of data. Because type defaults to USER, a request without type
      // lists user credentials only.
      ensureOwnerAccess(userName);
      return credentialService.getCredentials(tenantId, userName, type, getOffset(offset), getLimit(limit));
   }

   /**
    * Same listing as list_s3_credentials, but the type is fixed to APP, so the caller cannot
    * choose it. It has its own platform exclusion list, which adds OSIS to those of the other
    * credential endpoints.
    */
   @Excluded({ @ExcludedOnPlatform(platform = PlatformType.ECS), @ExcludedOnPlatform(platform = PlatformType.AMAZON), @ExcludedOnPlatform(platform = PlatformType.OSIS) })
   @Operation(
         operationId = "list_s3_app_credentials")
   @PreAuthTenantUser
   @GetMapping(
         path = "/tenants/{tenantId}/users/{userName}/app-credentials",
         produces = MediaType.APPLICATION_JSON_VALUE)
   public Page<S3Credential> getTenantAppCredentials(
         @Parameter(description = "${api_param.tenantId}")
         @PathVariable("tenantId")
         String tenantId,
         @Parameter(description = "${api_param.userName}")
         @PathVariable("userName")
         String userName,
         @Parameter(description = "${api_param.offset}")
         @RequestParam(
               value = "offset",
               required = false)
         Long offset,
         @Parameter(description = "${api_param.limit}")
         @RequestParam(
               value = "limit",
               required = false)
         Long limit) {

      ensureOwnerAccess(userName);
      return credentialService
            .getCredentials(tenantId, userName, S3CredentialType.APP, getOffset(offset), getLimit(limit));
   }

   /**
    * Creation answers 201 Created. The body is optional, so when no body is sent, the service
    * receives a null request.
    */
   @Excluded({ @ExcludedOnPlatform(platform = PlatformType.ECS), @ExcludedOnPlatform(platform = PlatformType.AMAZON) })
   @Operation(
         operationId = "add_s3_credential")
   @PreAuthTenantUser
   @PostMapping(
         path = "/tenants/{tenantId}/users/{userName}/credentials",
         produces = MediaType.APPLICATION_JSON_VALUE)
   @ResponseStatus(HttpStatus.CREATED)
   public S3Credential addTenantUserCredential(
         @Parameter(description = "${api_param.tenantId}")
         @PathVariable("tenantId")
         String tenantId,
         @Parameter(description = "${api_param.userName}")
         @PathVariable("userName")
         String name,
         @RequestBody(required = false)
         CredentialRequest request) {

      // The owner check runs before creation, so no key is made for anyone except the calling
      // user.
      ensureOwnerAccess(name);
      return credentialService.createCredential(tenantId, name, request);
   }

   @Operation(
         operationId = "get_s3_credential")
   @PreAuthTenantUser
   @GetMapping(
         path = "/tenants/{tenantId}/users/{userName}/credentials/{accessKey}",
         produces = MediaType.APPLICATION_JSON_VALUE)
   public S3Credential getTenantUserCredential(
         @Parameter(description = "${api_param.tenantId}")
         @PathVariable("tenantId")
         String tenantId,
         @Parameter(description = "${api_param.userName}")
         @PathVariable("userName")
         String name,
         @Parameter(description = "${api_param.accessKey}")
         @PathVariable("accessKey")
         String key) {

      ensureOwnerAccess(name);
      return credentialService.getCredential(tenantId, name, key);
   }

   @Excluded({ @ExcludedOnPlatform(platform = PlatformType.ECS), @ExcludedOnPlatform(platform = PlatformType.AMAZON) })
   @Operation(
         operationId = "update_s3_credential")
   @PreAuthTenantUser
   @PatchMapping(
         path = "/tenants/{tenantId}/users/{userName}/credentials/{accessKey}",
         consumes = MediaType.APPLICATION_JSON_VALUE,
         produces = MediaType.APPLICATION_JSON_VALUE)
   public S3Credential updateTenantUserCredential(
         @Parameter(description = "${api_param.tenantId}")
         @PathVariable("tenantId")
         String tenantId,
         @Parameter(description = "${api_param.userName}")
         @PathVariable("userName")
         String name,
         @Parameter(description = "${api_param.accessKey}")
         @PathVariable("accessKey")
         String key,
         @Parameter(description = "${api_param.credential}")
         @RequestBody
         S3Credential credential) {

      ensureOwnerAccess(name);
      // Only the active flag of the body is used. A missing body or a null flag is rejected as a
      // STATE_CONFLICT bad request that carries the access key, so the request never reaches the
      // service.
      if (credential == null || credential.isActive() == null) {
         throw new BadRequestException(ErrorCategory.STATE_CONFLICT, "BAD_CREDENTIAL_UPDATE", key);
      }

      // Boolean.TRUE.equals avoids unboxing the flag. For example, {"active": true} activates the
      // key and {"active": false} deactivates it, and any other fields in the body are ignored.
      if (Boolean.TRUE.equals(credential.isActive())) {
         return credentialService.activateCredential(tenantId, name, key);
      } else {
         return credentialService.deactivateCredential(tenantId, name, key);
      }
   }

   /**
    * Deletion answers 204 No Content with no body.
    */
   @Excluded({ @ExcludedOnPlatform(platform = PlatformType.ECS), @ExcludedOnPlatform(platform = PlatformType.AMAZON) })
   @Operation(
         operationId = "remove_s3_credential")
   @PreAuthTenantUser
   @DeleteMapping(
         path = "/tenants/{tenantId}/users/{userName}/credentials/{accessKey}")
   @ResponseStatus(HttpStatus.NO_CONTENT)
   public void removeTenantUserCredential(
         @Parameter(description = "${api_param.tenantId}")
         @PathVariable("tenantId")
         String tenantId,
         @Parameter(description = "${api_param.userName}")
         @PathVariable("userName")
         String name,
         @Parameter(description = "${api_param.accessKey}")
         @PathVariable("accessKey")
         String key) {

      // The steps run in a fixed order: owner check, then the cluster-protection check, then id
      // translation and removal. A key that cluster protection uses is therefore refused with 403
      // even for its owner, and it is never removed.
      ensureOwnerAccess(name);
      checkAccessKeyUsedByClusterProtection(key);
      // On AMAZON, the path tenant and user are translated to storage-side ids before removal. On
      // any other platform, the path values pass through unchanged, for example tenant "t1" and
      // user "bob".
      credentialService.removeCredential(getTenantIdByPlatform(tenantId), getUserIdByPlatform(tenantId, name), key);
   }

   /**
    * Rotation is offered on a different set of platforms than create, update and delete: it is
    * excluded on CLOUDIAN and OSIS instead of ECS and AMAZON.
    */
   @Excluded({ @ExcludedOnPlatform(platform = PlatformType.CLOUDIAN), @ExcludedOnPlatform(platform = PlatformType.OSIS) })
   @Operation(
         operationId = "rotate_s3_credential")
   @PreAuthTenantUser
   @PutMapping(
         path = "/tenants/{tenantId}/users/{userName}/credentials/{accessKey}")
   public S3Credential rotateTenantUserCredential(
         @Parameter(description = "${api_param.tenantId}")
         @PathVariable("tenantId")
         String tenantId,
         @Parameter(description = "${api_param.userName}")
         @PathVariable("userName")
         String name,
         @Parameter(description = "${api_param.accessKey}")
         @PathVariable("accessKey")
         String key) {

      ensureOwnerAccess(name);
      checkAccessKeyUsedByClusterProtection(key);
      // Rotation uses the same guard order and id translation as deletion, and it returns the
      // credential produced by the service.
      return credentialService.rotateCredential(getTenantIdByPlatform(tenantId), getUserIdByPlatform(tenantId, name), key, false);
   }

   /**
    * Takes no tenant or user from the path. The answer depends only on the session, and any
    * authenticated user role may call it.
    */
   @Operation(
         operationId = "get_current_user")
   @PreAuthAnyUser
   @GetMapping(
         path = "/current-user",
         produces = MediaType.APPLICATION_JSON_VALUE)
   public TenantUser getCurrentLoginUser() {
      return userService.getCurrentUser();
   }

   /**
    * Guarded only by the tenant-user role, with no owner check, so any tenant user can look up
    * another user's canonical id.
    */
   @Operation(
         operationId = "get_canonical_user_id")
   @PreAuthTenantUser
   @GetMapping(path = "/tenants/{tenantId}/users/{userName}/canonical-id")
   public String getCanonicalUserId(
         @Parameter(description = "${api_param.tenantId}")
         @PathVariable("tenantId")
         String tenantId,
         @Parameter(description = "${api_param.userName}")
         @PathVariable("userName")
         String userName) {
      return userService.getCanonicalUserId(tenantId, userName);
   }

   /**
    * Tenant admins only. The result is the list of storage users the service reports for the
    * tenant, used when setting up mappings.
    */
   @Excluded(@ExcludedOnPlatform(platform = PlatformType.AMAZON))
   @Operation(
         operationId = "list_available_s3_users")
   @PreAuthTenantAdmin
   @GetMapping(
         path = "/tenants/{tenantId}/available-storage-users")
   public List<StorageUserInfo> getAvailableStorageUsers(
         @Parameter(description = "${api_param.tenantId}")
         @PathVariable("tenantId")
         String tenantId) {
      return userService.getAvailableStorageUsers(tenantId);
   }

   /**
    * Tenant users may read the storage-user mappings of any named user, since no owner check runs
    * here.
    */
   @Excluded(@ExcludedOnPlatform(platform = PlatformType.AMAZON))
   @Operation(
         operationId = "get_s3_user_mappings")
   @PreAuthTenantUser
   @GetMapping(
         path = "/tenants/{tenantId}/users/{userName}/storage-users")
   public List<StorageUserInfo> getStorageUserMappings(
         @Parameter(description = "${api_param.tenantId}")
         @PathVariable("tenantId")
         String tenantId,
         @Parameter(description = "${api_param.userName}")
         @PathVariable("userName")
         String username) {
      return userService.getStorageUserMappings(tenantId, username);
   }

   /**
    * Changing mappings needs the tenant admin role, while reading them needs only the tenant-user
    * role. The body list goes to the service as it is, and the service's resulting list is
    * returned.
    */
   @Excluded(@ExcludedOnPlatform(platform = PlatformType.AMAZON))
   @Operation(
         operationId = "update_s3_user_mappings")
   @PreAuthTenantAdmin
   @PatchMapping(
         path = "/tenants/{tenantId}/users/{userName}/storage-users",
         consumes = MediaType.APPLICATION_JSON_VALUE,
         produces = MediaType.APPLICATION_JSON_VALUE)
   public List<StorageUserInfo> updateStorageUserMappings(
         @Parameter(description = "${api_param.tenantId}")
         @PathVariable("tenantId")
         String tenantId,
         @Parameter(description = "${api_param.userName}")
         @PathVariable("userName")
         String username,
         @Parameter(description = "${api_param.userMapping}")
         @RequestBody
         List<StorageUserInfo> userMappings) {
      return userService.updateStorageUserMappings(tenantId, username, userMappings);
   }

   /**
    * Passes only when the current user has a role other than ANONYMOUS and their name matches the
    * path name exactly. StringUtils.equals is case-sensitive, so a caller named "alice" is refused
    * for the path "Alice". If both names are null, they count as equal.
    */
   private void ensureOwnerAccess(String userName) {
      TenantUser user = userService.getCurrentUser();
      // The ANONYMOUS test comes first, so an anonymous session is refused even when its name
      // happens to match the path.
      if (user.getRole() == Role.ANONYMOUS || !StringUtils.equals(user.getName(), userName)) {
         throw new ForbiddenException("PERMISSION_DENIED");
      }
   }

   /**
    * Refuses to change a key that the cluster service reports as used by cluster protection.
    * Without this check, deleting or rotating that key could break the cluster's use of it.
    */
   private void checkAccessKeyUsedByClusterProtection(String accessKey) {
      if(clusterService.isKeyUsedByClusterProtection(accessKey)){
         throw new ForbiddenException("ERROR_KEY_PAIR_HAS_BEEN_USED_BY_CLUSTER");
      }
   }

   /**
    * On AMAZON, turns the API tenant id into the storage tenant id through platformService from
    * the base class. On every other platform, the id is returned as given.
    */
   private String getTenantIdByPlatform(String tenantId) {
      if (ContextHolder.getPlatformType().equals(PlatformType.AMAZON)) {
         return platformService.getStorageTenantId(Tenant.fromId(tenantId));
      }

      return tenantId;
   }

   /**
    * Works like getTenantIdByPlatform, but for users. On AMAZON, the tenant and username are
    * combined into a TenantUser and mapped to the storage user id; otherwise the username itself
    * is used as the id.
    */
   private String getUserIdByPlatform(String tenantId, String username) {
      if (ContextHolder.getPlatformType().equals(PlatformType.AMAZON)) {
         return platformService.getStorageUserId(TenantUser.fromTenantAndName(Tenant.fromId(tenantId), username));
      }

      return username;
   }
}
