/*
 * Drives the Quartz jobs of the shared running program and checks their effects in the database,
 * on the platform and at the telemetry collector. Jobs started with Scheduler.triggerJob run in
 * the background, so those tests poll in 500 ms steps up to a fixed limit. The other tests go
 * through TestProgram.runJob. Rows belonging to the shared globex tenant are changed inside try
 * blocks and restored in finally, so a failure does not change what later tests see. The last test
 * checks the sync interval limits without running any job.
 */
package com.vmware.voss.job;

import static com.vmware.voss.TestProgram.send;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.vmware.voss.TestProgram;
import com.vmware.voss.config.impl.PlatformContextExecutionManagerImpl;
import com.vmware.voss.data.model.TaskInfo;
import com.vmware.voss.data.model.TenantInfo;
import com.vmware.voss.data.repository.TaskInfoRepository;
import com.vmware.voss.data.repository.TenantInfoRepository;
import com.vmware.voss.error.BadRequestException;
import com.vmware.voss.model.Task;
import com.vmware.voss.model.Tenant;
import com.vmware.voss.quartz.model.JobIntervalUnit;
import com.vmware.voss.quartz.model.JobSyncConfig;
import com.vmware.voss.quartz.model.JobSyncName;
import com.vmware.voss.quartz.property.SchedulersProperty;
import com.vmware.voss.quartz.service.JobSyncService;
import com.vmware.voss.quartz.service.impl.JobSyncServiceImplFactory;
import com.vmware.voss.quartz.util.JobSyncUtil;
import com.vmware.voss.resource.admin.TenantAndUserRulesTest;
import com.vmware.voss.service.PlatformService;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Date;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.stream.StreamSupport;

import org.junit.jupiter.api.Test;
import org.quartz.JobDetail;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * The Quartz jobs of scheduler-jobs.yml in the running program, and the interval rules of the
 * job-sync configuration.
 */
class ScheduledJobsTest {

   /**
    * The id of the org whose row the tenant sync job must name System.
    */
   private static final String SYSTEM_ORG = "a93c9db9-7471-3192-8d09-a8f7eeda85f9";
   private static final String ACME = "7e1d2c3b-4a59-4867-9c0b-5a4f3e2d1c0b";
   private static final String SITE = "4d2b6c1e-8f3a-4b7c-9e0d-1a2b3c4d5e6f";
   private static final String GLOBEX = TenantAndUserRulesTest.GLOBEX;

   @Test
   void theTenantSyncJobPutsTheStandInOrgsIntoTenantInfo() throws Exception {
      Scheduler scheduler = TestProgram.bean(Scheduler.class);
      // Each job in the filtered job list must have at least one trigger, and the job name is used
      // as the failure message.
      for (JobDetail job : TestProgram.bean(SchedulersProperty.class).getFilterJobs()) {
         assertFalse(scheduler.getTriggersOfJob(job.getKey()).isEmpty(), job.getKey().getName());
      }

      TenantInfoRepository tenants = TestProgram.bean(TenantInfoRepository.class);
      // The System row is deleted first, so its return proves that the job ran.
      tenants.findById(SYSTEM_ORG).ifPresent(tenants::delete);
      // triggerJob returns at once. The loop below waits at most 120 × 500 ms = 60 s, while the
      // row is still missing or a tenantSyncJob is still executing.
      scheduler.triggerJob(JobKey.jobKey("tenantSyncJob"));
      // Waits for the whole run: after the orgs it syncs the users and usage of the tenants.
      for (int i = 0; i < 120 && (!tenants.findById(SYSTEM_ORG).isPresent() || scheduler.getCurrentlyExecutingJobs()
            .stream().anyMatch(j -> "tenantSyncJob".equals(j.getJobDetail().getKey().getName()))); i++) {
         Thread.sleep(500);
      }
      assertEquals("System", tenants.findById(SYSTEM_ORG).orElseThrow().getName());
      assertTrue(tenants.findById(ACME).isPresent());

      // Only the first whole run restores a deleted row of a disabled tenant; later runs leave it.
      TenantInfo globex = tenants.findById(GLOBEX).orElseThrow();
      // The current enabled flag is kept so that the finally block can put it back.
      boolean enabled = globex.isEnabled();
      globex.setEnabled(false);
      globex.setDeleted(true);
      tenants.save(globex);
      try {
         TestProgram.runJob("tenantSyncJob");
         // After the first whole run above, a disabled tenant's deleted row stays deleted.
         assertTrue(tenants.findById(GLOBEX).orElseThrow().isDeleted());
      } finally {
         // The row is read again because the job may have saved it. The original enabled flag is
         // restored and deleted is cleared.
         globex = tenants.findById(GLOBEX).orElseThrow();
         globex.setEnabled(enabled);
         globex.setDeleted(false);
         tenants.save(globex);
      }
   }

   @Test
   void theTenantPurgeJobEmptiesThePurgeRequestedTenantsUsersBucketsAndObjects() throws Exception {
      TenantAndUserRulesTest.enableGlobex();
      // The nano time makes the bucket name unique for each run.
      String bucket = "/purge-" + System.nanoTime();
      String user = TestProgram.vcdToken("globex-user@globex:globex-password", "");
      send("PUT", "/api/v1/s3" + bucket, user, null, 200);
      send("PUT", "/api/v1/s3" + bucket + "/o", user, "data", 200);
      String provider = TestProgram.vcdToken("administrator@System:vcd-password", "/provider");
      // The tenant is made inactive before its purge is requested.
      send("PATCH", "/api/v1/core/tenants/" + GLOBEX, provider, "{\"active\":false,\"siteId\":\"" + SITE + "\"}", 200);
      send("POST", "/api/v1/core/tenants/" + GLOBEX + "/purge-request", provider, null, 200);
      try {
         TestProgram.runJob("tenantPurgeJob");
         assertEquals(Tenant.PurgeState.FINISHED,
               TestProgram.bean(TenantInfoRepository.class).findById(GLOBEX).orElseThrow().getPurgeState());
         // Each table must hold zero rows for globex. The table name comes from the fixed list,
         // and the tenant id is a bound parameter.
         JdbcTemplate db = TestProgram.bean(JdbcTemplate.class);
         for (String table : new String[] {"bucket_info", "object_info", "platform_user_mapping"}) {
            assertEquals(0L, db.queryForObject("SELECT COUNT(*) FROM " + table + " WHERE tenant_id = ?", Long.class, GLOBEX));
         }
         // PlatformService.listUsers is called inside executeInPlatformContext.
         TestProgram.bean(PlatformContextExecutionManagerImpl.class).executeInPlatformContext(() ->
               assertTrue(TestProgram.bean(PlatformService.class).listUsers(Tenant.fromId(GLOBEX), false).isEmpty()));
      } finally {
         // Globex is enabled again even when an assertion above fails.
         TenantAndUserRulesTest.enableGlobex();
         // the platform's users are gone, the bucket stays on S3Mock
         String s3 = TestProgram.context().getEnvironment().getProperty("oss.client.cloudian.s3.endpoint");
         // The object is deleted before the bucket, because S3 deletes only empty buckets. The
         // requests carry no credentials and their responses are discarded.
         for (String path : new String[] {bucket + "/o", bucket}) {
            HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(s3 + path)).DELETE().build(),
                  HttpResponse.BodyHandlers.discarding());
         }
      }
   }

   @Test
   void theTelemetryJobSendsTheSiteRecordToTheCollectorOnceTheVcdAcceptsCeip() throws Exception {
      // A GET on the collector returns every record it has received, as a JSON array.
      URI collector = URI.create(TestProgram.context().getEnvironment().getProperty("oss.sc.endpoint") + "/");
      // The count before the trigger lets the check below look only at records sent afterwards.
      int before = received(collector).size();
      TestProgram.bean(Scheduler.class).triggerJob(JobKey.jobKey("telemetryJob"));
      JsonNode records = received(collector);
      // The loop polls for at most 60 × 500 ms = 30 s, until the collector's record count changes.
      for (int i = 0; i < 60 && records.size() == before; i++) {
         Thread.sleep(500);
         records = received(collector);
      }
      // A new record must have an ose_info table and this site's vcd_site_id, and the whole array
      // is used as the failure message.
      assertTrue(StreamSupport.stream(records.spliterator(), false).skip(before)
            .anyMatch(r -> "ose_info".equals(r.at("/body/@table").asText())
                  && SITE.equals(r.at("/body/vcd_site_id").asText())), records.toString());
   }

   private static JsonNode received(URI collector) throws Exception {
      return new ObjectMapper().readTree(HttpClient.newHttpClient().send(HttpRequest.newBuilder(collector).build(),
            HttpResponse.BodyHandlers.ofString()).body());
   }

   /** A task waiting on a vCD task fails at the next check once that vCD task ends in error. */
   @Test
   void theTaskCheckFailsATaskWhoseVcdTaskEndedInError() throws Exception {
      String vcd = TestProgram.context().getEnvironment().getProperty("oss.vcd-endpoint.url");
      // A vCD task in error status is created for acme. The regex, with (?s) so .* spans line
      // breaks, replaces the whole body with the id that follows urn:vcloud:task:. If there is no
      // match, the body is left unchanged.
      String vcdTask = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(vcd + "/api/tasksList/" + ACME))
            .header("Authorization", "Bearer " + TestProgram.vcdToken("acme-admin@acme:acme-password", ""))
            .POST(HttpRequest.BodyPublishers.ofString("<Task status=\"error\" name=\"capture\"/>")).build(),
            HttpResponse.BodyHandlers.ofString()).body().replaceAll("(?s).*urn:vcloud:task:([^\"]+).*", "$1");
      // A HANGING task linked to the errored vCD task through vcdAssociationId ends FAILED.
      assertEquals(Task.TaskStatus.FAILED, afterTaskCheck(Task.TaskStatus.HANGING, task -> task.setVcdAssociationId(vcdTask)));
   }

   /** A running task whose own vCD task cannot be fetched stays, failed, after the next check. */
   @Test
   void theTaskCheckFailsARunningTaskWhoseVcdTaskCannotBeFetched() throws Exception {
      // The random vcdId names no vCD task, so fetching it fails and the RUNNING task becomes
      // FAILED.
      assertEquals(Task.TaskStatus.FAILED,
            afterTaskCheck(Task.TaskStatus.RUNNING, task -> task.setVcdId(UUID.randomUUID().toString())));
   }

   /** The status, after the next task check, of acme's capture task saved in status and joined to vCD by vcd. */
   private static Task.TaskStatus afterTaskCheck(Task.TaskStatus status, Consumer<TaskInfo> vcd) throws Exception {
      // The task is a capture_vapp of acme with a start date. The consumer adds the vCD link
      // before the task is saved, the check job runs, and the stored status is read back.
      TaskInfo task = new TaskInfo();
      task.setId(UUID.randomUUID().toString());
      task.setStatus(status);
      task.setResourceType("capture_vapp");
      task.setTenantId(ACME);
      task.setStartDate(new Date());
      vcd.accept(task);
      TaskInfoRepository tasks = TestProgram.bean(TaskInfoRepository.class);
      tasks.save(task);
      TestProgram.runJob("taskCheckJob");
      return tasks.findById(task.getId()).orElseThrow().getStatus();
   }

   @Test
   void aSyncIntervalStaysWithinOneMinuteOrHourAndSevenDays() {
      // The factory maps the job name to its sync service.
      JobSyncService globalBucketSync = TestProgram.bean(JobSyncServiceImplFactory.class)
            .jobSyncMapper(JobSyncName.GLOBAL_BUCKET_SYNC_JOB);
      // Each case is a number and a unit. Zero is rejected in both units, as are 169 hours and
      // 10,081 minutes, one step past 168 h and 10,080 min.
      for (String interval : new String[] {"169 H", "0 H", "10081 M", "0 M"}) {
         JobSyncConfig config = new JobSyncConfig();
         config.setInterval(Integer.valueOf(interval.split(" ")[0]));
         config.setIntervalUnit(JobIntervalUnit.valueOf(interval.split(" ")[1]));
         BadRequestException e = assertThrows(BadRequestException.class,
               () -> globalBucketSync.createOrUpdateSyncConfig(config), interval);
         // Values that are too low and too high both give the same message code.
         assertEquals("SYNC_JOB_INTERVAL_VALUE_EXCEEDED", e.getMessageCode());
      }
      // The upper bounds are the same seven days in either unit, in milliseconds without overflow.
      assertEquals(604_800_000L, JobSyncUtil.getIntervalWithMills(168, JobIntervalUnit.H));
      // 168 × 3,600,000 and 10,080 × 60,000 both give 604,800,000 ms.
      assertEquals(604_800_000L, JobSyncUtil.getIntervalWithMills(10_080, JobIntervalUnit.M));
   }
}
