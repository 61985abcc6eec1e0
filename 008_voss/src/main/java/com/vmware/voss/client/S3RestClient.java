/*
 * Declares bucket and object calls made over plain HTTP with Spring types instead of the SDK
 * client: torrent download, bucket logging, header-based ACLs and object tagging. Only the torrent
 * call takes an endpoint; the others take just the bucket, object and credential.
 */
package com.vmware.voss.client;

import com.vmware.voss.model.internal.StorageUserCredential;
import com.vmware.voss.model.s3.BucketLoggingStatus;
import com.vmware.voss.model.s3.Tagging;

import java.util.Map;

import org.springframework.core.io.Resource;
import org.springframework.http.ResponseEntity;

public interface S3RestClient {

    /**
     * Returns the raw Spring response so the caller can stream the torrent Resource.
     */
    ResponseEntity<Resource> getObjectTorrent(String endpoint, String bucketName, StorageUserCredential credential, boolean includeDeleteMarker);
    BucketLoggingStatus getBucketLogging(String bucketName, StorageUserCredential credential);
    void setBucketLogging(String bucketName, BucketLoggingStatus config, StorageUserCredential credential);
    /**
     * ACL grants are passed as raw request headers.
     */
    void setAclByHeader(String bucketName, String objectName, Map<String, String> headers, StorageUserCredential credential);
    /**
     * Returns a String for the tagged object version.
     */
    String setObjectTagging(String bucketName, String objectName, String versionId, Tagging tagging, StorageUserCredential credential);

}
