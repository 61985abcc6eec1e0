/*
 * Serves a paged, filterable list of storage tenants by resolving an AdminClient through the
 * inherited platformBeanFactory and forwarding the paging and filter values to it.
 */
package com.vmware.voss.resource.admin;

import com.vmware.voss.annotation.PreAuthAnyAdmin;
import com.vmware.voss.client.AdminClient;
import com.vmware.voss.model.Page;
import com.vmware.voss.model.internal.StorageTenant;
import com.vmware.voss.resource.CoreResourceBase;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.tags.Tag;

import org.springframework.http.MediaType;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * REST API to list storage tenants
 */
@Tag(name = "System Configuration")
@RestController
@Validated
public class StorageTenantResource extends CoreResourceBase
{
   /**
    * Offset and limit pass through the inherited getOffset and getLimit; filter defaults to the
    * empty string, so the client never receives null for it from binding.
    */
   @Operation(operationId = "list_storage_tenants")
   @PreAuthAnyAdmin
   @GetMapping(path = "/storage-tenants",
               produces = MediaType.APPLICATION_JSON_VALUE)
   public Page<StorageTenant> getPlatformGroups(
         @Parameter(description = "${api_param.offset}") @RequestParam(value = "offset", required = false) Long offset,
         @Parameter(description = "${api_param.limit}") @RequestParam(value = "limit", required = false) Long limit,
         @RequestParam(value = "filter", defaultValue = "", required = false) String filter)
   {
      // The client is looked up on every request rather than injected, so the bean the factory
      // returns at call time is the one used.
      AdminClient adminClient = platformBeanFactory.getPlatformBean(AdminClient.class);
      return adminClient.getStorageTenants(getOffset(offset), getLimit(limit), filter);
   }
}
