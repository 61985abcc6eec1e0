/*
 * Lets tenant admins read and replace a tenant's server-side encryption configuration through
 * TenantEncryptionService, and lists the available SSE types and SSE-C algorithms from the
 * ConstantEntityFactory singleton. The get and put handlers are keyed by the tenantId path
 * segment; the two list endpoints take no input and do not touch the service.
 */
package com.vmware.voss.resource.admin;

import com.vmware.voss.annotation.PreAuthTenantAdmin;
import com.vmware.voss.model.DescriptiveEntity;
import com.vmware.voss.model.TenantEncryptionConfig;
import com.vmware.voss.resource.CoreResourceBase;
import com.vmware.voss.service.ConstantEntityFactory;
import com.vmware.voss.service.TenantEncryptionService;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

/**
 * REST API to manage tenant SSE configuration
 */
@Tag(name = "Tenant Encryption")
@RestController
public class TenantEncryptionResource extends CoreResourceBase
{
   /**
    * Package-private injected service used only by the two sse-config handlers.
    */
   @Autowired
   TenantEncryptionService tenantEncryptionService;

   /**
    * Returns the tenant's configuration exactly as the service supplies it.
    */
   @Operation(operationId = "get_tenant_sse_config")
   @PreAuthTenantAdmin
   @GetMapping(path = "/tenants/{tenantId}/sse-config",
                  produces = MediaType.APPLICATION_JSON_VALUE)
   public TenantEncryptionConfig getTenantSSEConfig(
         @Parameter(description = "${api_param.tenantId}")  @PathVariable("tenantId") String tenantId)
   {
      return tenantEncryptionService.getConfig(tenantId);
   }

   /**
    * Replaces the configuration with the request body and returns the service's result rather than
    * echoing the body.
    */
   @Operation(operationId = "update_tenant_sse_config")
   @PreAuthTenantAdmin
   @PutMapping(path = "/tenants/{tenantId}/sse-config",
           consumes = MediaType.APPLICATION_JSON_VALUE,
       produces = MediaType.APPLICATION_JSON_VALUE)
   public TenantEncryptionConfig updateTenantSSEConfig(
     @Parameter(description = "${api_param.tenantId}") @PathVariable("tenantId") String tenantId,
     @Parameter(description = "${api_param.sseConfig}") @RequestBody TenantEncryptionConfig config)
   {
      return tenantEncryptionService.setConfig(tenantId, config);
   }

   /**
    * Neither list endpoint has a tenant in its path, so every caller receives the same list
    * regardless of tenant.
    */
   @Operation(operationId = "list_tenant_sse_c_algorithms")
   @PreAuthTenantAdmin
   @GetMapping(path = "/sse-c-algorithms",
               produces = MediaType.APPLICATION_JSON_VALUE)
   public List<DescriptiveEntity> getSSECAlgorithms()
   {
      return ConstantEntityFactory.INSTANCE.getSseCAlgorithms();
   }

   /**
    * Reads the same shared constant source as the SSE-C algorithm list, through the one INSTANCE.
    */
   @Operation(operationId = "list_tenant_sse_types")
   @PreAuthTenantAdmin
   @GetMapping(path = "/sse-types", produces = MediaType.APPLICATION_JSON_VALUE)
   public List<DescriptiveEntity> getSSETypes()
   {
      return ConstantEntityFactory.INSTANCE.getSseTypes();
   }
}
