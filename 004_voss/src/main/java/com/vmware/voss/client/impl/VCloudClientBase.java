/*
 * Provides the shared plumbing for clients of a vCD endpoint: versioned Accept and Content-Type
 * headers, root and token-based sessions, paged queries, and unwrapping of XML error bodies.
 * Nearly every header builder calls getCurrentVcdApiVersion, which asks /api/versions for the
 * highest non-deprecated version. useOpenApi compares that version with 34.0 to choose between the
 * older /api session calls and the /cloudapi/1.0.0 ones. The Open API decision is cached per
 * endpoint in a static map shared by all instances, while the version string is cached per
 * instance. afterPropertiesSet must run before any request, since it sets the endpoint and builds
 * both rest templates.
 */
package com.vmware.voss.client.impl;

import com.fasterxml.jackson.dataformat.xml.XmlMapper;
import com.vmware.voss.PlatformType;
import com.vmware.voss.client.RestClientBase;
import com.vmware.voss.client.VCloudParamHelper;
import com.vmware.voss.client.model.VCDSessionAware;
import com.vmware.voss.client.model.internal.ErrorMetadataValue;
import com.vmware.voss.client.model.openapi.OpenApiSession;
import com.vmware.voss.client.model.vcloud.AdminCatalogType;
import com.vmware.voss.client.model.vcloud.ErrorType;
import com.vmware.voss.client.model.vcloud.IdHelper;
import com.vmware.voss.client.model.vcloud.InstantiateOvfParamsType;
import com.vmware.voss.client.model.vcloud.MediaRequestType;
import com.vmware.voss.client.model.vcloud.MetadataValue;
import com.vmware.voss.client.model.vcloud.QueryOptions;
import com.vmware.voss.client.model.vcloud.QueryResult;
import com.vmware.voss.client.model.vcloud.SupportedVersions;
import com.vmware.voss.client.model.vcloud.UploadVAppTemplateParamsType;
import com.vmware.voss.client.model.vcloud.UserQueryResult;
import com.vmware.voss.client.model.vcloud.UserRecord;
import com.vmware.voss.client.model.vcloud.VCDAccessToken;
import com.vmware.voss.client.model.vcloud.VCDOrg;
import com.vmware.voss.client.model.vcloud.VCDSession;
import com.vmware.voss.config.ContextHolder;
import com.vmware.voss.error.ErrorCategory;
import com.vmware.voss.error.ForbiddenException;
import com.vmware.voss.error.RestClientException;
import com.vmware.voss.error.VossException;
import com.vmware.voss.i18n.MessageBundle;
import com.vmware.voss.model.AuthContext;
import com.vmware.voss.model.Page;
import com.vmware.voss.param.PageOptions;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.maven.artifact.versioning.ComparableVersion;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.lang.Nullable;

public abstract class VCloudClientBase extends RestClientBase implements InitializingBean {
    private static final Logger logger = LoggerFactory.getLogger(VCloudClientBase.class);

    /**
     * Matches the literal format value that buildQueryParams appends to every query.
     */
    public static final String ID_RECORDS = "idrecords";

    protected static final String ADMIN_USERS_QUERY = "/api/admin/users/query";
    protected static final String ADMIN_ORGS_QUERY = "/api/admin/orgs/query";
    protected static final String OPEN_API_PREFIX = "/cloudapi/1.0.0";
    protected static final String ORG_API_PREFIX = "/api/org/";
    /**
     * Formatted with a metadata key name; for example "ose-storage-id" gives
     * "metadata@SYSTEM:ose-storage-id".
     */
    protected static final String SYSTEM_METADATA_KEY_FORMAT = "metadata@SYSTEM:%s";

    protected static final String ASSOCIATION_SITES = "/api/site/associations";
    protected static final String API_SITE = "/api/site";
    protected static final String API_ROLE = "/api/admin/role/";
    protected static final String API_ORG = "/api/admin/org/";
    protected static final String API_ORG_META_FORMAT = API_ORG + "%s/metadata";
    /**
     * Expands to "/api/admin/org/%s/metadata/SYSTEM/", so one format call with an org ID yields
     * the system metadata base path.
     */
    protected static final String API_ORG_SYSTEM_META_FORMAT = API_ORG_META_FORMAT + "/SYSTEM/";
    protected static final String API_SOLUTION_ORG_CONFIG = OPEN_API_PREFIX +
            "/entities/types/vmware/solutions_organization";

    /**
     * Static and shared by all instances; used here only to parse the messages of failed requests
     * into ErrorType.
     */
    private static final XmlMapper xmlMapper = new XmlMapper();
    private static final String PROVIDER_USER_SUFFIX = "@system";
    /**
     * Servers whose highest API version is at least this one get the /cloudapi session endpoints
     * instead of /api/session(s).
     */
    private static final String VCD_VERSION_USING_OPENAPI = "34.0";
    protected static final String VCD_API_VERSION_V35 = "35.0";
    /**
     * Used only by the fallback in getPage, which reads the first page just to learn the total.
     */
    protected static final int DEFAULT_PAGE = 1;
    protected static final int DEFAULT_PAGE_SIZE = 128;

    /**
     * Keyed by endpoint; the first answer computed for an endpoint is reused by every instance for
     * as long as the class is loaded.
     */
    private static final Map<String, Boolean> OPEN_API_IN_USE_MAP = new ConcurrentHashMap<>();

    /**
     * Filled from the first non-null /api/versions result and not changed afterwards.
     */
    private String currentVcdApiVersion;

    @Override
    public void afterPropertiesSet() {
        // The endpoint has to be set first, because both template factory calls read it back
        // through getEndpoint().
        setEndpoint(getEnv().getVcdEndpoint());
        // The flag is true for the buffered template and false for the chunked one; both are held
        // in base-class fields.
        bufferedRestTemplate = restTemplateFactory.newTemplate(true, getEndpoint());
        chunkedRestTemplate = restTemplateFactory.newTemplate(false, getEndpoint());
    }

    /**
     * Both overloads send the same versioned instantiateOvfParams media type; one takes a prebuilt
     * string body and the other a model object.
     */
    protected HttpEntity<String> newImportVAppEntity(AuthContext auth, String body) {
        HttpHeaders headers = newAuthAcceptXmlHeaders(auth);
        headers.add("Content-Type", "application/vnd.vmware.vcloud.instantiateOvfParams+xml;charset=UTF-8;version=" +
                getCurrentVcdApiVersion());
        return new HttpEntity<>(body, headers);
    }

    protected HttpEntity<InstantiateOvfParamsType> newImportVAppEntity(AuthContext auth,
                                                                   InstantiateOvfParamsType body) {
        HttpHeaders headers = newAuthAcceptXmlHeaders(auth);
        headers.add("Content-Type", "application/vnd.vmware.vcloud.instantiateOvfParams+xml;charset=UTF-8;version=" +
                getCurrentVcdApiVersion());
        return new HttpEntity<>(body, headers);
    }

    protected HttpEntity<AdminCatalogType> newCatalogEntity(AuthContext auth, AdminCatalogType body) {
        HttpHeaders headers = newAuthAcceptXmlHeaders(auth);
        headers.add("Content-Type", "application/vnd.vmware.admin.catalog+xml;charset=UTF-8;version=" +
                getCurrentVcdApiVersion());
        return new HttpEntity<>(body, headers);
    }

    protected HttpEntity<MediaRequestType> newCatalogUploadEntity(AuthContext auth, MediaRequestType body) {
        HttpHeaders headers = newAuthAcceptXmlHeaders(auth);
        headers.add("Content-Type", "application/vnd.vmware.vcloud.media+xml;charset=UTF-8;version=" +
                getCurrentVcdApiVersion());
        return new HttpEntity<>(body, headers);
    }

    protected HttpEntity<UploadVAppTemplateParamsType> newCatalogUploadEntity(AuthContext auth,
                                                                           UploadVAppTemplateParamsType body) {
        HttpHeaders headers = newAuthAcceptXmlHeaders(auth);
        headers.add("Content-Type", "application/vnd.vmware.vcloud.uploadVAppTemplateParams+xml;charset=UTF-8;" +
                "version=" + getCurrentVcdApiVersion());
        return new HttpEntity<>(body, headers);
    }

    /**
     * The wildcard XML accept type carries the server's current API version, which triggers a
     * version lookup on each call.
     */
    protected HttpHeaders newAuthAcceptXmlHeaders(AuthContext auth) {
        return newAuthTokenAndAcceptHeaders(auth, "application/*+xml;version=" + getCurrentVcdApiVersion());
    }

    protected HttpHeaders newAuthAcceptJsonHeaders(AuthContext auth) {
        return newAuthTokenAndAcceptHeaders(auth, "application/*+json;version=" + getCurrentVcdApiVersion());
    }

    protected HttpHeaders newAuthAcceptHeadersForOpenApi(AuthContext authContext) {
        return newAuthTokenAndAcceptHeaders(authContext, "application/json;version=" + getCurrentVcdApiVersion());
    }

    /**
     * Only Accept carries the version; Content-Type is plain JSON without one.
     */
    protected HttpHeaders newAuthAcceptContentTypeHeadersForOpenApi(AuthContext authContext) {
        return newAuthTokenAndOtherHeaders(authContext, "Accept",
                "application/json;version=" + getCurrentVcdApiVersion(), "Content-Type",
                "application/json");
    }

    protected HttpHeaders newJwtTokenAcceptHeaders(AuthContext authContext) {
        return newJwtTokenAndAcceptHeaders(authContext, "application/json;version=" + getCurrentVcdApiVersion());
    }

    protected static HttpHeaders newAuthHeaders(AuthContext auth, String accept) {
        return newAuthTokenAndAcceptHeaders(auth, accept);
    }

    /**
     * Pins version 35.0 whatever the server reports, and being static it never triggers the
     * /api/versions lookup.
     */
    protected static HttpHeaders newAuthAcceptJsonHeadersForOpenApiV35(AuthContext auth) {
        return newAuthTokenAndAcceptHeaders(auth, "application/json;version=" + VCD_API_VERSION_V35);
    }

    /**
     * Filter and order come from the page options; getPage supplies the 1-based page number and
     * page size for each admin users query.
     */
    protected Page<UserRecord> getUserList(AuthContext auth, PageOptions options) {
        QueryOptions queryOptions = new QueryOptions(options.getFilter(), options.getOrder());
        return getPage(options, (page, pageSize) ->
                queryPage(auth, ADMIN_USERS_QUERY, page, pageSize, queryOptions, UserQueryResult.class));
    }

    /**
     * Failed calls may carry a vCD XML Error document as their message. It is parsed and rethrown
     * with the same status and only the error's message text. If the message does not parse, the
     * original exception propagates unchanged. The new exception escapes the inner try because
     * only IOException is caught there.
     */
    @Override
    protected <T> ResponseEntity<T> exchange(URI uri, HttpMethod method, @Nullable HttpEntity<?> requestEntity,
            Class<T> responseType) {
        try {
            return super.exchange(uri, method, requestEntity, responseType);
        } catch(RestClientException e) {
            try {
                ErrorType errorType = xmlMapper.readValue(e.getMessage(), ErrorType.class);
                throw new RestClientException(e.getStatusCode(), errorType.getMessage());
            } catch(IOException ie) {
                // original exception
                throw e;
            }
        }
    }

    /**
     * Same error unwrapping as the URI overload, for templated URLs with variables.
     */
    @Override
    protected <T> ResponseEntity<T> exchange(String url, HttpMethod method, @Nullable HttpEntity<?> requestEntity,
            Class<T> responseType, Object... uriVariables) {
        try {
            return super.exchange(url, method, requestEntity, responseType, uriVariables);
        } catch(RestClientException e) {
            try {
                ErrorType errorType = xmlMapper.readValue(e.getMessage(), ErrorType.class);
                throw new RestClientException(e.getStatusCode(), errorType.getMessage());
            } catch(IOException ie) {
                // original exception
                throw e;
            }
        }
    }

    /**
     * Differs from the exchange override only by passing false as the extra flag to the base
     * exchange overload; errors are unwrapped the same way.
     */
    protected <T> ResponseEntity<T> transfer(String url, HttpMethod method,
            @Nullable HttpEntity<?> requestEntity, Class<T> responseType, Object... uriVariables) {
        try {
            return super.exchange(url, method, false, requestEntity, responseType, uriVariables);
        } catch(RestClientException e) {
            try {
                ErrorType errorType = xmlMapper.readValue(e.getMessage(), ErrorType.class);
                throw new RestClientException(e.getStatusCode(), errorType.getMessage());
            } catch(IOException ie) {
                // original exception
                throw e;
            }
        }
    }

    /**
     * Reads the tenant's SYSTEM metadata entry ose-storage-id through a freshly logged-in root
     * session. A disabled value or a 403 comes back as an ErrorMetadataValue instead of an
     * exception, so callers receive that failure as data. A 401 and every other error are logged
     * and rethrown.
     */
    protected MetadataValue getAliasMetadata(String tenantId, boolean isRemote) {
        try {
            // The ose-storage-id holds the tenant alias
            MetadataValue value = exchange(buildUri(String.format(
                    "/api/admin/org/%s/metadata/SYSTEM/ose-storage-id", tenantId), false),
                    HttpMethod.GET,
                    newEntity(getRootHttpHeaders(), null),
                    MetadataValue.class).getBody();
            // Even in the disabled case typedValue is copied over, so the alias stays readable
            // next to the tenant-disabled error.
            if (value != null && value.isDisabled()) {
                ErrorMetadataValue errorMeta = errorMetadataValue(false, isRemote, tenantId);
                errorMeta.setTypedValue(value.typedValue);
                return errorMeta;
            }
            return value;
        } catch(RestClientException e) {
            // Outside that platform type a 403 is reported as tenant disabled, matching the
            // disabled-value case above.
            if (e.getStatusCode().value() == HttpStatus.FORBIDDEN.value()) {
                // On the Amazon platform a forbidden tenant is reported as not onboarded
                return ContextHolder.getPlatformType() == PlatformType.AMAZON ?
                        errorMetadataValue(true, isRemote, tenantId) :
                        errorMetadataValue(false, isRemote, tenantId);
            } else if(e.getStatusCode().value() == HttpStatus.UNAUTHORIZED.value()) {
                logger.error(MessageBundle.INSTANCE.get("ERROR_REMOTE_VCD_UNAUTHORIZED",
                        env.getVcdSysadminUser(), getEndpoint()), e);
                throw e;
            } else {
                logger.error(MessageBundle.INSTANCE.get("ERROR_GET_METADATA", tenantId,
                        getEndpoint()), e);
                throw e;
            }
        }
    }

    /**
     * notOnboard picks the message key and isRemote only switches the "remote" or "local"
     * argument; endpoint and platform name complete the message arguments.
     */
    private ErrorMetadataValue errorMetadataValue(boolean notOnboard, boolean isRemote, String tenantId) {
        return new ErrorMetadataValue(new ForbiddenException(notOnboard ?
                "ERROR_MULTISITE_TENANT_NOT_ONBOARD" : "ERROR_MULTISITE_TENANT_DISABLED",
                isRemote ? "remote" : "local", tenantId, getEndpoint(),
                ContextHolder.getPlatformName()));
    }

    /**
     * Each call logs in again through getRootSession, so every root request adds a login round
     * trip.
     */
    protected HttpHeaders getRootHttpHeaders() {
        return newAuthAcceptJsonHeaders(getRootSession().getAuthContext());
    }

    /**
     * An API token, when the environment has one, takes precedence over the sysadmin user name and
     * password.
     */
    protected VCDSessionAware getRootSession() {
        if (env.hasApiToken()) {
            return loginWithApiToken(env.getVcdApiToken());
        } else {
            return loginWithPwd(env.getVcdSysadminUser(), env.getVcdSysadminPwd());
        }
    }

    protected VCDSessionAware getSessionByToken(AuthContext authContext) {
        return useOpenApi() ?
                getSessionByTokenSinceV34(authContext) : getSessionByTokenBeforeV34(authContext);
    }

    protected VCDSession getSessionByTokenBeforeV34(AuthContext authContext) {
        return exchange(buildUri("/api/session", false),
                HttpMethod.GET,
                newEntity(newAuthAcceptXmlHeaders(authContext), null), VCDSession.class).getBody();
    }

    /**
     * The token from the caller's AuthContext is stored on the returned session, and id is copied
     * into sessionId; a null body is passed back as null.
     */
    private OpenApiSession getSessionByTokenSinceV34(AuthContext authContext) {
        OpenApiSession session = exchange(buildUri(OPEN_API_PREFIX + "/sessions/current", false),
                HttpMethod.GET, newEntity(newAuthAcceptHeadersForOpenApi(authContext), null),
                OpenApiSession.class).getBody();
        if (session == null) {
            return session;
        }
        session.setSessionId(session.id);
        session.setSessionToken(authContext.sessionToken);
        return session;
    }

    /**
     * The API token is first exchanged for an access token, which then serves as the bearer for
     * reading the current session.
     */
    protected VCDSessionAware loginWithApiToken(String apiToken) {
        return getSessionByAccessToken(refreshVCDAccessToken(apiToken));
    }

    /**
     * CEIP acceptance is inferred only from the presence of the x-vmware-vcloud-ceip-id response
     * header, not from its value.
     */
    private OpenApiSession getSessionByAccessToken(String vcdAccessToken) {
        ResponseEntity<OpenApiSession> resp = exchange(buildUri(OPEN_API_PREFIX + "/sessions/current", false),
                HttpMethod.GET, newBearerAuthAndAcceptEntity(vcdAccessToken,
                "application/json;version=" + getCurrentVcdApiVersion()), OpenApiSession.class);
        OpenApiSession session = resp.getBody();
        if (session != null) {
            session.setSessionId(session.id);
            session.setSessionToken(vcdAccessToken);
            session.setAcceptCEIP(resp.getHeaders().containsKey("x-vmware-vcloud-ceip-id"));
        }
        return session;
    }

    protected VCDSessionAware loginWithPwd(String username, String password) {
        return useOpenApi() ?
                loginWithPwdSinceV34(username, password) : loginWithPwdBeforeV34(username, password);
    }

    /**
     * The session token is taken from the X-VMWARE-VCLOUD-ACCESS-TOKEN response header and stored
     * on the body's session with the CEIP flag; a missing body yields null.
     */
    private VCDSessionAware loginWithPwdBeforeV34(String username, String password) {
        ResponseEntity<VCDSession> resp = exchange(buildUri("/api/sessions", false), HttpMethod.POST,
                newBearerAuthAndAcceptEntity(username, password, "application/*+xml;version=" +
                        getCurrentVcdApiVersion()), VCDSession.class);
        String sessionToken = resp.getHeaders().getFirst("X-VMWARE-VCLOUD-ACCESS-TOKEN");
        VCDSession session = resp.getBody();
        if (session != null) {
            session.setSessionToken(sessionToken);
            session.setAcceptCEIP(resp.getHeaders().containsKey("x-vmware-vcloud-ceip-id"));
        }
        return session;
    }

    private OpenApiSession loginWithPwdSinceV34(String username, String password) {
        ResponseEntity<OpenApiSession> resp = exchange(buildUri(OPEN_API_PREFIX + "/sessions" +
                (username.toLowerCase().endsWith(PROVIDER_USER_SUFFIX) ? "/provider" : ""), false),
                HttpMethod.POST,
                newBearerAuthAndAcceptEntity(username, password, "application/json;version=" +
                        getCurrentVcdApiVersion()), OpenApiSession.class);
        String sessionToken = resp.getHeaders().getFirst("X-VMWARE-VCLOUD-ACCESS-TOKEN");
        OpenApiSession session = resp.getBody();
        if (session != null) {
            session.setSessionId(session.id);
            session.setSessionToken(sessionToken);
            session.setAcceptCEIP(resp.getHeaders().containsKey("x-vmware-vcloud-ceip-id"));
        }
        return session;
    }

    /**
     * Translates an arbitrary offset and limit into 1-based page requests. VCloudPaginator picks a
     * page size and a page range that cover offset to offset+limit. The retriever fetches each
     * page in turn, and the collected records are then sliced from start to end.
     */
    protected <R, T extends QueryResult<R>> Page<R> getPage(PageOptions options,
                                                            ItemRetriever<R, T> retriever) {
        Page<R> page = new Page<>();
        page.setOffset(options.getOffset());
        page.setLimit(options.getLimit());
        try {
            // Example: offset 10 and limit 5 give page size 5, only page 3, and slice 0 to 5,
            // which is records 10 to 14.
            VCloudPaginator paginator = new VCloudPaginator(options.getOffset().intValue(), options.getLimit().intValue());
            List<R> items = new ArrayList<>();
            for (int p = paginator.minPageNum; p <= paginator.maxPageNum; ++p) {
                T currentPage = retriever.get(p, paginator.pageSize);
                items.addAll(currentPage.getRecords());
                // The total comes from the first page fetched; later pages do not change it.
                if (page.getTotal() == null) {
                    page.setTotal((long) currentPage.getTotal());
                }
                // Stops once this page reaches past the server's total; for example, total 30 with
                // page size 25 ends after page 2.
                if (currentPage.getTotal() <= p * currentPage.getPageSize()) // insufficient records
                    break;
                // The server may apply a smaller page size than requested. For example, limit 200
                // from offset 0 is asked for as one page of 200 but served as 128. The paginator
                // is then rebuilt for 128, giving pages 1 to 2, and the loop goes on to page 2,
                // keeping page 1's records.
                if (currentPage.getPageSize() < paginator.pageSize) { // model page size differs
                    paginator = new VCloudPaginator(options.getOffset().intValue(), options.getLimit().intValue(),
                            currentPage.getPageSize());
                    // Records fetched with the old size would not line up with the new slice, so
                    // they are dropped. p is set one below the new minPageNum because the loop
                    // increments it.
                    if (p < paginator.minPageNum) { // model offset may differ, start from scratch
                        items.clear();
                        p = paginator.minPageNum - 1;
                    }
                }
            }
            // end is clamped to what was actually fetched, and a start at or past it gives an
            // empty page rather than a failing subList.
            int end = Math.min(items.size(), paginator.end);
            if (paginator.start >= end) {
                page.setItems(Collections.emptyList());
            } else {
                page.getItems().addAll(items.subList(paginator.start, end));
            }
        } catch (RestClientException e) {
            // Some VCD APIs return illegal error when offset is beyond the total number.
            // Special handling for this case.
            T firstPage = retriever.get(DEFAULT_PAGE, DEFAULT_PAGE_SIZE);
            // On a failed fetch, page 1 is read with the default size only to learn the total. If
            // the offset is at or past that total, an empty page carrying the total is returned;
            // otherwise the original exception is rethrown. A failure of this second request
            // propagates instead.
            if (firstPage.getTotal() <= options.getOffset()) {
                return new Page<>(Collections.emptyList(), options.getOffset(),
                        options.getLimit(), firstPage.getTotal());
            }
            throw e;
        }
        return page;
    }

    /**
     * Null queryOptions means no filter, sort or field list. For the Accept header, an explicit
     * accept type wins, then the Open API JSON type, then the default versioned vCD JSON wildcard.
     */
    protected <R, T extends QueryResult<R>> T queryPage(AuthContext authContext, String path, int page,
                                                        int pageSize, QueryOptions queryOptions, Class<T> clazz) {
        String order = queryOptions != null ? queryOptions.getOrder() : "";
        String sortKey = VCloudParamHelper.parseSortKey(order);
        String sortValue = VCloudParamHelper.parseSortValue(order);
        String filter = queryOptions != null ? queryOptions.getFilter() : "";
        String fields = queryOptions != null ? queryOptions.getFields() : "";

        Object[] queryParams = buildQueryParams(page, pageSize, filter, sortKey, sortValue, fields);
        URI uri = buildUri(path, false, queryParams);

        String accept = "application/*+json;version=" + getCurrentVcdApiVersion();
        // an explicit accept type takes precedence
        if (queryOptions != null && StringUtils.isNotEmpty(queryOptions.getAccept())) {
            accept = queryOptions.getAccept();
        }
        else if (queryOptions != null && queryOptions.isOpenApi()) {
            accept = "application/json;version=" + getCurrentVcdApiVersion();
        }
        HttpEntity<?> requestEntity = newEntity(newAuthHeaders(authContext, accept), null);
        ResponseEntity<T> result = exchange(uri, HttpMethod.GET, requestEntity, clazz);
        return result.getBody();
    }

    /**
     * Builds alternating name and value entries for buildUri. For page 2, size 25 and filter
     * "name==a" with no fields or sort, the result is page, 2, pageSize, 25, filter, name==a,
     * filterEncoded, true, format, idrecords. The sort key itself becomes the parameter name, with
     * sortValue as its value.
     */
    private Object[] buildQueryParams(int page, int size, String filter, String sortKey, String sortValue,
                                      String fields) {
        List<Object> params = new ArrayList<>();
        params.add("page");
        params.add(page);
        params.add("pageSize");
        params.add(size);
        if (StringUtils.isNotEmpty(filter)) {
            params.add("filter");
            params.add(filter);
            params.add("filterEncoded");
            params.add(Boolean.TRUE);
        }
        if (StringUtils.isNotEmpty(fields)) {
            params.add("fields");
            params.add(fields);
        }
        if (StringUtils.isNotEmpty(sortKey)) {
            params.add(sortKey);
            params.add(sortValue);
        }
        params.add("format");
        params.add("idrecords");
        return params.toArray();
    }

    /**
     * Holds a page size, the 1-based page range covering records offset to offset+limit, and the
     * start and end of the wanted slice within the concatenated pages.
     */
    private static class VCloudPaginator {
        private int start;
        private int end;
        private int pageSize; // page size used for the requests
        private int minPageNum; // (minPageNum - 1) * pageSize <= offset < minPageNum * pageSize
        private int maxPageNum; // (maxPageNum - 1) * pageSize <= offset + limit <= maxPageNum * pageSize

        VCloudPaginator(int offset, int limit) {
            this(offset, limit, Integer.MAX_VALUE);
        }

        /**
         * The page size is capped by maxPageSize and by offset+limit, and for a nonzero offset
         * also by offset % limit + limit. Example, offset 7 and limit 5: size min(12, 2+5) = 7,
         * minPageNum 2, maxPageNum 12/7 = 1 rounded up to 2, start 0 and end 5. Page 2 of size 7
         * then yields records 7 to 11. limit is assumed positive.
         */
        VCloudPaginator(int offset, int limit, int maxPageSize) {
            pageSize = Math.min(maxPageSize, offset + limit);
            if (offset > 0) {
                pageSize = Math.min(pageSize, offset % limit + limit);
            }
            minPageNum = offset / pageSize + 1;
            maxPageNum = (offset + limit) / pageSize;
            // Rounds the last page up when offset+limit does not end on a page boundary.
            if ((offset + limit) % pageSize > 0) {
                ++maxPageNum;
            }
            start = offset % pageSize;
            end = start + limit;
        }
    }

    /**
     * page is 1-based; the result supplies the records, the total and the page size the server
     * actually applied.
     */
    protected interface ItemRetriever<R, T extends QueryResult<R>> {
        T get(int page, int pageSize);
    }

    /**
     * With escapeOrgName set, the caller's AuthContext is changed in place, so its orgName stays
     * null after the call. orgId goes through IdHelper.getIdFromUrn before it is appended to
     * /api/org/.
     */
    protected VCDOrg getOrgById(AuthContext authContext, String orgId, boolean escapeOrgName) {
        if (escapeOrgName) {
            // accessing the org by ID does not need an org name
            authContext.orgName = null;
        }
        return exchange(buildUri(ORG_API_PREFIX + IdHelper.getIdFromUrn(orgId), false),
                HttpMethod.GET, newEntity(newAuthAcceptXmlHeaders(authContext), null), VCDOrg.class).getBody();
    }

    /**
     * The first call for an endpoint looks up the version and stores the answer; after that the
     * map answers without a request. The debug log reads the instance field, which
     * getCurrentVcdApiVersion has just filled.
     */
    protected boolean useOpenApi() {
        return OPEN_API_IN_USE_MAP.computeIfAbsent(getEndpoint(), key -> {
            boolean use = useOpenApi(getCurrentVcdApiVersion());
            logger.debug("Current vCD highest API version is '{}'. vCD Open API is{}in use.", currentVcdApiVersion,
                    use ? " " : " not ");
            return use;
        });
    }

    /**
     * ComparableVersion compares numerically, so "9.0" counts as below "34.0" although it sorts
     * above it as a string. A null version returns false.
     */
    private boolean useOpenApi(String currentApiVersion) {
        return currentApiVersion != null && new ComparableVersion(currentApiVersion).compareTo(
                new ComparableVersion(VCD_VERSION_USING_OPENAPI)) >= 0;
    }

    /**
     * Same comparison against 35.0, but uncached: each call queries /api/versions again through
     * getCurrentVcdApiVersion.
     */
    protected boolean k8sDefinedEntitySupported() {
        String highestApiVersion = getCurrentVcdApiVersion();
        return (highestApiVersion != null && new ComparableVersion(highestApiVersion).compareTo(
                new ComparableVersion(VCD_API_VERSION_V35)) >= 0);
    }

    /**
     * Requests /api/versions on every call, even once the field is set; only the first non-null
     * result is stored and returned from then on. If the server reports none, null is returned,
     * and the concatenated version headers end in "version=null".
     */
    protected String getCurrentVcdApiVersion() {
        ComparableVersion comparableVersion = getHighestApiVersionForVCD();
        if (currentVcdApiVersion == null && comparableVersion != null) {
            currentVcdApiVersion = comparableVersion.toString();
        }
        return currentVcdApiVersion;
    }

    /**
     * Drops deprecated entries and takes the highest remaining one; for example, non-deprecated
     * 33.0, 35.0 and 36.0 give 36.0. Returns null when the body or its list is empty.
     */
    private ComparableVersion getHighestApiVersionForVCD() {
        // no auth header needed for api/versions
        HttpHeaders httpHeaders = new HttpHeaders();
        httpHeaders.add("Accept", "*/*");
        ResponseEntity<SupportedVersions> responseEntity =
                exchange(buildUri("/api/versions", false), HttpMethod.GET, new HttpEntity<>(httpHeaders),
                SupportedVersions.class);
        SupportedVersions versions = responseEntity.getBody();
        if (versions != null && CollectionUtils.isNotEmpty(versions.versionInfoList)) {
            return versions.versionInfoList.stream().filter(versionInfo -> !versionInfo.deprecated)
                    .map(v -> new ComparableVersion(v.version))
                    .sorted(Comparator.reverseOrder())
                    .collect(Collectors.toList())
                    .get(0);
        }
        return null;
    }

    /**
     * Posts the API token as an OAuth refresh token to /oauth/provider/token for an access token.
     * Any failure of the request, including the unwrapped RestClientException from exchange,
     * becomes a VossException with INVALID_TOKEN. Any status other than 200 does too.
     */
    protected String refreshVCDAccessToken(String apiToken) {

        HttpHeaders headers = new HttpHeaders();
        headers.add("Content-Type", "application/x-www-form-urlencoded");
        headers.add("Accept", "application/json;version=" + getCurrentVcdApiVersion());
        ResponseEntity<VCDAccessToken> resp = null;
        try {
            resp = exchange(buildUri("/oauth/provider/token", false), HttpMethod.POST,
                    newEntity(headers, String.format("grant_type=refresh_token&refresh_token=%s", apiToken)),
                    VCDAccessToken.class);
        } catch (Exception e) {
            logger.error("Refresh access token with error");
            throw new VossException(e, ErrorCategory.INVALID_TOKEN);
        }
        if (resp != null && resp.getStatusCode().equals(HttpStatus.OK)) {
            return resp.getBody().getAccessToken();
        }
        logger.error("Refresh access token with error, resp.code {}", resp.getStatusCode());
        throw new VossException(ErrorCategory.INVALID_TOKEN);
    }
}
