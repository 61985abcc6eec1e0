/*
 * Provider-admin GET and PUT on /api/v1/core/s3-cors that read and replace the global S3 CORS
 * setting. Both delegate to the injected GlobalCorsHandler, so the handler owns storage and any
 * checks of the setting.
 */
package com.vmware.voss.resource.admin;

import com.vmware.voss.annotation.PreAuthProviderAdmin;
import com.vmware.voss.model.GlobalCors;
import com.vmware.voss.resource.CoreResourceBase;
import com.vmware.voss.service.impl.GlobalCorsHandler;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.tags.Tag;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

@Tag(name = "System Configuration")
@RestController
public class GlobalCorsResource extends CoreResourceBase {
	/**
	 * Field-injected handler shared by both endpoints.
	 */
	@Autowired
	GlobalCorsHandler globalCorsHandler;
	
	@Operation(operationId = "get_global_cors")
	@PreAuthProviderAdmin
	@GetMapping(path = "/s3-cors", produces = MediaType.APPLICATION_JSON_VALUE)
	public GlobalCors getGlobalCors() {
		return globalCorsHandler.getGlobalCors();
	}
	
	@Operation(operationId = "update_global_cors")
	@PreAuthProviderAdmin
	@PutMapping(path = "/s3-cors", consumes = MediaType.APPLICATION_JSON_VALUE, produces = MediaType.APPLICATION_JSON_VALUE)
	public GlobalCors updateGlobalCors(	@Parameter(description = "${api_param.globalCors}") @RequestBody GlobalCors globalCors) {
		return globalCorsHandler.setGlobalCors(globalCors);
	}
}
