package com.vmware.voss.resource.s3;

import com.amazonaws.services.s3.model.RestoreObjectResult;
import com.vmware.voss.PlatformType;
import com.vmware.voss.annotation.Excluded;
import com.vmware.voss.annotation.ExcludedOnPlatform;
import com.vmware.voss.annotation.PreAuthNonProviderAdmin;
import com.vmware.voss.annotation.PreAuthTenantUser;
import com.vmware.voss.converter.ClientObjectConverter;
import com.vmware.voss.error.ErrorCategory;
import com.vmware.voss.error.VossException;
import com.vmware.voss.model.ContentResource;
import com.vmware.voss.model.s3.AclSetting;
import com.vmware.voss.model.s3.CompleteMultipartUpload;
import com.vmware.voss.model.s3.CompleteMultipartUploadResult;
import com.vmware.voss.model.s3.CopyPartResult;
import com.vmware.voss.model.s3.InitiateMultipartUploadResult;
import com.vmware.voss.model.s3.LegalHold;
import com.vmware.voss.model.s3.ListPartsOutput;
import com.vmware.voss.model.s3.RestoreRequest;
import com.vmware.voss.model.s3.Retention;
import com.vmware.voss.model.s3.SelectObjectContentRequest;
import com.vmware.voss.model.s3.Tagging;
import com.vmware.voss.model.s3.UploadPartResult;
import com.vmware.voss.resource.s3.request.object.ListPartsRequest;
import com.vmware.voss.service.impl.S3RequestUtils;
import com.vmware.voss.service.impl.S3ServiceProxy;
import com.vmware.voss.util.DateTimeHelper;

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
import org.springframework.core.io.Resource;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

/**
 * Handlers keep no per-request data in fields; everything flows through method parameters and the
 * HttpServletRequest/HttpServletResponse pair. getOwner(), used only when a multipart upload is
 * started, is not declared here and so comes in through S3ResourceBase.
 */
@Tag(name = "Object Management")
@RestController
public class S3ObjectProxyResource extends S3ResourceBase {
    /**
     * Set by Spring field injection after construction, so it stays null in an instance created
     * with new outside the container; every handler in this class hands its backend work to this
     * one object.
     */
    @Autowired
    S3ServiceProxy s3ServiceProxy;

    /**
     * Reads the tag set of an object, or of one version when versionId is given; a missing
     * versionId binds as null and is passed on as null. The returned Tagging is both the response
     * body, written as XML or JSON through content negotiation against the produces list, and the
     * source of the x-amz-version-id header.
     */
    @Excluded(@ExcludedOnPlatform(platform = PlatformType.ECS))
    @Operation(operationId = "s3_get_object_tagging")
    @PreAuthTenantUser
    @GetMapping(
        path = "/s3/{bucketName}/{objectKey}",
        params = "tagging",
        produces = {"application/xml",
            "application/json"})
    @ApiResponses( {
        // Documentation only: this declares x-amz-version-id for the OpenAPI output but does not
        // set it; the method body writes the header itself.
        @ApiResponse(responseCode = "200",
                description = "Success",
                headers = @Header(name = "x-amz-version-id",
                        description = "${api_response_header.versionId}"))})
    public Tagging getObjectTagging(@Parameter(description = "${api_param.bucketName}")
            @PathVariable("bucketName") String bucketName,
            @Parameter(description = "${api_param.objectKey}")
            @PathVariable("objectKey") String objectKey,
            @Parameter(description = "${api_param.versionId}")
            @RequestParam(value = "versionId", required = false) String versionId,
            HttpServletRequest request, HttpServletResponse response) {
        // Normalization happens here rather than in the folder variant, so a key taken from a
        // folder path and a key bound from {objectKey} reach the proxy in the same form.
        objectKey = S3RequestUtils.normalizeObjectKey(request, objectKey);
        Tagging result = s3ServiceProxy.getObjectTagging(bucketName, objectKey, versionId);
        // The header carries the version id reported by the proxy, not the requested one, so a
        // request without versionId can still receive whatever version the backend reports; the
        // helper used here is the one nearly every optional header in this class goes through.
        S3RequestUtils.addResponseHeaderIfNotBlank(response,
            "x-amz-version-id", result.getVersionId());
        return result;
    }

    @Operation(description = "Get tags for object in folder.", hidden = true)
    @PreAuthTenantUser
    @GetMapping(
        path = "/s3/{bucketName}/{folder}/**",
        params = "tagging",
        produces = {"application/xml",
            "application/json"})
    public Tagging getObjectTagging(@PathVariable("bucketName")
        String bucketName,
        @Parameter(description = "${api_param.versionId}")
        @RequestParam(value = "versionId", required = false) String versionId,
        HttpServletRequest request, HttpServletResponse response) {
        // Takes the key from the request rather than from a path variable, because no path
        // variable covers the segments matched by **.
        String objectPath = S3RequestUtils.extractObjectKey(request);
        // A plain call within the same instance, so any proxy-based advice on the target method is
        // not applied a second time; the target still normalizes the key and writes the version
        // header.
        return getObjectTagging(bucketName, objectPath, versionId, request, response);
    }

    @Excluded(@ExcludedOnPlatform(platform = PlatformType.ECS))
    @Operation(operationId = "s3_put_object_tagging")
    @PreAuthTenantUser
    @PutMapping(
        path = "/s3/{bucketName}/{objectKey}",
        params = "tagging")
    @ApiResponses( {
        @ApiResponse(responseCode = "200",
                description = "Success",
                headers = @Header(name = "x-amz-version-id",
                        description = "${api_response_header.versionId}"))})
    public void setObjectTagging(@Parameter(description = "${api_param.bucketName}")
            @PathVariable("bucketName") String bucketName,
            @Parameter(description = "${api_param.objectKey}")
            @PathVariable("objectKey") String objectKey,
            @Parameter(description = "${api_param.newTag}")
            @Valid @RequestBody Tagging tags,
            @Parameter(description = "${api_param.versionId}")
            @RequestParam(value = "versionId", required = false) String versionId,
            HttpServletRequest request, HttpServletResponse response) {
        // Normalized the same way as in getObjectTagging, so a write and a later read through the
        // same request path address the same stored key.
        objectKey = S3RequestUtils.normalizeObjectKey(request, objectKey);
          // The proxy call is nested inside the header call, so the tag write happens first and
          // its returned value is then offered as the header; if the proxy throws, no header is
          // added.
          S3RequestUtils.addResponseHeaderIfNotBlank(response,
            "x-amz-version-id", s3ServiceProxy.setObjectTagging(bucketName,
                objectKey, tags, versionId));
    }

    @Operation(description = "Set tags for object in folder", hidden = true)
    @PreAuthTenantUser
    @PutMapping(
        path = "/s3/{bucketName}/{folder}/**",
        params = "tagging")
    @ResponseStatus(HttpStatus.OK)
    public void setObjectTagging(@PathVariable("bucketName")
        String bucketName,
        @Valid @RequestBody Tagging tags,
        @Parameter(description = "${api_param.versionId}")
        @RequestParam(value = "versionId", required = false) String versionId,
        HttpServletRequest request, HttpServletResponse response) {
        // Same key recovery as every folder mapping in this class.
        String objectPath = S3RequestUtils.extractObjectKey(request);
        // Reuses the single-segment handler for normalization, the proxy call and the version
        // header; the body goes along already validated.
        setObjectTagging(bucketName, objectPath, tags, versionId, request, response);
    }

    @Excluded(@ExcludedOnPlatform(platform = PlatformType.ECS))
    @Operation(operationId = "s3_delete_object_tagging")
    @PreAuthTenantUser
    @DeleteMapping(
        path = "/s3/{bucketName}/{objectKey}",
        params = "tagging")
    @ResponseStatus(HttpStatus.NO_CONTENT)
    @ApiResponses( {
        @ApiResponse(responseCode = "204",
                description = "No Content",
                headers = @Header(name = "x-amz-version-id",
                        description = "${api_response_header.versionId}"))})
    public void deleteObjectTagging(@Parameter(description = "${api_param.bucketName}")
            @PathVariable("bucketName") String bucketName,
            @Parameter(description = "${api_param.objectKey}")
            @PathVariable("objectKey") String objectKey,
            @Parameter(description = "${api_param.versionId}")
            @RequestParam(value = "versionId", required = false) String versionId,
            HttpServletRequest request, HttpServletResponse response) {
        // The same normalization step as the read and write tagging handlers, so all three act on
        // one stored key for a given request path.
        objectKey = S3RequestUtils.normalizeObjectKey(request, objectKey);
        // Delete and header in one expression: the delete runs first and its returned value
        // becomes the header value.
        S3RequestUtils.addResponseHeaderIfNotBlank(response,
            "x-amz-version-id", s3ServiceProxy.deleteObjectTagging(bucketName, objectKey, versionId));
    }

    @Operation(description = "Delete tags for object in folder.", hidden = true)
    @PreAuthTenantUser
    @DeleteMapping(
        path = "/s3/{bucketName}/{folder}/**",
        params = "tagging")
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void deleteObjectTagging(@PathVariable("bucketName")
        String bucketName,
        @Parameter(description = "${api_param.versionId}")
        @RequestParam(value = "versionId", required = false) String versionId,
        HttpServletRequest request, HttpServletResponse response) {
        // Key recovered from the full request path, then normalized inside the delegated call.
        String objectPath = S3RequestUtils.extractObjectKey(request);
        deleteObjectTagging(bucketName, objectPath, versionId, request, response);
    }

    /**
     * Starts a multipart upload and returns the bucket, key and upload id that later part, list,
     * complete and abort requests send back in the uploadId parameter. ACL settings are derived
     * here; all other documented headers are left to the proxy, which receives the whole request.
     * The body holds only three fields, while abort date, abort rule id, encryption details and
     * the request-charged flag go out as headers.
     */
    @Operation(operationId = "s3_create_multipart_upload")
    @PreAuthNonProviderAdmin
    @PostMapping(
        path = "/s3/{bucketName}/{objectKey}",
        params = "uploads",
        produces = {"application/xml",
            "application/json"})
    @Parameters({
        // Documentation only: none of these headers is a method parameter; the code can reach them
        // only through the HttpServletRequest handed to extractAclSettings and to the proxy.
        @Parameter(name = "Cache-Control", description = "${api_param.cacheControl}", in = ParameterIn.HEADER),
        @Parameter(name = "Content-Disposition", description = "${api_param.contentDisposition}", in = ParameterIn.HEADER),
        @Parameter(name = "Content-Encoding", description = "${api_param.contentEncoding}", in = ParameterIn.HEADER),
        @Parameter(name = "Content-Language", description = "${api_param.contentLanguage}", in = ParameterIn.HEADER),
        @Parameter(name = "Content-Type", description = "${api_param.contentType}", in = ParameterIn.HEADER),
        @Parameter(name = "Expires", description = "${api_param.expires}", in = ParameterIn.HEADER),
        @Parameter(name = "x-amz-meta-*", description = "${api_param.metadata}", in = ParameterIn.HEADER),
        @Parameter(name = "x-amz-storage-class", description = "${api_param.storageClass}", in = ParameterIn.HEADER),
        @Parameter(name = "x-amz-tagging", description = "${api_param.tagging}", in = ParameterIn.HEADER),
        @Parameter(name = "x-amz-website-redirect-location", description = "${api_param.websiteRedirectLocation}", in = ParameterIn.HEADER),
        @Parameter(name = "x-amz-acl", description = "${api_param.amzAcl}", in = ParameterIn.HEADER),
        @Parameter(name = "x-amz-grant-read", description = "${api_param.grantRead}", in = ParameterIn.HEADER),
        @Parameter(name = "x-amz-grant-write", description = "${api_param.grantWrite}", in = ParameterIn.HEADER),
        @Parameter(name = "x-amz-grant-read-acp", description = "${api_param.grantReadAcp}", in = ParameterIn.HEADER),
        @Parameter(name = "x-amz-grant-write-acp", description = "${api_param.grantWriteAcp}", in = ParameterIn.HEADER),
        @Parameter(name = "x-amz-grant-full-control", description = "${api_param.grantFullControl}", in = ParameterIn.HEADER),
        @Parameter(name = "x-amz-server-side-encryption", description = "${api_param.sse}", in = ParameterIn.HEADER),
        @Parameter(name = "x-amz-server-side-encryption-aws-kms-key-id", description = "${api_param.kmsKeyId}", in = ParameterIn.HEADER),
        @Parameter(name = "x-amz-server-side-encryption-context", description = "${api_param.kmsContext}", in = ParameterIn.HEADER),
        @Parameter(name = "x-amz-server-side-encryption-customer-algorithm", description = "${api_param.customerAlgorithm}", in = ParameterIn.HEADER),
        @Parameter(name = "x-amz-server-side-encryption-customer-key", description = "${api_param.customerKey}", in = ParameterIn.HEADER),
        @Parameter(name = "x-amz-server-side-encryption-customer-key-md5", description = "${api_param.customerKeyMD5}", in = ParameterIn.HEADER),
        @Parameter(name = "x-amz-object-lock-legal-hold", description = "${api_param.objectLockLegalHold}", in = ParameterIn.HEADER),
        @Parameter(name = "x-amz-object-lock-mode", description = "${api_param.objectLockMode}", in = ParameterIn.HEADER),
        @Parameter(name = "x-amz-object-lock-retain-until-date", description = "${api_param.objectLockRetainUntilDate}", in = ParameterIn.HEADER),
        @Parameter(name = "x-amz-request-payer", description = "${api_param.requestPayer}", in = ParameterIn.HEADER)
    })
    @ApiResponses( {
        @ApiResponse(responseCode = "200",
                description = "Success",
                headers = {@Header(name = "x-amz-abort-date", description = "${api_response_header.abortDate}"),
                    @Header(name = "x-amz-abort-rule-id", description = "${api_response_header.abortRuleId}"),
                    @Header(name = "x-amz-request-charged", description = "${api_response_header.requestCharged}"),
                    @Header(name = "x-amz-server-side-encryption",
                    description = "${api_response_header.sse}"),
                    @Header(name = "x-amz-server-side-encryption-customer-algorithm",
                    description = "${api_param.customerAlgorithm}"),
                    @Header(name = "x-amz-server-side-encryption-customer-key-md5",
                    description = "${api_param.customerKeyMD5}")})})
    public InitiateMultipartUploadResult initiateMultipartUpload(@Parameter(description = "${api_param.bucketName}")
        @PathVariable("bucketName") String bucketName,
        @Parameter(description = "${api_param.objectKey}")
        @PathVariable("objectKey") String objectKey,
        HttpServletRequest request, HttpServletResponse response) {
        // Normalized before the proxy call; the key the client receives in the body comes from the
        // proxy result, not from this variable.
        objectKey = S3RequestUtils.normalizeObjectKey(request, objectKey);
        // ACL settings are derived from the request together with the owner from getOwner(); the
        // third argument is fixed to false here, and the result travels to the proxy separately
        // from the raw request.
        AclSetting aclSetting = S3RequestUtils.extractAclSettings(request,
            getOwner(), false);
        // The raw request goes along with the ACL settings, so headers not extracted in this
        // method, such as metadata, storage class or encryption values, are still available to the
        // proxy.
        InitiateMultipartUploadResult result = s3ServiceProxy.initiateMultipartUpload(bucketName,
            objectKey, aclSetting, request);
        // The abort date may be absent; this null check keeps null away from formatByRFC1123 and
        // simply leaves the x-amz-abort-date header out. When present it is sent in RFC 1123 form.
        if (result.getAbortDate() != null) {
            S3RequestUtils.addResponseHeaderIfNotBlank(response,
                "x-amz-abort-date", DateTimeHelper.formatByRFC1123(result.getAbortDate()));
        }
        // Unlike the date, the rule id needs no formatting, so it goes straight to the helper.
        S3RequestUtils.addResponseHeaderIfNotBlank(response,
                "x-amz-abort-rule-id", result.getAbortRuleId());
        // Copies the server-side encryption fields of the result into the encryption response
        // headers documented above.
        S3RequestUtils.fillSSEResultBaseResponseHeader(response, result);
        // Turns the result's requester-charged flag into the x-amz-request-charged header.
        S3RequestUtils.fillRequestCharged(response, result.isRequesterCharged());
        // A fresh result is built so that only bucket, key and uploadId are serialized; bucketName
        // is the path value as sent, while key and upload id come from the proxy result.
        return new InitiateMultipartUploadResult(bucketName, result.getKey(),
            result.getUploadId());
    }

    /**
     * Folder-path counterpart of initiateMultipartUpload; the key recovered from the request is
     * normalized inside the delegated call, and ACL and header handling are shared.
     */
    @Operation(description = "Init multipart upload in folder.", hidden = true)
    @PreAuthNonProviderAdmin
    @PostMapping(
        path = "/s3/{bucketName}/{folder}/**",
        params = "uploads",
        produces = {"application/xml",
            "application/json"})
    public InitiateMultipartUploadResult initiateMultipartUpload(@PathVariable("bucketName") String bucketName,
        HttpServletRequest request, HttpServletResponse response) {
        // The key comes from the whole request path, as for every folder mapping.
        String objectPath = S3RequestUtils.extractObjectKey(request);
        return initiateMultipartUpload(bucketName, objectPath, request, response);
    }

    /**
     * Completes a multipart upload by passing the client's part list to the proxy. The uploadId
     * query parameter both selects this mapping over initiateMultipartUpload, which requires
     * uploads instead, and names the upload. The completed object's version id, expiration,
     * encryption details and request-charged flag are sent as headers, and the proxy result is
     * also the body.
     */
    @Operation(operationId = "s3_complete_multipart_upload")
    @PreAuthNonProviderAdmin
    @PostMapping(
        path = "/s3/{bucketName}/{objectKey}",
        params = "uploadId",
        produces = {"application/xml",
            "application/json"})
    @Parameters({
        @Parameter(name = "x-amz-request-payer", description = "${api_param.requestPayer}", in = ParameterIn.HEADER)
    })
    @ApiResponses( {
        @ApiResponse(responseCode = "200",
            description = "Success",
            headers = {@Header(name = "x-amz-expiration", description = "${api_response_header.expiration}"),
                @Header(name = "x-amz-server-side-encryption", description = "${api_response_header.sse}"),
                @Header(name = "x-amz-version-id", description = "${api_response_header.versionId}"),
                @Header(name = "x-amz-request-charged", description = "${api_response_header.requestCharged}")}) })
    public CompleteMultipartUploadResult completeMultipartUpload(@Parameter(description = "${api_param.bucketName}")
        @PathVariable("bucketName") String bucketName,
        @Parameter(description = "${api_param.objectKey}")
        @PathVariable("objectKey") String objectKey,
        @Parameter(description = "${api_param.uploadId}")
        @RequestParam("uploadId") String uploadId,
        @RequestBody CompleteMultipartUpload upload,
        HttpServletRequest request, HttpServletResponse response) {
        // A request without uploadId never matches this mapping, but ?uploadId= does match and
        // binds an empty string; isBlank also catches a whitespace-only value, so both end as
        // NO_SUCH_UPLOAD before any key work or backend call.
        if (StringUtils.isBlank(uploadId)) {
            throw new VossException(ErrorCategory.NO_SUCH_UPLOAD);
        }
        // Normalized only after the uploadId check, so a blank id fails without touching the key.
        objectKey = S3RequestUtils.normalizeObjectKey(request, objectKey);
        // This proxy call does not receive the request, so the request-payer value is extracted
        // here and passed as its own argument.
        CompleteMultipartUploadResult result = s3ServiceProxy.completeMultipartUpload(bucketName,
            objectKey, uploadId, upload, S3RequestUtils.extractRequestPayer(request));
        // The version id of the completed object, as reported by the proxy, goes out as
        // x-amz-version-id.
        S3RequestUtils.addResponseHeaderIfNotBlank(response,
            "x-amz-version-id", result.getVersionId());
        // The expiration header is a single string assembled from the result's expiry date and
        // rule id by extractExpirationHeader and offered to the same helper as the other optional
        // headers.
        S3RequestUtils.addResponseHeaderIfNotBlank(response,
                "x-amz-expiration",
                S3RequestUtils.extractExpirationHeader(result.getExpiryDate(),
                result.getRuleId()));
        S3RequestUtils.fillSSEResultBaseResponseHeader(response, result);
        S3RequestUtils.fillRequestCharged(response, result.isRequesterCharged());
        // Returned whole, unlike initiateMultipartUpload, which rebuilds a trimmed result for the
        // body.
        return result;
    }

    /**
     * Folder-path counterpart of completeMultipartUpload; the blank-uploadId check, normalization
     * and header writing all happen in the delegated call.
     */
    @Operation(description = "Complete multipart upload in folder.", hidden = true)
    @PreAuthNonProviderAdmin
    @PostMapping(
        path = "/s3/{bucketName}/{folder}/**",
        params = "uploadId",
        produces = {"application/xml",
            "application/json"})
    public CompleteMultipartUploadResult completeMultipartUpload(@PathVariable("bucketName") String bucketName,
        @RequestParam("uploadId") String uploadId,
        @RequestBody CompleteMultipartUpload upload,
        HttpServletRequest request, HttpServletResponse response) {
        String objectPath = S3RequestUtils.extractObjectKey(request);
        return completeMultipartUpload(bucketName, objectPath, uploadId, upload, request,
            response);
    }

    @Operation(operationId = "s3_abort_multipart_upload")
    @PreAuthNonProviderAdmin
    @DeleteMapping(
        path = "/s3/{bucketName}/{objectKey}",
        params = "uploadId")
    @Parameters({
        @Parameter(name = "x-amz-request-payer", description = "${api_param.requestPayer}", in = ParameterIn.HEADER)
    })
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void abortMultipartUpload(@Parameter(description = "${api_param.bucketName}")
            @PathVariable("bucketName") String bucketName,
        @Parameter(description = "${api_param.objectKey}")
        @PathVariable("objectKey") String objectKey,
        @Parameter(description = "${api_param.uploadId}")
        @RequestParam("uploadId") String uploadId,
        HttpServletRequest request) {
        // Normalized the same way as in the other multipart handlers, so the abort targets the key
        // the upload was started on through the same path.
        objectKey = S3RequestUtils.normalizeObjectKey(request, objectKey);
        // Only the payer value is taken from the request; the proxy call receives no request
        // object here.
        s3ServiceProxy.abortMultipartUpload(bucketName, objectKey, uploadId, S3RequestUtils.extractRequestPayer(request));
    }

    @Operation(description = "Abort multipart upload in folder", hidden = true)
    @PreAuthNonProviderAdmin
    @DeleteMapping(
        path = "/s3/{bucketName}/{folder}/**",
        params = "uploadId")
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void abortMultipartUpload(@PathVariable("bucketName") String bucketName,
            @RequestParam("uploadId") String uploadId,
            HttpServletRequest request) {
        // Key recovered from the request path, then normalized by the delegated call.
        String objectPath = S3RequestUtils.extractObjectKey(request);
        abortMultipartUpload(bucketName, objectPath, uploadId, request);
    }

    /**
     * Uploads one part of a multipart upload from the request body. headers = "!x-amz-copy-source"
     * limits this mapping to requests without that header; the same path and parameters with the
     * header go to copyUploadPart, so the two never compete for one request. partNumber is an
     * Integer, so a non-numeric value fails conversion before the method runs. The reply has no
     * body; ETag, encryption details and the request-charged flag are headers.
     */
    @Operation(operationId = "s3_upload_part")
    @PreAuthNonProviderAdmin
    @PutMapping(
        path = "/s3/{bucketName}/{objectKey}",
        params = {"partNumber", "uploadId"},
        headers = "!x-amz-copy-source")
    @Parameters({
        @Parameter(name = "Content-Length", description = "${api_param.contentLength}", in = ParameterIn.HEADER),
        @Parameter(name = "Content-MD5", description = "${api_param.contentMD5}", in = ParameterIn.HEADER),
        @Parameter(name = "x-amz-server-side-encryption-customer-algorithm", description = "${api_param.customerAlgorithm}", in = ParameterIn.HEADER),
        @Parameter(name = "x-amz-server-side-encryption-customer-key", description = "${api_param.customerKey}", in = ParameterIn.HEADER),
        @Parameter(name = "x-amz-server-side-encryption-customer-key-md5", description = "${api_param.customerKeyMD5}", in = ParameterIn.HEADER),
        @Parameter(name = "x-amz-request-payer", description = "${api_param.requestPayer}", in = ParameterIn.HEADER)
    })
    @ApiResponses( {
        @ApiResponse(responseCode = "200",
            description = "Success",
            headers = {@Header(name = "ETag", description = "${api_response_header.etag}"),
                @Header(name = "x-amz-server-side-encryption", description = "${api_response_header.sse}"),
                @Header(name = "x-amz-server-side-encryption-customer-algorithm", description = "${api_param.customerAlgorithm}"),
                @Header(name = "x-amz-server-side-encryption-customer-key-md5", description = "${api_param.customerKeyMD5}"),
                @Header(name = "x-amz-request-charged", description = "${api_response_header.requestCharged}")})})
    @ResponseStatus(HttpStatus.OK)
    public void uploadPart(@Parameter(description = "${api_param.bucketName}")
        @PathVariable("bucketName") String bucketName,
        @Parameter(description = "${api_param.objectKey}")
        @PathVariable("objectKey") String objectKey,
        @Parameter(description = "${api_param.partNumber}")
        @RequestParam("partNumber") Integer partNumber,
        @Parameter(description = "${api_param.uploadId}")
        @RequestParam("uploadId") String uploadId,
        HttpServletRequest request, HttpServletResponse response) {
        // The Content-MD5 header is checked against a base64 pattern before anything else, ahead
        // of the proxy call that consumes the request; getHeader yields null when the header is
        // absent.
        S3RequestUtils.validateContentMD5Base64Pattern(
            request.getHeader("Content-MD5"));
        // Normalized after the digest check, so a malformed digest is handled before any key work.
        objectKey = S3RequestUtils.normalizeObjectKey(request, objectKey);
        // The request itself carries the part data and headers such as Content-Length and the
        // customer encryption key to the proxy; partNumber and uploadId tie the part to an upload
        // started by initiateMultipartUpload.
        UploadPartResult result = s3ServiceProxy.uploadPart(bucketName, objectKey, partNumber,
            uploadId, request);
        // The ETag is wrapped in double quotes by doubleQuotes, the quoted form S3 clients receive
        // for ETags and later list in the CompleteMultipartUpload body.
        S3RequestUtils.addResponseHeaderIfNotBlank(response,
                "ETag", ClientObjectConverter.doubleQuotes(result.getETag()));
        // Encryption fields of the part result are copied into the same headers as for
        // initiateMultipartUpload.
        S3RequestUtils.fillSSEResultBaseResponseHeader(response, result);
        S3RequestUtils.fillRequestCharged(response, result.isRequesterCharged());
    }

    /**
     * Folder-path counterpart of uploadPart; the negated header condition is repeated so folder
     * requests split between plain and copy part uploads exactly like single-segment ones.
     */
    @Operation(description = "Upload multipart upload part in folder", hidden = true)
    @PreAuthNonProviderAdmin
    @PutMapping(
        path = "/s3/{bucketName}/{folder}/**",
        params = {"partNumber", "uploadId"},
        headers = "!x-amz-copy-source")
    @ResponseStatus(HttpStatus.OK)
    public void uploadPart(@PathVariable("bucketName") String bucketName,
            @RequestParam("partNumber") Integer partNumber,
            @RequestParam("uploadId") String uploadId,
            HttpServletRequest request, HttpServletResponse response) {
        String objectPath = S3RequestUtils.extractObjectKey(request);
        uploadPart(bucketName, objectPath, partNumber, uploadId, request, response);
    }

    /**
     * Lists the parts uploaded so far for one upload. The ListPartsRequest parameter has no
     * annotation, so Spring fills it by data binding from the query parameters and the URI
     * template variables, which is where bucketName and objectKey come from. The proxy result is
     * the body, with abort details and the request-charged flag written as headers.
     */
    @Operation(operationId = "s3_list_parts")
    @PreAuthNonProviderAdmin
    @GetMapping(
        path = "/s3/{bucketName}/{objectKey}",
        params = "uploadId",
        produces = {"application/xml",
            "application/json"})
    @Parameters({
        @Parameter(name = "x-amz-request-payer", description = "${api_param.requestPayer}", in = ParameterIn.HEADER)
    })
    @ApiResponses( {
        @ApiResponse(responseCode = "200",
            description = "Success",
            headers = {@Header(name = "x-amz-abort-date", description = "${api_response_header.abortDate}"),
                @Header(name = "x-amz-abort-rule-id", description = "${api_response_header.abortRuleId}"),
                @Header(name = "x-amz-request-charged", description = "${api_response_header.requestCharged}")}) })
    public ListPartsOutput listParts(HttpServletRequest request,
            HttpServletResponse response, ListPartsRequest listPartsRequest) {
        // The key is read from the bound request object and normalized here, so the folder variant
        // only has to overwrite it before delegating.
        String objectKey = S3RequestUtils.normalizeObjectKey(request,
            listPartsRequest.getObjectKey());
        // Each bound field is passed separately, together with the payer value taken from the
        // request; the request object itself is not passed to the proxy.
        ListPartsOutput result = s3ServiceProxy.listParts(listPartsRequest.getBucketName(),
            objectKey, listPartsRequest.getUploadId(), listPartsRequest.getEncodingType(),
            listPartsRequest.getMaxParts(), listPartsRequest.getPartNumberMarker(),
                S3RequestUtils.extractRequestPayer(request));
        // Same null guard as in initiateMultipartUpload: no abort date, no x-amz-abort-date
        // header, and no null handed to the formatter.
        if (result.getAbortDate() != null) {
            S3RequestUtils.addResponseHeaderIfNotBlank(response,
                "x-amz-abort-date", DateTimeHelper.formatByRFC1123(result.getAbortDate()));
        }
        S3RequestUtils.addResponseHeaderIfNotBlank(response,
                "x-amz-abort-rule-id", result.getAbortRuleId());
        S3RequestUtils.fillRequestCharged(response,result.isRequesterCharged());
        // Returned whole as the body, unlike the trimmed result built when an upload is started.
        return result;
    }

    /**
     * Folder-path counterpart of listParts. Its parameter list is identical to listParts, so Java
     * cannot overload the name, which is why this method alone among the folder variants is named
     * differently. bucketName is still bound from the {bucketName} variable.
     */
    @Operation(description = "List parts for multipart upload in folder.", hidden = true)
    @PreAuthNonProviderAdmin
    @GetMapping(
        path = "/s3/{bucketName}/{folder}/**",
        params = "uploadId",
        produces = {"application/xml",
            "application/json"})
    public ListPartsOutput listFolderParts(HttpServletRequest request,
            HttpServletResponse response, ListPartsRequest listPartsRequest) {
        // The folder path binds no objectKey: the key is taken from the path, as the other folder
        // mappings do, and normalized in listParts.
        listPartsRequest.setObjectKey(S3RequestUtils.extractObjectKey(request));
        // listParts then normalizes the overwritten key and passes the other bound fields on
        // unchanged.
        return listParts(request, response, listPartsRequest);
    }

    /**
     * Fills one part of a multipart upload from an existing object named by x-amz-copy-source;
     * this mapping is taken only when that header is present, the mirror of uploadPart. Source,
     * range and conditional headers stay in the request handed to the proxy. The CopyPartResult is
     * the body, and its version id goes out as x-amz-copy-source-version-id.
     */
    @Operation(operationId = "s3_upload_part_copy")
    @PreAuthNonProviderAdmin
    @PutMapping(
        path = "/s3/{bucketName}/{objectKey}",
        params = {"partNumber", "uploadId"},
        headers = "x-amz-copy-source",
        produces = {"application/xml",
            "application/json"})
    @Parameters({
        // Documentation only: none of these headers is bound to a method parameter; they are read
        // from the request inside the proxy call.
        @Parameter(name = "x-amz-copy-source",
            description = "${api_param.copySource}", in = ParameterIn.HEADER),
        @Parameter(name = "x-amz-copy-source-range", description = "${api_param.copyRange}", in = ParameterIn.HEADER),
        @Parameter(name = "x-amz-server-side-encryption-customer-algorithm",
            description = "${api_param.customerAlgorithm}", in = ParameterIn.HEADER),
        @Parameter(name = "x-amz-server-side-encryption-customer-key", description = "${api_param.customerKey}", in = ParameterIn.HEADER),
        @Parameter(name = "x-amz-server-side-encryption-customer-key-md5", description = "${api_param.customerKeyMD5}", in = ParameterIn.HEADER),
        @Parameter(name = "x-amz-copy-source-server-side-encryption-customer-algorithm", description = "${api_param.customerAlgorithm}", in = ParameterIn.HEADER),
        @Parameter(name = "x-amz-copy-source-server-side-encryption-customer-key", description = "${api_param.customerKey}", in = ParameterIn.HEADER),
        @Parameter(name = "x-amz-copy-source-server-side-encryption-customer-key-md5", description = "${api_param.customerKeyMD5}", in = ParameterIn.HEADER),
        @Parameter(name = "x-amz-copy-source-if-match", description = "${api_param.copySourceIfMatch}", in = ParameterIn.HEADER),
        @Parameter(name = "x-amz-copy-source-if-none-match", description = "${api_param.copySourceIfNoneMatch}", in = ParameterIn.HEADER),
        @Parameter(name = "x-amz-copy-source-if-modified-since", description = "${api_param.copySourceIfModifiedSince}", in = ParameterIn.HEADER),
        @Parameter(name = "x-amz-copy-source-if-unmodified-since", description = "${api_param.copySourceIfUnmodifiedSince}", in = ParameterIn.HEADER),
        @Parameter(name = "x-amz-request-payer", description = "${api_param.requestPayer}", in = ParameterIn.HEADER)
    })
    @ApiResponses( {
        @ApiResponse(responseCode = "200",
            description = "Success",
            headers = {@Header(name = "x-amz-copy-source-version-id", description = "${api_response_header.copySourceVersionId}"),
                @Header(name = "x-amz-server-side-encryption", description = "${api_response_header.sse}"),
                @Header(name = "x-amz-server-side-encryption-customer-algorithm", description = "${api_response_header.customerAlgorithm}"),
                @Header(name = "x-amz-server-side-encryption-customer-key-md5", description = "${api_response_header.customerKeyMD5}")}) })
    public CopyPartResult copyUploadPart(@Parameter(description = "${api_param.bucketName}")
        @PathVariable("bucketName") String bucketName,
        @Parameter(description = "${api_param.objectKey}")
        @PathVariable("objectKey") String objectKey,
        @Parameter(description = "${api_param.partNumber}")
        @RequestParam("partNumber") Integer partNumber,
        @Parameter(description = "${api_param.uploadId}")
        @RequestParam("uploadId") String uploadId,
        HttpServletRequest request, HttpServletResponse response) {
        // The key normalized here is the destination upload's key; the copy source stays in the
        // request headers untouched by this step.
        objectKey = S3RequestUtils.normalizeObjectKey(request, objectKey);
        // The proxy receives the request for the copy-source headers and also the payer value
        // extracted from it, as a separate argument.
        CopyPartResult result = s3ServiceProxy.copyUploadPart(bucketName, objectKey,
            partNumber, uploadId, request, S3RequestUtils.extractRequestPayer(request));
        // The result's version id is published under x-amz-copy-source-version-id, not
        // x-amz-version-id.
        S3RequestUtils.addResponseHeaderIfNotBlank(response,
            "x-amz-copy-source-version-id", result.getVersionId());
        S3RequestUtils.fillSSEResultBaseResponseHeader(response, result);
        // No x-amz-request-charged header is written by this handler, matching the response
        // headers documented above.
        return result;
    }

    /**
     * Folder-path counterpart of copyUploadPart, carrying the same positive header condition so
     * copy requests with slashed keys land here and not in the plain uploadPart folder mapping.
     */
    @Operation(description = "Copy parts for multipart upload in folder.", hidden = true)
    @PreAuthNonProviderAdmin
    @PutMapping(
        path = "/s3/{bucketName}/{folder}/**",
        params = {"partNumber", "uploadId"},
        headers = "x-amz-copy-source",
        produces = {"application/xml",
            "application/json"})
    public CopyPartResult copyUploadPart(@PathVariable("bucketName") String bucketName,
            @RequestParam("partNumber") Integer partNumber,
            @RequestParam("uploadId") String uploadId,
            HttpServletRequest request, HttpServletResponse response) {
        String objectPath = S3RequestUtils.extractObjectKey(request);
        return copyUploadPart(bucketName, objectPath, partNumber, uploadId, request, response);
    }

    /**
     * Applies a Retention body to an object or one version. The key is handed to the proxy as
     * bound, with no normalizeObjectKey step, and the folder variant passes its extracted key
     * through the same way. Besides the payer, a bypass-governance value is extracted from the
     * request; the proxy reports whether the requester was charged.
     */
    @Excluded( {@ExcludedOnPlatform(platform = PlatformType.ECS),
        @ExcludedOnPlatform(platform = PlatformType.CLOUDIAN)})
    @Operation(operationId = "s3_put_object_retention")
    @PreAuthTenantUser
    @PutMapping(
        path = "/s3/{bucketName}/{objectKey}",
        params = "retention")
    @Parameters({
        @Parameter(name = "x-amz-request-payer", description = "${api_param.requestPayer}", in = ParameterIn.HEADER),
        @Parameter(name = "x-amz-bypass-governance-retention", description = "${api_param.bypassGovernanceRetention}", in = ParameterIn.HEADER),
        @Parameter(name = "Content-MD5", description = "${api_param.contentMD5}", in = ParameterIn.HEADER)
    })
    @ApiResponses( {
        @ApiResponse(responseCode = "200",
            description = "Success",
            headers = @Header(name = "x-amz-request-charged", description = "${api_response_header.requestCharged}"))})
    public void setObjectRetention(@Parameter(description = "${api_param.bucketName}")
        @PathVariable("bucketName") String bucketName,
        @Parameter(description = "${api_param.objectKey}")
        @PathVariable("objectKey") String objectKey,
        @Parameter(description = "${api_param.versionId}")
        @RequestParam(value = "versionId", required = false) String versionId,
        @RequestBody Retention config, HttpServletRequest request,
            HttpServletResponse response) {
        // The proxy returns only a boolean here, so no version id or other value is available for
        // headers beyond the request-charged flag.
        boolean requesterCharged = s3ServiceProxy.setObjectRetention(
                bucketName, objectKey, versionId,
                S3RequestUtils.extractRequestPayer(request),
                S3RequestUtils.extractBypassGovernanceRetention(request),
                config);
        // The boolean becomes the x-amz-request-charged header, the only header this handler
        // writes.
        S3RequestUtils.fillRequestCharged(response, requesterCharged);
    }

    @Operation(description = "Set retention for object in folder", hidden = true)
    @PreAuthTenantUser
    @PutMapping(
        path = "/s3/{bucketName}/{folder}/**",
        params = "retention")
    @ResponseStatus(HttpStatus.OK)
    public void setObjectRetention(@Parameter(description = "${api_param.bucketName}")
            @PathVariable("bucketName") String bucketName,
            @Parameter(description = "${api_param.versionId}")
            @RequestParam(value = "versionId", required = false) String versionId,
            @RequestBody Retention config, HttpServletRequest request,
            HttpServletResponse response) {
        // The extracted key reaches the proxy unnormalized, since the delegated handler has no
        // normalization step.
        String objectKey = S3RequestUtils.extractObjectKey(request);
        setObjectRetention(bucketName, objectKey, versionId, config, request, response);
    }

    /**
     * Reads the retention settings of an object or version; the proxy result is the body unchanged
     * and no header is written, so the method takes no HttpServletResponse.
     */
    @Excluded( {@ExcludedOnPlatform(platform = PlatformType.ECS),
        @ExcludedOnPlatform(platform = PlatformType.CLOUDIAN)})
    @Operation(operationId = "s3_get_object_retention")
    @PreAuthTenantUser
    @GetMapping(
        path = "/s3/{bucketName}/{objectKey}",
        params = "retention",
        produces = {"application/xml",
            "application/json"})
    @Parameters({
        @Parameter(name = "x-amz-request-payer", description = "${api_param.requestPayer}", in = ParameterIn.HEADER)
    })
    @ResponseStatus(HttpStatus.OK)
    public Retention getObjectRetention(@Parameter(description = "${api_param.bucketName}")
            @PathVariable("bucketName") String bucketName,
            @Parameter(description = "${api_param.objectKey}")
            @PathVariable("objectKey") String objectKey,
            @Parameter(description = "${api_param.versionId}")
            @RequestParam(value = "versionId", required = false) String versionId,
            HttpServletRequest request) {
        // Only the payer value is taken from the request; the key is passed as bound.
        return s3ServiceProxy.getObjectRetention(bucketName, objectKey, versionId,
                S3RequestUtils.extractRequestPayer(request));
    }

    /**
     * Folder-path counterpart of getObjectRetention.
     */
    @Operation(description = "Get retention for object in folder.", hidden = true)
    @PreAuthTenantUser
    @GetMapping(
        path = "/s3/{bucketName}/{folder}/**",
        params = "retention",
        produces = {"application/xml",
            "application/json"})
    public Retention getObjectRetention(@Parameter(description = "${api_param.bucketName}")
            @PathVariable("bucketName") String bucketName,
            @Parameter(description = "${api_param.versionId}")
            @RequestParam(value = "versionId", required = false) String versionId,
            HttpServletRequest request) {
        // Extracted key forwarded without normalization, as on the single-segment route.
        String objectKey = S3RequestUtils.extractObjectKey(request);
        return getObjectRetention(bucketName, objectKey, versionId, request);
    }

    /**
     * Applies a LegalHold body to an object or one version. It has the same shape as
     * setObjectRetention but extracts no bypass value, and the key again goes to the proxy without
     * normalization.
     */
    @Excluded( {@ExcludedOnPlatform(platform = PlatformType.ECS),
        @ExcludedOnPlatform(platform = PlatformType.CLOUDIAN)})
    @Operation(operationId = "s3_put_object_legal_hold")
    @PreAuthTenantUser
    @PutMapping(
        path = "/s3/{bucketName}/{objectKey}",
        params = "legal-hold")
    @Parameters({
        @Parameter(name = "x-amz-request-payer", description = "${api_param.requestPayer}", in = ParameterIn.HEADER),
        @Parameter(name = "Content-MD5", description = "${api_param.contentMD5}", in = ParameterIn.HEADER)
    })
    @ApiResponses( {
        @ApiResponse(responseCode = "200",
            description = "Success",
            headers = @Header(name = "x-amz-request-charged", description = "${api_response_header.requestCharged}"))})
    public void setObjectLegalHold(@Parameter(description = "${api_param.bucketName}")
        @PathVariable("bucketName") String bucketName,
        @Parameter(description = "${api_param.objectKey}")
        @PathVariable("objectKey") String objectKey,
        @Parameter(description = "${api_param.versionId}")
        @RequestParam(value = "versionId", required = false) String versionId,
        @RequestBody LegalHold config,
        HttpServletRequest request,
            HttpServletResponse response) {
        // The proxy returns a requester-charged flag and nothing else, so that flag is the only
        // result carried back to the client.
        boolean requesterCharged = s3ServiceProxy.setObjectLegalHold(bucketName,
                objectKey, versionId, S3RequestUtils.extractRequestPayer(request), config);
        // Written as x-amz-request-charged through the shared helper.
        S3RequestUtils.fillRequestCharged(response, requesterCharged);
    }

    /**
     * Folder-path counterpart of setObjectLegalHold, with an explicit 200 status.
     */
    @Operation(description = "Set legal hold for object in folder", hidden = true)
    @PreAuthTenantUser
    @PutMapping(
        path = "/s3/{bucketName}/{folder}/**",
        params = "legal-hold")
    @ResponseStatus(HttpStatus.OK)
    public void setObjectLegalHold(@Parameter(description = "${api_param.bucketName}")
            @PathVariable("bucketName") String bucketName,
            @Parameter(description = "${api_param.versionId}")
            @RequestParam(value = "versionId", required = false) String versionId,
            @RequestBody LegalHold config,
            HttpServletRequest request,
            HttpServletResponse response) {
        // Extracted key forwarded unnormalized.
        String objectKey = S3RequestUtils.extractObjectKey(request);
        setObjectLegalHold(bucketName, objectKey, versionId, config, request, response);
    }

    /**
     * Reads the legal-hold setting of an object or version; the proxy result is returned as the
     * body with no response headers.
     */
    @Excluded( {@ExcludedOnPlatform(platform = PlatformType.ECS),
        @ExcludedOnPlatform(platform = PlatformType.CLOUDIAN)})
    @Operation(operationId = "s3_get_object_legal_hold")
    @PreAuthTenantUser
    @GetMapping(
        path = "/s3/{bucketName}/{objectKey}",
        params = "legal-hold",
        produces = {"application/xml",
            "application/json"})
    @Parameters({
        @Parameter(name = "x-amz-request-payer", description = "${api_param.requestPayer}", in = ParameterIn.HEADER)
    })
    @ResponseStatus(HttpStatus.OK)
    public LegalHold getObjectLegalHold(@Parameter(description = "${api_param.bucketName}")
        @PathVariable("bucketName") String bucketName,
        @Parameter(description = "${api_param.objectKey}")
        @PathVariable("objectKey") String objectKey,
        @Parameter(description = "${api_param.versionId}")
        @RequestParam(value = "versionId", required = false) String versionId,
        HttpServletRequest request) {
        // Payer value taken from the request; key passed as bound.
        return s3ServiceProxy.getObjectLegalHold(bucketName, objectKey, versionId,
            S3RequestUtils.extractRequestPayer(request));
    }

    /**
     * Folder-path counterpart of getObjectLegalHold.
     */
    @Operation(description = "Get legal hold for object in folder.", hidden = true)
    @PreAuthTenantUser
    @GetMapping(
        path = "/s3/{bucketName}/{folder}/**",
        params = "legal-hold",
        produces = {"application/xml",
            "application/json"})
    public LegalHold getObjectLegalHold(@Parameter(description = "${api_param.bucketName}")
            @PathVariable("bucketName") String bucketName,
            @Parameter(description = "${api_param.versionId}")
            @RequestParam(value = "versionId", required = false) String versionId,
            HttpServletRequest request) {
        // Extracted key forwarded unnormalized.
        String objectKey = S3RequestUtils.extractObjectKey(request);
        return getObjectLegalHold(bucketName, objectKey, versionId, request);
    }

    /**
     * Submits a restore request for an object or version, described by the RestoreRequest body.
     * The result type comes from the AWS SDK rather than this project's model package, and only
     * two of its fields are used: the requester-charged flag and the restore output path. No body
     * is returned; the documented status is 200.
     */
    @Excluded( {@ExcludedOnPlatform(platform = PlatformType.ECS),
        @ExcludedOnPlatform(platform = PlatformType.CLOUDIAN)})
    @Operation(operationId = "s3_restore_object")
    @PreAuthTenantUser
    @PostMapping(
        path = "/s3/{bucketName}/{objectKey}",
        params = "restore")
    @Parameters({
        @Parameter(name = "x-amz-request-payer", description = "${api_param.requestPayer}", in = ParameterIn.HEADER)
    })
    @ApiResponses( {
        @ApiResponse(responseCode = "200",
            description = "Success",
            headers = {@Header(name = "x-amz-request-charged", description = "${api_response_header.requestCharged}"),
                @Header(name = "x-amz-restore-output-path", description = "${api_response_header.restoreOutputPath}")})})
    public void restoreObject(@Parameter(description = "${api_param.bucketName}")
            @PathVariable("bucketName") String bucketName,
            @Parameter(description = "${api_param.objectKey}")
            @PathVariable("objectKey") String objectKey,
            @Parameter(description = "${api_param.versionId}")
            @RequestParam(value = "versionId", required = false) String versionId,
            @RequestBody RestoreRequest config, HttpServletRequest request,
            HttpServletResponse response) {
        // Key passed as bound, without normalization, like the retention and legal-hold handlers.
        RestoreObjectResult result = s3ServiceProxy.restoreObject(bucketName,
                objectKey, versionId, config, S3RequestUtils.extractRequestPayer(request));
        // Request-charged flag written first, through the shared helper.
        S3RequestUtils.fillRequestCharged(response, result.isRequesterCharged());
        // The output path is written with response.addHeader instead of the helper, behind an
        // explicit blank test, so an absent or empty path adds no header. addHeader appends a
        // value rather than replacing one.
        if (StringUtils.isNotBlank(result.getRestoreOutputPath())) {
            response.addHeader("x-amz-restore-output-path", result.getRestoreOutputPath());
        }
    }
    /**
     * Folder-path counterpart of restoreObject; the status comes from the servlet default because
     * this mapping declares none.
     */
    @Operation(description = "Restore object in folder.", hidden = true)
    @PreAuthTenantUser
    @PostMapping(
        path = "/s3/{bucketName}/{folder}/**",
        params = "restore")
    public void restoreObject(@Parameter(description = "${api_param.bucketName}")
            @PathVariable("bucketName") String bucketName,
            @Parameter(description = "${api_param.versionId}")
            @RequestParam(value = "versionId", required = false) String versionId,
            @RequestBody RestoreRequest config, HttpServletRequest request,
            HttpServletResponse response) {
        // Extracted key forwarded unnormalized.
        String objectKey = S3RequestUtils.extractObjectKey(request);
        restoreObject(bucketName, objectKey, versionId, config, request, response);
    }

    /**
     * Runs an S3 Select query described by the body against one object and returns the selected
     * content. The proxy returns a ContentResource, which must be a Spring Resource since it is
     * wrapped as ResponseEntity<Resource>, and Spring's resource message conversion writes it out.
     * Encryption settings for reading the object come from the customer-key headers; no
     * request-payer value is read for this operation.
     */
    @Operation(operationId = "s3_select_object_content")
    @PreAuthTenantUser
    @PostMapping(
        path = "/s3/{bucketName}/{objectKey}",
        params = "select")
    @Parameters({
        @Parameter(name = "x-amz-server-side-encryption-customer-algorithm", description = "${api_param.customerAlgorithm}", in = ParameterIn.HEADER),
        @Parameter(name = "x-amz-server-side-encryption-customer-key", description = "${api_param.customerKey}", in = ParameterIn.HEADER),
        @Parameter(name = "x-amz-server-side-encryption-customer-key-md5", description = "${api_param.customerKeyMD5}", in = ParameterIn.HEADER)})
    @ResponseStatus(HttpStatus.OK)
    public ResponseEntity<Resource> selectObjectContent(
            @Parameter(description = "${api_param.bucketName}")
            @PathVariable("bucketName") String bucketName,
            @Parameter(description = "${api_param.objectKey}")
            @PathVariable("objectKey") String objectKey,
            @RequestBody SelectObjectContentRequest config,
            HttpServletRequest request) {
        // extractObjectEncryptionConfig is called with both flags false; the key goes to the proxy
        // as bound.
        ContentResource content = s3ServiceProxy.selectObjectContent(bucketName, objectKey,
            config, S3RequestUtils.extractObjectEncryptionConfig(request, false, false));
        // This ResponseEntity carries only body and status, with no explicit headers, unlike
        // getObjectTorrent, which copies chosen headers from its resource.
        return new ResponseEntity<>(content, HttpStatus.OK);
    }

    /**
     * Folder-path counterpart of selectObjectContent.
     */
    @Operation(description = "Select object content in folder.", hidden = true)
    @PreAuthTenantUser
    @PostMapping(
        path = "/s3/{bucketName}/{folder}/**",
        params = "select")
    public ResponseEntity<Resource> selectObjectContent(
        @Parameter(description = "${api_param.bucketName}")
        @PathVariable("bucketName") String bucketName,
        @RequestBody SelectObjectContentRequest config,
        HttpServletRequest request) {
        // Extracted key forwarded unnormalized.
        String objectKey = S3RequestUtils.extractObjectKey(request);
        return selectObjectContent(bucketName, objectKey, config, request);
    }

    /**
     * Returns the torrent content of an object. Instead of forwarding the resource's headers, the
     * handler builds a new HttpHeaders holding at most three: content type, content disposition
     * and, when non-blank, x-amz-request-charged. For example, resource headers holding
     * Content-Type, Content-Disposition, x-amz-request-charged and ETag yield a response carrying
     * only the first three.
     */
    @Operation(operationId = "s3_get_object_torrent")
    @PreAuthTenantUser
    @GetMapping(
        path = "/s3/{bucketName}/{objectKey}",
        params = "torrent")
    @Parameters({
        @Parameter(name = "x-amz-request-payer", description = "${api_param.requestPayer}", in = ParameterIn.HEADER)
    })
    @ApiResponses( {
        @ApiResponse(responseCode = "200",
            description = "Success",
            headers = @Header(name = "x-amz-request-charged", description = "${api_response_header.requestCharged}"))})
    public ResponseEntity<Resource> getObjectTorrent(
        @Parameter(description = "${api_param.bucketName}")
        @PathVariable("bucketName") String bucketName,
        @Parameter(description = "${api_param.objectKey}")
        @PathVariable("objectKey") String objectKey,
        HttpServletRequest request) {
        // The key goes to the proxy as bound, with only the payer value taken from the request.
        ContentResource resource = s3ServiceProxy.getObjectTorrent(bucketName, objectKey,
            S3RequestUtils.extractRequestPayer(request));
        // The resource exposes its own HttpHeaders, which serve only as the source for the copies
        // below and are not sent themselves.
        HttpHeaders headers = resource.getHeaders();
        // A fresh container, so no header from the resource reaches the client unless it is copied
        // explicitly below.
        HttpHeaders newHeaders = new HttpHeaders();
        newHeaders.setContentType(headers.getContentType());
        newHeaders.setContentDisposition(headers.getContentDisposition());
        // getFirst yields null when the header is absent, and isNotBlank treats null, empty and
        // whitespace alike, so in each of those cases no x-amz-request-charged header is added.
        if (StringUtils.isNotBlank(headers.getFirst("x-amz-request-charged"))) {
            newHeaders.add("x-amz-request-charged", headers.getFirst("x-amz-request-charged"));
        }
        // The status is fixed at 200 whatever the resource's headers say.
        return new ResponseEntity<>(resource, newHeaders, HttpStatus.OK);
    }

    /**
     * Folder-path counterpart of getObjectTorrent.
     */
    @Operation(description = "Get object torrent in folder.", hidden = true)
    @PreAuthTenantUser
    @GetMapping(
        path = "/s3/{bucketName}/{folder}/**",
        params = "torrent")
    public ResponseEntity<Resource> getObjectTorrent(
        @Parameter(description = "${api_param.bucketName}")
        @PathVariable("bucketName") String bucketName,
        HttpServletRequest request) {
        // Extracted key forwarded unnormalized to the single-segment handler.
        String objectKey = S3RequestUtils.extractObjectKey(request);
        return getObjectTorrent(bucketName, objectKey, request);
    }
}
