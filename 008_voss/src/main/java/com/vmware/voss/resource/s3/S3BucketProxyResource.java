/*
 * Exposes bucket-level S3 configuration operations as Spring REST endpoints under
 * /s3/{bucketName}, where a query parameter such as cors, policy, location or uploads picks the
 * sub-resource instead of the path. Almost every handler forwards its bucket name, body and
 * selected headers to the injected S3ServiceProxy and returns its result unchanged, so the proxy
 * does the actual storage calls. The three CORS handlers differ: each calls
 * BucketService.headBucket first and then works through BucketCorsService. Only a few handlers add
 * their own logic, shaping the response by type: a blank policy becomes an error for non-JSON
 * clients, and a region is wrapped into a hand-built LocationConstraint XML body. Annotations on
 * each handler carry its authorization guard, platform exclusions, success status and OpenAPI
 * documentation.
 */
package com.vmware.voss.resource.s3;

import com.vmware.voss.PlatformType;
import com.vmware.voss.annotation.Excluded;
import com.vmware.voss.annotation.ExcludedOnPlatform;
import com.vmware.voss.annotation.PreAuthNonProviderAdmin;
import com.vmware.voss.annotation.PreAuthTenantUser;
import com.vmware.voss.error.ErrorCategory;
import com.vmware.voss.error.VossException;
import com.vmware.voss.model.s3.AccelerateConfiguration;
import com.vmware.voss.model.s3.AnalyticsConfiguration;
import com.vmware.voss.model.s3.BucketLoggingStatus;
import com.vmware.voss.model.s3.BucketNotificationConfiguration;
import com.vmware.voss.model.s3.CORSConfiguration;
import com.vmware.voss.model.s3.GetBucketRequestPaymentOutput;
import com.vmware.voss.model.s3.InventoryConfiguration;
import com.vmware.voss.model.s3.LifecycleConfiguration;
import com.vmware.voss.model.s3.ListAnalyticsConfigurationsResult;
import com.vmware.voss.model.s3.ListBucketUploadsResult;
import com.vmware.voss.model.s3.ListInventoryConfigurationsResult;
import com.vmware.voss.model.s3.ListMetricsConfigurations;
import com.vmware.voss.model.s3.MetricsConfiguration;
import com.vmware.voss.model.s3.ObjectLockConfiguration;
import com.vmware.voss.model.s3.PolicyStatus;
import com.vmware.voss.model.s3.PublicAccessBlockConfiguration;
import com.vmware.voss.model.s3.ReplicationConfiguration;
import com.vmware.voss.model.s3.RequestPaymentConfiguration;
import com.vmware.voss.model.s3.SSEConfiguration;
import com.vmware.voss.model.s3.Tagging;
import com.vmware.voss.model.s3.VersioningConfiguration;
import com.vmware.voss.model.s3.WebsiteConfiguration;
import com.vmware.voss.service.BucketService;
import com.vmware.voss.service.impl.BucketCorsService;
import com.vmware.voss.service.impl.S3RequestUtils;
import com.vmware.voss.service.impl.S3ServiceProxy;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.Parameters;
import io.swagger.v3.oas.annotations.enums.ParameterIn;
import io.swagger.v3.oas.annotations.headers.Header;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.tags.Tag;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.validation.Valid;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

/* 
 * S3 bucket management API
 */

@Tag(name = "Bucket Management")
@RestController
public class S3BucketProxyResource extends S3ResourceBase {

   private static final String PARAM_ID = "id";
   /**
    * Optional on the three listing endpoints; when a client omits it, null is passed straight to
    * the proxy.
    */
   private static final String PARAM_CONTINUATION_TOKEN = "continuation-token";

   /**
    * Compared case-insensitively in getBucketLocation, so "US", "us" and "Us" all produce the
    * empty constraint body rather than a wrapped region.
    */
   private static final String PARAM_REGION_US = "US";

   // Response bodies of the bucket location request

   private static final String LOCATION_START =
         "<?xml version=\"1.0\" encoding=\"UTF-8\"?><LocationConstraint>";
   /**
    * LOCATION_START and this closing tag are concatenated around the raw region text; the empty
    * form below differs by being a self-closed element that carries the S3 namespace attribute,
    * which the wrapped form does not have.
    */
   private static final String LOCATION_END = "</LocationConstraint>";
   private static final String EMPTY_LOCATION =
         "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
               + "<LocationConstraint xmlns=\"http://s3.amazonaws.com/doc/2006-03-01/\"/>";

   /**
    * Field-injected by Spring; every handler outside the CORS group calls it, so a change to its
    * contract affects all of them together.
    */
   @Autowired
   S3ServiceProxy s3ServiceProxy;

   /**
    * Called only by the three CORS handlers, which are the only ones that bypass the proxy.
    */
   @Autowired
   BucketCorsService bucketCorsService;

   /**
    * Used here only for the headBucket call made ahead of each CORS operation.
    */
   @Autowired
   BucketService bucketService;

   // ====== bucket cors

   @Operation(operationId = "s3_get_bucket_cors")
   @PreAuthTenantUser
   @GetMapping(path = "/s3/{bucketName}", params = "cors",
         produces = { MediaType.APPLICATION_XML_VALUE,
               MediaType.APPLICATION_JSON_VALUE })
   public CORSConfiguration getBucketCors(
         @Parameter(
               description = "${api_param.bucketName}") @PathVariable("bucketName") String bucketName) {
      // headBucket runs first and its return value is ignored, so any exception it raises ends the
      // request before the CORS configuration is read.
      bucketService.headBucket(bucketName);
      // The configuration object is returned as is and serialized as XML or JSON according to the
      // produces type Spring negotiated.
      return bucketCorsService.getBucketCorsConfiguration(bucketName);
   }

   /**
    * Content-MD5 is declared only for the API docs; this handler never reads the header, unlike
    * setBucketPolicy, which passes it on.
    */
   @Operation(operationId = "s3_put_bucket_cors")
   @PreAuthTenantUser
   @PutMapping(path = "/s3/{bucketName}", params = "cors")
   @Parameters(@Parameter(name = "Content-MD5",
         description = "${api_param.contentMD5}", in = ParameterIn.HEADER))
   @ResponseStatus(HttpStatus.OK)
   public void setBucketCors(
         @Parameter(
               description = "${api_param.bucketName}") @PathVariable("bucketName") String bucketName,
         @RequestBody CORSConfiguration configuration) {
      // Same ordering as the GET: the save below is reached only when headBucket returns normally.
      bucketService.headBucket(bucketName);
      bucketCorsService.saveBucketCorsConfiguration(bucketName, configuration);
   }

   /**
    * Declared with 204 No Content while the matching PUT declares 200, so clients see different
    * success codes for writing and deleting CORS rules.
    */
   @Operation(operationId = "s3_delete_bucket_cors")
   @PreAuthTenantUser
   @DeleteMapping(path = "/s3/{bucketName}", params = "cors")
   @ResponseStatus(HttpStatus.NO_CONTENT)
   public void deleteBucketCors(
         @Parameter(
               description = "${api_param.bucketName}") @PathVariable("bucketName") String bucketName) {
      bucketService.headBucket(bucketName);
      // Deletion also goes through the CORS service rather than the proxy, keeping all three CORS
      // operations on one code path.
      bucketCorsService.deleteBucketCorsConfiguration(bucketName);
   }

   // == bucket encryption

   @Excluded(value = {
         @ExcludedOnPlatform(platform = PlatformType.ECS) })
   @Operation(operationId = "s3_get_bucket_encryption")
   @PreAuthTenantUser
   @GetMapping(path = "/s3/{bucketName}", params = "encryption",
         produces = { MediaType.APPLICATION_XML_VALUE,
               MediaType.APPLICATION_JSON_VALUE })
   public SSEConfiguration getBucketEncryption(
         @Parameter(
               description = "${api_param.bucketName}") @PathVariable("bucketName") String bucketName,
         HttpServletRequest request) {
      // The first flag is true only when getResponseType reports the JSON media type, telling the
      // proxy which response form the client wants; the second flag is always false from this
      // endpoint.
      return s3ServiceProxy.getBucketEncryption(bucketName,
            MediaType.APPLICATION_JSON.equals(getResponseType(request)),
            false);
   }

   /**
    * ECS is excluded without a qualifier, while the CLOUDIAN and AMAZON exclusions are each tied
    * to a payload value, kms and none respectively, so on those two platforms the exclusion
    * concerns particular bodies.
    */
   @Excluded(value = { @ExcludedOnPlatform(platform = PlatformType.ECS),
         @ExcludedOnPlatform(byPayload = "kms", platform = PlatformType.CLOUDIAN),
         @ExcludedOnPlatform(byPayload = "none", platform = PlatformType.AMAZON) })
   @Operation(operationId = "s3_put_bucket_encryption")
   @PreAuthTenantUser
   @PutMapping(path = "/s3/{bucketName}", params = "encryption")
   @Parameters(@Parameter(name = "Content-MD5",
         description = "${api_param.contentMD5}", in = ParameterIn.HEADER))
   @ResponseStatus(HttpStatus.OK)
   public void setBucketEncryption(
         @Parameter(
               description = "${api_param.bucketName}") @PathVariable("bucketName") String bucketName,
         @RequestBody SSEConfiguration conf,
         HttpServletRequest request) {

      // The request argument is unused, and the body carries no @Valid, so no bean validation runs
      // on it before the proxy call.
      s3ServiceProxy.setBucketEncryption(bucketName, conf);
   }

   /**
    * Returns 204 on success; unlike the GET, no response type is consulted because nothing is
    * returned.
    */
   @Excluded(value = { @ExcludedOnPlatform(platform = PlatformType.ECS) })
   @Operation(operationId = "s3_delete_bucket_encryption")
   @PreAuthTenantUser
   @DeleteMapping(path = "/s3/{bucketName}", params = "encryption")
   @ResponseStatus(HttpStatus.NO_CONTENT)
   public void deleteBucketEncryption(
         @Parameter(
               description = "${api_param.bucketName}") @PathVariable("bucketName") String bucketName,
         HttpServletRequest request) {
      s3ServiceProxy.deleteBucketEncryption(bucketName);
   }

   // == bucket inventory

   @Operation(operationId = "s3_get_bucket_inventory_configuration",
         hidden = true)
   @PreAuthTenantUser
   @GetMapping(path = "/s3/{bucketName}", params = { "inventory", PARAM_ID },
         produces = { MediaType.APPLICATION_XML_VALUE,
               MediaType.APPLICATION_JSON_VALUE })
   public InventoryConfiguration getBucketInventory(
         @Parameter(
               description = "${api_param.bucketName}") @PathVariable("bucketName") String bucketName,
         @Parameter(
               description = "${api_param.inventoryConfigId}") @RequestParam(PARAM_ID) String id,
         HttpServletRequest request) {
      // The mapping already requires an id parameter, so id is never absent when this runs; the
      // request argument is not used.
      return s3ServiceProxy.getBucketInventory(bucketName, id);
   }

   /**
    * hidden = true keeps this and the other inventory, analytics, metrics and accelerate
    * operations out of the generated OpenAPI document while Spring still routes requests to them.
    */
   @Operation(operationId = "s3_put_bucket_inventory_configuration",
         hidden = true)
   @PreAuthTenantUser
   @PutMapping(path = "/s3/{bucketName}", params = { "inventory", PARAM_ID })
   @ResponseStatus(HttpStatus.OK)
   public void setBucketInventory(
         @Parameter(
               description = "${api_param.bucketName}") @PathVariable("bucketName") String bucketName,
         @Parameter(
               description = "${api_param.inventoryConfigId}") @RequestParam(PARAM_ID) String id,
         @RequestBody InventoryConfiguration conf,
         HttpServletRequest request) {
      // The id from the query string and the body are passed separately, so any match between them
      // is left to the proxy.
      s3ServiceProxy.setBucketInventory(bucketName, id, conf);
   }

   /**
    * Uses 204 No Content on success, unlike the 200 of the PUT above.
    */
   @Operation(operationId = "s3_delete_bucket_inventory_configuration",
         hidden = true)
   @PreAuthTenantUser
   @DeleteMapping(path = "/s3/{bucketName}", params = { "inventory", PARAM_ID })
   @ResponseStatus(HttpStatus.NO_CONTENT)
   public void deleteBucketInventory(
         @Parameter(
               description = "${api_param.bucketName}") @PathVariable("bucketName") String bucketName,
         @Parameter(
               description = "${api_param.inventoryConfigId}") @RequestParam(PARAM_ID) String id,
         HttpServletRequest request) {
      // Deletes a single configuration by id; a request without an id does not match this mapping
      // at all.
      s3ServiceProxy.deleteBucketInventory(bucketName, id);
   }

   // == bucket analytics

   @Operation(operationId = "s3_get_bucket_analytics_configuration",
         hidden = true)
   @PreAuthTenantUser
   @GetMapping(path = "/s3/{bucketName}", params = { "analytics", PARAM_ID },
         produces = { MediaType.APPLICATION_XML_VALUE,
               MediaType.APPLICATION_JSON_VALUE })
   public AnalyticsConfiguration getBucketAnalytics(
         @Parameter(
               description = "${api_param.bucketName}") @PathVariable("bucketName") String bucketName,
         @Parameter(
               description = "${api_param.analyticsConfigId}") @RequestParam(PARAM_ID) String id,
         HttpServletRequest request) {
      // Same id rule as inventory: a GET carrying analytics but no id is served by
      // listBucketAnalyticsConfigurations instead.
      return s3ServiceProxy.getBucketAnalytics(bucketName, id);
   }

   /**
    * Hidden from the generated docs like the rest of the analytics group, but still routed.
    */
   @Operation(operationId = "s3_put_bucket_analytics_configuration",
         hidden = true)
   @PreAuthTenantUser
   @PutMapping(path = "/s3/{bucketName}", params = { "analytics", PARAM_ID })
   @ResponseStatus(HttpStatus.OK)
   public void setBucketAnalytics(
         @Parameter(
               description = "${api_param.bucketName}") @PathVariable("bucketName") String bucketName,
         @Parameter(
               description = "${api_param.analyticsConfigId}") @RequestParam(PARAM_ID) String id,
         @RequestBody AnalyticsConfiguration conf,
         HttpServletRequest request) {
      // The body is passed without @Valid, so no bean validation runs here.
      s3ServiceProxy.setBucketAnalytics(bucketName, id, conf);
   }

   /**
    * Returns 204 on success, matching the other delete handlers.
    */
   @Operation(operationId = "s3_delete_bucket_analytics_configuration",
         hidden = true)
   @PreAuthTenantUser
   @DeleteMapping(path = "/s3/{bucketName}", params = { "analytics", PARAM_ID })
   @ResponseStatus(HttpStatus.NO_CONTENT)
   public void deleteBucketAnalytics(
         @Parameter(
               description = "${api_param.bucketName}") @PathVariable("bucketName") String bucketName,
         @Parameter(
               description = "${api_param.analyticsConfigId}") @RequestParam(PARAM_ID) String id,
         HttpServletRequest request) {
      // Only bucket name and id reach the proxy; the request argument is unused.
      s3ServiceProxy.deleteBucketAnalytics(bucketName, id);
   }

   // == bucket lifecycle

   @Operation(operationId = "s3_get_bucket_lifecycle_configuration")
   @PreAuthTenantUser
   @GetMapping(path = "/s3/{bucketName}", params = "lifecycle",
         produces = { MediaType.APPLICATION_XML_VALUE,
               MediaType.APPLICATION_JSON_VALUE })
   public LifecycleConfiguration getBucketLifecycle(
         @Parameter(
               description = "${api_param.bucketName}") @PathVariable("bucketName") String bucketName,
         HttpServletRequest request) {
      // No JSON flag is passed here, unlike encryption and policy, so XML and JSON clients reach
      // the proxy with identical arguments.
      return s3ServiceProxy.getBucketLifecycle(bucketName);
   }

   /**
    * Content-MD5 is documented for the client but not read by this handler.
    */
   @Operation(operationId = "s3_put_bucket_lifecycle_configuration")
   @PreAuthTenantUser
   @PutMapping(path = "/s3/{bucketName}", params = "lifecycle")
   @Parameters(@Parameter(name = "Content-MD5",
         description = "${api_param.contentMD5}", in = ParameterIn.HEADER))
   @ResponseStatus(HttpStatus.OK)
   public void setBucketLifecycle(
         @Parameter(
               description = "${api_param.bucketName}") @PathVariable("bucketName") String bucketName,
         @Valid @RequestBody LifecycleConfiguration conf,
         HttpServletRequest request) {
      // @Valid makes Spring run bean validation on the body before this method; a body that fails
      // is rejected with a binding error and the proxy is never called.
      s3ServiceProxy.setBucketLifecycle(bucketName, conf);
   }

   /**
    * Returns 204 No Content on success.
    */
   @Operation(operationId = "s3_delete_bucket_lifecycle_configuration")
   @PreAuthTenantUser
   @DeleteMapping(path = "/s3/{bucketName}", params = "lifecycle")
   @ResponseStatus(HttpStatus.NO_CONTENT)
   public void deleteBucketLifecycle(
         @Parameter(
               description = "${api_param.bucketName}") @PathVariable("bucketName") String bucketName,
         HttpServletRequest request) {
      // The request argument is unused; only the bucket name is forwarded.
      s3ServiceProxy.deleteBucketLifecycle(bucketName);
   }

   // == bucket tagging

   @Excluded(value = { @ExcludedOnPlatform(platform = PlatformType.ECS) })
   @Operation(operationId = "s3_get_bucket_tagging")
   @PreAuthTenantUser
   @GetMapping(path = "/s3/{bucketName}", params = "tagging",
         produces = { MediaType.APPLICATION_XML_VALUE,
               MediaType.APPLICATION_JSON_VALUE })
   public Tagging getBucketTagging(
         @Parameter(
               description = "${api_param.bucketName}") @PathVariable("bucketName") String bucketName,
         HttpServletRequest request) {
      // Fail on a missing tag set unless the response is JSON
      boolean failIfAbsent =
            getResponseType(request) != MediaType.APPLICATION_JSON;
      // As with the policy handler below, the JSON/non-JSON split decides how an absent tag set
      // surfaces, but here the decision is left to the proxy rather than made in this class.
      return s3ServiceProxy.getBucketTagging(bucketName, failIfAbsent);
   }

   @Excluded(value = { @ExcludedOnPlatform(platform = PlatformType.ECS) })
   @Operation(operationId = "s3_put_bucket_tagging")
   @PreAuthTenantUser
   @PutMapping(path = "/s3/{bucketName}", params = "tagging")
   @Parameters(@Parameter(name = "Content-MD5",
         description = "${api_param.contentMD5}", in = ParameterIn.HEADER))
   @ResponseStatus(HttpStatus.NO_CONTENT)
   public void setBucketTagging(
         @Parameter(
               description = "${api_param.bucketName}") @PathVariable("bucketName") String bucketName,
         @Parameter(
               description = "${api_param.newTag}") @Valid @RequestBody Tagging tags,
         HttpServletRequest request) {
      // The validated tag set is forwarded whole; no merging with existing tags happens in this
      // class.
      s3ServiceProxy.setBucketTagging(bucketName, tags);
   }

   /**
    * Tagging GET, PUT and DELETE all carry the same ECS exclusion.
    */
   @Excluded(value = { @ExcludedOnPlatform(platform = PlatformType.ECS) })
   @Operation(operationId = "s3_delete_bucket_tagging")
   @PreAuthTenantUser
   @DeleteMapping(path = "/s3/{bucketName}", params = "tagging")
   @ResponseStatus(HttpStatus.NO_CONTENT)
   public void deleteBucketTagging(
         @Parameter(
               description = "${api_param.bucketName}") @PathVariable("bucketName") String bucketName,
         HttpServletRequest request) {
      // Returns 204 on success; only the bucket name is forwarded.
      s3ServiceProxy.deleteBucketTagging(bucketName);
   }

   // == bucket policy

   @Operation(operationId = "s3_get_bucket_policy")
   @PreAuthTenantUser
   @GetMapping(path = "/s3/{bucketName}", params = "policy",
         produces = { MediaType.APPLICATION_XML_VALUE,
               MediaType.APPLICATION_JSON_VALUE })
   public String getBucketPolicy(
         @Parameter(
               description = "${api_param.bucketName}") @PathVariable("bucketName") String bucketName,
         HttpServletRequest request) {
      // The policy is handled as raw text end to end, with no model object, which is why the
      // handler returns String.
      String policy = s3ServiceProxy.getBucketPolicy(bucketName);
      // isBlank treats null, empty and whitespace-only text alike. Example: a proxy result of ""
      // with an XML response type throws NO_SUCH_BUCKET_POLICY, while the same result for a JSON
      // client falls through and is returned as the body.
      if (StringUtils.isBlank(policy)
            && !MediaType.APPLICATION_JSON.equals(getResponseType(request))) {
         throw new VossException(ErrorCategory.NO_SUCH_BUCKET_POLICY);
      }
      // Reached for any non-blank policy, and for a blank one when the client asked for JSON.
      return policy;
   }

   /**
    * The body binds as a plain String, so the policy document is forwarded as raw text without
    * being parsed here.
    */
   @Operation(operationId = "s3_put_bucket_policy")
   @PreAuthTenantUser
   @PutMapping(path = "/s3/{bucketName}", params = "policy")
   @Parameters({
         @Parameter(name = "Content-MD5",
               description = "${api_param.contentMD5}", in = ParameterIn.HEADER),
         @Parameter(name = "x-amz-confirm-remove-self-bucket-access",
               description = "${api_param.confirmRemoveSelfBucketAccess}",
               in = ParameterIn.HEADER) })
   @ResponseStatus(HttpStatus.NO_CONTENT)
   public void setBucketPolicy(
         @Parameter(
               description = "${api_param.bucketName}") @PathVariable("bucketName") String bucketName,
         @RequestBody String conf,
         HttpServletRequest request) {

      // Both headers are read raw and may be null. Boolean.valueOf yields true only for "true" in
      // any letter case, so a missing header or a value such as "yes" or "1" becomes false.
      s3ServiceProxy.setBucketPolicy(bucketName, conf,
            request.getHeader("Content-MD5"),
            Boolean.valueOf(
                  request.getHeader("x-amz-confirm-remove-self-bucket-access")));
   }

   /**
    * Returns 204 No Content; no headers are read for deletion.
    */
   @Operation(operationId = "s3_delete_bucket_policy")
   @PreAuthTenantUser
   @DeleteMapping(path = "/s3/{bucketName}", params = "policy")
   @ResponseStatus(HttpStatus.NO_CONTENT)
   public void deleteBucketPolicy(
         @Parameter(
               description = "${api_param.bucketName}") @PathVariable("bucketName") String bucketName,
         HttpServletRequest request) {

      // Only the bucket name is forwarded; the request argument is unused.
      s3ServiceProxy.deleteBucketPolicy(bucketName);
   }

   // == bucket replication

   @Excluded(value = { @ExcludedOnPlatform(platform = PlatformType.OSIS) })
   @Operation(operationId = "s3_get_bucket_replication")
   @PreAuthTenantUser
   @GetMapping(path = "/s3/{bucketName}", params = "replication",
         produces = { MediaType.APPLICATION_XML_VALUE,
               MediaType.APPLICATION_JSON_VALUE })
   @Parameters(@Parameter(name = "x-amz-expected-bucket-owner",
         description = "${api_param.expectedBucketOwner}",
         in = ParameterIn.HEADER))
   public ReplicationConfiguration getBucketReplication(
         @Parameter(
               description = "${api_param.bucketName}") @PathVariable("bucketName") String bucketName,
         HttpServletRequest request) {
      // The whole request goes to the proxy instead of selected headers, so the
      // x-amz-expected-bucket-owner header documented above is not read in this class.
      return s3ServiceProxy.getBucketReplication(bucketName, request);
   }

   /**
    * On CLOUDIAN the exclusion lists the payload fields role, deleteMarkerReplication, filter and
    * priority; OSIS is excluded without qualifier, as on the replication GET and DELETE.
    */
   @Excluded(value = {
         @ExcludedOnPlatform(byPayload = { "role", "deleteMarkerReplication",
               "filter", "priority" }, platform = PlatformType.CLOUDIAN),
         @ExcludedOnPlatform(platform = PlatformType.OSIS) })
   @Operation(operationId = "s3_put_bucket_replication")
   @PreAuthTenantUser
   @PutMapping(path = "/s3/{bucketName}", params = { "replication" })
   @Parameters({ @Parameter(name = "x-amz-expected-bucket-owner",
         description = "${api_param.expectedBucketOwner}",
         in = ParameterIn.HEADER),
         @Parameter(name = "x-amz-bucket-object-lock-token",
               description = "${api_param.bucketObjectLockToken}",
               in = ParameterIn.HEADER) })
   @ResponseStatus(HttpStatus.OK)
   public void setBucketReplication(
         @Parameter(
               description = "${api_param.bucketName}") @PathVariable("bucketName") String bucketName,
         @RequestBody ReplicationConfiguration conf,
         HttpServletRequest request) {
      // Same hand-off of the full request as the GET, so both documented headers, expected owner
      // and object-lock token, are left for the proxy to read.
      s3ServiceProxy.setBucketReplication(bucketName, conf, request);
   }

   /**
    * Returns 204 No Content and, like the other replication handlers, is excluded on OSIS.
    */
   @Excluded(value = { @ExcludedOnPlatform(platform = PlatformType.OSIS) })
   @Operation(operationId = "s3_delete_bucket_replication")
   @PreAuthTenantUser
   @DeleteMapping(path = "/s3/{bucketName}", params = { "replication" })
   @Parameters(@Parameter(name = "x-amz-expected-bucket-owner",
         description = "${api_param.expectedBucketOwner}",
         in = ParameterIn.HEADER))
   @ResponseStatus(HttpStatus.NO_CONTENT)
   public void deleteBucketReplication(
         @Parameter(
               description = "${api_param.bucketName}") @PathVariable("bucketName") String bucketName,
         HttpServletRequest request) {
      // The request is passed whole here as well, so the expected-owner check, if any, happens in
      // the proxy.
      s3ServiceProxy.deleteBucketReplication(bucketName, request);
   }

   // == bucket website

   @Operation(operationId = "s3_get_bucket_website")
   @PreAuthTenantUser
   @GetMapping(path = "/s3/{bucketName}", params = { "website" },
         produces = { MediaType.APPLICATION_XML_VALUE,
               MediaType.APPLICATION_JSON_VALUE })
   public WebsiteConfiguration getBucketWebsite(
         @Parameter(
               description = "${api_param.bucketName}") @PathVariable("bucketName") String bucketName,
         HttpServletRequest request) {
      // The website configuration is returned unchanged for Spring to serialize in the negotiated
      // format.
      return s3ServiceProxy.getBucketWebsite(bucketName);
   }

   /**
    * Content-MD5 is documented but not read by this handler.
    */
   @Operation(operationId = "s3_put_bucket_website")
   @PreAuthTenantUser
   @PutMapping(path = "/s3/{bucketName}", params = "website")
   @Parameters(@Parameter(name = "Content-MD5",
         description = "${api_param.contentMD5}", in = ParameterIn.HEADER))
   @ResponseStatus(HttpStatus.OK)
   public void setBucketWebsite(
         @Parameter(
               description = "${api_param.bucketName}") @PathVariable("bucketName") String bucketName,
         @RequestBody WebsiteConfiguration conf,
         HttpServletRequest request) {
      // No @Valid on the body, so no bean validation runs before the proxy call.
      s3ServiceProxy.setBucketWebsite(bucketName, conf);
   }

   /**
    * Returns 204 No Content on success.
    */
   @Operation(operationId = "s3_delete_bucket_website")
   @PreAuthTenantUser
   @DeleteMapping(path = "/s3/{bucketName}", params = "website")
   @ResponseStatus(HttpStatus.NO_CONTENT)
   public void deleteBucketWebsite(
         @Parameter(
               description = "${api_param.bucketName}") @PathVariable("bucketName") String bucketName,
         HttpServletRequest request) {

      s3ServiceProxy.deleteBucketWebsite(bucketName);
   }

   // == bucket metrics

   @Operation(operationId = "s3_get_bucket_metrics_configuration",
         hidden = true)
   @PreAuthTenantUser
   @GetMapping(path = "/s3/{bucketName}", params = { "metrics", PARAM_ID },
         produces = { MediaType.APPLICATION_XML_VALUE,
               MediaType.APPLICATION_JSON_VALUE })
   public MetricsConfiguration getBucketMetrics(
         @Parameter(
               description = "${api_param.bucketName}") @PathVariable("bucketName") String bucketName,
         @Parameter(
               description = "${api_param.metricsConfigId}") @RequestParam(PARAM_ID) String id,
         HttpServletRequest request) {
      // The mapping requires id, so this handler serves only single-configuration requests; the
      // listing handler takes the rest.
      return s3ServiceProxy.getBucketMetrics(bucketName, id);
   }

   @Operation(operationId = "s3_put_bucket_metrics_configuration", hidden = true)
   @PreAuthTenantUser
   @PutMapping(path = "/s3/{bucketName}", params = { "metrics", PARAM_ID })
   public void setBucketMetrics(
         @Parameter(
               description = "${api_param.bucketName}") @PathVariable("bucketName") String bucketName,
         @Parameter(
               description = "${api_param.metricsConfigId}") @RequestParam(PARAM_ID) String id,
         @RequestBody MetricsConfiguration conf,
         HttpServletRequest request) {
      // The id and body are forwarded separately, without validation in this class.
      s3ServiceProxy.setBucketMetrics(bucketName, id, conf);
   }

   /**
    * Returns 204 No Content on success.
    */
   @Operation(operationId = "s3_delete_bucket_metrics_configuration",
         hidden = true)
   @PreAuthTenantUser
   @DeleteMapping(path = "/s3/{bucketName}", params = { "metrics", PARAM_ID })
   @ResponseStatus(HttpStatus.NO_CONTENT)
   public void deleteBucketMetrics(
         @Parameter(
               description = "${api_param.bucketName}") @PathVariable("bucketName") String bucketName,
         @Parameter(
               description = "${api_param.metricsConfigId}") @RequestParam(PARAM_ID) String id,
         HttpServletRequest request) {
      s3ServiceProxy.deleteBucketMetrics(bucketName, id);
   }

   // == bucket accelerate

   @Operation(operationId = "s3_get_bucket_accelerate_configuration",
         hidden = true)
   @PreAuthTenantUser
   @GetMapping(path = "/s3/{bucketName}", params = "accelerate",
         produces = { MediaType.APPLICATION_XML_VALUE,
               MediaType.APPLICATION_JSON_VALUE })
   public AccelerateConfiguration getBucketAccelerate(
         @Parameter(
               description = "${api_param.bucketName}") @PathVariable("bucketName") String bucketName,
         HttpServletRequest request) {
      // Hidden from the generated docs, like the accelerate PUT below.
      return s3ServiceProxy.getBucketAccelerate(bucketName);
   }

   @Operation(operationId = "s3_put_bucket_accelerate_configuration",
         hidden = true)
   @PreAuthTenantUser
   @PutMapping(path = "/s3/{bucketName}", params = "accelerate")
   @ResponseStatus(HttpStatus.OK)
   public void setBucketAccelerate(
         @Parameter(
               description = "${api_param.bucketName}") @PathVariable("bucketName") String bucketName,
         @RequestBody AccelerateConfiguration conf,
         HttpServletRequest request) {
      // The request argument is unused; only name and configuration are forwarded.
      s3ServiceProxy.setBucketAccelerate(bucketName, conf);
   }

   // == bucket logging

   @Excluded(value = { @ExcludedOnPlatform(platform = PlatformType.ECS) })
   @Operation(operationId = "s3_get_bucket_logging")
   @PreAuthTenantUser
   @GetMapping(path = "/s3/{bucketName}", params = "logging",
         produces = { MediaType.APPLICATION_XML_VALUE,
               MediaType.APPLICATION_JSON_VALUE })
   public BucketLoggingStatus getBucketLogging(
         @Parameter(
               description = "${api_param.bucketName}") @PathVariable("bucketName") String bucketName,
         HttpServletRequest request) {
      // The logging status is returned unchanged for serialization.
      return s3ServiceProxy.getBucketLogging(bucketName);
   }

   /**
    * Excluded on ECS, as is the logging GET.
    */
   @Excluded(value = { @ExcludedOnPlatform(platform = PlatformType.ECS) })
   @Operation(operationId = "s3_put_bucket_logging")
   @PreAuthTenantUser
   @PutMapping(path = "/s3/{bucketName}", params = "logging")
   @Parameters(@Parameter(name = "Content-MD5",
         description = "${api_param.contentMD5}", in = ParameterIn.HEADER))
   @ResponseStatus(HttpStatus.OK)
   public void setBucketLogging(
         @Parameter(
               description = "${api_param.bucketName}") @PathVariable("bucketName") String bucketName,
         @Parameter(description = "${api_param.setLogDelivery}") @RequestParam(value = "set-log-delivery", required = false, 
                                                 defaultValue = "false") Boolean setLogDelivery,
         @RequestBody BucketLoggingStatus conf, HttpServletRequest request) {
      // set-log-delivery is optional and defaults to false; a value Spring cannot convert to
      // Boolean fails binding before this method runs.
      s3ServiceProxy.setBucketLogging(bucketName, conf, setLogDelivery);
   }

   // == bucket versioning

   @Operation(operationId = "s3_get_bucket_versioning")
   @PreAuthTenantUser
   @GetMapping(path = "/s3/{bucketName}", params = "versioning",
         produces = { MediaType.APPLICATION_XML_VALUE,
               MediaType.APPLICATION_JSON_VALUE })
   public VersioningConfiguration getBucketVersioning(
         @Parameter(
               description = "${api_param.bucketName}") @PathVariable("bucketName") String bucketName,
         HttpServletRequest request) {
      // Versioning status is returned unchanged; no response-type flag is passed.
      return s3ServiceProxy.getBucketVersioning(bucketName);
   }

   /**
    * Both Content-MD5 and x-amz-mfa are documented, but only the MFA header is read below.
    */
   @Operation(operationId = "s3_put_bucket_versioning")
   @PreAuthTenantUser
   @PutMapping(path = "/s3/{bucketName}", params = "versioning")
   @Parameters({
         @Parameter(name = "Content-MD5",
               description = "${api_param.contentMD5}", in = ParameterIn.HEADER),
         @Parameter(name = "x-amz-mfa",
               description = "${api_param.mfa}", in = ParameterIn.HEADER) })
   @ResponseStatus(HttpStatus.OK)
   public void setBucketVersioning(
         @Parameter(
               description = "${api_param.bucketName}") @PathVariable("bucketName") String bucketName,
         @RequestBody VersioningConfiguration conf,
         HttpServletRequest request) {
      // A missing x-amz-mfa header reaches the proxy as null.
      s3ServiceProxy.setBucketVersioning(bucketName, conf,
            request.getHeader("x-amz-mfa"));
   }

   // == bucket location

   @Operation(operationId = "s3_get_bucket_location")
   @PreAuthTenantUser
   @GetMapping(path = "/s3/{bucketName}", params = "location",
         produces = { MediaType.APPLICATION_XML_VALUE,
               MediaType.APPLICATION_JSON_VALUE })
   public String getBucketLocation(
         @Parameter(
               description = "${api_param.bucketName}") @PathVariable("bucketName") String bucketName,
         HttpServletRequest request) {
      // The proxy returns only a region string; the XML body is built in this method, which is why
      // it returns String rather than a model type.
      String location = s3ServiceProxy.getBucketLocation(bucketName);

      // A blank or "US" location is reported as an empty constraint
      if (StringUtils.isBlank(location)
            || PARAM_REGION_US.equalsIgnoreCase(location)) {
         // Example: a proxy result of null, "", "  " or "us" yields this fixed body.
         return EMPTY_LOCATION;
      }

      // Example: "eu-west-1" becomes LOCATION_START + "eu-west-1" + LOCATION_END, a
      // LocationConstraint element with that text and no namespace attribute. Nothing branches on
      // response type, so JSON clients receive the same XML text.
      return LOCATION_START + location + LOCATION_END;
   }

   // == list all bucket analytics configurations

   @Operation(operationId = "s3_list_bucket_analytics_configurations",
         hidden = true)
   @PreAuthTenantUser
   @GetMapping(path = "/s3/{bucketName}", params = "analytics",
         produces = { MediaType.APPLICATION_XML_VALUE,
               MediaType.APPLICATION_JSON_VALUE })
   public ListAnalyticsConfigurationsResult listBucketAnalyticsConfigurations(
         @Parameter(
               description = "${api_param.bucketName}") @PathVariable("bucketName") String bucketName,
         @Parameter(
               description = "${api_param.continuationToken}") @RequestParam(
                           value = PARAM_CONTINUATION_TOKEN,
                           required = false) String continuationToken,
         HttpServletRequest request) {
      // Only requests without an id parameter reach here; a missing continuation token is passed
      // on as null.
      return s3ServiceProxy.listBucketAnalyticsConfigurations(bucketName,
            continuationToken);
   }

   // == list all bucket inventory configurations

   @Operation(operationId = "s3_list_bucket_inventory_configurations",
         hidden = true)
   @PreAuthTenantUser
   @GetMapping(path = "/s3/{bucketName}", params = "inventory",
         produces = { MediaType.APPLICATION_XML_VALUE,
               MediaType.APPLICATION_JSON_VALUE })
   public ListInventoryConfigurationsResult listBucketInventoryConfigurations(
         @Parameter(
               description = "${api_param.bucketName}") @PathVariable("bucketName") String bucketName,
         @Parameter(
               description = "${api_param.continuationToken}") @RequestParam(
                           value = PARAM_CONTINUATION_TOKEN,
                           required = false) String continuationToken,
         HttpServletRequest request) {
      // Mirrors the analytics listing: no id reaches here and a missing token is passed as null.
      return s3ServiceProxy.listBucketInventoryConfigurations(bucketName,
            continuationToken);
   }

   // == list all bucket metrics configurations

   @Operation(operationId = "s3_list_bucket_metrics_configurations",
         hidden = true)
   @PreAuthTenantUser
   @GetMapping(path = "/s3/{bucketName}", params = "metrics",
         produces = { MediaType.APPLICATION_XML_VALUE,
               MediaType.APPLICATION_JSON_VALUE })
   public ListMetricsConfigurations listBucketMetricsConfigurations(
         @Parameter(
               description = "${api_param.bucketName}") @PathVariable("bucketName") String bucketName,
         @Parameter(
               description = "${api_param.continuationToken}") @RequestParam(
                           value = PARAM_CONTINUATION_TOKEN,
                           required = false) String continuationToken,
         HttpServletRequest request) {
      // Same pattern for metrics: only id-less requests reach this handler, and the token may be
      // null.
      return s3ServiceProxy.listBucketMetricsConfigurations(bucketName,
            continuationToken);
   }

   // == multipart

   @Operation(operationId = "s3_list_multipart_uploads")
   @PreAuthNonProviderAdmin
   @GetMapping(path = "/s3/{bucketName}", params = "uploads",
         produces = { MediaType.APPLICATION_XML_VALUE,
               MediaType.APPLICATION_JSON_VALUE })
   public ListBucketUploadsResult listUploads(
         @Parameter(
               description = "${api_param.bucketName}") @PathVariable("bucketName") String bucketName,
         @Parameter(description = "${api_param.prefix}") @RequestParam(name = "prefix",
                     required = false) String prefix,
         @Parameter(description = "${api_param.delimiter}") @RequestParam(name = "delimiter",
                     required = false) String delimiter,
         @Parameter(description = "${api_param.encodingType}") @RequestParam(
                     name = "encoding-type",
                     required = false) String encodingType,
         @Parameter(description = "${api_param.maxUploads}") @RequestParam(name = "max-uploads",
                     required = false,
                     defaultValue = "1000") int maxUploads,
         @Parameter(description = "${api_param.keyMarker}") @RequestParam(name = "key-marker",
                     required = false) String keyMarker,
         @Parameter(description = "${api_param.uploadIdMarker}") @RequestParam(
                     name = "upload-id-marker",
                     required = false) String uploadIdMarker,
         HttpServletRequest request) {

      // Guarded by @PreAuthNonProviderAdmin, unlike the @PreAuthTenantUser used elsewhere here.
      // max-uploads defaults to 1000 when absent and binds to int, so a non-numeric value fails
      // conversion before this runs; no bound is enforced in this class. Other omitted parameters
      // reach the proxy as null.
      return s3ServiceProxy.listUploadsInBucket(bucketName, prefix, delimiter,
            encodingType, maxUploads, keyMarker, uploadIdMarker);
   }

   /**
    * Request payment GET and PUT are excluded on both ECS and CLOUDIAN, with no payload qualifier.
    */
   @Excluded(value = { @ExcludedOnPlatform(platform = PlatformType.ECS),
         @ExcludedOnPlatform(platform = PlatformType.CLOUDIAN) })
   @Operation(operationId = "s3_get_bucket_request_payment")
   @PreAuthTenantUser
   @GetMapping(path = "/s3/{bucketName}", params = "requestPayment",
         produces = { MediaType.APPLICATION_XML_VALUE,
               MediaType.APPLICATION_JSON_VALUE })
   public GetBucketRequestPaymentOutput getBucketRequestPayment(
         @Parameter(
               description = "${api_param.bucketName}") @PathVariable("bucketName") String bucketName) {
      // The output model is returned unchanged for serialization.
      return s3ServiceProxy.getBucketRequestPayment(bucketName);
   }

   /**
    * Shares the GET's exclusions; Content-MD5 is documented but not read.
    */
   @Excluded(value = { @ExcludedOnPlatform(platform = PlatformType.ECS),
         @ExcludedOnPlatform(platform = PlatformType.CLOUDIAN) })
   @Operation(operationId = "s3_put_bucket_request_payment")
   @PreAuthTenantUser
   @PutMapping(path = "/s3/{bucketName}", params = "requestPayment")
   @Parameters(@Parameter(name = "Content-MD5",
         description = "${api_param.contentMD5}", in = ParameterIn.HEADER))
   @ResponseStatus(HttpStatus.OK)
   public void setBucketRequestPayment(
         @Parameter(
               description = "${api_param.bucketName}") @PathVariable("bucketName") String bucketName,
         @RequestBody RequestPaymentConfiguration configuration) {
      // The configuration is forwarded without @Valid, so no bean validation runs here.
      s3ServiceProxy.setBucketRequestPayment(bucketName, configuration);
   }

   @Operation(operationId = "s3_set_public_access_block")
   @PreAuthTenantUser
   @PutMapping(path = "/s3/{bucketName}", params = "publicAccessBlock")
   @Parameters(@Parameter(name = "Content-MD5",
         description = "${api_param.contentMD5}", in = ParameterIn.HEADER))
   @ResponseStatus(HttpStatus.OK)
   public void setPublicAccessBlock(
         @Parameter(
               description = "${api_param.bucketName}") @PathVariable("bucketName") String bucketName,
         @RequestBody PublicAccessBlockConfiguration config) {
      // The body is forwarded without validation in this class; success returns 200.
      s3ServiceProxy.setPublicAccessBlock(bucketName, config);
   }

   @Operation(operationId = "s3_get_public_access_block")
   @PreAuthTenantUser
   @GetMapping(path = "/s3/{bucketName}", params = { "publicAccessBlock" },
         produces = { MediaType.APPLICATION_XML_VALUE,
               MediaType.APPLICATION_JSON_VALUE })
   public PublicAccessBlockConfiguration getPublicAccessBlock(
         @Parameter(
               description = "${api_param.bucketName}") @PathVariable("bucketName") String bucketName) {
      // The configuration is returned unchanged for Spring to serialize.
      return s3ServiceProxy.getPublicAccessBlock(bucketName);
   }

   /**
    * Returns 204 No Content on success.
    */
   @Operation(operationId = "s3_delete_public_access_block")
   @PreAuthTenantUser
   @DeleteMapping(path = "/s3/{bucketName}", params = "publicAccessBlock")
   @ResponseStatus(HttpStatus.NO_CONTENT)
   public void deletePublicAccessBlock(
         @Parameter(
               description = "${api_param.bucketName}") @PathVariable("bucketName") String bucketName) {
      // Only the bucket name is forwarded.
      s3ServiceProxy.deletePublicAccessBlock(bucketName);
   }

   @Operation(operationId = "s3_get_bucket_policy_status")
   @PreAuthTenantUser
   @GetMapping(path = "/s3/{bucketName}", params = { "policyStatus" },
         produces = { MediaType.APPLICATION_XML_VALUE,
               MediaType.APPLICATION_JSON_VALUE })
   public PolicyStatus getBucketPolicyStatus(
         @Parameter(
               description = "${api_param.bucketName}") @PathVariable("bucketName") String bucketName) {
      // Policy status is read-only here: this class maps only a GET for it.
      return s3ServiceProxy.getBucketPolicyStatus(bucketName);
   }

   /**
    * Object lock GET and PUT share the same ECS and CLOUDIAN exclusions.
    */
   @Excluded(value = { @ExcludedOnPlatform(platform = PlatformType.ECS),
         @ExcludedOnPlatform(platform = PlatformType.CLOUDIAN) })
   @Operation(operationId = "s3_put_object_lock_configuration")
   @PreAuthTenantUser
   @PutMapping(path = "/s3/{bucketName}", params = { "object-lock" })
   @Parameters({
         @Parameter(name = "x-amz-request-payer", description = "${api_param.requestPayer}",
                    in = ParameterIn.HEADER),
         @Parameter(name = "x-amz-bucket-object-lock-token",
                    description = "${api_param.bucketObjectLockToken}",
                    in = ParameterIn.HEADER),
         @Parameter(name = "Content-MD5", description = "${api_param.contentMD5}",
                    in = ParameterIn.HEADER) })
   @ApiResponses(@ApiResponse(responseCode = "200", description = "Success",
                              headers = { @Header(name = "x-amz-request-charged",
                                                  description = "${api_response_header.requestCharged}") }))
   public void setObjectLockConfiguration(
         @Parameter(description = "${api_param.bucketName}")
         @PathVariable("bucketName") String bucketName,
         @RequestBody ObjectLockConfiguration config, HttpServletRequest request,
         HttpServletResponse response) {
      // The request payer is taken from the request by S3RequestUtils, and the object-lock token
      // header is read raw and may be null; the proxy's boolean result reports whether the
      // requester was charged.
      boolean requesterCharged = s3ServiceProxy.setObjectLockConfiguration(bucketName,
            S3RequestUtils.extractRequestPayer(request), request.getHeader("x-amz-bucket-object-lock-token"),
            config);
      // Must follow the proxy call because its input is that call's result; it writes to the
      // servlet response, in line with the x-amz-request-charged header documented above. No
      // @ResponseStatus is set, so success is 200.
      S3RequestUtils.fillRequestCharged(response, requesterCharged);
   }

   @Excluded(value = { @ExcludedOnPlatform(platform = PlatformType.ECS),
         @ExcludedOnPlatform(platform = PlatformType.CLOUDIAN) })
   @Operation(operationId = "s3_get_object_lock_configuration")
   @PreAuthTenantUser
   @GetMapping(path = "/s3/{bucketName}", params = { "object-lock" },
         produces = { MediaType.APPLICATION_XML_VALUE,
               MediaType.APPLICATION_JSON_VALUE })
   public ObjectLockConfiguration getObjectLockConfiguration(
         @Parameter(
               description = "${api_param.bucketName}") @PathVariable("bucketName") String bucketName) {
      // The configuration is returned unchanged; no request-payer handling applies on this read.
      return s3ServiceProxy.getObjectLockConfiguration(bucketName);
   }

   /**
    * Returns 204 No Content and, unlike most PUT handlers here, declares no Content-MD5 header.
    */
   @Operation(operationId = "s3_put_bucket_notification_Configuration")
   @PreAuthTenantUser
   @PutMapping(path = "/s3/{bucketName}", params = "notification")
   @ResponseStatus(HttpStatus.NO_CONTENT)
   public void setBucketNotificationConfiguration(
         @Parameter(description = "${api_param.bucketName}") @PathVariable("bucketName") String bucketName,
         @RequestBody BucketNotificationConfiguration config) {
      // The notification configuration is forwarded without @Valid, so any checking happens in the
      // proxy.
      s3ServiceProxy.setBucketNotificationConfiguration(bucketName, config);
   }

   @Operation(operationId = "s3_get_bucket_notification_Configuration")
   @PreAuthTenantUser
   @GetMapping(path = "/s3/{bucketName}", params = "notification",
         produces = { MediaType.APPLICATION_XML_VALUE,
               MediaType.APPLICATION_JSON_VALUE })
   public BucketNotificationConfiguration getBucketNotificationConfiguration(
         @Parameter(
               description = "${api_param.bucketName}") @PathVariable("bucketName") String bucketName) {
      // The configuration from the proxy is returned unchanged for Spring to serialize as XML or
      // JSON.
      return s3ServiceProxy.getBucketNotificationConfiguration(bucketName);

   }

}
