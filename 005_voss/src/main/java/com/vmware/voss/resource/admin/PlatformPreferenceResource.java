/*
 * Provider-admin endpoints at /api/v1/core/platform-preference that read and replace platform
 * preferences. Each endpoint is a single call to PlatformPreferencesService, which holds all the
 * logic.
 */
package com.vmware.voss.resource.admin;

import com.vmware.voss.annotation.PreAuthProviderAdmin;
import com.vmware.voss.model.PlatformsPreferences;
import com.vmware.voss.resource.CoreResourceBase;
import com.vmware.voss.service.PlatformPreferencesService;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

@Tag(name = "System Configuration")
@RestController
@Validated
public class PlatformPreferenceResource extends CoreResourceBase {

	@Autowired
	private PlatformPreferencesService platformPreferencesService;

	@Operation(operationId = "get_platform_preference")
	@PreAuthProviderAdmin
	@GetMapping(path = "/platform-preference", produces = MediaType.APPLICATION_JSON_VALUE)
	public PlatformsPreferences getPlatformsPreference(){
		return platformPreferencesService.getPlatformsPreferences();
	}

	@Operation(operationId = "update_platform_preference")
	@PreAuthProviderAdmin
	@PutMapping(path = "/platform-preference", produces = MediaType.APPLICATION_JSON_VALUE,
			consumes = MediaType.APPLICATION_JSON_VALUE)
	public PlatformsPreferences updatePlatformPreference(@RequestBody PlatformsPreferences platformsPreferences){
		return platformPreferencesService.updatePlatformsPreferences(platformsPreferences);
	}
}
