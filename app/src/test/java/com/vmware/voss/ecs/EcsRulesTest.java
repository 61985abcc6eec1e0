/*
 * Checks ECS rules that need no running platform. It sets the user exchange strategy in
 * ContextHolder and maps user names to storage user ids and back. It also checks strategy name
 * lookup, the IAM version gate and the namespace URN helpers. The strategy is reset to null in a
 * finally block so that later code does not see it.
 */
package com.vmware.voss.ecs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vmware.voss.PlatformType;
import com.vmware.voss.config.ContextHolder;
import com.vmware.voss.error.BadRequestException;
import com.vmware.voss.platform.EcsUserExchangeStrategy;
import com.vmware.voss.service.impl.EcsPreferenceHandler;
import com.vmware.voss.util.EcsCommonUtil;

import org.junit.jupiter.api.Test;

/**
 * The ECS rules the program applies without a platform: storage user ids under each user exchange
 * strategy, the strategy names a preference may carry, the IAM version gate and the namespace URNs.
 */
class EcsRulesTest {

   @Test
   void storageUserIdsFollowTheStrategyAndNamespacesTheirUrns() {
      try {
         // Under OBJECT_USER a storage user id is name@namespace, and fromStorageUserId removes
         // the @namespace part again.
         ContextHolder.setEcsUserExchangeStrategyContext(EcsUserExchangeStrategy.OBJECT_USER);
         assertEquals("alice@ns1", PlatformType.ECS.toStorageUserId("alice", "ns1"));
         assertEquals("alice", PlatformType.ECS.fromStorageUserId("alice@ns1"));

         // Under IAM_USER the name is kept as is, with no namespace attached.
         ContextHolder.setEcsUserExchangeStrategyContext(EcsUserExchangeStrategy.IAM_USER);
         assertEquals("alice", PlatformType.ECS.toStorageUserId("alice", "ns1"));
         // A 65-character name is not used directly but is replaced by a different value exactly
         // 32 characters long.
         String longName = "a".repeat(65);
         assertNotEquals(longName, PlatformType.ECS.toStorageUserId(longName, "ns1"));
         assertEquals(32, PlatformType.ECS.toStorageUserId(longName, "ns1").length());
      } finally {
         ContextHolder.setEcsUserExchangeStrategyContext(null);
      }

      // The lower-case name still resolves, and a name with no matching strategy raises
      // BadRequestException.
      assertEquals(EcsUserExchangeStrategy.IAM_USER, EcsUserExchangeStrategy.getEcsUserExchangeStrategy("iam_user"));
      assertThrows(BadRequestException.class, () -> EcsUserExchangeStrategy.getEcsUserExchangeStrategy("bucket_user"));
      assertTrue(EcsPreferenceHandler.REG_PATTERN_ECS_OBJECT_USER_ID.matcher("alice@ns1").find());

      assertTrue(EcsCommonUtil.isIamSupportedEcsVersion("3.8.0.1", "3.6"));
      assertFalse(EcsCommonUtil.isIamSupportedEcsVersion("3.5.1", "3.6"));
      assertFalse(EcsCommonUtil.isIamSupportedEcsVersion("3.8.0.1", ""));

      assertEquals("urn:ecs:iam::ns1:root", EcsCommonUtil.getEcsNamespaceRootUrn("ns1"));
      // Only the root URN counts as a namespace account, while a user/ URN is recognised as an IAM
      // user.
      assertTrue(EcsCommonUtil.isEcsNamespaceAccount("urn:ecs:iam::ns1:root"));
      assertFalse(EcsCommonUtil.isEcsNamespaceAccount("urn:ecs:iam::ns1:user/alice"));
      assertTrue(EcsCommonUtil.isEcsIamUserUrn("urn:ecs:iam::ns1:user/alice"));
      // An id of the form name@namespace is an object user id.
      assertTrue(EcsCommonUtil.isEcsObjectUserId("alice@ns1"));
      assertFalse(EcsCommonUtil.isEcsObjectUserId("AKIAV5JJOAWDYJF92X61"));
   }
}
