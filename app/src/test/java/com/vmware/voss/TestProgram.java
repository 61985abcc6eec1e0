package com.vmware.voss;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.vmware.voss.annotation.OnPlatformCondition;
import com.vmware.voss.config.OssCaches;
import com.vmware.voss.data.repository.BucketInfoRepository;
import com.vmware.voss.env.OseConf;
import com.vmware.voss.resource.admin.TenantAndUserRulesTest;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.web.context.WebServerApplicationContext;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * The program as Application.main joins it (the example config through OseConf, then Spring),
 * against the test database; started once for all the tests of a run.
 */
public final class TestProgram {
   private static final String POSTGRES = "jdbc:postgresql://127.0.0.1:5432/";
   private static final String ACME = "7e1d2c3b-4a59-4867-9c0b-5a4f3e2d1c0b";
   private static ConfigurableApplicationContext context;
   private static int instances;

   private TestProgram() {
   }

   public static synchronized ConfigurableApplicationContext context() {
      if (context == null) {
         context = start();
      }
      return context;
   }

   /**
    * Another instance of the program in this JVM: the example config, the test database (system
    * property voss.test.db, default voss_test), a free port and a scheduler name of its own, then
    * the given arguments, which win over these.
    */
   public static synchronized ConfigurableApplicationContext start(String... args) {
      List<String> all = new ArrayList<>(List.of("--oss.conf.path=../conf/voss-example.conf",
            "--spring.datasource.url=" + POSTGRES + System.getProperty("voss.test.db", "voss_test"),
            "--server.port=0",
            "--spring.quartz.properties.org.quartz.scheduler.instanceName=voss-" + (++instances)));
      all.removeIf(given -> Arrays.stream(args)
            .anyMatch(arg -> arg.startsWith(given.substring(0, given.indexOf('=') + 1))));
      all.addAll(Arrays.asList(args));
      // OnPlatformCondition keeps the platforms it found for the first context of the JVM: each
      // instance finds those its own settings enable
      ((Set<?>) ReflectionTestUtils.getField(OnPlatformCondition.class, "activePlatforms")).clear();
      ConfigurableApplicationContext started = SpringApplication.run(Application.class,
            OseConf.getInstance().toSpringArgs(all.toArray(new String[0])));
      Runtime.getRuntime().addShutdownHook(new Thread(started::close));
      return started;
   }

   /** Closes another instance; OssCaches, which static callers reach, points back at the shared one. */
   public static synchronized void stop(ConfigurableApplicationContext instance) {
      instance.close();
      if (context != null) {
         context.getBean(OssCaches.class).setApplicationContext(context);
      }
   }

   /**
    * A new, empty database beside the test database for another instance (dropped first if a
    * run left it): the setting that points the instance at it.
    */
   public static String newDatabase(String suffix) throws Exception {
      String test = System.getProperty("voss.test.db", "voss_test");
      try (Connection connection = DriverManager.getConnection(POSTGRES + test, "postgres", "");
            Statement statement = connection.createStatement()) {
         statement.execute("DROP DATABASE IF EXISTS " + test + "_" + suffix);
         statement.execute("CREATE DATABASE " + test + "_" + suffix);
      }
      return "--spring.datasource.url=" + POSTGRES + test + "_" + suffix;
   }

   /** A call with a session token of the VCD stand-in that must answer status; its body. */
   public static String send(HttpClient http, String method, String url, String token, String body, int status)
         throws Exception {
      HttpResponse<String> response = http.send(HttpRequest.newBuilder(URI.create(url))
            .header("Authorization", "Bearer " + token).header("Content-Type", "application/json")
            .method(method, body == null ? HttpRequest.BodyPublishers.noBody()
                  : HttpRequest.BodyPublishers.ofString(body))
            .build(), HttpResponse.BodyHandlers.ofString());
      assertEquals(status, response.statusCode(), method + " " + url + ": " + response.body());
      return response.body();
   }

   public static <T> T bean(Class<T> type) {
      return context().getBean(type);
   }

   public static int port() {
      return port(context());
   }

   public static int port(ConfigurableApplicationContext instance) {
      return ((WebServerApplicationContext) instance).getWebServer().getPort();
   }

   /** Fires a job of scheduler-jobs.yml through Quartz and waits until its run has ended. */
   public static void runJob(String job) throws Exception {
      runJob(context(), job);
   }

   /** The same on another instance. */
   public static void runJob(ConfigurableApplicationContext instance, String job) throws Exception {
      Scheduler scheduler = instance.getBean(Scheduler.class);
      scheduler.triggerJob(JobKey.jobKey(job));
      Thread.sleep(500);
      for (int i = 0; i < 120 && scheduler.getCurrentlyExecutingJobs().stream()
            .anyMatch(j -> job.equals(j.getJobDetail().getKey().getName())); i++) {
         Thread.sleep(500);
      }
   }

   /** A request to the program with a bearer token; a body starting with "{" is JSON, "<" XML, else text. */
   public static HttpResponse<String> send(String method, String path, String token, String body, Integer status)
         throws Exception {
      return send(port(), method, path, token, body, status);
   }

   /** The same request to the instance on the given port. */
   public static HttpResponse<String> send(int port, String method, String path, String token, String body,
         Integer status) throws Exception {
      HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path))
            .header("Authorization", "Bearer " + token)
            .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
      if (body != null) {
         request.header("Content-Type", body.startsWith("{") ? "application/json" : body.startsWith("<") ? "application/xml" : "text/plain");
      }
      HttpResponse<String> response = HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
      if (status != null) {
         assertEquals(status.intValue(), response.statusCode(), method + " " + path + ": " + response.body());
      }
      return response;
   }

   /** The provider enables these tenants on the instance on the given port; one enabled before stays so. */
   public static void enable(int port, String provider, String... tenants) throws Exception {
      send(port, "GET", "/api/v1/core/tenants", provider, null, 200);
      for (String tenant : tenants) {
         HttpResponse<String> enabled = send(port, "PATCH", "/api/v1/core/tenants/" + tenant, provider,
               "{\"active\":true,\"siteId\":\"" + TenantAndUserRulesTest.SITE + "\"}", null);
         assertTrue(enabled.statusCode() == 200 || enabled.body().contains("FORBIDDEN_DUE_TO_TENANT_ENABLED"),
               enabled.body());
      }
   }

   /**
    * acme-user, acme-admin (acme's two key holders) and globex-user each make a bucket on the instance, whose
    * row on the platform (CLOUDIAN, ECS, OSIS$OSIS1, ...) is then removed, and the provider's global bucket
    * sync runs at once: each tenant's sync status. Each bucket goes into the list as {tenant, user, bucket, token}.
    */
   public static Map<String, String> syncBucketsOfTwoTenants(ConfigurableApplicationContext instance, String platform,
         List<String[]> buckets) throws Exception {
      int port = port(instance);
      String provider = vcdToken("administrator@System:vcd-password", "/provider");
      enable(port, provider, ACME, TenantAndUserRulesTest.GLOBEX);
      BucketInfoRepository rows = instance.getBean(BucketInfoRepository.class);
      for (String user : List.of("acme-user@acme:acme-password", "acme-admin@acme:acme-password",
            "globex-user@globex:globex-password")) {
         String[] bucket = {user.startsWith("acme") ? ACME : TenantAndUserRulesTest.GLOBEX,
               user.substring(0, user.indexOf('@')), "sync-" + UUID.randomUUID(), vcdToken(user, "")};
         send(port, "PUT", "/api/v1/s3/" + bucket[2], bucket[3], null, 200);
         rows.findByPath(platform + "/" + bucket[2]).ifPresent(rows::delete);
         buckets.add(bucket);
      }
      // sync-now schedules the job (its first run a minute on); it is fired at once
      send(port, "PATCH", "/api/v1/core/global-bucket-sync-now", provider, null, 200);
      runJob(instance, "syncGlobalBucketJob");
      Map<String, String> statuses = new HashMap<>();
      new ObjectMapper().readTree(send(port, "GET", "/api/v1/core/global-bucket-sync-result", provider, null, 200)
            .body()).get("items").forEach(sync -> statuses.put(sync.get("entityId").asText(), sync.get("syncStatus").asText()));
      return statuses;
   }

   /** A session token of the VCD stand-in: credentials user@org:password, session "" or "/provider". */
   public static String vcdToken(String credentials, String session) throws Exception {
      String vcd = context().getEnvironment().getProperty("oss.vcd-endpoint.url");
      HttpResponse<String> response = HttpClient.newHttpClient().send(
            HttpRequest.newBuilder(URI.create(vcd + "/cloudapi/1.0.0/sessions" + session))
                  .header("Authorization", "Basic " + Base64.getEncoder().encodeToString(
                        credentials.getBytes(StandardCharsets.UTF_8)))
                  .header("Accept", "application/json;version=37.2")
                  .POST(HttpRequest.BodyPublishers.noBody()).build(), HttpResponse.BodyHandlers.ofString());
      if (response.statusCode() != 200) {
         throw new IllegalStateException("VCD sign-in failed: " + response.body());
      }
      return response.headers().firstValue("X-VMWARE-VCLOUD-ACCESS-TOKEN").orElseThrow();
   }
}
