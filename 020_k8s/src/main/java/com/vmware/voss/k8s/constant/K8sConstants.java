/*
 * Holds string and number constants shared across the module: rights-bundle names, REST path
 * templates for the cloudapi and legacy api endpoints, deployer and collector paths, URN prefixes,
 * media types, size limits, metadata keys and an IP pattern. Some paths are complete. Others end
 * in "/" or a URN prefix and need an id appended, and several contain %s slots filled with
 * String.format in the order they appear. All derived values are built by concatenating
 * compile-time constants, so the compiler folds them and the order of declarations does not affect
 * their values.
 */
package com.vmware.voss.k8s.constant;

public class K8sConstants {

    /**
     * The private constructor stops instances from being created; members are reached only
     * statically.
     */
    private K8sConstants() {

    }

    // Access rights or rights bundle names
    public static final String RIGHT_CSE_NATIVE_CLUSTER_VIEW = "cse:nativeCluster: View";

    /**
     * Right names are compared as exact text, so the space after each colon and the capitalisation
     * must be kept.
     */
    public static final String RIGHT_CSE_NATIVE_CLUSTER_ADMINISTRATOR_VIEW = "cse:nativeCluster: Administrator View";

    public static final String RIGHT_TKG_CLUSTER_VIEW = "vmware:tkgcluster: View";

    public static final String RIGHT_TKG_CLUSTER_ADMINISTRATOR_VIEW = "vmware:tkgcluster: Administrator View";

    public static final String RIGHT_CSE_NATIVE_CLUSTER_EDIT = "cse:nativeCluster: Modify";

    public static final String RIGHT_TKG_CLUSTER_EDIT = "vmware:tkgcluster: Modify";

    public static final String RIGHT_CAPVCD_CLUSTER_EDIT = "vmware:capvcdCluster: Modify";

    public static final String RIGHT_CSE_NATIVE_CLUSTER_FULL_CONTROL = "cse:nativeCluster: Full Access";

    public static final String RIGHT_CSE_NATIVE_CLUSTER_ADMINISTRATOR_FULL_CONTROL =
            "cse:nativeCluster: Administrator Full Access";

    public static final String RIGHT_TKG_CLUSTER_FULL_CONTROL = "vmware:tkgcluster: Full Access";

    public static final String RIGHT_TKG_CLUSTER_ADMINISTRATOR_FULL_CONTROL =
            "vmware:tkgcluster: Administrator Full Access";

    /**
     * The deploy rights use a "{cse}:" form, unlike the "cse:nativeCluster:" form of the view and
     * edit rights above.
     */
    public static final String RIGHT_CSE_NATIVE_CLUSTER_DEPLOY = "{cse}:CSE NATIVE DEPLOY RIGHT";

    public static final String RIGHT_TKG_CLUSTER_DEPLOY = "{cse}:PKS DEPLOY RIGHT";

    // OPEN APIs
    public static final String OPENAPI_PREFIX = "/cloudapi/";

    /**
     * Resolves to "/cloudapi/1.0.0/", so PATH_OPENAPI_SESSIONS becomes "/cloudapi/1.0.0/sessions".
     */
    public static final String OPENAPI_100_PREFIX = OPENAPI_PREFIX + "1.0.0/";

    // Sessions
    public static final String PATH_OPENAPI_SESSIONS = OPENAPI_100_PREFIX + "sessions";

    public static final String PATH_OPENAPI_EXTENSIONS_UI = OPENAPI_PREFIX + "extensions/ui/";

    // NSXV and NSXT Networks
    public static final String PATH_OPENAPI_NETWORKS = OPENAPI_100_PREFIX + "orgVdcNetworks";

    /**
     * Ends in a URN prefix, so the network id is appended directly: id "n1" gives
     * "/cloudapi/1.0.0/orgVdcNetworks/urn:vcloud:network:n1".
     */
    public static final String PATH_OPENAPI_NETWORK = PATH_OPENAPI_NETWORKS + "/urn:vcloud:network:";

    /**
     * The single %s takes the gateway id: format with "g1" gives
     * "/cloudapi/1.0.0/edgeGateways/urn:vcloud:gateway:g1/nat/rules".
     */
    public static final String PATH_OPENAPI_EDGEGATEWAY_NAT_RULES = OPENAPI_100_PREFIX +
            "edgeGateways/urn:vcloud:gateway:%s/nat/rules";

    public static final String PATH_OPENAPI_APPLICATION_PORT_PROFILES = OPENAPI_100_PREFIX +
            "applicationPortProfiles";

    /**
     * Has no leading slash and no prefix, so it forms a usable path only when joined to a base
     * supplied elsewhere.
     */
    public static final String PATH_OPENAPI_EDGE_CONFIG = "network/edges/%s/nat/config";

    public static final String PATH_OPENAPI_ENTITIES_INTERFACE_K8S = OPENAPI_100_PREFIX +
            "entities/interfaces/vmware/k8s/1.0.0";

    /**
     * The %s takes the entity id and sits before a fixed behavior URN; the result is a path ending
     * in "/invocations".
     */
    public static final String PATH_OPENAPI_ENTITIES_TKG_KUBE_CONFIG = OPENAPI_100_PREFIX +
            "entities/%s/behaviors/urn:vcloud:behavior-interface:createKubeConfig:vmware:k8s:1.0.0/invocations";

    // OLD APIs
    public static final String API_PREFIX = "/api/";

    // Sessions
    public static final String PATH_SESSION = API_PREFIX + "session";

    // Catalogs
    public static final String PATH_CATALOGS = "/api/catalogs/query";

    /**
     * Paths ending in "/" expect an id appended, while paths ending in "/query" are complete query
     * endpoints.
     */
    public static final String PATH_CATALOG = "/api/catalog/";

    public static final String PATH_ADMIN_CATALOG = "/api/admin/catalog/";

    public static final String PATH_QUERY = "/api/query";

    public static final String PATH_VAPP = "/api/vApp/";

    public static final String PATH_VAPPS = "/api/vApps/query";

    public static final String PATH_VAPP_TEMPLATE = "/api/vAppTemplate/";

    public static final String PATH_MEDIA = "/api/media/";

    /**
     * Begins with "/action" and has no prefix, so it forms a full path only when appended after an
     * entity path such as PATH_VAPP_TEMPLATE plus an id.
     */
    public static final String PATH_ENABLE_DOWNLOAD = "/action/enableDownload";

    public static final String PATH_ORGS = "/api/admin/orgs";

    public static final String PATH_ORGS_LIST = "/api/admin/orgs/query";

    public static final String PATH_VDC = "/api/vdc/";

    public static final String PATH_ADMIN_VDC = "/api/admin/vdc/";

    public static final String PATH_NETWORK = "/api/network/";

    public static final String PATH_ADMIN_VDCS = "/api/admin/vdcs/query";

    public static final String PATH_ORG = "/api/org/";

    public static final String PATH_ADMIN_ORG = "/api/admin/org/";

    public static final String PATH_ADMIN_PROVIDER_VDC = "/api/admin/providervdc/";

    public static final String PATH_ADMIN_NETWORK = "/api/admin/network/";

    public static final String PATH_ADMIN_EDGE_GATEWAY = "/api/admin/edgeGateway";

    public static final String PATH_TASK = "/api/task/";

    public static final String PATH_TASK_LIST = "/api/tasksList/";

    public static final String PATH_ADMIN_USER = "/api/admin/user/";

    public static final String PATH_ROLES = "/api/admin/roles/query";

    public static final String PATH_ADMIN_VAPPS = "/api/admin/extension/vapps/query";

    public static final String PATH_SEG_METADATA = "metadata";

    public static final String PATH_SEG_ACCESS_CONTROL = "controlAccess";
    /**
     * A relative segment, "action/controlAccess", joined after an entity path just as
     * PATH_SEG_ACCESS_CONTROL is.
     */
    public static final String PATH_SEG_ACTION_ACCESS_CONTROL = "action/" + PATH_SEG_ACCESS_CONTROL;
    public static final String PATH_SEG_ALLOCATED_IP_ADDRESSES = "allocatedAddresses";

    /**
     * prefixes and matches
     */
    public static final String VAPP_TEMPLATE_PREFIX = "vappTemplate-";

    /**
     * The dash-style prefix above and this URN prefix name the same kind of item in two id forms;
     * code must use the one that matches the id it holds.
     */
    public static final String VAPP_TEMPLATE_URN_PREFIX = "urn:vcloud:vapptemplate:";

    public static final String VDC_URN_PREFIX = "urn:vcloud:vdc:";

    public static final String VAPP_PREFIX = "vapp-";

    public static final String VM_PREFIX = "vm-";

    public static final String QUERY_TYPE_CATALOG_ITEM = "catalogItem";

    public static final String QUERY_TYPE_VAPP_TEMPLATE = "vAppTemplate";

    public static final String QUERY_TYPE_MEDIA = "media";

    public static final String QUERY_TYPE_ORG_VDC_STORAGE_PROFILE = "adminOrgVdcStorageProfile";

    /**
     * media types
     */
    public static final String MEDIA_ADMIN_ORG = "application/vnd.vmware.admin.organization+json";

    public static final String MEDIA_CONTROL_ACCESS = "application/vnd.vmware.vcloud.controlAccess+json";

    public static final String MEDIA_ADMIN_ROLE = "application/vnd.vmware.admin.role+json";

    public static final String MEDIA_ADMIN_USER = "application/vnd.vmware.admin.user+json";

    public static final String MEDIA_ADMIN_USER_XML = "application/vnd.vmware.admin.user+xml";

    public static final String MEDIA_CATALOG = "application/vnd.vmware.admin.catalog+json";

    public static final String MEDIA_APP_OWNER = "application/vnd.vmware.vcloud.owner+json";

    public static final String TEMPLATE_CATALOG_ITEM_UPLOAD = "application/vnd.vmware.vcloud.uploadVAppTemplateParams+json";

    public static final String MEDIA_CATALOG_ITEM_UPLOAD = "application/vnd.vmware.vcloud.media+json";

    /**
     * Error constants
     */
    public static final String LAUNCH_APP_NAME_DUPLICATE = "DUPLICATE_NAME";

    /**
     * Limits
     */
    public static final Long VCD_MAX_VAPPS_ALLOWED = 40000L;

    /**
     * Boxed Long, like VCD_MAX_VAPPS_ALLOWED; unboxing happens when it is compared with a
     * primitive.
     */
    public static final Long VCD_MAX_CATALOGS_ALLOWED = 8000L;

    /**
     * Custom metadata constants
     */
    public static final String VAPP_ORIGIN_ID = "vapp.origin.id";

    public static final String VAPP_ORIGIN_NAME = "vapp.origin.name";

    public static final String VAPP_ORIGIN_TYPE = "vapp.origin.type";

    // CSE API
    public static final String PATH_CSE_LEGACY_CLUSTERS = API_PREFIX + "cse/clusters";

    /**
     * The %s takes the cluster id: "c1" gives "/api/cse/cluster/c1/config";
     * PATH_CSE_CLUSTER_CONFIG gives "/api/cse/3.0/cluster/c1/config".
     */
    public static final String PATH_CSE_LEGACY_CLUSTER_CONFIG = API_PREFIX + "cse/cluster/%s/config";

    public static final String PATH_CSE_CLUSTERS = API_PREFIX + "cse/3.0/clusters";

    public static final String PATH_CSE_CLUSTER_CONFIG = API_PREFIX + "cse/3.0/cluster/%s/config";

    // Marketplace
    public static final String PARAM_MARKETPLACE_PAGINATION = "pagination";

    public static final String PARAM_MARKETPLACE_FILTER = "filters";

    public static final String PARAM_MARKETPLACE_SEARCH = "search";

    public static final String PARAM_MARKETPLACE_SORT_BY = "sortBy";

    public static final String FIELD_MARKETPLACE_DISPLAY_NAME = "displayName";

    // Deployer
    public static final String PATH_DEPLOYER_CLUSTER_INIT = "/v1/clusters/%s/init";

    /**
     * Each deployer %s is filled in order with the cluster id, then the user id, then the instance
     * id.
     */
    public static final String PATH_DEPLOYER_CLUSTER_INSTANCES = "/v1/clusters/%s/instances";

    public static final String PATH_DEPLOYER_CREATE_INSTANCE = "/v1/clusters/%s/users/%s/instances";

    /**
     * Three slots: format with "c1", "u1", "i1" gives "/v1/clusters/c1/users/u1/instances/i1"; a
     * missing argument makes String.format throw.
     */
    public static final String PATH_DEPLOYER_GET_DELETE_INSTANCE = "/v1/clusters/%s/users/%s/instances/%s";

    public static final String PATH_DEPLOYER_EXCHANGE_ACCOUNT = "/v1/clusters/%s/accounts";

    public static final String PATH_DEPLOYER_INSTANCE_ADDRESSES = "/v1/clusters/%s/instance-addresses";

    // NSX
    public static final String NSX_PLACEHOLDER_ANY = "any";

    public static final String NSXT_RULE_TYPE_DNAT = "dnat";

    // Supercollider
    public static final String PATH_SUPERCOLLIDER_INSTANCE_BATCH = "/sc/api/collectors/%s/instances/%s/batch";

    // URN defined entity type
    public static final String URN_DEFINED_ENTITY_TYPE_PREFIX = "urn:vcloud:type:";

    // URN entity
    public static final String URN_ENTITY_PREFIX = "urn:vcloud:entity:";

    // URN
    public static final String URN_CSE_NATIVE_CLUSTER = "cse:nativeCluster:1.0.0";

    public static final String URN_VMWARE_TKG_CLUSTER = "vmware:tkgcluster:1.0.0";

    /**
     * Resolves to "urn:vcloud:type:cse:nativeCluster:1.0.0"; the three entries after it follow the
     * same prefix-plus-id pattern.
     */
    public static final String URN_ENTITY_TYPE_CSE_NATIVE_CLUSTER = URN_DEFINED_ENTITY_TYPE_PREFIX +
            URN_CSE_NATIVE_CLUSTER;

    public static final String URN_ENTITY_TYPE_VMWARE_TKG_CLUSTER = URN_DEFINED_ENTITY_TYPE_PREFIX +
            URN_VMWARE_TKG_CLUSTER;

    public static final String URN_ENTITY_CSE_NATIVE_CLUSTER = URN_ENTITY_PREFIX +
            URN_CSE_NATIVE_CLUSTER;

    public static final String URN_ENTITY_VMWARE_TKG_CLUSTER = URN_ENTITY_PREFIX +
            URN_VMWARE_TKG_CLUSTER;

    // helm metadata
    public static final String APP_META_LOGO = "logo";

    public static final String APP_META_DESCRIPTION = "description";

    public static final String APP_META_INSTRUCTIONS = "instructions";

    public static final String APP_META_VERSION = "version";

    public static final String APP_META_PUBLISHER = "publisher";

    public static final String IP_FORMAT = "(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})";

    /**
     * Prefixed to a name to build an id, for example "helm-" plus "app" gives "helm-app".
     */
    public static final String HELM_PREFIX = "helm-";

    // Storage
    public static final String STORAGE_CLASS_PROVISIONER_VSPHERE = "csi.vsphere.vmware.com";
}
