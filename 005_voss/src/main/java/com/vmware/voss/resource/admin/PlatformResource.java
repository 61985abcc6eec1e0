/*
 * Pages through the platform list for any admin at /api/v1/core/platforms, with optional offset,
 * limit and a text filter.
 */
package com.vmware.voss.resource.admin;

import com.vmware.voss.annotation.PreAuthAnyAdmin;
import com.vmware.voss.model.Page;
import com.vmware.voss.model.Platform;
import com.vmware.voss.resource.CoreResourceBase;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.tags.Tag;

import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@Tag(name = "System Configuration")
@RestController
public class PlatformResource extends CoreResourceBase {
	
	@Operation(operationId = "list_platforms")
	@PreAuthAnyAdmin
	@GetMapping(path = "/platforms", produces = MediaType.APPLICATION_JSON_VALUE)
	public Page<Platform> getPlatforms(
			@Parameter(description = "${api_param.offset}") @RequestParam(value = "offset", required = false) Long offset,
			@Parameter(description = "${api_param.limit}") @RequestParam(value = "limit", required = false) Long limit,
			@RequestParam(value = "filter", defaultValue = "", required = false) String filter
			) {
		// offset and limit pass through the inherited getOffset and getLimit, which receive null
		// when the query parameters are absent. filter defaults to an empty string.
		return platformService.getPlatforms(getOffset(offset), getLimit(limit), filter);
	}
}
