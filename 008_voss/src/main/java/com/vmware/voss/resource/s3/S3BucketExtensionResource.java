/*
 * Exposes extra bucket endpoints under /s3, each picked by a query parameter (permissions, shared,
 * all, cannedAcls, sync, exist) on GET and handed to bucketService from the base class. The two
 * listing endpoints share one pattern: they build PageOptions from normalized offset and limit,
 * set hrefs on the returned items, then convert the page into a JSON-shaped or XML-shaped result
 * for the current tenant user. The other endpoints return the service result directly.
 */
package com.vmware.voss.resource.s3;

import com.vmware.voss.PlatformType;
import com.vmware.voss.annotation.Excluded;
import com.vmware.voss.annotation.ExcludedOnPlatform;
import com.vmware.voss.annotation.PreAuthTenantUser;
import com.vmware.voss.converter.S3EntityConverter;
import com.vmware.voss.model.DescriptiveEntity;
import com.vmware.voss.model.Page;
import com.vmware.voss.model.Task;
import com.vmware.voss.model.TenantUser;
import com.vmware.voss.model.s3.BucketEx;
import com.vmware.voss.model.s3.BucketExistence;
import com.vmware.voss.model.s3.ListAllMyBucketsResult;
import com.vmware.voss.model.s3.Permission;
import com.vmware.voss.param.PageOptions;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

@Tag(name = "Bucket Management Extension")
@RestController
public class S3BucketExtensionResource extends S3ResourceBase {

   /**
    * Matches only GET /s3/{bucketName} carrying a permissions parameter; the response is XML or
    * JSON according to produces.
    */
   @Operation(operationId = "s3_get_bucket_permissions")
   @PreAuthTenantUser
   @GetMapping(path = "/s3/{bucketName}", params = "permissions", produces = {
         "application/xml", MediaType.APPLICATION_JSON_VALUE })
   @ResponseStatus(HttpStatus.OK)
   public List<Permission> getBucketPermissions(
         @Parameter(description = "${api_param.bucketName}") @PathVariable("bucketName") String bucketName, HttpServletRequest request) {
      // headBucket runs before the permissions lookup and its return value is unused, so whatever
      // it checks or throws takes effect before permissions are read.
      bucketService.headBucket(bucketName);
      return bucketService.getBucketPermissions(bucketName);
   }



   /**
    * Marks the shared-bucket listing as excluded on the ECS, AMAZON and OSIS platforms.
    */
   @Excluded({
         @ExcludedOnPlatform(platform = PlatformType.ECS)
         ,@ExcludedOnPlatform(platform = PlatformType.AMAZON)
         ,@ExcludedOnPlatform(platform = PlatformType.OSIS)
         })
   @Operation(operationId = "s3_get_shared_buckets")
   @PreAuthTenantUser
   @GetMapping(path = "/s3", params = "shared", produces = { "application/xml",
         MediaType.APPLICATION_JSON_VALUE })
   @ResponseStatus(HttpStatus.OK)
   public ListAllMyBucketsResult getSharedBuckets(
         @Parameter(description = "${api_param.offset}") @RequestParam(value = "offset", required = false, defaultValue = "0") Long offset,
         @Parameter(description = "${api_param.limit}") @RequestParam(value = "limit", required = false, defaultValue = "1000") Long limit,
         @Parameter(description = "${api_param.order}") @RequestParam(value = "order", required = false) String order,
         @Parameter(description = "${api_param.filter}") @RequestParam(value = "filter", defaultValue = "", required = false) String filter,
         HttpServletRequest request) {

      // When omitted, offset defaults to 0 and limit to 1000, but both pass through getOffset and
      // getBucketLimit first, so the page size sent may differ from the raw value. A missing
      // filter becomes "", while order may stay null.
      Page<BucketEx> buckets = bucketService.listSharedBuckets(new PageOptions(getOffset(offset), getBucketLimit(limit), order, filter));
      // Hrefs are set on the page items before conversion, so the converted result contains them.
      setBucketHref(request, buckets.getItems());
      TenantUser user = getCurrentUser();
      // A JSON request gets the extended result type and any other request gets the plain one;
      // both are built from the same user and page.
      return produceJsonResponse(request) ? S3EntityConverter.toListAllMyBucketsResultEx(user, buckets)
            : S3EntityConverter.toListAllMyBucketsResult(user, buckets);
   }


   @Operation(operationId = "s3_get_all_buckets")
   @PreAuthTenantUser
   @GetMapping(path = "/s3", params = "all", produces = { "application/xml",
         MediaType.APPLICATION_JSON_VALUE })
   public ListAllMyBucketsResult getBuckets(
         @Parameter(description = "${api_param.offset}") @RequestParam(value = "offset", required = false, defaultValue = "0") Long offset,
         @Parameter(description = "${api_param.limit}") @RequestParam(value = "limit", required = false, defaultValue = "1000") Long limit,
         @Parameter(description = "${api_param.order}") @RequestParam(value = "order", required = false) String order,
         @Parameter(description = "${api_param.filter}") @RequestParam(value = "filter", defaultValue = "", required = false) String filter,
         HttpServletRequest request) {

      // Same paging and conversion as the shared listing, but calls listBuckets with its extra
      // flag set to true.
      Page<BucketEx> buckets = bucketService.listBuckets(new PageOptions(getOffset(offset), getBucketLimit(limit), order, filter), true);
      setBucketHref(request, buckets.getItems());
      TenantUser user = getCurrentUser();
      return produceJsonResponse(request) ? S3EntityConverter.toListAllMyBucketsResultEx(user, buckets)
            : S3EntityConverter.toListAllMyBucketsResult(user, buckets);
   }


   @Operation(operationId = "s3_get_bucket_canned_acls")
   @PreAuthTenantUser
   @GetMapping(path = "/s3/{bucketName}", params = "cannedAcls", produces = {
         "application/xml", MediaType.APPLICATION_JSON_VALUE })
   @ResponseStatus(HttpStatus.OK)
   public List<DescriptiveEntity> getBucketAvailableCannedAcls(
         @Parameter(description = "${api_param.bucketName}") @PathVariable("bucketName") String bucketName, HttpServletRequest request) {
      // Unlike the permissions endpoint, it does not call headBucket before querying.
      return bucketService.getBucketAvailableCannedAcls(bucketName);
   }

   /**
    * A GET starts the sync and returns the Task with 202 Accepted, not the result of the sync.
    */
   @Operation(operationId = "s3_sync_bucket")
   @PreAuthTenantUser
   @GetMapping(path = "/s3/{bucketName}", params = "sync", produces = {
         "application/xml", MediaType.APPLICATION_JSON_VALUE })
   @ResponseStatus(HttpStatus.ACCEPTED)
   public Task syncBucket(
         @Parameter(description = "${api_param.bucketName}") @PathVariable("bucketName") String bucketName, HttpServletRequest request) {
      return bucketService.sync(bucketName);
   }

   
   /**
    * Produces JSON only and takes no request object, since the response format is fixed.
    */
   @Operation(operationId = "s3_get_bucket_existence")
   @PreAuthTenantUser
   @GetMapping(path = "/s3/{bucketName}", params = "exist", produces = MediaType.APPLICATION_JSON_VALUE)
   public BucketExistence doesBucketExist(
         @Parameter(description = "${api_param.bucketName}") @PathVariable("bucketName") String bucketName) {
      return bucketService.doesBucketExist(bucketName);
   }
   
}
