/*
 * Builds the vCloud URN strings that name cluster entity types and entities, sorts cluster ids
 * into kinds by prefix, and turns a raw defined entity into a typed Kubernetes cluster model.
 * Conversion writes the entity's payload to JSON with a lower-camel-case mapper and reads it back
 * as the entity class that matches the entity type. It then wraps the raw entity and the typed
 * payload together. An unknown type or any failure is logged and gives null.
 */
package com.vmware.voss.client;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.vmware.voss.client.model.K8sCluster;
import com.vmware.voss.client.model.openapi.CapVcdCluster;
import com.vmware.voss.client.model.openapi.CapVcdClusterEntity;
import com.vmware.voss.client.model.openapi.CseCluster;
import com.vmware.voss.client.model.openapi.CseNativeClusterEntity;
import com.vmware.voss.client.model.openapi.RawDefinedEntity;
import com.vmware.voss.client.model.openapi.TkgCluster;
import com.vmware.voss.client.model.openapi.TkgClusterEntity;
import com.vmware.voss.factory.ObjectMapperFactory;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefinedEntityHelper {
   private static final Logger logger = LoggerFactory.getLogger(DefinedEntityHelper.class);

   public static final String URN_DEFINED_ENTITY_TYPE_PREFIX = "urn:vcloud:type:";
   public static final String URN_ENTITY_PREFIX = "urn:vcloud:entity:";
   public static final String URN_ORG_MEMBER_PREFIX = "urn:vcloud:orgMember:";
   public static final String URN_CSE_NATIVE_CLUSTER = "cse:nativeCluster";
   public static final String URN_CSE_NATIVE_CLUSTER_V1 = "cse:nativeCluster:1.0.0";
   public static final String URN_VMWARE_TKG_CLUSTER = "vmware:tkgcluster:1.0.0";

   /**
    * The trailing colon makes this a versioned-type prefix, so "cse:nativeCluster:2.0.0" matches
    * it but a longer name such as "cse:nativeClusterX" does not.
    */
   public static final String URN_CSE_NATIVE_CLUSTER_PREFIX = URN_CSE_NATIVE_CLUSTER + ":";
   public static final String URN_VMWARE_CAPVCD_CLUSTER_PREFIX = "vmware:capvcdCluster:";
   public static final String URN_ENTITY_TYPE_VMWARE_CAPVCD_CLUSTER_PREFIX =
      URN_DEFINED_ENTITY_TYPE_PREFIX + URN_VMWARE_CAPVCD_CLUSTER_PREFIX;
   public static final String URN_ENTITY_TYPE_CSE_NATIVE_CLUSTER_PREFIX =
      URN_DEFINED_ENTITY_TYPE_PREFIX + URN_CSE_NATIVE_CLUSTER_PREFIX;
   public static final String URN_ENTITY_TYPE_CSE_NATIVE_CLUSTER_V1 =
      URN_DEFINED_ENTITY_TYPE_PREFIX + URN_CSE_NATIVE_CLUSTER_V1;
   public static final String URN_ENTITY_TYPE_VMWARE_TKG_CLUSTER =
      URN_DEFINED_ENTITY_TYPE_PREFIX + URN_VMWARE_TKG_CLUSTER;
   public static final String URN_ENTITY_CSE_NATIVE_CLUSTER = URN_ENTITY_PREFIX + URN_CSE_NATIVE_CLUSTER;
   public static final String URN_ENTITY_VMWARE_TKG_CLUSTER = URN_ENTITY_PREFIX + URN_VMWARE_TKG_CLUSTER;
   public static final String URN_ENTITY_VMWARE_CAPVCD_CLUSTER =
      URN_ENTITY_PREFIX + URN_VMWARE_CAPVCD_CLUSTER_PREFIX;

   private DefinedEntityHelper() {
   }

   /**
    * Returns the text after the orgMember prefix. For example, "urn:vcloud:orgMember:abc" gives
    * "abc". A null argument throws NullPointerException.
    */
   public static String parseOwnerId(String rawOwnerId) {
      return rawOwnerId.substring(
         rawOwnerId.indexOf(URN_ORG_MEMBER_PREFIX) +
         URN_ORG_MEMBER_PREFIX.length()
      );
   }

   /**
    * StringUtils.startsWith is null-safe, so a null id gives false. This check has no version in
    * its prefix, so it accepts every nativeCluster version.
    */
   public static boolean isCseNativeCluster(String clusterId) {
      return StringUtils.startsWith(clusterId, URN_ENTITY_CSE_NATIVE_CLUSTER);
   }

   /**
    * The TKG prefix includes version 1.0.0, so ids of other TKG versions do not match.
    */
   public static boolean isTkgCluster(String clusterId) {
      return StringUtils.startsWith(clusterId, URN_ENTITY_VMWARE_TKG_CLUSTER);
   }

   public static boolean isCapVcdCluster(String clusterId) {
      return StringUtils.startsWith(clusterId, URN_ENTITY_VMWARE_CAPVCD_CLUSTER);
   }

   public static K8sCluster convertDefinedEntityToK8sCluster(RawDefinedEntity entity) {
      if (entity == null) {
         return null;
      }
      try {
         ObjectMapper mapper = ObjectMapperFactory.INSTANCE.getMapper(PropertyNamingStrategies.LOWER_CAMEL_CASE);
         // The payload is written to a JSON string and read back so that the generic entity
         // content can be bound to the typed entity class picked below.
         String str = mapper.writeValueAsString(entity.getEntity());
         String entityType = entity.getEntityType();
         // CAPVCD and CSE native types match by prefix, so any version is accepted. TKG must equal
         // the 1.0.0 type exactly.
         if (StringUtils.startsWith(entityType, URN_ENTITY_TYPE_VMWARE_CAPVCD_CLUSTER_PREFIX)) {
            CapVcdClusterEntity capvCDClusterEntity = mapper.readValue(str, CapVcdClusterEntity.class);
            return new CapVcdCluster(entity, capvCDClusterEntity);
         } else if (StringUtils.startsWith(entityType, URN_ENTITY_TYPE_CSE_NATIVE_CLUSTER_PREFIX)) {
            CseNativeClusterEntity cseEntity = mapper.readValue(str, CseNativeClusterEntity.class);
            return new CseCluster(entity, cseEntity);
         } else if (StringUtils.equals(entityType, URN_ENTITY_TYPE_VMWARE_TKG_CLUSTER)) {
            TkgClusterEntity tkgEntity = mapper.readValue(str, TkgClusterEntity.class);
            return new TkgCluster(entity, tkgEntity);
         } else {
            logger.warn("Unsupported defined entity type: {}", entityType);
         }
      } catch (Exception e) {
         logger.error("Failed to convert.", e);
      }
      // Reached when the type is unsupported or the conversion threw an exception.
      return null;
   }
}
