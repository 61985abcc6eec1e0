/*
 * Keeps the rights of three built-in roles (provider admin, tenant admin and tenant user). Each
 * role's rights are a fixed mandatory set, read once from a YAML resource into a static map, plus
 * additional rights stored per role in a repository. getRole merges the two sets on every call, so
 * reads reflect the current repository state. An update replaces a role's additional rights
 * wholesale, but only after checking that the chain TU ⊆ TA ⊆ PA still holds against the current
 * rights of the other roles. The class also stores subordinate-role assignments per user, and
 * derives a user's application role and capability flags from a list of right names.
 */
package com.vmware.voss.service.impl;

import com.vmware.voss.client.VCloudClient;
import com.vmware.voss.client.model.RightMapper;
import com.vmware.voss.constant.BuiltInRole;
import com.vmware.voss.data.model.RoleRightMapping;
import com.vmware.voss.data.model.SubRoleAssignment;
import com.vmware.voss.data.repository.RoleRightMappingRepository;
import com.vmware.voss.data.repository.SubRoleAssignmentRepository;
import com.vmware.voss.error.ErrorCategory;
import com.vmware.voss.error.ForbiddenException;
import com.vmware.voss.error.VossException;
import com.vmware.voss.model.Page;
import com.vmware.voss.model.RightRecord;
import com.vmware.voss.model.TenantUser;
import com.vmware.voss.param.PageOptions;
import com.vmware.voss.service.RoleService;
import com.vmware.voss.service.ServiceBase;
import com.vmware.voss.service.UserService;
import com.vmware.voss.util.YamlUtil;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.validation.constraints.NotEmpty;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Implementation to define how the roles are based on, map them to each other,
 * and what rights a role or an operation requires.
 */
@Service
public class RoleServiceImpl extends ServiceBase implements RoleService, InitializingBean {

   private static final Logger logger = LoggerFactory.getLogger(RoleServiceImpl.class);

   private static final String RIGHT_MAPPER_YAML_FILE = "user-right-mapping.yml";
   private static final String TENANT_SYSTEM = "system";
   /**
    * Parsed once when the class loads; it supplies both the mandatory rights copied into
    * ROLE_MANDATORY_RIGHTS_MAP and the capability rules used by getCapabilities.
    */
   private static final RightMapper RIGHT_MAPPER
         = new YamlUtil<RightMapper>().read(RightMapper.class, RIGHT_MAPPER_YAML_FILE);
   /**
    * Static, so it is shared by every instance and filled only once, by initiateBuiltInRoles. Its
    * keys are exactly PROVIDER_ADMIN, TENANT_ADMIN and TENANT_USER, which is also the set that
    * getBuiltInRoles returns.
    */
   private static final Map<TenantUser.Role, List<String>> ROLE_MANDATORY_RIGHTS_MAP = new HashMap<>();
   /**
    * Compared case-insensitively with a user's raw role text in isRoleDeferToIdP.
    */
   private static final String VCD_ROLE_DEFER_TO_IDENTIFY_PROVIDER = "Defer to Identity Provider";

   @Autowired
   VCloudClient vCloudClient;

   @Autowired
   RoleRightMappingRepository roleRightMappingRepository;

   @Autowired
   SubRoleAssignmentRepository subRoleAssignmentRepository;

   @Autowired
   UserService userService;

   /**
    * Runs after injection. Every role lookup in this class reads the static map, so the map has to
    * be filled here before any of them is called.
    */
   @Override
   public void afterPropertiesSet() throws Exception {
      // load the rights from Yaml file.
      initiateBuiltInRoles();
   }

   @Override
   public Page<RightRecord> getRights(PageOptions pageOptions) {
      return vCloudClient.getRights(getToken(), pageOptions);
   }

   @Override
   public List<BuiltInRole> getBuiltInRoles() {
      // Each key is turned into a full role by getRole, so this makes one repository query per
      // role.
      return ROLE_MANDATORY_RIGHTS_MAP.keySet().stream()
            .map(this::getRole)
            .sorted()
            .collect(Collectors.toList());
   }

   @Override
   public BuiltInRole getBuiltInRole(TenantUser.Role roleName) {
      return getRole(roleName);
   }

   /**
    * There is no way to prevent the user to get the self-degraded. When TA/PA updates the role
    * rights scope and with that, he loses the permission for the page. In that case, the user
    * has to restore the rights from somewhere else, such as api.
    *
    * Given additionalRights; null(equals []) means to revert all.
    * 1. compare it with the mandatory rights, get the newRights for additional rights.
    * 2. updating TenantUser is checking the TA and PA rights. No actions here.
    * 3. TA updating scopes has to >= TU; TA has to <= PA.
    * 4. Reject the update only when nonMandatoryRights change for PA/TA.
    */
   @Override
   public BuiltInRole updateBuiltInRole(TenantUser.Role roleName, List<String> additionalRights) {
      List<String> mandatoryRights = ROLE_MANDATORY_RIGHTS_MAP.get(roleName);
      if (logger.isDebugEnabled()) {
         logger.debug("The mandatory rights for role {} are: {}. Ready to update the role right.",
               roleName, printList(mandatoryRights));
      }

      // A null or empty list reverts the role to its mandatory rights only, after the revert scope
      // check.
      if (CollectionUtils.isEmpty(additionalRights)) {
         return revokeAdditionalRights(roleName);
      }

      // Only non-mandatory rights are stored; duplicates are kept. Example: with mandatory [a,b]
      // and input [b,c,c], newRights is [c,c].
      List<String> newRights = additionalRights.stream()
            .filter(right -> !mandatoryRights.contains(right))
            .collect(Collectors.toList());

      // check right's permissions.
      if (roleName == TenantUser.Role.TENANT_USER) {
         // The scope checks throw before anything is written, so a rejected update leaves the
         // repository unchanged.
         checkTURightsScope(newRights);
      } else if (roleName == TenantUser.Role.TENANT_ADMIN) {
         checkTARightsScope(newRights, false);
      } else if (roleName == TenantUser.Role.PROVIDER_ADMIN) {
         checkPARightsScope(newRights);
      }

      // When every given right is mandatory, nothing is written and the role's previously stored
      // additional rights stay in place. Example: with mandatory [a,b], input [a] returns the
      // current role, with its old additional rights, unchanged.
      if (CollectionUtils.isEmpty(newRights)) {
         logger.debug("No update on the role {}.", roleName);
         return getBuiltInRole(roleName);
      }

      return fullyUpdateAdditionalRights(roleName, newRights);
   }

   /**
    * Replaces rather than merges: all stored rows for the role are deleted, and then one row is
    * saved per given right.
    */
   private BuiltInRole fullyUpdateAdditionalRights(TenantUser.Role roleName,
                                              @NotEmpty List<String> rights) {
      roleRightMappingRepository.deleteAllByRoleName(roleName);
      roleRightMappingRepository.saveAll(RoleRightMapping.toPO(roleName, rights));

      // The role is read after the save, but its additional rights are then cleared and filled
      // from the argument, so the returned role carries exactly the given list.
      BuiltInRole newRole = getBuiltInRole(roleName).deleteAllAdditionalRights();
      putRightsInRole(newRole, BuiltInRole.RightCategory.ADDITIONAL, rights);
      if (logger.isDebugEnabled()) {
         logger.debug("Update additional rights [{}] for the role {}.", printList(rights), roleName);
      }
      return newRole;
   }

   /**
    * Tenant-user rights are not checked here, because shrinking TU to its mandatory set cannot
    * break TA ⊇ TU.
    */
   private BuiltInRole revokeAdditionalRights(TenantUser.Role roleName) {
      // not allow to revert TA additional right if the TA degrades the right that required by TU.
      if (roleName == TenantUser.Role.TENANT_ADMIN) {
         // An empty list checks the tenant admin as if it held only its mandatory rights.
         checkTARightsScope(Collections.emptyList(), true);
      } else if (roleName == TenantUser.Role.PROVIDER_ADMIN) {
         checkPARightsScope(Collections.emptyList());
      }

      roleRightMappingRepository.deleteAllByRoleName(roleName);
      BuiltInRole newRole = getBuiltInRole(roleName).deleteAllAdditionalRights();
      logger.debug("Revoke all additional rights for the role {}.", roleName);
      return newRole;
   }

   /**
    *  When PA reverting/degrading the scope, it scope has to >= TA. Otherwise, VossException will
    *  be thrown.
    */
   private void checkPARightsScope(List<String> newRights) {
      // The tenant admin's current rights include its stored additional rights.
      Set<String> taRights = getBuiltInRole(TenantUser.Role.TENANT_ADMIN).getRights()
            .stream().map(BuiltInRole.RoleRight::getRightName).collect(Collectors.toSet());
      // This is the proposed PA set, mandatory plus new rights. Example: PA mandatory {x} and new
      // {y} give {x,y}; if TA holds {x,z}, z is missing and the check throws.
      Set<String> paRights =
                        Stream.concat(
                                ROLE_MANDATORY_RIGHTS_MAP.get(TenantUser.Role.PROVIDER_ADMIN)
                                      .stream(),
                                newRights.stream()).collect(Collectors.toSet());
      if (!paRights.containsAll(taRights)) {
         if (logger.isDebugEnabled()) {
            logger.debug("The rights for PA are [{}] and the rights of TA are [{}].",
                  printList(paRights), printList(taRights));
         }
         // use the general exception.
         throw new VossException(ErrorCategory.PA_SCOPE_LESS_THAN_TA_SCOPE);
      }
   }

   /**
    * 1. TA rights should be a superset of all the TU rights;
    * 2. PA rights should be a superset of all the TA rights.
    * * equals is used if rights are the last update from PA.
    */
   private void checkTARightsScope(List<String> newRights, boolean isRevert) {
      // TU rights
      List<String> tuRights = getBuiltInRole(TenantUser.Role.TENANT_USER)
            .getRights().stream()
            .map(BuiltInRole.RoleRight::getRightName).collect(Collectors.toList());

      // PA rights
      Set<String> paRights = getBuiltInRole(TenantUser.Role.PROVIDER_ADMIN)
            .getRights().stream()
            .map(BuiltInRole.RoleRight::getRightName).collect(Collectors.toSet());

      // TA rights
      Set<String> taRights =
                  Stream.concat(
                        ROLE_MANDATORY_RIGHTS_MAP.get(TenantUser.Role.TENANT_ADMIN).stream(),
                        newRights.stream())
                        .collect(Collectors.toSet());

      // make sure TA's rights cover TU's rights
      if (!taRights.containsAll(tuRights)) {
         if (logger.isDebugEnabled()) {
            logger.debug("The rights for TA is [{}] and the TU rights are [{}].",
                  printList(taRights), printList(tuRights));
         }
         // The second argument names the action, revert or update, for the message.
         throw new ForbiddenException("ERROR_TA_SCOPE_LESS_THAN_TU",
                                      isRevert ? "revert" : "update");
      }
      // make sure PA's rights cover TA's rights
      if (!paRights.containsAll(taRights)) {
         if (logger.isDebugEnabled()) {
            logger.debug("The rights of TA are [{}] and the rights of PA are [{}].",
                  printList(taRights), printList(paRights));
         }
         throw new VossException(ErrorCategory.TA_SCOPE_EXCEED_PA_SCOPE);
      }
   }

   /**
    * Only check if TA's right scope to cover TU.
    * Not need to check with the PA's rights. Those rights are under PA's control.
    */
   private void checkTURightsScope(List<String> newRights) {
      // TA
      List<String> taRights = getBuiltInRole(TenantUser.Role.TENANT_ADMIN).getRights()
                  .stream()
                  .map(BuiltInRole.RoleRight::getRightName)
                  .collect(Collectors.toList());
      // Only the new rights are compared with TA's current rights; the tenant user's mandatory
      // rights are not part of this check.
      if (!taRights.containsAll(newRights)) {
         if (logger.isDebugEnabled()) {
            // This set is built only for the debug message.
            Set<String> tuRights = Stream.concat(ROLE_MANDATORY_RIGHTS_MAP.get(
                                                                        TenantUser.Role.TENANT_USER)
                        .stream(),
                        newRights.stream()).collect(Collectors.toSet());
            logger.debug("The rights for TU is [{}] and the TA rights are [{}].",
                  printList(tuRights), printList(taRights));
         }
         throw new ForbiddenException("ERROR_TU_SCOPE_EXCEEDS_TA");
      }
   }

   @Override
   public List<BuiltInRole.SubordinateRole> getAllSubordinateRoles() {
      return Arrays.asList(BuiltInRole.SubordinateRole.values());
   }

   /**
    * Tenant admins always get every subordinate role, whatever is stored. Other users get their
    * stored list, or an empty list when they have no record.
    */
   public List<BuiltInRole.SubordinateRole> getUserSubordinateRoles(TenantUser.Role roleName,
                                                                    String userId) {
      if (roleName == TenantUser.Role.TENANT_ADMIN) {
         return getAllSubordinateRoles();
      }

      Optional<SubRoleAssignment> subRoleAssignment =
            subRoleAssignmentRepository.findByUserId(userId);
      return subRoleAssignment.isPresent()
            ? subRoleAssignment.get().getSubRoles()
            : Collections.emptyList();
   }

   @Override
   public TenantUser updateSubordinateRole(String username,
                                           List<BuiltInRole.SubordinateRole> subordinateRoles) {
      // Only a caller whose role is tenant admin may assign, and the target user is looked up in
      // the caller's own tenant.
      TenantUser currentTA = getCurrentUser();
      if (currentTA.getRole() != TenantUser.Role.TENANT_ADMIN) {
         throw new ForbiddenException("FORBIDDEN_DUE_TO_INSUFFICIENT_PERMISSION",
                                      "assign subordinate role");
      }

      String tenantId = currentTA.getTenant().getId();
      TenantUser requestedUser = userService.getUser(tenantId, username);
      // not allowed to set subordinate roles for cases, such as ops user & non-tenant-user user
      if (!isRoleDeferToIdP(requestedUser)
            && requestedUser.getRole() != TenantUser.Role.TENANT_USER) {
         throw new ForbiddenException("FORBIDDEN_DUE_TO_INSUFFICIENT_PERMISSION",
               "assign subordinate role to user whose application role is other than "
                     + "Tenant Storage User");
      }
      // Null means "no change" and returns the user untouched, while an empty list (below) clears
      // all assignments.
      if (subordinateRoles == null) {
         return requestedUser;
      }

      String userId = requestedUser.getId();
      // The list is empty means to clean up all the subordinate roles for that given user.
      subRoleAssignmentRepository.deleteAllByUserId(userId);
      if (CollectionUtils.isNotEmpty(subordinateRoles)) {
         subRoleAssignmentRepository.save(SubRoleAssignment.toPO(requestedUser, subordinateRoles));
         requestedUser.setSubordinateRoles(subordinateRoles);
         if (logger.isDebugEnabled()) {
            logger.debug("Update subordinate roles as [{}] for user {}|{} in tenant {}.",
                  subordinateRoles.stream().map(Enum::name).collect(Collectors.joining(",")),
                  username, userId, tenantId);
         }
      } else {
         logger.debug("Revoke all subordinate roles for user {}|{} in tenant {}.",
               username, userId, tenantId);
         requestedUser.setSubordinateRoles(null);
      }
      return requestedUser;
   }

   public Map<TenantUser.UserCapability, Boolean> getCapabilities(List<String> rights) {
      // Each capability is true only when rights contains every right listed for it in the YAML.
      // Example: with includes [r1,r2] and rights [r1], the capability is false. Null rights make
      // every capability false.
      Map<TenantUser.UserCapability, Boolean> userCapabilities =
            new EnumMap<>(TenantUser.UserCapability.class);

      // BROWSE_VAPP
      userCapabilities.put(TenantUser.UserCapability.BROWSE_VAPP,
                           rights != null && rights.containsAll(
                                 RIGHT_MAPPER.capabilities.canBrowseVapp.includes));

      // CAPTURE_VAPP
      userCapabilities.put(TenantUser.UserCapability.CAPTURE_VAPP,
                           rights != null && rights.containsAll(
                                 RIGHT_MAPPER.capabilities.canCaptureVapp.includes));

      // RESTORE_VAPP
      userCapabilities.put(TenantUser.UserCapability.RESTORE_VAPP,
                           rights != null && rights.containsAll(
                                 RIGHT_MAPPER.capabilities.canRestoreVapp.includes));

      // CREATE_CATALOG
      userCapabilities.put(TenantUser.UserCapability.CREATE_CATALOG,
                           rights != null && rights.containsAll(
                                 RIGHT_MAPPER.capabilities.canCreateCatalog.includes));

      return userCapabilities;
   }

   public TenantUser.Role getUserApplicationRole(String requestedTenantName, List<String> rights) {
      // Null or empty rights are always UNDETERMINED_USER.
      if (CollectionUtils.isEmpty(rights)) {
         return TenantUser.Role.UNDETERMINED_USER;
      }
      // Requests to the system tenant are only matched against the provider admin rights.
      if (isRequestToProvider(requestedTenantName)) {
         if (matchRoleRights(rights, TenantUser.Role.PROVIDER_ADMIN)) {
            return TenantUser.Role.PROVIDER_ADMIN;
         }
         return TenantUser.Role.UNDETERMINED_USER;
      }

      // TA is tested before TU because TA's rights are kept as a superset of TU's, so a TA rights
      // list would also match TU.
      if (matchRoleRights(rights, TenantUser.Role.TENANT_ADMIN)) {
         return TenantUser.Role.TENANT_ADMIN;
      }
      if (matchRoleRights(rights, TenantUser.Role.TENANT_USER)) {
         return TenantUser.Role.TENANT_USER;
      }
      return TenantUser.Role.UNDETERMINED_USER;
   }

   @Override
   public boolean isRoleDeferToIdP(TenantUser tenantUser) {
      return VCD_ROLE_DEFER_TO_IDENTIFY_PROVIDER.equalsIgnoreCase(tenantUser.getRawRole());
   }

   /**
    * Null or blank names are not the provider; otherwise the name is trimmed and compared
    * case-insensitively with "system".
    */
   private boolean isRequestToProvider(String requestedTenant) {
      return StringUtils.isNotBlank(requestedTenant)
            && TENANT_SYSTEM.equalsIgnoreCase(requestedTenant.trim());
   }

   /**
    * A role's stored additional rights are part of what must be present, so adding rights to a
    * role raises the bar for recognizing users as that role.
    */
   private boolean matchRoleRights(List<String> rights, TenantUser.Role roleName) {
      return rights.containsAll(getRole(roleName)
            .getRights().stream().map(BuiltInRole.RoleRight::getRightName)
            .collect(Collectors.toList()));
   }

   private List<String> getAdditionalRights(TenantUser.Role roleName) {
      return roleRightMappingRepository.findByRoleName(roleName)
            .stream().map(RoleRightMapping::getRightName)
            .collect(Collectors.toList());
   }

   /**
    * Builds a new role on every call, from the static mandatory list and a fresh repository read.
    */
   private BuiltInRole getRole(TenantUser.Role roleName) {
      BuiltInRole role = new BuiltInRole(roleName);
      putRightsInRole(role, BuiltInRole.RightCategory.MANDATORY,
            ROLE_MANDATORY_RIGHTS_MAP.get(roleName));
      putRightsInRole(role, BuiltInRole.RightCategory.ADDITIONAL, getAdditionalRights(roleName));
      return role;
   }

   private void putRightsInRole(BuiltInRole role,
                            BuiltInRole.RightCategory category,
                            List<String> rights) {
      rights.forEach(right -> role.addRight(category, right));
   }

   private void initiateBuiltInRoles() {
      // The map is static, so a second call, or a second bean instance, finds it already filled
      // and skips.
      if (MapUtils.isNotEmpty(ROLE_MANDATORY_RIGHTS_MAP)) {
         logger.debug("The yaml file is read in and initiated for role service.");
         return;
      }
      ROLE_MANDATORY_RIGHTS_MAP.put(TenantUser.Role.PROVIDER_ADMIN,
            RIGHT_MAPPER.roles.providerAdmin.includes);
      ROLE_MANDATORY_RIGHTS_MAP.put(TenantUser.Role.TENANT_ADMIN,
            RIGHT_MAPPER.roles.tenantAdmin.includes);
      ROLE_MANDATORY_RIGHTS_MAP.put(TenantUser.Role.TENANT_USER,
            RIGHT_MAPPER.roles.tenantUser.includes);
      logger.debug("Initiate default rights for PA,TA,TU in role service.");
   }

   /**
    * Joins with commas for log messages.
    */
   private String printList(Collection<String> list) {
      return String.join(",", list);
   }

}
