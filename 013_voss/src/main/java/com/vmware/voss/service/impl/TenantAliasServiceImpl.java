/*
 * Keeps mappings between cloud director orgs and storage platform tenants, and their users, for
 * the platforms named in the conditional annotation. Each mapping is stored as EntityAliasInfo
 * rows whose ids start with the platform name and org id joined by "/". Write paths run in this
 * order: validate against vCD, the storage admin client and existing rows; post the new tenant
 * metadata; replace repository rows; create a Task; then hand an update action to AsyncTasks. Read
 * paths rebuild TenantAlias objects from the TENANT rows and fetch USER rows by id prefix. On
 * Amazon, an update skips validation and row writes and only clears caches and posts metadata.
 */
package com.vmware.voss.service.impl;

import com.google.common.base.Strings;
import com.vmware.voss.PlatformType;
import com.vmware.voss.annotation.ConditionalOnPlatform;
import com.vmware.voss.client.AdminClient;
import com.vmware.voss.client.VCloudClient;
import com.vmware.voss.config.ContextHolder;
import com.vmware.voss.config.OssCaches;
import com.vmware.voss.converter.EntityAliasConverter;
import com.vmware.voss.data.model.EntityAliasInfo;
import com.vmware.voss.data.query.GenericRSQLSpecification;
import com.vmware.voss.data.query.QuerySpecBuilder;
import com.vmware.voss.data.repository.EntityAliasRepository;
import com.vmware.voss.data.repository.PlatformUserMappingRepository;
import com.vmware.voss.data.util.DataServiceUtils;
import com.vmware.voss.data.util.FilterUtils;
import com.vmware.voss.error.BadRequestException;
import com.vmware.voss.error.ErrorCategory;
import com.vmware.voss.error.ForbiddenException;
import com.vmware.voss.i18n.MessageBundle;
import com.vmware.voss.job.GlobalUserCacheCleaner;
import com.vmware.voss.job.SingleTenantSyncWorker;
import com.vmware.voss.model.AliasType;
import com.vmware.voss.model.AuthContext;
import com.vmware.voss.model.Page;
import com.vmware.voss.model.Task;
import com.vmware.voss.model.Tenant;
import com.vmware.voss.model.TenantAlias;
import com.vmware.voss.model.TenantAliasTag;
import com.vmware.voss.model.VisibleTenants;
import com.vmware.voss.model.internal.TaskUser;
import com.vmware.voss.param.PageBuilder;
import com.vmware.voss.param.PageOptions;
import com.vmware.voss.service.SchemaService;
import com.vmware.voss.service.TaskService;
import com.vmware.voss.service.TenantAliasService;
import com.vmware.voss.service.TenantService;
import com.vmware.voss.service.async.AsyncTasks;
import com.vmware.voss.service.impl.task.VCloudTaskBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.validation.constraints.NotNull;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.client.HttpStatusCodeException;

/**
 * Tenant Alias Service Implementation.
 */
@ConditionalOnPlatform(platforms = {PlatformType.CLOUDIAN, PlatformType.ECS,
                                    PlatformType.AMAZON},
                       type = TenantAliasService.class)
@Service
public class TenantAliasServiceImpl extends VmServiceBase implements TenantAliasService {

   // Joins the collected validation messages into the one string carried by the
   // BadRequestException, e.g. "msg1; msg2".
   protected static final String SEPARATOR = "; ";

   // Fixed sort for getTenantAliases paging; page options supply only offset and limit.
   protected static final String DEFAULT_ORDER = "id ASC";
   // Passed with TENANT_ALIAS_REQUEST_VALIDATION_ERROR so the message names the failed operation;
   // REVERT_ACTION is used only by validateBeforeRevert.
   protected static final String UPDATE_ACTION = "update";
   protected static final String REVERT_ACTION = "revert";

   protected static final String EMPTY_ORG_ID_ERROR = "EMPTY_ORG_ID_ERROR";
   protected static final String EMPTY_ORG_ALIAS_ID_ERROR = "EMPTY_ORG_ALIAS_ID_ERROR";
   protected static final String TENANT_ALIAS_REQUEST_VALIDATION_ERROR =
         "TENANT_ALIAS_REQUEST_VALIDATION_ERROR";

   private static final Logger logger = LoggerFactory.getLogger(TenantAliasServiceImpl.class);

   // Used for user lookups and associated org ids within an admin session from vCloudAdminClient.
   @Autowired
   VCloudClient vCloudClient;

   // Storage side of validation: hasTenant and hasUser turn missing storage ids into collected
   // error messages.
   @Autowired
   AdminClient storageAdminClient;

   @Autowired
   protected TaskService taskService;

   @Autowired
   protected TenantService tenantService;

   // Holds the alias rows: TENANT rows keyed by platform/org id prefix, USER rows keyed by the
   // prefix from TenantAlias.getEntityAliasInfoId.
   @Autowired
   protected EntityAliasRepository repository;

   // tenantReSync, cacheCleaner and mappingRepository are only passed to the async update actions
   // and are not called in this class.
   @Autowired
   protected SingleTenantSyncWorker tenantReSync;

   @Autowired
   SchemaService schemaService;


   @Autowired
   GlobalUserCacheCleaner cacheCleaner;

   @Autowired
   protected PlatformUserMappingRepository mappingRepository;

   // Delegates to platformService; addDefaultMapping uses it to skip orgs that are already a
   // mapping source.
   public boolean hasAlias(String platform, String orgId) {
      return platformService.hasAlias(platform, orgId);
   }

   // Order matters: validateExistingMapping checks the stored rows before
   // saveLegacyNewAliasesMapping deletes all of them and writes the new list, and the task is
   // created only after both validations pass.
   @Transactional
   public Task putLegacyTenantAliases(List<TenantAlias> aliasList) {
      validateTenantAliases(aliasList);
      validateExistingMapping();
      saveLegacyNewAliasesMapping(aliasList);

      // Duplicate org ids were rejected earlier, so this set has one entry per alias; the async
      // action receives it.
      Set<String> orgIds = aliasList.stream()
                                    .map(TenantAlias::getOrgId)
                                    .collect(Collectors.toSet());

      Task task = new VCloudTaskBuilder().createTenantAliasesUpdateTask(aliasList);
      TaskUser taskUser = new TaskUser(getCurrentUser());
      // The task returned by createTask is kept, so the async action and the caller share that
      // instance.
      task = taskService.createTask(task, taskUser);

      //Run task asynchronously
      AsyncTasks.run(new AsyncTasks.AsyncTask(
            new TenantAliasesUpdateAction(taskService, taskUser, task, orgIds, repository,
                                          mappingRepository, tenantReSync, cacheCleaner)));

      return task;
   }

   @Transactional
   @Override
   public Task addOrUpdateTenantAlias(TenantAlias tenantAlias) {
      // A null request creates no task and returns null.
      if (tenantAlias == null) {
         return null;
      }

      // True only on the non-Amazon path; it goes to both createTask and the update action.
      boolean syncToVcd = false;

      // Amazon path: the cached admin username is keyed by the storage tenant id and the account
      // id by the org id; both are dropped before the new metadata is posted. No validation or
      // repository write happens here.
      if (PlatformType.AMAZON == ContextHolder.getPlatformType()) {
         final String platformName = PlatformType.AMAZON.name();
         OssCaches.getInstance().removeAmazonAdminUsernameCache(
               tenantAlias.getStorageTenantId(platformName));
         OssCaches.getInstance().removeAmazonAccountIdCache(tenantAlias.getOrgId());

         postMetadataToUpdateTenant(platformName, tenantAlias.getSiteId(),
                                    tenantAlias.getOrgId(),
                                    tenantAlias.getStorageTenantId(platformName));
      } else {
         // Validation throws before any metadata or row is written, so an invalid request leaves
         // the stored mapping unchanged.
         validateTenantAlias(tenantAlias);
         saveNewAliasMapping(tenantAlias);
         syncToVcd = true;
      }

      // Usage for the org is refreshed on both platform paths before the task is created.
      tenantService.updateUsage(tenantAlias.getOrgId());

      Task task = new VCloudTaskBuilder().createTenantAliasUpdateTask(tenantAlias);
      TaskUser taskUser = new TaskUser(getCurrentUser());
      task = taskService.createTask(task, taskUser, syncToVcd);
      // Tag the task with the org id for tracing
      task.setTenant(tenantAlias.getOrgId());

      //Run task asynchronously
      AsyncTasks.run(new AsyncTasks.AsyncTask(
            new TenantAliasUpdateAction(taskService, taskUser, task, mappingRepository,
                                        tenantReSync, cacheCleaner, syncToVcd)));

      return task;
   }

   // Filter and order are checked against the "tenant-alias" schema before the filter text is
   // changed.
   public Page<TenantAlias> getTenantAliases(PageOptions pageOptions) {
      schemaService.validate("tenant-alias", pageOptions.getFilter(), pageOptions.getOrder());
      // The request names the field storageTenantId, but the rows store it as alias, so every
      // occurrence of that substring in the filter is renamed in place on pageOptions, e.g.
      // "storageTenantId==t1" becomes "alias==t1".
      if (!Strings.isNullOrEmpty(pageOptions.getFilter())
             && pageOptions.getFilter().contains("storageTenantId")) {
         pageOptions.setFilter(pageOptions.getFilter().replace("storageTenantId", "alias"));
      }
      Pageable pageRequest = DataServiceUtils.getPageRequest(DEFAULT_ORDER, pageOptions.getOffset(),
                                                             pageOptions.getLimit());

      GenericRSQLSpecification.Options filterOptions =
            new GenericRSQLSpecification.Options(true, pageOptions.isRsqlFilter());
      // The built specification puts no type condition on the query, so the page can hold both
      // TENANT and USER rows.
      Specification querySpec = new QuerySpecBuilder(FilterUtils.getFilterSpec(filterOptions,
                                                                               pageOptions.getFilter())).build();
      org.springframework.data.domain.Page<EntityAliasInfo> page = repository.findAll(querySpec,
                                                                                      pageRequest);
      List<EntityAliasInfo> all = page.get().collect(Collectors.toList());
      // Conversion drops non-TENANT rows and merges rows of the same org, so the item count can be
      // smaller than the page's row count, while the total still comes from
      // page.getTotalElements(), which counts rows.
      List<TenantAlias> items = convertToTenantAliasList(all);

      return new PageBuilder<>(items, pageOptions.getOffset(),
                               pageOptions.getLimit(), page.getTotalElements()).build();
   }

   // With both ids empty this falls back to the plain listing; with exactly one empty it rejects
   // the request; with both set it lists every org on the current platform whose alias is
   // storageId, plus storageId itself when addDefaultMapping qualifies it, each marked as
   // associated or not with tenantId.
   public Page<TenantAlias> getAssociatedTenantAliases(String tenantId, String storageId,
                                                       Boolean validate, PageOptions pageOptions) {
      // The mapping-violation check runs only when validate is true and tenantId is set, and it
      // runs before the empty-argument checks below.
      if (validate != null && validate && !Strings.isNullOrEmpty(tenantId)) {
         validateAliasMappingViolation(tenantId, storageId, ContextHolder.getPlatformName());
      }

      if (Strings.isNullOrEmpty(tenantId) && Strings.isNullOrEmpty(storageId)) {
         return getTenantAliases(pageOptions);
      } else if (Strings.isNullOrEmpty(tenantId) && !Strings.isNullOrEmpty(storageId)) {
         throw new BadRequestException(ErrorCategory.INVALID_REQUEST, EMPTY_ORG_ID_ERROR);
      } else if (Strings.isNullOrEmpty(storageId) && !Strings.isNullOrEmpty(tenantId)) {
         throw new BadRequestException(ErrorCategory.INVALID_REQUEST, EMPTY_ORG_ALIAS_ID_ERROR);
      }

      // Rows whose alias equals storageId and whose id contains the current platform name, i.e.
      // all orgs already mapped to this storage tenant.
      List<EntityAliasInfo> entityAliasInfoList = repository.findByAliasAndTypeAndIdContaining(
            storageId, AliasType.TENANT, ContextHolder.getPlatformName());

      List<TenantAlias> sameAliasTenantAliases = convertToTenantAliasList(entityAliasInfoList);

      // One admin session for tenantId serves both the default-mapping lookup and the associated
      // org id query.
      AuthContext authContext = vCloudAdminClient.getAdminSessionForOrg(tenantId);

      addDefaultMapping(authContext, storageId, sameAliasTenantAliases);

      List<String> associatedOrgIds = vCloudClient.getAssociatedOrgIds(authContext);

      sameAliasTenantAliases.forEach(tenantAlias -> setAssociated(associatedOrgIds, tenantAlias));

      // The whole list is paged with its own size as total, since it is built in memory and not
      // from a repository page.
      return new PageBuilder<>(sameAliasTenantAliases, pageOptions.getOffset(),
                               pageOptions.getLimit(), true)
            .total((long) sameAliasTenantAliases.size())
            .build();
   }

   // Adds an identity mapping (storageTenantId to itself) to associatedList only when
   // storageTenantId is a vCD org and is not already a mapping source on the current platform;
   // otherwise the list is left as it was.
   protected void addDefaultMapping(AuthContext authContext, String storageTenantId,
                                    List<TenantAlias> associatedList) {
      try {
         // A null org or a REST failure both mean storageTenantId is not a vCD org, so nothing is
         // added.
         if (vCloudAdminClient.getOrgById(authContext, storageTenantId) == null) {
            return;
         }
      } catch (HttpStatusCodeException | com.vmware.voss.error.RestClientException e) {
         // Not a vCD org, just skip
         return;
      }

      if (hasAlias(ContextHolder.getPlatformName(), storageTenantId)) {
         // Alias mapping (as a source) existed, just skip
         return;
      }

      // Org id and storage tenant id are the same value here, with the org's user aliases loaded
      // for the current platform.
      TenantAlias tenantAlias = new TenantAlias();
      tenantAlias.setOrgId(storageTenantId);
      tenantAlias.setStorageTenantId(ContextHolder.getPlatformName(), storageTenantId);
      addUsersForTenant(ContextHolder.getPlatformName(), tenantAlias);
      associatedList.add(tenantAlias);
   }

   /**
    * The method convert {@link EntityAliasInfo} to {@link TenantAlias}.
    * A {@link TenantAlias} instance would be created for each org id found among the
    * {@link EntityAliasInfo} instances that have a {@link AliasType#TENANT} type field, and the
    * {@link TenantAlias.UserAlias} instances stored under that tenant would be added to it
    * for each platform.
    *
    * @param tenantInfoList the metadata mapped alias list.
    * @return the converted {@link TenantAlias} list.
    */
   protected List<TenantAlias> convertToTenantAliasList(List<EntityAliasInfo> tenantInfoList) {
      // Only TENANT rows define orgs; USER rows are reached later through addUsersForTenant.
      List<EntityAliasInfo> allTenantInfoList = tenantInfoList.stream()
                                                              .filter(info -> AliasType.TENANT == info
                                                                    .getType())
                                                              .collect(Collectors.toList());

      // A Set, so an org with rows on several platforms yields one TenantAlias; Collectors.toSet
      // gives no order, so the result order need not follow the row order.
      Set<String> tenantIds = allTenantInfoList.stream()
                                               .map(EntityAliasInfo::getId)
                                               .map(TenantAlias::rawStorageId)
                                               .collect(Collectors.toSet());

      //Find all users that associated with the tenant alias.
      List<TenantAlias> items = new ArrayList<>();
      tenantIds.forEach(tenantId -> {
         TenantAlias alias = new TenantAlias();
         alias.setOrgId(tenantId);
         // Each row whose id contains the org id adds that row's platform storage id and its user
         // aliases to the same TenantAlias.
         allTenantInfoList.stream()
                          .filter((info -> info.getId().contains(tenantId)))
                          .forEach(info -> {
                             alias.setStorageTenantId(info.getPlatform(), info.getAlias());
                             addUsersForTenant(info.getPlatform(), alias);
                          });
         items.add(alias);
      });
      return items;
   }

   @Override
   public String getTenantAliasId(String orgId) {
      // Delegates to platformService with a Tenant built from the org id.
      return platformService.getStorageTenantId(Tenant.fromId(orgId));
   }

   public TenantAlias getTenantAlias(String orgId) {
      // Prefix query on "platform/orgId" for the current platform only, e.g. platform "ECS" and
      // org "o1" give "ECS/o1"; no matching row means no mapping and a null result.
      List<EntityAliasInfo> entityAliasInfoList =
            repository.findByIdStartingWithAndType(combine(ContextHolder.getPlatformName(), orgId),
                                                   AliasType.TENANT);

      if (entityAliasInfoList.isEmpty()) {
         return null;
      }

      TenantAlias alias = new TenantAlias();
      alias.setOrgId(orgId);
      entityAliasInfoList.forEach(tenantAliasInfo -> {
         String platform = tenantAliasInfo.getPlatform();
         alias.setStorageTenantId(platform, tenantAliasInfo.getAlias());
         addUsersForTenant(platform, alias);

         if (CollectionUtils.isNotEmpty(tenantAliasInfo.getTags())) {
            // Tag keys go through TenantAliasTag.Type.valueOf, which throws
            // IllegalArgumentException for a key that names no constant; a row without tags leaves
            // that platform's tags untouched.
            alias.setTags(tenantAliasInfo.getTags()
                                         .stream()
                                         .map(entityTag -> new TenantAliasTag(
                                               TenantAliasTag.Type.valueOf(entityTag.getKey()),
                                               entityTag.getValue()))
                                         .collect(Collectors.toList()),
                          platform);
         }
      });
      return alias;
   }

   /**
    * Set the {@link TenantAlias::associated} field according to whether the target org id is in
    * associated org ids list which is gotten from vCD.
    *
    * @param associatedOrgIds The field is true if the orgId is in the list
    *                         of associated org ids from vCD
    */
   protected void setAssociated(List<String> associatedOrgIds, TenantAlias tenantAlias) {
      // Uses List.contains, so the org id must match an associated id exactly.
      if (associatedOrgIds.contains(tenantAlias.getOrgId())) {
         tenantAlias.setAssociated(Boolean.TRUE);
      } else {
         tenantAlias.setAssociated(Boolean.FALSE);
      }
   }

   /**
    * Find all of the {@code EntityAliasInfo} related with the user which is belong to the tenant
    * and add the alias entries into the {@code TenantAlias} instance.
    *
    * @param platform The platform name that the tenants belong to
    * @param alias    The alias instance created from a {@code EntityAliasInfo} whose type
    *                 field is TENANT
    */
   private void addUsersForTenant(String platform, TenantAlias alias) {
      // User rows are found by the prefix getEntityAliasInfoId(platform) and replace that
      // platform's user list on the alias.
      List<TenantAlias.UserAlias> userAliases =
            repository.findByIdStartingWithAndType(alias.getEntityAliasInfoId(platform),
                                                   AliasType.USER)
                      .stream()
                      .map(this::convertUser)
                      .collect(Collectors.toList());
      alias.setUsersAliases(platform, userAliases);
   }

   // Reverts an org to map onto itself: an empty id is rejected, the tenant must pass
   // validateBeforeRevert, and then metadata and rows are reset before the task is queued.
   @Transactional
   public Task revertTenantAlias(String orgId) {
      if (Strings.isNullOrEmpty(orgId)) {
         throw new BadRequestException(ErrorCategory.INVALID_REQUEST, EMPTY_ORG_ID_ERROR);
      }

      validateBeforeRevert(orgId);

      // The account id is read with getTenantAliasId before deleteAliasMappingForOrg removes the
      // org's rows, so the cache entry for the current mapping is the one cleared.
      if (PlatformType.AMAZON == ContextHolder.getPlatformType()) {
         // Clear the cached Amazon admin username and account id of the org
         String accountId = getTenantAliasId(orgId);
         OssCaches.getInstance().removeAmazonAdminUsernameCache(accountId);
         OssCaches.getInstance().removeAmazonAccountIdCache(orgId);
      }

      TenantAlias tenantAlias = new TenantAlias();
      tenantAlias.setOrgId(orgId);
      deleteAliasMappingForOrg(tenantAlias);

      // This overload refreshes usage for the org; the siteId overload does not call updateUsage.
      tenantService.updateUsage(tenantAlias.getOrgId());
      Task task = new VCloudTaskBuilder().createTenantAliasUpdateTask(tenantAlias);
      TaskUser taskUser = new TaskUser(getCurrentUser());
      task = taskService.createTask(task, taskUser);
      // Tag the task with the org id for tracing
      task.setTenant(orgId);

      //Run task asynchronously
      AsyncTasks.run(new AsyncTasks.AsyncTask(
            new TenantAliasUpdateAction(taskService, taskUser, task,
                                        mappingRepository,
                                        tenantReSync, cacheCleaner)));

      return task;
   }

   @Override
   @Transactional
   public Task revertTenantAlias(String siteId, String orgId) {
      if (Strings.isNullOrEmpty(orgId)) {
         throw new BadRequestException(ErrorCategory.INVALID_REQUEST, EMPTY_ORG_ID_ERROR);
      }

      validateBeforeRevert(orgId);

      if (PlatformType.AMAZON == ContextHolder.getPlatformType()) {
         // Clear the cached Amazon admin username and account id of the org
         String accountId = getTenantAliasId(orgId);
         OssCaches.getInstance().removeAmazonAdminUsernameCache(accountId);
         OssCaches.getInstance().removeAmazonAccountIdCache(orgId);

      }

      TenantAlias tenantAlias = new TenantAlias();
      tenantAlias.setOrgId(orgId);
      tenantAlias.withSiteId(siteId);

      deleteAliasMappingForOrg(tenantAlias);

      Task task = new VCloudTaskBuilder().createTenantAliasUpdateTask(tenantAlias);
      TaskUser taskUser = new TaskUser(getCurrentUser());
      task = taskService.createTask(task, taskUser);
      // Tag the task with the org id for tracing
      task.setTenant(orgId);

      //Run task asynchronously
      AsyncTasks.run(new AsyncTasks.AsyncTask(
            new TenantAliasUpdateAction(taskService, taskUser, task,
                                        mappingRepository,
                                        tenantReSync, cacheCleaner)));
      return task;
   }

   // Both fields go through TenantAlias.rawStorageId: the username is taken from the row id and
   // the storage user id from the row alias.
   private TenantAlias.UserAlias convertUser(EntityAliasInfo user) {
      TenantAlias.UserAlias alias = new TenantAlias.UserAlias();
      alias.setUsername(TenantAlias.rawStorageId(user.getId()));
      alias.setStorageUserId(TenantAlias.rawStorageId(user.getAlias()));
      return alias;
   }

   public String getUserAlias(String platform, String orgId, String username) {
      return platformService.getUserAlias(platform, orgId, username);
   }

   @Override
   public Set<String> getTenantIdsByAlias(String aliasId) {
      // VisibleTenants with an empty id are dropped, and the Set removes repeated ids.
      return platformService.getTenantIdsByAlias(aliasId).stream().filter(t -> StringUtils.isNotEmpty(t.getId()))
                            .map(VisibleTenants::getId).collect(Collectors.toSet());
   }

   public Set<String> getAllTenantAlias() {
      return platformService.getAllTenantAlias();
   }

   public String getFirstTenantIdByAlias(String aliasId) {
      Set<String> tenantIds = getTenantIdsByAlias(aliasId);
      // With no mapped tenant the alias id itself is returned, e.g. "s1" gives "s1"; with several,
      // the one returned depends on Set iteration order.
      return tenantIds.isEmpty()? aliasId : tenantIds.iterator().next();
   }

   @Override
   public String getUsernameByAlias(String tenantAlias, String userAlias) {
      return platformService.getUsernameByAlias(tenantAlias, userAlias);
   }

   /**
    * Get a set of IDs related with the alias.
    *
    * @param orgId ID of the organization
    * @return A set of IDs that may have an alias-org mapping.
    */
   public Set<String> getAliasRelatedIds(String orgId) {
      // Union of the orgs returned for orgId as an alias, orgId's storage tenant id, and orgId
      // itself; the set keeps one copy when any of these are equal.
      Set<String> aliasRelatedTenantIds = new HashSet<>(getTenantIdsByAlias(orgId));
      aliasRelatedTenantIds.add(getTenantAliasId(orgId));
      aliasRelatedTenantIds.add(orgId);
      return aliasRelatedTenantIds;
   }

   /**
    * The method would replace all the stored alias mapping data with the mappings of the
    * {@code TenantAlias} list and update the tenant metadata for each of them.
    *
    * @param aliasList The tenant alias mapping data list.
    */
   private void saveLegacyNewAliasesMapping(List<TenantAlias> aliasList) {

      // deleteAll removes every row, USER rows and rows of other platforms included, before the
      // new list is written.
      repository.deleteAll();

      if (logger.isDebugEnabled()) {
         logger.debug("The tenant aliases mapping are as following: {}", aliasList);
      }

      // Metadata is posted for each alias before any row is saved, using the storage id read with
      // a null platform argument.
      aliasList.forEach(
            alias -> postMetadataToUpdateTenant(ContextHolder.getPlatformName(), alias.getSiteId(),
                                                alias.getOrgId(),
                                                alias.getStorageTenantId(null)));

      List<EntityAliasInfo> data = new ArrayList<>();

      // Each alias adds exactly one element, built by the legacy converter with the current
      // platform name.
      aliasList.forEach(tenantAlias -> data.add(
            EntityAliasConverter.toEntityAliasInfoListLegacy(tenantAlias,
                                                             ContextHolder.getPlatformName())));
      repository.saveAll(data);
   }

   /**
    * The method would store the alias mapping data of the {@code TenantAlias} instance.
    */
   public void saveNewAliasMapping(TenantAlias tenantAlias) {
      // Stores a non-transiting alias by delegating with isTransitingAlias set to false.
      saveNewAliasMapping(tenantAlias, false);
   }

   /**
    * The method would update the tenant metadata and store the alias mapping data of the
    * {@code TenantAlias} instance, replacing existing entries with the same ids.
    */
   @Override
   public void saveNewAliasMapping(TenantAlias tenantAlias, boolean isTransitingAlias) {
      if (logger.isDebugEnabled()) {
         logger.debug("The tenant alias mapping is as following: {}", tenantAlias);
      }

      List<EntityAliasInfo> infos = EntityAliasConverter.toEntityAliasInfoList(tenantAlias, false);
      String currentPlatform = ContextHolder.getPlatformName();
      // Precondition: the platforms map must hold an entry for the current platform; Map.get
      // returns null otherwise, and the chained getStorageTenantId call then throws.
      String storageTenantId =
            tenantAlias.getPlatforms().get(currentPlatform).getStorageTenantId();
      postMetadataToUpdateTenant(currentPlatform, tenantAlias.getSiteId(),
                                 tenantAlias.getOrgId(), storageTenantId, isTransitingAlias);

      // Existing rows with the same ids are deleted first so saveAll replaces them; rows of this
      // org whose ids are not in infos stay in place.
      infos.forEach(info -> {
         if (repository.existsById(info.getId())) {
            repository.deleteById(info.getId());
         }
      });
      repository.saveAll(infos);
   }

   /**
    * All the alias info related with the organization on the current platform would be removed
    * from the repository, and the alias metadata of the organization deleted in vCD.
    *
    * @param orgId The {@link Tenant::id} filed of {@link Tenant} in the database.
    */
   @Override
   public void deleteAliasMapping(String orgId) {
      // The platform type is read at the start; after the deletions it decides whether the Amazon
      // account cache entry is dropped.
      PlatformType platformType = ContextHolder.getPlatformType();

      String entityId = combine(ContextHolder.getPlatformName(), orgId);
      logDeletedInfoRelatedWithOrg(entityId);

      vCloudAdminClient.deleteAliasMetadata(orgId);
      // deleteByIdContaining on "platform/orgId" removes the org's TENANT and USER rows for the
      // current platform in one call.
      repository.deleteByIdContaining(entityId);

      if (PlatformType.AMAZON == platformType) {
         OssCaches.getInstance().removeAmazonAccountIdCache(orgId);
      }
   }

   /**
    * The method would reset the tenant metadata of the organization to its own id and remove
    * all the info related with the organization on the current platform from the repository.
    *
    * @param tenantAlias The alias holding the org id and site id of the organization.
    */
   private void deleteAliasMappingForOrg(TenantAlias tenantAlias) {
      // Unlike deleteAliasMapping, this posts metadata mapping the org to its own id instead of
      // deleting vCD metadata, then removes the org's rows for the current platform.
      String platform = ContextHolder.getPlatformName();
      String orgId = tenantAlias.getOrgId();
      String entityId = combine(platform, orgId);
      logDeletedInfoRelatedWithOrg(entityId);

      postMetadataToUpdateTenant(platform, tenantAlias.getSiteId(), orgId, orgId);
      repository.deleteByIdContaining(entityId);
   }

   private void logDeletedInfoRelatedWithOrg(String entityId) {
      // The two queries and string building run only when debug logging is on.
      if (logger.isDebugEnabled()) {
         List<String> data = Stream.of(
               repository.findByIdStartingWithAndType(entityId, AliasType.TENANT),
               repository.findByIdStartingWithAndType(entityId, AliasType.USER))
                                   .flatMap(Collection::stream)
                                   .map(EntityAliasInfo::toString)
                                   .collect(Collectors.toList());

         logger.debug("The alias mapping related with id {} would be removed: {}", entityId,
                      String.join(", ", data));
      }
   }

   // Missing ids and mapping conflicts throw at once from doValidateTenantAlias; existence and
   // state problems are collected and thrown together joined by SEPARATOR.
   protected void validateTenantAlias(TenantAlias tenantAlias) {
      List<String> errors = new ArrayList<>();
      doValidateTenantAlias(tenantAlias, errors);
      if (!errors.isEmpty()) {
         throw new BadRequestException(ErrorCategory.INVALID_REQUEST,
                                       TENANT_ALIAS_REQUEST_VALIDATION_ERROR,
                                       UPDATE_ACTION,
                                       String.join(SEPARATOR, errors));
      }
   }

   /**
    * Throw a {@link BadRequestException} if the tenant is not in a valid state to be reverted.
    *
    * @param tenantId Tenant to be validate prior to revert.
    */
   private void validateBeforeRevert(String tenantId) {
      // An error is collected when the tenant is enabled or the tenant lookup fails with a REST
      // error.
      List<String> errors = new ArrayList<>();
      validateTenantStatus(tenantId, errors);

      if (!errors.isEmpty()) {
         throw new BadRequestException(ErrorCategory.INVALID_REQUEST,
                                       TENANT_ALIAS_REQUEST_VALIDATION_ERROR,
                                       REVERT_ACTION,
                                       String.join(SEPARATOR, errors));
      }
   }

   private void validateTenantAliases(List<TenantAlias> aliasList) {
      // A null or empty list passes without error.
      if (CollectionUtils.isEmpty(aliasList)) {
         return;
      }
      // Only non-null entries add org ids, but the size is compared with the full list, so a null
      // entry or a repeated org id (two null org ids included) makes the set smaller and triggers
      // DUPLICATED_ORG_ID_ERROR.
      Set<String> orgIds = aliasList.stream()
                                    .filter(Objects::nonNull)
                                    .map(TenantAlias::getOrgId)
                                    .collect(Collectors.toSet());
      if (orgIds.size() < aliasList.size()) {
         throw new BadRequestException(ErrorCategory.INVALID_REQUEST, "DUPLICATED_ORG_ID_ERROR");
      }

      List<String> errors = new ArrayList<>();
      // Each entry is checked in turn; a hard error throws at the first bad entry, and soft errors
      // from every entry are gathered into one exception.
      aliasList.stream()
               .filter(Objects::nonNull)
               .forEach(tenantAlias -> validateLegacyTenantAlias(tenantAlias, errors));
      if (!errors.isEmpty()) {
         throw new BadRequestException(ErrorCategory.INVALID_REQUEST,
                                       TENANT_ALIAS_REQUEST_VALIDATION_ERROR,
                                       UPDATE_ACTION,
                                       String.join(SEPARATOR, errors));
      }
   }

   // Checks run in order: empty org id, empty storage id, identical ids; each throws. Only then
   // are storage tenant existence and tenant state added to errors.
   private void validateLegacyTenantAlias(@NotNull TenantAlias tenantAlias, List<String> errors) {
      String orgId = tenantAlias.getOrgId();
      if (Strings.isNullOrEmpty(orgId)) {
         throw new BadRequestException(ErrorCategory.INVALID_REQUEST, EMPTY_ORG_ID_ERROR);
      }

      String storageId = tenantAlias.getStorageTenantId(null);
      if (Strings.isNullOrEmpty(storageId)) {
         throw new BadRequestException(ErrorCategory.INVALID_REQUEST, EMPTY_ORG_ALIAS_ID_ERROR);
      }

      if (orgId.equals(storageId)) {
         throw new BadRequestException(ErrorCategory.INVALID_REQUEST, "SAME_ORG_ALIAS_ID_ERROR",
                                       orgId);
      }

      validateTenantAndStorageIds(storageId, orgId, errors);
   }

   // Every platform entry must have a non-empty storage id that differs from the org id; then
   // mapping conflicts are checked, which throw ForbiddenException, and existence, state and user
   // checks are collected into errors.
   private void doValidateTenantAlias(@NotNull TenantAlias tenantAlias, List<String> errors) {
      String orgId = tenantAlias.getOrgId();
      if (Strings.isNullOrEmpty(orgId)) {
         throw new BadRequestException(ErrorCategory.INVALID_REQUEST, EMPTY_ORG_ID_ERROR);
      }

      if (tenantAlias.getPlatforms() == null || tenantAlias.getPlatforms().isEmpty()) {
         throw new BadRequestException(ErrorCategory.INVALID_REQUEST, EMPTY_ORG_ALIAS_ID_ERROR);
      }

      // An exception thrown inside forEach ends the loop, so later platform entries are not
      // checked.
      tenantAlias.getPlatforms().forEach((platform, platformAlias) -> {
         if (platformAlias == null || Strings.isNullOrEmpty(platformAlias.getStorageTenantId())) {
            throw new BadRequestException(ErrorCategory.INVALID_REQUEST,
                                          EMPTY_ORG_ALIAS_ID_ERROR);
         }

         String storageId = platformAlias.getStorageTenantId();

         if (orgId.equals(storageId)) {
            throw new BadRequestException(ErrorCategory.INVALID_REQUEST, "SAME_ORG_ALIAS_ID_ERROR",
                                          orgId);
         }

         validateAliasMappingViolation(orgId, storageId, platform);

         validateTenantAndStorageIds(storageId, orgId, errors);
         validateUserAliases(tenantAlias.getSiteId(), orgId,
                             storageId, platformAlias, errors);
      });
   }

   private void validateTenantAndStorageIds(@NotNull String storageTenantId,
                                            @NotNull String tenantId,
                                            List<String> errors) {
      // Both checks add to errors without throwing, so one request can report a bad storage tenant
      // and a bad tenant state together.
      validateStorageTenant(storageTenantId, errors);
      validateTenantStatus(tenantId, errors);
   }

   private void validateUserAliases(String siteId, String orgId, String storageOrgId,
                                    @NotNull TenantAlias.PlatformAlias platformAlias,
                                    List<String> errors) {

      // User aliases are checked only for the local site; other sites skip every user check.
      if (!isLocalSite(siteId)) {
         return;
      }

      // The admin session is opened before the empty-users check, so it is requested even when no
      // users are given.
      AuthContext auth = vCloudAdminClient.getAdminSessionForOrg(orgId);
      List<TenantAlias.UserAlias> users = platformAlias.getUsers();
      if (CollectionUtils.isEmpty(users)) {
         return;
      }
      // Repeated usernames make the set smaller than the list and throw DUPLICATED_USERNAME_ERROR
      // before any per-user check.
      Set<String> userNames = users.stream()
                                   .map(TenantAlias.UserAlias::getUsername)
                                   .collect(Collectors.toSet());
      if (userNames.size() < users.size()) {
         throw new BadRequestException(ErrorCategory.INVALID_REQUEST, "DUPLICATED_USERNAME_ERROR");
      }
      users.stream()
           .filter(Objects::nonNull)
           .forEach(user -> {
              if (Strings.isNullOrEmpty(user.getUsername())) {
                 throw new BadRequestException(ErrorCategory.INVALID_REQUEST,
                                               "EMPTY_USERNAME_ID_ERROR");
              }

              if (Strings.isNullOrEmpty(user.getStorageUserId())) {
                 throw new BadRequestException(ErrorCategory.INVALID_REQUEST,
                                               "EMPTY_USER_ALIAS_ID_ERROR");
              }

              if (user.getUsername().equals(user.getStorageUserId())) {
                 throw new BadRequestException(ErrorCategory.INVALID_REQUEST,
                                               "SAME_USER_ALIAS_ID_ERROR", user.getUsername());
              }
              // The storage user id must not be an existing vCD username, the username must be
              // one, and the storage user must exist in the storage tenant; each failure adds a
              // message.
              validateNotVcdOrgUser(auth, user.getStorageUserId(), errors);
              validateVcdOrgUser(auth, user.getUsername(), errors);
              validateStorageUser(storageOrgId, user.getStorageUserId(), errors);
           });

   }

   /**
    * The method would consider the existing tenant alias mapping state is valid if and only if
    * every mapped tenant is known and disabled; otherwise a {@link BadRequestException}
    * is thrown.
    */
   private void validateExistingMapping() {
      // Each stored TENANT row's org id goes through validateTenantStatus: an enabled tenant or a
      // REST failure adds an error, while a tenant that getTenant returns as null passes, since
      // tenantIsEnabled reports false for it.
      List<EntityAliasInfo> orgs = repository.findByType(AliasType.TENANT);
      List<String> errors = new ArrayList<>();
      orgs.forEach(o -> validateTenantStatus(TenantAlias.rawStorageId(o.getId()), errors));

      if (!errors.isEmpty()) {
         throw new BadRequestException(ErrorCategory.INVALID_REQUEST,
                                       "EXISTING_TENANT_ALIAS_STATE_VALIDATION_ERROR",
                                       String.join(SEPARATOR, errors));
      }
   }

   private void validateTenantStatus(String orgId, List<String> errors) {
      try {
         // Enabled tenants are an error here, so callers require the org to be disabled before
         // mapping or reverting.
         if (tenantIsEnabled(orgId)) {
            errors.add(MessageBundle.INSTANCE.get("INVALID_TENANT_STATE", orgId));
         }
      } catch (HttpStatusCodeException | com.vmware.voss.error.RestClientException e) {
         errors.add(MessageBundle.INSTANCE.get("INVALID_vCD_ORG_ID", orgId));
      }
   }

   private void validateNotVcdOrgUser(AuthContext auth, String userAlias, List<String> errors) {
      // An alias that names an existing vCD user is reported as forbidden.
      if (vcdUserExists(auth, userAlias)) {
         errors.add(MessageBundle.INSTANCE.get("FORBIDDEN_vCD_USERNAME_AS_ALIAS", userAlias));
      }
   }

   private void validateVcdOrgUser(AuthContext auth, String username, List<String> errors) {
      if (!vcdUserExists(auth, username)) {
         errors.add(MessageBundle.INSTANCE.get("INVALID_vCD_USERNAME", username));
      }
   }

   private void validateStorageTenant(String storageTenantId, List<String> errors) {
      // An unknown storage tenant id adds an error and does not throw.
      if (!storageAdminClient.hasTenant(storageTenantId)) {
         errors.add(
               MessageBundle.INSTANCE.get("INVALID_STORAGE_TENANT_ID", storageTenantId));
      }
   }

   private void validateStorageUser(String storageTenantId, String storageUserId,
                                    List<String> errors) {
      // Checks that the user exists inside the given storage tenant; the message includes both
      // ids.
      if (!storageAdminClient.hasUser(storageTenantId, storageUserId)) {
         errors.add(MessageBundle.INSTANCE.get("INVALID_STORAGE_USER_ID", storageUserId,
                                               storageTenantId));
      }
   }

   private boolean vcdUserExists(AuthContext auth, String username) {
      // A null result from getUserByName means no such user in the session's org.
      return vCloudClient.getUserByName(auth, username) != null;
   }

   /**
    * Check whether the target organization is already enabled in the cloud console.
    *
    * @param orgId The ID of the organization
    * @return True if the tenant exists and is enabled
    */
   private boolean tenantIsEnabled(String orgId) {
      // A null tenant counts as not enabled.
      Tenant t = tenantService.getTenant(orgId, TenantService.TenantSyncOption.NEVER, false);
      return t != null && t.isEnabled();
   }

   protected String combine(String... args) {
      // Builds repository id prefixes, e.g. combine("ECS", "org1") gives "ECS/org1".
      return String.join("/", args);
   }

   /**
    * In current data structure for mappings, there is no distinction on mappings of different
    * directions. So it is hard to distinguish them in the implementation.
    * The rules are:
    * <p>
    * 1. org mapped as a source can NOT be target of another alias mapping.
    * 2. org which is as target of an alias mapping can NOT be source of another alias mapping.
    * i.e) 1. A->B, forbid B->C;
    * 2. A->B, B->C, forbid C->D;
    * 3. A->B, A->C, forbid D->A.
    * <p/>
    * Let's say organization is A , B , C or D,
    * which means operator can't add alias mappings like rule 1, 2 and 3 above.
    *
    * @param orgId An org id
    * @param alias A potential alias (storage tenant id)
    */
   protected void validateAliasMappingViolation(String orgId, String alias, String platform) {
      // An identity mapping (org to itself) is never a conflict.
      if (orgId.equals(alias)) {
         return;
      }

      // the org is already the target of an alias mapping
      List<EntityAliasInfo> sourceMappings =
            repository.findByAliasAndTypeAndIdContaining(orgId, AliasType.TENANT, platform);

      if (!sourceMappings.isEmpty()) {
         throw new ForbiddenException("ERROR_ALIAS_MAPPING_SOURCE_FORBIDDEN",
                                      orgId,
                                      Arrays.toString(sourceMappings.stream()
                                                                    .map(EntityAliasInfo::getOrgId)
                                                                    .toArray()));
      }

      // the alias is already the source of an alias mapping
      List<EntityAliasInfo> targetMappings =
            repository.findByIdStartingWithAndType(combine(platform, alias), AliasType.TENANT);

      if (!targetMappings.isEmpty()) {
         throw new ForbiddenException("ERROR_ALIAS_MAPPING_TARGET_FORBIDDEN",
                                      alias,
                                      targetMappings.get(0).getAlias());
      }
   }

}
