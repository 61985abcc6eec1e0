/*
 * Builds the AWS SDK client configuration from the S3Config limits, timeouts, retry count and gzip
 * setting. Callers can then adapt it to a particular endpoint's scheme and TLS socket factory.
 */
package com.vmware.voss.helper;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.Protocol;
import com.vmware.voss.client.impl.S3Config;
import com.vmware.voss.constant.Schemes;
import com.vmware.voss.factory.SSLConnFactory;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class AmazonClientHelper {
    @Autowired
    private SSLConnFactory sslConnFactory;

    @Autowired
    protected S3Config s3Config;

    public ClientConfiguration getClientConfig() {
        ClientConfiguration clientConfig = new ClientConfiguration();
        clientConfig.setMaxConnections(s3Config.getMaxConnections());
        clientConfig.setConnectionTimeout(s3Config.getMaxConnectionTimeout());
        clientConfig.setSocketTimeout(s3Config.getMaxSocketTimeout());
        clientConfig.setRequestTimeout(s3Config.getMaxRequestTimeout());
        clientConfig.setClientExecutionTimeout(s3Config.getMaxClientExecutionTimeout());
        clientConfig.setConnectionMaxIdleMillis(s3Config.getMaxConnectionIdleMillis());
        clientConfig.setCacheResponseMetadata(s3Config.getCacheResponseMetadata());
        clientConfig.setMaxErrorRetry(s3Config.getRetryCount());
        // HTTPS is only the starting protocol; decorateClientConfigWithEndpoint replaces it to
        // suit the endpoint.
        clientConfig.setProtocol(Protocol.HTTPS);
        clientConfig.setUseGzip(s3Config.getUseGzip());
        return clientConfig;
    }

    /**
     * Works on a configuration such as one from getClientConfig. An endpoint that Schemes.isHttps
     * rejects switches the protocol to HTTP, and in both cases the Apache client's SSL socket
     * factory is taken from SSLConnFactory for that endpoint.
     */
    public void decorateClientConfigWithEndpoint(String apiEndpoint, ClientConfiguration clientConfig) {
        clientConfig.setProtocol(Schemes.isHttps(apiEndpoint) ? Protocol.HTTPS : Protocol.HTTP);

        clientConfig.getApacheHttpClientConfig().setSslSocketFactory(
                sslConnFactory.getConnectionFactory(apiEndpoint));
    }
}
