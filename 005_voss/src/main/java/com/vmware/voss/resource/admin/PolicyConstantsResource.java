/*
 * Three read-only GETs, hidden from the OpenAPI description, that return maps of string lists for
 * policy condition types, condition keys and actions. Each delegates to PolicyConstantsService. No
 * produces type is declared, so Spring picks the response format.
 */
package com.vmware.voss.resource.admin;

import com.vmware.voss.annotation.PreAuthAnyUser;
import com.vmware.voss.resource.CoreResourceBase;
import com.vmware.voss.service.PolicyConstantsService;

import io.swagger.v3.oas.annotations.Hidden;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

@Hidden
@Tag(name = "System Configuration")
@RestController
public class PolicyConstantsResource extends CoreResourceBase {

	/**
	 * Field-injected service backing all three endpoints.
	 */
	@Autowired
	private PolicyConstantsService policyConstantsService;

	@Operation(operationId = "list_policy_condition_types")
	@GetMapping(path = "/policy-condition-types")
	@PreAuthAnyUser
	public Map<String, List<String>> getPolicyConditionTypes(){
		return policyConstantsService.getPolicyConditionTypes();
	}

	@Operation(operationId = "list_policy_condition_keys")
	@GetMapping(path = "/policy-condition-keys")
	@PreAuthAnyUser
	public Map<String, List<String>> getPolicyConditionKeys(){
		return policyConstantsService.getPolicyConditionKeys();
	}

	@Operation(operationId = "list_policy_actions")
	@GetMapping(path = "/policy-actions")
	@PreAuthAnyUser
	public Map<String, List<String>> getPolicyActions(){
		return policyConstantsService.getPolicyActions();
	}
}
