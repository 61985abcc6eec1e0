/*
 * Builds and sends usage telemetry to the SuperCollider client: one site-level report, then one
 * report per active tenant. Site id, product version, vCloud API version and OSIS platform are
 * read once at startup in afterPropertiesSet and reused by every report. Bucket summaries are
 * computed per storage alias, because several tenants can share one alias, and each tenant's
 * report reuses its alias's summary. After all sends, the per-day upload and download counters of
 * every metrics record are reset to zero.
 */
package com.vmware.voss.service.impl;

import com.vmware.voss.AppEnv;
import com.vmware.voss.PlatformType;
import com.vmware.voss.annotation.ConditionalOnPlatform;
import com.vmware.voss.client.SuperColliderClient;
import com.vmware.voss.client.impl.VCloudAdminClient;
import com.vmware.voss.client.model.SuperColliderOseInfoSchema;
import com.vmware.voss.client.model.SuperColliderOseTenantInfoSchema;
import com.vmware.voss.client.model.vcloud.IdHelper;
import com.vmware.voss.data.model.TelemetryMetricsInfo;
import com.vmware.voss.data.model.TenantInfo;
import com.vmware.voss.data.repository.BucketInfoRepository;
import com.vmware.voss.data.repository.TelemetryMetricsInfoRepository;
import com.vmware.voss.data.repository.TenantInfoRepository;
import com.vmware.voss.service.ProductInfoService;
import com.vmware.voss.service.TelemetryService;
import com.vmware.voss.service.TenantAliasService;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@ConditionalOnPlatform(platforms = {PlatformType.ECS, PlatformType.AMAZON, PlatformType.OSIS}, type = TelemetryService.class)
public class TelemetryServiceImpl implements TelemetryService, InitializingBean {

   private static final Logger logger = LoggerFactory.getLogger(TelemetryServiceImpl.class);

   @Autowired
   AppEnv appEnv;
   @Autowired
   SuperColliderClient scClient;
   @Autowired
   TenantInfoRepository tenantInfoRepository;
   @Autowired
   BucketInfoRepository bucketInfoRepository;
   @Autowired
   TenantAliasService tenantAliasService;
   @Autowired
   TelemetryMetricsInfoRepository telemetryMetricsInfoRepository;
   @Autowired
   VCloudAdminClient vCloudAdminClient;
   @Autowired
   ProductInfoService productInfoService;

   // Cached by afterPropertiesSet; the report builders read these fields, so reports sent before
   // initialization would carry nulls.
   protected String siteId;
   protected String currentOSEVersion;
   protected String vcdAPIVersion;
   protected String osisPlatform;

   @Override
   public void afterPropertiesSet() throws Exception {
      siteId = IdHelper.getIdFromUrn(vCloudAdminClient.getSite().id);
      currentOSEVersion = productInfoService.getProductInfo().getVersion();
      vcdAPIVersion = vCloudAdminClient.getVCDAPIVersion();
      // Holds the first configured OSIS platform, or an empty string when OSIS is disabled or none
      // is configured.
      osisPlatform = appEnv.isPlatformEnabled(PlatformType.OSIS) ? appEnv.getOsisPlatforms().stream().findFirst().orElse("") : "";

      logger.debug("This OSE version is {} and mapped vcd site id is {} vcd API version is {}, osis platform is {}."
            , currentOSEVersion, siteId, vcdAPIVersion, osisPlatform);
   }

   @Override
   public void sendDataToSuperCollider() {

      // Active tenants are those not deleted and enabled.
      final List<String> activeTenants = tenantInfoRepository.findByDeletedFalse()
            .stream()
            .filter(TenantInfo::isEnabled)
            .map(TenantInfo::getId)
            .collect(Collectors.toList());

      // Tenants sharing an alias collapse to one entry, so each storage summary is fetched once.
      List<String> usedStorageTenants = activeTenants.stream()
            .map(tenantId -> tenantAliasService.getTenantAliasId(tenantId))
            .distinct()
            .collect(Collectors.toList());

      // Each alias keeps only the first summary row, read as [object count, bucket count, used
      // bytes].
      Map<String, Object[]> tenantSummaries = usedStorageTenants.stream()
            .collect(Collectors.toMap(Function.identity(),
                  id -> bucketInfoRepository.summarizeForTenant(id).get(0)));

      // Collectors.toMap throws IllegalStateException if two metrics records share a tenant id.
      Map<String, TelemetryMetricsInfo> telemetryMetricsInfos = telemetryMetricsInfoRepository.findAll()
            .stream()
            .collect(Collectors.toMap(TelemetryMetricsInfo::getTenantId, Function.identity()));

      // The site-level report is sent before any tenant report.
      SuperColliderOseInfoSchema oseInfoToSend = getOseInfo((long) activeTenants.size(), tenantSummaries);
      scClient.sendData(siteId, oseInfoToSend);

      for (String storageTenant : usedStorageTenants) {
         Object[] singleTenantSummaries = tenantSummaries.get(storageTenant);

         // Only active tenants mapped to this alias get a report, each carrying the alias's shared
         // storage numbers.
         List<String> relatedTenants = tenantAliasService.getTenantIdsByAlias(storageTenant)
               .stream()
               .filter(activeTenants::contains)
               .collect(Collectors.toList());

         relatedTenants.forEach(tenantId -> {
            // Tenants without a metrics record report the default metrics object's counters.
            TelemetryMetricsInfo telemetryMetricsInfo = telemetryMetricsInfos.getOrDefault(tenantId, TelemetryMetricsInfo.getDefaultTelemetryMetricsInfo());
            SuperColliderOseTenantInfoSchema tenantInfoToSend = getOseTenantInfo(tenantId, telemetryMetricsInfo, singleTenantSummaries);
            scClient.sendData(siteId, tenantInfoToSend);
         });
      }

      // clear today request data
      clearRequestDayData();
   }

   @Override
   public String getSiteId() {
      return siteId;
   }

   // Example: summaries [5, 2, 100] and [3, 1, 50] give 8 objects, 3 buckets and 150 used bytes;
   // byte totals use BigInteger so large sums cannot overflow.
   protected SuperColliderOseInfoSchema getOseInfo(Long activeTenantCount, Map<String, Object[]> allSummaries) {
      SuperColliderOseInfoSchema schema = new SuperColliderOseInfoSchema();
      schema.setActiveTenantCount(activeTenantCount);

      long totalObjects = 0L;
      long totalBuckets = 0L;
      BigInteger totalUsedBytes = BigInteger.valueOf(0L);

      for (Object[] objects : allSummaries.values()) {
         totalObjects += toBigDecimal(objects[0]).longValue();
         totalBuckets += ((BigInteger) objects[1]).longValue();
         totalUsedBytes = totalUsedBytes.add(toBigDecimal(objects[2]).toBigInteger());
      }

      schema.setVersion(currentOSEVersion);
      schema.setPlatformName(appEnv.activePlatform().name());
      schema.setVcdSiteId(siteId);
      schema.setVcdAPIVersion(vcdAPIVersion);
      schema.setOsisPlatform(osisPlatform);
      schema.setTotalBucketCount(totalBuckets);
      schema.setTotalObjectCount(totalObjects);
      schema.setTotalUsedBytes(totalUsedBytes);

      return schema;
   }

   protected SuperColliderOseTenantInfoSchema getOseTenantInfo(String tenantId, TelemetryMetricsInfo telemetryMetricsInfo, Object[] singleSummaries) {
      SuperColliderOseTenantInfoSchema schema = new SuperColliderOseTenantInfoSchema();

      // A missing summary is treated as zero objects, buckets and bytes.
      if (singleSummaries == null) {
         singleSummaries = new Object[] {BigDecimal.ZERO, BigInteger.ZERO, BigDecimal.ZERO};
      }

      schema.setRequest(new SuperColliderOseTenantInfoSchema.Request(telemetryMetricsInfo.getUploadsDay(), telemetryMetricsInfo.getDownloadsDay()));
      schema.setTenantId(tenantId);
      schema.setObjectCount(toBigDecimal(singleSummaries[0]).longValue());
      schema.setBucketCount(((BigInteger) singleSummaries[1]).longValue());
      schema.setUsedBytes(toBigDecimal(singleSummaries[2]).toBigInteger());

      return schema;
   }

   // Resets the per-day counters so the next report counts requests from zero; this runs after all
   // reports are sent.
   protected void clearRequestDayData() {
      List<TelemetryMetricsInfo> telemetryMetricsInfos = telemetryMetricsInfoRepository.findAll();
      telemetryMetricsInfos.forEach(telemetryMetricsInfo -> {
         telemetryMetricsInfo.setUploadsDay(0L);
         telemetryMetricsInfo.setDownloadsDay(0L);
      });
      telemetryMetricsInfoRepository.saveAll(telemetryMetricsInfos);
   }

   // Null becomes zero; any non-null value must already be a BigDecimal or the cast throws
   // ClassCastException.
   protected BigDecimal toBigDecimal(Object object) {
      return object == null ? BigDecimal.ZERO : (BigDecimal) object;
   }

}
