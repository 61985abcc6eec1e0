/*
 * Builds AWS SDK S3 clients for stored user credentials, owner credentials and STS session
 * credentials, aimed either at an explicit endpoint configuration or at a region. Public methods
 * first choose the credentials: anonymous for users whose role is ANONYMOUS, otherwise access and
 * secret key, or session credentials. They then call one of two private builders, which also apply
 * path-style access, chunked encoding and payload signing from AppEnv and attach the caller's
 * request handler. The getAwsS3Client and getS3Client methods keep their clients in the Spring
 * cache "s3ClientCache". The getNewAwsS3Client methods build a fresh client on every call.
 */
package com.vmware.voss.client.factory;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.AnonymousAWSCredentials;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.auth.BasicSessionCredentials;
import com.amazonaws.client.builder.AwsClientBuilder;
import com.amazonaws.handlers.RequestHandler2;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;
import com.amazonaws.services.securitytoken.model.Credentials;
import com.vmware.voss.AppEnv;
import com.vmware.voss.model.S3Credential;
import com.vmware.voss.model.TenantUser;
import com.vmware.voss.model.internal.StorageUserCredential;
import com.vmware.voss.util.AmazonEndpointUtil;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.stereotype.Component;

@Component
public class AmazonS3ClientFactory {

    /**
     * Read at build time for the endpoint, path-style, chunked-encoding and payload-signing
     * settings, so a cached client keeps the values that were in force when it was built.
     */
    @Autowired
    AppEnv env;

    /**
     * Key joins the user id, the access key and the endpoint's signing region with slashes, e.g.
     * "u1/K1/us-east-1". With sync set, concurrent callers with that key wait for a single build.
     */
    @Cacheable(cacheNames = "s3ClientCache",
               key="#credential.userId + '/' + #credential.accessKey + '/' + #endpointConfig.signingRegion",
               sync = true)
    public AmazonS3 getAwsS3Client(
            StorageUserCredential credential,
            ClientConfiguration clientConfig,
            AwsClientBuilder.EndpointConfiguration endpointConfig,
            RequestHandler2 requestHandler) {
        // Anonymous users get AnonymousAWSCredentials, so their requests go unsigned; any other
        // role uses the stored access and secret key.
        AWSCredentials s3Credential = credential.getUserRole() == TenantUser.Role.ANONYMOUS
                ? new AnonymousAWSCredentials()
                : new BasicAWSCredentials(credential.getAccessKey(), credential.getSecretKey());
        return newAwsS3Client(s3Credential, clientConfig, endpointConfig, requestHandler);
    }

    /**
     * Not cached: each call builds and returns a new client, even for a credential and endpoint
     * that already have an entry in s3ClientCache.
     */
    public AmazonS3 getNewAwsS3Client(
            StorageUserCredential credential,
            ClientConfiguration clientConfig,
            AwsClientBuilder.EndpointConfiguration endpointConfig,
            RequestHandler2 requestHandler) {
        AWSCredentials s3Credential = credential.getUserRole() == TenantUser.Role.ANONYMOUS
                ? new AnonymousAWSCredentials()
                : new BasicAWSCredentials(credential.getAccessKey(), credential.getSecretKey());
        return newAwsS3Client(s3Credential, clientConfig, endpointConfig, requestHandler);
    }

    /**
     * Region variant of the uncached builder; the endpoint comes from AppEnv through
     * AmazonEndpointUtil.at rather than from the caller.
     */
    public AmazonS3 getNewAwsS3Client(
            StorageUserCredential credential,
            ClientConfiguration clientConfig,
            String region,
            RequestHandler2 requestHandler) {
        AWSCredentials s3Credential = credential.getUserRole() == TenantUser.Role.ANONYMOUS
                ? new AnonymousAWSCredentials()
                : new BasicAWSCredentials(credential.getAccessKey(), credential.getSecretKey());
        return newAwsS3Client(s3Credential, clientConfig, region, requestHandler);
    }

    /**
     * Region-based cached variant; the key ends with the region string instead of a signing
     * region, e.g. "u1/K1/eu-west-1".
     */
    @Cacheable(cacheNames = "s3ClientCache",
               key="#credential.userId + '/' + #credential.accessKey + '/' + #region",
               sync = true)
    public AmazonS3 getAwsS3Client(
            StorageUserCredential credential,
            ClientConfiguration clientConfig,
            String region,
            RequestHandler2 requestHandler) {
        AWSCredentials s3Credential = credential.getUserRole() == TenantUser.Role.ANONYMOUS
                ? new AnonymousAWSCredentials()
                : new BasicAWSCredentials(credential.getAccessKey(), credential.getSecretKey());
        return newAwsS3Client(s3Credential, clientConfig, region, requestHandler);
    }

    /**
     * Temporary STS credentials are keyed by access key id and region, e.g. "K1/us-east-1"; the
     * session token is passed into BasicSessionCredentials so each request carries it.
     */
    @Cacheable(cacheNames = "s3ClientCache",
               key="#credentials.accessKeyId + '/' + #region",
               sync = true)
    public AmazonS3 getAwsS3Client(
            Credentials credentials,
            ClientConfiguration clientConfig,
            String region,
            RequestHandler2 requestHandler) {
        AWSCredentials s3Credential = new BasicSessionCredentials(
                credentials.getAccessKeyId(), credentials.getSecretAccessKey(), credentials.getSessionToken());
        return newAwsS3Client(s3Credential, clientConfig, region, requestHandler);
    }

    /**
     * Keyed by owner id rather than user id. No role check is made here, so this method always
     * signs with the access and secret key.
     */
    @Cacheable(cacheNames = "s3ClientCache",
               key="#credential.ownerId + '/' + #credential.accessKey + '/' + #endpointConfig.signingRegion",
               sync = true)
    public AmazonS3 getS3Client(
            S3Credential credential,
            ClientConfiguration clientConfig,
            AwsClientBuilder.EndpointConfiguration endpointConfig,
            RequestHandler2 requestHandler) {
        AWSCredentials awsCredential = new BasicAWSCredentials(
                                                credential.getAccessKey(),
                                                credential.getSecretKey());
        return newAwsS3Client(awsCredential, clientConfig, endpointConfig, requestHandler);
    }

    private AmazonS3 newAwsS3Client(
            AWSCredentials awsCredentials,
            ClientConfiguration clientConfig,
            String region,
            RequestHandler2 requestHandler) {
        // Every setting after AmazonEndpointUtil.at is applied to the builder it returns. The
        // chunked flag is negated because the builder asks whether to disable chunked encoding,
        // while AppEnv says whether to use it: isChunkedEncoding true gives
        // withChunkedEncodingDisabled(false).
        return AmazonEndpointUtil.at(AmazonS3ClientBuilder.standard(), AmazonEndpointUtil.ServiceName.S3,
                        env.getAmazonEndpoint(AmazonEndpointUtil.ServiceName.S3), region)
                .withPathStyleAccessEnabled(env.getS3PathStyleAccess())
                .withCredentials(new AWSStaticCredentialsProvider(awsCredentials))
                .withClientConfiguration(clientConfig)
                .withRequestHandlers(requestHandler)
                .withChunkedEncodingDisabled(!env.isChunkedEncoding())
                .withPayloadSigningEnabled(env.isPayloadSigning())
                .build();
    }

    private AmazonS3 newAwsS3Client(
            AWSCredentials awsCredentials,
            ClientConfiguration clientConfig,
            AwsClientBuilder.EndpointConfiguration endpointConfig,
            RequestHandler2 requestHandler) {
        // Applies the same AppEnv settings as the region builder, but the endpoint and signing
        // region come straight from endpointConfig, and AppEnv's endpoint is not consulted.
        return AmazonS3ClientBuilder.standard()
                .withPathStyleAccessEnabled(env.getS3PathStyleAccess())
                .withCredentials(new AWSStaticCredentialsProvider(awsCredentials))
                .withClientConfiguration(clientConfig)
                .withEndpointConfiguration(endpointConfig)
                .withRequestHandlers(requestHandler)
                .withChunkedEncodingDisabled(!env.isChunkedEncoding())
                .withPayloadSigningEnabled(env.isPayloadSigning())
                .build();
    }
}
