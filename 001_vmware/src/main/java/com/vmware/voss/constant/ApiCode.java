/*
 * Defines the string codes that name each API operation, and groups some of those codes into
 * bucket and object categories. The codes are public constants that anything can read. The
 * grouping lives in a private multi-value map that the static block fills once, when the class is
 * initialized, and getPermissions is the only way to read it. A caller passes an ApiCategory and
 * gets back the codes recorded for it, in the order they were added. The static block writes its
 * lists as string literals, so they match the constants only while the literal values stay
 * identical.
 */
package com.vmware.voss.constant;

import java.util.Arrays;
import java.util.List;

import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

/**
 * Has only static members and a private constructor, so it is used as a namespace rather than
 * instantiated.
 */
public class ApiCode {
	/**
	 * Maps each category to its codes and keeps the insertion order of both keys and values. It
	 * must stay declared above the static block, because static initializers run in textual order.
	 * If the block came first it would see null here and throw NullPointerException on addAll.
	 * Only the static block writes to it.
	 */
	private static MultiValueMap<ApiCategory, String> permissionCategory = new LinkedMultiValueMap<ApiCategory, String>();

	/**
	 * Keys for permissionCategory. Only BUCKET and OBJECT are given codes. UNKNOWN is never added,
	 * so looking it up yields null rather than an empty list.
	 */
	public enum ApiCategory {
		BUCKET, OBJECT, UNKNOWN
	}

	/**
	 * Private, so no instance can be created and every member is reached statically.
	 */
	private ApiCode() {
	}

	/**
	 * Returns the whole value list stored for the key, unlike getFirst, which would give one
	 * element. For example, BUCKET gives 17 codes starting with get_bucket, OBJECT gives 10
	 * starting with get_object, and UNKNOWN or a null category gives null. Callers must check for
	 * null before iterating.
	 */
	public static List<String> getPermissions(ApiCategory category) {
		return permissionCategory.get(category);
	}

	/**
	 * Callers compare codes by their string value, so the value, not the constant name, is what
	 * they must match. These five cover the tenant onboarding flow and account listing, and none
	 * of them belongs to an ApiCategory.
	 */
	public static final String GET_TENANT_ONBOARD_FLOW = "get_tenant_onboard_flow";
	public static final String START_TENANT_ONBOARD_FLOW = "start_tenant_onboard_flow";
	public static final String CANCEL_TENANT_ONBOARD_FLOW = "cancel_tenant_onboard_flow";
	public static final String LIST_AWS_REUSABLE_ACCOUNTS = "list_aws_reusable_accounts";
	public static final String LIST_AWS_SHARABLE_ACCOUNTS = "list_aws_sharable_accounts";

	/**
	 * Console access codes. Like most constants here they have no category, so getPermissions
	 * never returns them.
	 */
	public static final String GET_ADMIN_CONSOLE = "get_admin_console";
	public static final String GET_GROUP_CONSOLE = "get_group_console";

	static {
		// addAll appends to any list already present for the key, so adding BUCKET a second time
		// would lengthen its list rather than replace it. This block runs once, and class
		// initialization finishes before any other thread can use the class, so every reader sees
		// both lists filled. The BUCKET list mixes plain codes such as get_bucket with s3_ ones
		// such as s3_get_bucket_acl. It also holds object codes such as add_object, s3_put_object
		// and s3_delete_objects.
		permissionCategory.addAll(ApiCategory.BUCKET, Arrays.asList("get_bucket", "head_bucket", "update_bucket",
				"delete_bucket", "get_objects", "add_object", "copy_object", "s3_get_bucket", "s3_head_bucket",
				"s3_delete_bucket", "s3_put_object", "s3_copy_object", "s3_post_add_object", "s3_delete_object",
				"s3_delete_objects", "s3_get_bucket_acl", "s3_put_bucket_acl"));
		// copy_object is listed under both BUCKET and OBJECT, so one code can belong to more than
		// one category. Code that maps a code back to a single category has to pick which one
		// wins. The OBJECT list holds 10 codes, four of them with the s3_ prefix.
		permissionCategory.addAll(ApiCategory.OBJECT,
				Arrays.asList("get_object", "update_object", "delete_object", "copy_object", "get_content",
						"generate_public_content", "s3_get_object", "s3_head_object", "s3_get_object_acl", "s3_put_object_acl"));
	}

	/**
	 * These values repeat literals used in the static block above. Changing a value here does not
	 * change those lists, so both places must be edited together. For instance, GET_BUCKET equals
	 * the first BUCKET entry and GET_OBJECT the first OBJECT entry.
	 */
	public static final String GET_BUCKET = "get_bucket";
	public static final String HEAD_BUCKET = "head_bucket";
	public static final String UPDATE_BUCKET = "update_bucket";
	public static final String DELETE_BUCKET = "delete_bucket";
	/**
	 * empty_bucket is not in the BUCKET list, so getPermissions(BUCKET) does not return it, even
	 * though the neighbouring bucket codes are listed.
	 */
	public static final String EMPTY_BUCKET = "empty_bucket";
	public static final String GET_OBJECTS = "get_objects";
	public static final String ADD_OBJECT = "add_object";
	public static final String GET_OBJECT = "get_object";
	public static final String UPDATE_OBJECT = "update_object";
	public static final String COPY_OBJECT = "copy_object";
	public static final String DELETE_OBJECT = "delete_object";
	public static final String GET_CONTENT = "get_content";
	public static final String GENERATE_PUBLIC_CONTENT = "generate_public_content";
	/**
	 * The plural alias codes (add, update, list) and the singular ones (update, get, revert) have
	 * distinct values. So update_tenant_aliases and update_tenant_alias are separate operations to
	 * anything that matches on them.
	 */
	public static final String ADD_TENANT_ALIASES = "add_tenant_aliases";
	public static final String UPDATE_TENANT_ALIASES = "update_tenant_aliases";
	public static final String LIST_TENANT_ALIASES = "list_tenant_aliases";
	public static final String UPDATE_TENANT_ALIAS = "update_tenant_alias";
	public static final String GET_TENANT_ALIAS = "get_tenant_alias";
	public static final String REVERT_TENANT_ALIAS = "revert_tenant_alias";
	/**
	 * Global CORS and auto-onboard codes each pair a get with an update. Neither pair is in a
	 * category.
	 */
	public static final String GET_GLOBAL_CORS = "get_global_cors";
	public static final String UPDATE_GLOBAL_CORS = "update_global_cors";
	public static final String GET_AUTO_ONBOARD_CONFIG = "get_auto_onboard_config";
	public static final String UPDATE_AUTO_ONBOARD_CONFIG = "update_auto_onboard_config";

	// s3 bucket
	public static final String S3_LIST_BUCKETS = "s3_list_buckets";
	/**
	 * Bucket codes with the s3_ prefix. Of the ones from here to s3_get_bucket_request_payment,
	 * only s3_head_bucket, s3_delete_bucket, s3_get_bucket_acl and s3_put_bucket_acl appear in the
	 * BUCKET list. s3_create_bucket and all the configuration codes are absent from it.
	 */
	public static final String S3_CREATE_BUCKET = "s3_create_bucket";
	public static final String S3_HEAD_BUCKET = "s3_head_bucket";
	public static final String S3_DELETE_BUCKET = "s3_delete_bucket";
	public static final String S3_GET_BUCKET_ACL = "s3_get_bucket_acl";
	public static final String S3_PUT_BUCKET_ACL = "s3_put_bucket_acl";
	public static final String S3_PUT_BUCKET_CORS = "s3_put_bucket_cors";
	public static final String S3_GET_BUCKET_CORS = "s3_get_bucket_cors";
	public static final String S3_DELETE_BUCKET_CORS = "s3_delete_bucket_cors";
	public static final String S3_PUT_BUCKET_ENCRYPTION = "s3_put_bucket_encryption";
	public static final String S3_GET_BUCKET_ENCRYPTION = "s3_get_bucket_encryption";
	public static final String S3_DELETE_BUCKET_ENCRYPTION = "s3_delete_bucket_encryption";
	public static final String S3_PUT_BUCKET_INVENTORY_CONFIGURATION = "s3_put_bucket_inventory_configuration";
	public static final String S3_GET_BUCKET_INVENTORY_CONFIGURATION = "s3_get_bucket_inventory_configuration";
	public static final String S3_DELETE_BUCKET_INVENTORY_CONFIGURATION = "s3_delete_bucket_inventory_configuration";
	public static final String S3_PUT_BUCKET_ANALYTICS_CONFIGURATION = "s3_put_bucket_analytics_configuration";
	public static final String S3_GET_BUCKET_ANALYTICS_CONFIGURATION = "s3_get_bucket_analytics_configuration";
	public static final String S3_DELETE_BUCKET_ANALYTICS_CONFIGURATION = "s3_delete_bucket_analytics_configuration";
	public static final String S3_PUT_BUCKET_LIFECYCLE_CONFIGURATION = "s3_put_bucket_lifecycle_configuration";
	public static final String S3_GET_BUCKET_LIFECYCLE_CONFIGURATION = "s3_get_bucket_lifecycle_configuration";
	public static final String S3_DELETE_BUCKET_LIFECYCLE_CONFIGURATION = "s3_delete_bucket_lifecycle_configuration";
	public static final String S3_PUT_BUCKET_TAGGING = "s3_put_bucket_tagging";
	public static final String S3_GET_BUCKET_TAGGING = "s3_get_bucket_tagging";
	public static final String S3_DELETE_BUCKET_TAGGING = "s3_delete_bucket_tagging";
	public static final String S3_PUT_BUCKET_POLICY = "s3_put_bucket_policy";
	public static final String S3_GET_BUCKET_POLICY = "s3_get_bucket_policy";
	public static final String S3_DELETE_BUCKET_POLICY = "s3_delete_bucket_policy";
	public static final String S3_PUT_BUCKET_REPLICATION = "s3_put_bucket_replication";
	public static final String S3_GET_BUCKET_REPLICATION = "s3_get_bucket_replication";
	public static final String S3_DELETE_BUCKET_REPLICATION = "s3_delete_bucket_replication";
	public static final String S3_PUT_BUCKET_WEBSITE = "s3_put_bucket_website";
	public static final String S3_GET_BUCKET_WEBSITE = "s3_get_bucket_website";
	public static final String S3_DELETE_BUCKET_WEBSITE = "s3_delete_bucket_website";
	public static final String S3_PUT_BUCKET_METRICS_CONFIGURATION = "s3_put_bucket_metrics_configuration";
	public static final String S3_GET_BUCKET_METRICS_CONFIGURATION = "s3_get_bucket_metrics_configuration";
	public static final String S3_DELETE_BUCKET_METRICS_CONFIGURATION = "s3_delete_bucket_metrics_configuration";
	/**
	 * The value uses set rather than put, so the string s3_put_public_access_block matches
	 * nothing. Refer to this constant instead of building the string from its name.
	 */
	public static final String S3_PUT_PUBLIC_ACCESS_BLOCK = "s3_set_public_access_block";
	public static final String S3_GET_PUBLIC_ACCESS_BLOCK = "s3_get_public_access_block";
	public static final String S3_DELETE_PUBLIC_ACCESS_BLOCK = "s3_delete_public_access_block";
	public static final String S3_PUT_BUCKET_ACCELERATE_CONFIGURATION = "s3_put_bucket_accelerate_configuration";
	public static final String S3_GET_BUCKET_ACCELERATE_CONFIGURATION = "s3_get_bucket_accelerate_configuration";
	/**
	 * These two values contain an upper-case C. String.equals is case-sensitive, so an
	 * all-lower-case s3_put_bucket_notification_configuration will not match either of them.
	 */
	public static final String S3_PUT_BUCKET_NOTIFICATION_CONFIGURATION = "s3_put_bucket_notification_Configuration";
	public static final String S3_GET_BUCKET_NOTIFICATION_CONFIGURATION = "s3_get_bucket_notification_Configuration";
	public static final String S3_PUT_OBJECT_LOCK_CONFIGURATION = "s3_put_object_lock_configuration";
	public static final String S3_GET_OBJECT_LOCK_CONFIGURATION = "s3_get_object_lock_configuration";
	public static final String S3_PUT_BUCKET_REQUEST_PAYMENT = "s3_put_bucket_request_payment";
	public static final String S3_GET_BUCKET_REQUEST_PAYMENT = "s3_get_bucket_request_payment";

	/**
	 * None of these eleven codes, from versioning through multipart upload listing, is in a
	 * category.
	 */
	public static final String S3_PUT_BUCKET_VERSIONING = "s3_put_bucket_versioning";
	public static final String S3_GET_BUCKET_VERSIONING = "s3_get_bucket_versioning";
	public static final String S3_PUT_BUCKET_LOGGING = "s3_put_bucket_logging";
	public static final String S3_GET_BUCKET_LOGGING = "s3_get_bucket_logging";
	public static final String S3_GET_BUCKET_LOCATION = "s3_get_bucket_location";
	public static final String S3_GET_BUCKET_POLICY_STATUS = "s3_get_bucket_policy_status";
	public static final String S3_LIST_OBJECT_VERSIONS = "s3_list_object_versions";
	public static final String S3_LIST_BUCKET_ANALYTICS_CONFIGURATIONS = "s3_list_bucket_analytics_configurations";
	public static final String S3_LIST_BUCKET_INVENTORY_CONFIGURATIONS = "s3_list_bucket_inventory_configurations";
	public static final String S3_LIST_BUCKET_METRICS_CONFIGURATIONS = "s3_list_bucket_metrics_configurations";
	public static final String S3_LIST_MULTIPART_UPLOADS = "s3_list_multipart_uploads";

	/**
	 * Object codes with the s3_ prefix. s3_get_object, s3_head_object, s3_get_object_acl and
	 * s3_put_object_acl are in the OBJECT list. s3_put_object, s3_post_add_object, s3_copy_object,
	 * s3_delete_object and s3_delete_objects are in the BUCKET list instead. The tagging, legal
	 * hold, retention, torrent and select codes are in neither.
	 */
	public static final String S3_GET_OBJECT = "s3_get_object";
	public static final String S3_PUT_OBJECT = "s3_put_object";
	public static final String S3_HEAD_OBJECT = "s3_head_object";
	public static final String S3_OPTIONS_OBJECT = "s3_options_object";
	public static final String S3_POST_ADD_OBJECT = "s3_post_add_object";
	public static final String S3_POST_OBJECT_RESTORE = "s3_post_object_restore";
	public static final String S3_COPY_OBJECT = "s3_copy_object";
	public static final String S3_DELETE_OBJECT = "s3_delete_object";
	/**
	 * s3_restore_object has a different value from s3_post_object_restore above, so a match on one
	 * never matches the other.
	 */
	public static final String S3_RESTORE_OBJECT = "s3_restore_object";
	public static final String S3_DELETE_OBJECTS = "s3_delete_objects";
	public static final String S3_GET_OBJECT_ACL = "s3_get_object_acl";
	public static final String S3_PUT_OBJECT_ACL = "s3_put_object_acl";
	public static final String S3_GET_OBJECT_TAGGING = "s3_get_object_tagging";
	public static final String S3_PUT_OBJECT_TAGGING = "s3_put_object_tagging";
	public static final String S3_DELETE_OBJECT_TAGGING = "s3_delete_object_tagging";
	public static final String S3_GET_OBJECT_LEGAL_HOLD = "s3_get_object_legal_hold";
	public static final String S3_PUT_OBJECT_LEGAL_HOLD = "s3_put_object_legal_hold";
	public static final String S3_GET_OBJECT_RETENTION = "s3_get_object_retention";
	public static final String S3_PUT_OBJECT_RETENTION = "s3_put_object_retention";
	public static final String S3_GET_OBJECT_TORRENT = "s3_get_object_torrent";
	public static final String S3_SELECT_OBJECT_CONTENT = "s3_select_object_content";

	/**
	 * Multipart upload codes. None is in a category, so getPermissions never returns upload part
	 * or complete codes.
	 */
	public static final String S3_ABORT_MULTIPART_UPLOAD = "s3_abort_multipart_upload";
	public static final String S3_COMPLETE_MULTIPART_UPLOAD = "s3_complete_multipart_upload";
	public static final String S3_CREATE_MULTIPART_UPLOAD = "s3_create_multipart_upload";
	public static final String S3_LIST_PARTS = "s3_list_parts";
	public static final String S3_UPLOAD_PART = "s3_upload_part";
	public static final String S3_UPLOAD_PART_COPY = "s3_upload_part_copy";

	/**
	 * s3_get_bucket is the only code in this group that the BUCKET list includes. The permission,
	 * sync and canned-ACL codes are not listed.
	 */
	public static final String S3_GET_BUCKET = "s3_get_bucket";
	public static final String S3_GET_BUCKET_PERMISSIONS = "s3_get_bucket_permissions";
	public static final String S3_SYNC_BUCKET = "s3_sync_bucket";
	public static final String S3_GET_BUCKET_CANNED_ACLS = "s3_get_bucket_canned_acls";
	public static final String S3_GET_OBJECT_CANNED_ACLS = "s3_get_object_canned_acls";

	/**
	 * Shared and all-bucket listing and folder deletion have no category. The folder code is
	 * separate from s3_delete_object and s3_delete_objects.
	 */
	public static final String S3_GET_SHARED_BUCKETS = "s3_get_shared_buckets";
	public static final String S3_GET_ALL_BUCKETS = "s3_get_all_buckets";
	public static final String S3_DELETE_FOLDER = "s3_delete_folder";

	/**
	 * Metadata read and write use get and set rather than get and put, unlike most s3_ pairs in
	 * this class.
	 */
	public static final String S3_GET_OBJECT_METADATA = "s3_get_object_metadata";
	public static final String S3_SET_OBJECT_METADATA = "s3_set_object_metadata";
	public static final String S3_GET_OBJECT_PERMISSIONS = "s3_get_object_permissions";

	public static final String S3_GET_BUCKET_EXISTENCE = "s3_get_bucket_existence";

	// platform
	public static final String LIST_PLATFORMS = "list_platforms";
	/**
	 * Platform preference codes pair a get with an update, and the list code stands apart from
	 * them.
	 */
	public static final String GET_PLATFORM_PREFERENCE = "get_platform_preference";
	public static final String UPDATE_PLATFORM_PREFERENCE = "update_platform_preference";

	// info
	public static final String LIST_STORAGE_CLASSES = "list_storage_classes";
	/**
	 * None of the info codes is in a category.
	 */
	public static final String GET_REGIONS = "get_regions";
	public static final String LIST_STORAGE_TENANTS = "list_storage_tenants";
	public static final String GET_PRODUCT_INFO = "get_product_info";

	// policy
	public static final String ATTACH_TENANT_STORAGE_POLICY = "attach_tenant_storage_policy";
	/**
	 * Storage policy attach and detach have their own values, separate from the change code, so a
	 * change is matched as one operation rather than a detach followed by an attach.
	 */
	public static final String DETACH_TENANT_STORAGE_POLICY = "detach_tenant_storage_policy";
	public static final String GET_TENANT_STORAGE_POLICY = "get_tenant_storage_policy";
	public static final String CHANGE_TENANT_STORAGE_POLICY = "change_tenant_storage_policy";
	public static final String LIST_TENANT_USED_STORAGE_POLICIES = "list_tenant_used_storage_policies";
	public static final String LIST_TENANT_AVAILABLE_STORAGE_POLICIES = "list_tenant_available_storage_policies";

	// tenant
	public static final String LIST_TENANTS = "list_tenants";
	/**
	 * cleanup_tenant, cancel_cleanup_tenant and delete_tenant are three distinct values. A caller
	 * matching delete does not match cleanup.
	 */
	public static final String GET_TENANT = "get_tenant";
	public static final String LIST_ASSOCIATED_TENANTS = "list_associated_tenants";
	public static final String UPDATE_TENANT = "update_tenant";
	public static final String CLEANUP_TENANT = "cleanup_tenant";
	public static final String DELETE_TENANT = "delete_tenant";
	public static final String CANCEL_CLEANUP_TENANT = "cancel_cleanup_tenant";
	public static final String GET_CURRENT_TENANT = "get_current_tenant";
	public static final String GET_TENANT_SSE_CONFIG = "get_tenant_sse_config";
	public static final String UPDATE_TENANT_SSE_CONFIG = "update_tenant_sse_config";
	public static final String LIST_TENANT_SSE_C_ALGORITHMS = "list_tenant_sse_c_algorithms";
	public static final String LIST_TENANT_SSE_TYPES = "list_tenant_sse_types";
	public static final String LIST_SHARED_TENANTS = "list_shared_tenants";

	// usage
	public static final String GET_TENANT_USAGE = "get_tenant_usage";
	/**
	 * Usage codes exist at both tenant and user level. Each level has its own value, for example
	 * get_tenant_traffic and get_user_traffic.
	 */
	public static final String GET_TENANT_TRAFFIC = "get_tenant_traffic";
	public static final String GET_USER_USAGE = "get_user_usage";
	public static final String GET_USER_TRAFFIC = "get_user_traffic";
	public static final String GET_TOP_USER_USAGE = "get_top_user_usage";
	public static final String GET_TENANT_REQUEST_RATE = "get_tenant_request_rate";
	public static final String GET_USER_REQUEST_RATE = "get_user_request_rate";
	public static final String GET_AGGREGATED_USAGE = "get_aggregated_usage";

	// user
	public static final String LIST_USERS = "list_users";
	public static final String GET_USER = "get_user";
	public static final String GET_CURRENT_USER = "get_current_user";

	// credential

	public static final String GET_CANONICAL_USER_ID = "get_canonical_user_id";
	/**
	 * Credential codes. Rotate, update and remove are distinct values, so each is matched as a
	 * separate operation.
	 */
	public static final String LIST_AVAILABLE_S3_USERS = "list_available_s3_users";
	public static final String GET_S3_USER_MAPPINGS = "get_s3_user_mappings";
	public static final String UPDATE_S3_USER_MAPPINGS = "update_s3_user_mappings";
	public static final String LIST_S3_CREDENTIALS = "list_s3_credentials";
	public static final String LIST_S3_APP_CREDENTIALS = "list_s3_app_credentials";
	public static final String GET_S3_CREDENTIAL = "get_s3_credential";
	public static final String ADD_S3_CREDENTIAL = "add_s3_credential";
	public static final String UPDATE_S3_CREDENTIAL = "update_s3_credential";
	public static final String REMOVE_S3_CREDENTIAL = "remove_s3_credential";
	public static final String ROTATE_S3_CREDENTIAL = "rotate_s3_credential";

	// role
	public static final String LIST_RIGHTS = "list_rights";
	/**
	 * These constants are named LIST_ROLES, GET_ROLE and UPDATE_ROLE, but their values contain
	 * application_role. The string to match is therefore list_application_roles,
	 * get_application_role or update_application_role. The subordinate role codes below keep their
	 * names and values aligned.
	 */
	public static final String LIST_ROLES = "list_application_roles";
	public static final String GET_ROLE = "get_application_role";
	public static final String UPDATE_ROLE = "update_application_role";
	public static final String LIST_SUBORDINATE_ROLES = "list_subordinate_roles";
	public static final String UPDATE_SUBORDINATE_ROLE = "update_subordinate_role";

	// type
	public static final String LIST_TYPES = "list_types";
	public static final String GET_TYPE = "get_type";

	// task
	public static final String LIST_TASKS = "list_tasks";
	/**
	 * Task codes cover listing, reading and cancelling.
	 */
	public static final String GET_TASK = "get_task";
	public static final String CANCEL_TASK = "cancel_task";

	// content
	public static final String LIST_VCD_CATALOGS = "list_vcd_catalogs";
	/**
	 * The vcd catalog, catalog item and vapp codes from here through delete_vapp_export_folder are
	 * plain values with no category.
	 */
	public static final String GET_VCD_CATALOG = "get_vcd_catalog";
	public static final String ADD_VCD_CATALOG = "add_vcd_catalog";
	public static final String ADD_VCD_CATALOG_ITEM = "add_vcd_catalog_item";
	public static final String LIST_VCD_CATALOG_ITEMS = "list_vcd_catalog_items";
	public static final String GET_VCD_CATALOG_ITEM = "get_vcd_catalog_item";
	public static final String GET_VCD_CATALOG_SUMMARY = "get_vcd_catalog_summary";

	/**
	 * Publish, unpublish, empty and delete are separate values, so each catalog state change is
	 * matched on its own string.
	 */
	public static final String PUBLISH_VCD_CATALOG = "publish_vcd_catalog";
	public static final String UNPUBLISH_VCD_CATALOG = "unpublish_vcd_catalog";
	public static final String UPDATE_VCD_CATALOG_SHARING = "update_vcd_catalog_sharing";
	public static final String GET_VCD_CATALOG_PUBLISH_STATE = "get_vcd_catalog_publish_state";
	public static final String EMPTY_VCD_CATALOG = "empty_vcd_catalog";
	public static final String DELETE_VCD_CATALOG = "delete_vcd_catalog";
	public static final String DELETE_VCD_CATALOG_ITEM = "delete_vcd_catalog_item";
	public static final String DELETE_VCD_CATALOG_FOLDER = "delete_vcd_catalog_folder";
	public static final String IMPORT_VCD_CATALOG = "import_vcd_catalog";
	public static final String LIST_SHARED_VCD_CATALOGS = "list_shared_vcd_catalogs";
	public static final String GET_VCD_CATALOG_PUBLISH_VERSION = "get_vcd_catalog_publish_version";
	public static final String RESTORE_VAPP = "restore_vapp";
	public static final String CAPTURE_VAPP = "capture_vapp";
	public static final String EXPORT_VAPP = "export_vapp";
	public static final String LIST_VAPPS = "list_vapps";
	public static final String LIST_SHARED_VAPPS = "list_shared_vapps";
	public static final String ADD_VAPP = "add_vapp";
	public static final String GET_VAPP = "get_vapp";
	public static final String LIST_EXPORTED_VAPPS = "list_exported_vapps";
	public static final String COPY_VAPP = "copy_vapp";
	public static final String DELETE_VAPP = "delete_vapp";
	public static final String UPDATE_VAPP_SHARING = "update_vapp_sharing";
	public static final String DELETE_VAPP_EXPORT_FOLDER = "delete_vapp_export_folder";

// vcd proxy
	public static final String VCD_PROXY = "vcd_proxy";
// overlay
	public static final String LIST_CURRENT_ASSOCIATED_TENANTS = "list_current_associated_tenants";
	/**
	 * These codes carry the overlay heading, and none of them is in a category.
	 */
	public static final String CREATE_DATA_MIGRATION = "create_data_migration";
	public static final String LIST_PLATFORM_CAPABILITIES = "list_platform_capabilities";

	// cloud-key-provider and protectionPolicy
	public static final String LIST_KMS_KEYS = "list_kms_keys";
	/**
	 * These codes carry the key provider and protection policy heading and are all listing
	 * operations.
	 */
	public static final String LIST_POLICY_CONDITION_TYPES = "list_policy_condition_types";
	public static final String LIST_POLICY_CONDITION_KEYS = "list_policy_condition_keys";
	public static final String LIST_POLICY_ACTIONS = "list_policy_actions";

	// TKG
	public static final String LIST_CLUSTERS = "list_kubernetes_clusters";
	/**
	 * Every cluster constant in this group leaves out the word kubernetes that its value contains.
	 * For example, LIST_CLUSTERS holds list_kubernetes_clusters and GET_CLUSTER holds
	 * get_kubernetes_cluster.
	 */
	public static final String GET_CLUSTER = "get_kubernetes_cluster";
	public static final String PROTECT_EXTERNAL_CLUSTER = "protect_external_kubernetes_cluster";
	public static final String DELETE_EXTERNAL_CLUSTER = "delete_external_kubernetes_cluster";
	public static final String ENABLE_CLUSTER_PROTECTION = "enable_kubernetes_cluster_protection";
	public static final String GET_CLUSTER_PROTECTION = "get_kubernetes_cluster_protection";
	public static final String UPDATE_CLUSTER_PROTECTION = "update_kubernetes_cluster_protection";
	public static final String DISABLE_CLUSTER_PROTECTION = "disable_kubernetes_cluster_protection";
	public static final String LIST_CLUSTER_BACKUPS = "list_kubernetes_cluster_backups";
	public static final String CREATE_CLUSTER_BACKUP = "create_kubernetes_cluster_backup";
	public static final String GET_CLUSTER_BACKUP = "get_kubernetes_cluster_backup";
	public static final String UPDATE_CLUSTER_BACKUP = "update_kubernetes_cluster_backup";
	public static final String DELETE_CLUSTER_BACKUP = "delete_kubernetes_cluster_backup";
	public static final String LIST_CLUSTER_NAMESAPECES = "list_kubernetes_cluster_namespaces";
	public static final String LIST_CLUSTER_RESTORES = "list_kubernetes_cluster_restores";
	public static final String GET_CLUSTER_RESTORE = "get_kubernetes_cluster_restore";
	public static final String CREATE_CLUSTER_RESTORE = "create_kubernetes_cluster_restore";

	/**
	 * UPDATE_STORAGE_POLICY and PARTIALLY_UPDATE_STORAGE_POLICY have different values, so a
	 * partial update is matched as its own operation.
	 */
	public static final String LIST_STORAGE_POLICIES = "list_storage_policies";
	public static final String GET_STORAGE_POLICY = "get_storage_policy";
	public static final String CREATE_STORAGE_POLICY = "create_storage_policy";
	public static final String UPDATE_STORAGE_POLICY = "update_storage_policy";
	public static final String PARTIALLY_UPDATE_STORAGE_POLICY = "partially_update_storage_policy";
	public static final String DELETE_STORAGE_POLICY = "delete_storage_policy";
	public static final String LIST_STORAGE_POLICY_CAPABILITIES = "list_storage_policy_capabilities";

	// tenant-platform
	public static final String GET_TENANT_PLATFORM_BILL = "get_tenant_platform_bill";
	/**
	 * Tenant platform bill and usage codes are separate from get_tenant_usage above.
	 */
	public static final String GET_TENANT_PLATFORM_USAGE = "get_tenant_platform_usage";

	/**
	 * The global bucket sync codes keep config, result and immediate execution apart.
	 * execute_global_bucket_sync_now does not match the config or result strings.
	 */
	public static final String GET_TENANT_SETTING = "get_tenant_setting";
	public static final String UPDATE_TENANT_SETTING = "update_tenant_setting";
	public static final String GET_GLOBAL_BUCKET_SYNC_CONFIG = "get_global_bucket_sync_config";
	public static final String UPDATE_GLOBAL_BUCKET_SYNC_CONFIG = "update_global_bucket_sync_config";
	public static final String GET_GLOBAL_BUCKET_SYNC_RESULT = "get_global_bucket_sync_result";
	public static final String EXECUTE_GLOBAL_BUCKET_SYNC_NOW = "execute_global_bucket_sync_now";

	// cpp
	public static final String VALIDATE_REGION_ENDPOINT = "validate_region_endpoint";
	/**
	 * Region endpoint codes. validate_region_endpoint and add_region_endpoint are distinct values,
	 * so validating an endpoint is matched separately from adding it.
	 */
	public static final String ADD_REGION_ENDPOINT = "add_region_endpoint";
	public static final String LIST_REGION_ENDPOINTS = "list_region_endpoints";
	public static final String LIST_GROUPED_REGIONS = "list_grouped_regions";
	/**
	 * handoff_region_endpoint is the last constant here. Like the other region codes it has no
	 * category, so getPermissions never returns it.
	 */
	public static final String HANDOFF_REGION_ENDPOINT = "handoff_region_endpoint";

}
