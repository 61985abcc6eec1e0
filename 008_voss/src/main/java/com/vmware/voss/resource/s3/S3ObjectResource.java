package com.vmware.voss.resource.s3;

import static org.springframework.http.MediaType.APPLICATION_JSON_VALUE;
import static org.springframework.http.MediaType.APPLICATION_XML_VALUE;
import static org.springframework.http.MediaType.MULTIPART_FORM_DATA_VALUE;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.dataformat.xml.XmlMapper;
import com.vmware.voss.annotation.PreAuthNonProviderAdmin;
import com.vmware.voss.converter.ClientObjectConverter;
import com.vmware.voss.error.BadRequestException;
import com.vmware.voss.error.ErrorCategory;
import com.vmware.voss.error.InvalidArgumentException;
import com.vmware.voss.helper.ChunkedUploadPreProcessor;
import com.vmware.voss.model.ContentResource;
import com.vmware.voss.model.OseObjectMetadata;
import com.vmware.voss.model.s3.AccessControlPolicy;
import com.vmware.voss.model.s3.AclSetting;
import com.vmware.voss.model.s3.CopyObjectResult;
import com.vmware.voss.model.s3.CopyRequest;
import com.vmware.voss.model.s3.MultiObjectDeleteEx;
import com.vmware.voss.model.s3.MultiObjectDeleteResult;
import com.vmware.voss.model.s3.MultiObjectDeleteResultEx;
import com.vmware.voss.model.s3.ObjectBriefEx;
import com.vmware.voss.model.s3.ObjectForm;
import com.vmware.voss.model.s3.Payer;
import com.vmware.voss.model.s3.Tagging;
import com.vmware.voss.resource.s3.request.object.CreateObjectRequest;
import com.vmware.voss.resource.s3.request.object.GetObjectRequest;
import com.vmware.voss.resource.s3.request.object.SetObjectAclRequest;
import com.vmware.voss.service.impl.S3RequestUtils;
import com.vmware.voss.util.DateTimeHelper;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.Parameters;
import io.swagger.v3.oas.annotations.enums.ParameterIn;
import io.swagger.v3.oas.annotations.headers.Header;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.Resource;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpRange;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.multipart.MultipartHttpServletRequest;

/**
 * S3 resource class for the basic object operations: read, head, write, copy and delete of
 * objects, multi-object delete, browser form upload and object ACL. Object sub-resources such as
 * tagging, multipart upload, retention or legal hold are served by S3ObjectProxyResource, the
 * custom extensions by S3ObjectExtensionResource.
 * <br/>
 * Each object operation has a hidden "/s3/{bucketName}/{folder}/**" twin for keys that contain
 * path separators; the twin reads the whole key from the raw request URI.
 */
@Tag(name = "Object Management")
@RestController
public class S3ObjectResource extends S3ResourceBase {

    /**
     * Put in front of every custom metadata name by buildObjectHeaders, so a stored entry named
     * "color" goes out as the header "x-amz-meta-color"; that helper is the only place in this
     * class that uses it.
     */
    private static final String X_AMZ_META_PREFIX = "x-amz-meta-";

    /**
     * Injected by Spring and used only by the PUT upload in createObject; the browser-form upload
     * builds its object by hand and never goes through this pre-processor.
     */
    @Autowired
    private ChunkedUploadPreProcessor chunkedUploadPreProcessor;

    /**
     * Description : Retrieves an object, or the byte range of it named by the Range header. <br/>
     *
     * @param bucketName bucket name
     * @param objectKey object key
     * @param request get object request
     * @return the object content, with its metadata as response headers
     */
    @Operation(operationId = "s3_get_object")
    @PreAuthNonProviderAdmin
    @GetMapping(path = "/s3/{bucketName}/{objectKey}",
            params = {"!acl", "!tagging", "!uploadId", "!retention", "!legal-hold",
                      "!torrent", "!meta", "!permissions", "!cannedAcls"})
    @Parameters({
            // These swagger annotations only describe the accepted headers in the generated API
            // document; they bind nothing, and the values reach the code through GetObjectRequest
            // and the raw servlet request.
            @Parameter(name = "Range", description = "${api_param.range}", in = ParameterIn.HEADER),
            @Parameter(name = "If-Match", description = "${api_param.ifMatch}", in = ParameterIn.HEADER),
            @Parameter(name = "If-None-Match", description = "${api_param.ifNoneMatch}", in = ParameterIn.HEADER),
            @Parameter(name = "If-Modified-Since", description = "${api_param.ifModifiedSince}", in = ParameterIn.HEADER),
            @Parameter(name = "If-Unmodified-Since", description = "${api_param.ifUnmodifiedSince}", in = ParameterIn.HEADER),
            @Parameter(name = "x-amz-server-side-encryption-customer-algorithm", description = "${api_param.customerAlgorithm}", in = ParameterIn.HEADER),
            @Parameter(name = "x-amz-server-side-encryption-customer-key", description = "${api_param.customerKey}", in = ParameterIn.HEADER),
            @Parameter(name = "x-amz-server-side-encryption-customer-key-md5", description = "${api_param.customerKeyMD5}", in = ParameterIn.HEADER),
            @Parameter(name = "x-amz-request-payer", description = "${api_param.requestPayer}", in = ParameterIn.HEADER)
    })
    @ApiResponses({
            // Documentation only: the status actually sent is chosen in getObject (200 or 206),
            // and the headers come from buildObjectHeaders, not from this list.
            @ApiResponse(responseCode = "200", description = "Success", headers = {
                    @Header(name = "ETag", description = "${api_response_header.etag}"),
                    @Header(name = "x-amz-version-id", description = "${api_response_header.versionId}"),
                    @Header(name = "x-amz-expiration", description = "${api_response_header.expiration}"),
                    @Header(name = "x-amz-storage-class", description = "${api_response_header.storageClass}"),
                    @Header(name = "x-amz-server-side-encryption", description = "${api_response_header.sse}"),
                    @Header(name = "x-amz-server-side-encryption-customer-algorithm", description = "${api_response_header.customerAlgorithm}"),
                    @Header(name = "x-amz-request-charged", description = "${api_response_header.requestCharged}")
            }),
            @ApiResponse(responseCode = "206", description = "Partial Content")
    })
    public ResponseEntity<Resource> getObject(@Parameter(description = "${api_param.bucketName}") @PathVariable("bucketName") String bucketName,
                                              @Parameter(description = "${api_param.objectKey}") @PathVariable("objectKey") String objectKey,
                                              GetObjectRequest request) {
        // The request object is bound from the query; its key is replaced by the normalized one so
        // that the object built from it names the same key as the raw path.
        objectKey = S3RequestUtils.normalizeObjectKey(request.getRawRequest(), objectKey);
        // Bucket and key are written onto the request before ObjectBriefEx.constructObject is
        // called, because that factory gets only the request to describe which object to read.
        request.setBucketName(bucketName);
        // The normalized key replaces the bound one here, so the model, the href and the service
        // call all name the same key.
        request.setObjectKey(objectKey);
        // The range is parsed once: it decides both the read and the status code.
        HttpRange range = request.downloadRange();
        // The service gets the bucket, the parsed range, which stays null when no Range header
        // applies, and the object model; it returns the object with its content Resource and its
        // metadata filled.
        ObjectBriefEx result = objectService.getObjectContent(bucketName, range, ObjectBriefEx.constructObject(request));
        // The href is set from the raw request and the requested version before buildObjectHeaders
        // runs, so any header derived from the object sees it.
        setObjectHref(request.getRawRequest(), result, request.getVersionId());
        // Passing false keeps the extension headers out of a GET, whatever the owner field holds,
        // because buildObjectHeaders ANDs this flag with the owner being present.
        HttpHeaders headers = buildObjectHeaders(request, result, false);
        // The content is already cut to the range by the platform, so a ranged read must not go
        // out as 200: Spring would then cut the range a second time from the partial content.
        HttpStatus status = range != null || headers.containsKey(HttpHeaders.CONTENT_RANGE)
                ? HttpStatus.PARTIAL_CONTENT : HttpStatus.OK;
        // Example: "Range: bytes=0-99" on a 1000-byte object gives a non-null range and so 206
        // with the 100 returned bytes; with no Range header, a platform reply that still carries
        // Content-Range also gives 206, and otherwise the status is 200.
        return new ResponseEntity<>(result.getContent(), headers, status);
    }

    /**
     * Variant for object keys that contain path separators.
     */
    @Operation(hidden = true, description = "Get object in folder.")
    @PreAuthNonProviderAdmin
    @GetMapping(path = "/s3/{bucketName}/{folder}/**",
            params = {"!acl", "!tagging", "!uploadId", "!retention", "!legal-hold",
                      "!torrent", "!meta", "!permissions", "!cannedAcls"})
    public ResponseEntity<Resource> getObjectInFolder(@PathVariable("bucketName") String bucketName,
                                                      @PathVariable("folder") String folder,
                                                      GetObjectRequest request) {
        // The folder segment is bound only so that the object access check sees a bucket and a
        // key argument; the full key is read from the request URI.
        String objectPath = S3RequestUtils.extractObjectKey(request.getRawRequest());
        // For a path such as /s3/bucket/docs/a.txt the folder variable holds only "docs"; the key
        // passed on comes from extractObjectKey and is normalized once more inside getObject, so
        // both routes end in identical handling.
        return getObject(bucketName, objectPath, request);
    }

    /**
     * Description : Retrieves the metadata of an object as response headers, without its content. <br/>
     *
     * @param bucketName bucket name
     * @param objectKey object key
     * @param request get object request
     * @return the object metadata as response headers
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
    @Operation(operationId = "s3_head_object")
    @PreAuthNonProviderAdmin
    @RequestMapping(method = RequestMethod.HEAD, path = "/s3/{bucketName}/{objectKey}")
    @Parameters({
            // No Range parameter is listed for HEAD because this handler never reads content and
            // returns no body.
            @Parameter(name = "If-Match", description = "${api_param.ifMatch}", in = ParameterIn.HEADER),
            @Parameter(name = "If-None-Match", description = "${api_param.ifNoneMatch}", in = ParameterIn.HEADER),
            @Parameter(name = "If-Modified-Since", description = "${api_param.ifModifiedSince}", in = ParameterIn.HEADER),
            @Parameter(name = "If-Unmodified-Since", description = "${api_param.ifUnmodifiedSince}", in = ParameterIn.HEADER),
            @Parameter(name = "x-amz-server-side-encryption-customer-algorithm", description = "${api_param.customerAlgorithm}", in = ParameterIn.HEADER),
            @Parameter(name = "x-amz-server-side-encryption-customer-key", description = "${api_param.customerKey}", in = ParameterIn.HEADER),
            @Parameter(name = "x-amz-server-side-encryption-customer-key-md5", description = "${api_param.customerKeyMD5}", in = ParameterIn.HEADER),
            @Parameter(name = "x-amz-request-payer", description = "${api_param.requestPayer}", in = ParameterIn.HEADER)
    })
    public ResponseEntity<Void> objectExists(@Parameter(description = "${api_param.bucketName}") @PathVariable("bucketName") String bucketName,
                                             @Parameter(description = "${api_param.objectKey}") @PathVariable("objectKey") String objectKey,
                                             GetObjectRequest request) {
        // Same key normalization as getObject, so GET and HEAD on one path resolve to one object.
        objectKey = S3RequestUtils.normalizeObjectKey(request.getRawRequest(), objectKey);
        // Bucket and key go onto the request before constructObject builds the model from it, as
        // in getObject.
        request.setBucketName(bucketName);
        // After this line the request model fully names the object; constructObject on the next
        // line reads it.
        request.setObjectKey(objectKey);
        // A missing object surfaces as a not-found error from the service.
        ObjectBriefEx result = objectService.getObject(bucketName, ObjectBriefEx.constructObject(request));
        // As for GET, the href is set before the headers are built from the result.
        setObjectHref(request.getRawRequest(), result, request.getVersionId());
        // Passing true asks for the extension headers; they appear only when the result also has
        // an owner, so a HEAD answered from an object without one sends the plain S3 headers.
        HttpHeaders headers = buildObjectHeaders(request, result, true);
        // A result read from the local cache carries no raw platform headers, so the length is
        // taken from the object size.
        if (!headers.containsKey(HttpHeaders.CONTENT_LENGTH)) {
            // Example: a cached result of size 2048 with no Content-Length among the built headers
            // gets "Content-Length: 2048", which lets clients learn the size without a GET.
            headers.setContentLength(result.getSize());
        }
        // ResponseEntity<Void> carries headers and status only; a HEAD response never has a body.
        return new ResponseEntity<>(headers, HttpStatus.OK);
    }

    /**
     * Variant for object keys that contain path separators.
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
    @Operation(hidden = true, description = "Head object in folder.")
    @PreAuthNonProviderAdmin
    @RequestMapping(method = RequestMethod.HEAD, path = "/s3/{bucketName}/{folder}/**")
    public ResponseEntity<Void> objectExists(@PathVariable("bucketName") String bucketName,
                                             GetObjectRequest request) {
        // Unlike the GET twin, this one binds no folder variable; the full key is still read from
        // the raw request URI.
        String objectPath = S3RequestUtils.extractObjectKey(request.getRawRequest());
        // Delegates to the three-argument overload, which normalizes the extracted key again
        // before the lookup.
        return objectExists(bucketName, objectPath, request);
    }

    /**
     * Description : Adds an object to a bucket. The body is the object content; aws-chunked
     * uploads are decoded on the fly. <br/>
     *
     * @param bucketName bucket name
     * @param objectKey object key
     * @param request create object request
     * @param response HttpServletResponse
     */
    @Operation(operationId = "s3_put_object")
    @PreAuthNonProviderAdmin
    @PutMapping(path = "/s3/{bucketName}/{objectKey}",
            params = {"!acl", "!tagging", "!retention", "!legal-hold", "!partNumber", "!uploadId", "!meta"},
            headers = "!x-amz-copy-source")
    @Parameters({
            // Documentation only; CreateObjectRequest and the chunked-upload pre-processor read
            // these headers from the request, not these annotations.
            @Parameter(name = "Content-Length", description = "${api_param.contentLength}", in = ParameterIn.HEADER),
            @Parameter(name = "Content-MD5", description = "${api_param.contentMD5}", in = ParameterIn.HEADER),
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
    @ApiResponses({
            // Documentation only: the method returns void, @ResponseStatus fixes 200, and
            // fillWriteResponseHeaders writes the listed headers straight onto the servlet
            // response.
            @ApiResponse(responseCode = "200", description = "Success", headers = {
                    @Header(name = "ETag", description = "${api_response_header.etag}"),
                    @Header(name = "x-amz-version-id", description = "${api_response_header.versionId}"),
                    @Header(name = "x-amz-expiration", description = "${api_response_header.expiration}"),
                    @Header(name = "x-amz-server-side-encryption", description = "${api_response_header.sse}"),
                    @Header(name = "x-amz-server-side-encryption-customer-algorithm", description = "${api_response_header.customerAlgorithm}"),
                    @Header(name = "x-amz-request-charged", description = "${api_response_header.requestCharged}")
            })
    })
    @ResponseStatus(HttpStatus.OK)
    public void createObject(@Parameter(description = "${api_param.bucketName}") @PathVariable("bucketName") String bucketName,
                             @Parameter(description = "${api_param.objectKey}") @PathVariable("objectKey") String objectKey,
                             CreateObjectRequest request,
                             HttpServletResponse response) {
        // The raw servlet request is needed for the header checks below and for normalizing the
        // key.
        HttpServletRequest servletRequest = request.getRawRequest();
        // The same checks as for a part upload: a malformed Content-MD5 or Content-Type is refused
        // before any content is read.
        S3RequestUtils.validateContentMD5Base64Pattern(servletRequest.getHeader("Content-MD5"));
        // When appEnv.ignoreContentValidation() is true the Content-Type check is skipped, while
        // the Content-MD5 pattern check above always runs.
        if (!appEnv.ignoreContentValidation()) {
            S3RequestUtils.validateContentTypeHeader(servletRequest);
        }
        // Bucket and key must be on the request before the pre-processor reads it to build the
        // object.
        request.setBucketName(bucketName);
        // Normalized with the raw request, as in the read handlers, so a write and a later read of
        // one path agree on the key.
        request.setObjectKey(S3RequestUtils.normalizeObjectKey(servletRequest, objectKey));
        // The pre-processor builds the object from the request and swaps in a decoding stream for
        // aws-chunked bodies.
        ObjectBriefEx object = chunkedUploadPreProcessor.toObjectToCreate(request, getOwner());
        // The overwrite flag comes from the request model; the service uses it to decide whether
        // an existing object at this key may be replaced.
        ObjectBriefEx result = objectService.createObject(bucketName, object, request.isOverwrite());
        // Headers are written only after the service returns; if createObject throws, nothing is
        // added to the response here.
        fillWriteResponseHeaders(response, result);
    }

    /**
     * Variant for object keys that contain path separators.
     */
    @Operation(hidden = true, description = "Create object in folder.")
    @PreAuthNonProviderAdmin
    @PutMapping(path = "/s3/{bucketName}/{folder}/**",
            params = {"!acl", "!tagging", "!retention", "!legal-hold", "!partNumber", "!uploadId", "!meta"},
            headers = "!x-amz-copy-source")
    @ResponseStatus(HttpStatus.OK)
    public void createObject(@PathVariable("bucketName") String bucketName,
                             CreateObjectRequest request,
                             HttpServletResponse response) {
        // The full key is taken from the raw request URI, because the path variables would only
        // cover the first segment after the bucket.
        String objectPath = S3RequestUtils.extractObjectKey(request.getRawRequest());
        // Delegates to the four-argument overload, which runs the same validation and normalizes
        // the extracted key.
        createObject(bucketName, objectPath, request, response);
    }

    /**
     * Description : Adds an object to a bucket from an HTML form (multipart/form-data). The form
     * carries the key, the file and optional fields for overwrite, ACL, tagging, content type,
     * content disposition, encryption and x-amz-meta-* metadata. <br/>
     *
     * @param bucketName bucket name
     * @param request the multipart request
     * @return empty response with the status named by the success_action_status field
     */
    @Operation(operationId = "s3_post_object")
    @PreAuthNonProviderAdmin
    @PostMapping(path = "/s3/{bucketName}", params = "!delete", consumes = MULTIPART_FORM_DATA_VALUE)
    @io.swagger.v3.oas.annotations.parameters.RequestBody(content = @Content(mediaType = MULTIPART_FORM_DATA_VALUE,
            schema = @Schema(implementation = ObjectForm.class)))
    @ApiResponses({
            // Documented as 204, but successActionStatus can also give 200 or 201, depending on
            // the form's success_action_status field.
            @ApiResponse(responseCode = "204", description = "No Content", headers = {
                    @Header(name = "ETag", description = "${api_response_header.etag}"),
                    @Header(name = "x-amz-version-id", description = "${api_response_header.versionId}")
            })
    })
    public ResponseEntity<Void> createObjectMultipart(@Parameter(description = "${api_param.bucketName}") @PathVariable("bucketName") String bucketName,
                                                      MultipartHttpServletRequest request) {
        // The key comes from a form field, not the path, so none of the path-key normalization
        // used by the other handlers applies to it.
        String key = S3RequestUtils.getFormFieldValue(request, S3RequestUtils.FORM_FIELD_KEY);
        // Spring's multipart resolver has already split the body; the file part is looked up by
        // its form field name.
        MultipartFile file = request.getFile(S3RequestUtils.FORM_FIELD_FILE);
        if (file == null) {
            // A form without the file part fails here, before any metadata or content is read; the
            // error names the missing field.
            throw new InvalidArgumentException("ERROR_REQUEST_FIELDS_REQUIRED", S3RequestUtils.FORM_FIELD_FILE);
        }
        // The form's own Content-Type field wins over the type of the file part.
        String contentType = StringUtils.defaultIfBlank(
                S3RequestUtils.getFormFieldValue(request, S3RequestUtils.FORM_FIELD_CONTENT_TYPE), file.getContentType());
        // Validates the type that was chosen, form field or part type, and is skipped like the PUT
        // check when content validation is turned off.
        if (!appEnv.ignoreContentValidation()) {
            S3RequestUtils.validateContentTypeHeader(contentType);
        }

        // The object is assembled by hand on this path; the chunked-upload pre-processor is not
        // used for form uploads.
        ObjectBriefEx object = new ObjectBriefEx();
        // The key goes onto the model as read from the form.
        object.setKey(key);
        // System metadata starts empty; only type, disposition and length are filled from the form
        // below.
        OseObjectMetadata metadata = new OseObjectMetadata();
        // The type chosen above is used both here and on the content resource, so the two cannot
        // disagree.
        metadata.setContentType(contentType);
        // Disposition is taken only from the form field; the file part has no disposition of its
        // own here.
        metadata.setContentDisposition(
                S3RequestUtils.getFormFieldValue(request, S3RequestUtils.FORM_FIELD_CONTENT_DISPOSITION));
        // The length is the size of the file part, the same number given to ContentResource, so
        // metadata and content agree; for example, a 5242880-byte part sets 5242880 in both.
        metadata.setContentLength(file.getSize());
        // Metadata is attached before the content so the model is complete when the service gets
        // it.
        object.setObjectMetadata(metadata);
        // Opening the part's stream can fail, so it is wrapped to turn an IOException into a
        // client error.
        try {
            // The content wraps the part's input stream together with key, size and type, so the
            // service reads the upload as a stream.
            object.setContent(new ContentResource(file.getInputStream(), key, file.getSize(), contentType));
        } catch (IOException ex) {
            // A part that cannot be read gives a BadRequestException of category
            // UNEXPECTED_CONTENT, and nothing is stored.
            throw new BadRequestException(ex, ErrorCategory.UNEXPECTED_CONTENT, "ERROR_FAILED_READ_BODY");
        }
        // ACL, encryption, custom metadata and tags all come from fields of the same multipart
        // request, not from the path.
        object.setAclSetting(S3RequestUtils.extractAclSettingsFromForm(request));
        object.setEncryptionConfig(S3RequestUtils.extractObjectEncryptionConfigFromForm(request));
        object.setCustomMetadata(S3RequestUtils.extractMetadataFromForm(request));
        // Tags come from the XML in the tagging field; a blank field gives an empty map.
        object.setTagMap(extractTagsFromForm(request));
        // Requester-pays is read from the multipart request, which is also an HttpServletRequest.
        object.setRequesterPays(S3RequestUtils.extractRequestPayer(request));

        // Like the PUT upload, an absent overwrite field means overwrite.
        String overwrite = S3RequestUtils.getFormFieldValue(request, S3RequestUtils.FORM_FIELD_OVERWRITE);
        // Overwrite trace: a blank or missing field gives true; "false" gives false; " TRUE " is
        // trimmed and parsed as true; "yes" parses as false.
        ObjectBriefEx result = objectService.createObject(bucketName, object,
                StringUtils.isBlank(overwrite) || Boolean.parseBoolean(overwrite.trim()));

        // Headers go into the ResponseEntity here, because this handler returns its response
        // instead of writing to a servlet response.
        HttpHeaders headers = new HttpHeaders();
        // The ETag is passed through ClientObjectConverter.doubleQuotes before it is set, the same
        // treatment the PUT and copy paths apply.
        S3RequestUtils.overwriteHeaderIfNotBlank(headers, HttpHeaders.ETAG, ClientObjectConverter.doubleQuotes(result.getEtag()));
        // The version id is set only through overwriteHeaderIfNotBlank, as on the other write
        // paths.
        S3RequestUtils.overwriteHeaderIfNotBlank(headers, "x-amz-version-id", result.getVersionId());
        // The status comes from the form; the body is always empty.
        return new ResponseEntity<>(headers, successActionStatus(request));
    }

    /**
     * Description : Creates a copy of an object, named by the x-amz-copy-source header. <br/>
     *
     * @param bucketName destination bucket name
     * @param objectKey destination object key
     * @param overwrite overwrite an existing destination object or not
     * @param request HttpServletRequest
     * @param response HttpServletResponse
     * @return CopyObjectResult
     */
    @Operation(operationId = "s3_copy_object")
    @PreAuthNonProviderAdmin
    @PutMapping(path = "/s3/{bucketName}/{objectKey}",
            params = {"!acl", "!tagging", "!retention", "!legal-hold", "!partNumber", "!uploadId", "!meta"},
            headers = "x-amz-copy-source",
            produces = {APPLICATION_XML_VALUE, APPLICATION_JSON_VALUE})
    @Parameters({
            // Besides the destination options, the copy-source SSE-C headers are listed so that a
            // source stored under a customer key can be described.
            @Parameter(name = "x-amz-copy-source", description = "${api_param.copySource}", in = ParameterIn.HEADER),
            @Parameter(name = "x-amz-metadata-directive", description = "${api_param.metadataDirective}", in = ParameterIn.HEADER),
            @Parameter(name = "x-amz-tagging-directive", description = "${api_param.taggingDirective}", in = ParameterIn.HEADER),
            @Parameter(name = "x-amz-copy-source-if-match", description = "${api_param.copySourceIfMatch}", in = ParameterIn.HEADER),
            @Parameter(name = "x-amz-copy-source-if-none-match", description = "${api_param.copySourceIfNoneMatch}", in = ParameterIn.HEADER),
            @Parameter(name = "x-amz-copy-source-if-modified-since", description = "${api_param.copySourceIfModifiedSince}", in = ParameterIn.HEADER),
            @Parameter(name = "x-amz-copy-source-if-unmodified-since", description = "${api_param.copySourceIfUnmodifiedSince}", in = ParameterIn.HEADER),
            @Parameter(name = "x-amz-meta-*", description = "${api_param.metadata}", in = ParameterIn.HEADER),
            @Parameter(name = "x-amz-tagging", description = "${api_param.tagging}", in = ParameterIn.HEADER),
            @Parameter(name = "x-amz-storage-class", description = "${api_param.storageClass}", in = ParameterIn.HEADER),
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
            @Parameter(name = "x-amz-copy-source-server-side-encryption-customer-algorithm", description = "${api_param.customerAlgorithm}", in = ParameterIn.HEADER),
            @Parameter(name = "x-amz-copy-source-server-side-encryption-customer-key", description = "${api_param.customerKey}", in = ParameterIn.HEADER),
            @Parameter(name = "x-amz-copy-source-server-side-encryption-customer-key-md5", description = "${api_param.customerKeyMD5}", in = ParameterIn.HEADER),
            @Parameter(name = "x-amz-object-lock-legal-hold", description = "${api_param.objectLockLegalHold}", in = ParameterIn.HEADER),
            @Parameter(name = "x-amz-object-lock-mode", description = "${api_param.objectLockMode}", in = ParameterIn.HEADER),
            @Parameter(name = "x-amz-object-lock-retain-until-date", description = "${api_param.objectLockRetainUntilDate}", in = ParameterIn.HEADER),
            @Parameter(name = "x-amz-request-payer", description = "${api_param.requestPayer}", in = ParameterIn.HEADER)
    })
    @ApiResponses({
            // Documentation only; the headers are written in copyObject and
            // fillWriteResponseHeaders, and the body is the CopyObjectResult.
            @ApiResponse(responseCode = "200", description = "Success", headers = {
                    @Header(name = "x-amz-version-id", description = "${api_response_header.versionId}"),
                    @Header(name = "x-amz-copy-source-version-id", description = "${api_response_header.copySourceVersionId}"),
                    @Header(name = "x-amz-expiration", description = "${api_response_header.expiration}"),
                    @Header(name = "x-amz-server-side-encryption", description = "${api_response_header.sse}"),
                    @Header(name = "x-amz-server-side-encryption-customer-algorithm", description = "${api_response_header.customerAlgorithm}"),
                    @Header(name = "x-amz-request-charged", description = "${api_response_header.requestCharged}")
            })
    })
    @ResponseStatus(HttpStatus.OK)
    public CopyObjectResult copyObject(@Parameter(description = "${api_param.bucketName}") @PathVariable("bucketName") String bucketName,
                                       @Parameter(description = "${api_param.objectKey}") @PathVariable("objectKey") String objectKey,
                                       @Parameter(description = "${api_param.overwrite}")
                                       @RequestParam(value = "overwrite", required = false, defaultValue = "true") boolean overwrite,
                                       HttpServletRequest request,
                                       HttpServletResponse response) {
        // Only the destination key comes from the path; the source is named by the
        // x-amz-copy-source header.
        objectKey = S3RequestUtils.normalizeObjectKey(request, objectKey);
        // The copy request is built from destination, overwrite flag and servlet request;
        // encryption and ACL settings are added after it.
        CopyRequest copyRequest = S3RequestUtils.constructCopyRequest(bucketName, objectKey, overwrite, request);
        // As for the metadata update, the destination takes the (true, false) encryption flags and
        // the source the (false, true) ones.
        copyRequest.setDestinationEncoding(S3RequestUtils.extractObjectEncryptionConfig(request, true, false));
        copyRequest.setSourceEncoding(S3RequestUtils.extractObjectEncryptionConfig(request, false, true));
        // The destination ACL is read from the request headers together with the current owner
        // from getOwner().
        copyRequest.setDestinationAclSetting(S3RequestUtils.extractAclSettings(request, getOwner(), false));
        // The service runs the copy and returns the new destination object, whose ETag, version
        // and dates feed the response.
        ObjectBriefEx resultObj = objectService.copyObject(copyRequest);

        // Read from copyRequest after copyObject returns, and added only through
        // addResponseHeaderIfNotBlank.
        S3RequestUtils.addResponseHeaderIfNotBlank(response, "x-amz-copy-source-version-id", copyRequest.getSourceVersionId());
        // The same write headers as a PUT upload, taken from the destination object.
        fillWriteResponseHeaders(response, resultObj);
        // The body holds only ETag and LastModified; it is written as XML or JSON, as the produces
        // list and the client's Accept header allow.
        CopyObjectResult result = new CopyObjectResult();
        result.setEtag(resultObj.getEtag());
        result.setLastModified(resultObj.getLastModified());
        return result;
    }

    /**
     * Variant for object keys that contain path separators.
     */
    @Operation(hidden = true, description = "Copy object in folder.")
    @PreAuthNonProviderAdmin
    @PutMapping(path = "/s3/{bucketName}/{folder}/**",
            params = {"!acl", "!tagging", "!retention", "!legal-hold", "!partNumber", "!uploadId", "!meta"},
            headers = "x-amz-copy-source",
            produces = {APPLICATION_XML_VALUE, APPLICATION_JSON_VALUE})
    @ResponseStatus(HttpStatus.OK)
    public CopyObjectResult copyObject(@PathVariable("bucketName") String bucketName,
                                       @Parameter(description = "${api_param.overwrite}")
                                       @RequestParam(value = "overwrite", required = false, defaultValue = "true") boolean overwrite,
                                       HttpServletRequest request,
                                       HttpServletResponse response) {
        // The full destination key is read from the raw request URI.
        String objectPath = S3RequestUtils.extractObjectKey(request);
        // Delegates to the five-argument overload, which normalizes the key and builds the copy.
        return copyObject(bucketName, objectPath, overwrite, request, response);
    }

    /**
     * Description : Deletes an object, or the version of it named by versionId. <br/>
     *
     * @param bucketName bucket name
     * @param objectKey object key
     * @param versionId versionId for versioned objects
     * @param request HttpServletRequest
     */
    @Operation(operationId = "s3_delete_object")
    @PreAuthNonProviderAdmin
    @DeleteMapping(path = "/s3/{bucketName}/{objectKey}", params = {"!tagging", "!uploadId", "!folder"})
    @Parameters({
            // The twin below and this mapping exclude the folder query parameter, so a request
            // carrying it is routed to another handler.
            @Parameter(name = "x-amz-mfa", description = "${api_param.mfa}", in = ParameterIn.HEADER),
            @Parameter(name = "x-amz-bypass-governance-retention", description = "${api_param.bypassGovernanceRetention}", in = ParameterIn.HEADER),
            @Parameter(name = "x-amz-request-payer", description = "${api_param.requestPayer}", in = ParameterIn.HEADER)
    })
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void deleteObject(@Parameter(description = "${api_param.bucketName}") @PathVariable("bucketName") String bucketName,
                             @Parameter(description = "${api_param.objectKey}") @PathVariable("objectKey") String objectKey,
                             @Parameter(description = "${api_param.versionId}") @RequestParam(value = "versionId", required = false) String versionId,
                             HttpServletRequest request) {
        // The delete model carries only key, version, payer, governance bypass and MFA; no request
        // model is bound for deletes.
        ObjectBriefEx object = new ObjectBriefEx();
        // The key is normalized as in the other handlers, so a delete hits the object a GET on the
        // same path would read.
        object.setKey(S3RequestUtils.normalizeObjectKey(request, objectKey));
        // A null versionId, when the query parameter is absent, is passed on as is.
        object.setVersionId(versionId);
        // Requester-pays is read from the request headers.
        object.setRequesterPays(S3RequestUtils.extractRequestPayer(request));
        // The governance-bypass header is read from the request and set on the model.
        object.setBypassGovernanceRetention(S3RequestUtils.extractBypassGovernanceRetention(request));
        // The raw MFA header value is passed through; without the header it is null.
        object.setMfa(request.getHeader("x-amz-mfa"));
        // The method returns nothing; @ResponseStatus makes a successful delete a 204 with no
        // body.
        objectService.deleteObject(bucketName, object);
    }

    /**
     * Variant for object keys that contain path separators.
     */
    @Operation(hidden = true, description = "Delete object in folder.")
    @PreAuthNonProviderAdmin
    @DeleteMapping(path = "/s3/{bucketName}/{folder}/**", params = {"!tagging", "!uploadId", "!folder"})
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void deleteObject(@PathVariable("bucketName") String bucketName,
                             @Parameter(description = "${api_param.versionId}") @RequestParam(value = "versionId", required = false) String versionId,
                             HttpServletRequest request) {
        // The full key is read from the raw request URI.
        String objectPath = S3RequestUtils.extractObjectKey(request);
        // Delegates to the four-argument overload, which normalizes the extracted key.
        deleteObject(bucketName, objectPath, versionId, request);
    }

    /**
     * Description : Deletes the objects (or object versions) listed in the request body with one
     * request. With removeAll set, every object of the bucket is deleted instead. <br/>
     *
     * @param bucketName bucket name
     * @param multiObjectDelete the objects to delete and the delete options
     * @param request HttpServletRequest
     * @return the deleted objects and the errors
     */
    @Operation(operationId = "s3_delete_objects")
    @PreAuthNonProviderAdmin
    @PostMapping(path = "/s3/{bucketName}", params = "delete",
            produces = {APPLICATION_XML_VALUE, APPLICATION_JSON_VALUE})
    @Parameters({
            // Content-MD5 is listed for the body; this handler does not read it itself.
            @Parameter(name = "Content-MD5", description = "${api_param.contentMD5}", in = ParameterIn.HEADER),
            @Parameter(name = "x-amz-mfa", description = "${api_param.mfa}", in = ParameterIn.HEADER),
            @Parameter(name = "x-amz-bypass-governance-retention", description = "${api_param.bypassGovernanceRetention}", in = ParameterIn.HEADER),
            @Parameter(name = "x-amz-request-payer", description = "${api_param.requestPayer}", in = ParameterIn.HEADER)
    })
    @ApiResponses({
            // Documentation only; the request-charged header is added in code only when the result
            // reports a charge.
            @ApiResponse(responseCode = "200", description = "Success", headers = {
                    @Header(name = "x-amz-request-charged", description = "${api_response_header.requestCharged}")
            })
    })
    public ResponseEntity<MultiObjectDeleteResult> deleteObjects(@Parameter(description = "${api_param.bucketName}") @PathVariable("bucketName") String bucketName,
                                                                 @RequestBody MultiObjectDeleteEx multiObjectDelete,
                                                                 HttpServletRequest request) {
        // The header options are not part of the body and are set here.
        multiObjectDelete.setRequesterPays(S3RequestUtils.extractRequestPayer(request));
        // Governance bypass is read from the request header, not from the body.
        multiObjectDelete.setBypassGovernanceRetention(S3RequestUtils.extractBypassGovernanceRetention(request));
        // The raw MFA header goes onto the model; without the header it is null.
        multiObjectDelete.setMfa(request.getHeader("x-amz-mfa"));
        // With removeAll set, the listed objects play no part in choosing what to delete:
        // deleteAll gets the bucket and the options with a null and a false argument, while
        // deleteObjects gets the listed objects.
        MultiObjectDeleteResultEx result = multiObjectDelete.isRemoveAll()
                ? objectService.deleteAll(bucketName, null, multiObjectDelete, false)
                : objectService.deleteObjects(bucketName, multiObjectDelete);
        // JSON clients get the extended result, which tells whether the delete went async; other
        // response types get the plain DeleteResult.
        MultiObjectDeleteResult body = produceJsonResponse(request) ? result : new MultiObjectDeleteResult(result);
        // Built apart from the body, so the charge header can be added on either branch.
        HttpHeaders headers = new HttpHeaders();
        // Added only when the service reports the requester as charged; the value comes from
        // Payer.
        if (result.isRequesterCharged()) {
            headers.add("x-amz-request-charged", Payer.getRequesterHeaderValue());
        }
        // The status is 200 whatever each object's outcome; failures are reported per object
        // inside the body.
        return new ResponseEntity<>(body, headers, HttpStatus.OK);
    }

    /**
     * Description : Gets the access control list of an object. <br/>
     *
     * @param bucketName bucket name
     * @param objectKey object key
     * @param versionId versionId for versioned objects
     * @param request HttpServletRequest
     * @return access control policy
     */
    @Operation(operationId = "s3_get_object_acl")
    @PreAuthNonProviderAdmin
    @GetMapping(path = "/s3/{bucketName}/{objectKey}", params = "acl",
            produces = {APPLICATION_XML_VALUE, APPLICATION_JSON_VALUE})
    @Parameters({
            // Documentation only; requester-pays is read from the raw request in the handler.
            @Parameter(name = "x-amz-request-payer", description = "${api_param.requestPayer}", in = ParameterIn.HEADER)
    })
    @ResponseStatus(HttpStatus.OK)
    public AccessControlPolicy getObjectAcl(@Parameter(description = "${api_param.bucketName}") @PathVariable("bucketName") String bucketName,
                                            @Parameter(description = "${api_param.objectKey}") @PathVariable("objectKey") String objectKey,
                                            @Parameter(description = "${api_param.versionId}") @RequestParam(value = "versionId", required = false) String versionId,
                                            HttpServletRequest request) {
        // Normalized so the ACL read names the same key as the object endpoints.
        objectKey = S3RequestUtils.normalizeObjectKey(request, objectKey);
        // The service returns the policy, which Spring writes as XML or JSON as the Accept header
        // asks.
        return objectService.getObjectAcl(bucketName, objectKey, versionId, S3RequestUtils.extractRequestPayer(request));
    }

    /**
     * Variant for object keys that contain path separators.
     */
    @Operation(hidden = true, description = "Get ACL of object in folder.")
    @PreAuthNonProviderAdmin
    @GetMapping(path = "/s3/{bucketName}/{folder}/**", params = "acl",
            produces = {APPLICATION_XML_VALUE, APPLICATION_JSON_VALUE})
    @ResponseStatus(HttpStatus.OK)
    public AccessControlPolicy getObjectAcl(@PathVariable("bucketName") String bucketName,
                                            @Parameter(description = "${api_param.versionId}") @RequestParam(value = "versionId", required = false) String versionId,
                                            HttpServletRequest request) {
        // The full key is read from the raw request URI.
        String objectPath = S3RequestUtils.extractObjectKey(request);
        // Delegates to the four-argument overload, which normalizes the extracted key.
        return getObjectAcl(bucketName, objectPath, versionId, request);
    }

    /**
     * Description : Updates the access control list of an object, given either in the request
     * body or by the x-amz-acl / x-amz-grant-* headers. <br/>
     *
     * @param bucketName bucket name
     * @param objectKey object key
     * @param versionId versionId for versioned objects
     * @param request set object ACL request
     * @param policyFromBody ACL from body
     */
    @Operation(operationId = "s3_put_object_acl")
    @PreAuthNonProviderAdmin
    @PutMapping(path = "/s3/{bucketName}/{objectKey}", params = "acl")
    @Parameters({
            // Content-MD5 is listed for the optional ACL body; this handler does not read it
            // itself.
            @Parameter(name = "x-amz-acl", description = "${api_param.amzAcl}", in = ParameterIn.HEADER),
            @Parameter(name = "x-amz-grant-read", description = "${api_param.grantRead}", in = ParameterIn.HEADER),
            @Parameter(name = "x-amz-grant-write", description = "${api_param.grantWrite}", in = ParameterIn.HEADER),
            @Parameter(name = "x-amz-grant-read-acp", description = "${api_param.grantReadAcp}", in = ParameterIn.HEADER),
            @Parameter(name = "x-amz-grant-write-acp", description = "${api_param.grantWriteAcp}", in = ParameterIn.HEADER),
            @Parameter(name = "x-amz-grant-full-control", description = "${api_param.grantFullControl}", in = ParameterIn.HEADER),
            @Parameter(name = "Content-MD5", description = "${api_param.contentMD5}", in = ParameterIn.HEADER),
            @Parameter(name = "x-amz-request-payer", description = "${api_param.requestPayer}", in = ParameterIn.HEADER)
    })
    @ResponseStatus(HttpStatus.OK)
    public void setObjectAcl(@Parameter(description = "${api_param.bucketName}") @PathVariable("bucketName") String bucketName,
                             @Parameter(description = "${api_param.objectKey}") @PathVariable("objectKey") String objectKey,
                             @Parameter(description = "${api_param.versionId}") @RequestParam(value = "versionId", required = false) String versionId,
                             SetObjectAclRequest request,
                             @Parameter(description = "${api_param.acl}") @RequestBody(required = false) AccessControlPolicy policyFromBody) {
        // The key is normalized with the raw request held by the ACL request model.
        objectKey = S3RequestUtils.normalizeObjectKey(request.getRawRequest(), objectKey);
        // Read once and passed to whichever setObjectAcl overload is chosen below.
        boolean isRequesterPays = S3RequestUtils.extractRequestPayer(request.getRawRequest());
        // The request model merges the optional body policy and the request headers into one
        // AclSetting.
        AclSetting setting = request.getEffectiveAcl(policyFromBody);
        // Same precedence as for buckets: header grants, then a policy, then the canned ACL.
        if (MapUtils.isNotEmpty(setting.getAclInHeader())) {
            // Example: a setting holding a read grant from the headers and also a body policy
            // takes this branch, and the policy is not applied.
            objectService.setObjectAcl(bucketName, objectKey, setting.getAclInHeader(), versionId, isRequesterPays);
        } else if (setting.getAclPolicy() != null) {
            // A policy is applied together with the owner supplied by fillOwner on the request
            // model.
            objectService.setObjectAcl(bucketName, objectKey, setting.getAclPolicy(), request.fillOwner(), versionId, isRequesterPays);
        } else {
            // Reached only when the setting holds neither header grants nor a policy; the canned
            // ACL is passed as is.
            objectService.setObjectAcl(bucketName, objectKey, setting.getCannedAcl(), versionId, isRequesterPays);
        }
    }

    /**
     * Variant for object keys that contain path separators.
     */
    @Operation(hidden = true, description = "Set ACL of object in folder.")
    @PreAuthNonProviderAdmin
    @PutMapping(path = "/s3/{bucketName}/{folder}/**", params = "acl")
    @ResponseStatus(HttpStatus.OK)
    public void setObjectAcl(@PathVariable("bucketName") String bucketName,
                             @Parameter(description = "${api_param.versionId}") @RequestParam(value = "versionId", required = false) String versionId,
                             SetObjectAclRequest request,
                             @Parameter(description = "${api_param.acl}") @RequestBody(required = false) AccessControlPolicy policyFromBody) {
        // The full key is read from the raw request URI.
        String objectPath = S3RequestUtils.extractObjectKey(request.getRawRequest());
        // Delegates to the five-argument overload, which normalizes the key and picks the ACL
        // form.
        setObjectAcl(bucketName, objectPath, versionId, request, policyFromBody);
    }

    /**
     * Response headers of a read: the system metadata, the user metadata as x-amz-meta-*, the
     * version and the encryption, with the response-* query values overriding the stored ones.
     */
    private HttpHeaders buildObjectHeaders(GetObjectRequest request, ObjectBriefEx object, boolean withExtension) {
        // A fresh header map per call; writes later in this method replace earlier values of the
        // same name.
        HttpHeaders headers = new HttpHeaders();
        // The extension headers name the owner, which a read of the content alone does not fill.
        boolean extension = withExtension && object.getOwner() != null;
        // System metadata is written first, so every header written after it, up to the response-*
        // overrides, can replace it.
        S3RequestUtils.getSystemMetadataHeaders(object, extension)
                .forEach((name, value) -> S3RequestUtils.overwriteHeaderIfNotBlank(headers, name, value));
        // headers.set replaces any earlier value of the same name; getCustomMetadata must return a
        // map, since forEach is called on it directly.
        object.getCustomMetadata().forEach((name, value) -> headers.set(X_AMZ_META_PREFIX + name, value));
        // Written after the system metadata, so this version id takes the place of any earlier
        // x-amz-version-id value.
        S3RequestUtils.overwriteHeaderIfNotBlank(headers, "x-amz-version-id", object.getVersionId());
        // The redirect location is taken from the object itself.
        S3RequestUtils.overwriteHeaderIfNotBlank(headers, "x-amz-website-redirect-location",
                object.getWebsiteRedirectLocation());
        // The tag count header is filled from the object's tags.
        S3RequestUtils.fillTaggingCountHeader(object, headers);
        // Encryption headers come from the object's encryption config.
        S3RequestUtils.fillSSEheader(object.getEncryptionConfig(), headers);

        // The metadata is dereferenced on the following lines, so a result passed here must carry
        // it.
        OseObjectMetadata metadata = object.getObjectMetadata();
        // The request value is passed first and the stored type second; per the rule above, a
        // request type such as text/plain replaces a stored image/png.
        S3RequestUtils.fillResponseHeader(request.getResponseType(), object.getContentType(),
                HttpHeaders.CONTENT_TYPE, headers);
        // Content-Language follows the same rule: the query value wins over the stored one.
        S3RequestUtils.fillResponseHeader(request.getResponseLanguage(), metadata.getContentLanguage(),
                HttpHeaders.CONTENT_LANGUAGE, headers);
        // The stored Expires date is formatted as an RFC 1123 string before the comparison with
        // the query value.
        S3RequestUtils.fillResponseHeader(request.getResponseExpires(),
                DateTimeHelper.formatByRFC1123(metadata.getExpires()), HttpHeaders.EXPIRES, headers);
        // Cache-Control follows the same override rule.
        S3RequestUtils.fillResponseHeader(request.getResponseCacheControl(), metadata.getCacheControl(),
                HttpHeaders.CACHE_CONTROL, headers);
        // Content-Encoding follows the same override rule.
        S3RequestUtils.fillResponseHeader(request.getResponseEncoding(), metadata.getContentEncoding(),
                HttpHeaders.CONTENT_ENCODING, headers);
        // The disposition is built from the request's override and the object, then set with
        // overwriteHeaderIfNotBlank.
        S3RequestUtils.overwriteHeaderIfNotBlank(headers, HttpHeaders.CONTENT_DISPOSITION,
                S3RequestUtils.extractDispositionHeader(request.getResponseDisposition(), object));
        // The caller adds these headers to the response; getObject then picks the status from
        // them.
        return headers;
    }

    /**
     * Response headers of a write (put or copy): ETag, version, expiration, encryption and charge.
     */
    private void fillWriteResponseHeaders(HttpServletResponse response, ObjectBriefEx result) {
        // The ETag is passed through ClientObjectConverter.doubleQuotes and added only through
        // addResponseHeaderIfNotBlank.
        S3RequestUtils.addResponseHeaderIfNotBlank(response, HttpHeaders.ETAG,
                ClientObjectConverter.doubleQuotes(result.getEtag()));
        // The version id goes onto the servlet response the same way.
        S3RequestUtils.addResponseHeaderIfNotBlank(response, "x-amz-version-id", result.getVersionId());
        // The expiration header joins the expiry date and the rule id of the result.
        S3RequestUtils.addResponseHeaderIfNotBlank(response, "x-amz-expiration",
                S3RequestUtils.extractExpirationHeader(result.getExpiryDate(), result.getRuleId()));
        // Encryption headers are filled from the written object.
        S3RequestUtils.fillEncryptionHeader(response, result);
        // The charge header depends only on the flag the service set on the result.
        S3RequestUtils.fillRequestCharged(response, result.isRequesterCharged());
    }

    /**
     * The tagging form field holds a Tagging XML document; it is flattened into a key/value map.
     */
    private Map<String, String> extractTagsFromForm(MultipartHttpServletRequest request) {
        // A HashMap, so the order of the tags is not kept.
        Map<String, String> tags = new HashMap<>();
        // The raw field value is expected to hold a Tagging XML document.
        String tagging = S3RequestUtils.getFormFieldValue(request, S3RequestUtils.FORM_FIELD_TAGGING);
        // A blank or missing field returns the empty map, so the caller always gets a map, never
        // null.
        if (StringUtils.isBlank(tagging)) {
            return tags;
        }
        // Declared outside the try so it can be used after the parsing block.
        Tagging parsed;
        // Parse failures are caught below and turned into a client error.
        try {
            // A new mapper per call; FAIL_ON_UNKNOWN_PROPERTIES is turned off so extra XML
            // elements are ignored, not rejected.
            XmlMapper xmlMapper = new XmlMapper();
            xmlMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
            // Jackson's parse errors extend IOException, so malformed XML also ends in the catch
            // block below.
            parsed = xmlMapper.readValue(tagging, Tagging.class);
        } catch (IOException ex) {
            // Any read failure is reported as malformed XML with category MALFORMED_XML, and the
            // upload does not go ahead.
            throw new BadRequestException(ex, ErrorCategory.MALFORMED_XML, "ERROR_MALFORMED_XML");
        }
        // A document without tag sets gives an empty map; sets whose tag list is null are skipped.
        if (parsed.getTagSets() != null) {
            // All tag sets are flattened into one map.
            parsed.getTagSets().stream()
                    .filter(tagSet -> tagSet.getTags() != null)
                    .flatMap(tagSet -> tagSet.getTags().stream())
                    .forEach(tag -> tags.put(tag.getKey(), tag.getValue()));
        }
        // Duplicate keys keep the last value: tags k=a then k=b leave k mapped to b.
        return tags;
    }

    /**
     * The success_action_status field picks 200 or 201; any other value, or none, gives 204.
     */
    private HttpStatus successActionStatus(MultipartHttpServletRequest request) {
        // trimToEmpty turns a missing field into "" and " 201 " into "201" before the comparison.
        String status = StringUtils.trimToEmpty(
                S3RequestUtils.getFormFieldValue(request, S3RequestUtils.FORM_FIELD_SUCCESS_ACTION_STATUS));
        // Only an exact "200" after trimming gives OK.
        if ("200".equals(status)) {
            return HttpStatus.OK;
        }
        // Only an exact "201" after trimming gives CREATED.
        if ("201".equals(status)) {
            return HttpStatus.CREATED;
        }
        // Any other value falls back to 204: for example "202", "abc" or an absent field.
        return HttpStatus.NO_CONTENT;
    }
}
