/*
 * Provides the S3 client used when the platform is Cloudian; the conditional annotation registers
 * it only under that platform. Spring calls afterPropertiesSet once after setting the bean's
 * properties, and that call fills in the endpoint and the admin client from the environment and
 * the platform bean factory. Shared-bucket listing sends the ordinary list-buckets request with an
 * extra query parameter and converts each result. Bucket creation reuses the parent's request and
 * adds the bucket's region.
 */
package com.vmware.voss.client.impl;

import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.model.Bucket;
import com.amazonaws.services.s3.model.CreateBucketRequest;
import com.amazonaws.services.s3.model.ListBucketsRequest;
import com.vmware.voss.PlatformType;
import com.vmware.voss.annotation.ConditionalOnPlatform;
import com.vmware.voss.client.AdminClient;
import com.vmware.voss.client.S3Client;
import com.vmware.voss.converter.S3EntityConverter;
import com.vmware.voss.model.internal.StorageUserCredential;
import com.vmware.voss.model.s3.BucketEx;

import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.stereotype.Component;

@Component
@ConditionalOnPlatform(platforms = PlatformType.CLOUDIAN, type = S3Client.class)
public class CloudianS3Client extends S3ClientImpl implements InitializingBean {

    private static final String PARAM_SHARED = "shared";

    @Override
    public void afterPropertiesSet() throws Exception {
        this.apiEndpoint = env.getCloudianS3Endpoint();
        adminClient = platformBeanFactory.getPlatformBean(platform(), AdminClient.class);
    }


    @SuppressWarnings("unchecked")
    @Override
    public List<BucketEx> listSharedBuckets(StorageUserCredential credential) {
        AmazonS3 client = getAwsS3Client(credential);
        ListBucketsRequest request = new ListBucketsRequest();
        // The parameter "shared" is added with an empty value, so the request carries the key
        // alone on top of the standard listing.
        request.putCustomQueryParameter(PARAM_SHARED, "");
        // The request goes through the inherited retrieveResponse with the listBuckets operation;
        // the result is cast to a bucket list, which the suppressed warning covers.
        List<Bucket> buckets = (List<Bucket>) retrieveResponse(client, credential,
                S3CredentialFailOverHelper.listBuckets, request);
        // Each bucket is converted with the same credential, keeping the returned order with one
        // entry per bucket; no buckets gives an empty list.
        return buckets.stream().map(bucket -> S3EntityConverter.fromS3Model(bucket, credential))
                .collect(Collectors.toList());
    }

    @Override
    protected CreateBucketRequest generateCreateBucketRequest(BucketEx bucket) {
        // Starting from the parent's request keeps every field it already sets.
        CreateBucketRequest request = super.generateCreateBucketRequest(bucket);
        // This is a Cloudian-specific change; to set the region
        request.setRegion(bucket.getRegion());
        return request;
    }


    @Override
    public PlatformType platform() {
        return PlatformType.CLOUDIAN;
    }
}
