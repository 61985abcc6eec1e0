package com.vmware.voss.osis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vmware.voss.client.model.OsisBucketMeta;
import com.vmware.voss.client.model.OsisS3Capabilities;
import com.vmware.voss.client.model.OsisS3CapabilitiesExclusions;
import com.vmware.voss.client.model.OsisS3Credential;
import com.vmware.voss.client.model.OsisTenant;
import com.vmware.voss.client.model.OsisUser;
import com.vmware.voss.model.TenantUser;
import com.vmware.voss.model.internal.StorageTenant;
import com.vmware.voss.model.internal.StorageUser;
import com.vmware.voss.utils.OsisUtil;

import java.time.Instant;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** The mapping rules between the OSIS client models and the program's own models. */
class OsisUtilTest {

   @Test
   void mapsOsisIdsToCloudDirectorIdsAndFillsMissingFlags() {
      // a tenant without an active flag counts as active; its Cloud Director ids are the mapped ones
      StorageTenant tenant = OsisUtil.toStorageTenant(new OsisTenant().name("acme").tenantId("t1").addCdTenantIdsItem("cd-t1"));
      assertEquals("true", tenant.getActive());
      assertEquals("t1", tenant.getGroupId());
      assertTrue(tenant.getMappedTenantIds().contains("cd-t1"));

      // the cd ids become the user's own ids, the OSIS ids the platform ids
      StorageUser user = OsisUtil.toStorageUser(new OsisUser().active(true).userId("u1").tenantId("t1").cdUserId("cd-u1")
            .cdTenantId("cd-t1").role(OsisUser.RoleEnum.UNKNOWN));
      assertEquals("cd-u1", user.getUserId());
      assertEquals("cd-t1", user.getTenantId());
      assertEquals("u1", user.getPlatformUserId());
      assertEquals("t1", user.getPlatformTenantId());
      assertEquals(TenantUser.Role.UNDETERMINED_USER, user.getUserRole());

      // a credential without an active flag is active
      assertTrue(OsisUtil.toS3Credential(new OsisS3Credential()).isActive());

      // capability keys get the s3_ prefix; creation dates become epoch milliseconds
      OsisS3Capabilities caps = new OsisS3Capabilities();
      caps.setExclusions(Map.of("get_bucket_logging", new OsisS3CapabilitiesExclusions()));
      assertTrue(OsisUtil.toOseS3ApisCaps(caps).getExclusions().containsKey("s3_get_bucket_logging"));
      assertEquals("1000", String.valueOf(OsisUtil.toBucketMeta(new OsisBucketMeta().creationDate(Instant.ofEpochSecond(1))).getCreateTime()));
      assertEquals(2, OsisUtil.getMappedOseApiCode("getConsole").size());
      assertTrue(OsisUtil.getMappedOseApiCode("listTenants").isEmpty());
   }
}
