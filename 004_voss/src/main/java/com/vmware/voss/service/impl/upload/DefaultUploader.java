/*
 * Copies the content at a fixed download URL into an object in a bucket, and blocks the caller
 * until it is done. upload wraps doUpload in a RetryExecutor set up from the UploadMeta retry
 * settings and the credential's tenant. It runs that on a single-thread executor made for the call
 * and waits for it. doUpload opens the URL, builds the object from UploadMeta and passes it to
 * ObjectHandler.createObject. Failures reach the caller as an IOException.
 */
package com.vmware.voss.service.impl.upload;

import com.vmware.voss.handler.ObjectHandler;
import com.vmware.voss.model.ContentResource;
import com.vmware.voss.model.internal.StorageUserCredential;
import com.vmware.voss.model.s3.ObjectBriefEx;
import com.vmware.voss.service.RetryExecutor;
import com.vmware.voss.service.upload.Uploader;
import com.vmware.voss.service.upload.UrlConnector;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Upload a given source to the destination.
 */
public class DefaultUploader implements Uploader {
    private static final Logger logger = LoggerFactory.getLogger(DefaultUploader.class);
    private ObjectHandler objectHandler;
    private String downloadUrl;
    private UrlConnector urlConnector;

    public DefaultUploader(String downloadUrl,
                           UrlConnector urlConnector,
                           ObjectHandler objectHandler) {
        this.objectHandler = objectHandler;
        this.downloadUrl = downloadUrl;
        this.urlConnector = urlConnector;
    }

    @Override
    public void upload(String bucketName,
                       String objectKey,
                       UploadMeta uploadMeta,
                       StorageUserCredential credential) throws IOException {

        // A new executor is made per call and shut down in finally. shutdown does not cancel a
        // running task, so after an interrupt the upload can keep running on the worker until it
        // ends.
        ExecutorService uploadExecutor = Executors.newSingleThreadExecutor();

        try {
            logger.info("Start upload for {} in {}.", objectKey, bucketName);

            Future<Void> future = uploadExecutor.submit(
                    new RetryExecutor(() -> {
                        doUpload(bucketName, objectKey, uploadMeta, credential);
                        return null;
                    }, uploadMeta.getMaxRetries(), uploadMeta.getRetryInterval(), credential.getTenant())
            );

            // Waiting here makes upload synchronous; the caller's thread blocks while the retries
            // run on the worker thread.
            future.get();
        } catch (InterruptedException e) {
            logger.info("Get thread interrupted exception during uploading vApp {} in {}.", objectKey, bucketName);
            // Catching InterruptedException clears the thread's interrupt flag, so it is set again
            // for callers before the interrupt is reported as an IOException.
            Thread.currentThread().interrupt();
            throw new IOException("Interrupted while uploading " + objectKey + " in " + bucketName, e);
        } catch (ExecutionException e) {
            logger.info("Fail to upload vApp {} in {}.", objectKey, bucketName);
            // The ExecutionException is unwrapped so the IOException's cause is the error thrown
            // by the retried work itself.
            throw new IOException("Fail to upload " + objectKey + " in " + bucketName, e.getCause());
        } finally {
            uploadExecutor.shutdown();
            logger.info("Default upload executor for {} in {} has been shutdown.", objectKey, bucketName);
        }

    }

    private void doUpload(String bucketName,
                          String objectKey,
                          UploadMeta uploadMeta,
                          StorageUserCredential credential) throws IOException {
        // Each call opens its own connection, so a repeated attempt reads the source from its
        // start and not from a stream already partly read.
        URLConnection conn = urlConnector.connect(downloadUrl);

        // try-with-resources closes the input stream whether createObject returns or throws.
        try (InputStream inputStream = conn.getInputStream()) {
            ObjectBriefEx object = new ObjectBriefEx();
            object.setKey(objectKey);
            // The same content length is used as the object size and as the ContentResource
            // length, so the two always agree.
            object.setSize(uploadMeta.getContentLength());
            object.setContentType(uploadMeta.getContentType());
            object.getCustomMetadata().putAll(uploadMeta.getCustomMeta());
            object.setEncryptionConfig(uploadMeta.getObjectEncryptionConfig());
            object.setContent(
                    new ContentResource(
                            inputStream,
                            uploadMeta.getContentName(),
                            uploadMeta.getContentLength(),
                            uploadMeta.getContentType()
                    )
            );

            logger.debug("Ready to upload vApp {} in {}.", objectKey, bucketName);

            objectHandler.createObject(bucketName, object, false, credential);
        }
    }

}
