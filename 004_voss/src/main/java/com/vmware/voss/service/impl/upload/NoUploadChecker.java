/*
 * Recognises S3's NoSuchUpload error, which S3 reports when a multipart upload ID is unknown,
 * aborted or completed; any other exception, or null, gives false.
 */
package com.vmware.voss.service.impl.upload;

import com.amazonaws.services.s3.model.AmazonS3Exception;
import com.vmware.voss.service.RetryExecutor;

public class NoUploadChecker implements RetryExecutor.QuitChecker {
    private final static String ERROR_CODE_NO_SUCH_MULTIPART_UPLOAD = "NoSuchUpload";

    @Override
    public boolean check(Exception e) {
        return e instanceof AmazonS3Exception
                && ERROR_CODE_NO_SUCH_MULTIPART_UPLOAD.equals(((AmazonS3Exception)e).getErrorCode());
    }
}
