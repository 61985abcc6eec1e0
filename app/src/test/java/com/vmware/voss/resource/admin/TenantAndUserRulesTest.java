/*
 * Runs tenant and user rules against the running program in three ways: HTTP calls through send
 * with VCD tokens, direct calls on Spring beans such as TenantService and PlatformService, and
 * named jobs through TestProgram.runJob. The results are then checked in database rows, platform
 * users and listed pages. Most tests first call enableGlobex, which activates the globex tenant on
 * SITE and also accepts an already-enabled answer, so repeating it passes. The tests share the
 * program's database and platform, and the tenant sync test deletes its added rows in a finally
 * block.
 */
package com.vmware.voss.resource.admin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.vmware.voss.PlatformType;
import com.vmware.voss.TestProgram;
import com.vmware.voss.config.impl.PlatformContextExecutionManagerImpl;
import com.vmware.voss.data.model.TenantInfo;
import com.vmware.voss.data.repository.TenantInfoRepository;
import com.vmware.voss.model.Tenant;
import com.vmware.voss.model.TenantUser;
import com.vmware.voss.service.PlatformService;
import com.vmware.voss.service.TenantService;

import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.junit.jupiter.api.Test;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * The rules the tenant and user jobs rest on, with the two tenant orgs of the VCD stand-in (acme,
 * globex): tenant and user sync decisions, paging and RSQL filters of the lists, usage per user.
 */
public class TenantAndUserRulesTest {

   private static final ObjectMapper JSON = new ObjectMapper();
   public static final String GLOBEX = "8f2e3d4c-5b6a-4978-8d1c-6b5a4f3e2d1c";
   public static final String SITE = "4d2b6c1e-8f3a-4b7c-9e0d-1a2b3c4d5e6f";
   /**
    * Id of the System org's tenant row; the sync test reads this row with orElseThrow, so it must
    * already be stored.
    */
   private static final String SYSTEM_ORG = "a93c9db9-7471-3192-8d09-a8f7eeda85f9";

   /**
    * Two rows the VCD does not know are added, one for this site and one for another site, and the
    * System row is switched on. A full sync then runs in platform context. Only the row of this
    * site ends up marked deleted.
    */
   @Test
   void tenantSyncDeletesLocalRowsTheVcdLacksKeepsOtherSitesAndDisablesUnmappedRows() {
      TenantInfoRepository tenants = TestProgram.bean(TenantInfoRepository.class);
      TenantInfo local = row("0a0a0a0a-0000-4000-8000-00000000000a", SITE);
      TenantInfo remote = row("0b0b0b0b-0000-4000-8000-00000000000b", "other-site");
      TenantInfo system = tenants.findById(SYSTEM_ORG).orElseThrow();
      // Switched on first, so the later assertFalse shows that the sync turned it off.
      system.setEnabled(true);
      tenants.saveAll(List.of(local, remote, system));
      try {
         TestProgram.bean(PlatformContextExecutionManagerImpl.class).executeInPlatformContext(() ->
               TestProgram.bean(TenantService.class).syncAll(false, false));
         assertTrue(tenants.findById(local.getId()).orElseThrow().isDeleted());
         assertFalse(tenants.findById(remote.getId()).orElseThrow().isDeleted());
         // no storage tenant maps the System org
         assertFalse(tenants.findById(SYSTEM_ORG).orElseThrow().isEnabled());
      } finally {
         // Removes only the two added rows; the System row stays as the sync left it.
         tenants.deleteAllById(List.of(local.getId(), remote.getId()));
      }
   }

   /**
    * Builds an unsaved VCD-sourced row whose name is "gone-" plus the id's first four characters,
    * e.g. "0a0a0a0a-…" gives "gone-0a0a"; the row returned is the one withSiteId gives back.
    */
   private static TenantInfo row(String id, String site) {
      TenantInfo t = new TenantInfo();
      t.setId(id);
      t.setName("gone-" + id.substring(0, 4));
      t.setSourceType(Tenant.TenantSource.VCD);
      return t.withSiteId(site);
   }

   /**
    * Both users' storage users are made, then one is disabled and the other deleted on the
    * platform; after userSyncJob both read as active again.
    */
   @Test
   void userSyncEnablesAndRecreatesTheStorageUsersOfActiveVcdUsers() throws Exception {
      enableGlobex();
      // A first S3 call with each user's token makes that user's storage user, which the platform
      // calls below act on.
      for (String user : new String[] {"globex-admin", "globex-dev"}) {
         send("GET", "/api/v1/s3", TestProgram.vcdToken(user + "@globex:globex-password", ""), 200);
      }
      PlatformService platform = TestProgram.bean(PlatformService.class);
      PlatformContextExecutionManagerImpl context = TestProgram.bean(PlatformContextExecutionManagerImpl.class);
      TenantUser dev = TenantUser.fromTenantAndName(Tenant.fromId(GLOBEX), "globex-dev");
      TenantUser admin = TenantUser.fromTenantAndName(Tenant.fromId(GLOBEX), "globex-admin");
      // Platform calls run inside executeInPlatformContext, both the damage here and the checks
      // after the job.
      context.executeInPlatformContext(() -> {
         platform.disableUser(dev);
         platform.deleteUser(admin, true);
      });

      TestProgram.runJob("userSyncJob");
      context.executeInPlatformContext(() -> {
         assertTrue(platform.getUser(dev).isActive());
         assertTrue(platform.getUser(admin).isActive());
      });
   }

   /**
    * Covers sorting and paging of the tenant list from the database, RSQL filters with the API's
    * field names, and paging and filtering of the globex user list.
    */
   @Test
   void listsPageSortAndFilterWithRsql() throws Exception {
      enableGlobex();
      String provider = TestProgram.vcdToken("administrator@System:vcd-password", "/provider");
      // tenants come from the database: whole list by name, then one a page
      JsonNode all = JSON.readTree(send("GET", "/api/v1/core/tenants?order=name", provider, 200).body());
      List<String> names = names(all);
      // The names must equal their own sorted copy, so order=name gives ascending String order.
      assertEquals(names.stream().sorted().collect(Collectors.toList()), names);
      // The page's total must match the items it holds, so this unlimited request returned every
      // tenant.
      assertEquals(names.size(), all.at("/pageInfo/total").asInt());
      List<String> paged = new ArrayList<>();
      // One request per offset with limit=1; e.g. three tenants give offsets 0, 1 and 2, and the
      // three one-name pages joined must equal the full list.
      for (int offset = 0; offset < names.size(); offset++) {
         paged.addAll(names(JSON.readTree(send("GET", "/api/v1/core/tenants?order=name&limit=1&offset=" + offset,
               provider, 200).body())));
      }
      assertEquals(names, paged);
      // the local region's list is paged once, with the whole count as its total
      JsonNode regional = JSON.readTree(send("GET", "/api/v1/core/tenants?region=Default&order=name&offset=1&limit=1",
            provider, 200).body());
      // offset=1 with limit=1 keeps only the second name, while total still counts all tenants.
      assertEquals(names.subList(1, 2), names(regional));
      assertEquals(names.size(), regional.at("/pageInfo/total").asInt());
      assertEquals(List.of("globex"), names(JSON.readTree(send("GET", "/api/v1/core/tenants?filter=name==globex",
            provider, 200).body())));
      // "active" is the API's name of the stored "enabled"
      List<String> active = names(JSON.readTree(send("GET", "/api/v1/core/tenants?order=name&filter=active==true",
            provider, 200).body()));
      assertEquals(TestProgram.bean(TenantInfoRepository.class).findByDeletedFalseAndEnabledTrue().stream()
            .map(TenantInfo::getName).sorted().collect(Collectors.toList()), active);
      // A filter on a field the list does not offer answers 400 with code InvalidArgument.
      assertEquals("InvalidArgument", JSON.readTree(send("GET", "/api/v1/core/tenants?filter=secret==x", provider, 400)
            .body()).get("code").asText());

      // users come from the VCD
      String admin = TestProgram.vcdToken("globex-admin@globex:globex-password", "");
      String users = "/api/v1/core/tenants/" + GLOBEX + "/users";
      // With total 3 and order by name, offset 1 picks the second of globex-admin, globex-dev and
      // globex-user, which is globex-dev.
      JsonNode page = JSON.readTree(send("GET", users + "?order=name&limit=1&offset=1", admin, 200).body());
      assertEquals(List.of("globex-dev"), names(page));
      assertEquals(3, page.at("/pageInfo/total").asInt());
      assertEquals(List.of("globex-user"), names(JSON.readTree(send("GET", users + "?filter=name==globex-user",
            admin, 200).body())));
   }

   @Test
   void topUsersRankTheTenantsOwnUsersByTheirObjectsInTheDatabase() throws Exception {
      enableGlobex();
      // Pairs of user name and object count: globex-user writes 3 objects and globex-dev 1, each
      // into its own new bucket named with nanoTime.
      String[][] made = {{"globex-user", "3"}, {"globex-dev", "1"}};
      for (String[] m : made) {
         String token = TestProgram.vcdToken(m[0] + "@globex:globex-password", "");
         String bucket = "/api/v1/s3/rules-" + m[0] + "-" + System.nanoTime();
         send("PUT", bucket, token, 200);
         for (int i = 0; i < Integer.parseInt(m[1]); i++) {
            send("PUT", bucket + "/o" + i, token, "data", 200);
         }
      }
      TestProgram.runJob("bucketMetricsJob");
      String admin = TestProgram.vcdToken("globex-admin@globex:globex-password", "");
      JsonNode top = JSON.readTree(send("GET", "/api/v1/core/tenants/" + GLOBEX + "/top-user-usage", admin, 200).body());
      Map<String, Long> ranked = new TreeMap<>();
      // Starting at Long.MAX_VALUE lets the first entry pass; each later value must not exceed the
      // one before, so the ranking is descending.
      long previous = Long.MAX_VALUE;
      for (JsonNode entry : top.at("/data/OBJECT_COUNT")) {
         assertTrue(entry.get("value").asLong() <= previous, top.toString());
         previous = entry.get("value").asLong();
         ranked.put(entry.get("key").asText(), previous);
      }
      Map<String, Long> objects = new TreeMap<>();
      // Sums object_count of the tenant's bucket rows per owner.
      TestProgram.bean(JdbcTemplate.class).query("SELECT owner, SUM(object_count) FROM bucket_info WHERE tenant_id = ? "
            + "GROUP BY owner", r -> { objects.put(r.getString(1), r.getLong(2)); }, GLOBEX);
      // At least, not exactly, since the sums cover every bucket row these owners have for the
      // tenant.
      assertTrue(objects.get("globex-user") >= 3 && objects.get("globex-dev") >= 1, objects.toString());
      // Keeps only ranked owners, so the ranking may leave owners out, but each ranked value must
      // match that owner's database sum.
      objects.keySet().retainAll(ranked.keySet());
      assertEquals(objects, ranked);
      assertTrue(ranked.keySet().stream().allMatch(n -> n.startsWith("globex-")), ranked.toString());
      // After retainAll, this sum covers only the ranked owners, and totalObjects must equal it.
      assertEquals(objects.values().stream().mapToLong(Long::longValue).sum(), top.get("totalObjects").asLong());
   }

   /** A Cloudian user name reads back from its storage form, also one that holds "_<digits>_" of its own. */
   @Test
   void aCloudianUserNameReadsBackFromItsStorageForm() {
      // Encoding and then decoding must give back each name, one holding "_12_" and one holding a
      // space.
      assertEquals(List.of("a_12_b", "a b"), List.of("a_12_b", "a b").stream()
            .map(name -> PlatformType.CLOUDIAN.decodeUsername(PlatformType.CLOUDIAN.encodeUsername(name))).toList());
   }

   /**
    * Reads the "name" field of each element of the page's "items" array, in page order.
    */
   private static List<String> names(JsonNode page) {
      return StreamSupport.stream(page.get("items").spliterator(), false).map(t -> t.get("name").asText())
            .collect(Collectors.toList());
   }

   /**
    * A provider token lists tenants before the PATCH. The PATCH passes a null status and judges
    * the answer here: 200, or a body carrying FORBIDDEN_DUE_TO_TENANT_ENABLED, passes, with the
    * body as the failure message.
    */
   public static void enableGlobex() throws Exception {
      String provider = TestProgram.vcdToken("administrator@System:vcd-password", "/provider");
      send("GET", "/api/v1/core/tenants", provider, 200);
      HttpResponse<String> enabled = send("PATCH", "/api/v1/core/tenants/" + GLOBEX, provider,
            "{\"active\":true,\"siteId\":\"" + SITE + "\"}", null);
      assertTrue(enabled.statusCode() == 200 || enabled.body().contains("FORBIDDEN_DUE_TO_TENANT_ENABLED"),
            enabled.body());
   }

   /**
    * Forwards to TestProgram.send with no body; the five-argument form below forwards a body as
    * given.
    */
   private static HttpResponse<String> send(String method, String path, String token, Integer status) throws Exception {
      return TestProgram.send(method, path, token, null, status);
   }

   private static HttpResponse<String> send(String method, String path, String token, String body, Integer status)
         throws Exception {
      return TestProgram.send(method, path, token, body, status);
   }
}
