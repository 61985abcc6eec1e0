package com.vmware.voss.service;

import com.vmware.voss.model.AccountResponse;
import com.vmware.voss.model.TenantOnboard;
import com.vmware.voss.model.TenantOnboardTimeline;

import java.util.List;

/**
 * Entry points for account onboarding. The create, invite, share and reuse flows each take a
 * tenant id and a TenantOnboard. Each returns the timeline as it stands at the start, so the flow
 * goes on after the call returns. getSharableAccounts is scoped by region, but getReusableAccounts
 * is not.
 */
public interface TenantOnboardService {

   /**
    * Start creating account flow
    * @param tenantId
    *           id of tenant
    * @param tenantOnboard
    *           onboard info
    * @return timeline at start
    */
   TenantOnboardTimeline createAccount(String tenantId, TenantOnboard tenantOnboard);

   /**
    * Start invite account flow
    * @param tenantId
    *           id of tenant
    * @param tenantOnboard
    *           onboard info
    * @return timeline at start
    */
   TenantOnboardTimeline inviteAccount(String tenantId, TenantOnboard tenantOnboard);

   /**
    * Start share account flow
    * @param tenantId
    *           id of tenant
    * @param tenantOnboard
    *           onboard info
    * @return timeline at start
    */
   TenantOnboardTimeline shareAccount(String tenantId, TenantOnboard tenantOnboard);

   /**
    * Start reuse account flow
    * @param tenantId
    *           id of tenant
    * @param tenantOnboard
    *           onboard info
    * @return timeline at start
    */
   TenantOnboardTimeline reuseAccount(String tenantId, TenantOnboard tenantOnboard);

   /**
    * Cancel current account action
    * @param tenantId
    *           id of tenant
    * @param forceCancel
    *           if need to force cancel flow
    */
   void cancelFlow(String tenantId, boolean forceCancel);

   /**
    * Sync onboard account info from platform works of account life circle
    * @param tenantId
    *           id of tenant
    * @return ledger timeline of tenant
    */
   TenantOnboardTimeline syncAccountState(String tenantId);

   /**
    * Transfer target timeline to enabled tenant
    * @param timeline
    *           target timeline
    * @return enabled timeline of tenant
    */
   TenantOnboardTimeline transferTimelineToEnabled(TenantOnboardTimeline timeline);

   /**
    * Retrieve all reusable accounts for the platform
    *
    * @return list of reusable accounts
    */
   List<AccountResponse> getReusableAccounts();

   /**
    * Get all sharable accounts
    * @param region
    *           target region info
    * @return list of sharable accounts
    */
   List<AccountResponse> getSharableAccounts(String region);
}
