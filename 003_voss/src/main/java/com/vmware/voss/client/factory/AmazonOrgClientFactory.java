package com.vmware.voss.client.factory;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.organizations.AWSOrganizations;
import com.amazonaws.services.organizations.AWSOrganizationsClientBuilder;
import com.vmware.voss.model.internal.StorageUserCredential;

import org.springframework.cache.annotation.Cacheable;
import org.springframework.stereotype.Component;

@Component
public class AmazonOrgClientFactory {
    /**
     * The client is cached by username and access key only, so a later call with another region or
     * client configuration gets the first client built. With sync, concurrent callers for one key
     * share a single build.
     */
    @Cacheable(cacheNames = "orgClientCache", key = "#credential.username + '|' + #credential.accessKey", sync = true)
    public AWSOrganizations getOrgClient(StorageUserCredential credential, ClientConfiguration clientConfig, String region) {
        AWSCredentials orgCredential = new BasicAWSCredentials(credential.getAccessKey(), credential.getSecretKey());
        return AWSOrganizationsClientBuilder.standard()
                .withCredentials(new AWSStaticCredentialsProvider(orgCredential))
                .withClientConfiguration(clientConfig)
                .withRegion(region)
                .build();
    }
}
