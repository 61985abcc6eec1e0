/*
 * Manages storage policies (listing, lookup, creation, patching, updating, deletion) and reports
 * which replication and erasure-coding layouts a set of data centers can hold, working through the
 * admin client for the local region. For single-policy reads and every write, the code first finds
 * the policy's region; if it is not the application's region, the call is forwarded through the
 * region management service to that region's internal endpoint and the first result is returned.
 * Otherwise the request is validated here and applied through the admin client. Creation checks
 * requested schemes against getStoragePolicyCapabilities, which derives limits from
 * per-data-center node counts. Tenant records from the repository supply per-policy tenant counts
 * and turn visible-tenant ids into storage tenant ids, and the current user's role and tenant
 * decide whether a local policy may be read.
 */
package com.vmware.voss.service.impl;

import com.vmware.voss.PlatformType;
import com.vmware.voss.annotation.ConditionalOnPlatform;
import com.vmware.voss.client.AdminClient;
import com.vmware.voss.client.util.AdminClientUtils;
import com.vmware.voss.data.model.TenantInfo;
import com.vmware.voss.data.repository.TenantInfoRepository;
import com.vmware.voss.error.ErrorCategory;
import com.vmware.voss.error.NotFoundException;
import com.vmware.voss.error.VossException;
import com.vmware.voss.factory.OseInternalClientFacotry;
import com.vmware.voss.model.AutoOnboardConfig;
import com.vmware.voss.model.DataCenter;
import com.vmware.voss.model.Page;
import com.vmware.voss.model.StoragePolicy;
import com.vmware.voss.model.StoragePolicyCapabilities;
import com.vmware.voss.model.Tenant;
import com.vmware.voss.model.TenantUser;
import com.vmware.voss.model.VisibleTenants;
import com.vmware.voss.param.PageBuilder;
import com.vmware.voss.param.PageOptions;
import com.vmware.voss.service.RegionMgmtService;
import com.vmware.voss.service.ServiceBase;
import com.vmware.voss.service.StoragePolicyService;
import com.vmware.voss.service.TenantService;
import com.vmware.voss.service.impl.region.StoragePolicyRetriever;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Service;

/**
 * The bean is registered only for the platform type listed in this condition, as the
 * StoragePolicyService implementation.
 */
@ConditionalOnPlatform(platforms = { PlatformType.CLOUDIAN }, type = StoragePolicyService.class)
@Service
public class CloudianStoragePolicyService extends ServiceBase implements StoragePolicyService {

    // Grouping key for tenants that name no storage policy; fillTenantUsage adds their count to
    // the region default policy.
    public static final String DEFAULT_POLICY_PLACEHOLDER = "$DEFAULT_POLICY$";

    private static final Logger logger = LoggerFactory.getLogger(CloudianStoragePolicyService.class);
    // Characters rejected anywhere in a policy name; validatePolicyName reports the list as "[$,
    // .]".
    private static final char[] INVALID_CHARACTERS = { '$', '.' };
    // Measured in Java chars by String.length(), so a 33-character name is rejected.
    private static final int MAX_LENGTH_OF_STORAGE_POLICY_NAME = 32;
    // Measured in bytes from getBytes() in the platform default charset, so multi-byte characters
    // use more of the limit than plain ASCII does.
    private static final int MAX_LENGTH_OF_STORAGE_POLICY_DESCRIPTION = 64;
    // The only sort key honoured in the order string, e.g. "name desc".
    private static final String STORAGE_POLICY_NAME_PROPERTY_NAME = "name";

    @Autowired
    private AdminClient adminClient;

    @Autowired
    private TenantInfoRepository tenantInfoRepository;

    @Autowired
    RegionMgmtService regionMgmtService;

    @Autowired
    TenantService tenantService;

    @Autowired
    private OseInternalClientFacotry oseInternalClientFacotry;

    // Returns one page of a single region's non-deleted policies; the total is the count after
    // deleted ones are removed.
    @Override
    public Page<StoragePolicy> listRegionStoragePolicies(String region, boolean withBuckets, PageOptions pageOptions) {
        List<StoragePolicy> policies = adminClient.listStoragePolicies(region, withBuckets).stream()
                .filter(storagePolicy -> storagePolicy.getStatus() != StoragePolicy.Status.DELETED) //filter out deleted storage policy
                .collect(Collectors.toList());

        // With withBuckets set, each policy also gets its tenant count from the repository;
        // without it only isRemote flags on visible tenants are set.
        for (StoragePolicy sp : policies) {
            postProcessStoragePolicy(sp, withBuckets ? getPolicyTenantsMap() : null);
        }

        // Sorting happens after filtering and before paging, so offset and limit apply to the
        // ordered list.
        sortStoragePoliciesByNameAndRegionDefault(policies, pageOptions.getOrder());

        return new PageBuilder<>(policies, pageOptions.getOffset(), pageOptions.getLimit(), false)
                .total((long) policies.size())
                .build();
    }

    // Relies on Collections.sort being stable: policies are sorted by name (ascending, or
    // descending for "name desc"), then re-sorted by the region-default flag reversed, so defaults
    // come first and keep their name order. Example: B(default), A, C with order "name desc"
    // become C, B, A, and then B, C, A.
    private void sortStoragePoliciesByNameAndRegionDefault(List<StoragePolicy> policies, String order) {
        Comparator<StoragePolicy> nameComparator = Comparator.comparing(StoragePolicy::getName);
        Collections.sort(policies, nameComparator);
        if (StringUtils.isNotBlank(order)) {
            // A single token such as "name" has length 1 and leaves the ascending order in place;
            // any other key or direction is ignored.
            String[] params = order.trim().split(" ");
            //only support name sorting
            if (params.length > 1 && STORAGE_POLICY_NAME_PROPERTY_NAME.equals(params[0]) && Sort.Direction.DESC.toString().equalsIgnoreCase(params[1])) {
                Collections.sort(policies, nameComparator.reversed());
            }
        }
        // Boolean compares false before true, so reversing it puts default policies ahead of the
        // rest.
        Collections.sort(policies, Comparator.comparing(StoragePolicy::isRegionDefault).reversed());
    }

    // Merges policies from all regions: the local region's list is handed to the region management
    // service along with a retriever that fetches the other regions' policies, and the nested
    // results are flattened. withUsage is passed through as the withBuckets flag.
    @Override
    public Page<StoragePolicy> listStoragePolicies(boolean withUsage, PageOptions pageOptions) {
        String localRegion = appEnv.getRegion();
        Page<StoragePolicy> localPolicies =
                listRegionStoragePolicies(localRegion, withUsage, pageOptions);
        List<StoragePolicy> allPolicies = new ArrayList<>();
        List<List<StoragePolicy>> result = regionMgmtService.unionResultsFromRegions(
                localPolicies.getItems(),
                new StoragePolicyRetriever(oseInternalClientFacotry, withUsage));
        for (List<StoragePolicy> sps : result) {
            allPolicies.addAll(sps);
        }

        // The caller's filter is applied to the merged list, so policies from every region are
        // filtered, sorted and paged the same way.
        allPolicies = allPolicies.stream()
                .filter(policy -> AdminClientUtils.filter(pageOptions.getFilter(), policy))
                .collect(Collectors.toList());

        sortStoragePoliciesByNameAndRegionDefault(allPolicies, pageOptions.getOrder());

        return new PageBuilder<>(allPolicies, pageOptions.getOffset(), pageOptions.getLimit(), false)
                .total((long) allPolicies.size())
                .build();
    }

    // Looks the policy up through the local admin client first to learn its region. For a policy
    // in another region the result comes from that region's endpoint and the visibility check
    // below is not run here; for a local policy, usage and visibility are handled below.
    @Override
    public StoragePolicy getStoragePolicy(String policyId, boolean withUsage) {
        StoragePolicy storagePolicy = adminClient.getStoragePolicy(policyId, withUsage);
        if (storagePolicy == null) {
            return null;
        }
        String region = storagePolicy.getRegion();
        if (!appEnv.getRegion().equals(region)) {
            // runOnRegionEndpoint returns a list; an empty or null list is reported to the caller
            // as null.
            List<StoragePolicy> result = regionMgmtService.runOnRegionEndpoint(
                    region,
                    (authContext, regionEndpoint) -> {
                logger.debug("Start to get storage policy at {}", regionEndpoint);
                try {
                    StoragePolicy sp = oseInternalClientFacotry.getOseInternalStrictClient(
                            regionEndpoint.getEndpoint(), authContext.sessionToken)
                            .getRegionStoragePolicy(policyId);
                    logger.debug("Complete to get storage policy at {}. Result is {}", regionEndpoint, sp);
                    return sp;
                } catch (Exception e) {
                    // Failures are logged with region and endpoint and then rethrown, so the
                    // caller sees the original exception.
                    logger.warn("Failed to get storage policy of region {} with endpoint {}",
                            storagePolicy.getRegion(),
                            regionEndpoint.getEndpoint());
                    throw e;
                }
            });
            return CollectionUtils.isEmpty(result) ? null : result.get(0);
        } else {
            // Tenant usage is computed only when asked, because it loads all tenant records from
            // the repository.
            postProcessStoragePolicy(storagePolicy, withUsage ? getPolicyTenantsMap() : null);
            // A local policy the current user may not see produces an error rather than null, so
            // callers can tell it apart from a missing policy.
            if (!isVisibleToCurrentUser(storagePolicy)) {
                throw new VossException(ErrorCategory.INVISIBLE_STORAGE_POLICY, policyId);
            }

            return storagePolicy;
        }
    }

    // Returns null for null input. For a local region, validation runs in this order: name,
    // description, default versus visible tenants, scheme present, scheme fits the data centers;
    // then tenant ids are resolved and the policy is created. A policy for another region is
    // forwarded without these local checks.
    @Override
    public StoragePolicy createStoragePolicy(StoragePolicy storagePolicy) {
        if (storagePolicy == null) {
            return null;
        }
        String region = storagePolicy.getRegion();
        if (StringUtils.isBlank(region)) {
            throw new VossException("ERROR_REGION_IS_EMPTY", ErrorCategory.INVALID_REQUEST);
        }

        if (!region.equals(appEnv.getRegion())) {
            List<StoragePolicy> result = regionMgmtService.runOnRegionEndpoint(
                    region,
                    (authContext, regionEndpoint) -> {
                logger.debug("Start to create storage policy at {}", regionEndpoint);
                try {
                    StoragePolicy sp = oseInternalClientFacotry.getOseInternalStrictClient(
                            regionEndpoint.getEndpoint(), authContext.sessionToken)
                            .createRegionStoragePolicy(storagePolicy);
                    logger.debug("Complete to create storage policy at {}. Result is {}", regionEndpoint, sp);
                    return sp;
                } catch (Exception e) {
                    logger.warn("Failed to create storage policy of region {} with endpoint {}",
                            storagePolicy.getRegion(),
                            regionEndpoint.getEndpoint());
                    throw e;
                }
            });
            return CollectionUtils.isEmpty(result) ? null : result.get(0);
        }

        validatePolicyName(storagePolicy, true);

        validatePolicyDescription(storagePolicy);

        // A region default must be visible to all tenants, so a policy that lists visible tenants
        // cannot be created as default.
        if (CollectionUtils.isNotEmpty(storagePolicy.getVisibleTenants())
                && Boolean.TRUE.equals(storagePolicy.isRegionDefault())) {
            throw new VossException(ErrorCategory.ONLY_POLICY_VISIBLE_TO_ALL_CAN_BE_DEFAULT);
        }

        // At least one layout is required: a non-empty replication map or an EC scheme.
        if ((storagePolicy.getReplicationScheme() == null || storagePolicy.getReplicationScheme().isEmpty())
                && (storagePolicy.getEcScheme() == null)) {
            throw new VossException(ErrorCategory.EMPTY_STORAGE_POLICY);
        }

        // When both a replication map and an EC scheme are given, only the replication map is
        // validated.
        if (storagePolicy.getReplicationScheme() != null && !storagePolicy.getReplicationScheme().isEmpty()) {
            validateReplicasScheme(storagePolicy);
        } else {
            if (storagePolicy.getEcScheme().isReplicated()) {
                validateReplicatedEcScheme(storagePolicy);
            } else {
                validateCrossDcEcScheme(storagePolicy);
            }
        }

        // With creation=true, entries that carry only a storage tenant id are rejected, and
        // entries with a tenant id get their storage tenant id filled in.
        fillVisibleStorageTenants(storagePolicy, true);

        StoragePolicy createdStoragePolicy = adminClient.createStoragePolicy(storagePolicy);

        // setRegionDefault polls the new policy's status and then goes through
        // updateStoragePolicy, so the default flag is applied as a second write after creation.
        if (Boolean.TRUE.equals(storagePolicy.isRegionDefault())) {
            // wait until the new policy is active before marking it as region default
            createdStoragePolicy = setRegionDefault(createdStoragePolicy);
        }

        // post process so that isRemote is set.
        postProcessStoragePolicy(createdStoragePolicy, null);
        return createdStoragePolicy;
    }

    // Empty or null descriptions pass; otherwise the byte length must not exceed 64.
    private void validatePolicyDescription(StoragePolicy storagePolicy) {
        if (StringUtils.isNotEmpty(storagePolicy.getDescription())
                && storagePolicy.getDescription().getBytes().length > MAX_LENGTH_OF_STORAGE_POLICY_DESCRIPTION) {
            throw new VossException(ErrorCategory.STORAGE_POLICY_DESCRIPTION_INVALID_LENGTH);
        }
    }

    // On update (creation=false) a null name means "keep the existing one" and is not checked; on
    // creation a blank name is an error. Non-null names then face the length, whitespace and
    // character checks, so " a" fails the whitespace check and "a.b" fails the character check.
    private void validatePolicyName(StoragePolicy storagePolicy, boolean creation) {
        if (!creation && storagePolicy.getName() == null) {
            return;
        }

        if (creation && StringUtils.isBlank(storagePolicy.getName())) {
            throw new VossException(ErrorCategory.STORAGE_POLICY_NAME_EMPTY);
        }

        if (storagePolicy.getName().length() > MAX_LENGTH_OF_STORAGE_POLICY_NAME) {
            throw new VossException(ErrorCategory.STORAGE_POLICY_NAME_INVALID_LENGTH);
        }

        if (StringUtils.containsWhitespace(storagePolicy.getName())) {
            throw new VossException(ErrorCategory.STORAGE_POLICY_NAME_WHITESPACE);
        }

        if (StringUtils.containsAny(storagePolicy.getName(), INVALID_CHARACTERS)) {
            throw new VossException(ErrorCategory.STORAGE_POLICY_NAME_INVALID_CHAR, Arrays.toString(INVALID_CHARACTERS));
        }
    }

    // Patches only the fields that are set, on top of a fresh copy of the stored policy: a
    // non-empty name, a non-null default flag and a non-null status. An unknown id raises
    // NotFoundException.
    @Override
    public StoragePolicy patchStoragePolicy(StoragePolicy storagePolicy) {
        if (storagePolicy == null) {
            return null;
        }
        StoragePolicy oldSP = adminClient.getStoragePolicy(storagePolicy.getId(), false);
        if (ObjectUtils.isEmpty(oldSP)) {
            throw new NotFoundException("ERROR_STORAGE_POLICY_NOT_FOUND", storagePolicy.getId());
        }

        if (StringUtils.isNotEmpty(storagePolicy.getName())) {
            validatePolicyName(storagePolicy, false);
            oldSP.setName(storagePolicy.getName());
        }

        // The visible-tenant check uses the stored policy's tenants, since a patch cannot change
        // them.
        if (ObjectUtils.isNotEmpty(storagePolicy.isRegionDefault())) {
            if (CollectionUtils.isNotEmpty(oldSP.getVisibleTenants())
                    && Boolean.TRUE.equals(storagePolicy.isRegionDefault())) {
                throw new VossException(ErrorCategory.ONLY_POLICY_VISIBLE_TO_ALL_CAN_BE_DEFAULT);
            }
            oldSP.setRegionDefault(storagePolicy.isRegionDefault());
        }

        if (ObjectUtils.isNotEmpty(storagePolicy.getStatus())) {
            oldSP.setStatus(storagePolicy.getStatus());
        }

        // The region comes from the stored policy, so the caller need not send one.
        String region = oldSP.getRegion();
        if (!region.equals(appEnv.getRegion())) {
            // For another region the incoming patch object, not the merged copy, is forwarded to
            // that region's endpoint.
            List<StoragePolicy> result = regionMgmtService.runOnRegionEndpoint(
                    region,
                    (authContext, regionEndpoint) -> {
                logger.debug("Start to patch storage policy at {}", regionEndpoint);
                try {
                    StoragePolicy sp = oseInternalClientFacotry.getOseInternalStrictClient(
                            regionEndpoint.getEndpoint(), authContext.sessionToken)
                            .patchRegionStoragePolicy(storagePolicy);
                    logger.debug("Complete to patch storage policy at {}. Result is {}", regionEndpoint, sp);
                    return sp;
                } catch (Exception e) {
                    logger.warn("Failed to patch storage policy of region {} with endpoint {}",
                            storagePolicy.getRegion(),
                            regionEndpoint.getEndpoint());
                    throw e;
                }
            });
            return CollectionUtils.isEmpty(result) ? null : result.get(0);
        } else {
            // The merged copy is written as a whole, and its status is then compared with what
            // came back to decide whether an enable or disable call is still needed.
            StoragePolicy updatedStoragePolicy = adminClient.updateStoragePolicy(oldSP);
            //apply status changes through the separate enable/disable calls
            updateStatus(oldSP, updatedStoragePolicy);
            return updatedStoragePolicy;
        }
    }

    // Replaces a policy: a missing region is taken from the stored policy, which must exist;
    // remote policies are forwarded, while local ones are validated, have unset fields copied from
    // the stored policy, and are written, with status changes applied afterwards.
    @Override
    public StoragePolicy updateStoragePolicy(StoragePolicy storagePolicy) {
        if (storagePolicy == null) {
            return null;
        }
        String region = storagePolicy.getRegion();
        if (StringUtils.isBlank(region)) {
            StoragePolicy sp = adminClient.getStoragePolicy(storagePolicy.getId(), false);
            if (ObjectUtils.isEmpty(sp)) {
                throw new NotFoundException("ERROR_STORAGE_POLICY_NOT_FOUND", storagePolicy.getId());
            }
            region = sp.getRegion();
            // The region is written back onto the request so the remote call below and its log
            // message carry it.
            storagePolicy.setRegion(region);
        }

        if (!region.equals(appEnv.getRegion())) {
            List<StoragePolicy> result = regionMgmtService.runOnRegionEndpoint(
                    region,
                    (authContext, regionEndpoint) -> {
                logger.debug("Start to update storage policy at {}", regionEndpoint);
                try {
                    StoragePolicy sp = oseInternalClientFacotry.getOseInternalStrictClient(
                            regionEndpoint.getEndpoint(), authContext.sessionToken)
                            .updateRegionStoragePolicy(storagePolicy);
                    logger.debug("Complete to update storage policy at {}. Result is {}", regionEndpoint, sp);
                    return sp;
                } catch (Exception e) {
                    logger.warn("Failed to update storage policy of region {} with endpoint {}",
                            storagePolicy.getRegion(),
                            regionEndpoint.getEndpoint());
                    throw e;
                }
            });
            return CollectionUtils.isEmpty(result) ? null : result.get(0);
        }

        validatePolicyName(storagePolicy, false);

        validatePolicyDescription(storagePolicy);

        // Fills null fields from the stored policy and rejects changes that are not allowed, so
        // this must run before the admin client write.
        portPropertiesFromExistingPolicy(storagePolicy);

        StoragePolicy updatedStoragePolicy = adminClient.updateStoragePolicy(storagePolicy);

        // post process so that isRemote is set.
        postProcessStoragePolicy(updatedStoragePolicy, null);

        //apply status changes through the separate enable/disable calls
        updateStatus(storagePolicy, updatedStoragePolicy);

        return updatedStoragePolicy;
    }

    // Deletion is refused for the region default, for a policy any tenant or bucket still uses,
    // and for the policy set for auto onboarding in its region. A policy that cannot be found is a
    // silent no-op.
    @Override
    public void deleteStoragePolicy(String policyId) {
        // Reading with usage set fills the tenant and bucket counts checked below; for a local
        // policy the visibility check also applies.
        StoragePolicy storagePolicy = getStoragePolicy(policyId, true);

        if (storagePolicy == null) {
            return;
        }
        if (Boolean.TRUE.equals(storagePolicy.isRegionDefault())) {
            // Storage policy can not be deleted due to default.
            throw new VossException(ErrorCategory.STORAGE_POLICY_CAN_NOT_DELETE_DUE_TO_DEFAULT);
        }

        StoragePolicy.Usage usage = storagePolicy.getUsage();
        // Either count above zero blocks deletion, e.g. 0 tenants and 3 buckets still fails and
        // reports both numbers.
        if (usage != null && (usage.getTenants().intValue() > 0 || usage.getBuckets().intValue() > 0)) {
            // Storage policy can not be deleted due to having tenants or buckets associated with it.
            throw new VossException(ErrorCategory.STORAGE_POLICY_CAN_NOT_DELETE_DUE_TO_USAGE,
                    policyId, usage.getTenants(), usage.getBuckets());
        }

        AutoOnboardConfig globalOnboardConfig = tenantService.getOrInitAutoOnboardConfig(storagePolicy.getRegion());
        // Only matters while auto onboarding is enabled; a policy id that is merely stored in a
        // disabled config does not block deletion.
        if (globalOnboardConfig.isAutoOnboard() && globalOnboardConfig.getStoragePolicyId() != null
                && StringUtils.equals(policyId, globalOnboardConfig.getStoragePolicyId())) {
            //Storage policy can not be deleted due to set as auto onboarding policy.
            throw new VossException(ErrorCategory.STORAGE_POLICY_CAN_NOT_DELETE_DUE_TO_AUTO_ONBOARD);
        }
        adminClient.deleteStoragePolicy(policyId);
    }

    // Derives what a set of data centers can support from their node counts. Example: selected A
    // with 3 nodes and B with 5 give total 8, minimum 3 and map {A:3, B:5}; replica capacity is 8,
    // replicated EC allows k/m pairs whose total is at most 3, and cross-DC EC is skipped because
    // fewer than 3 data centers were selected.
    @Override
    public StoragePolicyCapabilities getStoragePolicyCapabilities(String region, Set<String> dcNames) {
        StoragePolicyCapabilities capabilities = new StoragePolicyCapabilities();

        // With no names requested, only the data center list is returned and no capabilities are
        // filled in, so the validators would see a null replica capability.
        if (CollectionUtils.isEmpty(dcNames)) {
            Set<DataCenter> dataCenters = new HashSet<>(adminClient.getDataCenters(region));
            capabilities.setDataCenters(dataCenters);
            return capabilities;
        }

        // Names that match no data center in the region are dropped, so the counts below cover
        // only the names that matched.
        Set<DataCenter> dataCenters =
                adminClient.getDataCenters(region).stream()
                        .filter(dc -> dcNames.contains(dc.getName()))
                        .collect(Collectors.toSet());
        capabilities.setDataCenters(dataCenters);

        int totalDataCenters = dataCenters.size();
        int totalNodes = dataCenters.stream()
                .map(dataCenter -> dataCenter.getNodes().size())
                .reduce(0, Integer::sum);
        // The smallest data center limits layouts that need a fragment or copy on every node of
        // each data center; it is 0 when none matched.
        int minNodesPerDatacenter = dataCenters.stream()
                .map(dataCenter -> dataCenter.getNodes().size())
                .min(Integer::compare)
                .orElse(0);
        // Collectors.toMap throws IllegalStateException if two selected data centers share a name.
        Map<String, Integer> dcNodesMap = dataCenters.stream()
                .collect(Collectors.toMap(DataCenter::getName, dataCenter -> dataCenter.getNodes().size()));

        if (totalDataCenters >= 1) {
            fillReplicaCap(capabilities, dcNodesMap, totalNodes);
            fillReplicatedEcCap(capabilities, minNodesPerDatacenter);
        }
        if (dataCenters.size() >= 3) {
            fillEcCrossDcCap(capabilities, totalDataCenters, minNodesPerDatacenter);
        }
        return capabilities;
    }

    // Returns the first non-deleted policy flagged as default in the admin client's list order, or
    // null when there is none.
    @Override
    public StoragePolicy getRegionDefaultPolicy(String region) {
        List<StoragePolicy> defaultPolicies =
                adminClient.listStoragePolicies(region, false).stream()
                        .filter(storagePolicy -> storagePolicy.isRegionDefault()
                            && storagePolicy.getStatus() != StoragePolicy.Status.DELETED) //filter out deleted storage policy
                        .collect(Collectors.toList());
        return CollectionUtils.isEmpty(defaultPolicies) ? null : defaultPolicies.get(0);
    }

    // Keeps each predefined cross-DC k/m option whose data center count equals the selected count
    // exactly and whose fragments per data center fit in the smallest data center. Example: 3 data
    // centers with at least 2 nodes each keep options needing 3 data centers and up to 2 fragments
    // each.
    private void fillEcCrossDcCap(
            StoragePolicyCapabilities capabilities,
            int totalDataCenters,
            int minNodesPerDatacenter) {
        StoragePolicyCapabilities.EcCrossDcCap ecCrossDcCap = new StoragePolicyCapabilities.EcCrossDcCap();
        Arrays.stream(StoragePolicyCapabilities.EcCrossDcKm.values())
                .forEach(ecCrossDcKm -> {
                    if (ecCrossDcKm.getDcs() == totalDataCenters
                            && minNodesPerDatacenter >= ecCrossDcKm.getFragmentsPerDc()) {
                        ecCrossDcCap.getEcCrossDcKmValues().add(ecCrossDcKm);
                    }
                });
        // Leaving the capability null when nothing qualifies is what validateCrossDcEcScheme
        // treats as "not supported".
        if (CollectionUtils.isNotEmpty(ecCrossDcCap.getEcCrossDcKmValues())) {
            capabilities.setEcCrossDcCap(ecCrossDcCap);
        }
    }

    // Keeps each predefined replicated EC k/m option whose total fits in the smallest selected
    // data center, e.g. a minimum of 6 nodes admits options with a total up to 6.
    private void fillReplicatedEcCap(StoragePolicyCapabilities capabilities, int minNodesPerDatacenter) {
        StoragePolicyCapabilities.ReplicatedEcCap replicatedEcCap = new StoragePolicyCapabilities.ReplicatedEcCap();
        Arrays.stream(StoragePolicyCapabilities.ReplicatedEcKm.values())
                .forEach(replicatedEcKm -> {
                    if (replicatedEcKm.getTotal() <= minNodesPerDatacenter) {
                        replicatedEcCap.getEcKmValues().add(replicatedEcKm);
                    }
                });
        if (CollectionUtils.isNotEmpty(replicatedEcCap.getEcKmValues())) {
            capabilities.setReplicatedEcCap(replicatedEcCap);
        }

    }

    // Replica capacity is the node total across selected data centers, with each data center's
    // node count as its per-data-center limit.
    private void fillReplicaCap(
            StoragePolicyCapabilities capabilities,
            Map<String, Integer> dcNodesMap,
            int totalNodes) {
        StoragePolicyCapabilities.ReplicasCap replicasCap = new StoragePolicyCapabilities.ReplicasCap();
        replicasCap.setMaxReplicasNum(totalNodes);
        replicasCap.setDcAssignment(dcNodesMap);
        if (!replicasCap.getDcAssignment().isEmpty()) {
            capabilities.setReplicasCap(replicasCap);
        }
    }

    // Marks each visible tenant as remote when its site id differs from this site's id; entries
    // without a site id are left untouched. Tenant counts are filled in only when a
    // policy-to-tenant map is given.
    private void postProcessStoragePolicy(StoragePolicy storagePolicy, Map<String, List<TenantInfo>> policy2Tenant) {
        final String localSiteId = getCurrentSiteId();
        if (CollectionUtils.isNotEmpty(storagePolicy.getVisibleTenants())) {
            List<VisibleTenants> processed =
                    storagePolicy.getVisibleTenants()
                        .stream()
                        .map(t -> {
                            if (StringUtils.isNotEmpty(t.getSiteId())) {
                                t.setIsRemote(!t.getSiteId().equals(localSiteId));
                            }
                            return t;
                        }).collect(Collectors.toList());
            storagePolicy.setVisibleTenants(processed);
        }
        if (policy2Tenant != null) {
            fillTenantUsage(storagePolicy, policy2Tenant);
        }
    }

    // Tenants without an explicit policy are keyed under DEFAULT_POLICY_PLACEHOLDER, which
    // groupingBy needs because it rejects null keys. Only enabled, non-deleted tenants are
    // counted. The TenantInfo objects that findAll returned are left as they are.
    private Map<String, List<TenantInfo>> getPolicyTenantsMap() {
        return tenantInfoRepository.findAll().stream()
                .filter(t-> t.isEnabled() && !t.isDeleted())
                .collect(Collectors.groupingBy(tenantInfo -> StringUtils.isBlank(tenantInfo.getStoragePolicy())
                        ? DEFAULT_POLICY_PLACEHOLDER : tenantInfo.getStoragePolicy()));
    }

    // The region default also counts tenants that name no policy. Example: 3 tenants with a blank
    // policy and 2 naming this id give 5 for the default policy, but 2 for a non-default one.
    private void fillTenantUsage(StoragePolicy storagePolicy, Map<String, List<TenantInfo>> policy2Tenant) {
        if (Boolean.TRUE.equals(storagePolicy.isRegionDefault())) {
            storagePolicy.getUsage().setTenants(
                    getTenantUsage(policy2Tenant, DEFAULT_POLICY_PLACEHOLDER)
                            + getTenantUsage(policy2Tenant, storagePolicy.getId()));
        } else {
            storagePolicy.getUsage().setTenants(getTenantUsage(policy2Tenant, storagePolicy.getId()));
        }
    }

    // A policy id that no tenant names counts as 0.
    private int getTenantUsage(Map<String, List<TenantInfo>> policy2Tenant, String policyId) {
        int tenantUsage = 0;
        if (policy2Tenant.containsKey(policyId) && policy2Tenant.get(policyId) != null) {
            tenantUsage = policy2Tenant.get(policyId).size();
        }
        return tenantUsage;
    }

    // First argument carries the requested status, second what the write returned. Equal statuses
    // need no call; ACTIVE triggers enable and INACTIVE triggers disable, after which the returned
    // object's status is set to the requested one. Any other requested status, such as DELETED, is
    // not applied here.
    private void updateStatus(StoragePolicy storagePolicy, StoragePolicy updatedStoragePolicy) {
        if (storagePolicy.getStatus() == updatedStoragePolicy.getStatus()) {
            return;
        } else if (storagePolicy.getStatus() == StoragePolicy.Status.ACTIVE) {
            adminClient.enableStoragePolicy(updatedStoragePolicy.getId());
            updatedStoragePolicy.setStatus(storagePolicy.getStatus());
        } else if (storagePolicy.getStatus() == StoragePolicy.Status.INACTIVE) {
            // Disabling is refused for the region default, after the main update has already been
            // written.
            if (Boolean.TRUE.equals(updatedStoragePolicy.isRegionDefault())) {
                // default storage policy can not set to disabled.
                throw new VossException(
                        ErrorCategory.DEFAULT_POLICY_CAN_NOT_BE_DISABLED, updatedStoragePolicy.getId());
            }
            adminClient.disableStoragePolicy(updatedStoragePolicy.getId());
            updatedStoragePolicy.setStatus(storagePolicy.getStatus());
        }
    }

    // Resolves visible-tenant ids first, then loads the stored policy (for a local policy the
    // current user's visibility check applies) and copies over a null name, description or default
    // flag.
    private void portPropertiesFromExistingPolicy(StoragePolicy storagePolicy) {
        fillVisibleStorageTenants(storagePolicy, false);
        StoragePolicy existingStoragePolicy = getStoragePolicy(storagePolicy.getId(), false);

        if (existingStoragePolicy == null) {
            throw new VossException(ErrorCategory.NO_STORAGE_POLICY);
        }
        if (storagePolicy.getName() == null) {
            storagePolicy.setName(existingStoragePolicy.getName());
        }
        if (storagePolicy.getDescription() == null) {
            storagePolicy.setDescription(existingStoragePolicy.getDescription());
        }
        // Rejects only a change from default to non-default: existing true and requested false.
        // Requested false on a non-default policy passes, since the XOR is false.
        if (storagePolicy.isRegionDefault() != null
                && !storagePolicy.isRegionDefault()
                && existingStoragePolicy.isRegionDefault() != null
                && existingStoragePolicy.isRegionDefault() ^ storagePolicy.isRegionDefault()) {
            throw new VossException(ErrorCategory.NOT_SUPPORT_TO_SET_POLICY_AS_NON_DEFAULT);
        }
        if (storagePolicy.isRegionDefault() == null) {
            storagePolicy.setRegionDefault(existingStoragePolicy.isRegionDefault());
        }

        // Checked after the default flag is inherited, so a default policy cannot gain visible
        // tenants in the same update.
        if (CollectionUtils.isNotEmpty(storagePolicy.getVisibleTenants())
                && Boolean.TRUE.equals(storagePolicy.isRegionDefault())) {
            throw new VossException(ErrorCategory.ONLY_POLICY_VISIBLE_TO_ALL_CAN_BE_DEFAULT);
        }

        // don't allow to update replication scheme
        storagePolicy.setReplicationScheme(existingStoragePolicy.getReplicationScheme());

        // Entries that have a storage tenant id but no tenant id cannot be sent by callers, so
        // they are carried over from the stored policy. This happens only when the request lists
        // visible tenants; an empty list does not keep them.
        if (CollectionUtils.isNotEmpty(existingStoragePolicy.getVisibleTenants())
                && CollectionUtils.isNotEmpty(storagePolicy.getVisibleTenants())) {
            // storage tenant ids from OSE which are not recorded in Voss
            List<VisibleTenants> unknownStorageTenantList =
                    existingStoragePolicy.getVisibleTenants()
                            .stream()
                            .filter(t -> StringUtils.isEmpty(t.getId()) && StringUtils.isNotEmpty(t.getStorageTenantId()))
                            .collect(Collectors.toList());
            storagePolicy.getVisibleTenants().addAll(unknownStorageTenantList);
        }

    }

    // Fills storage tenant ids for entries that have a tenant id but no storage tenant id, looking
    // the tenant up in the repository; an unknown tenant id is an error. With creation=true,
    // entries with only a storage tenant id are rejected.
    private void fillVisibleStorageTenants(
            StoragePolicy storagePolicy,
            boolean creation) {
        if (storagePolicy.getVisibleTenants() != null) {
            for (VisibleTenants svt : storagePolicy.getVisibleTenants()) {
                if (creation && StringUtils.isEmpty(svt.getId()) && StringUtils.isNotEmpty(svt.getStorageTenantId())) {
                    throw new VossException(ErrorCategory.EMPTY_VISIBLE_TENANTS_IN_STORAGE_POLICY);
                }

                if (StringUtils.isNotEmpty(svt.getId()) && StringUtils.isEmpty(svt.getStorageTenantId())) {
                    TenantInfo tenantInfo = tenantInfoRepository.findById(svt.getId())
                            .orElseThrow(() -> new VossException(ErrorCategory.INVALID_VISIBLE_TENANTS_IN_STORAGE_POLICY, svt.getId()));
                    svt.withStorageTenantId(platformService.getStorageTenantId(Tenant.fromId(tenantInfo.getId())));
                }
            }
        }
    }

    // Provider admins see every policy, and tenant admins see policies with no visible-tenant
    // list. Any other user also sees the policy their region's config uses for auto onboarding,
    // unless their tenant is barred from auto onboarding; otherwise the current tenant must be
    // listed by id.
    private boolean isVisibleToCurrentUser(StoragePolicy storagePolicy) {
        if (getCurrentUser().getRole() == TenantUser.Role.PROVIDER_ADMIN || (getCurrentUser().getRole() == TenantUser.Role.TENANT_ADMIN
                && CollectionUtils.isEmpty(storagePolicy.getVisibleTenants()))) {
            return true;
        }
        AutoOnboardConfig globalOnboardConfig =
                tenantService.getOrInitAutoOnboardConfig(getCurrentUser().getTenant().getRegion());
        if (!getCurrentUser().getTenant().isAutoOnboardForbidden() && globalOnboardConfig.isAutoOnboard()
                && StringUtils.equals(globalOnboardConfig.getStoragePolicyId(), storagePolicy.getId())) {
            return true;
        }

        return !storagePolicy.getVisibleTenants().stream()
                .filter(t -> StringUtils.isNotEmpty(t.getId()) && t.getId().equals(getCurrentTenantId()))
                .collect(Collectors.toSet()).isEmpty();
    }

    // Polls up to 5 times at 1-second intervals until the new policy reports ACTIVE, then sets the
    // default flag through updateStoragePolicy. If the tries run out the flag is not set, and the
    // last fetched policy is returned either way.
    private StoragePolicy setRegionDefault(StoragePolicy createdStoragePolicy) {
        int tryCount = 5;
        long waitInterval = 1000;
        while (tryCount > 0 && createdStoragePolicy.getStatus() != StoragePolicy.Status.ACTIVE) {
            try {
                logger.debug("New policy {} is not ready.", createdStoragePolicy.getId());
                Thread.sleep(waitInterval);
                createdStoragePolicy = adminClient.getStoragePolicy(
                        createdStoragePolicy.getId(),
                        false);
                tryCount--;
            } catch (InterruptedException e) {
                // The interrupt flag is restored and the attempt still counts, so an interrupted
                // thread leaves the loop after the remaining tries instead of blocking.
                Thread.currentThread().interrupt();
                tryCount--;
            }
        }
        if (tryCount > 0) {
            logger.debug("Set new policy {} as global default.", createdStoragePolicy.getId());
            createdStoragePolicy.setRegionDefault(true);
            updateStoragePolicy(createdStoragePolicy);
        }
        return createdStoragePolicy;
    }

    // Capabilities are computed for the EC scheme's data centers; the requested k and m must equal
    // one of the cross-DC options that qualified.
    private void validateCrossDcEcScheme(StoragePolicy storagePolicy) {
        StoragePolicyCapabilities capabilities = getStoragePolicyCapabilities(
                storagePolicy.getRegion(),
                storagePolicy.getEcScheme().getDataCenters());
        // cannot check sub-capabilities without super-capabilities.
        if (capabilities.getReplicasCap() == null) {
            throw new VossException(ErrorCategory.UNQUALIFIED_DATACENTERS_FOR_REPLICA_SCHEME,
                    String.valueOf(storagePolicy.getEcScheme().getDataCenters()));
        }

        // k and m are copied into final locals so the lambda below can use them.
        final int k = storagePolicy.getEcScheme().getK();
        final int m = storagePolicy.getEcScheme().getM();
        if (capabilities.getEcCrossDcCap() == null
                || capabilities.getEcCrossDcCap()
                .getEcCrossDcKmValues()
                .stream()
                .noneMatch(km -> km.getK() == k && km.getM() == m)) {
            throw new VossException(ErrorCategory.UNQUALIFIED_DATACENTERS_FOR_REPLICA_SCHEME,
                    String.valueOf(storagePolicy.getEcScheme().getDataCenters()));
        }
    }

    // Requires the requested k/m pair to be among the replicated EC options that fit the smallest
    // of the scheme's data centers; otherwise the error reports k, m and the data center names.
    private void validateReplicatedEcScheme(StoragePolicy storagePolicy) {
        StoragePolicyCapabilities capabilities = getStoragePolicyCapabilities(
                storagePolicy.getRegion(),
                storagePolicy.getEcScheme().getDataCenters());
        // cannot check sub-capabilities without super-capabilities.
        if (capabilities.getReplicasCap() == null) {
            throw new VossException(ErrorCategory.UNQUALIFIED_DATACENTERS_FOR_REPLICA_SCHEME,
                    String.valueOf(storagePolicy.getEcScheme().getDataCenters()));
        }

        final int k = storagePolicy.getEcScheme().getK();
        final int m = storagePolicy.getEcScheme().getM();
        if (capabilities.getReplicatedEcCap() == null
                || capabilities.getReplicatedEcCap()
                .getEcKmValues()
                .stream()
                .noneMatch(km -> km.getK() == k && km.getM() == m)) {
            throw new VossException(ErrorCategory.KM_FACTORS_NOT_SATISFIED_BY_DATACENTERS,
                    k, m, Arrays.toString(storagePolicy.getEcScheme().getDataCenters().toArray()));
        }
    }

    // The replication map is data center name to replica count. Example: with A at 3 nodes and B
    // at 5, {A:1, B:1} fails as too low because capacity 8 is above 2 and 1+1 is at most 2, while
    // {A:4} fails because A has only 3 nodes.
    private void validateReplicasScheme(StoragePolicy storagePolicy) {
        StoragePolicyCapabilities capabilities = getStoragePolicyCapabilities(
                storagePolicy.getRegion(),
                new HashSet<>(storagePolicy.getReplicationScheme().keySet()));
        // cannot check sub-capabilities without super-capabilities.
        if (capabilities.getReplicasCap() == null) {
            throw new VossException(ErrorCategory.UNQUALIFIED_DATACENTERS_FOR_REPLICA_SCHEME,
                    storagePolicy.getReplicationScheme().keySet().toString());
        }
        if (capabilities.getReplicasCap().getMaxReplicasNum() > 2
                && storagePolicy.getReplicationScheme()
                .values()
                .stream()
                .reduce(0, Integer::sum) <= 2) {
            // replicas number is too low.
            throw new VossException(ErrorCategory.REPLICAS_NUM_TOO_LOW,
                    storagePolicy.getReplicationScheme().keySet().toString());
        }
        // Each entry must name a data center found in the region and ask for no more replicas than
        // it has nodes.
        storagePolicy.getReplicationScheme().forEach((dc, nodes) -> {
            if (capabilities.getDataCenters()
                    .stream()
                    .noneMatch(dataCenter -> dataCenter.getName().equals(dc))) {
                throw new VossException(ErrorCategory.UNQUALIFIED_DATACENTERS_FOR_REPLICA_SCHEME, dc);
            }
            if (capabilities.getReplicasCap().getDcAssignment().get(dc) < nodes) {
                throw new VossException(ErrorCategory.NOT_ENOUGH_NODES_FOR_REPLICAS_SCHEME,
                        dc,
                        capabilities.getReplicasCap().getDcAssignment().get(dc),
                        nodes);
            }
        });
    }
}
