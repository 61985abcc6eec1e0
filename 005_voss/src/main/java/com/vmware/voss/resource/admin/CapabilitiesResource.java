/*
 * Read-only GET at /api/v1/core/caps, allowed by PreAuthAnyUser, that returns the platform
 * capabilities. It takes no parameters and reads only from the inherited platformService.
 */
package com.vmware.voss.resource.admin;

import com.vmware.voss.annotation.PreAuthAnyUser;
import com.vmware.voss.model.PlatformsCaps;
import com.vmware.voss.resource.CoreResourceBase;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

@Tag(name = "System Configuration")
@RestController
public class CapabilitiesResource extends CoreResourceBase {

	@Operation(operationId = "list_platform_capabilities", description = "Describe both management and S3 APIs capabilities of the storage platform.")
	@PreAuthAnyUser
	@GetMapping(path="/caps", produces = MediaType.APPLICATION_JSON_VALUE)
	public PlatformsCaps listCapabilities() {

	 	// The service result is returned directly, with no filtering or copying here.
	 	return platformService.getPlatformsCaps();	
	}	
}
