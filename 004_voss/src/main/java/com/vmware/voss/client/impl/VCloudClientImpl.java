/*
 * Wraps the vCloud REST API for callers that hold an AuthContext, covering both the XML-based /api
 * paths and the JSON /cloudapi paths. Most methods follow one pattern: fill a path constant with
 * an id, turn it into a URI with the inherited buildUri, pick an inherited header builder for the
 * auth, call exchange, and return the deserialized body. A few flows chain calls. getUserByName
 * runs a query and then fetches the user by id. Role rights are resolved under an admin session
 * from VCloudAdminClient. Kube-config retrieval for TKG clusters and newer CapVcd clusters starts
 * a behavior invocation, finds the created task through the Location header, and polls it with
 * pollTask. Spring caches two results: associated orgs keyed by org id and name, and the cluster
 * list keyed by org id.
 */
package com.vmware.voss.client.impl;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.vmware.voss.client.DefinedEntityHelper;
import com.vmware.voss.client.VCloudClient;
import com.vmware.voss.client.VCloudParamHelper;
import com.vmware.voss.client.model.ClusterConfig;
import com.vmware.voss.client.model.K8sCluster;
import com.vmware.voss.client.model.LocalAware;
import com.vmware.voss.client.model.VCDSessionAware;
import com.vmware.voss.client.model.openapi.AccessControlGrant;
import com.vmware.voss.client.model.openapi.AccessibleLocation;
import com.vmware.voss.client.model.openapi.AccessibleLocationsCollection;
import com.vmware.voss.client.model.openapi.CapVcdCluster;
import com.vmware.voss.client.model.openapi.CapVcdClusterEntity;
import com.vmware.voss.client.model.openapi.DefinedEntity;
import com.vmware.voss.client.model.openapi.DefinedEntityType;
import com.vmware.voss.client.model.openapi.DefinedInterface;
import com.vmware.voss.client.model.openapi.EntityState;
import com.vmware.voss.client.model.openapi.OpenApiQueryRawDefinedEntityResult;
import com.vmware.voss.client.model.openapi.RawDefinedEntity;
import com.vmware.voss.client.model.vcloud.AccessControlGrantQueryResult;
import com.vmware.voss.client.model.vcloud.AdminCatalogType;
import com.vmware.voss.client.model.vcloud.AuthorizedLocation;
import com.vmware.voss.client.model.vcloud.CatalogItemType;
import com.vmware.voss.client.model.vcloud.IdHelper;
import com.vmware.voss.client.model.vcloud.InstantiateOvfParamsType;
import com.vmware.voss.client.model.vcloud.ItemList;
import com.vmware.voss.client.model.vcloud.ItemListResult;
import com.vmware.voss.client.model.vcloud.MediaRequestType;
import com.vmware.voss.client.model.vcloud.MediaType;
import com.vmware.voss.client.model.vcloud.OrgQueryResult;
import com.vmware.voss.client.model.vcloud.OrgRecord;
import com.vmware.voss.client.model.vcloud.QueryOptions;
import com.vmware.voss.client.model.vcloud.QueryResult;
import com.vmware.voss.client.model.vcloud.RightQueryResult;
import com.vmware.voss.client.model.vcloud.RoleRecord;
import com.vmware.voss.client.model.vcloud.SiteAssociations;
import com.vmware.voss.client.model.vcloud.TaskType;
import com.vmware.voss.client.model.vcloud.UploadVAppTemplateParamsType;
import com.vmware.voss.client.model.vcloud.UserRecord;
import com.vmware.voss.client.model.vcloud.VAppRecord;
import com.vmware.voss.client.model.vcloud.VAppRecordList;
import com.vmware.voss.client.model.vcloud.VAppTemplateType;
import com.vmware.voss.client.model.vcloud.VAppType;
import com.vmware.voss.client.model.vcloud.VCDGroup;
import com.vmware.voss.client.model.vcloud.VCDOrg;
import com.vmware.voss.client.model.vcloud.VCDSession;
import com.vmware.voss.client.model.vcloud.VCDSite;
import com.vmware.voss.client.model.vcloud.VCDSiteAssociationMember;
import com.vmware.voss.client.model.vcloud.VCDTaskStatus;
import com.vmware.voss.client.model.vcloud.VCDUser;
import com.vmware.voss.error.ErrorCategory;
import com.vmware.voss.error.InvalidArgumentException;
import com.vmware.voss.error.VossException;
import com.vmware.voss.factory.ObjectMapperFactory;
import com.vmware.voss.i18n.MessageBundle;
import com.vmware.voss.model.AssociatedOrg;
import com.vmware.voss.model.AuthContext;
import com.vmware.voss.model.Page;
import com.vmware.voss.model.RightRecord;
import com.vmware.voss.param.PageOptions;
import com.vmware.voss.util.UriHelper;

import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.core.io.InputStreamResource;
import org.springframework.core.io.Resource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestTemplate;

/**
 * Registered as a Spring bean. Request plumbing comes from VCloudClientBase: exchange, transfer,
 * buildUri, the newAuth* header builders, getPage/queryPage and the env settings used for polling.
 * The injected VCloudAdminClient supplies admin sessions and site details.
 */
@Component
public class VCloudClientImpl extends VCloudClientBase implements VCloudClient {

    private static final Logger logger = LoggerFactory.getLogger(VCloudClientImpl.class);

    /**
     * These paths are relative to the configured endpoint. The prefix constants end in "/" or "-",
     * and callers append a bare id to them. Some methods first pass their id through
     * IdHelper.getIdFromUrn and others append it unchanged, so each method's id argument must
     * already match what its prefix expects.
     */
    private static final String ADMIN_ROLES_QUERY = "/api/admin/roles/query";
    private static final String ADMIN_RIGHTS_QUERY = "/api/admin/rights/query";
    /**
     * The prefix already ends in "vapp-", so the appended id must not repeat that part.
     * getVAppById runs its argument through IdHelper.getIdFromUrn. deleteVapp and enableDownload
     * append theirs unchanged.
     */
    private static final String VAPP_URI_PREFIX = "/api/vApp/vapp-";
    private static final String CATALOG_API_PREFIX = "/api/catalog/";
    private static final String TASK_API_PREFIX = "/api/task/";
    private static final String VDC_API_PREFIX = "/api/vdc/";
    private static final String ADMIN_ORG_API_PREFIX = "/api/admin/org/";
    private static final String CATALOG_ITEM_API_PREFIX = "/api/catalogItem/";
    private static final String VAPP_TEMPLATE_API_PREFIX = "/api/vAppTemplate/vappTemplate-";
    private static final String MEDIA_API_PREFIX = "/api/media/";
    private static final String TASK_LIST_API_PREFIX = "/api/tasksList/";
    private static final String ADMIN_USER_API_PREFIX = "/api/admin/user/";
    private static final String ADMIN_GROUP_API_PREFIX = "/api/admin/group/";
    /**
     * The %s is filled with the caller's sessionId in getAccessibleLocations.
     */
    private static final String SESSION_ACCESSIBLE_LOCATIONS = "/cloudapi/1.0.0/sessions/%s/accessibleLocations";

    /**
     * A GET on this path lists the defined entities that implement the k8s interface.
     * listK8sClusters uses it.
     */
    private static final String OPEN_API_ENTITIES_INTERFACE_K8S =
            "/cloudapi/1.0.0/entities/interfaces/vmware/k8s/1.0.0";
    /**
     * The %s is the cluster id. The GET response is deserialized straight into ClusterConfig.
     */
    private static final String CSE_CLUSTER_CONFIG = "/api/cse/3.0/cluster/%s/config";
    /**
     * A POST to either behavior-invocation path creates a task and does not return the data
     * directly. The caller reads the task location from the Location response header and polls
     * until the task's result content is available.
     */
    private static final String OPEN_API_ENTITIES_TKG_KUBE_CONFIG =
            "/cloudapi/1.0.0/entities/%s/behaviors/urn:vcloud:behavior-interface" +
            ":createKubeConfig:vmware:k8s:1.0.0/invocations";
    private static final String OPEN_API_ENTITIES_CAPVCD_KUBE_CONFIG =
        "/cloudapi/1.0.0/entities/%s/behaviors/urn:vcloud:behavior-interface" +
        ":getFullEntity:cse:capvcd:1.0.0/invocations";

    /**
     * Same shape as DEFINED_ENTITY. A GET returns the raw defined entity, and
     * getCapVcdClusterConfig inspects its entity type version.
     */
    private static final String CAPVCD_CLUSTER_CONFIG = "/cloudapi/1.0.0/entities/%s";
 
    /**
     * These version strings are compared with endsWith against a CapVcd entity type id. A match
     * means the entity itself carries the kube-config.
     */
    private static final String DEFINED_ENTITY_TYPES_VERSION_V_1_1 = "1.1.0";

    private static final String DEFINED_ENTITY_TYPES_VERSION_V_1_0 = "1.0.0";

    private static final String DEFINED_INTERFACES = "/cloudapi/1.0.0/interfaces";

    private static final String DEFINED_INTERFACE = "/cloudapi/1.0.0/interfaces/%s";

    private static final String DEFINED_ENTITY_TYPES = "/cloudapi/1.0.0/entityTypes";

    private static final String DEFINED_ENTITY_TYPE = "/cloudapi/1.0.0/entityTypes/%s";

    /**
     * The three %s slots are filled in order with vendor, nss and version in
     * getDefinedEntitiesByType.
     */
    private static final String DEFINED_ENTITIES_BY_TYPE = "/cloudapi/1.0.0/entities/types/%s/%s/%s";

    private static final String DEFINED_ENTITY = "/cloudapi/1.0.0/entities/%s";

    private static final String DEFINED_ENTITY_RESOLVE = "/cloudapi/1.0.0/entities/%s/resolve";

    /**
     * The first %s is an entity type id. The two-slot variant adds the access control id for
     * removal.
     */
    private static final String DEFINED_ENTITY_TYPE_ACCESS_CONTROLS =
            "/cloudapi/1.0.0/entityTypes/%s/accessControls";

    private static final String DEFINED_ENTITY_TYPE_ACCESS_CONTROL =
            "/cloudapi/1.0.0/entityTypes/%s/accessControls/%s";

    /**
     * Same layout as the type-level access control paths, but keyed by a defined entity id.
     */
    private static final String DEFINED_ENTITY_ACCESS_CONTROLS =
            "/cloudapi/1.0.0/entities/%s/accessControls";

    private static final String DEFINED_ENTITY_ACCESS_CONTROL =
            "/cloudapi/1.0.0/entities/%s/accessControls/%s";

    /**
     * Attribute names and values looked for in the parsed Link header entries. A link counts only
     * when its model equals "DefinedEntity" and it has both title and rel. A rel containing
     * "remove" is read as full permission on the entity named by the title.
     */
    public static final String VCD_LINK_KEY_REL = "rel";
    public static final String VCD_LINK_KEY_MODEL = "model";
    public static final String VCD_LINK_MODEL_DEFINED_ENTITY = "DefinedEntity";
    public static final String VCD_LINK_KEY_TITLE = "title";
    public static final String VCD_LINK_REL_FULL_PERMISSION = "remove";

    /**
     * Used for the site details attached in getOrgById and for the admin session and rights lookup
     * in the role-rights methods.
     */
    @Autowired
    private VCloudAdminClient vCloudAdminClient;

    @Override
    public RestTemplate getBufferedRestTemplate() {
        return super.getBufferedRestTemplate();
    }

    /**
     * Both login overloads and getSessionByToken only delegate to the base class, which owns
     * session creation.
     */
    @Override
    public VCDSessionAware login(String username, String password) {
        return super.loginWithPwd(username, password);
    }

    @Override
    public VCDSessionAware login(String apiToken) {
        return super.loginWithApiToken(apiToken);
    }

    @Override
    public VCDSessionAware getSessionByToken(AuthContext auth) {
        return super.getSessionByToken(auth);
    }

    /**
     * Looks the user up with an encoded name filter, which returns id records. The first matching
     * record's id is then used for a full GET through getUserById. Returns null when nothing
     * matches.
     */
    @Override
    public VCDUser getUserByName(AuthContext auth, String username) {
        // The URL is built with UriHelper.concatUri and buildUrlWithEncodedQuery, not buildUri,
        // because the filter value is encoded here and flagged with filterEncoded=true.
        String url = UriHelper.concatUri(getEndpoint(), "/api/admin/users/query");
        ItemListResult users = exchange(
                UriHelper.buildUrlWithEncodedQuery(
                        url,
                        "filter",
                        "name==" + UriHelper.encodeQuery(username),
                        "format",
                        "idrecords",
                        "filterEncoded", true),
                HttpMethod.GET,
                newEntity(newAuthAcceptXmlHeaders(auth), null),
                ItemListResult.class).getBody();

        // If several users share the name, only the first record in the returned order is used.
        ItemList<UserRecord> userList = users.toItemList(UserRecord.class);
        if (!userList.getItems().isEmpty()) {
            UserRecord ur = userList.getItems().get(0);
            VCDUser vu = getUserById(auth, ur.id);
            // isEnabled on the returned user is overwritten with the value from the query record.
            vu.isEnabled = ur.isEnabled;
            return vu;
        }
        return null;
    }

    /**
     * Returns true when an id-filtered admin user query reports a total above zero. A null
     * response body yields false.
     */
    @Override
    public boolean hasUserInTenant(AuthContext auth, String userId, String orgId) {

        String url = UriHelper.concatUri(getEndpoint(), "/api/admin/users/query");
        ItemListResult users = exchange(
                UriHelper.buildUrlWithEncodedQuery(
                        url,
                        "filter",
                        "id==" + UriHelper.encodeQuery(userId),
                        "format",
                        "idrecords"),
                HttpMethod.GET,
                newEntity(newAuthAcceptXmlHeaders(auth), null),
                ItemListResult.class).getBody();

        return users != null && users.getTotal() > 0;
    }

    @Override
    public Page<UserRecord> getUserList(AuthContext auth, PageOptions options) {
        return super.getUserList(auth, options);
    }

    /**
     * The filter and order are captured once in QueryOptions. getPage supplies page and pageSize
     * to the lambda, which queries /api/admin/orgs/query and maps the response through
     * OrgQueryResult.
     */
    @Override
    public Page<OrgRecord> getOrgList(AuthContext auth, PageOptions options) {
        QueryOptions queryOptions = new QueryOptions(options.getFilter(), options.getOrder());

        return getPage(options, (page, pageSize) -> {
            return queryPage(
                    auth, "/api/admin/orgs/query",
                    page, pageSize, queryOptions, OrgQueryResult.class);
        });
    }

    /**
     * Reads the site association list and keeps only members whose status is ACTIVE or ASYMMETRIC.
     * A null body or an empty member list gives an empty list, never null.
     */
    @Override
    public List<VCDSiteAssociationMember> getAssociatedSites(AuthContext authContext) {
        SiteAssociations associatedSites = exchange(
                buildUri("/api/site/associations", true),
                HttpMethod.GET, newEntity(newAuthAcceptXmlHeaders(authContext), null), SiteAssociations.class)
                .getBody();

        return associatedSites != null && !CollectionUtils.isEmpty(associatedSites.siteAssociationMembers)
                ? associatedSites.siteAssociationMembers.stream()
                        .filter(site -> validateSiteStatus(site.status)).collect(Collectors.toList())
                : Collections.emptyList();
    }

    /**
     * The comparison uses the exact enum names and is case-sensitive. A null status matches
     * neither name and returns false.
     */
    private boolean validateSiteStatus(String siteStatus) {
        return VCDSiteAssociationMember.SiteStatus.ACTIVE.name().equals(siteStatus)
                || VCDSiteAssociationMember.SiteStatus.ASYMMETRIC.name().equals(siteStatus);
    }

    /**
     * After the base lookup, the org is stamped with the id and name of the site reported by
     * VCloudAdminClient. A null org is returned untouched, and the site is not fetched in that
     * case.
     */
    @Override
    public VCDOrg getOrgById(AuthContext auth, String orgId) {
        VCDOrg o = super.getOrgById(auth, orgId, false);
        if (o != null) {
            VCDSite site = vCloudAdminClient.getSite();
            o.siteId = site.id;
            o.siteName = site.name;
        }
        return o;
    }

    /**
     * taskId is appended as given, so it must already be the bare id. pollTask strips the URN
     * before calling this method.
     */
    @Override
    public TaskType getTaskById(AuthContext auth, String taskId) {
        return exchange(
                buildUri(TASK_API_PREFIX + taskId, false),
                HttpMethod.GET, newEntity(newAuthAcceptXmlHeaders(auth), null), TaskType.class)
                .getBody();
    }

    /**
     * Both overloads POST to the VDC's instantiateOvf action. One sends the parameters as a
     * prepared string and the other as a typed object, and newImportVAppEntity builds the request
     * entity for each.
     */
    @Override
    public VAppType instantiateOvf(AuthContext auth, String vdcId, String param) {
        ResponseEntity<VAppType> res = exchange(
                buildUri(VDC_API_PREFIX + vdcId + "/action/instantiateOvf", false),
                HttpMethod.POST, newImportVAppEntity(auth, param), VAppType.class);
        return res.getBody();
    }

    @Override
    public VAppType instantiateOvf(AuthContext auth, String vdcId, InstantiateOvfParamsType param) {
        ResponseEntity<VAppType> res = exchange(
                buildUri(VDC_API_PREFIX + vdcId + "/action/instantiateOvf", false),
                HttpMethod.POST, newImportVAppEntity(auth, param), VAppType.class);
        return res.getBody();
    }

    /**
     * Joins api and fileName with a single "/". A trailing slash on api therefore produces a
     * double slash.
     */
    @Override
    public void uploadOvfFile(AuthContext auth, String api, String fileName, InputStream stream) {
        uploadMediaFile(auth, api + "/" + fileName, stream);
    }

    /**
     * The stream is sent as the PUT body through transfer. api is used as the full target and is
     * not passed through buildUri.
     */
    @Override
    public void uploadMediaFile(AuthContext auth, String api, InputStream stream) {
        Resource r = new InputStreamResource(stream);
        transfer(
                api,
                HttpMethod.PUT, newUploadEntity(newAuthAcceptXmlHeaders(auth), r), Void.class);
    }

    /**
     * The id goes through IdHelper.getIdFromUrn, so the vapp- prefix is combined with the id part,
     * not with the full URN string.
     */
    @Override
    public VAppType getVAppById(AuthContext auth, String id) {
        ResponseEntity<VAppType> res = exchange(
                buildUri(VAPP_URI_PREFIX + IdHelper.getIdFromUrn(id), false),
                HttpMethod.GET, newEntity(newAuthAcceptXmlHeaders(auth), null), VAppType.class);
        return res.getBody();
    }

    /**
     * Runs a generic /api/query for records of type vApp with a name filter and a JSON Accept
     * header pinned to the current API version. The response text is read into VAppRecordList with
     * a lower-camel-case mapper.
     */
    @Override
    public VAppRecord getVAppByName(AuthContext auth, String vAppName) {
        MultiValueMap<String, String> queryParams = new LinkedMultiValueMap<>();
        queryParams.put("type", Collections.singletonList("vApp"));
        queryParams.put("filter", Collections.singletonList(String.format("name==%s", vAppName)));
        queryParams.put("format", Collections.singletonList("idrecords"));
        HttpHeaders headers = new HttpHeaders();
        headers.put(HttpHeaders.ACCEPT,
                Collections.singletonList("application/*+json;version=" + getCurrentVcdApiVersion()));

        // get() adds the auth token headers and then merges the Accept header built above.
        String response = get(auth, "/api/query", queryParams, headers);
        VAppRecordList recordList;
        try {
            recordList = ObjectMapperFactory.INSTANCE.getMapper(PropertyNamingStrategies.LOWER_CAMEL_CASE)
                    .readValue(response, VAppRecordList.class);
        } catch (JsonProcessingException e) {
            throw new InvalidArgumentException("ERROR_VAPP_NOT_FOUND", vAppName);
        }
        // No matching record yields null. Several matches yield the first one returned.
        if (CollectionUtils.isEmpty(recordList.getRecord())) {
            return null;
        }

        return recordList.getRecord().get(0);
    }

    /**
     * The id is appended unchanged to the vapp- prefix. The returned task tracks the asynchronous
     * deletion.
     */
    @Override
    public TaskType deleteVapp(AuthContext auth, String id) {
        ResponseEntity<TaskType> res = exchange(
                buildUri(VAPP_URI_PREFIX + id, false),
                HttpMethod.DELETE, newEntity(newAuthAcceptXmlHeaders(auth), null), TaskType.class);
        return res.getBody();
    }

    /**
     * Posts the enableDownload action for the vApp and returns the task the server creates for it.
     */
    @Override
    public TaskType enableDownload(AuthContext auth, String vAppId) {
        ResponseEntity<TaskType> res = exchange(
                buildUri(VAPP_URI_PREFIX + vAppId + "/action/enableDownload", false),
                HttpMethod.POST, newEntity(newAuthAcceptXmlHeaders(auth), null), TaskType.class);
        return res.getBody();
    }

    /**
     * orgId is appended to the admin org path unchanged. newCatalogEntity serializes the catalog
     * definition.
     */
    @Override
    public AdminCatalogType createCatalog(AuthContext auth, String orgId, AdminCatalogType param) {
        ResponseEntity<AdminCatalogType> res = exchange(
                buildUri(ADMIN_ORG_API_PREFIX + orgId + "/catalogs", false),
                HttpMethod.POST,
                newCatalogEntity(auth, param),
                AdminCatalogType.class);
        return res.getBody();
    }

    /**
     * Both upload overloads strip a URN catalog id through IdHelper.getIdFromUrn and post to the
     * catalog's upload action. One carries a media request and the other a vApp template upload.
     * The returned catalog item describes the pending upload.
     */
    @Override
    public CatalogItemType createCatalogItemByUpload(AuthContext auth, String catalogId, MediaRequestType param) {
        ResponseEntity<CatalogItemType> res = exchange(
                buildUri(CATALOG_API_PREFIX + IdHelper.getIdFromUrn(catalogId) + "/action/upload", false),
                HttpMethod.POST,
                newCatalogUploadEntity(auth, param),
                CatalogItemType.class);
        return res.getBody();
    }

    @Override
    public CatalogItemType createCatalogItemByUpload(
            AuthContext auth, String catalogId, UploadVAppTemplateParamsType param) {
        ResponseEntity<CatalogItemType> res = exchange(
                buildUri(CATALOG_API_PREFIX + IdHelper.getIdFromUrn(catalogId) + "/action/upload", false),
                HttpMethod.POST,
                newCatalogUploadEntity(auth, param),
                CatalogItemType.class);
        return res.getBody();
    }

    /**
     * catalogItemId, vAppTemplateId and mediaId in these three getters each go through
     * IdHelper.getIdFromUrn before being appended to their prefixes.
     */
    @Override
    public CatalogItemType getCatalogItem(AuthContext auth, String catalogItemId) {
        ResponseEntity<CatalogItemType> res = exchange(
                buildUri(CATALOG_ITEM_API_PREFIX + IdHelper.getIdFromUrn(catalogItemId), false),
                HttpMethod.GET,
                newEntity(newAuthAcceptXmlHeaders(auth), null),
                CatalogItemType.class);
        return res.getBody();
    }

    @Override
    public VAppTemplateType getVAppTemplate(AuthContext auth, String vAppTemplateId) {
        ResponseEntity<VAppTemplateType> res = exchange(
                buildUri(VAPP_TEMPLATE_API_PREFIX + IdHelper.getIdFromUrn(vAppTemplateId), false),
                HttpMethod.GET,
                newEntity(newAuthAcceptXmlHeaders(auth), null),
                VAppTemplateType.class);
        return res.getBody();
    }

    @Override
    public MediaType getMedia(AuthContext auth, String mediaId) {
        ResponseEntity<MediaType> res = exchange(
                buildUri(MEDIA_API_PREFIX + IdHelper.getIdFromUrn(mediaId), false),
                HttpMethod.GET,
                newEntity(newAuthAcceptXmlHeaders(auth), null),
                MediaType.class);
        return res.getBody();
    }

    /**
     * Unlike getTaskById, this method strips a URN task id and also sends a task+xml Content-Type
     * with the current API version on the GET.
     */
    @Override
    public TaskType getTask(AuthContext auth, String taskId) {
        HttpHeaders httpHeaders = newAuthAcceptXmlHeaders(auth);
        httpHeaders.add(HttpHeaders.CONTENT_TYPE,
                "application/vnd.vmware.vcloud.task+xml;charset=UTF-8;version=" + getCurrentVcdApiVersion());
        ResponseEntity<TaskType> res = exchange(
                buildUri(TASK_API_PREFIX + IdHelper.getIdFromUrn(taskId), false),
                HttpMethod.GET,
                newEntity(httpHeaders, null),
                TaskType.class);
        return res.getBody();
    }

    /**
     * Posts the task body to the org's task list with a versioned task+xml Content-Type. The
     * server's copy of the task is returned.
     */
    @Override
    public TaskType createTask(AuthContext auth, String orgId, TaskType t) {
        HttpHeaders httpHeaders = newAuthAcceptXmlHeaders(auth);
        httpHeaders.add(HttpHeaders.CONTENT_TYPE,
            "application/vnd.vmware.vcloud.task+xml;charset=UTF-8;version=" + getCurrentVcdApiVersion());
        ResponseEntity<TaskType> res = exchange(
            buildUri(TASK_LIST_API_PREFIX + orgId, false),
            HttpMethod.POST,
            newEntity(httpHeaders, (t)),
            TaskType.class);
        return res.getBody();
    }

    /**
     * The target URL comes from t.getId() after URN stripping. The response is read as a plain
     * Object and discarded.
     */
    @Override
    public void updateTask(AuthContext auth, TaskType t) {
        HttpHeaders httpHeaders = newAuthAcceptXmlHeaders(auth);
        httpHeaders.add(HttpHeaders.CONTENT_TYPE,
            "application/vnd.vmware.vcloud.task+xml;charset=UTF-8;version=" + getCurrentVcdApiVersion());
        exchange(
            buildUri(TASK_API_PREFIX + IdHelper.getIdFromUrn(t.getId()), false),
            HttpMethod.PUT,
            newEntity(httpHeaders, (t)),
            Object.class);
    }

    /**
     * taskId is appended unchanged, so a bare id is expected here.
     */
    @Override
    public void cancelTask(AuthContext auth, String taskId) {
        exchange(
            buildUri(TASK_API_PREFIX + taskId + "/action/cancel", false),
            HttpMethod.POST,
            newEntity(newAuthAcceptXmlHeaders(auth), null),
            Object.class);
    }

    /**
     * The auth token headers are built first and the caller's headers are merged on top with
     * putAll. A caller header with the same name replaces the auth-built value.
     */
    @Override
    public String get(AuthContext auth, String path, MultiValueMap<String, String> params,
            Map<String, List<String>> headers) {
        HttpHeaders authHeaders = newAuthTokenHeaders(auth);
        authHeaders.putAll(headers);
        // The body is fetched as raw bytes and decoded as UTF-8 by bytesToString. An empty
        // response comes back as "", not null.
        ResponseEntity<byte[]> res = exchange(
                buildUri(path, false, params),
                HttpMethod.GET, newEntity(authHeaders, null), byte[].class);
        return bytesToString(res);
    }

    /**
     * post, put and delete send JSON Accept headers and return the raw response decoded as UTF-8.
     * The body string is sent unchanged, with no serialization.
     */
    @Override
    public String post(AuthContext auth, String path, MultiValueMap<String, String> params, String body) {
        ResponseEntity<byte[]> res = exchange(
                buildUri(path, false, params),
                HttpMethod.POST, newEntity(newAuthAcceptJsonHeaders(auth), body), byte[].class);
        return bytesToString(res);
    }

    @Override
    public String put(AuthContext auth, String path, MultiValueMap<String, String> params, String body) {
        ResponseEntity<byte[]> res = exchange(
                buildUri(path, false, params),
                HttpMethod.PUT, newEntity(newAuthAcceptJsonHeaders(auth), body), byte[].class);
        return bytesToString(res);
    }

    @Override
    public String delete(AuthContext auth, String path, MultiValueMap<String, String> params) {
        ResponseEntity<byte[]> res = exchange(
                buildUri(path, false, params),
                HttpMethod.DELETE, newEntity(newAuthAcceptJsonHeaders(auth), null), byte[].class);
        return bytesToString(res);
    }

    /**
     * Gathers the rights of every named role into one set, so a right shared by two roles appears
     * once and the output order is not defined. A role whose lookup throws is logged and skipped,
     * and the rest still contribute. A null or empty name list returns an empty list without any
     * request.
     */
    @Override
    public List<String> getOrgRightsByRoleNames(String tenantId, List<String> roleNames) {
        if (CollectionUtils.isEmpty(roleNames)) {
            return Collections.emptyList();
        }

        Set<String> rights = new HashSet<>();

        for (String roleName : roleNames) {
            try {
                rights.addAll(getOrgRightsByRoleName(tenantId, roleName));
            } catch (Exception e) {
                logger.warn(MessageBundle.INSTANCE.get("ERROR_GET_ROLE_RIGHTS", roleName), e);
            }
        }

        return new ArrayList<>(rights);
    }

    /**
     * All requests here use an admin session for the tenant from VCloudAdminClient, not the
     * caller's session. The role is found by an encoded name filter, and the rights come from the
     * first matching role id. No match gives an empty list.
     */
    @Override
    public List<String> getOrgRightsByRoleName(String tenantId, String roleName) {
        AuthContext adminSession = vCloudAdminClient.getAdminSessionForOrg(tenantId);
        String url = UriHelper.concatUri(getEndpoint(), ADMIN_ROLES_QUERY);

        ItemListResult roles = exchange(
                UriHelper.buildUrlWithEncodedQuery(
                        url,
                        "filter",
                        "name==" + UriHelper.encodeQuery(roleName),
                        "format",
                        "idrecords",
                        "filterEncoded", true),
                HttpMethod.GET,
                newEntity(newAuthAcceptXmlHeaders(adminSession), null),
                ItemListResult.class).getBody();

        if (roles != null && roles.getTotal() > 0) {
            ItemList<RoleRecord> roleList = roles.toItemList(RoleRecord.class);

            return vCloudAdminClient.getRightsByRoleId(adminSession, roleList.getItems().get(0).id);
        } else {
            return Collections.emptyList();
        }
    }

    /**
     * Paged like getOrgList, against the admin rights query, with each page mapped through
     * RightQueryResult.
     */
    @Override
    public Page<RightRecord> getRights(AuthContext auth, PageOptions options) {
        QueryOptions queryOptions = new QueryOptions(options.getFilter(), options.getOrder());

        return getPage(options, (page, pageSize) -> {
            return queryPage(
                    auth, ADMIN_RIGHTS_QUERY,
                    page, pageSize, queryOptions, RightQueryResult.class);
        });
    }

    /**
     * useOpenApi decides which source is read: session accessible locations or the session's
     * authorized locations.
     */
    @Override
    public List<String> getAssociatedOrgIds(AuthContext authContext) {
        return useOpenApi() ? getAssociatedOrgIdsSinceV34(authContext) : getAssociatedOrgIdsBeforeV34(authContext);
    }

    /**
     * Each authorized location of the session is converted to an AssociatedOrg, and only its org
     * id is kept.
     */
    private List<String> getAssociatedOrgIdsBeforeV34(AuthContext authContext) {
        return getSessionByTokenBeforeV34(authContext)
                .locations
                .stream()
                .map(AuthorizedLocation::convert)
                .map(AssociatedOrg::getOrgId)
                .collect(Collectors.toList());
    }

    /**
     * The org id of each accessible location goes through VCloudParamHelper.extractUrnId, so the
     * ids come back in extracted form and not as full URNs.
     */
    private List<String> getAssociatedOrgIdsSinceV34(AuthContext authContext) {
        return getAccessibleLocations(authContext)
                .stream()
                .map(l -> VCloudParamHelper.extractUrnId(l.org.id))
                .collect(Collectors.toList());
    }

    /**
     * The cache key joins org id and org name with "|". For example, orgId "o1" and orgName "acme"
     * give "o1|acme". Every session of the same org therefore shares one cached list, including
     * the primary flag set when the list was built.
     */
    @Override
    @Cacheable(
            cacheNames = "orgAssociationCache",
            key = "#authContext.orgId + '|' + #authContext.orgName")
    public List<AssociatedOrg> getAssociatedOrgs(AuthContext authContext) {
        return useOpenApi() ? getAssociatedOrgsSinceV34(authContext) : getAssociatedOrgsBeforeV34(authContext);
    }

    private List<AssociatedOrg> getAssociatedOrgsBeforeV34(AuthContext auth) {
        VCDSession session = getSessionByTokenBeforeV34(auth);

        // The location whose id equals the session's locationId is marked primary before
        // conversion. findAny marks at most one.
        session.locations.stream()
                .filter(location -> location.id.equals(session.locationId))
                .findAny()
                .ifPresent(LocalAware::setAsPrimary);

        return session.locations.stream()
                .map(AuthorizedLocation::convert)
                .collect(Collectors.toList());
    }

    private List<AssociatedOrg> getAssociatedOrgsSinceV34(AuthContext auth) {
        List<AccessibleLocation> locations = getAccessibleLocations(auth);

        // The primary location is found by suffix match on the org id. For example, an org id
        // "urn:vcloud:org:123" ends with auth.orgId "123" and is marked. Only one location is
        // marked even if several match.
        locations.stream()
                .filter(location ->
                location.org.id.endsWith(auth.orgId))
                .findAny()
                .ifPresent(LocalAware::setAsPrimary);

        return locations.stream()
                .map(AccessibleLocation::convert)
                .collect(Collectors.toList());
    }

    /**
     * Reads the accessible locations for the caller's session id through the OpenAPI headers. A
     * null body gives an empty list.
     */
    private List<AccessibleLocation> getAccessibleLocations(AuthContext authContext) {
        AccessibleLocationsCollection accessibleLocations = exchange(
                buildUri(String.format(SESSION_ACCESSIBLE_LOCATIONS, authContext.sessionId), true),
                HttpMethod.GET,
                newEntity(newAuthAcceptHeadersForOpenApi(authContext), null),
                AccessibleLocationsCollection.class).getBody();

        return accessibleLocations != null ? accessibleLocations.locations : Collections.emptyList();
    }

    /**
     * userId and groupId are accepted either as URNs or as ids. Both go through
     * IdHelper.getIdFromUrn before the admin path is built.
     */
    @Override
    public VCDUser getUserById(AuthContext auth, String userId) {
        return exchange(
            buildUri(ADMIN_USER_API_PREFIX + IdHelper.getIdFromUrn(userId), false),
            HttpMethod.GET,
            newEntity(newAuthAcceptXmlHeaders(auth), null),
            VCDUser.class).getBody();
    }

    @Override
    public VCDGroup getGroupById(AuthContext auth, String groupId) {
        return exchange(
            buildUri(ADMIN_GROUP_API_PREFIX + IdHelper.getIdFromUrn(groupId), false),
            HttpMethod.GET,
            newEntity(newAuthAcceptXmlHeaders(auth), null),
            VCDGroup.class).getBody();
    }

    /**
     * Cached per org with sync=true, so concurrent misses for the same org key compute the list
     * once and share it. When k8s defined entities are not supported, an error is thrown and
     * nothing is cached.
     */
    @Override
    @Cacheable(
            cacheNames = "k8sClusterCache",
            key = "'clusters-' + #auth.orgId",
            sync = true)
    public List<K8sCluster> listClusters(AuthContext auth) {
        if (k8sDefinedEntitySupported()) {
            // Page options run from offset 0 with size Integer.MAX_VALUE, to ask for everything at
            // once.
            PageOptions page = new PageOptions(0L, (long) Integer.MAX_VALUE, null, null);
            return listK8sClusters(auth, page);
        } else {
            throw new VossException("ERROR_LIST_CSE_LEGACY_CLUSTER_NOT_SUPPORTED", ErrorCategory.INTERNAL_ERROR);
        }
    }

    /**
     * Dispatch runs in a fixed order: CSE native, then TKG, then CapVcd, and the first check that
     * accepts the id decides. An id matching none of them raises CSE_LEGACY_CLUSTER_NOT_SUPPORTED
     * with the id.
     */
    @Override
    public ClusterConfig getClusterConfig(AuthContext auth, String clusterId) {
        if (DefinedEntityHelper.isCseNativeCluster(clusterId)) {
            return getCseNativeClusterConfig(auth, clusterId);
        }
        if (DefinedEntityHelper.isTkgCluster(clusterId)) {
            return getTkgClusterConfig(auth, clusterId);
        }
        if (DefinedEntityHelper.isCapVcdCluster(clusterId)) {
            return getCapVcdClusterConfig(auth, clusterId);
        }
        throw new VossException(ErrorCategory.CSE_LEGACY_CLUSTER_NOT_SUPPORTED, clusterId);
    }

    /**
     * The GET and DELETE calls in this group use accept-only OpenAPI headers. The POST and PUT
     * calls use newAuthAcceptContentTypeHeadersForOpenApi because they send a body.
     */
    @Override
    public DefinedInterface getDefinedInterface(AuthContext authContext, String id) {
        ResponseEntity<DefinedInterface> response = exchange(
                buildUri(String.format(DEFINED_INTERFACE, id), false),
                HttpMethod.GET,
                newEntity(newAuthAcceptHeadersForOpenApi(authContext), null),
                DefinedInterface.class);
        return response.getBody();
    }

    /**
     * Returns the interface as stored by the server, which may include server-assigned fields such
     * as its id.
     */
    @Override
    public DefinedInterface createDefinedInterface(AuthContext authContext, DefinedInterface definedInterface) {
        ResponseEntity<DefinedInterface> response = exchange(
                buildUri(DEFINED_INTERFACES, false),
                HttpMethod.POST,
                newEntity(newAuthAcceptContentTypeHeadersForOpenApi(authContext), definedInterface),
                DefinedInterface.class);
        return response.getBody();
    }

    @Override
    public DefinedEntityType getDefinedEntityType(AuthContext authContext, String id) {
        ResponseEntity<DefinedEntityType> response = exchange(
                buildUri(String.format(DEFINED_ENTITY_TYPE, id), false),
                HttpMethod.GET,
                newEntity(newAuthAcceptHeadersForOpenApi(authContext), null),
                DefinedEntityType.class);
        return response.getBody();
    }

    @Override
    public void deleteDefinedEntityType(AuthContext authContext, String id) {
        exchange(
              buildUri(String.format(DEFINED_ENTITY_TYPE, id), false),
              HttpMethod.DELETE, newEntity(newAuthAcceptHeadersForOpenApi(authContext), null), Void.class);
    }

    /**
     * Posts the type definition to the collection path and returns the server's stored copy.
     */
    @Override
    public DefinedEntityType createDefinedEntityType(AuthContext authContext, DefinedEntityType definedEntityType) {
        ResponseEntity<DefinedEntityType> response = exchange(
                buildUri(DEFINED_ENTITY_TYPES, false),
                HttpMethod.POST,
                newEntity(newAuthAcceptContentTypeHeadersForOpenApi(authContext), definedEntityType),
                DefinedEntityType.class);
        return response.getBody();
    }

    /**
     * The QueryOptions here take an extra true flag that the legacy queries do not pass. T is the
     * result wrapper class, and R is the record type it yields for each page.
     */
    @Override
    public <R, T extends QueryResult<R>> Page<R> getDefinedEntityTypes(
            AuthContext authContext, PageOptions pageOptions, Class<T> clazz) {

        QueryOptions queryOptions = new QueryOptions(
                pageOptions.getFilter(),
                true,
                pageOptions.getOrder());
        return getPage(pageOptions, (page, pageSize) -> {
            return queryPage(authContext, DEFINED_ENTITY_TYPES, page, pageSize, queryOptions, clazz);
        });
    }

    /**
     * The path is filled with vendor, nss and version in that order, so only entities of that
     * exact type version are paged.
     */
    @Override
    public <R, T extends QueryResult<R>> Page<R> getDefinedEntitiesByType(
            AuthContext authContext, String vendor, String nss, String version,
            PageOptions pageOptions, Class<T> clazz) {
        QueryOptions queryOptions = new QueryOptions(
                pageOptions.getFilter(),
                true,
                pageOptions.getOrder());
        return getPage(pageOptions, (page, pageSize) -> {
            return queryPage(authContext,
                    String.format(DEFINED_ENTITIES_BY_TYPE, vendor, nss, version),
                    page, pageSize, queryOptions, clazz);
        });
    }

    /**
     * Creation is a POST to the entity type's own path, not to an entities path. The response body
     * is not read.
     */
    @Override
    public <T extends DefinedEntity> void createDefinedEntity(
            AuthContext authContext, String definedEntityTypeId,
            T definedEntity, Class<T> clazz) {
        exchange(
                buildUri(String.format(DEFINED_ENTITY_TYPE, definedEntityTypeId), false),
                HttpMethod.POST,
                newEntity(newAuthAcceptContentTypeHeadersForOpenApi(authContext), definedEntity),
                Void.class);
    }

    /**
     * Posts with no body to the entity's resolve path, and the response is deserialized into the
     * caller-chosen state class.
     */
    @Override
    public <T extends EntityState> T resolveDefinedEntity(
            AuthContext authContext, String definedEntityId,
            Class<T> clazz) {
        ResponseEntity<T> response = exchange(
                buildUri(String.format(DEFINED_ENTITY_RESOLVE, definedEntityId), false),
                HttpMethod.POST,
                newEntity(newAuthAcceptContentTypeHeadersForOpenApi(authContext), null),
                clazz);
        return response.getBody();
    }

    /**
     * Sends the whole entity with PUT and returns the server's version in the requested class.
     */
    @Override
    public <T extends DefinedEntity> T updateDefinedEntity(
            AuthContext authContext, String definedEntityId, T definedEntity,
            Class<T> clazz) {
        ResponseEntity<T> response = exchange(
                buildUri(String.format(DEFINED_ENTITY, definedEntityId), false),
                HttpMethod.PUT,
                newEntity(newAuthAcceptContentTypeHeadersForOpenApi(authContext), definedEntity),
                clazz);
        return response.getBody();
    }

    @Override
    public void deleteDefinedEntity(AuthContext authContext, String definedEntityId) {
        exchange(
                buildUri(String.format(DEFINED_ENTITY, definedEntityId), false),
                HttpMethod.DELETE,
                newEntity(newAuthAcceptContentTypeHeadersForOpenApi(authContext), null),
                Void.class);
    }

    /**
     * Grants on an entity type are created by a POST to its accessControls path. The stored grant
     * is returned.
     */
    @Override
    public AccessControlGrant createEntityTypeAccessControlGrant(
            AuthContext authContext, String definedEntityTypeId,
            AccessControlGrant accessControlGrant) {
        return exchange(
                buildUri(String.format(DEFINED_ENTITY_TYPE_ACCESS_CONTROLS, definedEntityTypeId), false),
                HttpMethod.POST,
                newEntity(newAuthAcceptContentTypeHeadersForOpenApi(authContext), accessControlGrant),
                AccessControlGrant.class).getBody();
    }

    /**
     * Both removal methods address one grant by combining the owner id with the access control id
     * in the path.
     */
    @Override
    public void removeEntityTypeAccessControlGrant(
            AuthContext authContext, String definedEntityTypeId,
            String accessControlId) {
        exchange(
                buildUri(String.format(
                        DEFINED_ENTITY_TYPE_ACCESS_CONTROL,
                        definedEntityTypeId,
                        accessControlId),
                        false),
                HttpMethod.DELETE,
                newEntity(newAuthAcceptContentTypeHeadersForOpenApi(authContext), null),
                Void.class);
    }

    /**
     * Grants on a type are paged with the same QueryOptions shape as the defined entity queries,
     * and each page is mapped through AccessControlGrantQueryResult.
     */
    @Override
    public Page<AccessControlGrant> queryEntityTypeAccessControlGrants(
            AuthContext authContext, String definedEntityTypeId,
            PageOptions pageOptions) {
        QueryOptions queryOptions = new QueryOptions(
                pageOptions.getFilter(),
                true,
                pageOptions.getOrder());
        return getPage(pageOptions, (page, pageSize) -> {
            return queryPage(
                    authContext,
                    String.format(DEFINED_ENTITY_TYPE_ACCESS_CONTROLS, definedEntityTypeId),
                    page, pageSize, queryOptions,
                    AccessControlGrantQueryResult.class);
        });
    }

    /**
     * Same flow as the type-level grant, but the grant is attached to a single defined entity.
     */
    @Override
    public AccessControlGrant createEntityAccessControlGrant(
            AuthContext authContext, String definedEntityId,
            AccessControlGrant accessControlGrant) {
        return exchange(
                buildUri(String.format(DEFINED_ENTITY_ACCESS_CONTROLS, definedEntityId), false),
                HttpMethod.POST,
                newEntity(newAuthAcceptContentTypeHeadersForOpenApi(authContext), accessControlGrant),
                AccessControlGrant.class).getBody();
    }

    @Override
    public void removeEntityAccessControlGrant(
            AuthContext authContext, String definedEntityId,
            String accessControlId) {
        exchange(
                buildUri(String.format(DEFINED_ENTITY_ACCESS_CONTROL,
                        definedEntityId, accessControlId), false),
                HttpMethod.DELETE,
                newEntity(newAuthAcceptContentTypeHeadersForOpenApi(authContext), null),
                Void.class);
    }

    /**
     * Pages the grants on one defined entity.
     */
    @Override
    public Page<AccessControlGrant> queryEntityAccessControlGrants(
            AuthContext authContext, String definedEntityId,
            PageOptions pageOptions) {
        QueryOptions queryOptions = new QueryOptions(
                pageOptions.getFilter(),
                true,
                pageOptions.getOrder());
        return getPage(pageOptions, (page, pageSize) -> {
            return queryPage(authContext,
                    String.format(DEFINED_ENTITY_ACCESS_CONTROLS, definedEntityId),
                    page, pageSize, queryOptions,
                    AccessControlGrantQueryResult.class);
        });
    }


    /**
     * Lists the entities that implement the k8s interface. Each record's id is matched against the
     * Link response headers. Records that pass the permission filter are converted to K8sCluster,
     * and records the converter returns as null are dropped.
     */
    private List<K8sCluster> listK8sClusters(AuthContext auth, PageOptions options) {
        // Built here with the current API version, not through one of the shared header builders.
        String accept = "application/json;version=" + getCurrentVcdApiVersion();
        HttpEntity<?> requestEntity = newEntity(newAuthHeaders(auth, accept), null);
        ResponseEntity<OpenApiQueryRawDefinedEntityResult> result = exchange(
            buildUri(OPEN_API_ENTITIES_INTERFACE_K8S, false),
            HttpMethod.GET, requestEntity, OpenApiQueryRawDefinedEntityResult.class);

        // Only clusters the caller holds full permission on (rel contains "remove") are returned
        List<String> links = result.getHeaders().get(HttpHeaders.LINK);
        Map<String, String> idRelMap = getRelFromDefinedEntityLinks(links);
        // A record with no matching link entry looks up null, StringUtils.contains returns false,
        // and the record is excluded.
        return result.getBody().getRecords().stream()
            .filter(r -> StringUtils.contains(idRelMap.get(r.getId()), VCD_LINK_REL_FULL_PERMISSION))
            .map(DefinedEntityHelper::convertDefinedEntityToK8sCluster)
            .filter(Objects::nonNull)
            .collect(Collectors.toList());
    }

    /**
     * Builds a map from entity id, taken from the link's title attribute, to its rel value. Only
     * links whose model is DefinedEntity and that carry both title and rel count. If several
     * qualifying links share a title, the last one processed wins. Null or empty input gives an
     * empty map.
     */
    public Map<String, String> getRelFromDefinedEntityLinks(List<String> links) {
        Map<String, String> result = new HashMap<>();
        if (CollectionUtils.isEmpty(links)) {
            return result;
        }
        for (String link : links) {
            Map<String, String> kvs = parserVcdLink(link);
            if (StringUtils.equals(kvs.get(VCD_LINK_KEY_MODEL), VCD_LINK_MODEL_DEFINED_ENTITY)
                && kvs.containsKey(VCD_LINK_KEY_TITLE)
                && kvs.containsKey(VCD_LINK_KEY_REL)) {
                result.put(kvs.get(VCD_LINK_KEY_TITLE), kvs.get(VCD_LINK_KEY_REL));
            }
        }
        return result;
    }

    // Splits a Link header value into its key=value attributes, stripping surrounding quotes
    private Map<String, String> parserVcdLink(String link) {
        Map<String, String> result = new HashMap<>();
        // StringUtils.split returns null for null input, and then an empty map is returned.
        String[] tokens = StringUtils.split(link, ";");
        if (tokens == null) {
            return result;
        }
        for (String token: tokens) {
            // Tokens without "=", such as the bracketed target URL, are skipped.
            if (token.indexOf("=") > -1) {
                // For example, token ' rel="remove"' splits into ' rel' and '"remove"'. Trimming
                // and quote stripping then give the entry rel→remove. Only the first two pieces of
                // a split are used.
                String[] kv = StringUtils.split(token, "=");
                String value = kv[1].trim();
                if(StringUtils.isNotBlank(value)
                        && value.startsWith("\"")
                        && value.endsWith("\"")) {
                    value = value.substring(1, value.length() - 1);
                }
                result.put(kv[0].trim(), value);
            }
        }
        return result;
    }

    /**
     * Invokes the getFullEntity behavior and waits for its task. The task's result content is read
     * as a raw defined entity, and the kube-config is taken from the entity's status.capvcd
     * private properties.
     */
    private ClusterConfig getCapVcdClusterConfigByInvocations(AuthContext auth, String clusterId) {
        HttpHeaders reqHeaders =  newAuthAcceptJsonHeadersForOpenApiV35(auth);
        // The POST has no body but still sends a JSON Content-Type.
        reqHeaders.set(HttpHeaders.CONTENT_TYPE, "application/json");
        HttpHeaders headers = exchange(
                buildUri(String.format(OPEN_API_ENTITIES_CAPVCD_KUBE_CONFIG, clusterId), false),
                HttpMethod.POST, newEntity(reqHeaders, null), Void.class).getHeaders();
        // The task is identified only through the Location header. Without it there is nothing to
        // poll, so task creation is reported as failed.
        URI location = headers.getLocation();
        if (location == null) {
            throw new VossException("ERROR_KUBE_CONFIG_TASK_CREATION_FAILED", ErrorCategory.INTERNAL_ERROR);
        }
        String urlPath = location.getPath();
        // The id comes from the Location URL's path and is used as the bare id that getTaskById
        // expects.
        String taskID = IdHelper.getIdFromUrl(urlPath);
        TaskType task = getTaskById(auth, taskID);
        // Polls up to the configured large-task limit. If the limit runs out first, the last
        // fetched task is returned, and the result check below decides the outcome.
        task = pollTask(auth, task, env.getTaskXLargePollMaxTimes());

        if (task != null && task.getResult() != null && task.getResult().getResultContent() != null &&
            !StringUtils.isBlank(task.getResult().getResultContent())) {
            try {
                ObjectMapper mapper = ObjectMapperFactory.INSTANCE.getMapper(PropertyNamingStrategies.LOWER_CAMEL_CASE);
                RawDefinedEntity rawDefinedEntity =
                    mapper.readValue(task.getResult().getResultContent(), RawDefinedEntity.class);

                // The generic entity is written back to JSON and read again as
                // CapVcdClusterEntity, which converts the untyped content into the typed model.
                String entityStr = mapper.writeValueAsString(rawDefinedEntity.getEntity());
                CapVcdClusterEntity capVcdClusterEntity =  mapper.readValue(entityStr, CapVcdClusterEntity.class);

                ClusterConfig config = new ClusterConfig();
                config.setMessage(capVcdClusterEntity.getStatus().getCapvcd().getPrivateProperty().getKubeConfig());

                return config;
            } catch (Exception e) {
                logger.error("Failed to get kube-config of CapVcd cluster by invocations.", e);
                throw new VossException(e, ErrorCategory.EMPTY_KUBE_CONFIG);
            }

        } else {
            throw new VossException("ERROR_KUBE_CONFIG_FETCH_FAILED", ErrorCategory.INTERNAL_ERROR);
        }
    }

    /**
     * The CSE endpoint returns the config document directly, so no task or conversion is involved.
     */
    private ClusterConfig getCseNativeClusterConfig(AuthContext auth, String clusterId) {
        return exchange(
                buildUri(String.format(CSE_CLUSTER_CONFIG, clusterId), false),
                HttpMethod.GET,
                newEntity(newAuthAcceptJsonHeadersForOpenApiV35(auth), null),
                ClusterConfig.class).getBody();
    }

    /**
     * Reads the cluster's defined entity and converts its entity content to CapVcdClusterEntity
     * the same way as the invocation path. The entity type suffix then decides between the
     * embedded kube-config and a behavior invocation.
     */
    private ClusterConfig getCapVcdClusterConfig(AuthContext auth, String clusterId) {
        RawDefinedEntity rawDefinedEntity = exchange(
                buildUri(String.format(CAPVCD_CLUSTER_CONFIG, clusterId), false),
                HttpMethod.GET,
                newEntity(newAuthAcceptJsonHeadersForOpenApiV35(auth), null),
                RawDefinedEntity.class).getBody();

        try {
            ObjectMapper mapper = ObjectMapperFactory.INSTANCE.getMapper(PropertyNamingStrategies.LOWER_CAMEL_CASE);
            String entityStr = mapper.writeValueAsString(rawDefinedEntity.getEntity());
            CapVcdClusterEntity capVcdClusterEntity =  mapper.readValue(entityStr, CapVcdClusterEntity.class);
            CapVcdCluster cvc = new CapVcdCluster(rawDefinedEntity, capVcdClusterEntity);
            
            // Older entity type versions carry the kube-config directly; newer ones need the behavior invocation
            if (cvc.getEntityType().endsWith(DEFINED_ENTITY_TYPES_VERSION_V_1_0) || 
                cvc.getEntityType().endsWith(DEFINED_ENTITY_TYPES_VERSION_V_1_1)) {
                ClusterConfig cc = new ClusterConfig();
                cc.setMessage(cvc.getKubeConfig());
                return cc;
            } else {
                // The invocation runs inside this method's try, so any VossException it throws is
                // caught below and rethrown as EMPTY_KUBE_CONFIG.
                return getCapVcdClusterConfigByInvocations(auth, clusterId);
            }

        } catch (Exception e) {
            logger.error("Failed to get kube-config of CapVcd cluster.", e);
            throw new VossException(e, ErrorCategory.EMPTY_KUBE_CONFIG);
        }   
    }

    /**
     * Invokes the createKubeConfig behavior, finds the task through the Location header, and polls
     * it. The task's result content is returned unchanged as the config message.
     */
    private ClusterConfig getTkgClusterConfig(AuthContext auth, String clusterId) {
        HttpHeaders reqHeaders =  newAuthAcceptJsonHeadersForOpenApiV35(auth);
        reqHeaders.set(HttpHeaders.CONTENT_TYPE, "application/json");
        HttpHeaders headers = exchange(
            buildUri(String.format(OPEN_API_ENTITIES_TKG_KUBE_CONFIG, clusterId), false),
            HttpMethod.POST, newEntity(reqHeaders, null), Void.class).getHeaders();
        URI location = headers.getLocation();
        if (location == null) {
            throw new VossException("ERROR_KUBE_CONFIG_TASK_CREATION_FAILED", ErrorCategory.INTERNAL_ERROR);
        }
        String urlPath = location.getPath();
        String taskID = IdHelper.getIdFromUrl(urlPath);
        TaskType task = getTaskById(auth, taskID);
        task = pollTask(auth, task, env.getTaskXLargePollMaxTimes());

        // A null task, a missing result, or blank content, including a task still unfinished when
        // polling stops, is reported as ERROR_KUBE_CONFIG_FETCH_FAILED.
        if (task != null && task.getResult() != null && task.getResult().getResultContent() != null &&
            !StringUtils.isBlank(task.getResult().getResultContent())) {
            ClusterConfig config = new ClusterConfig();
            config.setMessage(task.getResult().getResultContent());
            return config;
        } else {
            throw new VossException("ERROR_KUBE_CONFIG_FETCH_FAILED", ErrorCategory.INTERNAL_ERROR);
        }
    }

    /**
     * Refreshes the task at most `times` times, sleeping the configured interval before each
     * fetch, and stops as soon as the status equals SUCCESS ignoring case. A failed status seen at
     * the top of an iteration throws VCLOUD_TASK_ERROR with the task details. The task from the
     * last fetch is returned without that check, so callers still inspect its result.
     */
    @Override
    public TaskType pollTask(AuthContext auth, TaskType task, int times) {
        // The pre-decrement fixes the count. With times=3 the checks see 2, 1 and 0, giving three
        // fetches, and the fourth check sees -1 and stops. With times=0 no fetch happens and the
        // given task is returned as is.
        while(--times >= 0 && !task.getStatus().equalsIgnoreCase(VCDTaskStatus.SUCCESS.name())) {
            if(VCDTaskStatus.failed(task.getStatus())) {
                throw new VossException("VCLOUD_TASK_ERROR", ErrorCategory.INTERNAL_ERROR, task.getDetails());
            }
            try {
                Thread.sleep(env.getTaskPollInterval());
            } catch (Exception e) {
                logger.warn("Failed to sleep for task polling", e);
            }
            // The task id may arrive as a URN, so it is stripped before calling getTaskById, which
            // appends its argument unchanged.
            task = getTaskById(auth, IdHelper.getIdFromUrn(task.getId()));
        }
        return task;
    }

    /**
     * A null body maps to an empty string, so the raw get/post/put/delete methods never return
     * null.
     */
    private String bytesToString(ResponseEntity<byte[]> res) {
        return res.getBody() == null ? "" : new String(res.getBody(), StandardCharsets.UTF_8);
    }

    /**
     * This version string is placed in the Accept and Content-Type headers built in this class, so
     * all of them follow the base class's current API version.
     */
    @Override
    public String getCurrentVcdApiVersion() {
        return super.getCurrentVcdApiVersion();
    }
}
