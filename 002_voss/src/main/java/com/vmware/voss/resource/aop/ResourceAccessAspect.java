package com.vmware.voss.resource.aop;

import com.vmware.voss.AppEnv;
import com.vmware.voss.annotation.PreAuthSubordinateRole;
import com.vmware.voss.client.impl.VCloudAdminClient;
import com.vmware.voss.constant.BuiltInRole;
import com.vmware.voss.data.model.CatalogStatus;
import com.vmware.voss.error.ForbiddenException;
import com.vmware.voss.factory.OseInternalClientFacotry;
import com.vmware.voss.model.IdentitySource;
import com.vmware.voss.model.RegionTenant;
import com.vmware.voss.model.Tenant;
import com.vmware.voss.model.TenantUser;
import com.vmware.voss.model.internal.AnonymousUser;
import com.vmware.voss.model.s3.BucketEx;
import com.vmware.voss.resource.RequestHolder;
import com.vmware.voss.resource.s3.request.S3RequestBase;
import com.vmware.voss.resource.s3.request.bucket.BucketRequestBase;
import com.vmware.voss.service.AssociatedOrgService;
import com.vmware.voss.service.BucketService;
import com.vmware.voss.service.CacheableTenantService;
import com.vmware.voss.service.PlatformService;
import com.vmware.voss.service.RegionMgmtService;
import com.vmware.voss.service.RoleService;
import com.vmware.voss.service.TenantService;
import com.vmware.voss.service.impl.region.TenantAggregator;
import com.vmware.voss.service.impl.region.TenantRetriever;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.annotation.Order;
import org.springframework.security.authentication.AnonymousAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * AOP for resource access control.
 */
@Aspect
@Configuration
@Order(1)
public class ResourceAccessAspect {
   /*
   * Reasons
   */
   private static final String FORBIDDEN_DUE_TO_INSUFFICIENT_PERMISSION =
         "FORBIDDEN_DUE_TO_INSUFFICIENT_PERMISSION";

   /**
    * Request parameters whose names start with this prefix are copied into the request holder.
    */
   private static final String CUSTOM_QUERY_PARAMETER_PREFIX = "x-";

   @Autowired
   private AppEnv env;

   @Autowired
   private BucketService bucketService;

   @Autowired
   private TenantService tenantService;

   @Autowired
   private CacheableTenantService cacheableTenantService;

   @Autowired
   private RequestHolder requestHolder;

   @Autowired
   private PlatformService platformService;

   @Autowired
   private RoleService roleService;

   @Autowired
   VCloudAdminClient vCloudAdminClient;

   @Autowired
   RegionMgmtService regionMgmtService;

   @Autowired
   OseInternalClientFacotry oseInternalClientFacotry;

   @Autowired
   private TenantAggregator tenantAggregator;

   @Autowired
   private AssociatedOrgService associatedOrgService;

   /**
    * Replaces the injected service, so callers can supply another instance.
    */
   public void setTenantService(TenantService tenantService) {
      this.tenantService = tenantService;
   }

   public void setCacheableTenantService(CacheableTenantService cacheableTenantService) {
      this.cacheableTenantService = cacheableTenantService;
   }

   /**
    * Sets the role service and returns this aspect.
    */
   public ResourceAccessAspect withRoleService(RoleService roleService) {
      // Returns this aspect so the call can be chained.
      this.roleService = roleService;
      return this;
   }

   /**
    * Keeps the general advice off join points inside this aspect, whose package lies under
    * com.vmware.voss.resource.
    */
   @Pointcut("!(within(com.vmware.voss.resource.aop.ResourceAccessAspect))")
   public void resourceAccess() {
   }

   /**
    * Apply AOP to every S3 resource method with Object in its name,
    * except the create, copy and delete ones.
    *
    * @param pjp
    * @param bucketName
    * @param objectName
    * @return
    * @throws Throwable
    */
   @Around("execution(public * com.vmware.voss.resource.s3.*Resource.*Object*(..)) && args(bucketName,objectName,..)"
         + " && !execution(public * com.vmware.voss.resource.s3.*Resource.createObject(..)) "
         + "&& !execution(public * com.vmware.voss.resource.s3.*Resource.createObjectMultipart(..)) "
         + "&& !execution(public * com.vmware.voss.resource.s3.*Resource.copyObject(..))"
         + "&& !execution(public * com.vmware.voss.resource.s3.*Resource.deleteObject(..))"
         + "&& !execution(public * com.vmware.voss.resource.s3.*Resource.deleteObjects(..))")
   public Object validateS3ObjectAccess(
         ProceedingJoinPoint pjp, final String bucketName, final String objectName)
         throws Throwable {
      // Both names must be bound for the checks to run. If either is null, the call proceeds
      // unchecked. Provider admins are rejected first, so they never reach the bucket lookup in
      // the catalog check.
      if (bucketName != null && objectName != null) {
         TenantUser user = getCurrentUser();
         checkNonPAAccess(user);
         checkBucketAccess(user, bucketName);
         checkCatalogPublished(user, bucketName);
      }
      return pjp.proceed();
   }

   /**
    * AOP on Bucket method with bucketName in argument.
    *
    * @param pjp
    * @param bucketName
    * @return
    * @throws Throwable
    */
   @Around("execution(public * com.vmware.voss.resource.s3.*Resource.*Bucket*(..)) "
         + "&& args(bucketName,..)"
         + "&& !execution(public * com.vmware.voss.resource.s3.*Resource.createBucket(..))"
         + "|| execution(public * com.vmware.voss.resource.s3.*Resource.createObject(..)) "
         + "&& args(bucketName,..)"
         + "|| execution(public * com.vmware.voss.resource.s3.*Resource.copyObject(..)) "
         + "&& args(bucketName,..)"
         + "|| execution(public * com.vmware.voss.resource.s3.*Resource.deleteObject(..)) "
         + "&& args(bucketName,..)"
         + "|| execution(public * com.vmware.voss.resource.s3.*Resource.deleteObjects(..)) "
         + "&& args(bucketName,..)")
   public Object validateS3BucketAccess(
         ProceedingJoinPoint pjp, final String bucketName)
         throws Throwable {
      // In this pointcut && binds tighter than ||, so the createBucket exclusion limits only the
      // *Bucket* branch. createObject, copyObject, deleteObject and deleteObjects are matched here
      // for the bucket check, and the object advice above excludes them, so they get no catalog
      // check. A null bucket name skips every check.
      if (bucketName != null) {
         TenantUser user = getCurrentUser();
         checkNonPAAccess(user);
         checkBucketAccess(user, bucketName);
      }
      return pjp.proceed();
   }

   /**
    * Covers bucket methods whose first argument is a request object. They get the same checks,
    * using the bucket name it carries.
    */
   @Around("execution(public * com.vmware.voss.resource.s3.*Resource.*Bucket*(..)) "
         + "&& args(bucketRequestBase,..)"
         + "&& !execution(public * com.vmware.voss.resource.s3.*Resource.createBucket(..))")
   public Object validateS3BucketAccess(
         ProceedingJoinPoint pjp, final BucketRequestBase bucketRequestBase)
         throws Throwable {
      // A null bucket name in the request skips the checks, as in the String variant.
      return validateS3BucketAccess(pjp, bucketRequestBase.getBucketName());
   }

   /**
    * Forbids remote users any S3BucketXXXResource method
    * except the ones excluded in the pointcut below.
    * @param pjp
    * @return
    * @throws Throwable
    */
   @Around("execution(public * com.vmware.voss.resource.s3.S3Bucket*Resource.*(..))"
            + " && !execution(public * com.vmware.voss.resource.s3.S3BucketResource.getBuckets(..))"
            + " && !execution(public * com.vmware.voss.resource.s3.S3BucketResource.getBucket(..))"
            + " && !execution(public * com.vmware.voss.resource.s3.S3BucketResource.headBucket(..))"
            + " && !execution(public * com.vmware.voss.resource.s3.S3BucketProxyResource.getBucketTagging(..))"
            + "&& !execution(public * com.vmware.voss.resource.s3.S3BucketProxyResource.getBucketVersioning(..))"
            + "&& !execution(public * com.vmware.voss.resource.s3.S3BucketProxyResource.getBucketLogging(..))"
            + "&& !execution(public * com.vmware.voss.resource.s3.S3BucketResource.listVersions(..))")
   public Object validateS3BucketMultiSiteAccess(
            ProceedingJoinPoint pjp)
            throws Throwable {
      // Remote users are rejected on every matched bucket method. The read-only methods excluded
      // in the pointcut stay open to them.
      forbidMultiSiteAccess();
      return pjp.proceed();
   }

   /**
    * AOP on any S3ObjectXXXResource methods except the methods excluded below
    * which support multi-site API
    * @param pjp
    * @return
    * @throws Throwable
    */
   @Around("execution(public * com.vmware.voss.resource.s3.S3Object*Resource.*(..)) "
            + "&& !execution(public * com.vmware.voss.resource.s3.S3ObjectResource.getObject(..)) "
            + "&& !execution(public * com.vmware.voss.resource.s3.S3ObjectResource.getObjectInFolder(..)) "
            + "&& !execution(public * com.vmware.voss.resource.s3.S3ObjectResource.objectExists(..)) "
            + "&& !execution(public * com.vmware.voss.resource.s3.S3ObjectProxyResource.getObjectTagging(..))"
            + "&& !execution(public * com.vmware.voss.resource.s3.S3ObjectExtensionResource.getObjectMetadata(..))")
   public Object validateS3ObjectMultiSiteAccess(
            ProceedingJoinPoint pjp)
            throws Throwable {
      // Same rule for object methods. Only the listed reads stay open to remote users.
      forbidMultiSiteAccess();
      return pjp.proceed();
   }

   /**
    * AOP on admin tenant methods with tenantId in argument.
    *
    * @param pjp
    * @param tenantId
    * @return
    * @throws Throwable
    */
   @Around("execution(public * com.vmware.voss.resource.admin.*Resource.*Tenant*(..)) "
         + "&& args(tenantId,..)")
   public Object validateTenantAccess(
         ProceedingJoinPoint pjp, final String tenantId)
         throws Throwable {
      // A null tenantId passes, because both cross-tenant checks require a non-null id.
      TenantUser user = getCurrentUser();
      checkCurrentTenant(user, tenantId);
      return pjp.proceed();
   }

   /**
    * General tenant access control for resource methods,
    * except aspects, advices and policy constants.
    *
    * @param pjp
    * @return
    * @throws Throwable
    */
   @Around("resourceAccess() && (execution(public * com.vmware.voss.resource..*(..)))"
         + " && !execution(public * com.vmware.voss.resource.aop.*.*(..))"
         + " && !execution(public * com.vmware.voss.resource.*Advice.*(..))"
         + "&& !execution(public * com.vmware.voss.resource.admin.PolicyConstantsResource.*(..))")
   public Object validateGeneralAccess(ProceedingJoinPoint pjp)
         throws Throwable {
      TenantUser user = getCurrentUser();
      checkTenantAccess(user);
      return pjp.proceed();
   }

   /**
    * Method level role based access control via PreAuthSubordinateRole annotation.
    */
   @Around("@within(com.vmware.voss.annotation.PreAuthSubordinateRole)"
            + "&& execution(public * *(..))")
   public Object validateSubordinateRole(ProceedingJoinPoint pjp)
            throws Throwable {

      // The annotation is read from the declaring class, not the method, because @within matches
      // class-level annotations.
      PreAuthSubordinateRole preAuthSubordinateRole =
            (PreAuthSubordinateRole) pjp.getSignature().getDeclaringType()
            .getAnnotation(PreAuthSubordinateRole.class);

      // Note:
      // Only tenant user gets controlled
      TenantUser user = getCurrentUser();
      // Only users with role TENANT_USER are checked. Every other role, and a null user, passes.
      checkSubordinateRole(user, preAuthSubordinateRole.value());
      return pjp.proceed();
   }

   /**
    * Get custom query parameter if any, the parameter could be used throughout request scope.
    */
   @Around("execution(public * com.vmware.voss.resource.s3.*Resource.*(..))")
   public Object getCustomQueryParameter(ProceedingJoinPoint pjp)
         throws Throwable {
      // The first argument that is an S3RequestBase or an HttpServletRequest supplies the
      // parameters. Later arguments are ignored.
      Map<String, String[]> params = null;
      Object[] args = pjp.getArgs();
      for (int i = 0; i < args.length; i++) {
         if (args[i] instanceof S3RequestBase) {
            params = ((S3RequestBase) args[i]).getParameter();
            break;
         } else if (args[i] instanceof HttpServletRequest) {
            params = ((HttpServletRequest) args[i]).getParameterMap();
            break;
         }
      }
      // If no parameters are found, the holder is left untouched. If none start with the prefix,
      // an empty map is stored.
      if (params != null && !params.isEmpty()) {
         // The prefix match is case-sensitive. For example {"x-id": [...], "prefix": [...]} keeps
         // only "x-id". Source keys are unique, so toMap sees no duplicates.
         Map<String, String[]> parameters = params.entrySet().stream()
               .filter(entry -> entry.getKey().startsWith(CUSTOM_QUERY_PARAMETER_PREFIX))
               .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
         requestHolder.setParameters(parameters);
      }
      return pjp.proceed();
   }

   /**
    * Checks Subordinate role for tenant.
    *
    * @param user
    * @param subordinateRole
    */
   private void checkSubordinateRole(TenantUser user,
            BuiltInRole.SubordinateRole subordinateRole) {
      if (user == null || TenantUser.Role.TENANT_USER != user.getRole()) {
         // skip for non-tenant users
         return;
      }

      if (!user.getSubordinateRoles().contains(subordinateRole)) {
         throw new ForbiddenException("FORBIDDEN_DUE_TO_SUBORDINATE_ROLE_INVALID",
               new Object[]{ subordinateRole.toString() });
      }
   }

   /**
    * Checks if current tenant requested by application.
    *
    * @param user
    * @param tenantId
    * @throws ForbiddenException
    */
   private void checkCurrentTenant(TenantUser user, String tenantId) {
      if (user == null || TenantUser.Role.PROVIDER_ADMIN == user.getRole()
            || TenantUser.Role.ANONYMOUS == user.getRole()) {
         // skip for anonymous and provider admin
         return;
      }
      if (isRemoteTenant(tenantId, user)) {
         throw new ForbiddenException("FORBIDDEN_TENANT_ACCESS", new Object[] { tenantId });
      }

      if (isNotAssociatedTenant(tenantId, user)) {
         throw new ForbiddenException("ERROR_REQUEST_TENANT_IS_NOT_ASSOCIATED",
               new Object[] { tenantId, user.getLocalTenantId() });
      }
   }

   /**
    * check cross tenant access and ensure local tenant must be provided, except following scenario
    *   a. PoseAs API
    *   b. remote tenant access context
    *
    * @param tenantId
    * @param user
    * @return
    */
   private boolean isRemoteTenant(String tenantId, TenantUser user) {
      // A local user may name only their own tenant, unless posing as another user. Remote users
      // are never matched here; isNotAssociatedTenant handles them instead.
      return tenantId != null
            && !user.isRemote()
            && !user.getTenant().getId().equals(tenantId)
            && !user.isPoseAsUser();
   }

   /**
    * ensure cross tenant access is valid when current scope is in remote tenant context
    * @param tenantId
    * @param user
    * @return
    */
   private boolean isNotAssociatedTenant(String tenantId, TenantUser user) {
      // A remote user may name only tenants they are associated with.
      return tenantId != null
            && user.isRemote()
            && !user.isAssociatedWith(tenantId);

   }

   /**
    * forbidden cross tenant access if user is in remote access context
    */
   private void forbidMultiSiteAccess() {
      TenantUser user = getCurrentUser();
      if (user != null && user.isRemote()) {
         throw new ForbiddenException(
               "FORBIDDEN_REMOTE_TENANT_ACCESS", new Object[] { user.getTenant().getId() });
      }
   }

   /**
    * Checks access for tenant user only.
    *
    * @param user
    */
   private void checkTenantAccess(TenantUser user) {
      if (user == null || TenantUser.Role.PROVIDER_ADMIN == user.getRole()
            || TenantUser.Role.ANONYMOUS == user.getRole()) {
         // skip for anonymous and provider admin
         return;
      }
      // Undetermined users are rejected unless role resolution is deferred to the IdP.
      if (!roleService.isRoleDeferToIdP(user)
            && TenantUser.Role.UNDETERMINED_USER == user.getRole()) {
         throw new ForbiddenException("UNDETERMINED_USER_PERMISSION_DENIED", new Object[0]);
      }

      // refresh tenant only for local users
      if (!user.isRemote()) {
         refreshTenant(user);
      }
      // A missing tenant, from the principal or after the refresh, is reported as disabled.
      if (user.getTenant() == null) {
         throw new ForbiddenException(
               "FORBIDDEN_DUE_TO_TENANT_STATE", new Object[] { user.getName(), "disabled" });
      }
      // found tenant is disabled
      if (!user.getTenant().isEnabled()) {
         // A disabled tenant is not rejected outright. The auto-onboard config for its region is
         // attached first, then the regions decide.
         user.getTenant().setAutoOnboardConfig(
               tenantService.getOrInitAutoOnboardConfig(user.getTenant().getRegion()));
         this.checkDisabledTenantInAllRegions(user.getTenant());
      }
   }

   /**
    * Check whether disabled tenant is active or to be activated in any region.
    * @param tenant
    */
   private void checkDisabledTenantInAllRegions(Tenant tenant) {
      List<RegionTenant> regionTenantList =
            regionMgmtService.aggregateResultsFromRegions(Collections.singletonList(tenant),
                  new TenantRetriever(oseInternalClientFacotry,
                        tenant.getId(),
                        associatedOrgService,
                        true), tenantAggregator);
      // Only the first aggregated result is consulted. Any active region admits the tenant;
      // otherwise any region still to be activated does. An empty result list is forbidden.
      if (CollectionUtils.isNotEmpty(regionTenantList) &&
            CollectionUtils.isNotEmpty(regionTenantList.get(0).getActiveRegions())) {
         return;
      } else if (CollectionUtils.isNotEmpty(regionTenantList) &&
            CollectionUtils.isNotEmpty(regionTenantList.get(0).getRegionsToActivate())) {
         return;
      } else {
         throw new ForbiddenException(
               "FORBIDDEN_DUE_TO_TENANT_STATE",
               new Object[]{ tenant == null ? StringUtils.EMPTY : tenant.getName(), "disabled" });
      }
   }
   /**
    * Checks access to bucket.
    *
    * @param user
    * @param bucketName
    */
   private void checkBucketAccess(TenantUser user, String bucketName) {
      // A null or empty bucket list means no restriction. Otherwise the name must match an entry
      // exactly.
      if (user == null || user.getAccessibleBuckets() == null
            || user.getAccessibleBuckets().isEmpty()) {
         // tenant allowed to access all buckets
         return;
      }
      if (!user.getAccessibleBuckets().contains(bucketName)) {
         throw new ForbiddenException("FORBIDDEN_DUE_TO_BUCKET_ACCESS_RESTRICTION",
               new Object[] { bucketName });
      }
   }

   /**
    * Checks whether catalog is published to users who log in with a VCSP token.
    *
    * @param user
    * @param bucketName
    */
   private void checkCatalogPublished(TenantUser user, String bucketName) {
      // Users from other identity sources skip this check and never trigger the bucket lookup.
      if (user == null || IdentitySource.VCSP_TOKEN != user.getSourceType()) {
         //  only checks the catalog for users who log in with a VCSP token
         return;
      }

      BucketEx bucket = bucketService.getBucket(bucketName);
      // Any catalog status other than PUBLISHED is forbidden.
      if (CatalogStatus.PUBLISHED != bucket.getCatalogStatus()) {
         throw new ForbiddenException("FORBIDDEN_DUE_TO_UNPUBLISHED_CATALOG",
               new Object[] { bucketName });
      }
   }

   /**
    * no PA lanes for S3 request.
    *
    * @param user
    */
   private void checkNonPAAccess(TenantUser user) {
      // Only provider admins are rejected. A null user and all other roles pass.
      if (user == null || TenantUser.Role.PROVIDER_ADMIN != user.getRole()) {
         return;
      }
      throw new ForbiddenException(FORBIDDEN_DUE_TO_INSUFFICIENT_PERMISSION, new Object[0]);
   }

   /**
    * Retrieves current request user.
    * @return
    */
   private TenantUser getCurrentUser() {
      // With no authentication the user is null, and every check here treats a null user as
      // allowed.
      Authentication auth = SecurityContextHolder.getContext().getAuthentication();
      if (auth == null) {
         return null;
      }
      // Anonymous requests get a new AnonymousUser on each call. Any other principal must be a
      // TenantUser, or the cast throws.
      return auth instanceof AnonymousAuthenticationToken
            ? new AnonymousUser(platformService.getAnonymousId(), platformService.getAnonymousName())
            : (TenantUser) auth.getPrincipal();
   }

   /**
    * refresh tenant
    * @param user
    */
   private void refreshTenant(TenantUser user) {
      // The tenant is reloaded from the cache only when it has a non-blank id. A storage user id
      // starting with "vcd..system_" keeps the current tenant. For example "vcd..system_a" is
      // skipped, while a blank storage id still reloads.
      if (user != null
            && user.getTenant() != null
            && !StringUtils.isBlank(user.getTenant().getId())
            && (StringUtils.isBlank(user.getStorageUserId())
                  || !user.getStorageUserId().startsWith("vcd..system_"))) {
         // reload the tenant from the cache unless the storage user is a system one
         user.setTenant(cacheableTenantService.getCachedTenant(user.getTenant().getId()));
      }
   }
}
