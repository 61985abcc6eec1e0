/*
 * Holds vCloud URN prefixes and fixed values for org ids, access levels, the membership grant type
 * name and an entity type version.
 */
package com.vmware.voss.client;

public final class VCloudConstants {
   // ORG URN prefix
   public static final String ORG_URN_PREFIX = "urn:vcloud:org:";
   public static final String ACCESS_LEVEL_URN_PREFIX = "urn:vcloud:accessLevel:";

   /**
    * Gives "urn:vcloud:accessLevel:ReadOnly".
    */
   public static final String ACCESS_LEVEL_READ_ONLY = ACCESS_LEVEL_URN_PREFIX + "ReadOnly";
   public static final String MEMBERSHIP_ACCESS_CONTROL_GRANT = "MembershipAccessControlGrant";

   public static final String ENTITY_TYPE_VERSION_110 = "1.1.0";

   private VCloudConstants() {}
}
