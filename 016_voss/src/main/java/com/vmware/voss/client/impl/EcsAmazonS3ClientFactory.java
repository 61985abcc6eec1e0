/*
 * Builds AWS SDK S3 clients that send to the ECS endpoint, through a cached getter that delegates
 * to a builder method which always creates a new client. Cached clients are keyed by user id,
 * access key and signing region. Every built client carries the shared ECS request handler, which
 * adds the namespace header before each request.
 */
package com.vmware.voss.client.impl;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.AnonymousAWSCredentials;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.client.builder.AwsClientBuilder;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;
import com.vmware.voss.AppEnv;
import com.vmware.voss.PlatformType;
import com.vmware.voss.annotation.ConditionalOnPlatform;
import com.vmware.voss.model.TenantUser;
import com.vmware.voss.model.internal.StorageUserCredential;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.stereotype.Component;

@Component
@ConditionalOnPlatform(platforms = PlatformType.ECS, type = EcsAmazonS3ClientFactory.class)
public class EcsAmazonS3ClientFactory {

    @Autowired
    AppEnv env;
    @Autowired
    EcsS3Client.EcsRequestHandler requestHandler;

    /**
     * sync = true makes concurrent callers with the same key wait for one build instead of each
     * creating a client. The key leaves out the secret key and both configuration objects, so a
     * call that differs only in those returns the client already cached.
     */
    @Cacheable(cacheNames = "s3ClientCache", key = "#credential.userId + '/' + #credential.accessKey + '/' + #endpointConfig.signingRegion", sync = true)
    public AmazonS3 getAwsS3Client(StorageUserCredential credential,
            ClientConfiguration clientConfig,
            AwsClientBuilder.EndpointConfiguration endpointConfig) {
        return newAwsS3Client(credential, clientConfig, endpointConfig);
    }

    public AmazonS3 newAwsS3Client(StorageUserCredential credential,
            ClientConfiguration clientConfig,
            AwsClientBuilder.EndpointConfiguration endpointConfig) {
        // Anonymous users get unsigned requests; every other role signs with its own access key
        // and secret key.
        AWSCredentials awsCredentials =
                credential.getUserRole() == TenantUser.Role.ANONYMOUS ? new AnonymousAWSCredentials()
                        : new BasicAWSCredentials(credential.getAccessKey(), credential.getSecretKey());
        return AmazonS3ClientBuilder.standard()
                .withPathStyleAccessEnabled(env.getS3PathStyleAccess())
                .withCredentials(new AWSStaticCredentialsProvider(awsCredentials))
                .withClientConfiguration(clientConfig)
                .withEndpointConfiguration(endpointConfig)
                .withRequestHandlers(requestHandler)
                .build();
    }

}
