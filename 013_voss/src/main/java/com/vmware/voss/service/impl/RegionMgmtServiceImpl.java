/*
 * Keeps the persisted table of region endpoints for this server and its peers, and runs the
 * protocol that groups regions together and splits them apart: checking a candidate endpoint,
 * adding it through a handshake, probing peers by heartbeat, merging lists that peers push, and
 * handing a region off. Every row lives in RegionEndpointInfoRepository and is reloaded on each
 * call, so the repository is the only shared state, and the methods that change it are
 * synchronized on the instance. Endpoint rows and user keys are merged by the same rule: a
 * received record replaces the stored one only when its lastUpdate is strictly later. Reads that
 * span regions fan out in parallel to connected peers in MULTIPLE state. At startup,
 * afterPropertiesSet makes sure the local row exists and still matches the configured region,
 * endpoint and certificate.
 */
package com.vmware.voss.service.impl;

import com.vmware.PlatformStorageRegion;
import com.vmware.voss.PlatformType;
import com.vmware.voss.client.impl.VCloudAdminClient;
import com.vmware.voss.client.model.vcloud.VCDSite;
import com.vmware.voss.config.ContextHolder;
import com.vmware.voss.constant.Schemes;
import com.vmware.voss.converter.RegionEndpointConverter;
import com.vmware.voss.data.converter.S3CredentialConverter;
import com.vmware.voss.data.model.RegionEndpointInfo;
import com.vmware.voss.data.model.UserKeyInfo;
import com.vmware.voss.data.repository.PlatformUserMappingRepository;
import com.vmware.voss.data.repository.RegionEndpointInfoRepository;
import com.vmware.voss.data.repository.TenantInfoRepository;
import com.vmware.voss.error.BadRequestException;
import com.vmware.voss.error.ConflictException;
import com.vmware.voss.error.ErrorCategory;
import com.vmware.voss.error.NotFoundException;
import com.vmware.voss.error.ServiceUnavailableException;
import com.vmware.voss.error.VossException;
import com.vmware.voss.factory.OseInternalClientFacotry;
import com.vmware.voss.handler.impl.CertificateHandler;
import com.vmware.voss.i18n.MessageBundle;
import com.vmware.voss.model.AuthContext;
import com.vmware.voss.model.EndpointCertificate;
import com.vmware.voss.model.Page;
import com.vmware.voss.model.PlatformInfo;
import com.vmware.voss.model.RegionAggregatedTenant;
import com.vmware.voss.model.RegionEndpoint;
import com.vmware.voss.model.RegionEndpointValidationResponse;
import com.vmware.voss.model.RegionInfo;
import com.vmware.voss.model.RegionScope;
import com.vmware.voss.model.RegionState;
import com.vmware.voss.model.RegionStateEvent;
import com.vmware.voss.model.S3Credential;
import com.vmware.voss.model.Site;
import com.vmware.voss.param.PageOptions;
import com.vmware.voss.service.PlatformHealthService;
import com.vmware.voss.service.PlatformService;
import com.vmware.voss.service.RegionBroadcaster;
import com.vmware.voss.service.RegionMgmtService;
import com.vmware.voss.service.ServiceBase;
import com.vmware.voss.service.TenantAliasService;
import com.vmware.voss.service.TenantService;
import com.vmware.voss.service.VCloudService;
import com.vmware.voss.service.impl.region.RegionEndpointBroadcaster;
import com.vmware.voss.service.impl.region.RegionInfoRetriever;
import com.vmware.voss.service.impl.region.UserKeyBroadcaster;
import com.vmware.voss.util.ConnectionUtil;
import com.vmware.voss.util.UriHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Uses inherited members such as appEnv, platformService, userKeyInfoRepository, getCurrentUser
 * and getCurrentSiteId. As an InitializingBean, its afterPropertiesSet check runs once injection
 * is complete and before any caller reaches the region methods.
 */
@Service
public class RegionMgmtServiceImpl extends ServiceBase implements RegionMgmtService, InitializingBean {
    private static final Logger logger = LoggerFactory.getLogger(RegionMgmtServiceImpl.class);
    
    /**
     * Holds one row per region, including the local one. Every method reads it again instead of
     * caching rows, so the row objects handed out by the helper methods are fresh copies.
     */
    @Autowired
    RegionEndpointInfoRepository regionEndpointInfoRepository;
    /**
     * Builds clients to peer servers. validateRegionEndpoint uses the loose client before any
     * certificate of the peer has been checked. addRegionEndpoint uses the strict client only
     * after the certificate matches.
     */
    @Autowired
    OseInternalClientFacotry oseInternalClientFacotry;
    /**
     * The injected instance supplies this server's own certificate. Remote certificates are
     * fetched through the static CertificateHandler.retrieveCertificate.
     */
    @Autowired
    CertificateHandler certificateHandler;
    @Autowired
    VCloudService vCloudService;
    @Autowired
    VCloudAdminClient vCloudAdminClient;
    @Autowired
    PlatformHealthService healthService;
    @Autowired
    TenantInfoRepository tenantInfoRepository;
    @Autowired
    TenantService tenantService;
    @Autowired
    TenantAliasService tenantAliasService;
    @Autowired
    private S3CredentialConverter s3CredentialConverter;
    
    /**
     * Passed to broadcast() to push lists of S3Credential to peers.
     */
    @Autowired
    UserKeyBroadcaster userKeyBroadcaster;
    
    /**
     * Passed to broadcast() to push lists of RegionEndpoint to peers, for handshake follow-ups,
     * heartbeats and leave messages.
     */
    @Autowired
    RegionEndpointBroadcaster regionEndpointBroadcaster;
    
    @Autowired
    PlatformUserMappingRepository platformUserMappingRepository;

    /**
     * Its list of vcd endpoints for CORS is rebuilt on every merge and emptied whenever the local
     * region falls back to SINGLE.
     */
    @Autowired
    private GlobalCorsHandler globalCorsHandler;

    public static final String DUMMY_REGION_ENDPOINT = "dummy region endpoint";

    /**
     * Describes this server to callers and to peers. The health service is passed only when
     * checkHealth is true, so a false flag skips health probing. getLocalRegionEndpoint may create
     * the local row when none exists. connected is always true because the info is about the
     * server itself.
     */
    @Override
    public RegionInfo getLocalRegionInfo(boolean checkHealth) {
        PlatformInfo platformInfo =
                platformBeanFactory.getPlatformBean(PlatformService.class)
                        .getPlatformInfo(checkHealth? healthService : null);
        VCDSite vcdSite = vCloudAdminClient.getSite();
        RegionInfo.CloudDirector vcd = new RegionInfo.CloudDirector()
                .withEndpoint(appEnv.getVcdEndpoint())
                .withSite(vcdSite.name);

        RegionEndpoint localRegionEndpoint = getLocalRegionEndpoint();

        return new RegionInfo()
                    .withRegionState(localRegionEndpoint.getState())
                    .withLastUpdate(localRegionEndpoint.getLastUpdate())
                    .withRegion(appEnv.getRegion())
                    .withPlatformInfo(platformInfo)
                    .withCloudDirector(vcd)
                    .withConnected(true);
    }

    /**
     * Never throws for a bad candidate: problems are collected as localized messages in the
     * response. The checks before the region info is fetched stop at the first failure. After a
     * successful fetch, all three validators run and each can add at most one message, so the
     * caller may see several errors at once.
     */
    @Override
    public RegionEndpointValidationResponse validateRegionEndpoint(String regionEndpoint) {
        RegionEndpointValidationResponse validationResponse =
                new RegionEndpointValidationResponse().withEndpoint(regionEndpoint);

        try {
            // Normalization can throw on malformed input. The blank check comes afterwards because
            // a normalized value can still be blank.
            regionEndpoint = UriHelper.normalizeEndpoint(regionEndpoint);
        } catch (Exception e) {
            validationResponse.getErrorMessages().add(
                    MessageBundle.INSTANCE.get("ERROR_INVALID_REGION_ENDPOINT"));
            return validationResponse;
        }

        if (StringUtils.isBlank(regionEndpoint)) {
            validationResponse.getErrorMessages().add(
                    MessageBundle.INSTANCE.get("ERROR_EMPTY_REGION_ENDPOINT"));
            return validationResponse;
        }

        if (!Schemes.isHttps(regionEndpoint)) {
            validationResponse.getErrorMessages().add(
                    MessageBundle.INSTANCE.get("ERROR_NON_HTTPS_REGION_ENDPOINT", regionEndpoint));
            return validationResponse;
        }

        // The stored local endpoint was normalized when it was created, so this case-insensitive
        // comparison catches an attempt to add the server to itself.
        if (StringUtils.equalsIgnoreCase(regionEndpoint, getLocalRegionEndpoint().getEndpoint())) {
            validationResponse.getErrorMessages().add(
                    MessageBundle.INSTANCE.get("ERROR_REGION_TO_ADD_HAS_SAME_ENDPOINT", regionEndpoint));
            return validationResponse;
        }

        EndpointCertificate certificate;
        try {
            certificate = CertificateHandler.retrieveCertificate(regionEndpoint);
        } catch (Exception e) {
            validationResponse.getErrorMessages().add(
                    MessageBundle.INSTANCE.get("ERROR_FAILED_TO_GET_REGION_INFO", regionEndpoint));
            return validationResponse;
        }
        // The caller is expected to send these values back to addRegionEndpoint. That method
        // fetches the certificate again and requires an exact match, so a certificate that changes
        // between validation and adding is rejected.
        validationResponse
                .withSignature(certificate.getSignatureHexStr())
                .withPublicKey(certificate.getPublicKeyHexStr())
                .withKeyAlgorithm(certificate.getKeyAlgorithm());

        RegionInfo regionInfo;
        try {
            // Authenticates with the current user's session token and passes false as the
            // checkHealth flag. Any failure in building the client or in the call is reported as
            // the same message as a certificate failure.
            regionInfo = oseInternalClientFacotry.newOseInternalLooseClient(
                            regionEndpoint, getCurrentUser().getSessionToken()).getRegionInfo(false);
        } catch (Exception e) {
            validationResponse.getErrorMessages().add(
                    MessageBundle.INSTANCE.get("ERROR_FAILED_TO_GET_REGION_INFO", regionEndpoint));
            return validationResponse;
        }

        validationResponse.withRegionInfo(regionInfo);

        // All three validators read the region info set just above. They must run after it is set,
        // or they would dereference a missing value.
        validateVcdEndpoint(validationResponse);
        validatePlatformAdminEndpoint(validationResponse);
        validateRegion(validationResponse);

        return validationResponse;
    }
    
    /**
     * True only when getRegionEndpoints returns at least two rows. That means the local row is not
     * SINGLE and at least two rows are MULTIPLE.
     */
    public boolean isMultiRegion() {
        return getRegionEndpoints().size() > 1;
    }

    @Override
    public synchronized List<RegionEndpoint> getRegionEndpoints() {
    	// Keyed by region, and Collectors.toMap throws on a duplicate region, so this expects one
    	// row per region with the local row present. When the local row is SINGLE, any leftover
    	// peer rows are hidden. Otherwise only MULTIPLE rows, the local one included, are
    	// returned, so regions that left through a handoff drop out.
    	Map<String, RegionEndpoint> region2EndpointMap =
    	        getAllRegionEndpoints().stream()
    	            .collect(Collectors.toMap(RegionEndpoint::getRegion, re -> re));

        // A local region in SINGLE state is the only endpoint returned.
    	if (region2EndpointMap.get(appEnv.getRegion()).getState() == RegionState.SINGLE) {
    	    logger.debug("Local region endpoint is in SINGLE state.");
    		return Collections.singletonList(region2EndpointMap.get(appEnv.getRegion()));
    	}

    	return region2EndpointMap.values().stream()
    	    .filter(regionEndpoint -> regionEndpoint.getState() == RegionState.MULTIPLE)
    	    .collect(Collectors.toList());
    }
    
    /**
     * Joins the endpoint to this region's group in two phases: first the handshake and merge, then
     * a broadcast of the merged list. The endpoint, its public key and its signature are all
     * required. Together with the later certificate check, this binds the add to the certificate
     * the user approved during validation.
     */
    @Override
    public synchronized void addRegionEndpoint(RegionEndpoint regionEndpoint) {
        if (regionEndpoint == null || StringUtils.isBlank(regionEndpoint.getEndpoint()) ||
                StringUtils.isBlank(regionEndpoint.getPublicKey()) ||
                StringUtils.isBlank(regionEndpoint.getSignature())) {
            throw new BadRequestException(ErrorCategory.INVALID_REQUEST,
                    "ERROR_MISSING_INFO_FOR_ADD_REGION_ENDPOINT");
        }

        if (logger.isDebugEnabled()) {
            logger.debug("Start to add region {}\n Current group is {}",
                    regionEndpoint, getAllRegionEndpoints());
        }

        // Normalizing before the certificate fetch and the handshake makes the later
        // findByEndpoint lookup use the same form that merge stores.
        regionEndpoint.withEndpoint(UriHelper.normalizeEndpoint(regionEndpoint.getEndpoint()));

        // Any difference in the public key or the signature hex fails the whole add before
        // anything is written.
        EndpointCertificate certificate = CertificateHandler.retrieveCertificate(regionEndpoint.getEndpoint());
        if (!StringUtils.equals(regionEndpoint.getPublicKey(), certificate.getPublicKeyHexStr()) ||
                !StringUtils.equals(regionEndpoint.getSignature(), certificate.getSignatureHexStr())) {
            throw new BadRequestException(ErrorCategory.INVALID_REQUEST,
                    "ERROR_CERTIFICATE_OF_REGION_ENDPOINT_NOT_MATCH");
        }

        // When adding a new region, we do 2-phase commit:
        // 1. Save received region endpoints as well as the both parties' certificates.
        // 2. Broadcast merged region endpoints.
        List<RegionEndpoint> regionEndpointsFromPeer =
                oseInternalClientFacotry.getOseInternalStrictClient(
                    regionEndpoint.getEndpoint(), getCurrentUser().getSessionToken()).handshake(getAllRegionEndpoints());
        
        // The handshake above has already sent our full list to the peer, and the peer merged it
        // and returned its own merged list. The local state then moves by
        // RegionState.nextState(HANDSHAKE). It is saved only if the state actually changes.
        updateRegionState(getLocalRegionEndpointInfo(), RegionStateEvent.HANDSHAKE);

        mergeReginEndpoints(regionEndpointsFromPeer);

        // It is for confirming the connection of the newly added peer ASAP.
        regionEndpointInfoRepository.findByEndpoint(regionEndpoint.getEndpoint()).ifPresent(
        		regionEndpointInfo -> {
        			// A newly merged peer row keeps the connected value the peer sent. It is
        			// forced to connected here so that broadcast, which only reaches connected
        			// group peers, includes it at once instead of after the next heartbeat.
        			regionEndpointInfoRepository.saveAndFlush(
        					regionEndpointInfo
        					    .withConnected(true)
        					    .withLastConnected(new Date()));
        		});
        
        logger.debug("Broadcast after handshake.");
        // Broadcast the merged region endpoints to all group peers exclusive itself.
        List<RegionEndpoint> regionEndpoints = getAllRegionEndpoints();
        // The whole list is both the destination and the message. broadcast filters the
        // destinations down to connected MULTIPLE peers other than this region, so the local row
        // is never sent to itself. The result is ignored, so the add succeeds even if no peer
        // accepts the broadcast.
        broadcast(regionEndpoints, regionEndpoints, getCurrentUser().getSessionToken(), regionEndpointBroadcaster);

        if (logger.isDebugEnabled()) {
            logger.debug("Complete to add region. Current group is {}", regionEndpoints);
        }
    }

    /**
     * The peer side of addRegionEndpoint. It normalizes the received endpoints, advances the local
     * state, merges, and returns its full merged table. The caller merges that table in turn, so
     * both sides end up holding the union of the two groups.
     */
    @Override
    public synchronized List<RegionEndpoint> handshake(List<RegionEndpoint> regionEndpoints) {
        if (logger.isDebugEnabled()) {
            logger.debug("Start to handshake. Current group is {}\n Received group is {}",
                    getAllRegionEndpoints(), regionEndpoints);
        }

        regionEndpoints = regionEndpoints.stream()
                .map(regionEndpoint -> regionEndpoint.withEndpoint(
                        UriHelper.normalizeEndpoint(regionEndpoint.getEndpoint())))
                .collect(Collectors.toList());

        // The state advances before the merge. That way the local row saved by the merge already
        // carries the post-handshake state, and the returned list shows it.
        updateRegionState(getLocalRegionEndpointInfo(), RegionStateEvent.HANDSHAKE);

        mergeReginEndpoints(regionEndpoints);

        List<RegionEndpoint> ret = getAllRegionEndpoints();

        if (logger.isDebugEnabled()) {
            logger.debug("Complete to handshake. Current group is {}", ret);
        }

        return ret;
    }

    /**
     * The SINGLE check runs outside the lock so that idle single regions return without waiting.
     * Probing and saving hold the monitor. The broadcast runs after the monitor is released, so
     * synchronized calls such as sync from peers can proceed while messages are in flight.
     */
    @Override
    public void heartbeat(){
    	if (getLocalRegionEndpointInfo().getState() == RegionState.SINGLE) {
    		// There is no peer to detect so we skip evaluating the region state.
            logger.debug("Skip heartbeat as the local region is in SINGLE state.");
    		return;
    	}

    	logger.debug("Start to heartbeat");

        synchronized(this) {
            List<RegionEndpoint> regionEndpoints = getAllRegionEndpoints();

            if (logger.isDebugEnabled()) {
                logger.debug("Start to probe endpoints. Current group is {}", regionEndpoints);
            }

            // Probes run in parallel and only for group peers, so the local row and non-MULTIPLE
            // rows are never probed or saved again here. lastConnected moves forward only on a
            // successful probe, so after failures it keeps the time of the last success.
            regionEndpoints = regionEndpoints.parallelStream()
                    .filter(this::isGroupPeer)
                    .map(regionEndpoint -> {
                        regionEndpoint.withConnected(ConnectionUtil.probeEndpoint(regionEndpoint.getEndpoint()));

                        if (regionEndpoint.isConnected()) {
                            regionEndpoint.withLastConnected(new Date());
                        }
                        return regionEndpoint;
                    }).collect(Collectors.toList());

            if (logger.isDebugEnabled()) {
                logger.debug("Complete to probe endpoints. Current group is {}", regionEndpoints);
            }

            // Only the probed peer rows are written back. Rows filtered out above keep their
            // stored values.
            regionEndpointInfoRepository.saveAllAndFlush(
                    regionEndpoints.stream()
                            .map(RegionEndpointConverter::toRegionEndpointInfo)
                            .collect(Collectors.toList()));
        }

        logger.debug("Ready to broadcast.");
        // Broadcast the probed connection states to the connected group peers.
        List<RegionEndpoint> regionEndpoints = getAllRegionEndpoints();
        // The list is reloaded after the save, so peers just found unreachable are filtered out of
        // the destinations. A null session token is passed because no user request drives the
        // heartbeat.
        broadcast(regionEndpoints, regionEndpoints, null, regionEndpointBroadcaster);

        logger.debug("Complete to heartbeat.");
    }

    /**
     * Applies a list of endpoints pushed by a peer. It refuses with a conflict when the local row
     * is SINGLE, and treats a missing local row as an internal error. After merging,
     * resetDbIfLocalRegionIsSingle can collapse the group. Example: in a group of A and B, a leave
     * message from A marks A as SINGLE with a later lastUpdate. After B merges it, B is the only
     * MULTIPLE row, so B becomes SINGLE and deletes A.
     */
    @Override
    public synchronized void sync(List<RegionEndpoint> regionEndpoints) {
        if (logger.isDebugEnabled()) {
            logger.debug("Start to sync. Current group is {}\nReceived group is {}",
                    getAllRegionEndpoints(), regionEndpoints);
        }

        // Broadcasts go to group peers only, so a local region endpoint in SINGLE state rejects them.
        Optional<RegionEndpointInfo> localRegionEndpoint =
                regionEndpointInfoRepository.findByRegion(appEnv.getRegion());

        // This is checked before the merge, so a leave message that marks the local row itself as
        // SINGLE is still accepted while the local row is MULTIPLE.
        if (localRegionEndpoint.isPresent() && localRegionEndpoint.get().getState() == RegionState.SINGLE) {
            throw new ConflictException(ErrorCategory.STATE_CONFLICT, "ERROR_BROADCAST_TO_SINGLE_REGION_ENDPOINT",
                    localRegionEndpoint.get().getEndpoint(), appEnv.getRegion());
        }

        if (!localRegionEndpoint.isPresent()) {
            throw new VossException(ErrorCategory.INTERNAL_ERROR);
        }

        if (logger.isDebugEnabled()) {
            logger.debug("Local region endpoint is {}", localRegionEndpoint.get());
        }

        mergeReginEndpoints(regionEndpoints);
        resetDbIfLocalRegionIsSingle();

        if (logger.isDebugEnabled()) {
            logger.debug("Complete to sync. Current group is {}", getAllRegionEndpoints());
        }
    }
    
    /**
     * Handing off the local region and removing another region need different checks, so the
     * request is dispatched on whether the region name equals the configured region.
     */
    @Override
    public synchronized void handoff(RegionEndpoint regionEndpoint) {
        if (logger.isDebugEnabled()) {
            logger.debug("Start to handoff. Current group is {}", getAllRegionEndpoints());
        }

        if (regionEndpoint == null ||
                StringUtils.isBlank(regionEndpoint.getRegion())) {
            throw new ConflictException(ErrorCategory.INVALID_REQUEST, "ERROR_REGION_IS_EMPTY");
        }

        if (StringUtils.equals(regionEndpoint.getRegion(), appEnv.getRegion())) {
            handoffSelfRegion();
        } else {
            handoffOtherRegion(regionEndpoint);
        }
    }

    /**
     * Takes the local region out of its group. It refuses when the region is already SINGLE or
     * when tenants are onboarded on another site. The leave message must reach at least one peer;
     * otherwise a ServiceUnavailableException is thrown and nothing local has changed yet. Only
     * after a successful broadcast is the local state advanced, the peer rows deleted, and CORS
     * cleared.
     */
    private void handoffSelfRegion() {
        if (logger.isDebugEnabled()) {
            logger.debug("Start to handoff self region. Current group is {}", getAllRegionEndpoints());
        }

        RegionEndpointInfo localRegionEndpointInfo = getLocalRegionEndpointInfo();

        if (localRegionEndpointInfo == null) {
            throw new VossException(ErrorCategory.INTERNAL_ERROR);
        }

        if (localRegionEndpointInfo.getState() == RegionState.SINGLE) {
            throw new ConflictException(ErrorCategory.STATE_CONFLICT, "ERROR_HANDOFF_SINGLE_STATE_REGION",
                    appEnv.getRegion(), localRegionEndpointInfo.getEndpoint());
        }

        // A blank site id counts as local in isLocalSite, so tenants without a site never block
        // the handoff.
        if (tenantInfoRepository.findByDeletedFalseAndEnabledTrue().stream()
            .anyMatch(tenantInfo -> !isLocalSite(tenantInfo.getSiteId()))) {
            throw new ConflictException(ErrorCategory.STATE_CONFLICT,
                    "ERROR_HANDOFF_OTHER_SITE_TENANT_ONBOARDED",
                    appEnv.getRegion(), localRegionEndpointInfo.getEndpoint());
        }

        // list tenants up to the configured limit
        Page<RegionAggregatedTenant> regionAggregatedTenantPage = tenantService.listTenants(
            new PageOptions(0L, appEnv.getTenantListLimit(), null, null));
        // The current site id is subtracted from each tenant's active sites, and anything left
        // means another site. Example: active sites [s1, s2] with current site s1 leave [s2],
        // which is a conflict. Only the first page, bounded by the tenant list limit, is
        // inspected.
        if (regionAggregatedTenantPage.getItems().stream().anyMatch(regionAggregatedTenant ->
            !CollectionUtils.subtract(regionAggregatedTenant.getActiveSites(),
                    Collections.singletonList(getCurrentSiteId())).isEmpty())) {
            throw new ConflictException(ErrorCategory.STATE_CONFLICT,
                    "ERROR_HANDOFF_TENANT_ONBOARDED_TO_OTHER_SITE",
                    appEnv.getRegion(), localRegionEndpointInfo.getEndpoint());
        }

        // One timestamp is shared by the broadcast message and the local state change. Peers and
        // this region then hold an identical lastUpdate for the leaving row.
        Date leavingDate = new Date();
        List<RegionEndpoint> leavingMessage = Collections.singletonList(
                RegionEndpointConverter.toRegionEndpoint(localRegionEndpointInfo)
                    .withLastUpdate(leavingDate)
                    .withState(RegionState.SINGLE));
        List<RegionEndpoint> regionEndpoints = getAllRegionEndpoints();

        if (logger.isDebugEnabled()) {
            logger.debug("Region endpoints from db are {}", regionEndpoints);
        }

        // The result is true when at least one connected peer returned true. It is false when
        // there are no connected peers or when every send failed.
        boolean anySucceed = broadcast(regionEndpoints, leavingMessage, getCurrentUser().getSessionToken(),
                regionEndpointBroadcaster);
        if (!anySucceed) {
            throw new ServiceUnavailableException("ERROR_FAIL_TO_BROADCAST_REGION_LEAVE", appEnv.getRegion());
        }
        updateRegionState(localRegionEndpointInfo, RegionStateEvent.HANDOFF, leavingDate);
        deleteOtherRegionEndpoints();
        // clear vcds cors config since single-region endpoints' vcd are not allowed for cors white list.
        globalCorsHandler.setVcdsCorsConfig(Collections.emptyList());

        if (logger.isDebugEnabled()) {
            logger.debug("Complete to handoff. Current group is {}", getAllRegionEndpoints());
        }
    }

    /**
     * Removes another region from the group. A SINGLE copy of its row is broadcast to every
     * connected group peer, including the removed region itself, and then the local copy is
     * advanced by HANDOFF with the same date. The broadcast result is not checked here, so the
     * local change happens even if no peer was reached.
     */
    private void handoffOtherRegion(RegionEndpoint regionEndpoint) {
        if (logger.isDebugEnabled()) {
            logger.debug("Start to handoff other region {}. Current group is {}", regionEndpoint.getRegion(),
                    getAllRegionEndpoints());
        }

        if (regionEndpoint == null ||
                StringUtils.isBlank(regionEndpoint.getRegion())) {
            throw new ConflictException(ErrorCategory.INVALID_REQUEST, "ERROR_REGION_IS_EMPTY");
        }

        RegionEndpointInfo localRegionEndpointInfo = getLocalRegionEndpointInfo();

        if (localRegionEndpointInfo == null) {
            throw new VossException(ErrorCategory.INTERNAL_ERROR);
        }

        if (localRegionEndpointInfo.getState() == RegionState.SINGLE) {
            throw new ConflictException(ErrorCategory.STATE_CONFLICT, "ERROR_HANDOFF_SINGLE_STATE_REGION",
                    appEnv.getRegion(), localRegionEndpointInfo.getEndpoint());
        }

        List<RegionEndpointInfo> regionEndpointInfos = getAllRegionEndpointInfos();

        if (logger.isDebugEnabled()) {
            logger.debug("Region endpoints from db are {}", regionEndpointInfos);
        }

        // Keyed by region, so an unknown region is detected below. Collectors.toMap throws if two
        // rows share a region.
        Map<String, RegionEndpointInfo> reiMapFromDb =
                regionEndpointInfos.stream()
                    .collect(Collectors.toMap(RegionEndpointInfo::getRegion, re -> re));

        // An unknown region is reported with the same code as handing off a SINGLE region.
        if (!reiMapFromDb.containsKey(regionEndpoint.getRegion())) {
            throw new ConflictException(ErrorCategory.STATE_CONFLICT, "ERROR_HANDOFF_SINGLE_STATE_REGION",
                    regionEndpoint.getRegion(), regionEndpoint.getEndpoint());
        }

        RegionEndpointInfo regionEndpointInfoFromDb = reiMapFromDb.get(regionEndpoint.getRegion());

        Date removeDate = new Date();
        List<RegionEndpoint> leavingMessage = Collections.singletonList(
                RegionEndpointConverter.toRegionEndpoint(regionEndpointInfoFromDb)
                    .withLastUpdate(removeDate)
                    .withState(RegionState.SINGLE));

        // The destinations include the removed region while it is still a connected MULTIPLE peer.
        // That region receives the SINGLE copy of its own row and, through sync, resets itself.
        broadcast(regionEndpointInfos.stream()
                .map(RegionEndpointConverter::toRegionEndpoint)
                .collect(Collectors.toList()),
                leavingMessage, getCurrentUser().getSessionToken(),
                regionEndpointBroadcaster);

        // When removing the region leaves the local row as the only MULTIPLE one, the reset that
        // follows turns this region SINGLE and drops every other row.
        updateRegionState(regionEndpointInfoFromDb, RegionStateEvent.HANDOFF, removeDate);
        resetDbIfLocalRegionIsSingle();

        if (logger.isDebugEnabled()) {
            logger.debug("Complete to remove. Current group is {}", getAllRegionEndpoints());
        }
    }

    /**
     * Collapses the table to the local row in state SINGLE in two cases. The first is when the
     * local row is SINGLE while other rows are still MULTIPLE. The second is when the local row is
     * the only MULTIPLE row. Example: rows A MULTIPLE, B SINGLE, local C MULTIPLE do not qualify;
     * with A removed as well, C alone is MULTIPLE, so C is saved as SINGLE and A and B are
     * deleted.
     */
    private void resetDbIfLocalRegionIsSingle() {
        List<RegionEndpoint> groupedRegionEndpoints = getAllRegionEndpoints()
            .stream()
            .filter(re -> re.getState() == RegionState.MULTIPLE)
            .collect(Collectors.toList());

        RegionEndpointInfo localRegionEndpointInfo = getLocalRegionEndpointInfo();

        if ((localRegionEndpointInfo.getState() == RegionState.SINGLE && CollectionUtils.isNotEmpty(groupedRegionEndpoints)) ||
                (CollectionUtils.isNotEmpty(groupedRegionEndpoints) && groupedRegionEndpoints.size() == 1 && StringUtils.equalsIgnoreCase(groupedRegionEndpoints.get(0).getRegion(), appEnv.getRegion()))) {
            logger.debug("Local region endpoint is the only MULTIPLE state record or local region endpoint is SINGLE but there are other region endpoints in MULTIPLE state. Set to SINGLE and clear other records.");

            regionEndpointInfoRepository.saveAndFlush(localRegionEndpointInfo.withLastUpdate(new Date())
                    .withState(RegionState.SINGLE));
            deleteOtherRegionEndpoints();
            // clear vcds cors config since single-region endpoints' vcd are not allowed for cors white list.
            globalCorsHandler.setVcdsCorsConfig(Collections.emptyList());
        }
    }

    /**
     * Returns the local info first, with a health check and the local endpoint attached, then info
     * fetched live from connected peers, then placeholders built from stored rows for disconnected
     * peers. lastConnected is then copied from the stored rows, matched by region.
     */
    @Override
    public List<RegionInfo> getGroupedRegion() {
        logger.debug("Start to get grouped regions");

        List<RegionInfo> onlineRegionInfos =
                unionResultsFromRegions(getLocalRegionInfo(true).withOse(
                        new RegionInfo.Ose().withEndpoint(getLocalRegionEndpointInfo().getEndpoint())),
                        new RegionInfoRetriever(oseInternalClientFacotry));

        List<RegionEndpoint> regionEndpoints = getAllRegionEndpoints();

        List<RegionInfo> offlineRegionInfos =
                regionEndpoints.stream().filter(this::isNonConnectedGroupPeer)
                        .map(RegionInfo::new)
                        .collect(Collectors.toList());

        Map<String, RegionEndpoint> reMapFromDb =
                regionEndpoints.stream().collect(Collectors.toMap(RegionEndpoint::getRegion, re -> re));

        if (logger.isDebugEnabled()) {
            logger.debug("Current group: {}\nOnline regions: {}\nOffline regions: {}",
                    regionEndpoints, onlineRegionInfos, offlineRegionInfos);
        }

        return Stream.concat(onlineRegionInfos.stream(),
                    offlineRegionInfos.stream())
               .map(regionInfo -> populateLastConnected(regionInfo, reMapFromDb))
               .collect(Collectors.toList());
    }
    
    /**
     * Unlike the union methods, this does not filter on state or connection, matches the region
     * name exactly and case-sensitively, and runs sequentially. A name that matches no row throws
     * NotFoundException; a match on the local row calls the retriever for it as well.
     */
    @Override
    public <R> List<R> runOnRegionEndpoint(String region, RegionDataRetriever<R> retriever) {
        AuthContext authContext = getCurrentUser().getAuthContext();
        List<RegionEndpoint> regionEndpointList = getAllRegionEndpoints();
        regionEndpointList = regionEndpointList.stream().filter((r) -> {
            return r.getRegion().equals(region);
        }).collect(Collectors.toList());
        
        if (CollectionUtils.isEmpty(regionEndpointList)) {
            throw new NotFoundException("ERROR_REGION_NOT_FOUND", region);
        }
        
        List<R> result = regionEndpointList.stream()
                .map(regionEndpoint -> retriever.retrieve(authContext, regionEndpoint))
                .collect(Collectors.toList());
        if (logger.isDebugEnabled()) {
            logger.debug("get from region {} result: {}", region, result);
        }
        
        return result;
    }

    /**
     * Leaves the info untouched when the region has no stored row or no recorded lastConnected. A
     * live peer's own value is kept in those cases.
     */
    private RegionInfo populateLastConnected(RegionInfo regionInfo, Map<String, RegionEndpoint> reMapFromDb) {
        if (!reMapFromDb.containsKey(regionInfo.getRegion())) {
            return regionInfo;
        }

        if (reMapFromDb.get(regionInfo.getRegion()).getLastConnected() != null) {
            regionInfo.withLastConnected(
                    reMapFromDb.get(regionInfo.getRegion()).getLastConnected());
        }

        return regionInfo;
    }

    /**
     * Uses every stored row as the candidate list. The overload below then keeps only connected
     * group peers.
     */
    @Override
    public <R> List<R> unionResultsFromRegions(R localResult, RegionDataRetriever<R> retriever) {
        List<RegionEndpoint> regionEndpointList = getAllRegionEndpoints();
        return unionResultsFromRegions(localResult, regionEndpointList, retriever);
    }

    /**
     * The local result always comes first. The remote results follow in list order, because toList
     * keeps encounter order even on a parallel stream. An empty list throws even though a local
     * result exists. An exception from any retriever propagates out of the call.
     */
    @Override
    public <R> List<R> unionResultsFromRegions(R localResult, List<RegionEndpoint> regionList,
                                               RegionDataRetriever<R> retriever) {

        logger.debug("Start to union results in regions {}.",
                regionList.stream().map(RegionEndpoint::getRegion).collect(Collectors.toList()));

        if (CollectionUtils.isEmpty(regionList)) {
            throw new NotFoundException("ERROR_REGION_IS_EMPTY");
        }

        List<R> result = new ArrayList<>();
        result.add(localResult);

        if (logger.isDebugEnabled()) {
            logger.debug("After adding local result: {}", result);
        }

        // Taken once on the calling thread and handed to every retriever, so the parallel workers
        // do not need to look up the current user.
        AuthContext authContext = getCurrentUser().getAuthContext();

        List<R> otherRegionResults = regionList.parallelStream()
                .filter(this::isConnectedGroupPeer)
                .map(regionEndpoint -> retriever.retrieve(authContext, regionEndpoint))
                .collect(Collectors.toList());

        result.addAll(otherRegionResults);

        if (logger.isDebugEnabled()) {
            logger.debug("After adding remote results: {}", result);
        }

        return result;
    }

    /**
     * Aggregates across every connected group peer.
     */
    @Override
    public <R, S> List<S> aggregateResultsFromRegions(
            List<R> localResult, RegionDataRetriever<List<R>> retriever,
            RegionDataAggregator<R, S> aggregator){
        return aggregateResultsFromRegions(localResult, retriever, aggregator, RegionScope.ALL_REGIONS);
    }

    /**
     * The scope chooses peers by comparing each peer's vcd endpoint with the local one: the same
     * vcd, other vcds, or both. The aggregator receives the local list plus one list per selected
     * peer. Any exception from a retriever propagates out of the call.
     */
    public <R, S> List<S> aggregateResultsFromRegions(
            List<R> localResult, RegionDataRetriever<List<R>> retriever,
            RegionDataAggregator<R, S> aggregator, RegionScope regionScope){

        logger.debug("Start to aggregate. Local result: {}", localResult);

        List<RegionEndpoint> regions;

        // Comparisons use UriHelper.isSameEndpoint rather than string equality, so different
        // spellings of the same endpoint are treated as one site.
        if (regionScope == RegionScope.REGIONS_OF_SAME_SITE) {
            // regions on the same site, in other words the same vcd
            regions = getAllRegionEndpoints().stream()
                    .filter(regionEndpoint ->
                            isConnectedGroupPeer(regionEndpoint) &&
                            UriHelper.isSameEndpoint(regionEndpoint.getVcdEndpoint(), appEnv.getVcdEndpoint()))
                    .collect(Collectors.toList());
        } else if (regionScope == RegionScope.REGIONS_OF_REMOTE_SITES) {
            // regions on remote sites, in other words other vcds
            regions = getAllRegionEndpoints().stream()
                    .filter(regionEndpoint ->
                            isConnectedGroupPeer(regionEndpoint) &&
                                    !UriHelper.isSameEndpoint(regionEndpoint.getVcdEndpoint(), appEnv.getVcdEndpoint()))
                    .collect(Collectors.toList());
        } else {
            regions = getAllRegionEndpoints().stream()
                    .filter(this::isConnectedGroupPeer)
                    .collect(Collectors.toList());
        }

        AuthContext authContext = getCurrentUser().getAuthContext();

        List<List<R>> otherRegionResults = regions.parallelStream()
                .map(regionEndpoint -> retriever.retrieve(authContext, regionEndpoint))
                .collect(Collectors.toList());

        logger.debug("Results from other regions: {}", otherRegionResults);

        return aggregator.aggregate(localResult, otherRegionResults);
    }

    /**
     * A group peer is any other region, compared without regard to case, whose row is MULTIPLE.
     * Every broadcast, probe and fan-out uses this test to skip the local row.
     */
    private boolean isGroupPeer(RegionEndpoint regionEndpoint) {
        return !StringUtils.equalsIgnoreCase(regionEndpoint.getRegion(), appEnv.getRegion()) &&
                regionEndpoint.getState() == RegionState.MULTIPLE;
    }

    private boolean isConnectedGroupPeer(RegionEndpoint regionEndpoint) {
        return isGroupPeer(regionEndpoint) && regionEndpoint.isConnected();
    }

    private boolean isNonConnectedGroupPeer(RegionEndpoint regionEndpoint) {
        return isGroupPeer(regionEndpoint) && !regionEndpoint.isConnected();
    }

    /**
     * Keeps only rows whose region equals the configured region, ignoring case. Peer rows are
     * deleted without any message to the peers.
     */
    private void deleteOtherRegionEndpoints() {
        if (logger.isDebugEnabled()) {
            logger.debug("Delete other region endpoints except {}", appEnv.getRegion());
        }

        regionEndpointInfoRepository.deleteAll(
                regionEndpointInfoRepository.findAll()
                .stream()
                .filter(endpointInfo -> !StringUtils.equalsIgnoreCase(endpointInfo.getRegion(), appEnv.getRegion()))
                .collect(Collectors.toList()));
    }

    /**
     * Converts freshly loaded rows, so changing a returned object has no effect until it is passed
     * back through a save.
     */
    private List<RegionEndpoint> getAllRegionEndpoints() {
        return regionEndpointInfoRepository.findAll()
                .stream()
                .map(RegionEndpointConverter::toRegionEndpoint)
                .collect(Collectors.toList());
    }

    private List<RegionEndpointInfo> getAllRegionEndpointInfos() {
        return regionEndpointInfoRepository.findAll().stream()
                .collect(Collectors.toList());
    }

    private void updateRegionState(RegionEndpointInfo regionEndpointInfo, RegionStateEvent event) {
        updateRegionState(regionEndpointInfo, event, null);
    }

    /**
     * A null row is ignored. Nothing is written when nextState returns the current state, so
     * repeated HANDSHAKE events on a row already in the resulting state cost no write. newDate
     * lets callers give the row the same timestamp they broadcast; null means now.
     */
    private void updateRegionState(RegionEndpointInfo regionEndpointInfo, RegionStateEvent event, Date newDate) {
        if (logger.isDebugEnabled()) {
            logger.debug("Start to update state. region info: {}\nevent: {}\nnew date:{}",
                    regionEndpointInfo, event, newDate);
        }

        if (regionEndpointInfo == null) return;

        RegionState newRegionState = regionEndpointInfo.getState().nextState(event);

        logger.debug("new state is {}; old state is {}", newRegionState, regionEndpointInfo.getState());

        if (newRegionState != regionEndpointInfo.getState()) {
            regionEndpointInfo.withLastUpdate(newDate == null ? new Date() : newDate);
            regionEndpointInfo.withState(newRegionState);
            regionEndpointInfoRepository.saveAndFlush(regionEndpointInfo);
        }

        logger.debug("Complete to update state.");
    }

    /**
     * Merges peer rows into the stored rows, keyed by endpoint. An unknown endpoint is added as
     * received. A known one is replaced only when the peer's lastUpdate is strictly later, and
     * then the stored connected and lastConnected are kept because they reflect this server's own
     * probes. Example: stored at 10:00 as MULTIPLE and received at 10:05 as SINGLE gives SINGLE;
     * equal times keep the stored row. Rows are never deleted here, and every merged row is saved
     * again.
     */
    private void mergeReginEndpoints(List<RegionEndpoint> regionEndpointsFromPeer) {
        List<RegionEndpoint> regionEndpointsFromDb = getAllRegionEndpoints();
        Map<String, RegionEndpoint> regionEndpointMapFromDb =
                regionEndpointsFromDb.stream().collect(Collectors.toMap(RegionEndpoint::getEndpoint, re -> re));

        if (logger.isDebugEnabled()) {
            logger.debug("Start to merge. Region endpoints from db are {}\n" +
                            "Region endpoints from peer are {}\n" +
                            "The cors configuration from db are {}",
                    regionEndpointsFromDb, regionEndpointsFromPeer, globalCorsHandler.getVcdsCorsConfig());
        }

        regionEndpointsFromPeer.stream().forEach(
                regionEndpointFromPeer -> {
                    String normalizedPeerEndpoint = UriHelper.normalizeEndpoint(regionEndpointFromPeer.getEndpoint());
                    // The map key is the normalized endpoint, so rows stored in normalized form
                    // match peer entries regardless of spelling.
                    if (regionEndpointMapFromDb.putIfAbsent(normalizedPeerEndpoint, regionEndpointFromPeer) != null) {
                        logger.debug("Region endpoint {} already exists in db", normalizedPeerEndpoint);
                        if (logger.isDebugEnabled()) {
                            logger.debug("Endpoint from peer: {}", regionEndpointFromPeer);
                        }

                        regionEndpointMapFromDb.computeIfPresent(normalizedPeerEndpoint, (k, v) -> {
                            if (logger.isDebugEnabled()) {
                                logger.debug("Endpoint from db: {}", v);
                            }

                            return regionEndpointFromPeer.getLastUpdate().after(v.getLastUpdate()) ?
                                    regionEndpointFromPeer.withConnected(v.isConnected())
                                        .withLastConnected(v.getLastConnected()) :
                                    v;
                        });
                    }
                });

        // cache user vcd endpoint for cors configuration
        Set<String> newCorsConfig = regionEndpointMapFromDb.values().stream()
                .filter(this::needAddVcdsCors)
                .map(RegionEndpoint::getVcdEndpoint)
                .collect(Collectors.toSet());
        // update the vcd endpoints with each merge
        globalCorsHandler.setVcdsCorsConfig(new ArrayList<>(newCorsConfig));

        // Before this point, the CORS list has been replaced by the vcd endpoints of merged rows
        // that pass needAddVcdsCors, with duplicates removed through a set.
        if (logger.isDebugEnabled()) {
            logger.debug("Complete to merge. Current group is {}\n" +
                            "Current cors configuration in db are {}",
                    regionEndpointMapFromDb.values(), newCorsConfig);
        }

        regionEndpointInfoRepository.saveAllAndFlush(
                 regionEndpointMapFromDb.values().stream()
                        .map(RegionEndpointConverter::toRegionEndpointInfo)
                        .collect(Collectors.toList()));
    }

    /**
     * Only MULTIPLE rows of another server whose vcd differs from the local one contribute. A
     * group that shares the local vcd therefore adds nothing to the CORS list.
     */
    private boolean needAddVcdsCors(RegionEndpoint regionEndpoint) {
        return StringUtils.isNotBlank(regionEndpoint.getVcdEndpoint()) &&
                !UriHelper.isSameEndpoint(regionEndpoint.getEndpoint(), appEnv.getEndpointUrl()) &&
                !UriHelper.isSameEndpoint(regionEndpoint.getVcdEndpoint(), appEnv.getVcdEndpoint()) &&
                regionEndpoint.getState() == RegionState.MULTIPLE;
    }

    /**
     * Checks that the candidate's region differs from the local region, that the candidate is not
     * already grouped, that its region is among the platform's regions, and that no MULTIPLE row
     * already uses that region name. The checks run in that order and stop at the first failure.
     */
    private void validateRegion(RegionEndpointValidationResponse endpointValidationResponse) {
        if (endpointValidationResponse == null) return;

        if (StringUtils.equalsIgnoreCase(appEnv.getRegion(),
                endpointValidationResponse.getRegionInfo().getRegion())) {
            endpointValidationResponse.getErrorMessages().add(MessageBundle.INSTANCE.get("ERROR_REGION_TO_ADD_SAME_AS_CURRENT_REGION",
                    endpointValidationResponse.getEndpoint(), appEnv.getRegion()));
            return;
        }

        if (endpointValidationResponse.getRegionInfo().getRegionState() == RegionState.MULTIPLE) {
            endpointValidationResponse.getErrorMessages().add(MessageBundle.INSTANCE.get("ERROR_REGION_TO_ADD_ALREADY_GROUPED",
                    endpointValidationResponse.getEndpoint()));
            return;
        }

        String region = endpointValidationResponse.getRegionInfo().getRegion();
        List<String> platformRegions = platformService.getRegions();
        if (!CollectionUtils.containsAny(platformRegions, region)) {
            endpointValidationResponse.getErrorMessages().add(
                    MessageBundle.INSTANCE.get("ERROR_INVALID_REGION_FOR_MULTI_REGION", region, platformRegions));
            return;
        }

        if (getAllRegionEndpoints().stream().anyMatch(re -> re.getState() == RegionState.MULTIPLE && StringUtils.equalsIgnoreCase(re.getRegion(), region))) {
            endpointValidationResponse.getErrorMessages().add(
                    MessageBundle.INSTANCE.get("ERROR_DUPLICATED_REGION_TO_ADD", region));
        }
    }

    /**
     * The platform name must match the local one, ignoring case. The candidate must also report an
     * administration endpoint that equals the active local one after both are normalized, so both
     * regions share a single platform administration endpoint.
     */
    private void validatePlatformAdminEndpoint(RegionEndpointValidationResponse endpointValidationResponse) {
        if (endpointValidationResponse == null) return;

        if (!StringUtils.equalsIgnoreCase(
                endpointValidationResponse.getRegionInfo().getPlatformInfo().getName(),
                ContextHolder.getPlatformName())) {
            endpointValidationResponse.getErrorMessages().add(
                    MessageBundle.INSTANCE.get("ERROR_PLATFORM_NOT_MATCH",
                            endpointValidationResponse.getRegionInfo().getPlatformInfo().getName(), ContextHolder.getPlatformName()));
            return;
        }

        String platformAdminEndpoint = endpointValidationResponse
                .getRegionInfo().getPlatformInfo().getRequiredServices()
                .get(PlatformInfo.ServiceType.ADMINISTRATION);

        if (StringUtils.isBlank(platformAdminEndpoint)) {
            endpointValidationResponse.getErrorMessages()
                    .add(MessageBundle.INSTANCE.get("ERROR_EMPTY_PLATFORM_ADMIN_ENDPOINT"));
            return;
        }

        if (!StringUtils.equalsIgnoreCase(
                UriHelper.normalizeEndpoint(appEnv.getActivePlatformAdminEndpoint()),
                UriHelper.normalizeEndpoint(platformAdminEndpoint))) {
            endpointValidationResponse.getErrorMessages().add(
                    MessageBundle.INSTANCE.get("ERROR_INVALID_PLATFORM_FOR_MULTI_REGION",
                            platformAdminEndpoint, appEnv.getActivePlatformAdminEndpoint()));
        }
    }

    /**
     * Accepts a candidate whose vcd equals the local vcd, or one that is the REST endpoint of a
     * site associated with the local vcd. Only in the latter case is the remote call made, because
     * the && short-circuits.
     */
    private void validateVcdEndpoint(RegionEndpointValidationResponse endpointValidationResponse) {
        if (endpointValidationResponse == null) return;

        String vcdEndpoint = UriHelper.normalizeEndpoint(
                endpointValidationResponse.getRegionInfo().getCloudDirector().getEndpoint());

        if (StringUtils.isBlank(vcdEndpoint)) {
            endpointValidationResponse.getErrorMessages()
                    .add(MessageBundle.INSTANCE.get("ERROR_EMPTY_VCD_ENDPOINT"));
            return;
        }

        vcdEndpoint = UriHelper.normalizeEndpoint(vcdEndpoint);
        String localVcdEndpoint = UriHelper.normalizeEndpoint(appEnv.getVcdEndpoint());

        if (!StringUtils.equalsIgnoreCase(vcdEndpoint, localVcdEndpoint) &&  !isMultisiteVcd(vcdEndpoint)) {
            endpointValidationResponse.getErrorMessages().add(
                    MessageBundle.INSTANCE.get("ERROR_INVALID_VCD_FOR_MULTI_REGION",
                            vcdEndpoint, localVcdEndpoint));
            return;
        }
    }

    /**
     * Queries associated sites with the current user's auth context. Having no associated sites
     * means no remote vcd is acceptable.
     */
    private boolean isMultisiteVcd(String vcdEndpoint) {
        List<Site> associatedSites = vCloudService.getAssociatedSites(getCurrentUser().getAuthContext());

        if (CollectionUtils.isEmpty(associatedSites)) {
            return false;
        } else {
            return associatedSites.stream().anyMatch(associatedSite ->
                    StringUtils.equalsIgnoreCase(UriHelper.normalizeEndpoint(vcdEndpoint),
                                                 UriHelper.normalizeEndpoint(associatedSite.getRestEndpoint())));
        }
    }

    /**
     * May create and save the local row as a side effect when none exists yet.
     */
    @Override
    public RegionEndpoint getLocalRegionEndpoint() {
        return RegionEndpointConverter.toRegionEndpoint(getLocalRegionEndpointInfo());
    }

    /**
     * Creates the local row lazily. Callers can therefore rely on a non-null result even on a
     * fresh database.
     */
    private RegionEndpointInfo getLocalRegionEndpointInfo() {
        return regionEndpointInfoRepository.findByRegion(appEnv.getRegion()).orElseGet(
                () -> initSelfRegionEndpointInfo(appEnv.getEndpointUrl()));
    }

    /**
     * A new local row starts as SINGLE and connected, with the normalized endpoint and the local
     * vcd. The public key and signature are hex-encoded from this server's certificate, in the
     * same form addRegionEndpoint compares against.
     */
    private RegionEndpointInfo initSelfRegionEndpointInfo(String selfRegionEndpoint) {
        selfRegionEndpoint = UriHelper.normalizeEndpoint(selfRegionEndpoint);
        EndpointCertificate oseCert = certificateHandler.getOseCert();

        RegionEndpointInfo regionEndpointInfo =
                new RegionEndpointInfo()
                    .withEndpoint(selfRegionEndpoint)
                    .withRegion(appEnv.getRegion())
                    .withState(RegionState.SINGLE)
                    .withLastUpdate(new Date())
                    .withKeyAlgorithm(oseCert.getKeyAlgorithm())
                    .withPublicKey(Hex.encodeHexString(oseCert.getPublicKey()))
                    .withSignature(Hex.encodeHexString(oseCert.getSignature()))
                    .withConnected(true)
                    .withVcdEndpoint(appEnv.getVcdEndpoint());

        regionEndpointInfoRepository.saveAndFlush(regionEndpointInfo);

        logger.debug("Complete initializing local region endpoint.");

        return regionEndpointInfo;
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        // Check app region and platform regions
        List<String> platformRegions = platformService.getRegions();
        // The region check is skipped on the ECS platform and for the default storage region name.
        // Otherwise the configured region must be among the platform's regions, or startup fails.
        if (!PlatformType.ECS.equals(appEnv.activePlatform()) &&
                !StringUtils.equals(PlatformStorageRegion.DEFAULT.getName(), appEnv.getRegion()) &&
                !CollectionUtils.containsAny(platformRegions, appEnv.getRegion())) {
            throw new VossException("ERROR_SERVER_REGION_MISMATCH_PLATFORM_REGIONS",
                ErrorCategory.INTERNAL_ERROR,
                appEnv.getRegion(), platformRegions);
        }
        List<RegionEndpointInfo> regionEndpointInfoList = getAllRegionEndpointInfos();
        if (logger.isDebugEnabled()) {
            logger.debug("Current regions are {}", regionEndpointInfoList.stream()
                .map(r -> String.format("(region=%s, endpoint=%s)", r.getRegion(), r.getEndpoint()))
                .collect(Collectors.toList()));
        }
        // An empty table gets a fresh local row. A single row under another region is treated as a
        // renamed single region: the table is wiped and rebuilt. Because the rebuilt row already
        // carries the current endpoint and certificate, the method returns early.
        if (CollectionUtils.isEmpty(regionEndpointInfoList)) {
            initSelfRegionEndpointInfo(appEnv.getEndpointUrl());
        } else if (regionEndpointInfoList.size() == 1) {
            // single region case, update local region
            RegionEndpointInfo regionEndpointInfo = regionEndpointInfoList.get(0);
            if (!StringUtils.equals(regionEndpointInfo.getRegion(), appEnv.getRegion())) {
                logger.info("Server region is changed from {} ({}) to {} ({}). "
                    + "Update local region for single region case.",
                    regionEndpointInfo.getRegion(), regionEndpointInfo.getEndpoint(),
                    appEnv.getRegion(), appEnv.getEndpointUrl());
                regionEndpointInfoRepository.deleteAll();
                initSelfRegionEndpointInfo(appEnv.getEndpointUrl());
                return;
            }
        } else {
            // for multiregion case, if local region info is not found, region is changed.
            if (anyMultiRegion(regionEndpointInfoList) && !regionEndpointInfoRepository.findByRegion(appEnv.getRegion()).isPresent()) {
                // With several rows, a MULTIPLE group that has no row for the configured region
                // means the region was renamed while grouped, which startup refuses. Without any
                // MULTIPLE row, the missing local row is created further below.
                throw new VossException("ERROR_SERVER_REGION_CHANGED_IN_MULTI_REGION_GROUP",
                    ErrorCategory.INTERNAL_ERROR, appEnv.getRegion());
            }
        }

        // Check app endpoints
        String endpointUrl = appEnv.getEndpointUrl();
        // A blank endpoint URL aborts startup. Later steps normalize the URL and compare it with
        // the stored endpoint.
        if (StringUtils.isBlank(endpointUrl)) {
            throw new VossException("ERROR_MISSING_SERVER_ENDPOINT",
                ErrorCategory.INTERNAL_ERROR);
        }
        endpointUrl = UriHelper.normalizeEndpoint(endpointUrl);
        RegionEndpointInfo regionEndpointInfo =
            regionEndpointInfoRepository.findByRegion(appEnv.getRegion()).orElse(null);
        if (regionEndpointInfo == null) {
            logger.debug("No local region endpoint in db; ready to init local region endpoint.");
            initSelfRegionEndpointInfo(endpointUrl);
        } else {
            // Stored endpoints are normalized, so this compares like with like. In a grouped table
            // a changed endpoint is fatal, because peers address this server by the stored value.
            // A table with no MULTIPLE row is instead wiped and rebuilt with the new endpoint.
            if (!StringUtils.equals(endpointUrl, regionEndpointInfo.getEndpoint())) {
                if (anyMultiRegion(regionEndpointInfoList)) {
                    throw new VossException("ERROR_SERVER_ENDPOINT_CHANGE",
                        ErrorCategory.INTERNAL_ERROR, regionEndpointInfo.getEndpoint(), endpointUrl);
                } else {
                    regionEndpointInfoRepository.deleteAll();
                    initSelfRegionEndpointInfo(endpointUrl);
                    logger.info("Server endpoint is changed from {} to {}. "
                            + "Update local region endpoint for single region case.",
                            regionEndpointInfo.getEndpoint(), appEnv.getEndpointUrl());
                    return;
                }
            }
        }
        // Reloaded because the steps above may have created the row.
        regionEndpointInfo = getLocalRegionEndpointInfo();
        // Check if OSE cert has been updated
        EndpointCertificate endpointCertificate = certificateHandler.getOseCert();
        // A changed certificate signature updates the key data and moves lastUpdate to now. When
        // this row is later merged by peers, the later timestamp makes the new certificate win.
        if (endpointCertificate != null) {
            if (!StringUtils.equals(endpointCertificate.getSignatureHexStr(), regionEndpointInfo.getSignature())) {
                logger.info("Server certificate is updated.");
                regionEndpointInfoRepository.saveAndFlush(regionEndpointInfo
                        .withLastUpdate(new Date())
                        .withKeyAlgorithm(endpointCertificate.getKeyAlgorithm())
                        .withPublicKey(endpointCertificate.getPublicKeyHexStr())
                        .withSignature(endpointCertificate.getSignatureHexStr()));
            }
        }
    }

    /**
     * Decides whether startup may silently rebuild the table (no MULTIPLE row) or must refuse a
     * change (at least one MULTIPLE row).
     */
    private static boolean anyMultiRegion(List<RegionEndpointInfo> regionEndpointInfoList) {
        return regionEndpointInfoList.stream().anyMatch(rei -> rei.getState() == RegionState.MULTIPLE);
    }

    /**
     * A blank site id counts as local, as does an id equal to the current site.
     */
    private boolean isLocalSite(String tenantSiteId) {
        return StringUtils.isBlank(tenantSiteId) || StringUtils.equals(tenantSiteId, getCurrentSiteId());
    }

    /**
     * Pushes user keys to connected peers, skipping keys whose owner id starts with "Remote:" so
     * that those are not pushed on again. A null session token is used and the broadcast result is
     * ignored.
     */
    @Override
    public void broadcastUserKey() {
        if (getLocalRegionEndpointInfo().getState() == RegionState.SINGLE) {
            // There is no peer to broadcast to so we skip broadcast key.
            logger.debug("Skip broadcasting as the local region is in SINGLE state.");
            return;
        }

        logger.debug("Start to broadcast user key");

        List<UserKeyInfo> userKeyInfoList = userKeyInfoRepository.findAll();
        List<S3Credential> syncItems = 
        userKeyInfoList.stream()
            .filter(userKeyInfo -> !userKeyInfo.getOwnerId().startsWith("Remote:"))
            .map(userKeyInfo -> s3CredentialConverter.fromPO(userKeyInfo, ContextHolder.getPlatformName()))
            .collect(Collectors.toList());

        broadcast(getAllRegionEndpoints(), syncItems, null, userKeyBroadcaster);
        
        logger.debug("Complete to broadcast user key.");
    }

    /**
     * Merges received keys by id with the same rule as endpoints: a received key replaces the
     * stored one only when its lastUpdate is strictly later, and new ids are inserted. Every key
     * in the received set is saved again, including unchanged stored ones. Keys not mentioned in
     * the set are left alone.
     */
    @Override
    public synchronized void syncUserKey(List<S3Credential> syncItems) {
        if (logger.isDebugEnabled()) {
            logger.debug("Start to sync key. Sync item count is {}", syncItems.size());
        }

        List<UserKeyInfo> userKeysToUpdate =
                syncItems.stream()
                        .map(syncItem -> s3CredentialConverter.toPO(syncItem,
                            ContextHolder.getPlatformName(), syncItem.getStorageTenantId()))
                        .collect(Collectors.toList());

        // Loads only the stored keys whose ids appear in the received set, so the merge never
        // touches other keys.
        Map<String, UserKeyInfo> userKeysToUpdateMapFromDb =
                userKeyInfoRepository.findAllById(
                    userKeysToUpdate.stream()
                        .map(UserKeyInfo::getId)
                        .collect(Collectors.toList())).stream()
                .collect(Collectors.toMap(
                    UserKeyInfo::getId,
                    userKeyInfo -> userKeyInfo));

        userKeysToUpdate.stream().forEach(toUpdate -> {
            if (userKeysToUpdateMapFromDb.putIfAbsent(toUpdate.getId(), toUpdate) != null) {
                logger.debug("User key {} already exists in db", toUpdate.getId());
                userKeysToUpdateMapFromDb.computeIfPresent(toUpdate.getId(), (k, v) -> {
                    Boolean newer = toUpdate.getLastUpdate().after(v.getLastUpdate());
                    if (newer) {
                        if (logger.isDebugEnabled()) {
                            logger.debug("User key {} from {} is newer.", toUpdate.getId(), toUpdate.getSourceRegion());
                        }
                        return toUpdate;
                    }

                    return v;
                });
            }
        });

        userKeyInfoRepository.saveAllAndFlush(userKeysToUpdateMapFromDb.values());
    }

    /**
     * Sends the messages to each connected group peer in parallel. A failure on one peer is logged
     * and counted as false, so the other sends still run. The result is the OR of all replies,
     * starting from false, so an empty or fully disconnected destination list returns false.
     */
    private <T> Boolean broadcast(List<RegionEndpoint> destinations, List<T> messages, String vcdSessionToken, RegionBroadcaster<T> broadcaster) {
        if (logger.isDebugEnabled()) {
            logger.debug("Start to broadcast. Destinations are {}\nMessage count is {}", destinations, messages.size());
        }

        return destinations.parallelStream()
                .filter(this::isConnectedGroupPeer)
                .map(regionEndpoint -> {
                    try {
                        logger.debug("Broadcasting to region endpoint {}", regionEndpoint.getEndpoint());
                        return broadcaster.broadcast(regionEndpoint.getEndpoint(), vcdSessionToken, messages);
                    } catch(Exception e) {
                        logger.warn(String.format("Fail to broadcast to endpoint %s", regionEndpoint.getEndpoint()), e);
                        return false;
                    }
                }).reduce(false, (a,b) -> a || b);
    }
}
