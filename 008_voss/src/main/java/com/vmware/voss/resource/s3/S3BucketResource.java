/*
 * Serves S3-style bucket endpoints under /s3 and /s3/{bucketName}. Each handler checks or reshapes
 * its request and then hands the work to bucketService or objectService, which it inherits from
 * S3ResourceBase. Several handlers share the same path and HTTP method. Spring tells them apart by
 * which query parameters are present: a bare GET lists objects, while GET with acl or versions
 * reaches the ACL or version handlers. Most responses can be XML or JSON, and for some operations
 * the JSON form carries extra data. The S3 headers are read straight from the servlet request or
 * from the bound request objects. The @Parameters blocks only document those headers.
 */
package com.vmware.voss.resource.s3;

import com.vmware.voss.annotation.PreAuthNonProviderAdmin;
import com.vmware.voss.annotation.PreAuthTenantUser;
import com.vmware.voss.converter.S3EntityConverter;
import com.vmware.voss.data.model.BucketType;
import com.vmware.voss.error.InvalidArgumentException;
import com.vmware.voss.model.Page;
import com.vmware.voss.model.TenantUser;
import com.vmware.voss.model.s3.AccessControlPolicy;
import com.vmware.voss.model.s3.AclSetting;
import com.vmware.voss.model.s3.BucketEx;
import com.vmware.voss.model.s3.BucketFeatures;
import com.vmware.voss.model.s3.CreateBucketConfiguration;
import com.vmware.voss.model.s3.ListAllMyBucketsResult;
import com.vmware.voss.model.s3.ListBucketResult;
import com.vmware.voss.model.s3.ListVersionsResult;
import com.vmware.voss.param.PageOptions;
import com.vmware.voss.resource.s3.request.bucket.GetBucketRequest;
import com.vmware.voss.resource.s3.request.bucket.ListVersionsRequest;
import com.vmware.voss.resource.s3.request.bucket.SetBucketAclRequest;
import com.vmware.voss.service.impl.S3RequestUtils;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.Parameters;
import io.swagger.v3.oas.annotations.enums.ParameterIn;
import io.swagger.v3.oas.annotations.tags.Tag;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

/**
 * REST API for S3 bucket operations
 */
@Tag(name = "Bucket Management")
@RestController
public class S3BucketResource extends S3ResourceBase {

  /**
   * List buckets visible to the current user.
   *
   * @param offset         paging offset
   * @param limit          paging limit
   * @param order          sort order
   * @param filter         filter expression
   * @param servletRequest the http servletRequest
   * @return list bucket output
   */
  @Operation(operationId = "s3_list_buckets")
  @PreAuthTenantUser
  @GetMapping(path = "/s3",
      produces = { "application/xml", "application/json" })
  public ListAllMyBucketsResult getBuckets(
      @Parameter(description = "${api_param.offset}")
      @RequestParam(value = "offset", required = false, defaultValue = "0")
      Long offset,
      @Parameter(description = "${api_param.limit}")
      @RequestParam(value = "limit", required = false, defaultValue = "1000")
      Long limit,
      @Parameter(description = "${api_param.order}")
      @RequestParam(value = "order", required = false)
      String order,
      @Parameter(description = "${api_param.filter}")
      @RequestParam(value = "filter", required = false, defaultValue = "")
      String filter,
      HttpServletRequest servletRequest
  ) {
    // The caller is resolved once and passed to both converters as the owner shown in the result,
    // whichever format is picked below.
    TenantUser owner = getCurrentUser();
    // The raw offset and limit go through getOffset and getBucketLimit before paging. Omitted
    // parameters arrive as the defaults 0 and 1000 from the annotations above.
    PageOptions pageOptions = new PageOptions(getOffset(offset), getBucketLimit(limit), order, filter);
    Page<BucketEx> page = bucketService.listBuckets(pageOptions, false);
    // Hrefs are written onto the page items in place before conversion, so they reach either
    // representation.
    setBucketHref(servletRequest, page.getItems());
    // A JSON request gets the extended converter's result and an XML request gets the plain one.
    // Both are built from the same owner and page.
    return produceJsonResponse(servletRequest)
        ? S3EntityConverter.toListAllMyBucketsResultEx(owner, page)
        : S3EntityConverter.toListAllMyBucketsResult(owner, page);
  }

  /**
   * Create a bucket.
   *
   * @param bucketName     bucket name to be created
   * @param configuration  the bucket configuration
   * @param servletRequest the http servletRequest
   */
  @Operation(operationId = "s3_create_bucket")
  @PreAuthTenantUser
  @PutMapping(path = "/s3/{bucketName}", produces = { "application/xml", "application/json" })
  @Parameters( {
                 // These entries only document headers for the API spec. The method reads the ACL
                 // headers through extractAclSettings and the object-lock header directly from
                 // servletRequest.
                 @Parameter(name = "x-amz-acl", description = "${api_param.amzAcl}", in = ParameterIn.HEADER),
                 @Parameter(name = "x-amz-grant-read", description = "${api_param.grantRead}", in = ParameterIn.HEADER),
                 @Parameter(name = "x-amz-grant-write", description = "${api_param.grantWrite}", in = ParameterIn.HEADER),
                 @Parameter(name = "x-amz-grant-read-acp", description = "${api_param.grantReadAcp}", in = ParameterIn.HEADER),
                 @Parameter(name = "x-amz-grant-write-acp", description = "${api_param.grantWriteAcp}", in = ParameterIn.HEADER),
                 @Parameter(name = "x-amz-grant-full-control", description = "${api_param.grantFullControl}", in = ParameterIn.HEADER),
                 @Parameter(name = "x-amz-bucket-object-lock-enabled", description = "${api_param.bucketObjectLockEnabled}",
                     in = ParameterIn.HEADER)
               } )
  public void createBucket(
      @Parameter(description = "${api_param.bucketName}")
      @PathVariable("bucketName")
      String bucketName,
      @RequestBody(required = false)
      CreateBucketConfiguration configuration,
      HttpServletRequest servletRequest,
      HttpServletResponse response
  ) {
    // The bucket is assembled from three sources: the path name, the request headers and the
    // optional body. Buckets made through this endpoint are always of type NORMAL.
    BucketEx bucket = new BucketEx();
    bucket.setName(bucketName);
    bucket.setBucketType(BucketType.NORMAL);
    // ACL grants come from the x-amz-acl and x-amz-grant-* headers, with getOwner() supplied as
    // the owner.
    bucket.setAclSetting(S3RequestUtils.extractAclSettings(servletRequest, getOwner(), true));
    // The body is optional, so configuration can be null when it reaches extractRegion.
    bucket.setRegion(S3RequestUtils.extractRegion(configuration));
    // The object-lock value has three states. A missing header stays null. Boolean.valueOf yields
    // true only for "true" in any case, so a value such as "yes" becomes false.
    String objectLock =  servletRequest.getHeader("x-amz-bucket-object-lock-enabled");
    bucket.setObjectLock(objectLock == null ? null : Boolean.valueOf(objectLock));
    // The Location header is added only after creation returns. If createBucket throws, no
    // Location is set.
    bucketService.createBucket(bucket);

    // Location points back at the path this PUT was sent to, for example /s3/mybucket.
    response.addHeader("Location", getResourcePath(servletRequest));
  }


  /**
   * List objects in a bucket.
   *
   * @param request  get bucket request
   * @param response the http servlet response
   * @return list bucket output
   */
  @Operation(operationId = "s3_get_bucket")
  @PreAuthNonProviderAdmin
  @GetMapping(path = "/s3/{bucketName}",
      params = {
          "!acl", "!permissions", "!shared",
          "!all", "!cannedAcls", "!cors",
          "!encryption", "!inventory", "!analytics",
          "!lifecycle", "!tagging", "!policy",
          "!replication", "!website", "!metrics",
          "!accelerate", "!logging", "!versioning",
          "!versions", "!location",
          "!analytics", "!inventory",
          "!sync", "!uploads",
          "!requestPayment", "!publicAccessBlock",
          "!policyStatus", "!object-lock",
          "!notification", "!exist"
      },
      produces = { "application/xml", "application/json" })
  @Parameters( {
                 // The negated params list on the mapping keeps this handler from catching
                 // subresource requests. For example, GET /s3/b?acl goes to getBucketAcl and GET
                 // /s3/b?versions goes to listVersions. Only plain listing requests land here.
                 @Parameter(name = "bucketName", description = "${api_param.bucketName}", in = ParameterIn.PATH),
                 @Parameter(name = "x-amz-request-payer", description = "${api_param.requestPayer}", in = ParameterIn.HEADER)
               } )
  public ListBucketResult getBucket(
      GetBucketRequest request,
      HttpServletResponse response
  ) {

    // Inputs are checked before any service call, so a negative max-keys is rejected without
    // touching storage.
    nonNegativeValidation(request.getMaxKeys(), "max-keys");
    // The offset is normalised through the same getOffset used by bucket listing. The result is
    // written back into the request that objectService later reads.
    request.setOffset(getOffset(request.getOffset()));
    // encoding-type must be blank or "url" in any letter case. See validateEncodingType.
    validateEncodingType(request.getEncodingType());
    // Whether the listing is for a remote site depends on the current user, not on anything the
    // client sends.
    request.setRemoteSite(getCurrentUser().isRemote());
    // The requester-pays flag is taken from the raw request, which carries the x-amz-request-payer
    // header documented above.
    request.setRequesterPays(S3RequestUtils.extractRequestPayer(request.getRawRequest()));
    // Features are fetched before listing but are used only for the JSON encryption header further
    // down.
    BucketFeatures features = getBucketFeatures(request);
    ListBucketResult objects = objectService.listBucketObjects(request.getBucketName(), request);
    // The encryption header is added only when JSON is requested and features exist. XML listings
    // never carry it, and a blank encryption value is skipped inside addResponseHeaderIfNotBlank.
    if (request.requireJsonResponse() && features != null) {
      S3RequestUtils.addResponseHeaderIfNotBlank(response, "X-VMWARE-VOSS-ENCRYPTION", features.getEncryption());
    }
    return objects;
  }

  /**
   * Check bucket metadata.
   *
   * @param bucketName     bucket name to be checked
   * @param servletRequest the http servletRequest
   * @param response       the http servlet response
   */
  @CrossOrigin(exposedHeaders = {
      "Content-Type", "Content-Encoding",
      "Content-Disposition", "X-Frame-Options",
      "Location", "X-VMWARE-VOSS-KEY",
      "X-VMWARE-VOSS-CREATION-DATE", "X-VMWARE-VOSS-TENANT",
      "X-VMWARE-VOSS-OWNER", "X-VMWARE-VOSS-PATH",
      "X-VMWARE-VOSS-SIZE", "x-amz-storage-class",
      "x-amz-meta-*", "x-amz-meta-",
      "x-amz-copy-source", "REPLACE",
      "COPY", "X-Amz-Date",
      "x-amz-tagging", "x-amz-tagging-directive",
      "Accept-Encoding", "Accept-Language",
      "Content-Location", "Last-Modified",
      "ETag"
  })
  @Operation(operationId = "s3_head_bucket")
  @PreAuthNonProviderAdmin
  @RequestMapping(method = RequestMethod.HEAD, path = "/s3/{bucketName}")
  @ResponseStatus(HttpStatus.OK)
  public void headBucket(
      @Parameter(description = "${api_param.bucketName}")
      @PathVariable("bucketName")
      String bucketName,
      HttpServletRequest servletRequest,
      HttpServletResponse response
  ) {
    // Unlike getBucket, this handler dereferences features without a null check. HEAD answers only
    // with status 200 and headers.
    BucketFeatures features = bucketService.headBucket(bucketName);
    String encryption = features.getEncryption();
    // A blank or null encryption value leaves out the header entirely instead of sending an empty
    // one.
    if (StringUtils.isNotBlank(encryption)) {
      response.setHeader("X-VMWARE-VOSS-ENCRYPTION", encryption);
    }
    // The owner id header is set on every successful HEAD, whatever the encryption state.
    response.setHeader("X-VMWARE-VOSS-OWNER-ID", features.getOwnerId());
  }

  /**
   * Delete a bucket.
   *
   * @param bucketName     bucket name to be deleted
   * @param servletRequest the http servletRequest
   */
  @Operation(operationId = "s3_delete_bucket")
  @PreAuthTenantUser
  @DeleteMapping(path = "/s3/{bucketName}", params = {
      "!cors", "!encryption",
      "!inventory", "!lifecycle",
      "!tagging", "!policy",
      "!replication", "!website",
      "!metrics", "!analytics",
      "!publicAccessBlock"
  })
  @ResponseStatus(HttpStatus.NO_CONTENT)
  public void deleteBucket(
      @Parameter(description = "${api_param.bucketName}")
      @PathVariable("bucketName")
      String bucketName,
      HttpServletRequest servletRequest
  ) {
    // A success returns 204 No Content. DELETE requests carrying subresource parameters such as
    // ?cors or ?policy are excluded by the mapping and routed to other handlers.
    bucketService.deleteBucket(bucketName);
  }

  /**
   * Get ACL of a bucket.
   *
   * @param bucketName     bucket name
   * @param servletRequest the http servletRequest
   * @return access control policy
   */
  @Operation(operationId = "s3_get_bucket_acl")
  @PreAuthNonProviderAdmin
  @GetMapping(path = "/s3/{bucketName}", params = {
      "acl"
  }, produces = { "application/xml", "application/json" })
  @ResponseStatus(HttpStatus.OK)
  public AccessControlPolicy getBucketAcl(
      @Parameter(description = "${api_param.bucketName}")
      @PathVariable("bucketName")
      String bucketName,
      HttpServletRequest servletRequest
  ) {
    // The policy comes back unchanged from the service. Spring renders it as XML or JSON according
    // to the produces list.
    return bucketService.getBucketAcl(bucketName);
  }

  /**
   * Update bucket acl.
   * Specify ACL either by request body or by header.
   *
   * @param request  set bucket ACL request
   * @param policyFromBody ACL from body
   */
  @Operation(operationId = "s3_put_bucket_acl")
  @PreAuthNonProviderAdmin
  @PutMapping(path = "/s3/{bucketName}", params = "acl")
  @ResponseStatus(HttpStatus.OK)
  @Parameters( {
                 @Parameter(name = "bucketName", description = "${api_param.bucketName}", in = ParameterIn.PATH),
                 @Parameter(name = "x-amz-acl", description = "${api_param.amzAcl}", in = ParameterIn.HEADER),
                 @Parameter(name = "x-amz-grant-read", description = "${api_param.grantRead}", in = ParameterIn.HEADER),
                 @Parameter(name = "x-amz-grant-write", description = "${api_param.grantWrite}", in = ParameterIn.HEADER),
                 @Parameter(name = "x-amz-grant-read-acp", description = "${api_param.grantReadAcp}", in = ParameterIn.HEADER),
                 @Parameter(name = "x-amz-grant-write-acp", description = "${api_param.grantWriteAcp}", in = ParameterIn.HEADER),
                 @Parameter(name = "x-amz-grant-full-control", description = "${api_param.grantFullControl}", in = ParameterIn.HEADER),
                 @Parameter(name = "Content-MD5", description = "${api_param.contentMD5}", in = ParameterIn.HEADER)
               } )
  public void setBucketAcl(
      SetBucketAclRequest request,
      @Parameter(description = "${api_param.acl}")
      @RequestBody(required = false)
      AccessControlPolicy policyFromBody
  ) {
    // The bucket name comes from the bound request object, since this handler takes no path
    // variable.
    String bucketName = request.getBucketName();
    // getEffectiveAcl combines the optional body with the request's ACL information into one
    // setting. The branches below then pick exactly one form of it.
    AclSetting setting = request.getEffectiveAcl(policyFromBody);
    // Order of precedence: a non-empty map of header grants wins first. Next comes a policy
    // object, which is paired with request.fillOwner(). Last comes the canned ACL.
    if (MapUtils.isNotEmpty(setting.getAclInHeader())) {
      bucketService.setBucketAcl(bucketName, setting.getAclInHeader());
    } else if (setting.getAclPolicy() != null) {
      bucketService.setBucketAcl(bucketName, setting.getAclPolicy(), request.fillOwner());
    } else {
      // This branch runs when there are no header grants and no policy. Whatever canned value the
      // setting holds, possibly null, is passed on.
      bucketService.setBucketAcl(bucketName, setting.getCannedAcl());
    }
  }

  /**
   * Get versions of objects within a bucket.
   *
   * @param listVersionsRequest listVersions request
   * @return ListVersionsResult
   */
  @Operation(operationId = "s3_list_object_versions")
  @PreAuthNonProviderAdmin
  @GetMapping(path = "/s3/{bucketName}", params = "versions",
      produces = { "application/xml", "application/json" })
  @Parameters(@Parameter(name = "bucketName", description = "${api_param.bucketName}", in = ParameterIn.PATH))
  public ListVersionsResult listVersions(
      ListVersionsRequest listVersionsRequest
  ) {
    // Only max-keys is validated here. There is no offset normalisation or encoding-type check as
    // in getBucket.
    nonNegativeValidation(listVersionsRequest.getMaxKeys(), "max-keys");
    return objectService.listVersions(listVersionsRequest.getBucketName(), listVersionsRequest);
  }

  /**
   * Throws InvalidArgumentException, naming encoding-type, for any non-blank value other than
   * "url" in any case. For example, "URL" passes, "" passes and "base64" throws.
   */
  private void validateEncodingType(String encoding) {
    if (StringUtils.isNotBlank(encoding) && encoding.compareToIgnoreCase("url") != 0) {
      throw new InvalidArgumentException("ERROR_ILLEGAL_HEADER_VALUE", new Object[]{"encoding-type"});
    }
  }
}
