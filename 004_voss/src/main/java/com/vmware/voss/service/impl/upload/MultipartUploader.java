/*
 * Copies an object from a source URL into S3 with a multipart upload: one initiate call, parallel
 * part uploads, then a complete call and a database record. upload() splits the content length
 * into fixed-size ranges, wraps each range in a PartUploader, and submits each one to a fixed
 * thread pool through a RetryExecutor. Each PartUploader fetches only its byte range from
 * downloadUrl over HTTP and streams it to S3 as one part. ETags are collected in part order. A
 * failed, cancelled or interrupted part aborts the whole upload, and the pool is shut down on
 * every exit.
 */
package com.vmware.voss.service.impl.upload;

import com.amazonaws.services.s3.model.AbortMultipartUploadRequest;
import com.amazonaws.services.s3.model.CompleteMultipartUploadRequest;
import com.amazonaws.services.s3.model.InitiateMultipartUploadRequest;
import com.amazonaws.services.s3.model.InitiateMultipartUploadResult;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.PartETag;
import com.amazonaws.services.s3.model.SSECustomerKey;
import com.amazonaws.services.s3.model.UploadPartRequest;
import com.amazonaws.services.s3.model.UploadPartResult;
import com.vmware.voss.client.S3Client;
import com.vmware.voss.handler.impl.CommonHandler;
import com.vmware.voss.model.EncryptionConfig;
import com.vmware.voss.model.internal.StorageUserCredential;
import com.vmware.voss.model.s3.ObjectBriefEx;
import com.vmware.voss.model.s3.ObjectEncryptionConfig;
import com.vmware.voss.service.Retriable;
import com.vmware.voss.service.RetryExecutor;
import com.vmware.voss.service.upload.Uploader;
import com.vmware.voss.service.upload.UrlConnector;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Each instance is bound to one source URL, so every upload() call reads from the same downloadUrl
 * whatever bucket and key it writes to.
 */
public class MultipartUploader implements Uploader {
    private static final Logger logger = LoggerFactory
            .getLogger(MultipartUploader.class);
    /**
     * Upper bound in bytes for each part; the last part takes whatever remains of the content
     * length.
     */
    private long partSize;
    private String downloadUrl;
    private UrlConnector urlConnector;
    /**
     * Thread count of the pool created by each upload() call, and so the most parts transferred at
     * the same time.
     */
    private int concurrency;
    private S3Client s3Client;
    private CommonHandler commonHandler;

    public MultipartUploader(String downloadUrl,
                             UrlConnector urlConnector,
                             long partSize,
                             int concurrency,
                             S3Client s3Client, CommonHandler commonHandler) {
        this.partSize = partSize;
        this.downloadUrl = downloadUrl;
        this.urlConnector = urlConnector;
        this.concurrency = concurrency;
        this.s3Client = s3Client;
        this.commonHandler = commonHandler;
    }

    @Override
    public void upload(String bucketName, String objectKey, UploadMeta uploadMeta, StorageUserCredential storageUserCredential) throws IOException {
        // set metadata
        ObjectMetadata s3Metadata = new ObjectMetadata();
        s3Metadata.setUserMetadata(uploadMeta.getCustomMeta());
        s3Metadata.setContentLength(uploadMeta.getContentLength());
        s3Metadata.setContentType(uploadMeta.getContentType());
        ObjectEncryptionConfig encryptionConfig = uploadMeta.getObjectEncryptionConfig();
        // SSE-S3 is requested on the object metadata only for configs that are not bucket-level; a
        // bucket-level setting adds no header here.
        if (encryptionConfig != null
                && encryptionConfig.getLevel() != ObjectEncryptionConfig.EncryptionLevel.BUCKET
                && encryptionConfig.getType() == EncryptionConfig.SSEType.SSE_S3) {
            s3Metadata.setSSEAlgorithm(ObjectMetadata.AES_256_SERVER_SIDE_ENCRYPTION);
        }
        List<PartUploader> partUploaderList = new ArrayList<>();
        List<PartETag> partETags = new ArrayList<>();
        // A new pool is created for each call, so concurrent uploads never share threads; the
        // finally block shuts it down.
        ExecutorService uploadExecutor = Executors.newFixedThreadPool(concurrency);
        try {
            logger.info("Initiate the multipart upload for {} in {}.",
                    objectKey, bucketName);
            // Init multipart uploader
            InitiateMultipartUploadRequest initRequest = new InitiateMultipartUploadRequest(
                    bucketName, objectKey)
                    .withObjectMetadata(s3Metadata);
            // The SSE-C key has to be on the initiate request, and doUpload repeats it on each
            // part.
            if (encryptionConfig != null
                    && encryptionConfig.getType() == EncryptionConfig.SSEType.SSE_C) {
                initRequest.setSSECustomerKey(
                        new SSECustomerKey(encryptionConfig.getSseCKey()));
            }
            InitiateMultipartUploadResult initResponse = s3Client.getAwsS3Client(storageUserCredential)
                    .initiateMultipartUpload(initRequest);
            // construct part uploader
            long currentPosition = 0;
            int i = 1;
            // With partSize 100 and content length 250, this builds parts 1, 2 and 3, starting at
            // 0, 100 and 200, with sizes 100, 100 and 50. Part numbers start at 1, as S3 requires.
            while (currentPosition < uploadMeta.getContentLength()) {
                long eachPartSize = Math.min(partSize, uploadMeta.getContentLength() - currentPosition);
                partUploaderList.add(new PartUploader()
                        .withBucketName(bucketName)
                        .withObjectKey(objectKey)
                        .withUploadId(initResponse.getUploadId())
                        .withPartNumber(i)
                        .withStartPosition(currentPosition)
                        .withPartSize(eachPartSize)
                        .withObjectEncryptionConfig(encryptionConfig)
                        .withStorageUserCredential(storageUserCredential));
                currentPosition += eachPartSize;
                i++;
            }
            if (logger.isDebugEnabled()) {
                logger.debug("Divide the file into {} pieces with part size {}", partUploaderList.size(), partSize);
            }
            // submit uploaders
            RetryExecutor.QuitChecker quitChecker = new NoUploadChecker();
            List<Future<PartETag>> futures = new LinkedList<>();
            for (PartUploader partUploader : partUploaderList) {
                // Each part is wrapped with the caller's retry limit and interval from uploadMeta,
                // and with the credential's tenant.
                futures.add(uploadExecutor.submit(new RetryExecutor(partUploader::doUpload,
                        uploadMeta.getMaxRetries(), uploadMeta.getRetryInterval(), quitChecker,
                        storageUserCredential.getTenant())));
            }
            logger.debug("Part uploaders are submitted to upload executor.");
            // Futures are awaited in submission order, so partETags ends up sorted by ascending
            // part number, the order the complete request expects. A failed part is only noticed
            // when its turn comes, after every earlier part has finished.
            for (int i1 = 1; i1 <= futures.size(); i1++) {
                try {
                    partETags.add(futures.get(i1 - 1).get());
                }catch (InterruptedException e) {
                    logger.info("Get thread interrupted exception; abort the multipart upload.");
                    // Aborting discards the parts already stored under this upload ID before the
                    // error propagates; the finally block then interrupts the parts still running.
                    s3Client.getAwsS3Client(storageUserCredential).abortMultipartUpload(new AbortMultipartUploadRequest(
                            bucketName, objectKey, initResponse.getUploadId()));
                    // Restores the interrupt flag that get() cleared, so callers further up can
                    // still see the interruption.
                    Thread.currentThread().interrupt();
                    throw new IOException("Interrupted while uploading " + objectKey + " in " + bucketName, e);
                } catch (CancellationException | ExecutionException e) {
                    logger.warn("Fail to upload part and abort the multipart upload.");
                    s3Client.getAwsS3Client(storageUserCredential).abortMultipartUpload(new AbortMultipartUploadRequest(
                            bucketName, objectKey, initResponse.getUploadId()));
                    throw new IOException("Fail to upload part of " + objectKey + " in " + bucketName, e);
                }
            }
            // The upload is completed only when every part has produced an ETag.
            if (partETags.size() == partUploaderList.size()) {
                CompleteMultipartUploadRequest compRequest = new CompleteMultipartUploadRequest(
                        bucketName,
                        objectKey,
                        initResponse.getUploadId(),
                        partETags);
                s3Client.getAwsS3Client(storageUserCredential).completeMultipartUpload(compRequest);
                logger.info("Finish multipart upload for {} in {}.",
                        objectKey, bucketName);
                //create in database
                ObjectBriefEx objectBriefEx = s3Client.getObject(bucketName, objectKey, null,
                        encryptionConfig, storageUserCredential, false);
                objectBriefEx.setVersionDeleted(false);
                logger.info("Ready to create object {} in database.", objectKey);
                commonHandler.createRepositoryObject(bucketName, storageUserCredential, objectBriefEx);
            }
        }finally {
            // Runs on every exit, including the failures, and interrupts part uploads still in
            // flight.
            uploadExecutor.shutdownNow();
            logger.info("Multipart upload executor for {} in {} has been shutdown.",
                    objectKey, bucketName);
        }
    }

    /**
     * A non-static inner class, so it can use the enclosing uploader's downloadUrl, urlConnector
     * and s3Client. It is filled in through the with-methods before submission, and each instance
     * handles exactly one part.
     */
    class PartUploader implements Retriable<PartETag> {
        private String bucketName;
        private String objectKey;
        private String uploadId;
        private long partSize;
        private int partNumber;
        private long startPosition;
        private ObjectEncryptionConfig objectEncryptionConfig;
        private StorageUserCredential storageUserCredential;

        @Override
        public PartETag retry() throws Exception {
            // A retry repeats the whole part and fetches its byte range again, because doUpload
            // always opens a new stream.
            return doUpload();
        }

        public PartETag doUpload() throws IOException {
            // The Range end is inclusive, hence start + size - 1; part 3 from the example above
            // asks for bytes=200-249. try-with-resources closes the HTTP stream whether or not the
            // part upload succeeds.
            try (InputStream is = getDataPiece(downloadUrl, startPosition,
                    startPosition + partSize - 1)) {
                // partSize tells the SDK how many bytes to read from the stream for this part. The
                // SSE-C key is attached whenever the config carries one, whatever encryption type
                // upload() checked.
                UploadPartRequest uploadRequest = new UploadPartRequest()
                        .withBucketName(bucketName)
                        .withKey(objectKey)
                        .withUploadId(uploadId)
                        .withPartNumber(partNumber)
                        .withInputStream(is)
                        .withPartSize(partSize)
                        .withSSECustomerKey(
                                objectEncryptionConfig != null && objectEncryptionConfig.getSseCKey() != null ?
                                        new SSECustomerKey(objectEncryptionConfig.getSseCKey()) :
                                        null);
                logger.debug("Start uploading part {} of size {} bytes for object {} in bucket {}",
                        partNumber, partSize, objectKey, bucketName);
                UploadPartResult uploadResult = s3Client.getAwsS3Client(storageUserCredential)
                        .uploadPart(uploadRequest);
                logger.debug("Finish uploading part {} of size {} bytes for object {} in bucket {}",
                        partNumber, partSize, objectKey, bucketName);
                // The PartETag pairs this part number with the ETag S3 returned, which the
                // complete request needs.
                return uploadResult.getPartETag();
            }
        }

        public PartUploader withBucketName(String bucketName) {
            this.bucketName = bucketName;
            return this;
        }

        public PartUploader withObjectKey(String objectKey) {
            this.objectKey = objectKey;
            return this;
        }

        public PartUploader withUploadId(String uploadId) {
            this.uploadId = uploadId;
            return this;
        }

        public PartUploader withPartNumber(int partNumber) {
            this.partNumber = partNumber;
            return this;
        }

        public PartUploader withStartPosition(long startPosition) {
            this.startPosition = startPosition;
            return this;
        }

        public PartUploader withPartSize(long partSize) {
            this.partSize = partSize;
            return this;
        }

        public PartUploader withObjectEncryptionConfig(ObjectEncryptionConfig objectEncryptionConfig) {
            this.objectEncryptionConfig = objectEncryptionConfig;
            return this;
        }

        public PartUploader withStorageUserCredential(StorageUserCredential storageUserCredential) {
            this.storageUserCredential = storageUserCredential;
            return this;
        }


        private InputStream getDataPiece(String downloadUrl, long start, long end) throws IOException {
            // Calls the outer urlConnector explicitly. The cast relies on the connector returning
            // an HTTP or HTTPS connection, and setting Range before connect() ensures it is sent
            // with the request.
            HttpURLConnection httpConnection = (HttpURLConnection)MultipartUploader.this.urlConnector.connect(downloadUrl);
            httpConnection.setRequestProperty("Range", String.format("bytes=%s-%s", start, end));
            httpConnection.connect();
            return httpConnection.getInputStream();
        }
    }
}
