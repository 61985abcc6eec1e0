package com.vmware.voss.service;

import com.vmware.voss.data.model.OnboardTimeline;
import com.vmware.voss.data.model.TenantInfo;
import com.vmware.voss.model.AccountFlow;
import com.vmware.voss.model.AccountState;
import com.vmware.voss.model.TenantOnboardTimeline;
import com.vmware.voss.model.internal.StateTransfer;

import java.util.List;

/**
 * A tenant's onboarding flow, kept as a timeline of account states. In every create method userId
 * comes before accountId, so check the argument order when calling. clearAndCreateTimeline starts
 * a new flow from an AccountFlow. createAndTransferTimeline carries states over through a
 * StateTransfer. createTimeline also fixes the initial AccountState. validateAccountSharedByOthers
 * is true only when a tenant other than againstTenantId holds an active timeline for the account,
 * so passing the caller's own tenant id excludes it.
 */
public interface OnboardTimelineService {

   /**
    * Get timeline of tenant
    * @param tenantId
    *           id of tenant
    * @return timeline of tenant
    */
   TenantOnboardTimeline getTimeline(String tenantId);

   /**
    * Validate if there exists active timeline of tenant
    * @param accountId
    *           id of account
    * @param againstTenantId
    *           id of tenant which against the found timeline
    * @return true if tenant other than againstTenantId exists
    */
   boolean validateAccountSharedByOthers(String accountId, String againstTenantId);

   /**
    * Clear and create timeline for tenant
    * @param tenantInfo
    *           target tenant
    * @param accountId
    *           id of account
    * @param userId
    *           id of user
    * @param action
    *           what flow should apply to new one
    * @param isSharable
    *           if flow is sharable
    * @return timeline when success
    */
   TenantOnboardTimeline clearAndCreateTimeline(TenantInfo tenantInfo, String userId, String accountId,
         AccountFlow action, boolean isSharable);

   /**
    * Clear old and create new timeline for tenant by transferring state
    * @param tenantInfo
    *           target tenant
    * @param userId
    *           id of user
    * @param accountId
    *           id of account
    * @param stateTransfer
    *           what states should transfer from old one to new one
    * @param isSharable
    *           if flow is sharable
    * @return created timeline
    */
   TenantOnboardTimeline createAndTransferTimeline(TenantInfo tenantInfo, String userId, String accountId,
         StateTransfer stateTransfer, boolean isSharable);

   /**
    * Create timeline for tenant with target info
    * @param tenantInfo
    *           target tenant
    * @param userId
    *           id of user
    * @param accountId
    *           id of account
    * @param action
    *           what flow should apply to new one
    * @param initState
    *           initial state of flow
    * @param isShared
    *           if flow is sharable
    * @return created timeline
    */
   TenantOnboardTimeline createTimeline(TenantInfo tenantInfo, String userId, String accountId, AccountFlow action,
         AccountState initState, boolean isShared);

   /**
    * Set timeline inactive
    * @param timeline
    *           target timeline
    * @param tenantInfo
    *           tenant of timeline
    * @return true when success
    */
   boolean setTimelineInactive(TenantOnboardTimeline timeline, TenantInfo tenantInfo);

   /**
    * Transferring timeline
    * @param timeline
    *           target timeline
    * @param stateTransfer
    *           what states should transfer to new one
    * @return transferred timeline
    */
   TenantOnboardTimeline transferTimeline(TenantOnboardTimeline timeline, StateTransfer stateTransfer);

   /**
    * Populate other relative models with onboard
    * @param onboard
    *           onboard entity
    * @return timeline model
    */
   TenantOnboardTimeline populateTimeline(OnboardTimeline onboard);

   /**
    * Save updated timeline with onboard
    * @param timeline
    *           timeline model
    * @return timeline model
    */
   TenantOnboardTimeline updateTimeline(TenantOnboardTimeline timeline);

   /**
    * List active onboard entity by account id
    * @param accountId
    *           account id
    * @return entity list
    */
   List<OnboardTimeline> listActiveTimelineByAccountId(String accountId);

   /**
    * List active timeline
    * @return timeline list
    */
   List<TenantOnboardTimeline> listActiveTimelines();
}
