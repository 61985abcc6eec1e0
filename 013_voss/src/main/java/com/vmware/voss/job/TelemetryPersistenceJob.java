/*
 * Adds the per-tenant upload and download counts held in TelemetryMetricsInMemory onto the stored
 * daily totals and saves one row per active tenant. formData reads the active tenants and the
 * existing rows, builds the merged rows, and then clears the in-memory counters. The counts just
 * folded in are therefore not added again on the next run. The rows are built and saved inside the
 * platform context.
 */
package com.vmware.voss.job;

import com.vmware.voss.client.impl.VCloudAdminClient;
import com.vmware.voss.config.impl.PlatformContextExecutionManagerImpl;
import com.vmware.voss.constant.TelemetryType;
import com.vmware.voss.data.model.TelemetryMetricsInfo;
import com.vmware.voss.data.model.TenantInfo;
import com.vmware.voss.data.repository.TelemetryMetricsInfoRepository;
import com.vmware.voss.data.repository.TenantInfoRepository;
import com.vmware.voss.model.TelemetryMetricsInMemory;
import com.vmware.voss.service.TelemetryService;

import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.PersistJobDataAfterExecution;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Job persisting telemetry metrics into database and flush metrics in memory.
 */
@PersistJobDataAfterExecution
@Component
public class TelemetryPersistenceJob extends AbstractJob {

   private static final Logger logger = LoggerFactory.getLogger(TelemetryPersistenceJob.class);

   @Autowired
   TenantInfoRepository tenantInfoRepository;

   @Autowired
   VCloudAdminClient adminClient;
   @Autowired
   TelemetryMetricsInfoRepository telemetryMetricsInfoRepository;
   @Autowired
   TelemetryService telemetryService;
   @Autowired
   PlatformContextExecutionManagerImpl platformContextExecutionManager;

   @Override
   protected void executeJob(JobExecutionContext context) throws JobExecutionException {
      if (!adminClient.acceptCEIP()) {
         logger.debug("The vCD does not accept CEIP yet. Skip for TelemetryJob.");
      }

      platformContextExecutionManager.executeInPlatformContext(() -> {
         logger.debug("Ready to run TelemetryPersistenceJob to save telemetry metrics into database.");
         // formData has already cleared the in-memory counters by the time saveAll runs.
         List<TelemetryMetricsInfo> data = formData();
         telemetryMetricsInfoRepository.saveAll(data);
         logger.debug("Finish running TelemetryPersistenceJob.");
      });
   }

   private List<TelemetryMetricsInfo> formData() {
      // Active means not deleted and enabled. Metrics for any other tenant are neither updated nor
      // saved by this job.
      List<String> activeTenantIds = tenantInfoRepository
            .findByDeletedFalse()
            .stream()
            .filter(TenantInfo::isEnabled)
            .map(TenantInfo::getId).collect(Collectors.toList());
      // Collectors.toMap throws IllegalStateException if two stored rows share a tenant id.
      Map<String, TelemetryMetricsInfo> telemetryMetricsInfos = telemetryMetricsInfoRepository.findAll()
            .stream().collect(Collectors.toMap(TelemetryMetricsInfo::getTenantId, Function.identity()));
      List<TelemetryMetricsInfo> poList = activeTenantIds.stream().map(id -> {
         // A tenant with no stored row starts from the default metrics object, and its first save
         // creates the row.
         TelemetryMetricsInfo existingTelemetryMetrics =
               telemetryMetricsInfos.getOrDefault(id, TelemetryMetricsInfo.getDefaultTelemetryMetricsInfo());
         // Stored daily totals are increased by the in-memory count for each type. For example, 10
         // stored uploads plus 3 counted since the last run gives 13.
         Long uploads_day = existingTelemetryMetrics.getUploadsDay()
               + TelemetryMetricsInMemory.getCount(id, TelemetryType.UPLOAD);
         Long downloads_day =
               existingTelemetryMetrics.getDownloadsDay() + TelemetryMetricsInMemory.getCount(id, TelemetryType.DOWNLOAD);
         existingTelemetryMetrics.setTenantId(id);
         existingTelemetryMetrics.setDownloadsDay(downloads_day);
         existingTelemetryMetrics.setUploadsDay(uploads_day);
         // Every row saved in this run is stamped with the current site id, including rows that
         // already existed.
         existingTelemetryMetrics.setSiteId(telemetryService.getSiteId());
         return existingTelemetryMetrics;
      }).collect(Collectors.toList());

      if (logger.isDebugEnabled()) {
         logger.debug("{} records of telemetry on ose tenant info is found to be saved in database.", poList.size());
      }
      // Clearing happens after all rows are built, so every tenant's counts are read before the
      // counters reset.
      TelemetryMetricsInMemory.clean();
      logger.debug("Telemetry metrics is cleaned for next round persistence.");

      return poList;
   }

}
