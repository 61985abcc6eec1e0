/*
 * Serves Cloudian tenant bills and paged tenant usage, and is registered only when the platform
 * type is Cloudian. Each public method checks its input and fills in defaults, maps the tenant to
 * its storage tenant ID through platformService, calls AdminClient, and then adds the bill ID,
 * tenant ID and shared flag to the result. Usage paging depends on the client returning up to one
 * item beyond the page size. That extra item supplies the next timestamp marker and, when several
 * regions exist, the next region offset, and is then cut from the returned list.
 */
package com.vmware.voss.service.impl;

import com.vmware.voss.PlatformType;
import com.vmware.voss.annotation.ConditionalOnPlatform;
import com.vmware.voss.client.AdminClient;
import com.vmware.voss.client.impl.model.CloudianUsageGranularity;
import com.vmware.voss.client.impl.model.CloudianUsageType;
import com.vmware.voss.error.ErrorCategory;
import com.vmware.voss.error.VossException;
import com.vmware.voss.model.PlatformBill;
import com.vmware.voss.model.PlatformUsage;
import com.vmware.voss.model.PlatformUsageData;
import com.vmware.voss.model.PlatformUsageRequest;
import com.vmware.voss.model.Tenant;
import com.vmware.voss.service.PlatformBillUsageService;
import com.vmware.voss.service.ServiceBase;
import com.vmware.voss.service.TenantHandler;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.validator.GenericValidator;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
@ConditionalOnPlatform(platforms = PlatformType.CLOUDIAN, type = PlatformBillUsageService.class)
public class CloudianBillUsageService extends ServiceBase implements PlatformBillUsageService {

   /**
    * Formatted with the period first, so period P and storage tenant t1 give "P-t1".
    */
   public static final String PATTERN_BILL_ID = "%s-%s";
   /**
    * Wraps the storage tenant ID, so storage tenant t1 becomes the group ID "t1|*" passed to
    * getPlatformUsage.
    */
   public static final String PATTERN_USAGE_GROUP_ID = "%s|*";
   public static final int    DEFAULT_PAGE_SIZE = 100;
   public static final String FORMAT_YYYYMM = "yyyyMM";
   public static final String FORMAT_YYYYMMDDHHMM = "yyyyMMddHHmm";
   /**
    * Used as the region when the request's region is blank, and accepted in any letter case during
    * validation.
    */
   public static final String ALL_REGION = "ALL";
   /**
    * A next region offset is reported only when more regions than this are configured.
    */
   public static final int    REGION_SIZE_ONLY_ONE = 1;

   @Autowired
   TenantHandler tenantHandler;

   /**
    * Checks the tenant and the yyyyMM period, fetches the bill for the storage tenant, creates one
    * when none exists, and then completes it in postProcessTenantBill.
    */
   public PlatformBill getTenantPlatformBill(String tenantId, String period) {
      validateBillParams(period, tenantId);
      String storageTenantId = platformService.getStorageTenantId(Tenant.fromId(tenantId));
      PlatformBill bill =
            platformBeanFactory.getPlatformBean(AdminClient.class).getPlatformBill(null, storageTenantId, null, period);
      // createPlatformBill may also yield null, and postProcessTenantBill passes that null on to
      // the caller.
      if (bill == null) {
         bill = platformBeanFactory.getPlatformBean(AdminClient.class)
            .createPlatformBill(null, storageTenantId, null, period);
      }
      return postProcessTenantBill(bill, period, tenantId);
   }

   @Override
   public PlatformUsage getTenantPlatformUsage(PlatformUsageRequest usageRequest) {

      // Mutates the request in place, so it must run first; otherwise the unboxed getPageSize()
      // below could be null and the defaults would be missing from the backend call.
      populateAndValidateUsageRequest(usageRequest);

      String storageTenantId = platformService.getStorageTenantId(Tenant.fromId(usageRequest.getTenantId()));
      List<PlatformUsageData> items =
            platformBeanFactory.getPlatformBean(AdminClient.class).getPlatformUsage(String.format(
                  PATTERN_USAGE_GROUP_ID, storageTenantId), null, null, usageRequest.getOperation(),
                  usageRequest.getStartTime(), usageRequest.getEndTime(), usageRequest.getGranularity(), false,
                  usageRequest.getRegion(), usageRequest.getTimestampMarker(), usageRequest.getPageSize(),
                  usageRequest.getRegionOffset());

      PlatformUsage usage = new PlatformUsage().withGranularity(usageRequest.getGranularity())
            .withTimestampMarker(usageRequest.getTimestampMarker()).withRegionOffset(usageRequest.getRegionOffset());

      // Example: with page size 100 and 101 items returned, truncated is true, the next marker and
      // the region come from item index 100, and items 0 to 99 are kept. With 100 or fewer items
      // returned, both markers are null.
      usage.withNextRegionOffset(items.size() > usageRequest.getPageSize()
            && platformService.getRegions().size() > REGION_SIZE_ONLY_ONE ?
                  // region of the first item past the page
                  items.get(usageRequest.getPageSize()).getRegion() :
                  // for the single and last region
                  null)
            .withNextTimestampMarker(items.size() > usageRequest.getPageSize() ?
                  // set next timestamp marker returned from back-end last response item
                  items.get(usageRequest.getPageSize()).getRawTimestamp() :
                  // for the end time window
                  null)
            .withTruncated(items.size() > usageRequest.getPageSize()).withItems(
                  // trim data view to the page size, since client try to return 1 more item to truncate
                  items.subList(0, Math.min(items.size(), usageRequest.getPageSize())));

      // A page that ends up with no items is returned as null, not as an empty usage.
      return postProcessTenantUsage(usage, usageRequest.getTenantId());
   }

   /**
    * Defaults are applied before the checks, so only start time, end time and tenant have no
    * fallback.
    */
   private void populateAndValidateUsageRequest(PlatformUsageRequest usageRequest) {
      if (StringUtils.isBlank(usageRequest.getGranularity())) {
         // set default granularity
         usageRequest.withGranularity(CloudianUsageGranularity.MONTH.getValue());
      }

      if (usageRequest.getPageSize() == null) {
         // set default page size
         usageRequest.withPageSize(DEFAULT_PAGE_SIZE);
      }

      if (StringUtils.isBlank(usageRequest.getOperation())) {
         // set default operation type
         usageRequest.withOperation(CloudianUsageType.SB.name());
      }

      /* Validation starts */
      validateTenantId(usageRequest.getTenantId());
      // Start and end time are each required and must strictly match yyyyMMddHHmm, which is twelve
      // digits.
      if (StringUtils.isBlank(usageRequest.getStartTime())) {
         throw new VossException(ErrorCategory.MISSING_START_END_TIME_FOR_PLATFORM_USAGE);
      }
      validateDate(usageRequest.getStartTime(), FORMAT_YYYYMMDDHHMM);
      if (StringUtils.isBlank(usageRequest.getEndTime())) {
         throw new VossException(ErrorCategory.MISSING_START_END_TIME_FOR_PLATFORM_USAGE);
      }
      validateDate(usageRequest.getEndTime(), FORMAT_YYYYMMDDHHMM);

      // A non-blank region must be "ALL" in any case or an entry of platformService.getRegions().
      if (StringUtils.isBlank(usageRequest.getRegion())) {
         // set default region
         usageRequest.withRegion(ALL_REGION);
      } else if (!(ALL_REGION.equalsIgnoreCase(usageRequest.getRegion()) || platformService.getRegions().contains(
            usageRequest.getRegion()))) {
         throw new VossException(ErrorCategory.INVALID_REGION_FOR_PLATFORM_USAGE, usageRequest.getRegion());
      }

      // The offset must be one of the configured regions; "ALL" passes only if that list itself
      // contains it.
      if (StringUtils.isNotBlank(usageRequest.getRegionOffset()) && !platformService.getRegions()
            .contains(usageRequest.getRegionOffset())) {
         throw new VossException(ErrorCategory.INVALID_REGION_OFFSET_FOR_PLATFORM_USAGE,
               usageRequest.getRegionOffset());
      }

      // Any exception from the lookup becomes INVALID_PLATFORM_USAGE_TYPE, and the error lists
      // every CloudianUsageType value.
      try {
         CloudianUsageType.getCloudianUsageType(usageRequest.getOperation());
      } catch (Exception e) {
         throw new VossException(ErrorCategory.INVALID_PLATFORM_USAGE_TYPE, usageRequest.getOperation(),
               Arrays.toString(CloudianUsageType.values()));
      }

      // Types marked as bucket usage are refused here, because this call queries usage for a whole
      // tenant.
      if (CloudianUsageType.isForBucketUsage(usageRequest.getOperation())) {
         throw new VossException(ErrorCategory.PLATFORM_USAGE_TYPE_ONLY_FOR_BUCKET, usageRequest.getOperation());
      }

      try {
         // On failure the error carries the string values of all granularities, not the enum
         // names.
         CloudianUsageGranularity.getCloudianUsageGranularity(usageRequest.getGranularity());
      } catch (Exception e) {
         throw new VossException(ErrorCategory.INVALID_PLATFORM_USAGE_GRANULARITY, usageRequest.getGranularity(),
               Arrays.stream(CloudianUsageGranularity.values())
                     .map(usageGranularity -> usageGranularity.getValue())
                     .collect(Collectors.toList()));
      }
      // Zero is rejected too, since every returned page would then hold no items.
      if (usageRequest.getPageSize() <= 0) {
         throw new VossException(ErrorCategory.INVALID_PAGE_SIZE_FOR_PLATFORM_USAGE, usageRequest.getPageSize());
      }
      if (StringUtils.isNotBlank(usageRequest.getTimestampMarker())) {
         // the marker must be an epoch timestamp in milliseconds
         try {
            // Only parseability is checked, so Long.parseLong rejects non-numeric text while
            // negative numbers still pass.
            new Date(Long.parseLong(usageRequest.getTimestampMarker()));
         } catch (Exception e) {
            throw new VossException(ErrorCategory.INVALID_TIMESTAMP_MARKER_FOR_PLATFORM_USAGE,
                  usageRequest.getTimestampMarker());
         }
      }
      /* Validation ends */
   }

   /**
    * Sets the bill ID from the period and the storage tenant ID that the backend returned, not
    * from the tenant ID in the request.
    */
   private PlatformBill postProcessTenantBill(PlatformBill bill, String period, String tenantId) {
      return bill == null ?
            // directly return if not bill found
            null :
            // fill the billId & tenant ID & shared properties besides what back-end response
            bill.withBillId(String.format(PATTERN_BILL_ID, period, bill.getStorageTenantId())).withTenantId(tenantId)
                  .withShared(platformService.hasAlias(PlatformType.CLOUDIAN.name(), tenantId));
   }

   /**
    * The shared flag is computed with hasAlias once for each item, using the same platform and
    * tenant arguments every time.
    */
   private PlatformUsage postProcessTenantUsage(PlatformUsage usage, String tenantId) {
      if (usage == null || CollectionUtils.isEmpty(usage.getItems())) {
         // directly return if not usage found
         return null;
      }
      // fill the tenant ID & shared properties besides what back-end response
      usage.getItems().forEach(
            usageData -> usageData.withTenantId(tenantId).withShared(platformService.hasAlias(PlatformType.CLOUDIAN.name(), tenantId)));
      return usage;
   }

   /**
    * A blank period is reported as missing before any format check, and anything that is not a
    * valid yyyyMM value is rejected.
    */
   private void validateBillParams(String period, String tenantId) {
      validateTenantId(tenantId);
      if (StringUtils.isBlank(period)) {
         throw new VossException(ErrorCategory.MISSING_PERIOD_FOR_PLATFORM_BILL);
      }
      validateDate(period, FORMAT_YYYYMM);
   }

   private void validateTenantId(String tenantId) {
      // Relies on getByIdOrThrow throwing for an unknown tenant; the returned tenant is discarded.
      tenantHandler.getByIdOrThrow(tenantId);
   }

   private void validateDate(String dateStr, String dateFormat) {
      // strict check: the value must match the format exactly
      if (!GenericValidator.isDate(dateStr, dateFormat, true)) {
         throw new VossException(ErrorCategory.INVALID_DATE, dateStr, dateFormat);
      }
   }
}
