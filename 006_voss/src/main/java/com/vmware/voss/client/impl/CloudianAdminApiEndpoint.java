/*
 * Gathers the admin API's query parameter names and request paths as string constants, so callers
 * share one spelling of each. Parameter values are bare keys and paths are relative, so a caller
 * must join a path to its own base address and add the parameters itself. A private constructor
 * leaves the class as a pure constant holder.
 */
package com.vmware.voss.client.impl;

public class CloudianAdminApiEndpoint
{

   // admin api param names
   public static final String PARAM_GROUP_ID = "groupId";
   public static final String PARAM_USER_ID = "userId";
   public static final String PARAM_CANONICAL_USER_ID = "canonicalUserId";
   public static final String PARAM_USER_TYPE = "userType";
   public static final String PARAM_ACCESS_KEY = "accessKey";
   public static final String PARAM_IS_ACTIVE = "isActive";
   public static final String PARAM_USER_STATUS = "userStatus";
   public static final String PARAM_IS_ROOT_ACCOUNT_ONLY = "isRootAccountOnly";
   public static final String PARAM_STATUS = "status";
   public static final String PARAM_POLICY_ID = "policyId";
   public static final String PARAM_REGION = "region";
   public static final String PARAM_REGION_OFFSET = "regionOffset";
   public static final String PARAM_LIMIT = "limit";
   public static final String PARAM_OFFSET = "offset";
   /**
    * The key sent is the bare word prefix rather than a groupId form, so a group filter built from
    * this constant goes out as prefix=value.
    */
   public static final String PARAM_GROUP_ID_PREFIX = "prefix";
   public static final String PARAM_BILLING_PERIOD = "billingPeriod";
   public static final String PARAM_ID = "id";
   public static final String PARAM_BUCKET = "bucket";
   public static final String PARAM_OPERATION = "operation";
   public static final String PARAM_START_TIME = "startTime";
   public static final String PARAM_END_TIME = "endTime";
   public static final String PARAM_GRANULARITY = "granularity";
   public static final String PARAM_REVERSED = "reversed";
   public static final String PARAM_PAGE_SIZE = "pageSize";

   // admin uris
   public static final String URI_GROUP = "/group";
   public static final String URI_USER = "/user";
   public static final String URI_GROUP_LIST = "/group/list";
   public static final String URI_USER_LIST = "/user/list";
   public static final String URI_S3_CREDENTRIAL_LIST = "/user/credentials/list";
   public static final String URI_S3_CREDENTRIALS = "/user/credentials";
   public static final String URI_S3_CREDENTRIALS_STATUS = "/user/credentials/status";
   /**
    * The object, byte and bucket count paths sit under /system together with version, license and
    * the node list, so a change to that root must be made in each constant.
    */
   public static final String URI_OBJECT_COUNT = "/system/objectcount";
   public static final String URI_BYTE_COUNT = "/system/bytecount";
   public static final String URI_BUCKET_COUNT = "/system/bucketcount";
   public static final String URI_BUCKET_LIST = "/system/bucketlist";
   public static final String URI_REGIONS = "/system/regions";
   public static final String URI_QOS_LIMITS = "/qos/limits";
   /**
    * Each bucket-policy path is spelled out in full rather than built from URI_BPPOLICY, so
    * renaming the root means editing every one of them.
    */
   public static final String URI_BPPOLICY_LIST = "/bppolicy/listpolicy";
   public static final String URI_BUCKETS_PER_POLICY = "bppolicy/bucketsperpolicy";
   public static final String URI_BPPOLICY = "/bppolicy";
   public static final String URI_BPPOLICY_ENABLE = "/bppolicy/enable";
   public static final String URI_BPPOLICY_DISABLE = "/bppolicy/disable";
   public static final String URI_VERSION = "/system/version";
   public static final String URI_LICENSE = "/system/license";
   public static final String URI_OBJECTLOCKENABLED = "/system/objectlockenabled";
   public static final String URI_DC_NODE_LIST = "/system/dcnodelist";
   // billing
   public static final String URI_BILLING = "/billing";

   // usage
   public static final String URI_USAGE = "/usage";

   /**
    * Private and empty so the class cannot be instantiated; only its static fields are used.
    */
   private CloudianAdminApiEndpoint()
   {

   }
}
