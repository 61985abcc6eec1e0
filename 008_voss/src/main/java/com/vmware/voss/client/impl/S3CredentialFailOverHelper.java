/*
 * Defines three shapes of functional interface that each wrap one AmazonS3 call, and exposes one
 * static field per S3 operation bound by method reference. Because the client is a parameter
 * rather than captured, a caller can hold an operation and its request and pick which AmazonS3
 * instance runs it only at call time. The shapes differ only in whether a request goes in and a
 * result comes out. The fields are public static and not final, so any code can reassign them, and
 * every later caller then sees the replacement.
 */
package com.vmware.voss.client.impl;

import com.amazonaws.AmazonWebServiceRequest;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.model.AccessControlList;
import com.amazonaws.services.s3.model.Bucket;
import com.amazonaws.services.s3.model.BucketVersioningConfiguration;
import com.amazonaws.services.s3.model.CopyObjectRequest;
import com.amazonaws.services.s3.model.CopyObjectResult;
import com.amazonaws.services.s3.model.CreateBucketRequest;
import com.amazonaws.services.s3.model.DeleteBucketRequest;
import com.amazonaws.services.s3.model.DeleteObjectRequest;
import com.amazonaws.services.s3.model.DeleteObjectsRequest;
import com.amazonaws.services.s3.model.DeleteObjectsResult;
import com.amazonaws.services.s3.model.DeleteVersionRequest;
import com.amazonaws.services.s3.model.GetBucketAclRequest;
import com.amazonaws.services.s3.model.GetBucketVersioningConfigurationRequest;
import com.amazonaws.services.s3.model.GetObjectAclRequest;
import com.amazonaws.services.s3.model.GetObjectMetadataRequest;
import com.amazonaws.services.s3.model.GetObjectRequest;
import com.amazonaws.services.s3.model.HeadBucketRequest;
import com.amazonaws.services.s3.model.HeadBucketResult;
import com.amazonaws.services.s3.model.ListBucketsRequest;
import com.amazonaws.services.s3.model.ListNextBatchOfVersionsRequest;
import com.amazonaws.services.s3.model.ListObjectsV2Request;
import com.amazonaws.services.s3.model.ListObjectsV2Result;
import com.amazonaws.services.s3.model.ListVersionsRequest;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.amazonaws.services.s3.model.PutObjectResult;
import com.amazonaws.services.s3.model.S3Object;
import com.amazonaws.services.s3.model.SetBucketAclRequest;
import com.amazonaws.services.s3.model.SetBucketVersioningConfigurationRequest;
import com.amazonaws.services.s3.model.SetObjectAclRequest;
import com.amazonaws.services.s3.model.VersionListing;

import java.util.List;

public class S3CredentialFailOverHelper {

    /**
     * Empty common supertype, so the three sender shapes can be passed through one parameter type;
     * a receiver must test which subtype it holds before it can invoke anything.
     */
    interface S3SenderInterface {
    }

    interface S3SenderNoResponse<T extends AmazonWebServiceRequest> extends S3SenderInterface {
        /**
         * For operations whose result is not kept: any value the bound method returns is
         * discarded.
         */
        void sendRequest(AmazonS3 amazonS3, T reqeust);
    }

    interface S3Sender<T,P> extends S3SenderInterface {
        /**
         * Type parameters are result first, request second, e.g. headBucket is
         * S3Sender<HeadBucketResult, HeadBucketRequest>, taking a HeadBucketRequest and returning
         * a HeadBucketResult.
         */
        T sendRequest(AmazonS3 amazonS3, P reqeust);
    }

    interface S3SenderNoRequest<T> extends S3SenderInterface {
        /**
         * For operations that need nothing but the client itself.
         */
        T sendRequest(AmazonS3 amazonS3);
    }

    /**
     * Binds the no-argument listBuckets overload; listBuckets further down binds the
     * ListBucketsRequest overload, and the interface's arity picks which one the reference
     * resolves to.
     */
    public static S3SenderNoRequest<List<Bucket>> listBucketsWithNoParam =
            AmazonS3::listBuckets;
    public static S3Sender<HeadBucketResult, HeadBucketRequest> headBucket =
            AmazonS3::headBucket;
    public static S3SenderNoResponse<DeleteBucketRequest> deleteBucket =
            AmazonS3::deleteBucket;
    public static S3Sender<AccessControlList, GetBucketAclRequest> getBucketAcl =
            AmazonS3::getBucketAcl;
    public static S3SenderNoResponse<SetBucketAclRequest> setBucketAcl =
            AmazonS3::setBucketAcl;
    public static S3Sender<VersionListing, ListVersionsRequest> listVersions =
            AmazonS3::listVersions;
    /**
     * Bound to listObjectsV2, not the older listObjects, so the result pages by continuation
     * token.
     */
    public static S3Sender<ListObjectsV2Result, ListObjectsV2Request> listObjects =
            AmazonS3::listObjectsV2;
    public static S3Sender<ObjectMetadata, GetObjectMetadataRequest> getObjectMeta =
            AmazonS3::getObjectMetadata;
    public static S3Sender<S3Object, GetObjectRequest> getObject =
            AmazonS3::getObject;
    public static S3Sender<CopyObjectResult, CopyObjectRequest> copyObject =
            AmazonS3::copyObject;
    public static S3SenderNoResponse<DeleteObjectRequest> deleteObject =
            AmazonS3::deleteObject;
    public static S3SenderNoResponse<DeleteVersionRequest> deleteVersion =
            AmazonS3::deleteVersion;
    public static S3Sender<DeleteObjectsResult, DeleteObjectsRequest> deleteObjects =
            AmazonS3::deleteObjects;
    public static S3Sender<AccessControlList, GetObjectAclRequest> getObjectAcl =
            AmazonS3::getObjectAcl;
    public static S3SenderNoResponse<SetObjectAclRequest> setObjectAcl =
            AmazonS3::setObjectAcl;
    /**
     * The "request" here is just the bucket name, and the result is a boxed Boolean from the V2
     * existence check.
     */
    public static S3Sender<Boolean, String> doesBucketExist =
            AmazonS3::doesBucketExistV2;
    public static S3Sender<PutObjectResult, PutObjectRequest> putObject =
            AmazonS3::putObject;
    /**
     * AmazonS3.createBucket returns the created Bucket, but binding it to a no-response sender
     * drops that value.
     */
    public static S3SenderNoResponse<CreateBucketRequest> createBucket=
            AmazonS3::createBucket;
    public static S3Sender<List<Bucket>, ListBucketsRequest> listBuckets =
            AmazonS3::listBuckets;
    public static S3SenderNoResponse<SetBucketVersioningConfigurationRequest> setBucketVersioningConfiguration =
            AmazonS3::setBucketVersioningConfiguration;
    /**
     * Fetches the page after a truncated VersionListing, normally one first obtained through
     * listVersions.
     */
    public static S3Sender<VersionListing, ListNextBatchOfVersionsRequest> listNextBatchOfVersions =
            AmazonS3::listNextBatchOfVersions;
    public static S3Sender<BucketVersioningConfiguration, GetBucketVersioningConfigurationRequest> getBucketVersioningConfiguration =
            AmazonS3::getBucketVersioningConfiguration;

}
