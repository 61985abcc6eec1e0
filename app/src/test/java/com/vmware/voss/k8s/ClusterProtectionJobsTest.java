/*
 * A provider activates acme on a site. An acme admin then posts a protection request whose Base64
 * kubeconfig points at the Kubernetes API at KUBE, and the returned task is polled until it is
 * COMPLETED or FAILED. The test then reads the Velero resources straight from the cluster to check
 * what the program wrote, makes backups through the program and on the cluster, and changes a
 * backup's ttl. Finally it removes protection and waits until the velero namespace is gone.
 */
package com.vmware.voss.k8s;

import static com.vmware.voss.TestProgram.send;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.vmware.voss.TestProgram;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.UUID;

import org.junit.jupiter.api.Test;

/**
 * A tenant admin protects an external cluster (the KubeApi stand-in, or the cluster that system
 * property voss.test.kube names) through the program, backs it up and unprotects it.
 */
class ClusterProtectionJobsTest {

   private static final HttpClient HTTP = HttpClient.newHttpClient();
   private static final ObjectMapper JSON = new ObjectMapper();
   private static final String ACME = "7e1d2c3b-4a59-4867-9c0b-5a4f3e2d1c0b";
   private static final String SITE = "4d2b6c1e-8f3a-4b7c-9e0d-1a2b3c4d5e6f";
   /**
    * Without the voss.test.kube system property, the local address is used.
    */
   private static final String KUBE = System.getProperty("voss.test.kube", "http://127.0.0.1:9107");
   /**
    * The path prefix for velero.io v1 resources in the velero namespace.
    */
   private static final String VELERO = "/apis/velero.io/v1/namespaces/velero/";

   @Test
   void aProtectedClusterHoldsItsBackupLocationScheduleAndBackups() throws Exception {
      String provider = TestProgram.vcdToken("administrator@System:vcd-password", "/provider");
      send("GET", "/api/v1/core/tenants", provider, null, 200);
      send("PATCH", "/api/v1/core/tenants/" + ACME, provider, "{\"active\":true,\"siteId\":\"" + SITE + "\"}", null);
      String admin = TestProgram.vcdToken("acme-admin@acme:acme-password", "");
      // The kubeconfig has a single cluster, context and user. Its token is the same one that
      // kube() sends.
      String kubeconfig = "apiVersion: v1\nkind: Config\nclusters:\n- name: c\n  cluster:\n    server: " + KUBE
            + "\ncontexts:\n- name: c\n  context:\n    cluster: c\n    user: u\ncurrent-context: c\n"
            + "users:\n- name: u\n  user:\n    token: kube-token\n";
      // The random name is used both for the cluster and for its backup bucket.
      String bucket = "k8s-jobs-" + UUID.randomUUID();
      JsonNode task = JSON.readTree(send("POST", "/api/v1/k8s/clusters/protection", admin, "{\"name\":\"" + bucket
            + "\",\"kubeConfig\":\"" + Base64.getEncoder().encodeToString(kubeconfig.getBytes(StandardCharsets.UTF_8))
            + "\",\"clusterProtection\":{\"backupStorageLocation\":{\"bucket\":\"" + bucket + "\"},\"schedule\":"
            + "{\"metadata\":{},\"spec\":{\"schedule\":\"1d2:30\"}}}}", 202).body());
      // The cluster's path is built from the resourceKey of the task.
      String cluster = "/api/v1/k8s/clusters/" + task.path("resourceKey").asText();
      // The loop waits at most 60 × 500 ms = 30 s, each time taking the first task that the
      // resourceKey filter returns.
      for (int i = 0; i < 60 && !task.path("status").asText().matches("COMPLETED|FAILED"); i++) {
         Thread.sleep(500);
         task = JSON.readTree(send("GET", "/api/v1/core/tasks?filter=resourceKey==" + task.path("resourceKey").asText(),
               admin, null, 200).body()).path("items").path(0);
      }
      assertEquals("COMPLETED", task.path("status").asText(), task.toString());

      JsonNode location = kube("GET", VELERO + "backupstoragelocations/bsl-aws");
      assertEquals(bucket, location.path("spec").path("objectStorage").path("bucket").asText());
      // The schedule is named default-schedule- followed by the tenant id.
      JsonNode schedule = kube("GET", VELERO + "schedules/default-schedule-" + ACME).path("spec");
      assertEquals("30 2 */1 * *", schedule.path("schedule").asText());
      // a schedule without a ttl keeps its backups 30 days
      assertEquals("720h0m0s", schedule.path("template").path("ttl").asText(), schedule.toString());
      // A ttl of 2 days is stored as 48 hours.
      send("POST", cluster + "/backups", admin, "{\"metadata\":{\"name\":\"b1\"},\"spec\":{\"ttl\":\"2d0m0s\"}}", 200);
      assertEquals("48h0m0s", kube("GET", VELERO + "backups/b1").path("spec").path("ttl").asText());
      // a backup made on the cluster itself, whose pre hook runs a command with a timeout, is read, and
      // keeps its hook when its ttl changes
      kube("POST", VELERO + "backups", "{\"apiVersion\":\"velero.io/v1\",\"kind\":\"Backup\",\"metadata\":"
            + "{\"name\":\"b2\",\"namespace\":\"velero\"},\"spec\":{\"hooks\":{\"resources\":[{\"name\":\"h\",\"pre\":"
            + "[{\"exec\":{\"command\":[\"sync\"],\"timeout\":\"30s\"}}]}]}},\"status\":{\"startTimestamp\":\"2026-01-01T00:00:00Z\"}}");
      // The backup made directly on the cluster shows up in the program's list.
      assertTrue(send("GET", cluster + "/backups", admin, null, 200).body().contains("\"b2\""));
      send("PUT", cluster + "/backups/b2", admin, "{\"spec\":{\"ttl\":\"1h0m0s\"}}", 200);
      JsonNode hook = kube("GET", VELERO + "backups/b2").path("spec").path("hooks").path("resources").path(0);
      // The timeout of the pre hook is still 30s after the ttl update.
      assertEquals("30s", hook.path("pre").path(0).path("exec").path("timeout").asText(), hook.toString());
      assertEquals("PROTECTING", JSON.readTree(send("GET", cluster, admin, null, 200).body())
            .path("protectionStatus").asText());

      // Removal runs in the background. The loop waits at most 30 s for the velero namespace to
      // answer with a Status code of 404.
      send("DELETE", cluster + "/protection", admin, null, 202);
      for (int i = 0; i < 60 && kube("GET", "/api/v1/namespaces/velero").path("code").asInt() != 404; i++) {
         Thread.sleep(500);
      }
      assertEquals(404, kube("GET", VELERO + "backupstoragelocations/bsl-aws").path("code").asInt());
   }

   /**
    * Sends the request with no body.
    */
   private static JsonNode kube(String method, String path) throws Exception {
      return kube(method, path, null);
   }

   /** A call to the Kubernetes stand-in, with a JSON body when one is given. */
   private static JsonNode kube(String method, String path, String body) throws Exception {
      // The bearer token matches the one in the kubeconfig. Every response is parsed as JSON,
      // including error Status bodies whose code field the test reads.
      HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(KUBE + path)).header("Authorization", "Bearer kube-token");
      if (body != null) {
         request.header("Content-Type", "application/json");
      }
      return JSON.readTree(HTTP.send(request.method(method, body == null ? HttpRequest.BodyPublishers.noBody()
            : HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString()).body());
   }
}
