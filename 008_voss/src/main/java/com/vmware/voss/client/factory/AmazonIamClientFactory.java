/*
 * Builds AWS SDK IAM clients from three kinds of credential input: no credentials, a stored access
 * and secret key pair, or temporary STS session credentials. Each public method turns its input
 * into an AWSCredentials object and hands it to one of two private builders. One builder takes an
 * explicit endpoint configuration. The other passes a region and the IAM endpoint read from AppEnv
 * through AmazonEndpointUtil.at. Results are kept in the Spring cache "iamClientCache", and
 * because sync is true, concurrent callers with the same key wait for one build instead of each
 * creating a client.
 */
package com.vmware.voss.client.factory;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.AnonymousAWSCredentials;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.auth.BasicSessionCredentials;
import com.amazonaws.client.builder.AwsClientBuilder;
import com.amazonaws.services.identitymanagement.AmazonIdentityManagement;
import com.amazonaws.services.identitymanagement.AmazonIdentityManagementClientBuilder;
import com.amazonaws.services.securitytoken.model.Credentials;
import com.vmware.voss.AppEnv;
import com.vmware.voss.model.internal.StorageUserCredential;
import com.vmware.voss.util.AmazonEndpointUtil;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.stereotype.Component;

@Component
public class AmazonIamClientFactory {
    /**
     * Read only by the region-based builder, to supply the configured IAM endpoint.
     */
    @Autowired
    private AppEnv env;

    /**
     * Keyed on the map returned by clientConfig.getHeaders(), because anonymous credentials carry
     * no user or access key to key on.
     */
    @Cacheable(cacheNames = "iamClientCache",
               key = "#clientConfig.headers",
               sync = true)
    public AmazonIdentityManagement getAnonymousIamClient(
            ClientConfiguration clientConfig,
            AwsClientBuilder.EndpointConfiguration endpointConfig) {
        return newIamClient(new AnonymousAWSCredentials(), clientConfig, endpointConfig);
    }

    /**
     * Key is the username and access key joined by a pipe, e.g. user "u1" with key "K1" gives
     * "u1|K1"; the secret key is not part of the key.
     */
    @Cacheable(cacheNames = "iamClientCache",
               key = "#credential.username + '|' + #credential.accessKey",
               sync = true)
    public AmazonIdentityManagement getIamClient(
            StorageUserCredential credential,
            ClientConfiguration clientConfig,
            AwsClientBuilder.EndpointConfiguration endpointConfig) {
        AWSCredentials s3Credential = new BasicAWSCredentials(
                credential.getAccessKey(), credential.getSecretKey());
        return newIamClient(s3Credential, clientConfig, endpointConfig);
    }

    /**
     * Same credential conversion as the endpoint overload, but the endpoint is resolved from the
     * region by the private region builder.
     */
    @Cacheable(cacheNames = "iamClientCache",
               key = "#credential.username + '|' + #credential.accessKey",
               sync = true)
    public AmazonIdentityManagement getIamClient(
            StorageUserCredential credential,
            ClientConfiguration clientConfig,
            String region) {
        AWSCredentials s3Credential = new BasicAWSCredentials(
                credential.getAccessKey(), credential.getSecretKey());
        return newIamClient(s3Credential, clientConfig, region);
    }

    /**
     * STS credentials are keyed only by their access key id; the secret and session token go into
     * BasicSessionCredentials, so requests are made as the temporary session.
     */
    @Cacheable(cacheNames = "iamClientCache",
               key = "#credentials.accessKeyId",
               sync = true)
    public AmazonIdentityManagement getIamClient(
            Credentials credentials,
            ClientConfiguration clientConfig,
            String region) {
        AWSCredentials s3Credential = new BasicSessionCredentials(
                credentials.getAccessKeyId(), credentials.getSecretAccessKey(), credentials.getSessionToken());
        return newIamClient(s3Credential, clientConfig, region);
    }

    private AmazonIdentityManagement newIamClient(
            AWSCredentials credentials,
            ClientConfiguration clientConfig,
            String region) {
        // AmazonEndpointUtil.at receives the fresh builder, the IAM service name, the endpoint
        // from AppEnv and the region; credentials and client configuration are then set on
        // whatever builder it returns.
        return AmazonEndpointUtil.at(AmazonIdentityManagementClientBuilder.standard(), AmazonEndpointUtil.ServiceName.IAM,
                        env.getAmazonEndpoint(AmazonEndpointUtil.ServiceName.IAM), region)
                .withCredentials(new AWSStaticCredentialsProvider(credentials))
                .withClientConfiguration(clientConfig)
                .build();
    }

    private AmazonIdentityManagement newIamClient(
            AWSCredentials credentials,
            ClientConfiguration clientConfig,
            AwsClientBuilder.EndpointConfiguration endpointConfig) {
        // Uses the caller's endpoint configuration directly and does not consult AppEnv.
        return AmazonIdentityManagementClientBuilder.standard()
                .withCredentials(new AWSStaticCredentialsProvider(credentials))
                .withClientConfiguration(clientConfig)
                .withEndpointConfiguration(endpointConfig)
                .build();
    }
}
