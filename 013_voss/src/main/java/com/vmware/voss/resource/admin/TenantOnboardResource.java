/*
 * Drives the tenant onboard flow by turning HTTP calls into TenantOnboardService calls: a POST
 * picks one of four start operations from the body's startFlow value, a DELETE cancels, and a GET
 * syncs and reports the timeline. The GET also hands the synced timeline to TenantService so the
 * tenant can be enabled from it, and answers 403 when account health is ABNORMAL. Two further GETs
 * list reusable accounts globally and sharable accounts per tenant. The four flow and
 * reusable-account endpoints carry the same @Excluded list for ECS, OSIS and CLOUDIAN.
 */
package com.vmware.voss.resource.admin;

import com.vmware.voss.PlatformType;
import com.vmware.voss.annotation.Excluded;
import com.vmware.voss.annotation.ExcludedOnPlatform;
import com.vmware.voss.annotation.PreAuthProviderAdmin;
import com.vmware.voss.error.BadRequestException;
import com.vmware.voss.error.ErrorCategory;
import com.vmware.voss.error.InvalidRequestException;
import com.vmware.voss.model.AccountResponse;
import com.vmware.voss.model.TenantOnboard;
import com.vmware.voss.model.TenantOnboardTimeline;
import com.vmware.voss.resource.CoreResourceBase;
import com.vmware.voss.service.TenantOnboardService;
import com.vmware.voss.service.TenantService;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.util.List;

import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

/**
 * REST API to handle the tenant onboard flow: start it (create, invite, reuse or share an account), cancel it and
 * poll its state.
 */
@Tag(name = "System Configuration")
@RestController
public class TenantOnboardResource extends CoreResourceBase
{
   /**
    * Owns every onboard step: start, cancel, sync and both account listings.
    */
   @Autowired
   private TenantOnboardService onboardService;

   /**
    * Used only by getFlow, after the sync, to apply the timeline to the tenant.
    */
   @Autowired
   private TenantService        tenantService;

   /**
    * Error key raised when the body or its startFlow is missing.
    */
   private static final String  ERROR_NULL_REQUEST_BODY = "ERROR_NULL_REQUEST_BODY";

   /**
    * Dispatches on startFlow and returns the timeline produced by the chosen service method; the
    * tenantId path value is passed along with the whole request.
    */
   @Excluded({ @ExcludedOnPlatform(platform = PlatformType.ECS), @ExcludedOnPlatform(platform = PlatformType.OSIS ),
            @ExcludedOnPlatform(platform = PlatformType.CLOUDIAN ) })
   @Operation(operationId = "start_tenant_onboard_flow")
   @PreAuthProviderAdmin
   @PostMapping(path = "/tenants/{tenantId}/onboard", consumes = MediaType.APPLICATION_JSON_VALUE, produces = MediaType.APPLICATION_JSON_VALUE)
   public TenantOnboardTimeline startFlow(
         @Parameter(description = "${api_param.tenantId}") @PathVariable("tenantId") String tenantId,
         @Parameter(description = "${api_param.onboard}") @RequestBody TenantOnboard request)
   {
      // Guards both a null body and a missing startFlow, since switching on a null enum would
      // throw NullPointerException.
      if (request != null && request.getStartFlow() != null)
      {
         switch (request.getStartFlow())
         {
         /*
          * CREATE:  Create an account for the tenant
          */
         case CREATE:
            return onboardService.createAccount(tenantId, request);

         /*
          * INVITE:  Invite an account for the tenant
          */
         case INVITE:
            return onboardService.inviteAccount(tenantId, request);

         /*
          * REUSE:  Reuse an existing account
          */
         case REUSE:
            return onboardService.reuseAccount(tenantId, request);

         /*
          * SHARE:  Share an existing account with the tenant
          */
         case SHARE:
            return onboardService.shareAccount(tenantId, request);

         // Reached for any startFlow constant outside the four handled cases; that constant is
         // passed as the error argument.
         default:
            throw new BadRequestException(ErrorCategory.INVALID_REQUEST,"INVALID_START_FLOW",
                  request.getStartFlow());
         }
      }

      // Both a null body and a body without startFlow end here with the same
      // ERROR_NULL_REQUEST_BODY key.
      throw new InvalidRequestException(ERROR_NULL_REQUEST_BODY);
   }

   /**
    * Cancels the flow; clean-before-ready defaults to false and is forwarded as is, and success
    * answers 204 with no body.
    */
   @Excluded({ @ExcludedOnPlatform(platform = PlatformType.ECS), @ExcludedOnPlatform(platform = PlatformType.OSIS),
            @ExcludedOnPlatform(platform = PlatformType.CLOUDIAN) })
   @Operation(operationId = "cancel_tenant_onboard_flow")
   @PreAuthProviderAdmin
   @DeleteMapping(path = "/tenants/{tenantId}/onboard", produces = MediaType.APPLICATION_JSON_VALUE)
   @ResponseStatus(HttpStatus.NO_CONTENT)
   public void cancelFlow(
         @Parameter(description = "${api_param.tenantId}") @PathVariable("tenantId") String tenantId,
         @RequestParam(value = "clean-before-ready", required = false, defaultValue = "false") boolean cleanBeforeReady)
   {
      onboardService.cancelFlow(tenantId, cleanBeforeReady);
   }

   @Excluded({ @ExcludedOnPlatform(platform = PlatformType.ECS), @ExcludedOnPlatform(platform = PlatformType.OSIS),
            @ExcludedOnPlatform(platform = PlatformType.CLOUDIAN) })
   @Operation(operationId = "get_tenant_onboard_flow")
   @PreAuthProviderAdmin
   @GetMapping(path = "/tenants/{tenantId}/onboard", produces = MediaType.APPLICATION_JSON_VALUE)
   public TenantOnboardTimeline getFlow(@Parameter(description = "${api_param.tenantId}") @PathVariable("tenantId") String tenantId,
         HttpServletResponse response)
   {
      // The sync must run first so the enable step sees the account's current state rather than a
      // stale timeline.
      TenantOnboardTimeline timeline = onboardService.syncAccountState(tenantId);

      // The returned timeline replaces the synced one, so the health check and the response
      // reflect whatever enableTenantByTimeline produced.
      timeline = tenantService.enableTenantByTimeline(timeline);

      // An ABNORMAL account only changes the status to 403; the timeline is still returned as the
      // response body.
      if (TenantOnboardTimeline.AccountHealth.ABNORMAL == timeline.getAccountHealth())
      {
         response.setStatus(HttpStatus.FORBIDDEN.value());
      }

      return timeline;
   }

   /**
    * Not tenant-scoped: the same account list is returned for any caller passing the
    * provider-admin check.
    */
   @Excluded({ @ExcludedOnPlatform(platform = PlatformType.ECS), @ExcludedOnPlatform(platform = PlatformType.OSIS),
            @ExcludedOnPlatform(platform = PlatformType.CLOUDIAN) })
   @Operation(operationId = "list_aws_reusable_accounts")
   @PreAuthProviderAdmin
   @GetMapping(path = "/reusable-accounts", produces = MediaType.APPLICATION_JSON_VALUE)
   public List<AccountResponse> getReusableAccounts()
   {
      return onboardService.getReusableAccounts();
   }

   /**
    * List the accounts that can be shared with the tenant
    *
    * @return List of Account objects
    */
   @Operation(operationId = "list_aws_sharable_accounts")
   @PreAuthProviderAdmin
   @GetMapping(path = "/tenants/{tenantId}/sharable-accounts", produces = MediaType.APPLICATION_JSON_VALUE)
   public List<AccountResponse> getSharableAccounts(@Parameter(description = "${api_param.tenantId}") @PathVariable("tenantId") String tenantId)
   {
      // Unlike the other endpoints here, this one has no @Excluded annotation; the tenantId is
      // forwarded directly to the service.
      return onboardService.getSharableAccounts(tenantId);
   }
}
