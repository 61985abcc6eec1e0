/*
 * Sends each request to the internal REST endpoints of a single configured endpoint. Each public
 * method passes a private method to executeWithAuthRetry. The private method builds fresh headers,
 * makes one exchange and unwraps the response body or status. The headers carry a bearer session
 * token cached in vcdSessionToken, the local region taken from env, JSON content negotiation and,
 * in strict mode, a signed evidence value. The token is either set through withVcdSessionToken or
 * obtained by logging in the first time it is needed. After a 401 the token is replaced by a new
 * login and the call is made once more.
 */
package com.vmware.voss.client.impl;

import com.vmware.voss.AppEnv;
import com.vmware.voss.client.OseInternalClient;
import com.vmware.voss.client.RestClientBase;
import com.vmware.voss.constant.TrustFlag;
import com.vmware.voss.error.RestClientException;
import com.vmware.voss.factory.RestTemplateFactory;
import com.vmware.voss.handler.impl.CertificateHandler;
import com.vmware.voss.model.AutoOnboardConfig;
import com.vmware.voss.model.RegionEndpoint;
import com.vmware.voss.model.RegionInfo;
import com.vmware.voss.model.S3Credential;
import com.vmware.voss.model.StoragePolicy;
import com.vmware.voss.model.StorageUserInfo;
import com.vmware.voss.model.Tenant;
import com.vmware.voss.model.TenantStoragePolicy;
import com.vmware.voss.model.k8s.Cluster;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;

public class OseInternalClientImpl extends RestClientBase implements OseInternalClient {

  private static final Logger logger = LoggerFactory.getLogger(OseInternalClientImpl.class);

  public static final String URI_REGION_INFO = "/api/v1/internal/region-info";
  public static final String URI_HANDSHAKE = "/api/v1/internal/region-endpoints/handshake";
  public static final String URI_REGION_ENDPOINT_SYNC = "/api/v1/internal/region-endpoints/sync";
  public static final String URI_USER_KEY_SYNC = "/api/v1/internal/user-keys/sync";
  public static final String URI_TENANTS = "/api/v1/internal/tenants";
  public static final String URI_CSE_CLUSTERS = "/api/v1/internal/cse-clusters";
  public static final String URI_REGION_STORAGE_POLICIES = "/api/v1/internal/region-storage-policies";
  public static final String URI_REGION_STORAGE_POLICY = "/api/v1/internal/region-storage-policy";
  public static final String URI_REGION_AUTO_ONBOARD_CONFIG = "/api/v1/internal/auto-onboard-config";
  public static final String URI_TENANT_AUTO_ONBOARD = "/api/v1/internal/tenants/%s/auto-onboard";
  public static final String URI_TENANT_STORAGE_POLICY = "/api/v1/internal/tenant-storage-policy";
  public static final String URI_TENANT = "/api/v1/internal/tenant/%s";
  public static final String URI_TENANT_STORAGE_ID = "/api/v1/internal/tenant-storage-id/%s";
  public static final String URI_GET_REGION_STORAGE_POLICY = "/api/v1/internal/region-storage-policy/%s";
  public static final String URI_UPDATE_REGION_S3_USER_MAPPINGS = "/api/v1/internal/tenants/%s/users/%s/storage-users";

  private final VCloudAdminClient vCloudAdminClient;
  /**
   * When true, every request carries the evidence header, so certificateHandler must then be
   * non-null or building headers throws.
   */
  private final boolean strict;
  private final CertificateHandler certificateHandler;
  /**
   * A null or blank value makes the next request log in first. After that the value is reused
   * until a 401 forces a new login.
   */
  private String vcdSessionToken;

  /**
   * Uses non-strict mode, so the null certificate handler is never touched.
   */
  public OseInternalClientImpl(String endpoint, RestTemplateFactory restTemplateFactory,
      VCloudAdminClient vCloudAdminClient, AppEnv appEnv) {
    this(endpoint, restTemplateFactory, vCloudAdminClient, appEnv, false, null);
  }

  /**
   * setEndpoint must run before the two templates are built, since both read getEndpoint(). Every
   * field here except the three finals is inherited from RestClientBase.
   */
  public OseInternalClientImpl(String endpoint, RestTemplateFactory restTemplateFactory,
      VCloudAdminClient vCloudAdminClient, AppEnv appEnv, boolean strict, CertificateHandler certificateHandler) {
    this.vCloudAdminClient = vCloudAdminClient;
    this.restTemplateFactory = restTemplateFactory;
    this.env = appEnv;
    this.strict = strict;
    this.certificateHandler = certificateHandler;
    setEndpoint(endpoint);
    bufferedRestTemplate = restTemplateFactory.newTemplate(true, getEndpoint(), TrustFlag.BYPASS);
    chunkedRestTemplate = restTemplateFactory.newTemplate(false, getEndpoint(), TrustFlag.BYPASS);
  }

  @Override
  public List<StoragePolicy> getRegionStoragePolicies(Object... queryParams) {
    // Each lambda in this class ignores the client it is given and calls the private method on
    // this instance. The call can therefore be replayed with whatever token is current.
    return executeWithAuthRetry(oseInternalClient -> getRegionStoragePoliciesPrivate(queryParams));
  }

  @Override
  public StoragePolicy createRegionStoragePolicy(StoragePolicy storagePolicy) {
    return executeWithAuthRetry(oseInternalClient -> createRegionStoragePoliciesPrivate(storagePolicy));
  }

  @Override
  public TenantStoragePolicy updateTenantStoragePolicy(TenantStoragePolicy tenantStoragePolicy) {
    return executeWithAuthRetry(oseInternalClient -> updateTenantStoragePolicyPrivate(tenantStoragePolicy));
  }

  @Override
  public StoragePolicy getRegionStoragePolicy(String storagePolicyId) {
    return executeWithAuthRetry(oseInternalClient -> getRegionStoragePolicyPrivate(storagePolicyId));
  }

  private StoragePolicy getRegionStoragePolicyPrivate(String storagePolicyId) {
    HttpHeaders headers = getHttpHeaders();

    ResponseEntity<StoragePolicy> res = exchange(
        buildUri(String.format(URI_GET_REGION_STORAGE_POLICY, storagePolicyId), false),
        HttpMethod.GET, newEntity(headers, null), StoragePolicy.class);
    // Returns the decoded policy, or null when the response has no body.
    return res.getBody() != null ? res.getBody() : null;
  }

  private TenantStoragePolicy updateTenantStoragePolicyPrivate(TenantStoragePolicy tenantStoragePolicy) {
    HttpHeaders headers = getHttpHeaders();

    ResponseEntity<TenantStoragePolicy> res = exchange(
        buildUri(URI_TENANT_STORAGE_POLICY, false),
        HttpMethod.POST, newEntity(headers, tenantStoragePolicy), TenantStoragePolicy.class);
    // The tenant policy is POSTed to a fixed path, and the server's version of it is returned.
    return res.getBody() != null ? res.getBody() : null;
  }

  @Override
  public StoragePolicy patchRegionStoragePolicy(StoragePolicy storagePolicy) {
    return executeWithAuthRetry(oseInternalClient -> patchRegionStoragePoliciesPrivate(storagePolicy));
  }

  @Override
  public StoragePolicy updateRegionStoragePolicy(StoragePolicy storagePolicy) {
    return executeWithAuthRetry(oseInternalClient -> updateRegionStoragePoliciesPrivate(storagePolicy));
  }

  private StoragePolicy updateRegionStoragePoliciesPrivate(StoragePolicy storagePolicy) {
    HttpHeaders headers = getHttpHeaders();

    // A PUT sends the whole policy to the singular path. The PATCH below uses the same path and
    // body.
    ResponseEntity<StoragePolicy> res = exchange(buildUri(URI_REGION_STORAGE_POLICY, false),
        HttpMethod.PUT, newEntity(headers, storagePolicy), StoragePolicy.class);
    return res.getBody() != null ? res.getBody() : null;
  }

  private StoragePolicy patchRegionStoragePoliciesPrivate(StoragePolicy storagePolicy) {
    HttpHeaders headers = getHttpHeaders();

    ResponseEntity<StoragePolicy> res = exchange(buildUri(URI_REGION_STORAGE_POLICY, false),
        HttpMethod.PATCH, newEntity(headers, storagePolicy), StoragePolicy.class);
    return res.getBody() != null ? res.getBody() : null;
  }

  private StoragePolicy createRegionStoragePoliciesPrivate(StoragePolicy storagePolicy) {
    HttpHeaders headers = getHttpHeaders();

    // Creation POSTs to the plural path, the same one the list GET uses.
    ResponseEntity<StoragePolicy> res = exchange(buildUri(URI_REGION_STORAGE_POLICIES, false),
        HttpMethod.POST, newEntity(headers, storagePolicy), StoragePolicy.class);
    return res.getBody() != null ? res.getBody() : null;
  }

  private List<StoragePolicy> getRegionStoragePoliciesPrivate(Object... queryParams) {
    HttpHeaders headers = getHttpHeaders();

    ResponseEntity<StoragePolicy[]> res = exchange(buildUri(URI_REGION_STORAGE_POLICIES, false, queryParams),
      HttpMethod.GET, newEntity(headers, null), StoragePolicy[].class);
    // Copies the array into a new list. A missing body gives an empty list rather than null.
    return res.getBody() != null ? Arrays.asList(res.getBody()).stream().collect(Collectors.toList())
            : Collections.emptyList();
  }

  @Override
  public AutoOnboardConfig getRegionAutoOnboardConfig(String region) {
    return executeWithAuthRetry(oseInternalClient -> getRegionAutoOnboardConfigPrivate(region));
  }

  private AutoOnboardConfig getRegionAutoOnboardConfigPrivate(String region) {
    HttpHeaders headers = getHttpHeaders();

    // The region is sent as a query parameter named "region".
    ResponseEntity<AutoOnboardConfig> res = exchange(buildUri(URI_REGION_AUTO_ONBOARD_CONFIG, false, "region", region),
        HttpMethod.GET, newEntity(headers, null), AutoOnboardConfig.class);
    return res.getBody() != null ? res.getBody() : null;
  }

  @Override
  public AutoOnboardConfig updateRegionAutoOnboardConfig(AutoOnboardConfig autoOnboardConfig) {
    return executeWithAuthRetry(oseInternalClient -> updateRegionAutoOnboardConfigPrivate(autoOnboardConfig));
  }

  private AutoOnboardConfig updateRegionAutoOnboardConfigPrivate(AutoOnboardConfig autoOnboardConfig) {
    HttpHeaders headers = getHttpHeaders();

    // This PATCH sends no region query parameter, so the target region must be carried in the
    // body.
    ResponseEntity<AutoOnboardConfig> res = exchange(buildUri(URI_REGION_AUTO_ONBOARD_CONFIG, false),
        HttpMethod.PATCH, newEntity(headers, autoOnboardConfig), AutoOnboardConfig.class);
    return res.getBody() != null ? res.getBody() : null;
  }

  @Override
  public List<Tenant> getTenants(Object... queryParams) {
    return executeWithAuthRetry(oseInternalClient -> getTenantsPrivate(queryParams));
  }

  @Override
  public List<Cluster> getCseClusters(Object... queryParams) {
    return executeWithAuthRetry(oseInternalClient -> getCseClustersPrivate(queryParams));
  }

  private List<Cluster> getCseClustersPrivate(Object... queryParams) {
    HttpHeaders headers = getHttpHeaders();

    ResponseEntity<Cluster[]> res = exchange(buildUri(URI_CSE_CLUSTERS, false, queryParams),
        HttpMethod.GET, newEntity(headers, null), Cluster[].class);
    // Arrays.asList gives a fixed-size list backed by the array, and the empty fallback cannot be
    // changed. Callers must not add to either one.
    return res.getBody() != null ? Arrays.asList(res.getBody()) : Collections.emptyList();
  }

  private List<Tenant> getTenantsPrivate(Object... queryParams) {
    HttpHeaders headers = getHttpHeaders();

    ResponseEntity<Tenant[]> res = exchange(buildUri(URI_TENANTS, false, queryParams),
        HttpMethod.GET, newEntity(headers, null), Tenant[].class);
    return res.getBody() != null ? Arrays.asList(res.getBody()) : Collections.emptyList();
  }

  @Override
  public RegionInfo getRegionInfo(boolean withHealth) {
    return executeWithAuthRetry(oseInternalClient -> getRegionInfoPrivate(withHealth));
  }

  private RegionInfo getRegionInfoPrivate(boolean withHealth) {
    HttpHeaders headers = getHttpHeaders();

    // withHealth travels as the "with-health" query parameter, for example ?with-health=true.
    ResponseEntity<RegionInfo> res = exchange(buildUri(URI_REGION_INFO, false, "with-health", withHealth),
        HttpMethod.GET, newEntity(headers, null), RegionInfo.class);
    // Unlike the list calls, this returns the body as is, so it may be null.
    return res.getBody();
  }

  @Override
  public List<RegionEndpoint> handshake(List<RegionEndpoint> regionEndpointList) {
    return executeWithAuthRetry(oseInternalClient -> handshakePrivate(regionEndpointList));
  }

  private List<RegionEndpoint> handshakePrivate(List<RegionEndpoint> regionEndpointList) {
    HttpHeaders headers = getHttpHeaders();

    // Posts the local endpoint list and returns the endpoints the remote side sends back, or an
    // empty list.
    ResponseEntity<RegionEndpoint[]> res = exchange(buildUri(URI_HANDSHAKE, false),
        HttpMethod.POST, newEntity(headers, regionEndpointList), RegionEndpoint[].class);
    return res.getBody() != null ? Arrays.asList(res.getBody()) : Collections.emptyList();
  }

  @Override
  public boolean syncRegionEndpoint(List<RegionEndpoint> regionEndpoints) {
    return executeWithAuthRetry(oseInternalClient -> syncRegionEndpointPrivate(regionEndpoints));
  }

  @Override
  public Tenant getTenant(String orgId) {
    return executeWithAuthRetry(oseInternalClient -> getTenantPrivate(orgId));
  }

  @Override
  public Tenant updateTenantActivationStatus(String orgId) {
    return executeWithAuthRetry(oseInternalClient -> updateTenantActivationStatusPrivate(orgId));
  }

  @Override
  public String getTenantStorageId(String orgId) {
    return executeWithAuthRetry(oseInternalClient -> getTenantStorageIdPrivate(orgId));
  }

  @Override
  public boolean syncUserKey(List<S3Credential> s3Credential) {
    return executeWithAuthRetry(oseInternalClient -> syncUserKeyPrivate(s3Credential));
  }

  @Override
  public List<StorageUserInfo> updateStorageUserMappings(String orgId, String user, List<StorageUserInfo> storageUserMappings) {
    return executeWithAuthRetry(oseInternalClient -> updateStorageUserMappingsPrivate(orgId, user, storageUserMappings));
  }

  private boolean syncUserKeyPrivate(List<S3Credential> s3Credential) {
    HttpHeaders headers = getHttpHeaders();

    ResponseEntity<Void> res = exchange(buildUri(URI_USER_KEY_SYNC, false),
        HttpMethod.POST, newEntity(headers, s3Credential), Void.class);
    if (logger.isDebugEnabled()) {
      logger.debug("Broadcast user keys to {} return status code {}", getEndpoint(), res.getStatusCode().value());
    }
    // Only an exact 200 counts as success. A 204 No Content, for example, makes this return false.
    return res.getStatusCode().equals(HttpStatus.OK);
  }

  private String getTenantStorageIdPrivate(String orgId) {
    HttpHeaders headers = getHttpHeaders();

    // The storage id is the raw response body read as a String, and it is null if the body is
    // empty.
    ResponseEntity<String> res = exchange(buildUri(String.format(URI_TENANT_STORAGE_ID, orgId), false),
        HttpMethod.GET, newEntity(headers, null), String.class);
    if (logger.isDebugEnabled()) {
      logger.debug("Get tenant storage id {} for {} return status code {}", getEndpoint(), orgId, res.getStatusCode().value());
    }
    return res.getBody();
  }

  private Tenant getTenantPrivate(String orgId) {
    HttpHeaders headers = getHttpHeaders();

    // orgId is placed straight into the path through String.format.
    ResponseEntity<Tenant> res = exchange(buildUri(String.format(URI_TENANT, orgId), false),
        HttpMethod.GET, newEntity(headers, null), Tenant.class);
    if (logger.isDebugEnabled()) {
      logger.debug("Get tenant from {} for {} return status code {}", getEndpoint(), orgId, res.getStatusCode().value());
    }
    return res.getBody();
  }

  private Tenant updateTenantActivationStatusPrivate(String orgId) {
    HttpHeaders headers = getHttpHeaders();

    // A PATCH with no body. The org id in the path is the only input.
    ResponseEntity<Tenant> res = exchange(buildUri(String.format(URI_TENANT_AUTO_ONBOARD, orgId), false),
        HttpMethod.PATCH, newEntity(headers, null), Tenant.class);
    if (logger.isDebugEnabled()) {
      logger.debug("Update tenant activation status at {} for tenant {} return status code {}",
              getEndpoint(),  orgId, res.getStatusCode().value());
    }
    return res.getBody();
  }

  private boolean syncRegionEndpointPrivate(List<RegionEndpoint> regionEndpoints) {
    HttpHeaders headers = getHttpHeaders();

    ResponseEntity<Void> res = exchange(buildUri(URI_REGION_ENDPOINT_SYNC, false),
        HttpMethod.POST, newEntity(headers, regionEndpoints), Void.class);

    if (logger.isDebugEnabled()) {
      logger.debug("Broadcast region endpoints to {} return status code {}", getEndpoint(), res.getStatusCode().value());
    }
    // Same rule as the user key sync: true only for HTTP 200.
    return res.getStatusCode().equals(HttpStatus.OK);
  }

  private List<StorageUserInfo> updateStorageUserMappingsPrivate(String orgId, String user, List<StorageUserInfo> storageUserMappings) {
    HttpHeaders headers = getHttpHeaders();

    // The two %s slots are filled in order, org id first and then user. For example, org "o1" and
    // user "u1" give /tenants/o1/users/u1/storage-users.
    ResponseEntity<StorageUserInfo[]> res = exchange(buildUri(String.format(URI_UPDATE_REGION_S3_USER_MAPPINGS, orgId, user ), false),
            HttpMethod.PATCH, newEntity(headers, storageUserMappings), StorageUserInfo[].class);
    if (logger.isDebugEnabled()) {
      logger.debug("Update user mapping at region {} for user {} and return status code {}",
              getEndpoint(), user, res.getStatusCode().value());
    }
    return res.getBody() != null ? Arrays.asList(res.getBody()) : Collections.emptyList();
  }


  /**
   * Built again for every attempt, so a retry after a token refresh picks up the new token and, in
   * strict mode, a new request id.
   */
  private HttpHeaders getHttpHeaders() {
    HttpHeaders headers = getAuthHeaders();
    // Tells the receiver which region is calling, using the value from env.
    headers.add("X-VMWARE-VOSS-REGION", env.getRegion());
    headers.add(HttpHeaders.CONTENT_TYPE, MediaType.APPLICATION_JSON_VALUE);
    headers.add(HttpHeaders.ACCEPT, MediaType.APPLICATION_JSON_VALUE);
    return headers;
  }

  private HttpHeaders getAuthHeaders() {
    // May trigger a login, which can throw before any request is sent.
    String sessionToken = getVcdSessionToken();
    HttpHeaders headers = new HttpHeaders();
    headers.add(HttpHeaders.AUTHORIZATION, "Bearer " + sessionToken);

    // In strict mode, a random request id signed with the OSE certificate is sent as evidence
    if (strict) {
      // A new random id per request keeps each evidence value distinct. The header value is the id
      // and its signature joined by a dot.
      String reqUniqueId = UUID.randomUUID().toString();
      String signature =  certificateHandler.signWithOseCert(reqUniqueId);
      headers.add("X-VMWARE-VOSS-EVIDENCE", String.format("%s.%s", reqUniqueId, signature));
    }
    return headers;
  }

  /**
   * Stores a token obtained elsewhere and returns this, so calls can be chained after
   * construction. A blank value leaves the login to the first request.
   */
  public OseInternalClientImpl withVcdSessionToken(String vcdSessionToken) {
    this.vcdSessionToken = vcdSessionToken;
    return this;
  }

  private String getVcdSessionToken() {
    // StringUtils.isBlank treats null, empty and whitespace-only strings alike, and any of them
    // forces a login.
    return StringUtils.isBlank(vcdSessionToken) ? refreshVcdSessionToken() : vcdSessionToken;
  }

  /**
   * Synchronized, so logins on this instance run one at a time. Each call still logs in again and
   * overwrites the cached token. An API token is preferred when env has one; otherwise the
   * sysadmin user and password are used.
   */
  private synchronized String refreshVcdSessionToken() {
    if (env.hasApiToken()) {
      vcdSessionToken = vCloudAdminClient.loginWithApiToken(env.getVcdApiToken()).getSessionToken();
    } else {
      vcdSessionToken = vCloudAdminClient.loginWithPwd(env.getVcdSysadminUser(), env.getVcdSysadminPwd()).getSessionToken();
    }
    return vcdSessionToken;
  }

  // Retries once with a fresh session token when the call is rejected as unauthorized
  private <S> S executeWithAuthRetry(Executable<S> executable) {
    try {
      return executable.execute(this);
    } catch (RestClientException e) {
      if (e.getStatusCode() == HttpStatus.UNAUTHORIZED) {
        logger.debug("Refreshing vCD session token.");
        refreshVcdSessionToken();
        return executable.execute(this);
      } else {
        throw e;
      }
    }
  }

  /**
   * The callback type behind executeWithAuthRetry. It receives this client, but the lambdas in
   * this class do not use it.
   */
  interface Executable<S> {
    S execute(OseInternalClient oseInternalClient);
  }
}
