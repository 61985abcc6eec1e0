package com.vmware.voss.client.factory;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.kms.AWSKMS;
import com.amazonaws.services.kms.AWSKMSClientBuilder;
import com.vmware.voss.model.internal.StorageUserCredential;

import org.springframework.cache.annotation.Cacheable;
import org.springframework.stereotype.Component;

@Component
public class AmazonKmsClientFactory {
    /**
     * The client is cached per access key and region, e.g. "AK1/us-west-2". The secret key and
     * clientConfig are not part of the key. With sync, concurrent callers share one build.
     */
    @Cacheable(cacheNames = "kmsClientCache", key = "#credential.accessKey + '/' + #region", sync = true)
    public AWSKMS getAwsKmsClient(StorageUserCredential credential, ClientConfiguration clientConfig, String region) {
        AWSCredentials awsCredentials = new BasicAWSCredentials(credential.getAccessKey(), credential.getSecretKey());
        return AWSKMSClientBuilder.standard()
                .withCredentials(new AWSStaticCredentialsProvider(awsCredentials))
                .withClientConfiguration(clientConfig)
                .withRegion(region)
                .build();
    }
}
