/*
 * Exposes storage policy CRUD and a capabilities query over HTTP by turning request parameters
 * into calls on the injected StoragePolicyService, which does all the work and supplies every
 * return value. Each endpoint carries the same @Excluded list for the ECS, AMAZON and OSIS
 * platform types. The two policy reads carry @PreAuthAnyAdmin, while create, update, patch, delete
 * and the capabilities lookup carry @PreAuthProviderAdmin. The class keeps no state of its own
 * beyond the service reference, and the endpoints need no particular call order.
 */
package com.vmware.voss.resource.admin;

import com.vmware.voss.PlatformType;
import com.vmware.voss.annotation.Excluded;
import com.vmware.voss.annotation.ExcludedOnPlatform;
import com.vmware.voss.annotation.PreAuthAnyAdmin;
import com.vmware.voss.annotation.PreAuthProviderAdmin;
import com.vmware.voss.model.Page;
import com.vmware.voss.model.StoragePolicy;
import com.vmware.voss.model.StoragePolicyCapabilities;
import com.vmware.voss.param.PageOptions;
import com.vmware.voss.resource.CoreResourceBase;
import com.vmware.voss.service.StoragePolicyService;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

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

/**
 * REST API to manage storage policies
 */
@Tag(name = "Storage Policy")
@RestController
public class StoragePolicyResource extends CoreResourceBase
{
   /**
    * The only collaborator; every handler delegates to it and returns its result unchanged.
    */
   @Autowired
   private StoragePolicyService storagePolicyService;

   /**
    * Lists policies page by page, optionally scoped to one region and with usage figures only when
    * include-usage is true; offset and limit pass through the inherited getOffset and getLimit
    * before reaching the service.
    */
   @Excluded({ @ExcludedOnPlatform(platform = PlatformType.ECS), @ExcludedOnPlatform(platform = PlatformType.AMAZON),
               @ExcludedOnPlatform(platform = PlatformType.OSIS) })
   @Operation(operationId = "list_storage_policies")
   @PreAuthAnyAdmin
   @GetMapping(path = "/storage-policies",
               produces = MediaType.APPLICATION_JSON_VALUE)
   @ResponseStatus(HttpStatus.OK)
   public Page<StoragePolicy> getStoragePolicies(
         @Parameter(description = "${api_param.region}") @RequestParam(value = "region", required = false) String region,
         @Parameter(description = "${api_param.buckets}") @RequestParam(value = "include-usage", required = false, defaultValue = "false") boolean withUsage,
         @Parameter(description = "${api_param.offset}") @RequestParam(value = "offset", required = false) Long offset,
         @Parameter(description = "${api_param.limit}") @RequestParam(value = "limit", required = false) Long limit,
         @Parameter(description = "${api_param.order}") @RequestParam(value = "order", required = false) String order,
         @Parameter(description = "${api_param.filter}") @RequestParam(value = "filter", defaultValue = "", required = false) String filter)
   {
      // Order and filter go into PageOptions as given; filter is never null from binding because
      // it defaults to the empty string, while order may be null.
      PageOptions pageOptions = new PageOptions(getOffset(offset), getLimit(limit), order, filter);
      // isBlank treats null, empty and whitespace-only regions alike, so region="  " lists
      // policies from all regions, whereas region="us-1" calls the region-scoped lookup with the
      // same usage flag and page options.
      return StringUtils.isBlank(region) ? storagePolicyService.listStoragePolicies(withUsage, pageOptions) :
            storagePolicyService.listRegionStoragePolicies(region, withUsage, pageOptions);
   }

   /**
    * Fetches one policy by id; include-usage defaults to false, so usage is requested only when
    * the caller sets it explicitly.
    */
   @Excluded({ @ExcludedOnPlatform(platform = PlatformType.ECS), @ExcludedOnPlatform(platform = PlatformType.AMAZON),
               @ExcludedOnPlatform(platform = PlatformType.OSIS) })
   @Operation(operationId = "get_storage_policy")
   @PreAuthAnyAdmin
   @GetMapping(path = "/storage-policies/{storagePolicyId}",
               produces = MediaType.APPLICATION_JSON_VALUE)
   @ResponseStatus(HttpStatus.OK)
   public StoragePolicy getStoragePolicy(
         @Parameter(description = "${api_param.storagePolicyId}") @PathVariable(value = "storagePolicyId") String storagePolicyId,
         @Parameter(description = "${api_param.buckets}") @RequestParam(value = "include-usage", required = false, defaultValue = "false") boolean withUsage)
   {
      return storagePolicyService.getStoragePolicy(storagePolicyId, withUsage);
   }

   /**
    * Creates a policy from the JSON body and answers 201 Created with whatever the service
    * returns, not the submitted object.
    */
   @Excluded({ @ExcludedOnPlatform(platform = PlatformType.ECS), @ExcludedOnPlatform(platform = PlatformType.AMAZON),
               @ExcludedOnPlatform(platform = PlatformType.OSIS) })
   @Operation(operationId = "create_storage_policy")
   @PreAuthProviderAdmin
   @PostMapping(path = "/storage-policies",
                produces = MediaType.APPLICATION_JSON_VALUE, consumes = MediaType.APPLICATION_JSON_VALUE)
   @ResponseStatus(HttpStatus.CREATED)
   public StoragePolicy createStoragePolicy(
         @Parameter(description = "${api_param.storagePolicy}") @RequestBody StoragePolicy storagePolicy)
   {
      return storagePolicyService.createStoragePolicy(storagePolicy);
   }

   /**
    * Full replacement of the policy named in the path.
    */
   @Excluded({ @ExcludedOnPlatform(platform = PlatformType.ECS), @ExcludedOnPlatform(platform = PlatformType.AMAZON),
               @ExcludedOnPlatform(platform = PlatformType.OSIS) })
   @Operation(operationId = "update_storage_policy")
   @PreAuthProviderAdmin
   @PutMapping(path = "/storage-policies/{storagePolicyId}",
               produces = MediaType.APPLICATION_JSON_VALUE, consumes = MediaType.APPLICATION_JSON_VALUE)
   @ResponseStatus(HttpStatus.OK)
   public StoragePolicy updateStoragePolicy(
         @Parameter(description = "${api_param.storagePolicyId}") @PathVariable(value = "storagePolicyId") String storagePolicyId,
         @Parameter(description = "${api_param.storagePolicy}") @RequestBody StoragePolicy storagePolicy)
   {
      // The path id overwrites any id in the body before delegating, so a body carrying id "a"
      // sent to /storage-policies/b updates b; the deserialized object is changed in place.
      storagePolicy.setId(storagePolicyId);
      return storagePolicyService.updateStoragePolicy(storagePolicy);
   }

   /**
    * Partial update; unlike the PUT handler it calls patchStoragePolicy, leaving the service to
    * decide which body fields apply.
    */
   @Excluded({ @ExcludedOnPlatform(platform = PlatformType.ECS), @ExcludedOnPlatform(platform = PlatformType.AMAZON),
               @ExcludedOnPlatform(platform = PlatformType.OSIS) })
   @Operation(operationId = "partially_update_storage_policy")
   @PreAuthProviderAdmin
   @PatchMapping(path = "/storage-policies/{storagePolicyId}",
                 produces = MediaType.APPLICATION_JSON_VALUE, consumes = MediaType.APPLICATION_JSON_VALUE)
   @ResponseStatus(HttpStatus.OK)
   public StoragePolicy patchStoragePolicy(
         @Parameter(description = "${api_param.storagePolicyId}") @PathVariable(value = "storagePolicyId") String storagePolicyId,
         @Parameter(description = "${api_param.storagePolicy}") @RequestBody StoragePolicy storagePolicy)
   {
      // Same rule as the full update: the path id wins, so the body never needs to repeat the id.
      storagePolicy.setId(storagePolicyId);
      return storagePolicyService.patchStoragePolicy(storagePolicy);
   }

   /**
    * Deletes by id and answers 204 No Content; nothing is checked here, so any failure comes from
    * the service.
    */
   @Excluded({ @ExcludedOnPlatform(platform = PlatformType.ECS), @ExcludedOnPlatform(platform = PlatformType.AMAZON),
               @ExcludedOnPlatform(platform = PlatformType.OSIS) })
   @Operation(operationId = "delete_storage_policy")
   @PreAuthProviderAdmin
   @DeleteMapping(path = "/storage-policies/{storagePolicyId}",
                  produces = MediaType.APPLICATION_JSON_VALUE)
   @ResponseStatus(HttpStatus.NO_CONTENT)
   public void deleteStoragePolicy(
         @Parameter(description = "${api_param.storagePolicyId}") @PathVariable(value = "storagePolicyId") String storagePolicyId)
   {
      storagePolicyService.deleteStoragePolicy(storagePolicyId);
   }

   /**
    * Reports capabilities for an optional region and an optional comma-separated list of data
    * centers.
    */
   @Excluded({ @ExcludedOnPlatform(platform = PlatformType.ECS), @ExcludedOnPlatform(platform = PlatformType.AMAZON),
               @ExcludedOnPlatform(platform = PlatformType.OSIS) })
   @Operation(operationId = "list_storage_policy_capabilities")
   @PreAuthProviderAdmin
   @GetMapping(path = "/storage-policy-capabilities",
               produces = MediaType.APPLICATION_JSON_VALUE)
   @ResponseStatus(HttpStatus.OK)
   public StoragePolicyCapabilities getStoragePolicyCaps(
         @Parameter(description = "${api_param.buckets}") @RequestParam(value = "data-centers", required = false) String dataCenters,
         @Parameter(description = "${api_param.region}") @RequestParam(value = "region", required = false) String region)
   {
      // Region goes through unchanged, even when null or blank. Null or empty data-centers become
      // an empty set; otherwise StringUtils.split drops empty tokens and the HashSet removes
      // repeats, so "dc1,,dc2,dc1" yields {dc1, dc2}. Tokens are not trimmed, so "dc1, dc2" keeps
      // the leading space in " dc2".
      return storagePolicyService.getStoragePolicyCapabilities(region, StringUtils.isEmpty(dataCenters) ? Collections.emptySet() :
            new HashSet<>(Arrays.asList(StringUtils.split(dataCenters, ","))));
   }
}
