/*
 * Prepares the object for an S3 create. The object built from the request is returned unchanged
 * unless the request uses AWS SigV4 streaming upload. In that case its content is replaced by a
 * ChunkedUploadInputStream over the raw servlet input. Chunk signature checking is switched on or
 * off by AppEnv, and read or header-parse failures surface as a BadRequestException.
 */
package com.vmware.voss.helper;

import com.vmware.voss.AppEnv;
import com.vmware.voss.error.BadRequestException;
import com.vmware.voss.error.ErrorCategory;
import com.vmware.voss.model.ContentResource;
import com.vmware.voss.model.s3.ObjectBriefEx;
import com.vmware.voss.model.s3.Owner;
import com.vmware.voss.model.s3.auth.ChunkedUploadInputStream;
import com.vmware.voss.resource.s3.request.object.CreateObjectRequest;
import com.vmware.voss.security.ChunkedUploadRequestSigner;
import com.vmware.voss.security.SecretProvider;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ChunkedUploadPreProcessor {
    private static final Logger logger = LoggerFactory.getLogger(ChunkedUploadPreProcessor.class);

    public static final String STREAMING_AWS4_HMAC_SHA256_PAYLOAD = "STREAMING-AWS4-HMAC-SHA256-PAYLOAD";

    public static final String CONTENT_ENCODING_AWS_CHUNKED = "aws-chunked";

    @Autowired
    SecretProvider secretProvider;

    @Autowired
    AppEnv appEnv;

    public ObjectBriefEx toObjectToCreate(CreateObjectRequest createObjectRequest, Owner owner) {

        ObjectBriefEx objectToCreate = createObjectRequest.getObjectToCreate(owner);

        HttpServletRequest rawRequest = createObjectRequest.getRawRequest();

        // A non-numeric decoded length such as "12a" throws NumberFormatException, which, like a
        // failure to open the input stream, becomes a BadRequestException with
        // ERROR_FAILED_READ_BODY.
        try {
            if (isChunkedUploadRequest(rawRequest)) {

                logger.debug("{} is chunked upload request", rawRequest);

                // The length comes from x-amz-decoded-content-length, not Content-Length, and the
                // object key doubles as the content name. The signer is null when AppEnv disables
                // chunk signature verification.
                objectToCreate.setContent(new ContentResource( // wrap request input stream
                        new ChunkedUploadInputStream(rawRequest.getInputStream(),
                                (appEnv.verifyChunkedUploadSignature() ?
                                        new ChunkedUploadRequestSigner(rawRequest, secretProvider) : null)),
                        createObjectRequest.getObjectKey(), // use object key as name
                        Long.parseLong(rawRequest.getHeader("x-amz-decoded-content-length")),
                        rawRequest.getContentType()));

            }


            return objectToCreate;
        } catch (IOException | NumberFormatException ex) {
            // wrap exceptions
            throw new BadRequestException(
                    ex, ErrorCategory.UNEXPECTED_CONTENT, "ERROR_FAILED_READ_BODY");
        }
    }

    private boolean isChunkedUploadRequest(HttpServletRequest request) {
        String contentEncoding = request.getHeader("Content-Encoding");
        String xAmzDecodedContentLength = request.getHeader("x-amz-decoded-content-length");
        String xAmzContentSha256 = request.getHeader("x-amz-content-sha256");

        logger.debug("{}:{}\n{}:{}\n{}:{}\n",
                "Content-Encoding", contentEncoding,
                "x-amz-decoded-content-length", xAmzDecodedContentLength,
                "x-amz-content-sha256", xAmzContentSha256);

        // Only these two headers decide, and Content-Encoding is merely logged. A request whose
        // x-amz-content-sha256 is streaming-aws4-hmac-sha256-payload in any letter case, with a
        // non-blank decoded length, counts as chunked even without aws-chunked encoding.
        return StringUtils.isNotBlank(xAmzDecodedContentLength) &&
                STREAMING_AWS4_HMAC_SHA256_PAYLOAD.equalsIgnoreCase(xAmzContentSha256);

    }
}
