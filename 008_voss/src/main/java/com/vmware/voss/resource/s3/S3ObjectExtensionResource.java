package com.vmware.voss.resource.s3;

import static org.springframework.http.MediaType.APPLICATION_JSON_VALUE;
import static org.springframework.http.MediaType.APPLICATION_XML_VALUE;

import com.vmware.voss.annotation.PreAuthNonProviderAdmin;
import com.vmware.voss.annotation.PreAuthTenantUser;
import com.vmware.voss.error.ForbiddenException;
import com.vmware.voss.error.NotFoundException;
import com.vmware.voss.model.DescriptiveEntity;
import com.vmware.voss.model.TenantUser;
import com.vmware.voss.model.s3.CopyObjectResult;
import com.vmware.voss.model.s3.CopyRequest;
import com.vmware.voss.model.s3.MultiObjectDeleteEx;
import com.vmware.voss.model.s3.MultiObjectDeleteResult;
import com.vmware.voss.model.s3.MultiObjectDeleteResultEx;
import com.vmware.voss.model.s3.ObjectBriefEx;
import com.vmware.voss.model.s3.ObjectEncryptionConfig;
import com.vmware.voss.model.s3.Payer;
import com.vmware.voss.model.s3.Permission;
import com.vmware.voss.service.impl.S3RequestUtils;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.Parameters;
import io.swagger.v3.oas.annotations.enums.ParameterIn;
import io.swagger.v3.oas.annotations.headers.Header;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

/**
 * S3 resource class for the S3 object management, including operations to manage S3 objects and folders, also as
 * custom extension of AWS S3 APIs.
 */
@Tag(name = "Object Management Extension")
@RestController
public class S3ObjectExtensionResource extends S3ResourceBase {

    /**
     * Description : Retrieves the metadata of an object without returning the object itself.      <br/>
     *
     * @param bucketName bucket name
     * @param objectKey object key
     * @param versionId versionId for versioned objects
     * @return ObjectBriefEx
     */
    @Operation(operationId = "s3_get_object_metadata")
    @PreAuthNonProviderAdmin
    @GetMapping(value = {"/s3/{bucketName}/{objectKey}"},
            params = {"meta"},
            produces = {APPLICATION_XML_VALUE, APPLICATION_JSON_VALUE})
    @Parameters({
            // The request-payer header is declared here only for the API description; the method
            // never binds it as an argument and reads it from the raw request through
            // extractRequestPayer.
            @Parameter(name = "x-amz-request-payer", description = "${api_param.requestPayer}", in = ParameterIn.HEADER)
    })
    @ResponseStatus(HttpStatus.OK)
    public ObjectBriefEx getObjectMetadata(@Parameter(description = "${api_param.bucketName}") @PathVariable(value = "bucketName") String bucketName,
                                           @Parameter(description = "${api_param.objectKey}") @PathVariable(value = "objectKey") String objectKey,
                                           @Parameter(description = "${api_param.versionId}") @RequestParam(value = "versionId", required = false) String versionId,
                                           HttpServletRequest request) {
        // Both routes pass through this normalization: the folder variant hands over the key it
        // extracted, and that key is normalized again here before the lookup.
        objectKey = S3RequestUtils.normalizeObjectKey(request, objectKey);
        // Both flags are false here, whereas updateObjectMetadata calls the same extractor with
        // (true,false) for the destination and (false,true) for the copy source; the resulting
        // settings go with the lookup so the service can read the object under them.
        final ObjectEncryptionConfig sseConfig = S3RequestUtils.extractObjectEncryptionConfig(request, false, false);
        // versionId is optional and stays null when the query parameter is absent; the
        // requester-pays flag is taken from the request on every call.
        ObjectBriefEx object = objectService.getObject(bucketName, objectKey, versionId, sseConfig, S3RequestUtils.extractRequestPayer(request));
        // A null result from the service becomes NotFoundException with the OBJECT_DOES_NOT_EXIST
        // key; the steps below dereference object and need it to be non-null.
        if (object == null) throw new NotFoundException("OBJECT_DOES_NOT_EXIST");
        // The hrefs are built from the bucket name and key stored on the returned object, not from
        // the request path, and carry versionId as a query parameter only when a non-blank one was
        // given.
        setObjectHref(request, object, versionId);
        object.populateUserMeta();
        return object;
    }

    /**
     * Variant for object keys that contain path separators.
     */
    @Operation(hidden = true, description = "Get metadata for object in folder.")
    @PreAuthNonProviderAdmin
    @GetMapping(value = "/s3/{bucketName}/{folder}/**", params = {"meta"}, produces = {APPLICATION_XML_VALUE, APPLICATION_JSON_VALUE})
    @ResponseStatus(HttpStatus.OK)
    public ObjectBriefEx getObjectMetadata(@PathVariable(value = "bucketName") String bucketName,
                                           @Parameter(description = "${api_param.versionId}")
                                           @RequestParam(value = "versionId", required = false) String versionId,
                                           HttpServletRequest request) {
        // In this pattern the folder variable holds only the first segment after the bucket, so
        // the whole key, separators included, is taken from the request itself.
        String objectPath = S3RequestUtils.extractObjectKey(request);
        // Delegates to the single-segment overload, which normalizes the key, performs the lookup
        // and raises NotFoundException on a miss.
        return getObjectMetadata(bucketName, objectPath, versionId, request);
    }

    /**
     * Description :  Lists the permissions associated with an object.  <br/>
     *
     * @param bucketName bucket name
     * @param objectKey object key
     * @param versionId versionId for versioned objects
     * @return list of permissions
     */
    @Operation(operationId = "s3_get_object_permissions")
    @PreAuthTenantUser
    @GetMapping(value = {"/s3/{bucketName}/{objectKey}"},
            params = {"permissions"},
            produces = {APPLICATION_XML_VALUE, APPLICATION_JSON_VALUE})
    @Parameters({
            @Parameter(name = "x-amz-request-payer", description = "${api_param.requestPayer}", in = ParameterIn.HEADER)
    })
    @ResponseStatus(HttpStatus.OK)
    public List<Permission> getObjectPermissions(@Parameter(description = "${api_param.bucketName}") @PathVariable(value = "bucketName") String bucketName,
                               @Parameter(description = "${api_param.objectKey}") @PathVariable(value = "objectKey") String objectKey,
                               @Parameter(description = "${api_param.versionId}") @RequestParam(value = "versionId", required = false) String versionId,
                               HttpServletRequest request) {
        // Unlike the metadata lookup, no encryption settings are read here; only the key, the
        // optional versionId and the requester-pays flag reach the service, and its list is
        // returned unchanged.
        objectKey = S3RequestUtils.normalizeObjectKey(request, objectKey);
        return objectService.getObjectPermissions(bucketName, objectKey, versionId, S3RequestUtils.extractRequestPayer(request));
    }

    /**
     * Variant for object keys that contain path separators.
     */
    @Operation(hidden = true, description = "Get operation permissions for object in folder.")
    @PreAuthTenantUser
    @GetMapping(value = "/s3/{bucketName}/{folder}/**", params = {"permissions"}, produces = {APPLICATION_XML_VALUE, APPLICATION_JSON_VALUE})
    @ResponseStatus(HttpStatus.OK)
    public List<Permission> getObjectPermissions(@PathVariable(value = "bucketName") String bucketName,
                                                 @Parameter(description = "${api_param.versionId}")
                                                 @RequestParam(value = "versionId", required = false) String versionId,
                                                 HttpServletRequest request) {
        // The multi-segment key comes from the request because the folder path variable captures
        // only its first segment.
        String objectPath = S3RequestUtils.extractObjectKey(request);
        return getObjectPermissions(bucketName, objectPath, versionId, request);
    }

    /**
     * Description : Retrieve permitted canned ACLs to use to control access to this object.           <br/>
     *
     * @param bucketName bucketName
     * @param objectKey objectName
     * @param request HttpServletRequest
     * @return list of available canned ACLs
     */
    @Operation(operationId = "s3_get_object_canned_acls")
    @PreAuthTenantUser
    @GetMapping(value = {"/s3/{bucketName}/{objectKey}"},
            params = {"cannedAcls"},
            produces = {APPLICATION_XML_VALUE, APPLICATION_JSON_VALUE})
    @ResponseStatus(HttpStatus.OK)
    public List<DescriptiveEntity> getObjectAvailableCannedAcls(
            @Parameter(description = "${api_param.bucketName}") @PathVariable(value = "bucketName") String bucketName,
            @Parameter(description = "${api_param.objectKey}") @PathVariable(value = "objectKey") String objectKey,
            HttpServletRequest request) {
        // Only the bucket and the normalized key reach the service: this lookup reads neither a
        // versionId nor the requester-pays flag.
        objectKey = S3RequestUtils.normalizeObjectKey(request, objectKey);
        return objectService.getObjectAvailableCannedAcls(bucketName, objectKey);
    }

    /**
     * Variant for object keys that contain path separators.
     */
    @Operation(hidden = true, description = "Get available canned ACLs for object in folder.")
    @PreAuthTenantUser
    @GetMapping(value = "/s3/{bucketName}/{folder}/**", params = {"cannedAcls"}, produces = {APPLICATION_XML_VALUE, APPLICATION_JSON_VALUE})
    @ResponseStatus(HttpStatus.OK)
    public List<DescriptiveEntity> getObjectAvailableCannedAcls(@PathVariable(value = "bucketName") String bucketName,
                                                                HttpServletRequest request) {
        // Same key extraction as the other folder variants, followed by delegation to the
        // single-segment overload.
        String objectPath = S3RequestUtils.extractObjectKey(request);
        return getObjectAvailableCannedAcls(bucketName, objectPath, request);
    }

    /**
     * Description : Update metadata associated with an existing object.   <br/>
     *               With this API you can update custom metadata associated with an existing object,
     *               passed as x-amz-meta-* headers. <br/>
     * @param bucketName bucket name
     * @param objectKey object key
     * @param request HttpServletRequest
     * @return CopyObjectResult
     */
    @Operation(operationId = "s3_set_object_metadata")
    @PreAuthNonProviderAdmin
    @PutMapping(value = "/s3/{bucket}/{objectKey}",
            params = {"meta"},
            headers = "x-amz-copy-source",
            produces = {APPLICATION_XML_VALUE, APPLICATION_JSON_VALUE})
    @Parameters({
            // Besides being documented here, x-amz-copy-source is required by the mapping's
            // headers attribute, so a PUT with ?meta but without that header does not route to
            // this method.
            @Parameter(name = "x-amz-copy-source", description = "${api_param.copySource}", in = ParameterIn.HEADER),
            @Parameter(name = "x-amz-meta-*", description = "${api_param.metadata}", in = ParameterIn.HEADER),
            @Parameter(name = "x-amz-storage-class", description = "${api_param.storageClass}", in = ParameterIn.HEADER),
            @Parameter(name = "x-amz-server-side-encryption", description = "${api_param.sse}", in = ParameterIn.HEADER),
            @Parameter(name = "x-amz-server-side-encryption-customer-algorithm", description = "${api_param.customerAlgorithm}", in = ParameterIn.HEADER),
            @Parameter(name = "x-amz-server-side-encryption-customer-key", description = "${api_param.customerKey}", in = ParameterIn.HEADER),
            @Parameter(name = "x-amz-server-side-encryption-customer-key-md5", description = "${api_param.customerKeyMD5}", in = ParameterIn.HEADER),
            @Parameter(name = "x-amz-copy-source-server-side-encryption-customer-algorithm", description = "${api_param.customerAlgorithm}", in = ParameterIn.HEADER),
            @Parameter(name = "x-amz-copy-source-server-side-encryption-customer-key", description = "${api_param.customerKey}", in = ParameterIn.HEADER),
            @Parameter(name = "x-amz-copy-source-server-side-encryption-customer-key-md5", description = "${api_param.customerKeyMD5}", in = ParameterIn.HEADER),
            @Parameter(name = "x-amz-request-payer", description = "${api_param.requestPayer}", in = ParameterIn.HEADER)
    })
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "Success", headers = {
                    @Header(name = "x-amz-server-side-encryption", description = "${api_response_header.sse}"),
                    @Header(name = "x-amz-server-side-encryption-customer-algorithm", description = "${api_response_header.customerAlgorithm}"),
                    @Header(name = "x-amz-server-side-encryption-customer-key-md5", description = "${api_response_header.customerKeyMD5}"),
                    @Header(name = "x-amz-storage-class", description = "${api_response_header.storageClass}")
            })
    })
    public CopyObjectResult updateObjectMetadata(@Parameter(description = "${api_param.bucketName}") @PathVariable("bucket") String bucketName,
                                             @Parameter(description = "${api_param.objectKey}") @PathVariable("objectKey") String objectKey,
                                             HttpServletRequest request) {
        // The ownership check runs before any copy request is built, so a forbidden caller never
        // reaches copyObject. It looks up the normalized key, the object that the copy updates.
        boolean isRequesterPays = S3RequestUtils.extractRequestPayer(request);
        // The normalized key serves both the ownership check and the copy request, so the object
        // whose owner is checked is the object the copy updates.
        objectKey = S3RequestUtils.normalizeObjectKey(request, objectKey);
        validateOwnership(bucketName, objectKey, isRequesterPays);
        // The copy request is built from the same bucket and normalized key that the ownership
        // check has just inspected, together with the raw request.
        CopyRequest copyRequest = S3RequestUtils.constructCopyRequest(bucketName, objectKey, true, request);
        // The metadata-update flag tells copyObject that this copy is a metadata update rather
        // than an ordinary copy.
        copyRequest.setMetadataUpdate(true);
        // Destination and source encryption come from the same extractor with different flag
        // pairs, (true,false) here and (false,true) on the next line, matching the two header
        // families documented above for the target and for the copy source.
        copyRequest.setDestinationEncoding(S3RequestUtils.extractObjectEncryptionConfig(request, true, false));
        copyRequest.setSourceEncoding(S3RequestUtils.extractObjectEncryptionConfig(request, false, true));
        // getOwner supplies the caller's owner identity for the ACL settings; under IAM user
        // mapping a non-anonymous caller is represented by its tenant rather than the user itself.
        copyRequest.setDestinationAclSetting(S3RequestUtils.extractAclSettings(request, getOwner(), false));
        ObjectBriefEx resultObj = objectService.copyObject(copyRequest);
        // Only the ETag and last-modified time of the copied object are carried into the response
        // body; the other fields of resultObj are not copied.
        CopyObjectResult result = new CopyObjectResult();
        result.setEtag(resultObj.getEtag());
        result.setLastModified(resultObj.getLastModified());
        return result;
    }

    /**
     * Description : Updates the metadata of an object in a folder, requires the x-amz-copy-source header.  <br/>
     *
     * @param bucketName bucketName
     * @param request HttpServletRequest
     * @return CopyObjectResult
     */
    @Operation(hidden = true, description = "Update metadata for objects in folder.")
    @PreAuthNonProviderAdmin
    @PutMapping(value = "/s3/{bucketName}/{folder}/**", headers = "x-amz-copy-source", params = {"meta"},
            produces = {APPLICATION_XML_VALUE, APPLICATION_JSON_VALUE})
    public CopyObjectResult updateObjectMetadata(@PathVariable("bucketName") String bucketName,
                                                 HttpServletRequest request) {
        // The full multi-segment key is taken from the request, and the overload above then runs
        // the same normalization, ownership check and copy.
        String objectPath = S3RequestUtils.extractObjectKey(request);
        return updateObjectMetadata(bucketName, objectPath, request);
    }


    /**
     * Description : Deletes the folder and the objects under the folder.
     *              If include-descendants is set to true, the sub-folders and their objects are deleted as well. <br/>
     *
     * @param bucketName bucketName
     * @param folderName folderName
     * @param includeDescendants includeDescendants
     * @param deleteVersion deleteVersion
     * @param tryAsync tryAsync
     */
    @Operation(operationId = "s3_delete_folder")
    @PreAuthNonProviderAdmin
    @DeleteMapping(value = {"/s3/{bucketName}/{folderName}"}, params = {"folder"})
    @Parameters({
            @Parameter(name = "x-amz-bypass-governance-retention", description = "${api_param.bypassGovernanceRetention}", in = ParameterIn.HEADER),
            @Parameter(name = "x-amz-mfa", description = "${api_param.mfa}", in = ParameterIn.HEADER),
            @Parameter(name = "x-amz-request-payer", description = "${api_param.requestPayer}", in = ParameterIn.HEADER)
    })
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "Success", headers = {
                    @Header(name = "x-amz-request-charged", description = "${api_response_header.requestCharged}")
            })
    })
    public ResponseEntity<MultiObjectDeleteResult> deleteFolder(@Parameter(description = "${api_param.bucketName}") @PathVariable("bucketName") String bucketName,
                                                 @Parameter(description = "${api_param.folderName}") @PathVariable("folderName") String folderName,
                                                 @Parameter(description = "${api_param.includeDescendants}") @RequestParam(value = "include-descendants", required = false, defaultValue = "false") boolean includeDescendants,
                                                 @Parameter(description = "${api_param.deleteVersion}") @RequestParam(value = "delete-version", required = false, defaultValue = "true") boolean deleteVersion,
                                                 @Parameter(description = "${api_param.tryAsync}") @RequestParam(value = "try-async", required = false, defaultValue = "false") boolean tryAsync,
                                                 HttpServletRequest request) {

        // The folder name is normalized like an object key before it is passed to the service.
        folderName = S3RequestUtils.normalizeObjectKey(request, folderName);
        // The delete options travel in a MultiObjectDeleteEx: deleteVersion defaults to true, and
        // tryAsync defaults to false when its query parameter is absent.
        MultiObjectDeleteEx multiObjectDelete = new MultiObjectDeleteEx();
        multiObjectDelete.setDeleteVersion(deleteVersion);
        multiObjectDelete.setTryAsync(tryAsync);
        multiObjectDelete.setRequesterPays(S3RequestUtils.extractRequestPayer(request));

        // includeDescendants, which defaults to false, is passed as a separate argument rather
        // than inside multiObjectDelete.
        MultiObjectDeleteResultEx result = objectService.deleteFolder(bucketName, folderName, includeDescendants, multiObjectDelete);
        // JSON callers receive the extended result as it is; for any other response type the
        // result is wrapped in a base MultiObjectDeleteResult through its constructor, so only the
        // base type's fields are serialized.
        MultiObjectDeleteResult body = (getResponseType(request) == MediaType.APPLICATION_JSON) ? result : new MultiObjectDeleteResult(result);
        HttpHeaders headers = new HttpHeaders();
        // x-amz-request-charged is added only when the service reports that the requester was
        // charged, following the S3 requester-pays convention.
        if (result.isRequesterCharged()) {
            headers.add("x-amz-request-charged", Payer.getRequesterHeaderValue());
        }
        // A ResponseEntity is returned instead of a plain body so the optional header can be
        // attached; the status is 200 whether or not the header is present.
        return new ResponseEntity<>(body, headers, HttpStatus.OK);
    }

    /**
     * Variant for folder names that contain path separators.
     */
    @Operation(hidden = true, description = "Delete folder.")
    @PreAuthNonProviderAdmin
    @DeleteMapping(value = "/s3/{bucketName}/{folder}/**", params = {"folder"})
    @ResponseStatus(HttpStatus.OK)
    public ResponseEntity<MultiObjectDeleteResult> deleteFolder(@PathVariable("bucketName") String bucketName,
                               @Parameter(description = "${api_param.includeDescendants}") @RequestParam(value = "include-descendants", required = false, defaultValue = "false") boolean includeDescendants,
                               @Parameter(description = "${api_param.deleteVersion}") @RequestParam(value = "delete-version", required = false, defaultValue = "true") boolean deleteVersion,
                               @Parameter(description = "${api_param.tryAsync}") @RequestParam(value = "try-async", required = false, defaultValue = "false") boolean tryAsync,
                               HttpServletRequest request) {
        // Extracts the multi-segment folder path from the request and passes all delete options
        // unchanged to the single-segment overload.
        String objectPath = S3RequestUtils.extractObjectKey(request);
        return deleteFolder(bucketName, objectPath, includeDescendants, deleteVersion, tryAsync, request);
    }

    /**
     * Throws ForbiddenException unless the current user may set this object's metadata. The checks
     * run in a fixed order: objects owned by the bucket-logging user are refused first, so even a
     * tenant admin cannot update them; a tenant admin then passes; anyone else must have an id
     * exactly equal to the owner id.
     */
    private void validateOwnership(String bucketName, String objectName, boolean isRequesterPays) {
        // look up the object to check its owner
        ObjectBriefEx object = objectService.getObject(bucketName, objectName, isRequesterPays);
        // The three-argument getObject is used, with no versionId or encryption settings, so the
        // owner comes from whatever object the service resolves by bucket, key and payer flag
        // alone.
        String ownerId = object.getOwner().getId();

        // a forbidden error is returned if attempting to set metadata on log files
        if (platformService.isBucketLoggingUser(ownerId)) {
            throw new ForbiddenException("ERROR_SET_LOG_FILE_METADATA_FORBIDDEN");
        }
        // tenant admin skips the owner check
        if (TenantUser.Role.TENANT_ADMIN == getCurrentUser().getRole()) {
            return;
        }
        // any other user must own the object
        if (!getCurrentUser().getId().equals(ownerId)) {
            // This error carries the bucket and object names as message arguments, whereas the
            // log-file error above carries none.
            throw new ForbiddenException("ERROR_SET_METADATA_FORBIDDEN", bucketName, objectName);
        }
    }

}
