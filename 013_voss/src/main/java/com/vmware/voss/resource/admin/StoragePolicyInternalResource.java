/*
 * Exposes internal endpoints under /api/v1/internal, hidden from the generated API docs, for
 * reading and changing this region's storage policies and for updating which policies a tenant
 * uses. Handlers pass the bound values straight to StoragePolicyService or TenantService and
 * return their results. The only local logic is the region check on the listing call, which
 * compares the request against AppEnv's region. The plural /region-storage-policies path serves
 * listing and creation, while the singular /region-storage-policy path handles full update (PUT),
 * partial update (PATCH) and lookup by id.
 */
package com.vmware.voss.resource.admin;

import com.vmware.voss.AppEnv;
import com.vmware.voss.annotation.PreAuthAnyAdmin;
import com.vmware.voss.annotation.PreAuthProviderAdmin;
import com.vmware.voss.error.OssException;
import com.vmware.voss.model.StoragePolicy;
import com.vmware.voss.model.TenantStoragePolicy;
import com.vmware.voss.param.TenantsPageOptions;
import com.vmware.voss.service.StoragePolicyService;
import com.vmware.voss.service.TenantService;

import io.swagger.v3.oas.annotations.Hidden;
import io.swagger.v3.oas.annotations.Parameter;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * The class extends no base resource, so each route is exactly this prefix plus the method's own
 * mapping.
 */
@Hidden
@RestController
@RequestMapping(path = "/api/v1/internal")
public class StoragePolicyInternalResource {

    @Autowired
    AppEnv appEnv;

    @Autowired
    TenantService tenantService;

    @Autowired
    StoragePolicyService storagePolicyService;

    @PreAuthAnyAdmin
    @GetMapping(path = "/region-storage-policies", produces = MediaType.APPLICATION_JSON_VALUE)
    public List<StoragePolicy> getRegionStoragePolicies(@RequestParam(value = "region", required = true) String region,
                                                        @RequestParam(value="include-usage", required = false, defaultValue = "false") boolean withUsage) {
        // A blank region fails before the comparison, and only a region equal to this instance's
        // configured one is served. For example, asking a us-west instance for eu-central ends in
        // the 400 below.
        if (!StringUtils.isBlank(region) && this.appEnv.getRegion().equals(region)) {
            // Uses a default TenantsPageOptions and returns only the items of the resulting page;
            // include-usage defaults to false when omitted.
            return this.storagePolicyService.listRegionStoragePolicies(region, withUsage, new TenantsPageOptions()).getItems();
        }
        throw new OssException(HttpStatus.BAD_REQUEST, "ERROR_INVALID_REGION");
    }

    @PreAuthProviderAdmin
    @PostMapping(path = "/region-storage-policies", produces = MediaType.APPLICATION_JSON_VALUE, consumes = MediaType.APPLICATION_JSON_VALUE)
    public StoragePolicy createRegionStoragePolicy(@Parameter(description = "${api_param.storagePolicy}")
                                             @RequestBody StoragePolicy storagePolicy) {
        return this.storagePolicyService.createStoragePolicy(storagePolicy);
    }

    @PreAuthProviderAdmin
    @PutMapping(path = "/region-storage-policy", produces = MediaType.APPLICATION_JSON_VALUE, consumes = MediaType.APPLICATION_JSON_VALUE)
    public StoragePolicy updateRegionStoragePolicy(@Parameter(description = "${api_param.storagePolicy}")
                                                   @RequestBody StoragePolicy storagePolicy) {
        return this.storagePolicyService.updateStoragePolicy(storagePolicy);
    }

    @PreAuthAnyAdmin
    @PostMapping(path = "/tenant-storage-policy", produces = MediaType.APPLICATION_JSON_VALUE, consumes = MediaType.APPLICATION_JSON_VALUE)
    public TenantStoragePolicy updateTenantStoragePolicy(@Parameter(description = "${api_param.tenantStoragePolicy}")
                                            @RequestBody TenantStoragePolicy tenantStoragePolicy) {
        // The tenant id comes from the request body rather than the path, so the body must carry
        // it for the right tenant to be updated.
        return this.tenantService.updateTenantUsedStoragePolicies(tenantStoragePolicy.getTenantId(), tenantStoragePolicy);
    }

    /**
     * Shares its path with the PUT above, but sends the body to the service's patch method instead
     * of updateStoragePolicy.
     */
    @PreAuthProviderAdmin
    @PatchMapping(path = "/region-storage-policy", produces = MediaType.APPLICATION_JSON_VALUE, consumes = MediaType.APPLICATION_JSON_VALUE)
    public StoragePolicy patchRegionStoragePolicy(@Parameter(description = "${api_param.storagePolicy}")
                                            @RequestBody StoragePolicy storagePolicy) {
        return this.storagePolicyService.patchStoragePolicy(storagePolicy);
    }

    /**
     * Has the same Java name as the region listing handler but is a separate overload that looks
     * up one policy by id, passing a fixed false to the service.
     */
    @PreAuthProviderAdmin
    @GetMapping(path = "/region-storage-policy/{storagePolicyId}", produces = MediaType.APPLICATION_JSON_VALUE)
    public StoragePolicy getRegionStoragePolicies(@Parameter(description = "${api_param.storagePolicyId}")
                                                  @PathVariable("storagePolicyId") String storagePolicyId) {
        return this.storagePolicyService.getStoragePolicy(storagePolicyId, false);
    }
}
