/*
 * Reconciles Cloud Director organisation users with storage platform users, recording user
 * mappings and copying each user's enabled or disabled state to the storage side. A scheduled run
 * lists every Cloud Director tenant and every storage tenant, and keeps the storage tenants that
 * map to a listed tenant. It narrows them further when a configured tenant list is set, then
 * splits the work through SyncTasks into index ranges handled by TenantUsersSyncTask. For each
 * storage tenant that task loads the storage users once, then for each mapped organisation runs
 * the existing-user, new-user and legacy passes in that order. The public single-tenant and
 * single-user methods reuse the same services outside the scheduled run.
 */
package com.vmware.voss.job;

import com.vmware.voss.AppEnv;
import com.vmware.voss.PlatformType;
import com.vmware.voss.client.impl.VCloudAdminClient;
import com.vmware.voss.config.ContextHolder;
import com.vmware.voss.config.impl.PlatformContextExecutionManagerImpl;
import com.vmware.voss.error.RestClientException;
import com.vmware.voss.factory.PlatformBeanFactory;
import com.vmware.voss.model.AuthContext;
import com.vmware.voss.model.Tenant;
import com.vmware.voss.model.TenantUser;
import com.vmware.voss.model.internal.StorageTenant;
import com.vmware.voss.model.internal.StorageUser;
import com.vmware.voss.model.internal.UserMapping;
import com.vmware.voss.param.ListUsersOptions;
import com.vmware.voss.param.PageOptions;
import com.vmware.voss.service.CacheableVCloudUserService;
import com.vmware.voss.service.PlatformService;
import com.vmware.voss.service.ReturnAction;
import com.vmware.voss.service.TenantAliasService;
import com.vmware.voss.service.UserExchangeService;
import com.vmware.voss.service.VCloudService;
import com.vmware.voss.service.impl.CacheableUserExchangeService;
import com.vmware.voss.service.impl.UserMappingEventListener;
import com.vmware.voss.service.sync.SyncTasks;
import com.vmware.voss.util.StringHelper;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.quartz.DisallowConcurrentExecution;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.PersistJobDataAfterExecution;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Component;

/**
 * Quartz does not run two instances of this job's JobDetail at the same time, and it stores the
 * job data map after each execution.
 */
@DisallowConcurrentExecution
@PersistJobDataAfterExecution
@Component
public class UserSyncJob extends AbstractJob implements UserMappingEventListener {

   private static final Logger logger = LoggerFactory.getLogger(UserSyncJob.class);

   @Autowired
   private AppEnv appEnv;

   @Autowired
   VCloudAdminClient vCloudAdminClient;
   
   @Autowired
   VCloudService vCloudService;

   @Autowired
   UserExchangeService userExchangeService;

   @Autowired
   CacheableUserExchangeService cacheableUserExchangeService;
   
   @Autowired
   CacheableVCloudUserService cacheableVCloudUserService;
   
   @Autowired
   TenantAliasService tenantAliasService;

   @Autowired
   PlatformService platformService;

   /**
    * Every sync path here calls platform and mapping services inside executeInPlatformContext, and
    * later ContextHolder reads of the platform type and name happen within that call.
    */
   @Autowired
   PlatformContextExecutionManagerImpl platformContextExecutionManager;

   @Autowired
   private PlatformBeanFactory platformBeanFactory;
   
   @Override
   protected void executeJob(JobExecutionContext context)
         throws JobExecutionException {

      // All tenant discovery and syncing for the scheduled run happens inside one platform-context
      // call, so an exception that escapes it ends the whole run.
      platformContextExecutionManager.executeInPlatformContext(() -> {
         AuthContext adminSession = vCloudAdminClient.getAdminSession();

         // Asks for a single page starting at 0 with a size of Integer.MAX_VALUE widened to long,
         // so every tenant should come back in one page. Only the tenant IDs are kept, for
         // matching.
         List<String> vcdTenants = vCloudService.listTenants(adminSession, new PageOptions(0L, Integer.MAX_VALUE * 1L))
               .getItems()
               .stream()
               .map(Tenant::getId)
               .collect(Collectors.toList());
         logger.debug("Found {} vcd tenants", vcdTenants.size());

         // Storage tenants with no mapped ID in the Cloud Director list are dropped here and are
         // never synced in this run.
         List<StorageTenant> storageTenants = platformService.listStorageTenants()
               .stream()
               .filter(t -> handleThisTenant(vcdTenants, t))
               .collect(Collectors.toList());
         logger.debug("Found {} matched storage tenants", storageTenants.size());

         List<StorageTenant> workingTenants = storageTenants;
         List<String> specifiedTenants = appEnv.dbSyncTenants();
         // An empty configured list means no restriction, and all matched tenants are synced. A
         // non-empty list can only narrow the matched set, because it filters storageTenants and
         // not the full storage list.
         if (!specifiedTenants.isEmpty()) {
            workingTenants = storageTenants.stream()
                  .filter(t -> handleThisTenant(specifiedTenants, t))
                  .collect(Collectors.toList());
         }

         // The range passed is 0 to the tenant count. doAction treats its upper bound as inclusive
         // and clamps it to the list size.
         SyncTasks.run(new SyncTasks.SyncTask(0, workingTenants.size(), new TenantUsersSyncTask(workingTenants)));
         logger.debug("End syncing tenant users...");
      });
   }

   /**
    * Returns true as soon as any one of the storage tenant's mapped IDs is in the given list. A
    * storage tenant with no mapped IDs always returns false.
    */
   protected boolean handleThisTenant(List<String> vcdTenants, StorageTenant storageTenant) {
      for (String id : storageTenant.getMappedTenantIds()) {
         if (vcdTenants.contains(id)) {
            return true;
         }
      }

      return false;
   }

   /**
    * Syncs a single storage tenant on demand, resolved from a Cloud Director tenant ID. It runs in
    * the same platform context and task machinery as the scheduled run, as a one-element range 0
    * to 1.
    */
   public void syncUsersForTenant(String tenantId) {
      platformContextExecutionManager.executeInPlatformContext(() -> {
         StorageTenant t = platformService.getStorageTenant(Tenant.fromId(tenantId));
         SyncTasks.run(new SyncTasks.SyncTask(0, 1, new TenantUsersSyncTask(Collections.singletonList(t))));
      });

   }

   /**
    * Holds the storage tenants chosen for one run and syncs whichever index range SyncTasks hands
    * it. It returns the group ID of each tenant it processed.
    */
   class TenantUsersSyncTask implements ReturnAction<String> {
      private List<StorageTenant> tenants;

      public TenantUsersSyncTask(List<StorageTenant> workingTenants) {
         this.tenants = workingTenants;
      }

      @Override
      public List<String> doAction(int fromIndex, int toIndex) {
         logger.info("Executing tenant user sync task from index {} to {}, by {}",
               fromIndex,
               toIndex,
               Thread.currentThread().getName());

         // The 2nd parameter of List.subList() is exclusive
         int toIndexExcluded = Math.min(tenants.size(), toIndex + 1);
         // Example: with 5 tenants, fromIndex 0 and toIndex 2, the end becomes min(5, 3) = 3 and
         // tenants 0 to 2 are synced. With toIndex 5 the end becomes min(5, 6) = 5, so the sublist
         // never runs past the list.
         return tenants.subList(fromIndex, toIndexExcluded)
               .stream()
               .map(this::syncUsersFor)
               .collect(Collectors.toList());
      }


      /**
       * Returns the storage tenant's group ID in every case, even when syncing failed and was only
       * logged, so the result shows which tenants were visited and not which succeeded.
       */
      public String syncUsersFor(StorageTenant t) {
         try {
            Map<String, StorageUser> groupUsers = new HashMap<>();
            // Storage users are loaded from only the first mapped tenant ID the set yields, and
            // this one map is shared by every mapped organisation processed below.
            Optional<String> mappedTenantId = t.getMappedTenantIds().stream().findFirst();
            // A storage tenant with no mapped tenant is skipped without any platform or Cloud
            // Director call.
            if (!mappedTenantId.isPresent()) {
               return t.getGroupId();
            }
            platformService.listUsers(Tenant.fromId(mappedTenantId.get()), false)
                  .forEach(u -> {
                     // Keyed by the storage user ID. If two storage users share an ID, the later
                     // one replaces the earlier.
                     StorageUser user = groupUsers.put(u.getUserId(), u);
                  });

            Set<String> vcdTenantIds = t.getMappedTenantIds();
            // Only mapped IDs that StringHelper.isUUID accepts are treated as Cloud Director
            // organisations. The others are ignored.
            vcdTenantIds.stream()
                  .filter(StringHelper::isUUID)
                  .forEach(tenantId -> {
                     // Each organisation has its own try block, so a failed session, listing or
                     // sync for one organisation is logged and the remaining organisations still
                     // run.
                     try {
                        AuthContext orgAdminSession = vCloudAdminClient.getAdminSessionForOrg(tenantId);
                        
                        // Collectors.toMap throws IllegalStateException on a repeated user ID.
                        // That exception is caught just below, and that organisation is skipped.
                        Map<String, TenantUser> vcdOrgUsers = vCloudService.listUsers(orgAdminSession,
                              new ListUsersOptions(0L,
                                    Integer.MAX_VALUE * 1L,
                                    false))
                              .getItems()
                              .stream()
                              .collect(Collectors.toMap(TenantUser::getId, u -> u));

                        if (logger.isDebugEnabled()) {
                           logger.debug("Detected {} vcd users and {} storage users for tenant {}",
                                 vcdOrgUsers.size(),
                                 groupUsers.size(),
                                 tenantId);
                        }

                        syncTenantUsers(groupUsers, tenantId, vcdOrgUsers);
                     } catch (Exception e1) {
                        logger.error("Failed to query vcd tenant {} with error {}", tenantId, e1.getMessage());
                     }
                  });
         } catch (Exception e) {
            logger.error(String.format("Failed to sync users for storage tenant %s", t.getGroupId()), e);
         }

         return t.getGroupId();
      }

      private void syncTenantUsers(Map<String, StorageUser> groupUsers, String vcdTenantId,
            Map<String, TenantUser> vcdOrgUsers) {
         // The three passes run in this fixed order inside one platform-context call: mappings for
         // users already on storage, then storage users for organisation users not yet present,
         // then legacy mappings. All three read the same groupUsers map.
         platformContextExecutionManager.executeInPlatformContext(() -> {
            syncExistingUsers(groupUsers, vcdTenantId, vcdOrgUsers);

            addNewUsers(groupUsers, vcdTenantId, vcdOrgUsers);

            syncLegacyUsers(groupUsers, vcdTenantId, vcdOrgUsers);
         });

      }

      /**
       * Creates storage users and mappings for organisation users that have no entry in
       * groupUsers. groupUsers is never updated here, so users created in this pass are not seen
       * by the later legacy pass.
       */
      private void addNewUsers(Map<String, StorageUser> groupUsers, String vcdTenantId,
            Map<String, TenantUser> vcdOrgUsers) {
         Tenant tenant = Tenant.fromId(vcdTenantId);
         vcdOrgUsers.forEach((uid, tenantUser) -> {
            // The presence check matches on the Cloud Director user ID for OSIS and on the user
            // name for every other platform.
            if (ContextHolder.getPlatformType().equals(PlatformType.OSIS)) {
               // OSIS storage users are matched by Cloud Director user ID.
               if (groupUsers.containsKey(tenantUser.getId())) {
                  return;
               }
            } else {
               if (groupUsers.containsKey(tenantUser.getName())) {
                  return;
               }
            }
            try {
               tenantUser.setTenant(tenant);
               // The platform is asked again before creating, so a storage user that exists but
               // was missing from the loaded map is reused rather than created twice.
               StorageUser groupUser = platformService.getUser(tenantUser);
               if (groupUser == null) {
                  logger.debug("Not found storage user for Cloud Director user {} | {} for tenant {}, creating it",
                        tenantUser.getName(),
                        tenantUser.getId(),
                        vcdTenantId);
                  groupUser = platformService.createUser(tenantUser);
                  logger.debug("Storage user with id {} for Cloud Direct user {} | {} in tenant {} has been created.",
                        groupUser.getUserId(),
                        tenantUser.getName(),
                        tenantUser.getId(),
                        vcdTenantId);
               }
               // The storage user's ID is overwritten with the Cloud Director user ID, which is
               // the key of vcdOrgUsers.
               groupUser.setUserId(uid);

               UserMapping mapping = new UserMapping(vcdTenantId,
                     tenantUser.getName(),
                     tenantUser.getId(),
                     ContextHolder.getPlatformName(),
                     groupUser.getPlatformTenantId(),
                     groupUser.getPlatformUserId(),
                     groupUser.getCanonicalUserId());
               logger.debug(String.format("Adding new user mapping for user %s | %s in tenant %s and platform %s",
                     tenantUser.getName(),
                     tenantUser.getId(),
                     vcdTenantId,
                     userExchangeService.platform()));
               userExchangeService.addUserMapping(mapping);
            } catch (Exception e) {
               logger.error(String.format("Failed to create storage user %s | %s for tenant %s",
                     tenantUser.getName(),
                     tenantUser.getId(),
                     vcdTenantId), e);
            }
         });
      }

      /**
       * For each loaded storage user that matches an organisation user, re-adds the user mapping
       * and then brings the storage enabled state in line with Cloud Director. Storage users with
       * no match are left alone.
       */
      private void syncExistingUsers(Map<String, StorageUser> groupUsers, String vcdTenantId,
            Map<String, TenantUser> vcdOrgUsers) {
         groupUsers.forEach((name, u) -> {
            // The map key passed here is the storage user ID from syncUsersFor, and
            // findVcdUserByName interprets it according to the platform type.
            TenantUser vcdUser = findVcdUserByName(vcdOrgUsers, name);
            if (vcdUser == null) {
               return;
            }
            try {
               logger.debug(String.format("Updating user mapping for user %s | %s for tenant %s and platform %s",
                     vcdUser.getName(),
                     vcdUser.getId(),
                     vcdTenantId,
                     userExchangeService.platform()));
               UserMapping newMapping = new UserMapping(vcdTenantId,
                     vcdUser.getName(),
                     vcdUser.getId(),
                     ContextHolder.getPlatformName(),
                     u.getPlatformTenantId(),
                     u.getPlatformUserId(),
                     u.getCanonicalUserId());
               userExchangeService.addUserMapping(newMapping);

               updateGroupUserState(vcdTenantId, u, vcdUser);
            } catch (Exception e) {
               logger.error(String.format("Failed to sync user %s | %s in tenant %s",
                     u.getDisplayName(),
                     u.getUserId(),
                     vcdTenantId), e);
            }
         });
      }

      /**
       * Treats a storage user as legacy when its user ID equals a Cloud Director user ID in this
       * organisation. For each such user it records a legacy storage user and then syncs the
       * enabled state.
       */
      private void syncLegacyUsers(Map<String, StorageUser> groupUsers, String vcdTenantId,
            Map<String, TenantUser> vcdOrgUsers) {
         groupUsers.forEach((name, u) -> {
            TenantUser vcdUser = vcdOrgUsers.get(u.getUserId());
            if (vcdUser == null) {
               return;
            }

            try {
               logger.debug(
                     String.format("Adding legacy user mapping for user %s | %s and storage user ID %s | %s on platform %s",
                           vcdUser.getName(),
                           vcdUser.getId(),
                           u.getUserId(),
                           u.getCanonicalUserId(),
                           ContextHolder.getPlatformName()));
               userExchangeService.addLegacyStorageUser(vcdTenantId,
                     vcdUser.getId(),
                     u.getUserId(),
                     u.getCanonicalUserId());

               updateGroupUserState(vcdTenantId, u, vcdUser);
            } catch (Exception e) {
               logger.error(String.format("Failed to sync legacy user %s | %s in tenant %s",
                     u.getDisplayName(),
                     u.getUserId(),
                     vcdTenantId), e);
            }
         });
      }

      /**
       * Copies the Cloud Director enabled state to the storage user. Example: storage active and
       * Cloud Director inactive makes the first branch disable the user. Storage inactive and
       * Cloud Director active makes the second branch enable it. When both states already agree,
       * neither branch runs.
       */
      private void updateGroupUserState(String vcdTenantId, StorageUser u, TenantUser vcdUser) {
         Tenant tenant = Tenant.fromId(vcdTenantId);
         if (u.isActive() && !vcdUser.isActive()) {

            // The storage user is fetched again before disabling, and it is disabled only if still
            // active. From here u refers to the fetched user and may be null.
            u = platformService.getUser(vcdUser.withTenant(tenant));
            if (u != null && u.isActive()) {
               if (logger.isDebugEnabled()) {
                  logger.debug(
                        "Found inactive Cloud Director user {} | {} for tenant {}, disabling it on storage tenant {}",
                        u.getDisplayName(),
                        u.getUserId(),
                        vcdTenantId,
                        u.getPlatformTenantId());
               }
               platformService.disableUser(vcdUser.withTenant(tenant));
            }
         }
         // This branch requires the Cloud Director user to be active, so it can never run after
         // the disable branch, which requires the opposite.
         if (u != null && !u.isActive() && vcdUser.isActive()) {
            if (logger.isDebugEnabled()) {
               logger.debug("Found active Cloud Director user {} | {} for tenant {}, enabling it on storage tenant {}",
                     u.getDisplayName(),
                     u.getUserId(),
                     vcdTenantId,
                     u.getPlatformTenantId());
            }
            platformService.enableUser(vcdUser.withTenant(tenant));
         }
      }

      /**
       * Returns any organisation user that matches the key, or null when none does. For Amazon and
       * OSIS the key is compared with the user ID. Otherwise it is compared with the user name
       * after the platform's decodeUsername.
       */
      private TenantUser findVcdUserByName(Map<String, TenantUser> vcdOrgUsers, String name) {
         if (PlatformType.AMAZON == ContextHolder.getPlatformType()
               || PlatformType.OSIS == ContextHolder.getPlatformType()) {
            // Amazon and OSIS storage users are matched by Cloud Director user ID,
            // other platforms by the decoded user name.
            return vcdOrgUsers.values().stream().filter(u -> u.getId().equals(name)).findAny().orElse(null);
         }
         return vcdOrgUsers.values()
               .stream()
               .filter(u -> u.getName().equals(ContextHolder.getPlatformType().decodeUsername(name)))
               .findAny()
               .orElse(null);
      }
   }

   /**
    * Refreshes one mapping starting from a storage canonical ID. It returns without changes when
    * the storage user is unknown or belongs to a platform tenant that is not an alias of tenantId.
    */
   public void syncUserMappingsByCanonicalId(String tenantId, String canonicalId, String platformName) {
      StorageUser platformUser = platformService.getUser(canonicalId);
      
      if (platformUser == null) {
         return;
      }

      TenantUser user;

      try {
         // A user whose platform tenant is set but is not an alias of the target tenant is not refreshed.
         if (StringUtils.isNotBlank(platformUser.getPlatformTenantId()) && !tenantAliasService.getTenantIdsByAlias(
               platformUser.getPlatformTenantId()).contains(tenantId)) {
            if (logger.isDebugEnabled()) {
               logger.debug(
                     "User {} is a foreign user on platform {} which is not a member of vCD " + "Tenant {} so the mapping should not refresh.",
                     platformUser.getUserId(),
                     platformName,
                     tenantId);
            }

            return;
         }

         AuthContext orgAdminSession = vCloudAdminClient.getAdminSessionForOrg(tenantId);
         String username = tenantAliasService.getUsernameByAlias(tenantId, platformUser.getUserId());
         // The lookup by the storage display name comes first, and the ID lookup with the
         // alias-resolved username is only a fallback when no user is found by name.
         user = vCloudService.getUserByName(orgAdminSession, platformUser.getDisplayName());
         if (null == user) {
            user = vCloudService.getUserById(orgAdminSession, tenantId, username);
         }
      } catch (RestClientException ex) {
         // Forbidden, bad request and internal server error are logged at debug level and end the
         // call without a mapping. Any other status is rethrown to the caller.
         switch (ex.getStatusCode()) {
            case FORBIDDEN:
               logger.debug("Failed to sync tenant {} and canonical user {} with error message {}",
                     tenantId,
                     canonicalId,
                     ex.getMessage());
               break;
            case BAD_REQUEST:
               logger.debug(
                     "Failed to getUserById, tenant {} and canonical user {} with error message {} "
                           + "since it is a foreign user from platform.", tenantId, canonicalId, ex);
               break;

            case INTERNAL_SERVER_ERROR:
               logger.debug("Failed to getUserById, tenant {} and canonical user {} with error message {}",
                     tenantId,
                     canonicalId,
                     ex);
               break;
            default:
               throw ex;
         }

         return;
      }

      UserMapping userMapping = new UserMapping(tenantId,
            user.getName(),
            user.getId(),
            platformName,
            platformUser.getPlatformTenantId(),
            platformUser.getPlatformUserId(),
            platformUser.getCanonicalUserId());

      userExchangeService.addUserMapping(userMapping);

   }

   /**
    * When tenantId or userId is null, the user is looked up by userName. Otherwise the user must
    * belong to the tenant, or the method returns. A found user is exchanged for its storage user
    * and mapped.
    */
   public void syncUserMappingByUserId(String tenantId, String userId, String platformName, String userName) {

      TenantUser user;
      try {
         // The org admin session is requested before the null check, so a null tenantId is passed
         // to getAdminSessionForOrg as it is.
         AuthContext orgAdminSession = vCloudAdminClient.getAdminSessionForOrg(tenantId);
         if (tenantId == null || userId == null) {
            user = vCloudService.getUserByName(orgAdminSession, userName);
         } else {
            if (!vCloudService.tenantHasUser(orgAdminSession, tenantId, userId)) {
               logger.debug("The tenant user {} is not in the tenant {} on vCD.", userId, tenantId);
               return;
            }
            user = vCloudService.getUserById(orgAdminSession, tenantId, userId);
         }
      } catch (RestClientException ex) {
         // Only forbidden and internal server error are tolerated here. A bad request is rethrown,
         // unlike in syncUserMappingsByCanonicalId.
         if (ex.getStatusCode() == HttpStatus.FORBIDDEN) {
            logger.debug("Failed to sync tenant {} and user {} with error message {}",
                  tenantId,
                  userId,
                  ex.getMessage());
         } else if (ex.getStatusCode() == HttpStatus.INTERNAL_SERVER_ERROR) {
            logger.debug("Failed to getUserById, tenant {} and user {} with error message {}", tenantId, userId, ex);
         } else {
            throw ex;
         }

         return;
      }

      if (user == null) {
         return;
      }
      exchangeUser(user, tenantId, platformName);
   }

   /**
    * Gets the storage user from userExchangeService.exchange and stores a mapping that joins it to
    * the given Cloud Director user and platform name.
    */
   private void exchangeUser(TenantUser user, String tenantId, String platformName) {
      StorageUser platformUser = userExchangeService.exchange(user);

      UserMapping userMapping = new UserMapping(tenantId,
            user.getName(),
            user.getId(),
            platformName,
            platformUser.getPlatformTenantId(),
            platformUser.getPlatformUserId(),
            platformUser.getCanonicalUserId());

      userExchangeService.addUserMapping(userMapping);

   }

}
