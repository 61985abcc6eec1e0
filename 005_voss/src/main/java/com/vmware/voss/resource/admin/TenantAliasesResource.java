/*
 * Provider-admin endpoints that manage tenant aliases under /api/v1/core, all delegating to
 * TenantAliasService. The singular /tenant-alias path offers a list-based PUT and a hidden GET.
 * The plural /tenant-aliases path supports add, paged listing with association filters, and fetch,
 * patch and revert by tenant id. Write endpoints return the Task from the service rather than the
 * changed alias.
 */
package com.vmware.voss.resource.admin;

import com.vmware.voss.annotation.PreAuthProviderAdmin;
import com.vmware.voss.error.InvalidRequestException;
import com.vmware.voss.model.Page;
import com.vmware.voss.model.Task;
import com.vmware.voss.model.TenantAlias;
import com.vmware.voss.param.PageOptions;
import com.vmware.voss.resource.CoreResourceBase;
import com.vmware.voss.service.TenantAliasService;

import io.swagger.v3.oas.annotations.Hidden;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.util.List;

import org.apache.logging.log4j.util.Strings;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@Tag(name = "System Configuration")
@RestController
public class TenantAliasesResource extends CoreResourceBase {
	/**
	 * Package-private injected service used by every endpoint in this class.
	 */
	@Autowired
	TenantAliasService aliasService;

	@Operation(operationId = "update_tenant_aliases")
	@PreAuthProviderAdmin
	@PutMapping(path = "/tenant-alias", consumes = MediaType.APPLICATION_JSON_VALUE, produces = MediaType.APPLICATION_JSON_VALUE)
	public Task updateTenantAliasesP1Patch(@Parameter(description = "${api_param.tenant_aliases}") @RequestBody List<TenantAlias> aliasList) {

		return aliasService.putLegacyTenantAliases(aliasList);
	}

	/**
	 * Hidden from the docs; it shares the operationId list_tenant_aliases with getTenantAliases
	 * below.
	 */
	@Hidden
	@Operation(operationId = "list_tenant_aliases")
	@PreAuthProviderAdmin
	@GetMapping(path = "/tenant-alias", produces = MediaType.APPLICATION_JSON_VALUE)
	public Page<TenantAlias> getTenantAliasesP1Patch() {

		// Uses a default PageOptions, so no offset, limit or filter comes from the request.
		return aliasService.getTenantAliases(new PageOptions());
	}

	@Operation(operationId = "add_tenant_aliases")
	@PreAuthProviderAdmin
	@PostMapping(path = "/tenant-aliases", consumes = MediaType.APPLICATION_JSON_VALUE, produces = MediaType.APPLICATION_JSON_VALUE)
	public Task updateTenantAliases(@Parameter(description = "${api_param.tenant_alias}") @RequestBody TenantAlias tenantAlias) {

		return aliasService.addOrUpdateTenantAlias(tenantAlias);
	}

	@Operation(operationId = "list_tenant_aliases")
	@PreAuthProviderAdmin
	@GetMapping(path = "/tenant-aliases", produces = MediaType.APPLICATION_JSON_VALUE)
	public Page<TenantAlias> getTenantAliases(@Parameter(description = "${api_param.offset}") @RequestParam(value = "offset", required = false) Long offset,
			@Parameter(description = "${api_param.limit}") @RequestParam(value = "limit", required = false) Long limit,
			@Parameter(description = "${api_param.filter}") @RequestParam(value = "filter", defaultValue = "", required = false) String filter,
			@Parameter(description = "${api_param.associated-org-id}") @RequestParam(value = "associated-org-id", required = false) String tenantId,
			@Parameter(description = "${api_param.storage-tenant-id}") @RequestParam(value = "storage-tenant-id", required = false) String groupId,
			@Parameter(description = "${api_param.validate}") @RequestParam(value = "validate", required = false) Boolean validate
			) {
		// Paging options are built before the branch, so both listing paths use the same offset,
		// limit and filter.
		PageOptions pageOptions = new PageOptions(getOffset(offset), getLimit(limit), null, filter);
		// Only when both association filters are blank, meaning null, empty or whitespace, are all
		// aliases listed. If either is given, the associated query runs, and validate may be null.
		// For example, storage-tenant-id=g1 alone calls getAssociatedTenantAliases(null, "g1",
		// validate, ...).
		if (Strings.isBlank(tenantId) && Strings.isBlank(groupId)) {
			return aliasService.getTenantAliases(pageOptions);
		} else {
			return aliasService.getAssociatedTenantAliases(tenantId, groupId, validate, pageOptions);
		}
	}

	@Operation(operationId = "get_tenant_alias")
	@PreAuthProviderAdmin
	@GetMapping(path = "/tenant-aliases/{tenantId}", produces = MediaType.APPLICATION_JSON_VALUE)
	public TenantAlias getTenantAliasForTenant(
			@Parameter(description = "${api_param.tenantId}") @PathVariable("tenantId") String tenantId) {

		// Tenant id comes from the path; lookup and any not-found handling are left to the
		// service.
		return aliasService.getTenantAlias(tenantId);
	}

	@Operation(operationId = "update_tenant_alias")
	@PreAuthProviderAdmin
	@PatchMapping(path = "/tenant-aliases/{tenantId}", consumes = MediaType.APPLICATION_JSON_VALUE, produces = MediaType.APPLICATION_JSON_VALUE)
	public Task updateTenantAliasForTenant(@Parameter(description = "${api_param.tenantId}") @PathVariable("tenantId") String tenantId,
			@Parameter(description = "${api_param.tenant_alias}") @RequestBody TenantAlias alias) {
		// The path id must equal the body's org id. A body with org id "t2" sent to path "t1" is
		// rejected with both ids, as is a body whose org id is null. A null body skips the check
		// and is passed on.
		if (alias != null && !tenantId.equals(alias.getOrgId())) {
			// Inconsistent endpoint and argument
			throw new InvalidRequestException("ERROR_TENANT_ID_NOT_MATCH", tenantId, alias.getOrgId()); 
		}
		return aliasService.addOrUpdateTenantAlias(alias);
	}
	
	@Operation(operationId = "revert_tenant_alias")
	@PreAuthProviderAdmin
	@DeleteMapping(path = "/tenant-aliases/{tenantId}", produces = MediaType.APPLICATION_JSON_VALUE)
	public Task revertTenantAliasForTenant(
			@Parameter(description = "${api_param.tenantId}") @PathVariable("tenantId") String tenantId) {

		// DELETE reverts the tenant's alias through the service and returns the resulting Task.
		return aliasService.revertTenantAlias(tenantId);
	}
}
