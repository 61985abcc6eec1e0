/*
 * Builds an STS client from a user's static access and secret key, aimed at the STS endpoint from
 * AppEnv and the given region. It caches the client so each username and key pair is built once.
 */
package com.vmware.voss.client.factory;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.securitytoken.AWSSecurityTokenService;
import com.amazonaws.services.securitytoken.AWSSecurityTokenServiceClientBuilder;
import com.vmware.voss.AppEnv;
import com.vmware.voss.model.internal.StorageUserCredential;
import com.vmware.voss.util.AmazonEndpointUtil;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.stereotype.Component;

@Component
public class AmazonStsClientFactory {
    @Autowired
    private AppEnv env;

    /**
     * Only the username and access key form the key, e.g. "bob|AK2", so the region and
     * clientConfig of later calls are ignored on a hit. sync serialises concurrent misses for the
     * same key.
     */
    @Cacheable(cacheNames = "stsClientCache", key = "#credential.username + '|' + #credential.accessKey", sync = true)
    public AWSSecurityTokenService getStsClient(StorageUserCredential credential, ClientConfiguration clientConfig, String region) {
        AWSCredentials stsCredential = new BasicAWSCredentials(credential.getAccessKey(), credential.getSecretKey());
        return AmazonEndpointUtil.at(AWSSecurityTokenServiceClientBuilder.standard(), AmazonEndpointUtil.ServiceName.STS,
                        env.getAmazonEndpoint(AmazonEndpointUtil.ServiceName.STS), region)
                .withCredentials(new AWSStaticCredentialsProvider(stsCredential))
                .withClientConfiguration(clientConfig)
                .build();
    }
}
