/*
 * Builds KMS clients from a user's static access and secret key, aimed at the KMS endpoint that
 * AppEnv gives for the region. Each client is cached, so later calls with the same key reuse it.
 */
package com.vmware.voss.client.factory;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.kms.AWSKMS;
import com.amazonaws.services.kms.AWSKMSClientBuilder;
import com.vmware.voss.AppEnv;
import com.vmware.voss.model.internal.StorageUserCredential;
import com.vmware.voss.util.AmazonEndpointUtil;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.stereotype.Component;

@Component
public class AmazonKmsClientFactory {
    @Autowired
    private AppEnv env;

    /**
     * The cache key is the access key plus the region, so clientConfig plays no part in the
     * lookup. sync makes concurrent misses for one key build the client only once.
     */
    @Cacheable(cacheNames = "kmsClientCache", key = "#credential.accessKey + '/' + #region", sync = true)
    public AWSKMS getAwsKmsClient(StorageUserCredential credential, ClientConfiguration clientConfig, String region) {
        AWSCredentials awsCredentials = new BasicAWSCredentials(credential.getAccessKey(), credential.getSecretKey());
        return AmazonEndpointUtil.at(AWSKMSClientBuilder.standard(), AmazonEndpointUtil.ServiceName.KMS,
                        env.getAmazonEndpoint(AmazonEndpointUtil.ServiceName.KMS), region)
                .withCredentials(new AWSStaticCredentialsProvider(awsCredentials))
                .withClientConfiguration(clientConfig)
                .build();
    }
}
