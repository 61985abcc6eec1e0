/*
 * Upload request for one object. getObjectToCreate turns the raw request into an ObjectBriefEx
 * that holds the body stream, length and content type, plus metadata, ACL, encryption, tags,
 * requester-pays, storage class, redirect and object-lock fields, all read from request headers.
 * Only one successful call is allowed per request object, so one request body is never handed to
 * two objects.
 */
package com.vmware.voss.resource.s3.request.object;

import com.vmware.voss.error.BadRequestException;
import com.vmware.voss.error.ErrorCategory;
import com.vmware.voss.error.OssException;
import com.vmware.voss.model.ContentResource;
import com.vmware.voss.model.s3.ObjectBriefEx;
import com.vmware.voss.model.s3.ObjectEncryptionConfig;
import com.vmware.voss.model.s3.Owner;
import com.vmware.voss.service.impl.S3RequestUtils;
import com.vmware.voss.util.DateTimeHelper;

import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.enums.ParameterIn;

import java.io.IOException;
import java.io.InputStream;

import javax.servlet.http.HttpServletRequest;

import org.springframework.http.HttpStatus;

public class CreateObjectRequest extends ObjectRequestBase {

    /**
     * Set only after getObjectToCreate finishes. A call that throws part way leaves it false.
     */
    private boolean isObjectCreated = false;

    @Parameter(description = "${api_param.overwrite}", name = "overwrite",
            in = ParameterIn.QUERY, example = "true")
    private boolean overwrite = true;

    public boolean isOverwrite() {
        return overwrite;
    }

    public void setOverwrite(boolean overwrite) {
        this.overwrite = overwrite;
    }

    public ObjectBriefEx getObjectToCreate(Owner owner) {
        if (isObjectCreated) {
            // A second call after a successful one fails with status 500 instead of building
            // another object over the same body.
            throw new OssException(HttpStatus.INTERNAL_SERVER_ERROR, "ERROR_REQUEST_PARSED_REPEATEDLY");
        }
        HttpServletRequest request = getRawRequest();
        String objectKey = getObjectKey();
        Long size = S3RequestUtils.getContentLength(request);
        ObjectBriefEx object = new ObjectBriefEx();
        object.setKey(objectKey);
        try {
            InputStream is = request.getInputStream();
            // The body stream is handed to ContentResource here and is not read in this method.
            ContentResource resource = new ContentResource(is, objectKey, size, request.getContentType());
            object.setContent(resource);
        } catch (IOException ex) {
            // An IOException from getInputStream becomes a bad request in the unexpected-content
            // category.
            throw new BadRequestException(ex, ErrorCategory.UNEXPECTED_CONTENT, "ERROR_FAILED_READ_BODY");
        }
        object.setObjectMetadata(S3RequestUtils.constructObjectMetadata(request));
        object.setContentMD5(request.getHeader("Content-MD5"));
        // Unlike the ACL update requests, this call passes the caller's owner and false as the
        // last flag.
        object.setAclSetting(S3RequestUtils.extractAclSettings(request, owner, false));

        // These flags differ from the download request, which passes false, false.
        ObjectEncryptionConfig sseConfig = S3RequestUtils.extractObjectEncryptionConfig(request, true, false);
        object.setEncryptionConfig(sseConfig);
        object.setCustomMetadata(S3RequestUtils.extractMetadataFromRequest(request));
        object.setTagMap(S3RequestUtils.extractTagFromRequest(request));
        object.setRequesterPays(S3RequestUtils.extractRequestPayer(request));
        object.setStorageClass(request.getHeader("x-amz-storage-class"));
        object.setWebsiteRedirectLocation(request.getHeader("x-amz-website-redirect-location"));
        object.setObjectLockLegalHoldStatus(request.getHeader("x-amz-object-lock-legal-hold"));
        object.setObjectLockMode(request.getHeader("x-amz-object-lock-mode"));
        // The retain-until header is parsed as an ISO 8601 timestamp.
        object.setObjectLockRetainUntilDate(DateTimeHelper.fromISO8601(request.getHeader("x-amz-object-lock-retain-until-date")));
        isObjectCreated = true;
        return object;
    }
}
