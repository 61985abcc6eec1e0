/*
 * Keeps the tenant records in the local TenantInfo repository in step with the Cloud Director
 * organizations and the storage platform, and serves them to callers, with extra calls to other
 * regions through regionMgmtService and the internal client. Cloud Director supplies the
 * organization list. syncAll merges that list into the repository under the static locker monitor,
 * and enableTenantWithAlias holds the same monitor, so the two never interleave. Every status
 * change is written through saveToRepository, which stamps the modifier, date, enabled and deleted
 * flags, and evicts the cache entry whenever a tenant is saved as not enabled. Read paths page the
 * repository and pass each tenant through addAdditionalInfo, which adds platform, alias, region,
 * site and auto-onboard data. The purge lifecycle runs requestPurge, then emptyTenant, then
 * delete, with cancelPurge allowed only before cleanup starts.
 */
package com.vmware.voss.service.impl;

import com.google.common.base.Strings;
import com.vmware.voss.PlatformType;
import com.vmware.voss.annotation.ConditionalOnPlatform;
import com.vmware.voss.client.AdminClient;
import com.vmware.voss.client.VCloudClient;
import com.vmware.voss.client.factory.RemoteVCloudClientFactory;
import com.vmware.voss.client.model.internal.ErrorMetadataValue;
import com.vmware.voss.client.model.openapi.AccessControlGrant;
import com.vmware.voss.client.model.openapi.DefinedEntityType;
import com.vmware.voss.client.model.openapi.DefinedEntityTypeQueryResult;
import com.vmware.voss.client.model.openapi.EntityReference;
import com.vmware.voss.client.model.openapi.OpenApiQueryRawDefinedEntityResult;
import com.vmware.voss.client.model.openapi.RawDefinedEntity;
import com.vmware.voss.client.model.vcloud.MetadataValue;
import com.vmware.voss.config.ContextHolder;
import com.vmware.voss.config.OssCaches;
import com.vmware.voss.converter.TenantConverter;
import com.vmware.voss.data.model.SystemConfig;
import com.vmware.voss.data.model.TaskInfo;
import com.vmware.voss.data.model.TenantInfo;
import com.vmware.voss.data.query.QuerySpecBuilder;
import com.vmware.voss.data.query.SpecHelper;
import com.vmware.voss.data.repository.BucketInfoRepository;
import com.vmware.voss.data.repository.ObjectInfoRepository;
import com.vmware.voss.data.repository.SystemConfigRepository;
import com.vmware.voss.data.repository.TaskInfoRepository;
import com.vmware.voss.data.repository.TenantInfoRepository;
import com.vmware.voss.data.util.DataServiceUtils;
import com.vmware.voss.data.util.FilterUtils;
import com.vmware.voss.data.util.JsonConverter;
import com.vmware.voss.error.BadRequestException;
import com.vmware.voss.error.ErrorCategory;
import com.vmware.voss.error.ForbiddenException;
import com.vmware.voss.error.NotFoundException;
import com.vmware.voss.error.OssException;
import com.vmware.voss.error.RestClientException;
import com.vmware.voss.error.VossException;
import com.vmware.voss.factory.OseInternalClientFacotry;
import com.vmware.voss.factory.RestTemplateFactory;
import com.vmware.voss.i18n.MessageBundle;
import com.vmware.voss.model.AssociatedOrg;
import com.vmware.voss.model.AuthContext;
import com.vmware.voss.model.AutoOnboardConfig;
import com.vmware.voss.model.CommonUsage;
import com.vmware.voss.model.Page;
import com.vmware.voss.model.PlatformInfo;
import com.vmware.voss.model.RegionActivation;
import com.vmware.voss.model.RegionAggregatedTenant;
import com.vmware.voss.model.RegionTenant;
import com.vmware.voss.model.RemoteTenantInfo;
import com.vmware.voss.model.StoragePolicy;
import com.vmware.voss.model.Task;
import com.vmware.voss.model.Tenant;
import com.vmware.voss.model.TenantAlias;
import com.vmware.voss.model.TenantOnboardTimeline;
import com.vmware.voss.model.TenantPlatformInfo;
import com.vmware.voss.model.TenantSetting;
import com.vmware.voss.model.TenantStoragePolicy;
import com.vmware.voss.model.TenantUser;
import com.vmware.voss.model.VisibleTenants;
import com.vmware.voss.model.internal.StorageTenant;
import com.vmware.voss.model.internal.StorageUser;
import com.vmware.voss.model.internal.StorageUserCredential;
import com.vmware.voss.model.internal.TaskUser;
import com.vmware.voss.model.internal.UserMapping;
import com.vmware.voss.param.PageBuilder;
import com.vmware.voss.param.PageOptions;
import com.vmware.voss.param.TenantsPageOptions;
import com.vmware.voss.service.AssociatedOrgService;
import com.vmware.voss.service.CacheableTenantService;
import com.vmware.voss.service.CredentialService;
import com.vmware.voss.service.EndpointService;
import com.vmware.voss.service.OnboardTimelineService;
import com.vmware.voss.service.RegionMgmtService;
import com.vmware.voss.service.SchemaService;
import com.vmware.voss.service.StoragePolicyService;
import com.vmware.voss.service.TaskService;
import com.vmware.voss.service.TenantAliasService;
import com.vmware.voss.service.TenantHandler;
import com.vmware.voss.service.TenantOnboardService;
import com.vmware.voss.service.TenantService;
import com.vmware.voss.service.async.AsyncTasks;
import com.vmware.voss.service.impl.region.TenantAggregator;
import com.vmware.voss.service.impl.region.TenantRetriever;
import com.vmware.voss.service.impl.region.TenantsAggregator;
import com.vmware.voss.service.impl.task.AutoOnboardAction;
import com.vmware.voss.service.impl.task.UpdateCredentialsAction;
import com.vmware.voss.service.impl.task.VCloudTaskBuilder;
import com.vmware.voss.util.StringHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.Collectors;

import javax.transaction.Transactional;
import javax.validation.constraints.NotNull;

import org.apache.commons.collections.map.HashedMap;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;

/**
 * Implementation of TenantService which uses the Cloud Director API to manage tenants
 * and TenantInfoRepository for the OSS tenants.
 */

@ConditionalOnPlatform(
        platforms = {PlatformType.AMAZON, PlatformType.CLOUDIAN, PlatformType.ECS},
        type = TenantService.class)
@Service
public class TenantServiceImpl extends VmServiceBase implements TenantService {

    private static final Logger logger = LoggerFactory.getLogger(TenantServiceImpl.class);
    // Message key for the NotFoundException thrown when a tenant id has no Cloud Director
    // organization or no live repository row.
    private static final String TENANT_NOT_FOUND = "TENANT_NOT_FOUND";
    // Modifier name stamped on repository rows changed by background syncs and purge steps rather
    // than by a user.
    private static final String SYSTEM = "system";
    // Order applied when the caller gives none; getTenantsPage and listTenants both fall back to
    // it before building the Pageable.
    private static final String DEFAULT_ORDER = "name ASC";
    private static final String ID = "id";
    private static final String TENANT = "tenant";
    // Static monitor shared by syncAll and enableTenantWithAlias, so a full sync and an enable
    // never run at the same time within this JVM, even across instances of this class.
    private static final Object locker = new Object();
    // Guards the sync that listLocalTenants starts; tryLock is used, so a listing that finds a
    // sync already running skips its own sync instead of waiting.
    private static final ReentrantLock listLocker = new ReentrantLock();
    // Repository property used to filter tenants by the site they belong to; a null value counts
    // as the current site.
    public static final String SITE_ID = "siteId";

    // Key of the single SystemConfig row whose value holds the auto-onboard settings as a JSON
    // map; the next constants are keys inside that map.
    private static final String AUTO_ONBOARD_CONFIG = "auto_onboard_config";
    private static final String REGION = "region";
    private static final String AUTO_ONBOARD = "auto_onboard";

    // Map keys for the storage-policy fields, which are read and kept only on the CLOUDIAN
    // platform while auto-onboard is on.
    private static final String STORAGE_POLICY_ID = "storage_policy_id";
    private static final String STORAGE_POLICY_NAME = "storage_policy_name";
    private static final String STORAGE_POLICY_LOCKED = "storage_policy_locked";

    @Autowired
    RemoteVCloudClientFactory remoteVCloudClientFactory;
    @Autowired
    private TenantInfoRepository tenantInfoRepository;
    @Autowired
    private BucketInfoRepository bucketInfoRepository;
    @Autowired
    private ObjectInfoRepository objectInfoRepository;
    @Autowired
    private SystemConfigRepository systemConfigRepository;
    @Autowired
    TaskInfoRepository taskInfoRepository;
    @Autowired
    private TenantAliasService aliasService;
    @Autowired
    private SchemaService schemaService;
    @Autowired
    private CacheableTenantService cacheableTenantService;
    @Autowired
    private TenantOnboardService tenantOnboardService;
    @Autowired
    private OnboardTimelineService onboardTimelineService;
    @Autowired
    protected TenantHandler tenantHandler;
    @Autowired
    private RestTemplateFactory templateFactory;
    @Autowired
    private StoragePolicyService storagePolicyService;
    @Autowired
    RegionMgmtService regionMgmtService;
    @Autowired
    OseInternalClientFacotry oseInternalClientFacotry;

    @Autowired
    private TenantsAggregator tenantsAggregator;

    @Autowired
    private TenantAggregator tenantAggregator;

    @Autowired
    private AssociatedOrgService associatedOrgService;

    // Calls to updateUsage and getRegionTenant go through this injected TenantService bean instead
    // of through this object.
    @Autowired
    TenantService tenantService;

    @Autowired
    private CredentialService credentialService;

    @Autowired
    private AdminClient adminClient;

    @Autowired
    TaskService taskService;

    @Autowired
    VCloudClient vCloudClient;




    // Lists the tenants of one region. For the local region it reads the repository, including
    // tenants of other sites. For any other region it fetches up to appEnv.getTenantListLimit()
    // tenants from that region's endpoint, starting at offset 0, and pages the result here. The
    // region argument must not be null.
    @Override
    public Page<RegionAggregatedTenant> listTenantsByRegion(final String region, final PageOptions options) {
        final TenantsPageOptions tenantsPageOptions = new TenantsPageOptions(options);
        List<Tenant> oneRegionResult;
        Page<Tenant> localPage = null;
        if (region.equals(appEnv.getRegion())) {
            // includeRemote is true, so rows from every site are returned; listLocalTenants adds a
            // site filter only when the options name a site.
            localPage = listLocalTenants(tenantsPageOptions, true);
            oneRegionResult = localPage.getItems();
        } else {
            // Alternating name/value pairs for the remote query. The offset is always 0 and the
            // limit is the configured cap, so the remote call returns one full list and the
            // caller's offset and limit are applied only afterwards.
            Object[] queryParams = {"include-remote-tenant", true, "site-id", getCurrentSiteId(), "offset", 0L, "limit", appEnv.getTenantListLimit(),
                    "order", tenantsPageOptions.getOrder(), "filter", tenantsPageOptions.getFilter()};
            List<List<Tenant>> regionData = regionMgmtService.runOnRegionEndpoint(region,
                    (authContext, regionEndpoint) -> {
                        logger.debug("Start to retrieve tenant info from {}", regionEndpoint);
                        try {
                            List<Tenant> regionTenants = oseInternalClientFacotry.getOseInternalStrictClient(regionEndpoint.getEndpoint(), authContext.sessionToken)
                                    .getTenants(queryParams);
                            logger.debug("Complete to retrieve tenant. Result is {}", regionTenants);
                            return regionTenants;
                        } catch (Exception e) {
                            logger.warn("Failed to retrieve tenant list of region {} with endpoint {}",
                                    regionEndpoint.getRegion(), regionEndpoint.getEndpoint(), e);
                            return Collections.emptyList();
                        }
                    });
            // runOnRegionEndpoint returns one list per endpoint it ran on; only the first is used,
            // and an empty or null result becomes an empty list.
            oneRegionResult = CollectionUtils.isEmpty(regionData) ? Collections.emptyList() : regionData.get(0);
        }
        List<RegionAggregatedTenant> tenants = tenantsAggregator.aggregate(oneRegionResult, new ArrayList<>());
        String localSiteId = getCurrentSiteId();
        tenants = tenants.stream().map(t -> {
            // Tenants with no site id keep whatever isRemote value they already had. Otherwise,
            // for example, with local site "s1" a tenant on "s2" gets isRemote true and one on
            // "s1" gets false.
            if (StringUtils.isNotEmpty(t.getSiteId())) {
                t.setIsRemote(!t.getSiteId().equals(localSiteId));
            }
            return t;
        }).collect(Collectors.toList());
        // The local page is already cut to offset and limit by the repository.
        if (localPage != null) {
            return new PageBuilder<>(tenants).offset(options.getOffset()).limit(options.getLimit()).total(localPage.getTotal()).build();
        }
        // The remote list was fetched in full from offset 0, so here the builder receives the
        // caller's offset and limit over the whole aggregated list.
        return new PageBuilder<>(tenants, options.getOffset(), options.getLimit(), true).build();
    }


    // Lists local-site tenants and passes them through the region aggregator. The retriever given
    // for other regions returns an empty list, so each regional call adds no tenants. Only the
    // name property is sorted here, in memory; the total reported is the repository total of the
    // local query.
    @Override
    public Page<RegionAggregatedTenant> listTenants(final PageOptions options) {
        final TenantsPageOptions tenantsPageOptions = new TenantsPageOptions(options);
        final Page<Tenant> localTenants = listLocalTenants(tenantsPageOptions, false);
        List<RegionAggregatedTenant> tenants = regionMgmtService.aggregateResultsFromRegions(localTenants.getItems(),
                (authContext, regionEndpoint) -> Collections.emptyList(),
                tenantsAggregator);

        // handle sort and pagination at API service side
        Pageable pageable = DataServiceUtils.getPageRequest(StringUtils.isBlank(options.getOrder()) ? DEFAULT_ORDER : options.getOrder(), options.getOffset(), options.getLimit());
        if (pageable.getSort().isSorted()) {
            // Only an order on "name" (any case) is honoured here, for example "name DESC" selects
            // the reversed comparator; orders on other properties leave the aggregator's order in
            // place.
            Optional<Sort.Order> firstOrder = pageable.getSort().stream().filter(s -> s.getProperty().equalsIgnoreCase("name")).findFirst();
            if (firstOrder.isPresent()) {
                Sort.Order order = firstOrder.get();
                Comparator<RegionAggregatedTenant> nameComparator = Comparator.comparing(RegionAggregatedTenant::getName);
                Collections.sort(tenants, order.getDirection().isAscending() ? nameComparator : nameComparator.reversed());
            }
        }
        return new PageBuilder<>(tenants, options.getOffset(), options.getLimit(), localTenants.getTotal()).build();
    }

    // Runs a filtered, paged query over live repository tenants. Only a request for the first page
    // (offset 0) first tries a full sync. includeRemote is a boxed Boolean and is unboxed below,
    // so it must not be null.
    @Override
    public Page<Tenant> listLocalTenants(TenantsPageOptions options, Boolean includeRemote) {
        String filter = options.getFilter();
        if (StringUtils.isNotEmpty(filter)) {
            // Callers may filter on "active", which is rewritten to the repository's "enabled"
            // property. The options object itself is changed, so the caller sees the rewritten
            // filter afterwards.
            filter = filter.replace("active==", "enabled==");
            options.setFilter(filter);
        }

        // The filter and order are checked against the tenant schema before any sync or query
        // runs, so an invalid request fails without side effects.
        schemaService.validate(TENANT, options.getFilter(), options.getOrder());

        // The sync runs only for offset 0 and only when no other listing holds listLocker. A
        // failed sync is logged and the listing goes on with whatever the repository holds.
        if (options.getOffset() == 0 && listLocker.tryLock()) {
            try {
                syncAll(false, false);
            } catch (Exception e) {
                logger.error("Failed to sync all tenants", e);
            } finally {
                listLocker.unlock();
            }
        }

        QuerySpecBuilder builder = new QuerySpecBuilder(FilterUtils.getFilterSpec(options.getFilter()))
                .and(SpecHelper.stillLive());
        // Without includeRemote, a local or empty site id matches rows whose site is null or the
        // current site, and any other site id matches only that site. With includeRemote, a given
        // site id restricts to that site and no site id means all sites.
        if (!includeRemote) {
            builder = builder.andIf(isLocalSite(options.getSiteId()))
                    .then(SpecHelper.or(SpecHelper.matches(SITE_ID, (String) null), SpecHelper.matches(SITE_ID, getCurrentSiteId())))
                    .andIf(!isLocalSite(options.getSiteId()))
                    .then(SpecHelper.matches(SITE_ID, options.getSiteId()));
        } else if (StringUtils.isNotEmpty(options.getSiteId())) {
            builder = builder.and(SpecHelper.matches(SITE_ID, options.getSiteId()));
        }
        final Specification specification = builder.build();

        return getTenantsPage(specification, options);
    }

    // Returns the live tenants that share one storage alias group, or all local-site tenants when
    // groupId is blank. The items are wrapped as RegionAggregatedTenant without contacting other
    // regions.
    @Override
    public Page<RegionAggregatedTenant> listTenantsForSameStorage(final String groupId, final PageOptions options) {
        Page<Tenant> tenantpage;
        if (StringUtils.isBlank(groupId)) {
            final TenantsPageOptions tenantsPageOptions = new TenantsPageOptions(options);
            tenantpage = listLocalTenants(tenantsPageOptions, false);
        } else {
            schemaService.validate("tenant", options.getFilter(), options.getOrder());
            // Ids come from the alias service, and the query keeps only those that also pass the
            // filter and are still live.
            List<String> tenantIds = new ArrayList<>(aliasService.getTenantIdsByAlias(groupId));
            final Specification specification = new QuerySpecBuilder(FilterUtils.getFilterSpec(options.getFilter()))
                    .and(SpecHelper.stillLive())
                    .and(SpecHelper.in(ID, tenantIds))
                    .build();
            tenantpage = getTenantsPage(specification, options);
        }
        return new PageBuilder<>(tenantpage.getItems().stream().map(RegionAggregatedTenant::new).collect(Collectors.toList()))
                .offset(tenantpage.getOffset()).limit(tenantpage.getLimit()).total(tenantpage.getTotal()).build();
    }

    // Builds the set of tenants sharing a storage alias group, optionally including tenants that
    // tenantHandler reports from other sites. Entries are merged in a set, so duplicates collapse
    // by RemoteTenantInfo equality. The list is sorted by its natural order only when remote
    // entries were added.
    @Override
    public Page<RemoteTenantInfo> listSharedTenants(final String groupId, boolean addRemote, final PageOptions options) {
        schemaService.validate(TENANT, options.getFilter(), options.getOrder());

        Set<RemoteTenantInfo> sharedTenants = getLocalTenants(groupId, options);
        if (!addRemote) {
            return buildPage(new ArrayList<>(sharedTenants), options);
        }
        Set<RemoteTenantInfo> remoteTenantInfos = tenantHandler.getRemoteTenants(getToken(), groupId);
        if (CollectionUtils.isEmpty(remoteTenantInfos)) {
            return buildPage(new ArrayList<>(sharedTenants), options);
        }
        sharedTenants.addAll(remoteTenantInfos);
        List<RemoteTenantInfo> sharedTenantList = new ArrayList<>(sharedTenants);
        Collections.sort(sharedTenantList);
        return buildPage(sharedTenantList, options);
    }

    // Loads every live tenant that matches the filter (no paging), indexes them by id and keeps
    // the ones whose id belongs to the alias group. Ids in the group with no live row are skipped;
    // Collectors.toMap throws if two rows share an id.
    private Set<RemoteTenantInfo> getLocalTenants(final String groupId, PageOptions pageOptions) {
        final Set<String> localTenantIds = aliasService.getTenantIdsByAlias(groupId);
        Set<RemoteTenantInfo> sharedTenants = new HashSet<>();
        if (CollectionUtils.isEmpty(localTenantIds)) {
            return sharedTenants;
        }
        final Specification specification = new QuerySpecBuilder(FilterUtils.getFilterSpec(pageOptions.getFilter()))
                .and(SpecHelper.stillLive())
                .build();
        List<TenantInfo> tenantInfos = tenantInfoRepository.findAll(specification);
        final Map<String, TenantInfo> repoTenants = tenantInfos.stream().collect(Collectors.toMap(TenantInfo::getId, t -> t));

        localTenantIds.forEach(t -> {
            final TenantInfo tenant = repoTenants.get(t);
            if (tenant == null) {
                return;
            }
            // isRemote is true when the row's site is not the current one; a row with a local or
            // blank site counts as local.
            sharedTenants.add(RemoteTenantInfo.fromIdAndNameAndRemote(t, tenant.getName(),
                    !isLocalSite(tenant.getSiteId())));
        });
        return sharedTenants;
    }

    // The total is the full list size, and the caller's offset and limit are passed to the builder
    // to select the page.
    private Page<RemoteTenantInfo> buildPage(List<RemoteTenantInfo> sharedTenants, PageOptions pageOptions) {
        return new PageBuilder<>(sharedTenants, pageOptions.getOffset(), pageOptions.getLimit(), true).total((long) sharedTenants.size()).build();
    }

    // Runs the repository page query with DEFAULT_ORDER when none is given. Platform info is
    // fetched once per page and reused for every tenant's addAdditionalInfo call, and the total
    // comes from the repository count.
    private Page<Tenant> getTenantsPage(Specification specification, PageOptions options) {
        Pageable pageable = DataServiceUtils.getPageRequest(StringUtils.isBlank(options.getOrder()) ? DEFAULT_ORDER : options.getOrder(), options.getOffset(), options.getLimit());
        final org.springframework.data.domain.Page<TenantInfo> tenants = tenantInfoRepository.findAll(specification, pageable);

        final PlatformInfo platformInfo = platformService.getPlatformInfo(null);

        return new PageBuilder<>(tenants.stream()
                .map(TenantConverter::fromPO)
                .map(tenant -> addAdditionalInfo(tenant, platformInfo, false))
                .collect(Collectors.toList()))
                .offset(options.getOffset())
                .limit(options.getLimit())
                .total(tenants.getTotalElements())
                .build();
    }

    // Reads the local tenant with the given sync option, then lets the region aggregator combine
    // it with the same tenant's data from other regions, fetched by TenantRetriever. The first
    // aggregated entry is returned.
    @Override
    public RegionTenant getRegionTenant(String selfRegionEndpoint, final String tenantId, final TenantService.TenantSyncOption option, boolean includeOnboardTimeline) {
        Tenant tenant = getTenant(tenantId, option, includeOnboardTimeline);
        return regionMgmtService.aggregateResultsFromRegions(Collections.singletonList(tenant),
                new TenantRetriever(oseInternalClientFacotry, tenantId, associatedOrgService),
                tenantAggregator).get(0);
    }

    // NEVER skips Cloud Director and reads the live repository row. ON_NEED returns a live
    // repository row at once, setting only the solution-org flag, and falls through to Cloud
    // Director when none exists. ALWAYS, or an ON_NEED miss, fetches the organization from Cloud
    // Director and inserts a disabled row when none exists. The result is always built from the
    // repository row and decorated by addAdditionalInfo, except on the ON_NEED early return.
    @Override
    public Tenant getTenant(final String tenantId, final TenantService.TenantSyncOption option, boolean includeOnboardTimeline) {
        TenantInfo tenantInfo = null;
        Tenant tenant = new Tenant(tenantId, Tenant.TenantSource.VCD);

        if (TenantService.TenantSyncOption.NEVER != option) {
            if (TenantService.TenantSyncOption.ON_NEED == option) {
                // This early return skips addAdditionalInfo, so the tenant carries no platforms
                // map, region default or auto-onboard config beyond what the row holds.
                Optional<TenantInfo> repoTenant = tenantInfoRepository.findOneByIdAndDeletedFalse(tenant.getId());
                if (repoTenant.isPresent()) {
                    tenant = TenantConverter.fromPO(repoTenant.get());
                    tenant.setSolutionOrg(tenant.getId().equals(vCloudAdminClient.getSolutionOrgId()));
                    return tenant;
                }
            }

            EndpointService endpointService = getEndpointService();
            tenant = endpointService.getTenantById(getToken(), tenantId);
            if (tenant == null) {
                throw new NotFoundException(TENANT_NOT_FOUND, tenantId);
            }
            tenant.setSiteId(getCurrentSiteId());
            tenant.setRegion(appEnv.getRegion());
            // existsById also finds rows marked deleted; such a row is not re-added, and the
            // findOneByIdAndDeletedFalse lookup below then throws TENANT_NOT_FOUND.
            if (!tenantInfoRepository.existsById(tenant.getId())) {
                logger.debug("Add new repository tenant {} | {}", tenant.getName(), tenantId);
                tenantInfo = addTenantToRepository(tenant);
            }
        }
        // tenantInfo stays null for NEVER, for an ON_NEED miss on an existing row, and for ALWAYS
        // when the row already existed; in each case the live row is read here.
        if (tenantInfo == null) {
            tenantInfo = tenantInfoRepository.findOneByIdAndDeletedFalse(tenant.getId())
                    .orElseThrow(() -> new NotFoundException(TENANT_NOT_FOUND, tenantId));
        }
        return addAdditionalInfo(TenantConverter.fromPO(tenantInfo), platformService.getPlatformInfo(null), includeOnboardTimeline);
    }

    @Override
    public String getTenantStorageId(final String tenantId) {
        return platformService.getStorageTenantId(Tenant.fromId(tenantId));
    }

    /**
     * This method provides extra service for remote function. It will never execute aggregation to other regions.
     * It will try to retrieve the tenant from the repository directly.
     * If the tenant does not exist locally, the tenant will be created with the id and initialized attributes and return as the result.
     * <p>
     * Please be careful to use this service.
     */
    @Override
    public Tenant getTenantForRemote(final String tenantId) {
        // When no live row exists, the tenant is built only in memory, disabled; this method
        // writes nothing to the repository.
        Tenant tenant = tenantInfoRepository.findOneByIdAndDeletedFalse(tenantId).map(TenantConverter::fromPO)
                        .orElseGet(() -> new Tenant(tenantId, Tenant.TenantSource.VCD).withEnabled(false));
        return addAdditionalInfo(tenant, platformService.getPlatformInfo(null), false);
    }

    // A provider admin gets the tenant carried by the session user. Any other user gets the
    // repository row of their own tenant, and a missing row is reported as forbidden rather than
    // not found.
    @Override
    public Tenant getCurrentTenant() {
        if (TenantUser.Role.PROVIDER_ADMIN == getCurrentUserRole()) {
            return super.getCurrentUser().getTenant();
        }
        String tenantId = super.getCurrentTenantId();
        try {
            final TenantInfo t = tenantHandler.getByIdOrThrow(tenantId);
            return TenantConverter.fromPO(t);
        } catch (NotFoundException e) {
            throw new ForbiddenException("FORBIDDEN_TO_GET_TENANT", tenantId);
        }
    }

    // Disables a tenant on the repository side, updates its alias metadata, and removes its
    // read-only grant on the region's defined entity. The request body must carry a site id. The
    // storage tenant itself is not touched here.
    @Override
    @Transactional
    public Tenant disableTenant(final String tenantId, Tenant tenant) {
        if (StringUtils.isBlank(tenant.getSiteId())) {
            throw new BadRequestException(ErrorCategory.INVALID_REQUEST, "ERROR_MISSING_SITE_ID_FOR_TENANT_ONBOARD");
        }
        final TenantInfo tenantInfo = tenantHandler.getByIdOrThrow(tenantId);
        // Set before disableOssTenant, so the same repository save persists both this flag and
        // enabled=false.
        tenantInfo.setAutoOnboardForbidden(true);

        logger.debug("Disabling tenant {} | {}", tenantInfo.getName(), tenantId);
        disableOssTenant(tenantInfo);

        // On AMAZON the alias metadata is posted again with a trailing true. On other platforms
        // the alias metadata is deleted only for a local-site tenant, so a remote-site tenant's
        // metadata is left as it is.
        if (PlatformType.AMAZON == ContextHolder.getPlatformType()) {
            String platformName = PlatformType.AMAZON.name();
            String aliasId = aliasService.getTenantAliasId(tenantId);
            postMetadataToUpdateTenant(platformName, tenant.getSiteId(), tenantId, aliasId, true);
        } else if (isLocalSite(tenant.getSiteId())) {
            vCloudAdminClient.deleteAliasMetadata(tenantId);
        }

        // Failures while removing grants are only logged, but an error while resolving the entity
        // id happens before that method's try block and so propagates out of this call.
        removeAccessControlForTenant(tenantInfo);

        return TenantConverter.fromPO(tenantInfo);
    }

    // Enables a local tenant with no alias request, using the current site id so the remote-site
    // association checks are skipped.
    public Tenant enableTenant(final String id) {
        return enableTenantWithAlias(id, Tenant.fromId(id).withSiteId(getCurrentSiteId()));
    }

    // Enables a tenant end to end under locker: it validates remote-site associations, checks the
    // storage account, creates or updates the storage tenant, grants read-only access, maps the
    // alias, applies a storage policy on CLOUDIAN, refreshes usage, and finally saves the row
    // enabled. An exception at any step leaves the row not saved as enabled by this call.
    @Override
    public Tenant enableTenantWithAlias(final String tenantId, final Tenant tenantForAlias) {
        if (tenantForAlias != null && StringUtils.isBlank(tenantForAlias.getSiteId())) {
            throw new BadRequestException(ErrorCategory.INVALID_REQUEST, "ERROR_MISSING_SITE_ID_FOR_TENANT_ONBOARD");
        }

        Tenant tenant;
        synchronized (locker) {
            // Evicts any cached copy of this tenant before its state is read and changed.
            OssCaches.getInstance().removeTenantById(tenantId);

            TenantInfo tenantInfo = tenantHandler.getAndValidateTenantInfo(tenantId, false);

            // An onboard from another site must name an associated org id, and that id must match
            // one of this tenant's associated orgs whose site is not local; otherwise the request
            // fails before any storage change.
            if (!isLocalSite(tenantForAlias.getSiteId())) {
                if (StringUtils.isBlank(tenantForAlias.getAssociatedOrgId())) {
                    throw new VossException(ErrorCategory.MISSING_ASSOCIATION_FOR_REMOTE_TENANT_ONBOARD, tenantId);
                }
                final List<AssociatedOrg> associatedOrgs = associatedOrgService.getAssociatedOrgs(tenantInfo.getId());
                if (associatedOrgs.stream().noneMatch(associatedOrg -> StringUtils.equals(associatedOrg.getOrgId(),
                        tenantForAlias.getAssociatedOrgId()) && !isLocalSite(associatedOrg.getSiteId()))) {
                    throw new VossException(ErrorCategory.INVALID_ASSOCIATION_FOR_REMOTE_TENANT_ONBOARD,
                            tenantForAlias.getAssociatedOrgId(), tenantId, associatedOrgs);
                }
            }

            platformService.validateAccountReady(tenantId);
            if (logger.isDebugEnabled()) {
                logger.debug("Enabling tenant {} | {}", tenantInfo.getName(), tenantInfo.getId());
            }
            //enable tenant
            Tenant t = Tenant.fromIdAndName(tenantId, tenantInfo.getName());
            platformService.createOrUpdateTenant(t, true);

            // Throws on failure, so an enable cannot complete without the grant when an entity id
            // is found; no grant is made when resolveEntityIdToGrantAccess returns null.
            grantAccessControlForTenant(tenantInfo);

            String aliasId;

            // AMAZON always goes through updateAliasForTenant, which reuses the stored alias
            // there. Other platforms do so only when the request carries a platforms map, and
            // otherwise post metadata that points at the current or default alias.
            if (ContextHolder.getPlatformType() == PlatformType.AMAZON || hasAliasToAssign(tenantForAlias)) {
            	tenantForAlias.setId(tenantId);
                //create alias if necessary
                aliasId = updateAliasForTenant(tenantForAlias);
                checkExistingStorageTenantID(tenantId, tenantForAlias);
                // Replaces the row read earlier with a fresh copy from tenantHandler before the
                // storage-policy and region changes below are applied to it.
                tenantInfo = tenantHandler.getByIdOrThrow(tenantForAlias.getId());
                logger.debug("Mapping tenant alias to {}", aliasId);
            } else { // post default metadata
                aliasId = aliasService.getTenantAliasId(tenantId);
                checkExistingStorageTenantID(tenantId, tenantForAlias);
                String platformName = ContextHolder.getPlatformName();

                postMetadataToUpdateTenant(ContextHolder.getPlatformName(), tenantForAlias.getSiteId(), tenantId, aliasId);
                logger.debug("Mapping tenant to default mapping. Post metadata for tenant {} with value {}/{}.",
                        tenantId, platformName, aliasId);
            }

            if (PlatformType.CLOUDIAN == ContextHolder.getPlatformType()) {
                tenantInfo.setStoragePolicyLocked(tenantForAlias.isStoragePolicyLocked());
                StoragePolicy sp = storagePolicyService.getStoragePolicy(tenantForAlias.getStoragePolicy(), false);
                if (sp != null) {
                    logger.debug("tenant {} will use storage policy {}", tenantId, tenantForAlias.getStoragePolicy());
                    tenantInfo.setStoragePolicy(tenantForAlias.getStoragePolicy());
                    // A policy with an empty visible-tenants list is available to every tenant
                    // (see getTenantAvailableStoragePolicies), so the tenant is appended only when
                    // the list already restricts visibility; appending to an empty list would
                    // narrow it to this tenant.
                    if (CollectionUtils.isNotEmpty(sp.getVisibleTenants())) {
                        sp.getVisibleTenants().add(new VisibleTenants(tenantId, tenantInfo.getName(), aliasId));
                        storagePolicyService.updateStoragePolicy(sp);
                    }
                } else {
                    logger.debug("tenant {} will use default policy on region {}", tenantId, tenantForAlias.getRegion());
                }
            }

            tenantService.updateUsage(tenantId);
            tenantInfo.setRegion(tenantForAlias.getRegion());
            // updateTenantInfo clears purge and delete state and saves the row enabled with the
            // current user as modifier, so getCurrentUser must not be null here.
            updateTenantInfo(tenantInfo, true);
            tenant = addAdditionalInfo(TenantConverter.fromPO(tenantInfo), platformService.getPlatformInfo(null), false);
        }

        return tenant;
    }

    // True only when the request lists at least one platform entry to map.
    private boolean hasAliasToAssign(Tenant tenant) {
        return tenant != null && MapUtils.isNotEmpty(tenant.getPlatforms());
    }

    // Returns the storage tenant id the org maps to after the update. A blank alias removes any
    // mapping and falls back to the org id. An alias equal to the org id ignoring case reverts to
    // the default mapping; for example, id "abc" with alias "ABC" reverts and returns "abc". Any
    // other alias is stored for the current platform and site.
    protected String updateAliasForTenant(@NotNull Tenant tenant) {
        String alias = getAliasByTenant(tenant);

        if(Strings.isNullOrEmpty(alias)) {
            // delete alias if exists
            aliasService.deleteAliasMapping(tenant.getId());
            return tenant.getId();
        }

        if (alias.equalsIgnoreCase(tenant.getId())) {
            aliasService.revertTenantAlias(tenant.getSiteId(), tenant.getId());
            return tenant.getId();
        }

        TenantAlias tenantAlias = new TenantAlias();
        tenantAlias.setOrgId(tenant.getId());
        tenantAlias.setStorageTenantId(ContextHolder.getPlatformName(), alias);
        tenantAlias.withSiteId(tenant.getSiteId());
        aliasService.addOrUpdateTenantAlias(tenantAlias);
        return alias;
    }

    // On AMAZON the alias comes from the stored mapping rather than from the request; elsewhere it
    // comes from the request's platforms entry for the current platform name, or null when there
    // is none.
    protected String getAliasByTenant(Tenant tenant) {
        if (PlatformType.AMAZON == ContextHolder.getPlatformType()) {
            return aliasService.getTenantAliasId(tenant.getId());
        }
        TenantPlatformInfo tenantPlatformInfo = MapUtils.isEmpty(tenant.getPlatforms()) ? null
                : tenant.getPlatforms().get(ContextHolder.getPlatformName());
        return tenantPlatformInfo == null ? null : tenantPlatformInfo.getStorageTenantId();
    }

    // First step of the purge lifecycle: only a disabled tenant may be marked REQUESTED, and the
    // row is saved disabled with the given delete mode.
    @Override
    public Tenant requestPurge(final String tenantId, final Tenant.DeleteRequest deleteRequest) {
        final TenantInfo tenantInfo = tenantHandler.getByIdOrThrow(tenantId);
        if (tenantInfo.isEnabled()) {
            throw new ForbiddenException("CANNOT_PURGE_ENABLED_TENANT", tenantId);
        }
        logger.debug("Requesting purging tenant {} | {}", tenantInfo.getName(), tenantId);
        tenantInfo.setPurgeState(Tenant.PurgeState.REQUESTED);
        tenantInfo.setDeleteRequest(deleteRequest);
        saveToRepository(SYSTEM, tenantInfo, false);

        return TenantConverter.fromPO(tenantInfo);
    }

    @Override
    public void cancelPurge(final String tenantId) {
        final TenantInfo tenantInfo = tenantHandler.getByIdOrThrow(tenantId);
        if (tenantInfo.isEnabled()) {
            throw new ForbiddenException("CANNOT_CANCEL_PURGE_ENABLED_TENANT", tenantId);
        }
        if (Tenant.PurgeState.ONGOING == tenantInfo.getPurgeState()) {
            throw new BadRequestException(ErrorCategory.STATE_CONFLICT, "ERROR_CANNOT_CANCEL_PURGING_TENANT", tenantId);
        } else if (tenantInfo.getPurgeState() == null || Tenant.PurgeState.FINISHED == tenantInfo.getPurgeState()) {
            throw new BadRequestException(ErrorCategory.STATE_CONFLICT, "ERROR_TENANT_PURGE_NOT_REQUESTED", tenantId);
        }
        tenantInfo.setPurgeState(Tenant.PurgeState.NONE);
        tenantInfo.setDeleteRequest(Tenant.DeleteRequest.NONE);
        saveToRepository(SYSTEM, tenantInfo, false);
    }

    @Override
    public void requestDelete(final String tenantId, final boolean forceDelete) {
        // forceDelete selects HARD, otherwise SOFT; the tenant must already be disabled, as
        // requestPurge enforces.
        this.requestPurge(tenantId, forceDelete ? Tenant.DeleteRequest.HARD : Tenant.DeleteRequest.SOFT);
    }

    // Deletes the storage tenant if the platform has one, then marks the repository row deleted
    // and disabled; the row itself stays. With forceDelete a storage failure is only logged and
    // the row is still marked deleted. Without it the error message is saved on the row and the
    // exception propagates, so the row is not marked deleted.
    @Override
    public void delete(final String tenantId, boolean forceDelete) {
        final TenantInfo tenantInfo = tenantHandler.getByIdOrThrow(tenantId);
        logger.debug("Removing tenant {} | {}", tenantInfo.getName(), tenantId);
        Tenant tenantToDelete = Tenant.fromId(tenantId);
        if (platformService.hasTenant(tenantToDelete)) {
            if (forceDelete) {
                try {
                    platformService.deleteTenant(tenantToDelete);
                } catch (Exception e) {
                    logger.error(String.format("Failed to delete storage tenant: %s (%s)", tenantInfo.getName(), tenantId), e);
                }
            } else {
                try {
                    platformService.deleteTenant(tenantToDelete);
                } catch (Exception e) {
                    tenantInfo.setErrorMessage(e.getMessage());
                    saveToRepository(SYSTEM, tenantInfo, false);
                    throw e;
                }
            }
        }
        saveToRepository(SYSTEM, tenantInfo, false, true);
    }

    // Removes every storage user of a disabled tenant whose purge is REQUESTED, along with their
    // user mappings and repository objects and buckets. ONGOING is saved before any work, so
    // cancelPurge refuses during cleanup. The finally block always ends at FINISHED, even when
    // listing users throws.
    @Override
    public void emptyTenant(final String tenantId) {
        final TenantInfo tenantInfo = tenantHandler.getByIdOrThrow(tenantId);
        if (tenantInfo.isEnabled()) {
            throw new ForbiddenException("TENANT_NOT_DISABLED_FOR_CLEANUP", tenantId);
        }
        if (Tenant.PurgeState.REQUESTED != tenantInfo.getPurgeState()) {
            throw new ForbiddenException("TENANT_PURGE_NOT_REQUESTED", tenantId);
        }
        logger.debug("Cleaning up tenant {} | {}", tenantInfo.getName(), tenantId);
        tenantInfo.setPurgeState(Tenant.PurgeState.ONGOING);
        saveToRepository(SYSTEM, tenantInfo, false);
        Set<String> failed = new HashSet();
        try {
            Tenant tenant = Tenant.fromId(tenantId);
            List<StorageUser> users = platformService.listUsers(tenant, false);
            // Re-lists after each pass and drops users that already failed, so the loop ends once
            // every remaining user has failed. For example, with three users where one deletion
            // fails, the next listing returns only that user, it is filtered out, and the loop
            // stops with one failed id recorded.
            while (users != null && !users.isEmpty()) {
                // Mappings are keyed by the VCD user id, found here by the storage user's canonical id.
                List<String> usersToRemove = users.stream()
                        .map(u -> userExchangeService().getMappingByTenantIdAndPlatformCanonicalId(tenantId, u.getCanonicalUserId()))
                        .filter(Objects::nonNull).map(UserMapping::getUserId).collect(Collectors.toList());
                userExchangeService().removeUserMappings(usersToRemove);
                users.forEach(u -> {
                    try {
                        platformService.deleteUser(TenantUser.fromTenantAndName(tenant, u.getUserId()), true);
                    } catch (Exception e) {
                        logger.error("Failed to remove storage user " + u.getUserId() + " from tenant " + tenantId, e);
                        // A failed user is still passed to the object and bucket cleanup below,
                        // since both steps run for every user.
                        failed.add(u.getUserId());
                    }

                    try {
                        // Objects and buckets are keyed by the platform tenant id (the alias), not
                        // the org id, and by the platform user id, not the owner's VCD user id.
                        String platformTenantId = aliasService.getTenantAliasId(tenantId);
                        objectInfoRepository.deleteByTenantIdAndStorageUserId(platformTenantId, u.getPlatformUserId());
                        bucketInfoRepository.deleteByTenantIdAndStorageUserId(platformTenantId, u.getPlatformUserId());
                    } catch (Exception e) {
                        logger.error("Failed to remove repository objects and buckets for user " + u.getUserId() + " from tenant " + tenantId, e);
                        failed.add(u.getUserId());
                    }
                });
                users = platformService.listUsers(tenant, false).stream().filter(u -> !failed.contains(u.getUserId())).collect(Collectors.toList());
            }
        } finally {
            if (!failed.isEmpty()) {
                // The saved error message lists every user id that failed in either step.
                tenantInfo.setErrorMessage(MessageBundle.INSTANCE.get("FAILED_TO_CLEANUP_USERS", Arrays.toString(failed.toArray())));
            }
            tenantInfo.setPurgeState(Tenant.PurgeState.FINISHED);
            saveToRepository(SYSTEM, tenantInfo, false);
        }
    }

    // Reconciles the repository with Cloud Director and the storage platform under locker. It
    // loads all three sides in full and keys them by id (storage tenants by group id); toMap
    // throws on a duplicate key, which aborts the whole sync. It then updates or adds each
    // organization and marks local rows absent from Cloud Director as deleted.
    @Override
    public void syncAll(boolean updateMetadataOnVcd, boolean init) {
        synchronized (locker) {
            logger.debug("Start syncing tenants ...");
            AuthContext session = vCloudAdminClient.getAdminSession();
            // Requests a single page of up to Integer.MAX_VALUE tenants, so one call is expected
            // to return every organization visible to the admin session.
            Map<String, Tenant> vcdTenants = getEndpointService().listTenants(session, new PageOptions(0L, (long) Integer.MAX_VALUE)).getItems().stream()
                    .collect(Collectors.toMap(Tenant::getId, t -> t));
            logger.debug("Found {} vcd tenants", vcdTenants.size());
            Map<String, TenantInfo> repoTenants = tenantInfoRepository.findAll().stream().collect(Collectors.toMap(TenantInfo::getId, t -> t));
            logger.debug("Found {} repository tenants", repoTenants.size());
            Map<String, StorageTenant> storageTenants = platformService.listStorageTenants().stream().collect(Collectors.toMap(StorageTenant::getGroupId, t -> t));
            logger.debug("Found {} storage tenants", storageTenants.size());
            syncOrAddTenants(vcdTenants, repoTenants, storageTenants, updateMetadataOnVcd, init);
            cleanRepoTenants(vcdTenants, repoTenants);
            logger.debug("End syncing tenants...");
        }
    }

    // Collects every tenant id mapped by any storage tenant, then updates existing rows or adds
    // new ones. Each organization is handled in its own try block, so one failure is logged and
    // does not stop the others.
    private void syncOrAddTenants(Map<String, Tenant> vcdTenants,
                                  Map<String, TenantInfo> repoTenants,
                                  Map<String, StorageTenant> storageTenants, boolean updateMetadataOnVcd, boolean init) {
        Set<String> mappedTenantIds = new HashSet<>();
        storageTenants.forEach((k, v) -> mappedTenantIds.addAll(v.getMappedTenantIds()));

        vcdTenants.forEach((id, t) -> {
            if (repoTenants.containsKey(id)) {
                try {
                    trySyncStatus(repoTenants, mappedTenantIds, id, t, updateMetadataOnVcd, init);
                } catch (Exception e) {
                    logger.error(String.format("Failed to sync tenant: %s | %s", t.getName(), id), e);
                }
            } else {
                try {
                    // Metadata is posted for a new tenant only during an initial sync that also
                    // asks for Cloud Director metadata updates.
                    tryAdd(storageTenants, mappedTenantIds, id, t, init && updateMetadataOnVcd);
                } catch (Exception e) {
                    logger.error(String.format("Failed to add tenant: %s | %s", t.getName(), id), e);
                }
            }
        });
    }

    // Rows whose organization is missing from Cloud Director are marked deleted and disabled, but
    // only for the local site and only when not already deleted; rows of other sites are left
    // alone because this site's Cloud Director does not list them.
    private void cleanRepoTenants(Map<String, Tenant> vcdTenants, Map<String, TenantInfo> repoTenants) {
        repoTenants.forEach((id, t) -> {
            if (!vcdTenants.containsKey(id) && isLocalSite(t.getSiteId()) && !t.isDeleted()) {
                try {
                    logger.info("Marking tenant {} | {} as deleted because it is not found at Cloud Director side..", t.getName(), id);
                    saveToRepository(SYSTEM, t, false, true);
                } catch (Exception e) {
                    logger.error(String.format("Failed to delete tenant: %s | %s", t.getName(), id), e);
                }
            }
        });
    }

    // Copies bucket and object counts from the platform onto the row. Only RestClientException is
    // caught and logged; any other failure propagates to the caller, which inside
    // enableTenantWithAlias aborts the enable.
    @Override
    public void updateUsage(final String tenantId) {
        try {
            final CommonUsage usage = this.platformService.getTenantUsage(Tenant.fromId(tenantId));
            TenantInfo tenantInfo = tenantInfoRepository.getById(tenantId);
            tenantInfo.setBucketCount(usage.getBucketCount());
            tenantInfo.setObjectCount(usage.getObjectCount());
            tenantInfoRepository.save(tenantInfo);
        } catch (RestClientException e) {
            logger.warn("fail to get tenant usage to update tenant info", e);
        }
    }

    // Decorates the given tenant in place and returns it. It adds a single-entry platforms map
    // keyed by the platform name, a platform summary, the solution-org flag, region and site
    // defaults, and the auto-onboard config. The mapping counts as default when the alias is null
    // or equals the tenant id. When an AMAZON onboarding timeline reports first-time readiness,
    // the returned tenant is marked enabled in memory.
    protected Tenant addAdditionalInfo(final Tenant tenant, final PlatformInfo platformInfo, boolean includeOnboardTimeline) {
        Map<String, TenantPlatformInfo> platformInfoMap = new HashMap<>();
        AtomicBoolean isFirstTimeToReady = new AtomicBoolean(false);
        String tenantId = tenant.getId();
        String aliasId = aliasService.getTenantAliasId(tenantId);
        TenantPlatformInfo tenantPlatformInfo = new TenantPlatformInfo();
        tenantPlatformInfo.setActive(true);
        tenantPlatformInfo.setRegions(platformInfo.getRegions());
        tenantPlatformInfo.setStorageClasses(platformInfo.getStorageClasses());
        tenantPlatformInfo.setStorageTenantId(aliasId);
        tenantPlatformInfo.setDefaultMapping(aliasId == null || aliasId.equals(tenantId));
        tenantPlatformInfo.setLogoUri(platformInfo.getLogoUri());
        tenantPlatformInfo.withName(platformInfo.getName());
        tenantPlatformInfo.withVersion(platformInfo.getVersion());

        // Through enableTenantByTimeline this can enable the tenant. That enable calls
        // addAdditionalInfo again with includeOnboardTimeline false, so it does not recurse
        // further.
        isFirstTimeToReady.set(validateAndAddTimeline(tenantPlatformInfo, includeOnboardTimeline, tenant, aliasId));

        platformInfoMap.put(platformInfo.getName(), tenantPlatformInfo);

        if (isFirstTimeToReady.get()) {
            tenant.setEnabled(true);
        }

        tenant.setPlatforms(platformInfoMap);
        tenant.withPlatform(new Tenant.Platform().withName(platformInfo.getName()).withLogUri(platformInfo.getLogoUri()));
        tenant.setSolutionOrg(tenant.getId().equals(vCloudAdminClient.getSolutionOrgId()));
        // Region falls back to this instance's region and site to the Cloud Director site id only
        // when blank; regionSiteId is always the current site.
        if (StringUtils.isBlank(tenant.getRegion())) {
            tenant.setRegion(appEnv.getRegion());
        }
        if (StringUtils.isBlank(tenant.getSiteId())) {
            tenant.setSiteId(getVcdSiteId());
        }
        tenant.withRegionSiteId(getCurrentSiteId());
        tenant.setAutoOnboardConfig(getOrInitAutoOnboardConfig(tenant.getRegion()));
        return tenant;
    }

    // Runs only for AMAZON, when a timeline is requested, and for a provider admin; otherwise it
    // returns false and no timeline is attached. A failing account sync is turned into an ABNORMAL
    // timeline carrying the error message instead of an exception.
    private boolean validateAndAddTimeline(TenantPlatformInfo platformInfo, boolean includeOnboardTimeline,
                                           Tenant tenant, String aliasId) {
        if (PlatformType.AMAZON == ContextHolder.getPlatformType() && includeOnboardTimeline
                && TenantUser.Role.PROVIDER_ADMIN == getCurrentUser().getRole()) {
            String tenantId = tenant.getId();
            TenantOnboardTimeline timeline;
            try {
                timeline = tenantOnboardService.syncAccountState(tenantId);
            } catch (Exception e) {
                platformInfo.setTimeline(mockTimelineWithAbnormal(tenant, aliasId, e.getMessage()));
                return false;
            }
            platformInfo.setTimeline(enableTenantByTimeline(timeline));
            return timeline.isFirstTimeToReady();
        }
        return false;
    }

    private TenantOnboardTimeline mockTimelineWithAbnormal(Tenant tenant, String aliasId, String healthMessage) {
        TenantOnboardTimeline timeline = new TenantOnboardTimeline(tenant.getId(), aliasId);
        timeline.setAccountHealth(TenantOnboardTimeline.AccountHealth.ABNORMAL);
        timeline.setHealthMessage(healthMessage);
        timeline.setTenantEnabled(tenant.isEnabled());
        return timeline;
    }

    // Acts only on a timeline that is ready for the first time. It enables the tenant and converts
    // the timeline to its enabled form; if enabling fails, the timeline is marked ABNORMAL with
    // the error message and returned rather than thrown.
    @Override
    public TenantOnboardTimeline enableTenantByTimeline(TenantOnboardTimeline timeline) {
        if (!timeline.isFirstTimeToReady()) {
            return timeline;
        }
        final String tenantId = timeline.getTenantId();
        try {
            this.enableTenant(tenantId);
            timeline = tenantOnboardService.transferTimelineToEnabled(timeline);
        } catch (Exception e) {
            logger.warn("Failed to enable tenant {}. ", tenantId, e);
            timeline.setAccountHealth(TenantOnboardTimeline.AccountHealth.ABNORMAL);
            timeline.setHealthMessage(e.getMessage());
        }
        return timeline;
    }

    // Downgrades a repository row that is enabled while its organization is inactive in Cloud
    // Director, or while no storage tenant maps it, by saving it disabled. On an initial sync it
    // also refreshes metadata, and it revives a row marked deleted whose organization is still
    // active.
    private void trySyncStatus(Map<String, TenantInfo> repoTenants,
                               Set<String> mappedTenantIds, String id, Tenant t, boolean updateMeta, boolean init) {
        TenantInfo repoTenant = repoTenants.get(id);
        boolean enabled = repoTenant.isEnabled();
        if (enabled) {
            if (mappedTenantIds.contains(id)) {
                if (!t.isEnabled()) { // tenant.status is NOT active, target.status is ACTIVE
                    logger.warn("Disabling tenant {} | {} because it is inactive on Cloud Director side..", t.getName(), id);
                    saveToRepository(SYSTEM, repoTenant, false);
                }
            } else { // tenant.status is ACTIVE, target.status is NOT active
                logger.warn("The repository tenant {} | {} is unexpected to be in enabled status.", t.getName(), id);
                saveToRepository(SYSTEM, repoTenant, false);
            }
        }
        // Uses the enabled value read before any downgrade above, so a tenant disabled in this
        // same pass still gets enabled-style metadata; on AMAZON metadata is handled for disabled
        // tenants too.
        if (init && updateMeta && (enabled || (ContextHolder.getPlatformType() == PlatformType.AMAZON))) {
            handleMetadataOfTenant(repoTenant.getId(), enabled);
        }

        if (init && t.isEnabled() && repoTenant.isDeleted()) { //source is not deleted, target is deleted
            logger.warn("The repository tenant {} | {} is unexpected to be in deleted status.", t.getName(), id);
            // Saving with the default flags clears deleted, but also leaves the row disabled.
            saveToRepository(SYSTEM, repoTenant, false);
        }
    }

    // Posts alias metadata for a tenant to Cloud Director unless it is already current. A disabled
    // tenant without its own alias is skipped. A disabled tenant with an alias is marked by
    // prefixing the platform name with "#", for example "AMAZON" becomes "#AMAZON".
    private void handleMetadataOfTenant(String tenantId, boolean enabled) {
        String platform = ContextHolder.getPlatformName();
        String storageTenantId = aliasService.getTenantAliasId(tenantId);
        if (!enabled) {
            if (StringUtils.isBlank(storageTenantId) || tenantId.equals(storageTenantId)) {
                logger.debug("The tenant {} is not onboard on platform AMAZON. Skip for posting metadata.", tenantId);
                return;
            }
            platform = "#" + platform;
            logger.debug("The tenant {} is disabled on platform AMAZON. Mark it with metadata if not.", tenantId);
        }

        MetadataValue metadata = vCloudAdminClient.getAliasMetadata(tenantId);
        // An error value with code ERROR_MULTISITE_TENANT_DISABLED counts as already current; any
        // other error value means the metadata is missing and it is posted.
        if (metadata instanceof ErrorMetadataValue) {
            if (((ErrorMetadataValue) metadata).getException().getCode().equals("ERROR_MULTISITE_TENANT_DISABLED")) {
                logger.debug("The tenant {} metadata is already up to date for disabled status on platform {}. Skip for posting again.", tenantId, platform);
                return;
            }
            logger.debug("The tenant {} metadata is missed for platform {}. Post it for updating.", tenantId, platform);
        } else if ((platform.equalsIgnoreCase(metadata.getAliasedPlatform()) && metadata.getAlias().equals(storageTenantId))) {
            logger.debug("The tenant {} metadata is already up to date for {}|{}. Skip for posting again.", tenantId, platform, storageTenantId);
            return;
        }
        postMetadataToUpdateTenant(platform, getCurrentSiteId(), tenantId, storageTenantId);
    }

    // Inserts a repository row for an organization not yet stored. It is enabled only when the
    // organization is active, some storage tenant maps it, and the first such storage tenant's
    // active value parses as "true"; a missing value parses to false.
    private void tryAdd(Map<String, StorageTenant> storageTenants,
                        Set<String> mappedTenantIds, String id, Tenant t, boolean updateMeta) {
        final TenantInfo repoTenant = TenantConverter.toPO(t);
        final boolean enabled = t.isEnabled() && mappedTenantIds.contains(id)
                && Boolean.parseBoolean(storageTenants.values().stream()
                .filter(storageTenant -> storageTenant.getMappedTenantIds().contains(id))
                .findFirst()
                .map(StorageTenant::getActive)
                .orElse(null));

        if (enabled && updateMeta) {
            handleMetadataOfTenant(repoTenant.getId(), true);
        }
        logger.debug("Adding repository tenant {} | {}, with status enabled = {}", repoTenant.getName(), id, enabled);
        saveToRepository(SYSTEM, repoTenant, enabled);
    }

    // Saves the row disabled, stamped with the current user's name or "system" when no user is
    // set.
    private void disableOssTenant(final TenantInfo tenantInfo) {
        saveToRepository(getCurrentUser() == null ? SYSTEM : getCurrentUser().getName(), tenantInfo, false);
    }

    // Inserts the row always disabled, with the current user as modifier, so getCurrentUser must
    // not be null. The cache entry is evicted in finally only when the source tenant was not
    // enabled, and the eviction runs even if the save throws.
    private TenantInfo addTenantToRepository(final Tenant tenant) {
        try {
            TenantInfo tenantInfo = TenantConverter.toPO(tenant);
            tenantInfo.setEnabled(false);
            tenantInfo.setModifier(getCurrentUser().getName());
            tenantInfo = tenantInfoRepository.save(tenantInfo);
            return tenantInfo;
        } finally {
            if (!tenant.isEnabled()) {
                OssCaches.getInstance().removeTenantById(tenant.getId());
            }
        }
    }

    // Resets purge state, delete request and the deleted flag before saving, so re-enabling a
    // tenant clears any earlier purge progress.
    public void updateTenantInfo(final TenantInfo tenantInfo, boolean enabled) {
        tenantInfo.setPurgeState(Tenant.PurgeState.NONE);
        tenantInfo.setDeleteRequest(Tenant.DeleteRequest.NONE);
        tenantInfo.setDeleted(false);
        saveToRepository(getCurrentUser().getName(), tenantInfo, enabled);
    }

    // Returns the tenant's storage policy. When the stored id no longer resolves, the row is reset
    // to "" and the policy for "" is looked up and returned instead. The returned policy is
    // flagged region default only when the tenant's stored id is blank.
    @Override
    public StoragePolicy getStoragePolicy(final String tenantId){
        final TenantInfo tenantInfo = tenantHandler.getByIdOrThrow(tenantId);
        StoragePolicy existingStoragePolicy = storagePolicyService.getStoragePolicy(tenantInfo.getStoragePolicy(), true);
        if(null == existingStoragePolicy){
            tenantInfo.setStoragePolicy("");
            tenantInfoRepository.save(tenantInfo);
            existingStoragePolicy = storagePolicyService.getStoragePolicy(tenantInfo.getStoragePolicy(), true);    //use getStoragePolicy with ""
        }
        setRegionDefault(existingStoragePolicy, tenantInfo.getStoragePolicy());
        return existingStoragePolicy;
    }

    // Lists policies of one region that the tenant may pick, read locally or from the region's
    // endpoint. A policy qualifies when it is the region default, or when its visible-tenants list
    // is empty (open to all) or contains the tenant. A null visible-tenants list excludes a
    // non-default policy.
    @Override
    public Page<TenantStoragePolicy> getTenantAvailableStoragePolicies(final String tenantId, final String region, final PageOptions options){
        List<StoragePolicy> regionStoragePolicies;
        if (appEnv.getRegion().equals(region)) {
            regionStoragePolicies = storagePolicyService.listRegionStoragePolicies(region, false, new PageOptions()).getItems();
        } else {
           List<List<StoragePolicy>> remoteResult = regionMgmtService.runOnRegionEndpoint(region, (authContext, regionEndpoint) ->
                    oseInternalClientFacotry.getOseInternalStrictClient(regionEndpoint.getEndpoint(), authContext.sessionToken)
                            .getRegionStoragePolicies(REGION, region));
            regionStoragePolicies = CollectionUtils.isEmpty(remoteResult) ? Collections.emptyList() : remoteResult.get(0);
        }
        List<TenantStoragePolicy> tenantAvailableStoragePolicies = regionStoragePolicies.stream()
                .filter(sp -> sp.isRegionDefault() || (sp.getVisibleTenants() != null && (sp.getVisibleTenants().isEmpty() ||
                        !sp.getVisibleTenants().stream().filter(vt -> tenantId.equals(vt.getId())).collect(Collectors.toList()).isEmpty())))
                .map(t -> toTenantUsedStoragePolicies(t, null))
                .collect(Collectors.toList());
        // The full filtered list is passed in with an explicit total of its size; the lock flag on
        // each entry is null because it describes policies, not the tenant's choice.
        return new PageBuilder<>(tenantAvailableStoragePolicies, options.getOffset(), options.getLimit(), false).total((long) tenantAvailableStoragePolicies.size()).build();
    }

    // A non-empty policy id is checked to exist locally before any routing. A request for another
    // region is forwarded, and its first result or null is returned. Locally the repository row is
    // used even if it is marked deleted, must be enabled, and must not be policy-locked; a locked
    // tenant is reported with a NotFoundException.
    @Override
    public TenantStoragePolicy updateTenantUsedStoragePolicies(final String tenantId, final TenantStoragePolicy tenantStoragePolicy){
        if (StringUtils.isNotEmpty(tenantStoragePolicy.getId())) {
            StoragePolicy sp = storagePolicyService.getStoragePolicy(tenantStoragePolicy.getId(), false);
            if (ObjectUtils.isEmpty(sp)) {
                throw new NotFoundException("ERROR_STORAGE_POLICY_NOT_FOUND", tenantStoragePolicy.getId());
            }
        }

        if (!appEnv.getRegion().equals(tenantStoragePolicy.getRegion())) {
            List<TenantStoragePolicy> remoteResult = regionMgmtService.runOnRegionEndpoint(tenantStoragePolicy.getRegion(), (authContext, regionEndpoint) ->
                    oseInternalClientFacotry.getOseInternalStrictClient(regionEndpoint.getEndpoint(), authContext.sessionToken)
                            .updateTenantStoragePolicy(tenantStoragePolicy));
            return CollectionUtils.isNotEmpty(remoteResult) ? remoteResult.get(0) : null;
        }

        final TenantInfo tenantInfo = tenantInfoRepository.findById(tenantId)
                .orElseThrow(() -> new NotFoundException("TENANT_NOT_FOUND_IN_VCD", tenantId));
        if (!tenantInfo.isEnabled()) {
            throw new ForbiddenException("TENANT_NOT_ENABLED_IN_VCD", tenantId);
        }

        if (tenantInfo.isStoragePolicyLocked()) {
            throw new NotFoundException("ERROR_TENANT_STORAGE_POLICY_LOCKED", tenantId);
        }
        tenantInfo.setStoragePolicy(tenantStoragePolicy.getId());
        tenantInfoRepository.save(tenantInfo);
        return tenantStoragePolicy;
    }

    // Gathers the policy each enabled instance of this tenant uses, the local one and those of its
    // associated orgs in other regions. A blank policy id resolves to that region's default.
    // Regions with no matching associated org, a disabled tenant or an unknown policy contribute
    // null, and nulls are removed before paging.
    @Override
    public Page<TenantStoragePolicy> getTenantUsedStoragePolicies(final String tenantId, final PageOptions options) {
        List<StoragePolicy> allStoragePolicies = storagePolicyService.listStoragePolicies(false, options).getItems();
        // Maps each region to its default policy id; Collectors.toMap throws if two policies are
        // default for the same region.
        Map<String, String> defaultRegionStoragePolicyMap = allStoragePolicies.stream().filter(StoragePolicy::isRegionDefault).collect(Collectors.toMap(StoragePolicy::getRegion, StoragePolicy::getId));
        Map<String, StoragePolicy> storageIdMap = new HashedMap();
        allStoragePolicies.stream().forEach(sp -> {
            StoragePolicy policy = storageIdMap.put(sp.getId(), sp);
        });

        Tenant localTenant = getTenant(tenantId, TenantService.TenantSyncOption.ON_NEED, false);
        TenantStoragePolicy localStoragePolicy = null;
        if (localTenant.isEnabled()) {
            String spId = StringUtils.isBlank(localTenant.getStoragePolicy()) ? defaultRegionStoragePolicyMap.get(appEnv.getRegion()) : localTenant.getStoragePolicy();
            localStoragePolicy = toTenantUsedStoragePolicies(storageIdMap.get(spId), localTenant.isStoragePolicyLocked());
        }

        List<AssociatedOrg> associatedOrgs = associatedOrgService.getAssociatedOrgs(tenantId, getCurrentUser().getAuthContext());
        if(logger.isDebugEnabled()){
            logger.debug("Get associatedOrgs {} for tenant {} @ region {}", associatedOrgs, tenantId, appEnv.getRegion());
        }
        List<TenantStoragePolicy> tenantUsedStoragePolicies = regionMgmtService.unionResultsFromRegions(localStoragePolicy, (authContext, regionEndpoint) -> {
            for(AssociatedOrg associatedOrg : associatedOrgs){
                // An associated org is matched to a region by comparing its site API URL with the
                // endpoint's Cloud Director URL; the first match in that region that yields an
                // enabled tenant decides the result.
                if (regionEndpoint.getVcdEndpoint().equals(associatedOrg.getSiteApiUrl())) {
                    Tenant tenant = oseInternalClientFacotry.getOseInternalStrictClient(regionEndpoint.getEndpoint(), authContext.sessionToken)
                            .getTenant(associatedOrg.getOrgId());
                    if(ObjectUtils.isNotEmpty(tenant) && tenant.isEnabled()){
                        String tenantSpId = StringUtils.isBlank(tenant.getStoragePolicy()) ? defaultRegionStoragePolicyMap.get(tenant.getRegion()) : tenant.getStoragePolicy();
                        return toTenantUsedStoragePolicies(storageIdMap.get(tenantSpId), tenant.isStoragePolicyLocked());
                    }
                }
            }
            return null;
        });
        tenantUsedStoragePolicies = tenantUsedStoragePolicies.stream().filter(Objects::nonNull).collect(Collectors.toList());
        return new PageBuilder<>(tenantUsedStoragePolicies, options.getOffset(), options.getLimit(), false).total((long) tenantUsedStoragePolicies.size()).build();
    }

    // Clearing the id to "" makes the tenant fall back to its region's default policy.
    @Override
    public void deleteStoragePolicy(final String tenantId){
        final TenantInfo tenantInfo = tenantHandler.getByIdOrThrow(tenantId);
        tenantInfo.setStoragePolicy("");
        tenantInfoRepository.save(tenantInfo);
    }

    // Rejects an unknown policy id, stores it on the row and returns the fresh policy. The
    // region-default flag ends up false because the id just stored is not blank.
    @Override
    public StoragePolicy updateStoragePolicy(final String tenantId, final StoragePolicy storagePolicy) {
        final TenantInfo tenantInfo = tenantHandler.getByIdOrThrow(tenantId);
        String storagePolicyId = storagePolicy.getId();

        if (storagePolicyService.getStoragePolicy(storagePolicyId, false) == null) {
            throw new VossException(ErrorCategory.NO_STORAGE_POLICY, storagePolicyId);
        }
        tenantInfo.setStoragePolicy(storagePolicy.getId());
        tenantInfoRepository.save(tenantInfo);
        StoragePolicy existingStoragePolicy = storagePolicyService.getStoragePolicy(storagePolicyId, true);
        setRegionDefault(existingStoragePolicy, tenantInfo.getStoragePolicy());
        return existingStoragePolicy;
    }

    // Saves the row with deleted=false.
    private void saveToRepository(String modifier, TenantInfo t, boolean enabled) {
        saveToRepository(modifier, t, enabled, false);
    }

    // The single write path for status changes: it overwrites modifier, enabled, date and deleted
    // together, so every caller must pass the final values of both flags. Only a save with enabled
    // false evicts the cache entry, and the finally block evicts it even when the save fails.
    private void saveToRepository(String modifier, TenantInfo t, boolean enabled, boolean deleted) {
        try {
            t.setModifier(modifier);
            t.setEnabled(enabled);
            t.setLastModifiedDate(new Date());
            t.setDeleted(deleted);
            tenantInfoRepository.save(t);
        } finally {
            if (!enabled) {
                OssCaches.getInstance().removeTenantById(t.getId());
            }
        }
    }

    // The flag is true exactly when the tenant's stored policy id is blank, for example "" gives
    // true and "sp-1" gives false.
    private void setRegionDefault(StoragePolicy storagePolicy, String storagePolicyId) {
        storagePolicy.setRegionDefault(false);
        if (StringUtils.isBlank(storagePolicyId)) {
            storagePolicy.setRegionDefault(true);
        }
    }

    // Returns null for a missing policy so callers can drop it with a null filter.
    private TenantStoragePolicy toTenantUsedStoragePolicies(StoragePolicy sp, Boolean isLocked) {
        if (ObjectUtils.isEmpty(sp)) {
            return null;
        }
        TenantStoragePolicy tenantStoragePolicy = new TenantStoragePolicy();
        tenantStoragePolicy.setRegion(sp.getRegion());
        tenantStoragePolicy.setId(sp.getId());
        tenantStoragePolicy.setName(sp.getName());
        tenantStoragePolicy.setDescription(sp.getDescription());
        tenantStoragePolicy.setRegionDefault(sp.isRegionDefault());
        tenantStoragePolicy.setStoragePolicyLocked(isLocked);
        tenantStoragePolicy.setReplicationScheme(sp.getReplicationScheme());
        tenantStoragePolicy.setEcScheme(sp.getEcScheme());
        return tenantStoragePolicy;
    }

    // Only acts on a request carrying a non-empty CLOUDIAN storage tenant id. It rejects the
    // request when any active region of this tenant already uses a different storage tenant id;
    // for example, request "st-2" against an active region on "st-1" fails. A tenant with no
    // regional data found is accepted.
    private void checkExistingStorageTenantID(String tenantId, Tenant tenantForAlias) {
        if (ObjectUtils.isNotEmpty(tenantForAlias.getPlatforms())
                && tenantForAlias.getPlatforms().containsKey(PlatformType.CLOUDIAN.name())) {
            TenantPlatformInfo tpi = tenantForAlias.getPlatforms().get(PlatformType.CLOUDIAN.name());
            String requestStorageTenantId = tpi.getStorageTenantId();
            if (StringUtils.isNotEmpty(requestStorageTenantId)) {
                try {
                    // ALWAYS reads the organization from Cloud Director and can insert a disabled
                    // repository row when none exists.
                    RegionTenant regionTenant = tenantService.getRegionTenant(null, tenantId, TenantService.TenantSyncOption.ALWAYS, false);
                    if (ObjectUtils.isNotEmpty(regionTenant) && CollectionUtils.isNotEmpty(regionTenant.getActiveRegions())) {
                        for (RegionActivation ra : regionTenant.getActiveRegions()) {
                            if (!(requestStorageTenantId.equals(ra.getStorageTenantId()))) {
                                logger.debug("the new request storage id {} is different with the tenant {} used storage id",
                                        requestStorageTenantId, tenantId);
                                throw new BadRequestException(ErrorCategory.INVALID_REQUEST, "ERROR_TENANT_STORAGE_ID_EXISTING",
                                        tenantId);
                            }
                        }
                    }
                } catch (NotFoundException e) {
                    // no existing tenant to compare the storage tenant id with
                }
            }
        }
    }

    // Combines the local config with each other region's config; a region that fails is logged and
    // contributes null instead of failing the whole call.
    @Override
    public List<AutoOnboardConfig> getAutoOnboardConfig() {
        AutoOnboardConfig localAutoOnboardConfig = getOrInitAutoOnboardConfig(appEnv.getRegion());
        return regionMgmtService.unionResultsFromRegions(localAutoOnboardConfig, (authContext, regionEndpoint) -> {
            try {
                AutoOnboardConfig regionConfig = oseInternalClientFacotry.getOseInternalStrictClient(regionEndpoint.getEndpoint(), authContext.sessionToken)
                        .getRegionAutoOnboardConfig(regionEndpoint.getRegion());
                logger.debug("Complete to retrieve auto onboard configuration from region {}.", regionEndpoint.getRegion());
                return regionConfig;
            } catch (Exception e) {
                logger.warn("Failed to retrieve auto onboard configuration from endpoint {} with region {}",
                        regionEndpoint.getEndpoint(), regionEndpoint.getRegion(), e);
                return null;
            }
        });
    }

    // Reads the auto-onboard config from the single SystemConfig row; AMAZON has no such config
    // and gets null. When the stored value converts to no map, a default (local region,
    // auto-onboard off) is written back and returned. Missing keys become the string "null"
    // through String.valueOf, and parse as false for the boolean fields.
    @Override
    public AutoOnboardConfig getOrInitAutoOnboardConfig(String region) {
        if (PlatformType.AMAZON == ContextHolder.getPlatformType()) {
            return null;
        }
        AutoOnboardConfig regionAutoOnboardConfig = new AutoOnboardConfig();
        JsonConverter instance = new JsonConverter.StringMapConverter();
        SystemConfig conf = systemConfigRepository.findByKey(AUTO_ONBOARD_CONFIG).orElse(new SystemConfig(AUTO_ONBOARD_CONFIG, ""));
        Map<String, Object> confMap = (Map) instance.convertToEntityAttribute(conf.getValue());

        if (confMap == null) {
            regionAutoOnboardConfig.setRegion(appEnv.getRegion());
            regionAutoOnboardConfig.setAutoOnboard(false);
            conf.setValue(instance.convertToDatabaseColumn(regionAutoOnboardConfig));
            systemConfigRepository.save(conf);
        } else {
            regionAutoOnboardConfig.setRegion(String.valueOf(confMap.get(REGION)));
            regionAutoOnboardConfig.setAutoOnboard(Boolean.parseBoolean(String.valueOf(confMap.get(AUTO_ONBOARD))));
            // Storage-policy fields are read only while auto-onboard is on and only on CLOUDIAN,
            // matching what updateAutoOnboardConfig keeps.
            if (regionAutoOnboardConfig.isAutoOnboard()) {
                if (PlatformType.CLOUDIAN == ContextHolder.getPlatformType()) {
                    regionAutoOnboardConfig.setStoragePolicyId(String.valueOf(confMap.get(STORAGE_POLICY_ID)));
                    regionAutoOnboardConfig.setStoragePolicyName(String.valueOf(confMap.get(STORAGE_POLICY_NAME)));
                    regionAutoOnboardConfig.setStoragePolicyLocked(Boolean.parseBoolean(String.valueOf(confMap.get(STORAGE_POLICY_LOCKED))));
                }
            }
        }

        return regionAutoOnboardConfig;
    }

    // Normalises the config and then stores it locally or in its own region. The storage-policy
    // fields are kept only for an enabled CLOUDIAN config, with the name resolved from the id;
    // otherwise all three are cleared. The returned object is the normalised input, not the remote
    // region's reply.
    @Override
    public AutoOnboardConfig updateAutoOnboardConfig(final AutoOnboardConfig autoOnboardConfig) {
        if (autoOnboardConfig.isAutoOnboard() && PlatformType.CLOUDIAN == ContextHolder.getPlatformType()) {
            autoOnboardConfig.setStoragePolicyName(getStoragePolicyNameById(autoOnboardConfig.getRegion(), autoOnboardConfig.getStoragePolicyId()));
        } else {
            autoOnboardConfig.setStoragePolicyId(null);
            autoOnboardConfig.setStoragePolicyName(null);
            autoOnboardConfig.setStoragePolicyLocked(null);
        }

        if (!appEnv.getRegion().equals(autoOnboardConfig.getRegion())) {
            regionMgmtService.runOnRegionEndpoint(autoOnboardConfig.getRegion(), (authContext, regionEndpoint) -> {
                try {
                    AutoOnboardConfig regionConfig = oseInternalClientFacotry.getOseInternalStrictClient(regionEndpoint.getEndpoint(), authContext.sessionToken)
                            .updateRegionAutoOnboardConfig(autoOnboardConfig);
                    logger.debug("Complete to update auto onboard configuration at {}. Result is {}", regionEndpoint,
                            regionConfig);
                    return regionConfig;
                } catch (Exception ex) {
                    logger.warn("Failed to update auto onboard configuration of region {} with endpoint {}",
                            autoOnboardConfig.getRegion(), regionEndpoint.getEndpoint());
                    // Remote failures are logged and rethrown, so the caller sees the remote error
                    // unchanged.
                    throw ex;
                }
            });
        } else {
            try {
                JsonConverter instance = new JsonConverter.StringMapConverter();
                SystemConfig conf = systemConfigRepository.findByKey(AUTO_ONBOARD_CONFIG).orElse(new SystemConfig(AUTO_ONBOARD_CONFIG, ""));
                conf.setValue(instance.convertToDatabaseColumn(autoOnboardConfig));
                systemConfigRepository.save(conf);
            } catch (Exception e) {
                // Any local failure, including a serialisation error, is replaced by a
                // FAIL_TO_UPDATE_AUTO_ONBOARD_CONFIG error for the region.
                throw new VossException(ErrorCategory.FAIL_TO_UPDATE_AUTO_ONBOARD_CONFIG, autoOnboardConfig.getRegion());
            }
        }
        return autoOnboardConfig;
    }

    // Returns the name of the first non-deleted policy with that id in the region, or null when
    // none matches.
    private String getStoragePolicyNameById(String region, String storagePolicyId) {
        final List<StoragePolicy> storagePolicies = adminClient.listStoragePolicies(region, false).stream()
                .filter(storagePolicy -> storagePolicy.getId().equals(storagePolicyId)
                        && storagePolicy.getStatus() != StoragePolicy.Status.DELETED).collect(Collectors.toList());
        return CollectionUtils.isEmpty(storagePolicies) ? null : storagePolicies.get(0).getName();
    }

    // Starts an asynchronous auto-onboard task for the tenant unless one for it is already
    // NOT_STARTED or RUNNING. The tenant is returned immediately, decorated but before the task
    // has run, so callers see its state from before the onboard.
    @Override
    public Tenant createAutoOnboardAction(final String id) {
        final Tenant tenant = Tenant.fromId(id);
        addAdditionalInfo(tenant, platformService.getPlatformInfo(null), false);
        logger.debug("Start check auto onboard tasks.");
        final List<TaskInfo> taskList = taskInfoRepository.findAllByResourceTypeAndTenantIdAndStatusIn("tenant_auto_onboard", id,
                Arrays.asList(Task.TaskStatus.NOT_STARTED, Task.TaskStatus.RUNNING));
        if (CollectionUtils.isEmpty(taskList)) {
            Task task = new VCloudTaskBuilder().createAutoOnboardTask(tenant.getId());
            TaskUser taskUser = new TaskUser(this.getCurrentUser());
            task = taskService.createTask(task, taskUser, false);
            task.setTenant(tenant.getId());
            AsyncTasks.run(new AsyncTasks.AsyncTask(
                    new AutoOnboardAction(taskService, tenantService, taskInfoRepository, task, tenant, new StorageUserCredential(), getCurrentUser(), appEnv)));
        } else {
            logger.debug("Activation for tenant {} is in progress.", id);
        }
        return tenant;
    }

    // Always creates a credentials task. An asynchronous credentials update starts only when
    // pose-as permission moves from FULL_PERMISSION to DISALLOW (flag false) or from DISALLOW to
    // FULL_PERMISSION (flag true). The new permission is then saved on the row regardless; a
    // missing row throws after the task has already been created.
    @Override
    public TenantSetting updateTenantSetting(final String userName, final Tenant tenant, final TenantSetting tenantSetting) {
        Task task = new VCloudTaskBuilder().createUpdateCredentialsStatusTask(tenant.getId());
        TaskUser taskUser = new TaskUser(this.getCurrentUser());
        task = taskService.createTask(task, taskUser, false);
        task.setTenant(tenant.getId());
        if (tenant.getTenantSetting() != null && tenant.getTenantSetting()
                .getPoseAsPermission() == TenantSetting.PoseAsPermission.FULL_PERMISSION && tenantSetting.getPoseAsPermission() == TenantSetting.PoseAsPermission.DISALLOW){
            AsyncTasks.run(new AsyncTasks.AsyncTask(
                    new UpdateCredentialsAction(taskService, credentialService, adminClient, task, userName, tenant, false, appEnv)));
        } else if (tenant.getTenantSetting() != null && tenant.getTenantSetting()
                .getPoseAsPermission() == TenantSetting.PoseAsPermission.DISALLOW && tenantSetting.getPoseAsPermission() == TenantSetting.PoseAsPermission.FULL_PERMISSION){
            AsyncTasks.run(new AsyncTasks.AsyncTask(new UpdateCredentialsAction(taskService, credentialService, adminClient, task, userName, tenant, true, appEnv)));
        }
        tenant.setTenantSetting(tenantSetting);
        final TenantInfo tenantInfo = tenantInfoRepository.findById(tenant.getId())
                .orElseThrow(() -> new NotFoundException("TENANT_NOT_FOUND_IN_VCD", tenant.getId()));
        tenantInfo.setPoseAsPermission(tenantSetting.getPoseAsPermission());
        tenantInfoRepository.save(tenantInfo);
        return tenantSetting;

    }


    // Grants the tenant's organization read-only membership access to this region's defined
    // entity. Nothing is granted when no entity id is resolved, which happens with no entity type
    // or one older than 1.1.0. A failure is wrapped in a VossException and propagates.
    protected void grantAccessControlForTenant(TenantInfo tenantInfo) {
        AuthContext authContext = vCloudAdminClient.getAdminSession();
        String entityId = resolveEntityIdToGrantAccess(authContext);
        if (StringUtils.isBlank(entityId)) {
            return;
        }

        final AccessControlGrant accessControlGrant = new AccessControlGrant()
                .withMemberId("urn:vcloud:org:" + tenantInfo.getId())
                .withAccessLevelId("urn:vcloud:accessLevel:ReadOnly")
                .withGrantType("MembershipAccessControlGrant")
                .withTenant(new EntityReference().withId("urn:vcloud:org:" + tenantInfo.getId())
                        .withName(tenantInfo.getName()));
        if (logger.isDebugEnabled()) {
            logger.debug("Access control grant to create: {}", accessControlGrant);
        }

        try {
            if (logger.isDebugEnabled()) {
                logger.debug("Create entity access for entity {} and tenant {}", entityId, tenantInfo.getId());
            }
            AccessControlGrant entityACGrant = vCloudClient.createEntityAccessControlGrant(authContext, entityId, accessControlGrant);
            if (logger.isDebugEnabled()) {
                logger.debug("Entity access {} is created", entityACGrant);
            }
        } catch (Exception e) {
            throw new VossException(e, "ERROR_FAIL_TO_CREATE_DEFINED_ENTITY_ACL_FOR_TENANT", ErrorCategory.INTERNAL_ERROR
                            , tenantInfo.getName(), tenantInfo.getId());
        }
    }

    // Deletes every grant on the entity that matches this tenant's read-only membership grant in
    // all four compared fields. Only the first 1000 grants are read. Failures inside the try block
    // are logged as a warning and the caller continues.
    private void removeAccessControlForTenant(TenantInfo tenantInfo) {
        AuthContext authContext = vCloudAdminClient.getAdminSession();
        String entityId = resolveEntityIdToGrantAccess(authContext);
        if (StringUtils.isBlank(entityId)) {
            return;
        }

        final AccessControlGrant membershipAccessControlGrant = new AccessControlGrant()
                .withMemberId("urn:vcloud:org:" + tenantInfo.getId())
                .withAccessLevelId("urn:vcloud:accessLevel:ReadOnly")
                .withGrantType("MembershipAccessControlGrant")
                .withTenant(new EntityReference().withId("urn:vcloud:org:" + tenantInfo.getId())
                        .withName(tenantInfo.getName()));
        if (logger.isDebugEnabled()) {
            logger.debug("Access control grant to delete: {}", membershipAccessControlGrant);
        }

        try {
            List<AccessControlGrant> accessControlGrants = vCloudClient.queryEntityAccessControlGrants(authContext,
                    entityId, new PageOptions(0L, 1000L)).getItems();
            for (AccessControlGrant acg : accessControlGrants) {
                if (accessControlMatch(acg, membershipAccessControlGrant)) {
                    if (logger.isDebugEnabled()) {
                        logger.debug("Ready to remove ACL for entity {} and access control grant: {}", entityId, acg);
                    }
                    vCloudClient.removeEntityAccessControlGrant(authContext, entityId, acg.getId());
                }
            }
        } catch (Exception e) {
            logger.warn(MessageBundle.INSTANCE.get("ERROR_FAIL_TO_REMOVE_DEFINED_ENTITY_ACL_FOR_TENANT",
                    tenantInfo.getName(), tenantInfo.getId()));
        }
    }

    // Picks the objectStorageExtension entity type with the highest version among the first 1000
    // returned, using StringHelper.compareVersion; for example "1.2.0" wins over "1.0.0". It is
    // empty when no type exists.
    private Optional<DefinedEntityType> getHighestVersionType(AuthContext authContext) {
        List<DefinedEntityType> oseEntityTypes = vCloudClient.getDefinedEntityTypes(authContext,
                new PageOptions(0L, 1000L, null, String.format("nss==%s*",
                        "objectStorageExtension")), DefinedEntityTypeQueryResult.class).getItems();
        return oseEntityTypes.stream().max((v1, v2) -> StringHelper.compareVersion(v1.getVersion(), v2.getVersion()));
    }


    // Scans the first 100 entities of the type and returns the first whose configured region
    // equals this instance's region ignoring case; when none matches it throws a 500 OssException,
    // which aborts both grant and removal.
    private String getEntityIdMatchingRegion(AuthContext authContext, DefinedEntityType entityType) {
        List<RawDefinedEntity> oseEntities = vCloudClient.getDefinedEntitiesByType(authContext, entityType.getVendor(),
                entityType.getNss(), entityType.getVersion(), new PageOptions(0L, 100L),
                OpenApiQueryRawDefinedEntityResult.class).getItems();
        for (RawDefinedEntity e : oseEntities) {
            if (logger.isDebugEnabled()) {
                logger.debug("Checking defined entity {}", e.getId());
            }
            if (StringUtils.equalsIgnoreCase(appEnv.getRegion(), getRegionFromEntityV110(e))) {
                logger.debug("Defined entity {} is configured with region {}", e.getId(), appEnv.getRegion());
                return e.getId();
            }
        }
        throw new OssException(HttpStatus.INTERNAL_SERVER_ERROR, "ERROR_NO_MATCHING_REGION_IN_RDE", appEnv.getRegion());
    }

    // Grant ids are ignored; two grants match when access level, member, grant type and tenant
    // reference are all equal, and the tenant reference is compared through its equals.
    private static boolean accessControlMatch(final AccessControlGrant t, final AccessControlGrant membershipAccessControlGrant) {
        return Objects.equals(membershipAccessControlGrant.getAccessLevelId(), t.getAccessLevelId()) &&
                Objects.equals(membershipAccessControlGrant.getMemberId(), t.getMemberId()) &&
                Objects.equals(membershipAccessControlGrant.getGrantType(), t.getGrantType()) &&
                Objects.equals(membershipAccessControlGrant.getTenant(), t.getTenant());
    }

    // Reads configuration.spec.s3Endpoint.region from the entity and lowercases it; it returns
    // null when that path holds no value.
    private String getRegionFromEntityV110(RawDefinedEntity e) {
        Object ret = e.getDataFromEntity("configuration", "spec", "s3Endpoint", "region");
        String region = ret == null ? null : ret.toString().toLowerCase();
        if (logger.isDebugEnabled()) {
            logger.debug("Region from entity: {}", region);
        }
        return region;
    }

    // Returns null, meaning no grant handling, when no entity type exists or the highest version
    // is below 1.1.0, for example "1.0.5". From "1.1.0" upward it looks up the entity for this
    // region, which throws when none matches.
    private String resolveEntityIdToGrantAccess(AuthContext authContext) {
        Optional<DefinedEntityType> highestVersionEntityType = getHighestVersionType(authContext);
        if (!highestVersionEntityType.isPresent()) {
            logger.info("No entity type fetched");
            return null;
        }
        DefinedEntityType entityType = highestVersionEntityType.get();
        if (logger.isDebugEnabled()) {
            logger.debug("Get entity type of version {}", entityType.getVersion());
        }
        if (StringHelper.compareVersion(entityType.getVersion(), "1.1.0") < 0) {
            logger.info("It is not necessary to grant access for current entity type version {}",
                    entityType.getVersion());
            return null;
        }
        return getEntityIdMatchingRegion(authContext, entityType);
    }
}
