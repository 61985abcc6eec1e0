/*
 * Lists KMS keys for tenant users at /api/v1/core/kms-keys, passing a page size to KmsService and
 * returning its result.
 */
package com.vmware.voss.resource.admin;

import com.vmware.voss.annotation.PreAuthTenantUser;
import com.vmware.voss.model.ListKmsKeysResult;
import com.vmware.voss.resource.CoreResourceBase;
import com.vmware.voss.service.KmsService;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.tags.Tag;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@Tag(name = "User Management")
@RestController
public class KmsResource extends CoreResourceBase {

	@Autowired
	private KmsService kmsService;

	@Operation(operationId = "list_kms_keys")
	@PreAuthTenantUser
	@GetMapping(path = "/kms-keys", produces = MediaType.APPLICATION_JSON_VALUE)
	public ListKmsKeysResult listKeys(
		@Parameter(description = "${api_param.limit}") @RequestParam(value = "limit", required = false, defaultValue = "1000") Integer limit
	) {
		return kmsService.listKeys(limit);
	}
}
