/*
 * Collects daily usage for enabled, non-deleted tenants and reports it to the SuperCollider client
 * on the Cloudian platform. sendDataToSuperCollider maps each tenant to its storage alias and
 * loads one bucket summary per alias. It then overwrites the object and byte counts in each
 * summary with usage figures from the billing service, and gathers upload and download counts for
 * each tenant. It sends one site-level record, then one record for each active tenant. Every usage
 * lookup goes through getUsageValue with a one-item, day-granularity request that runs from the
 * day before the given date up to that date.
 */
package com.vmware.voss.service.impl;

import com.vmware.voss.PlatformType;
import com.vmware.voss.annotation.ConditionalOnPlatform;
import com.vmware.voss.client.model.SuperColliderOseInfoSchema;
import com.vmware.voss.client.model.SuperColliderOseTenantInfoSchema;
import com.vmware.voss.data.model.TelemetryMetricsInfo;
import com.vmware.voss.data.model.TenantInfo;
import com.vmware.voss.error.NotFoundException;
import com.vmware.voss.model.PlatformUsage;
import com.vmware.voss.model.PlatformUsageRequest;
import com.vmware.voss.service.PlatformBillUsageService;
import com.vmware.voss.service.TelemetryService;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.collections.map.HashedMap;
import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@ConditionalOnPlatform(platforms = PlatformType.CLOUDIAN, type = TelemetryService.class)
public class CloudianTelemetryServiceImpl extends TelemetryServiceImpl {
    private static final Logger logger = LoggerFactory.getLogger(CloudianTelemetryServiceImpl.class);
    
    /**
     * Appended to the yyyyMMdd text, so the result is twelve digits: the day followed by four
     * zeros.
     */
    private static final String START_DATE_FORMAT = "%s0000";
	private static final String DATE_FORMAT = "yyyyMMdd";
	/**
	 * Shared by every call of getPreviousDayTimeString, which resets its time before shifting it.
	 */
	private static final Calendar CAL = Calendar.getInstance();
	private static final String GranularityDay = "day";
	/**
	 * Operation codes sent to the billing usage service: SB for byte count, SO for object count,
	 * HP for uploads and HG for downloads, as used below.
	 */
	private static final String BYTE_COUNT_SB = "SB";
    private static final String OBJECT_COUNT_SO = "SO";
    private static final String UPLOAD_HP = "HP";
    private static final String DOWNLOAD_HG = "HG";
    
    @Autowired
    PlatformBillUsageService cloudBillUsageService;
	
    @Override
	public void sendDataToSuperCollider() {
        Date today = new Date();
        
        // data needed to be collected for different telemetry objects
		List<String> activeTenantIds = tenantInfoRepository
                .findByDeletedFalse().stream().filter(TenantInfo::isEnabled).map(TenantInfo::getId).collect(Collectors.toList());
        // Several tenants can share one alias. distinct keeps the keys unique, because
        // Collectors.toMap below throws IllegalStateException on a duplicate key.
        List<String> usedStorageTenantIds = activeTenantIds.stream().map(tenantId -> tenantAliasService.getTenantAliasId(tenantId)).distinct().collect(Collectors.toList());
        // ose info
        Map<String, Object[]> tenantSummaries = usedStorageTenantIds.stream().collect(Collectors.toMap(Function.identity(), 
                id -> bucketInfoRepository.summarizeForTenant(id).get(0)));
        // Aliases whose usage lookup throws NotFoundException are removed here, so
        // tenantSummaries.get returns null for them further down.
        tenantSummaries = fillTenantSummaries(today, tenantSummaries);
        
        // ose tenant info
        Map<String, TelemetryMetricsInfo> telemetryMetricsInfos = getTenantTelemetryMetrics(today, activeTenantIds);
        
        // send ose info
        SuperColliderOseInfoSchema oseInfoToSend = this.getOseInfo((long)activeTenantIds.size(), tenantSummaries);
        // The site-level record counts active tenants, not aliases, and it is sent before any
        // tenant record.
        scClient.sendData(siteId, oseInfoToSend);
        
        // send ose tenant info
        for (String storageTenantId : usedStorageTenantIds) {
            Object[] singleTenantSummaries = tenantSummaries.get(storageTenantId);
            // Every active tenant that shares this alias gets its own record, and each of those
            // records carries the same storage summary.
            List<String> relatedTenantIds = tenantAliasService.getTenantIdsByAlias(storageTenantId).stream().filter(activeTenantIds::contains)
                    .collect(Collectors.toList());
            relatedTenantIds.forEach(tenantId -> {
                // A tenant is missing from the metrics map when its lookup failed, and then it
                // gets default metrics.
                TelemetryMetricsInfo telemetryMetricsInfo = telemetryMetricsInfos.getOrDefault(tenantId, TelemetryMetricsInfo.getDefaultTelemetryMetricsInfo());
                SuperColliderOseTenantInfoSchema tenantInfoToSend = getOseTenantInfo(tenantId, telemetryMetricsInfo, singleTenantSummaries);
                scClient.sendData(siteId, tenantInfoToSend);
            });
        }
        // clear request daily data
        clearRequestDayData(); 
    }

    private String getDayTimeString(Date today) {
        SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT);
        return String.format(START_DATE_FORMAT, sdf.format(today));
    }
    
    private String getPreviousDayTimeString(Date today) {
        SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT);
        // setTime comes first so the shift starts from the given date and not from the date left
        // by an earlier call.
        CAL.setTime(today);
        CAL.add(Calendar.DAY_OF_MONTH, -1);
        return String.format(START_DATE_FORMAT, sdf.format(CAL.getTime()));
    }
	/**
	 * key : tenantId, value : data
	 */
	private Map<String, Object[]> fillTenantSummaries(Date today, Map<String, Object[]> tenantSummaries) {
		// An explicit Iterator lets entries be removed during the loop. Each remaining Object[] is
		// updated in place, so the caller's arrays change too.
		Iterator<Map.Entry<String, Object[]>> entryIterator = tenantSummaries.entrySet().iterator();
		while (entryIterator.hasNext()) {
			Map.Entry<String, Object[]> entry = entryIterator.next();
			String tenantId = entry.getKey();
			Object[] ts = entry.getValue();
			try {
			    PlatformUsageRequest request = new PlatformUsageRequest().withTenantId(tenantId).withOperation(OBJECT_COUNT_SO)
			            .withStartTime(getPreviousDayTimeString(today)).withEndTime(getDayTimeString(today)).withGranularity(GranularityDay).withPageSize(1);
			    // ts[0] : object count
			    String objectCount = getUsageValue(request);
                ts[0] = new BigDecimal(objectCount);
                // ts[2] : byte count
                request.withOperation(BYTE_COUNT_SB);
                String byteCount = getUsageValue(request);
                ts[2] = new BigDecimal(byteCount);
            } catch (NotFoundException e) {
                logger.error("tenant {} 's metric data  not found", tenantId);
                // If the object count succeeded but the byte count failed, the entry is still
                // dropped, even though ts[0] was already overwritten.
                entryIterator.remove();
            }
		}
		return tenantSummaries;
	}

	private Map<String, TelemetryMetricsInfo> getTenantTelemetryMetrics(Date today, List<String> tenantList) {
		Map<String, TelemetryMetricsInfo> map = new HashedMap();
		for (String tenantId : tenantList) {
			try {
			    TelemetryMetricsInfo tmi = new TelemetryMetricsInfo();
				// set tenantId and siteId
				tmi.setTenantId(tenantId);
				tmi.setSiteId(getSiteId());
	            PlatformUsageRequest request = new PlatformUsageRequest().withTenantId(tenantId).withOperation(UPLOAD_HP)
	                    .withStartTime(getPreviousDayTimeString(today)).withEndTime(getDayTimeString(today)).withGranularity(GranularityDay).withPageSize(1);
				String uploadCount = getUsageValue(request);
				tmi.setUploadsDay(Long.parseLong(uploadCount));
                request = request.withOperation(DOWNLOAD_HG);
                String downloadCount = getUsageValue(request);
                tmi.setDownloadsDay(Long.parseLong(downloadCount));
                // A tenant is added only when both lookups succeed; otherwise it stays absent and
                // the caller falls back to defaults.
                map.put(tenantId, tmi);
            } catch (NotFoundException e) {
                logger.error("tenant {} 's metric data  not found", tenantId);
            }
		}
		return map;
	}

    private String getUsageValue(PlatformUsageRequest request) {
        PlatformUsage usage = cloudBillUsageService.getTenantPlatformUsage(request);
        // A null response or an empty item list counts as zero. Otherwise the first item's average
        // value is returned as text, which callers parse as BigDecimal or long.
        return usage == null || CollectionUtils.isEmpty(usage.getItems()) ? "0" : usage.getItems().get(0).getAverageValue();
    }
}
