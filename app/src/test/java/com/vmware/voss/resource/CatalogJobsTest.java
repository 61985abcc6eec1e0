/*
 * Drives the running program over plain HTTP as acme's admin, once the provider has enabled acme.
 * It covers catalogs and OVA items, publishing and sharing, and vApp restore and capture through
 * the Cloud Director endpoint the program is configured with. Long steps return a task that await
 * polls until its status matches. Two tests call VcspDescriptorFactory and OvfVMCounter directly
 * on objects built in memory. send makes every request to the program, and ova builds the small
 * OVA used throughout.
 */
package com.vmware.voss.resource;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.vmware.voss.TestProgram;
import com.vmware.voss.model.CatalogItem;
import com.vmware.voss.model.s3.ObjectBriefEx;
import com.vmware.voss.service.OvfVMCounter;
import com.vmware.voss.service.VcspDescriptorFactory;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.junit.jupiter.api.Test;
import org.quartz.JobKey;
import org.quartz.Scheduler;

/**
 * A tenant admin's catalog through the running program (an OVA item is kept unpacked in a folder,
 * a catalog published, shared and unpublished),
 * a vApp restored into the director and captured back, the rules of the subscription descriptors
 * of a published catalog and of the VM names read from an OVA.
 */
class CatalogJobsTest {

   private static final HttpClient HTTP = HttpClient.newHttpClient();
   private static final ObjectMapper JSON = new ObjectMapper();
   private static final String ACME = "7e1d2c3b-4a59-4867-9c0b-5a4f3e2d1c0b";
   /**
    * The tenant and site ids that the provider PATCHes to enable acme.
    */
   private static final String SITE = "4d2b6c1e-8f3a-4b7c-9e0d-1a2b3c4d5e6f";

   @Test
   void anOvaItemIsKeptUnpackedInAFolderOfTheCatalog() throws Exception {
      String admin = acmeAdmin();
      String catalog = "/api/v1/core/catalogs/jobs-" + UUID.randomUUID();
      // The random catalog name keeps runs apart, and creation answers 201.
      send("PUT", catalog, admin, null, 201);
      // The OVA goes in as octet-stream, since its first byte is not an opening brace.
      send("PUT", catalog + "/items/web.ova", admin, ova(), 201);

      // The OVA is found again as the folder web holding web.ovf, and that file's answer carries a
      // from-ova marker set to true.
      assertTrue(send("GET", catalog + "/items/web/web.ovf", admin, null, 200).body().contains("\"from-ova\":\"true\""));
      // The unpacked OVA counts as one vApp template.
      assertTrue(send("GET", catalog + "?summary", admin, null, 200).body().contains("\"vappTemplateCount\":1"));
      // an item in a folder that has no folder object of its own is added and deleted
      send("PUT", catalog + "/items/app/app.ovf", admin, "ovf".getBytes(StandardCharsets.UTF_8), 201);
      send("DELETE", catalog + "/items/app/app.ovf", admin, null, 204);

      // The items are deleted before the catalog itself.
      send("DELETE", catalog + "/items", admin, null, 204);
      send("DELETE", catalog, admin, null, 204);
   }

   @Test
   void aVAppRestoredIntoTheDirectorIsCapturedBackIntoTheBucket() throws Exception {
      String admin = acmeAdmin();
      String name = "vapp-" + UUID.randomUUID();
      // This upload answers 200, not the 201 of catalog items.
      send("PUT", "/api/v1/core/vapps/" + name + ".ova", admin, ova(), 200);
      // Extracts the bucket name as the path segment between CLOUDIAN/ and this vApp's file name.
      // With no match, replaceAll returns the body unchanged.
      String bucket = send("GET", "/api/v1/core/vapps", admin, null, 200).body().replaceAll(
            "(?s).*\"CLOUDIAN/([^/\"]+)/" + name + "\\.ova\".*", "$1");
      // Names a vDC, the vApp as the OVA's file name, and one VM web with one CPU. The same body
      // is reused for the overwrite restore.
      byte[] restoreRequest = ("{\"vdcId\":\"5b4a3c2d-0005-4000-8000-000000000001\",\"vcdVAppName\":\"" + name
            + ".ova\",\"vmsInfo\":[{\"vmName\":\"web\",\"computerName\":\"web\",\"numberOfCpu\":1}]}").getBytes(StandardCharsets.UTF_8);
      // The answer is 202 with a task id, which is polled until COMPLETED or FAILED.
      String restore = JSON.readTree(send("POST", "/api/v1/core/vapps/" + bucket + "/" + name + ".ova?restore", admin,
            restoreRequest, 202).body()).path("id").asText();
      assertEquals("COMPLETED", await(admin, "/api/v1/core/tasks/" + restore, "COMPLETED|FAILED"));
      // The director's query API is called directly with the same bearer token. The vApp id is the
      // text after the last colon of the record's id.
      String vcd = TestProgram.context().getEnvironment().getProperty("oss.vcd-endpoint.url");
      String vApp = JSON.readTree(HTTP.send(HttpRequest.newBuilder(URI.create(vcd + "/api/query?type=vApp&format=idrecords"
            + "&filter=name==" + name + ".ova")).header("Authorization", "Bearer " + admin)
            .header("Accept", "application/*+json;version=37.2").build(), HttpResponse.BodyHandlers.ofString()).body())
            .path("record").path(0).path("id").asText().replaceAll(".*:", "");

      // Capture names the vApp by that id and the new object by the OVA name with a -c suffix.
      send("POST", "/api/v1/core/vapps", admin, ("{\"vAppId\":\"" + vApp + "\",\"storageVAppName\":\"" + name
            + "-c.ova\"}").getBytes(StandardCharsets.UTF_8), 202);
      // The capture task is found by the vApp id and may stop at HANGING. taskCheckJob is then
      // triggered at once through Quartz, and the result is awaited by the new object's key.
      assertTrue(await(admin, "/api/v1/core/tasks?filter=resourceKey==" + vApp, "HANGING|COMPLETED|FAILED")
            .matches("HANGING|COMPLETED"));
      TestProgram.bean(Scheduler.class).triggerJob(JobKey.jobKey("taskCheckJob"));
      assertEquals("COMPLETED", await(admin, "/api/v1/core/tasks?filter=resourceKey==" + name + "-c.ova", "COMPLETED|FAILED"));
      assertTrue(send("GET", "/api/v1/core/vapps", admin, null, 200).body().contains(bucket + "/" + name + "-c.ova"));
      // restoring over the vApp of the OVA's name first deletes it in the director, under a task of the tenant's
      String overwrite = JSON.readTree(send("POST", "/api/v1/core/vapps/" + bucket + "/" + name + ".ova?restore&overwrite=true",
            admin, restoreRequest, 202).body()).path("id").asText();
      // Looked up by task id, where HANGING also counts as done.
      assertTrue(await(admin, "/api/v1/core/tasks?filter=id==" + overwrite, "HANGING|COMPLETED|FAILED")
            .matches("HANGING|COMPLETED"));
      // the vApp bucket goes too: a later run on a new database would meet it on the platform unknown
      send("DELETE", "/api/v1/s3/" + bucket + "/" + name + ".ova", admin, null, 204);
      // Both objects are deleted before the bucket, each answered with 204.
      send("DELETE", "/api/v1/s3/" + bucket + "/" + name + "-c.ova", admin, null, 204);
      send("DELETE", "/api/v1/s3/" + bucket, admin, null, 204);
   }

   /** A published catalog's descriptor is read with the subscription's token; shared, then unpublished, its ACL follows. */
   @Test
   void aPublishedCatalogIsSharedAndUnpublished() throws Exception {
      String admin = acmeAdmin();
      String name = "pub-" + UUID.randomUUID();
      String catalog = "/api/v1/core/catalogs/" + name;
      send("PUT", catalog, admin, null, 201);
      send("PUT", catalog + "/items/disk.iso", admin, "iso".getBytes(StandardCharsets.UTF_8), 201);
      // Publishing answers with a subscription URL and a token. The library request sends them as
      // basic auth, with user vcsp and that token as the password.
      JsonNode published = JSON.readTree(send("PUT", catalog + "?publish", admin, null, 201).body());
      HttpRequest lib = HttpRequest.newBuilder(URI.create(published.path("subscriptionUrl").asText())).header("Authorization",
            "Basic " + Base64.getEncoder().encodeToString(("vcsp:" + published.path("token").asText()).getBytes(StandardCharsets.UTF_8))).build();
      // The descriptor is pretty-printed JSON, which is why the match has spaces around the colon.
      assertTrue(HTTP.send(lib, HttpResponse.BodyHandlers.ofString()).body().contains("\"name\" : \"" + name + "\""));

      // PUBLIC sharing shows as an AllUsers grant in the ACL of the bucket named after the
      // catalog.
      send("PUT", catalog + "?share", admin, "{\"sharingStatus\":\"PUBLIC\"}".getBytes(StandardCharsets.UTF_8), 200);
      assertTrue(send("GET", "/api/v1/s3/" + name + "?acl", admin, null, 200).body().contains("AllUsers</URI>"));
      // Unpublishing removes that grant, and the same subscription request then answers 403.
      send("DELETE", catalog + "?publish", admin, null, 200);
      assertFalse(send("GET", "/api/v1/s3/" + name + "?acl", admin, null, 200).body().contains("AllUsers</URI>"));
      assertEquals(403, HTTP.send(lib, HttpResponse.BodyHandlers.ofString()).statusCode());

      send("DELETE", catalog + "/items", admin, null, 204);
      send("DELETE", catalog, admin, null, 204);
   }

   /** A token of acme's admin, once the provider has enabled acme. */
   private static String acmeAdmin() throws Exception {
      String provider = TestProgram.vcdToken("administrator@System:vcd-password", "/provider");
      send("GET", "/api/v1/core/tenants", provider, null, 200);
      // No status is asserted on the PATCH. Once acme is already enabled, the answer carries
      // FORBIDDEN_DUE_TO_TENANT_ENABLED instead of 200, and both cases are accepted.
      HttpResponse<String> enabled = send("PATCH", "/api/v1/core/tenants/" + ACME, provider,
            ("{\"active\":true,\"siteId\":\"" + SITE + "\"}").getBytes(StandardCharsets.UTF_8), null);
      assertTrue(enabled.statusCode() == 200 || enabled.body().contains("FORBIDDEN_DUE_TO_TENANT_ENABLED"),
            enabled.body());
      return TestProgram.vcdToken("acme-admin@acme:acme-password", "");
   }

   /** The status of the task at the path (one task, or the first of a list) once it matches. */
   private static String await(String token, String path, String statuses) throws Exception {
      // Polls at most 120 times, 500 ms apart, so about one minute, and sleeps before the first
      // read because task starts null. If no status matches, the last one is returned and the
      // caller's assertion fails.
      JsonNode task = null;
      for (int i = 0; i < 120 && (task == null || !task.path("status").asText().matches(statuses)); i++) {
         Thread.sleep(500);
         task = JSON.readTree(send("GET", path, token, null, 200).body());
         // A list answer is reduced to its first item.
         task = task.has("items") ? task.path("items").path(0) : task;
      }
      return task.path("status").asText();
   }

   @Test
   void anOvfItemListsItsOwnDisksOnly() {
      // An ISO at the root, an OVF with its disk under app, a disk under other with no descriptor,
      // and a loose disk at the root. Only disk.iso and the app folder are expected to become
      // items.
      List<ObjectBriefEx> objects = List.of(object("disk.iso", "e1"), object("app/app.ovf", "e2"),
            object("app/app-disk1.vmdk", "e3"), object("other/other-disk1.vmdk", "e4"), object("root-disk1.vmdk", "e5"));

      // The map gives disk.iso the version 3.
      List<CatalogItem> items = VcspDescriptorFactory.INSTANCE.getItemDescriptor(objects, Map.of("disk.iso", "3"));

      assertEquals(2, items.size());
      // Names drop folder and extension, so disk.iso becomes disk and app/app.ovf becomes app. The
      // OVF item's href is its name plus .json, and its files are only those under app/,
      // descriptor first.
      assertEquals("disk", items.get(0).getName());
      assertEquals("vcsp.iso", items.get(0).getType());
      assertEquals("3", items.get(0).getVersion());
      CatalogItem app = items.get(1);
      assertEquals("app", app.getName());
      assertEquals("vcsp.ovf", app.getType());
      assertEquals("app.json", app.getSelfHref());
      assertArrayEquals(new String[] { "app.ovf", "app-disk1.vmdk" },
            app.getFiles().stream().map(CatalogItem.CatalogFile::getName).toArray());
   }

   @Test
   void theVmsOfAnOvaAreNamedFromItsDescriptorAndTheOvaCanBeReadAgain() throws Exception {
      byte[] ova = ova();
      BufferedInputStream in = new BufferedInputStream(new ByteArrayInputStream(ova));
      // The limit ova.length + 1 lies past the end of the stream, and the VM name keeps its
      // quotes. The second assert shows that the bytes read by getVmNames are still there to be
      // read again.
      assertArrayEquals(new String[] { "\"web\"" }, OvfVMCounter.getVmNames(in, ova.length + 1));
      assertArrayEquals(ova, in.readAllBytes());
   }

   /**
    * Every object has size 1; only the key and etag differ.
    */
   private static ObjectBriefEx object(String key, String etag) {
      ObjectBriefEx object = new ObjectBriefEx();
      object.setKey(key);
      object.setEtag(etag);
      object.setSize(1);
      return object;
   }

   /** An OVA: a tar holding an OVF descriptor of one VM and its disk. */
   private static byte[] ova() throws Exception {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      try (TarArchiveOutputStream tar = new TarArchiveOutputStream(bytes)) {
         // The descriptor refers to web-disk1.vmdk and declares one VirtualSystem named web, the
         // name the VM count test expects.
         byte[] ovf = ("<ovf:Envelope xmlns:ovf=\"http://schemas.dmtf.org/ovf/envelope/1\">"
               + "<ovf:References><ovf:File ovf:href=\"web-disk1.vmdk\" ovf:id=\"file1\"/></ovf:References>"
               + "<ovf:VirtualSystem ovf:id=\"web\"><ovf:Name>web</ovf:Name></ovf:VirtualSystem></ovf:Envelope>")
               .getBytes(StandardCharsets.UTF_8);
         // the descriptor first, as an OVA holds it
         for (Map.Entry<String, byte[]> file : List.of(Map.entry("web.ovf", ovf), Map.entry("web-disk1.vmdk", new byte[2048]))) {
            TarArchiveEntry entry = new TarArchiveEntry(file.getKey());
            // The size is set before putArchiveEntry, because the tar header written there carries
            // it.
            entry.setSize(file.getValue().length);
            tar.putArchiveEntry(entry);
            tar.write(file.getValue());
            tar.closeArchiveEntry();
         }
      }
      return bytes.toByteArray();
   }

   /**
    * A null status skips the check, as acmeAdmin needs. Otherwise a mismatch fails with the
    * method, path and body.
    */
   private static HttpResponse<String> send(String method, String path, String token, byte[] body, Integer status)
         throws Exception {
      HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + TestProgram.port() + path))
            .header("Authorization", "Bearer " + token)
            .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofByteArray(body));
      if (body != null) {
         // The content type comes from the first byte: an opening brace means JSON, anything else
         // octet-stream. An empty array would throw here.
         request.header("Content-Type", body[0] == '{' ? "application/json" : "application/octet-stream");
      }
      HttpResponse<String> response = HTTP.send(request.build(), HttpResponse.BodyHandlers.ofString());
      if (status != null) {
         assertEquals(status.intValue(), response.statusCode(), method + " " + path + ": " + response.body());
      }
      return response;
   }
}
