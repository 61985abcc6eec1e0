/*
 * Extends the raw storage client base so that every client configuration it builds carries
 * apiEndpoint, and builds SDK endpoint configurations from that same endpoint.
 * EndpointConfiguration objects are cached per region in a lazily created map, so repeated lookups
 * for one region return the same instance.
 */
package com.vmware.voss.client.impl;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.client.builder.AwsClientBuilder.EndpointConfiguration;
import com.vmware.voss.factory.SSLConnFactory;

import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;

public abstract class StorageClientBase extends RawStorageClientBase {

    @Autowired
    private SSLConnFactory sslConnFactory;

    protected String apiEndpoint;
    /**
     * Created on first use; keyed by region, including a null key for the no-region lookup.
     */
    private Map<String, EndpointConfiguration> endpointConfigMap;

    @Override
    protected ClientConfiguration getClientConfig() {
        // The parent's configuration is built first and then has the endpoint added to it, so the
        // endpoint setting overrides whatever the parent set.
        ClientConfiguration clientConfig = super.getClientConfig();
        decorateClientConfigWithEndpoint(clientConfig);
        return clientConfig;
    }

    /**
     * Set the endpoint for s3 client config
     * @param clientConfig - the client config to decorate with the endpoint
     */
    protected void decorateClientConfigWithEndpoint(ClientConfiguration clientConfig) {
        amazonClientHelper.decorateClientConfigWithEndpoint(apiEndpoint, clientConfig);
    }

    protected EndpointConfiguration getEndpointConfig() {
        return getEndpointConfig(null);
    }

    /**
     * Returns the cached configuration for the region if present, otherwise builds one from
     * apiEndpoint and stores it. A cached entry keeps the apiEndpoint value seen when it was
     * built, so setting apiEndpoint later does not change configurations already returned.
     */
    protected EndpointConfiguration getEndpointConfig(String region) {
        if (endpointConfigMap == null) {
            endpointConfigMap = new HashMap<>();
        }
        if (endpointConfigMap.containsKey(region)) {
            return endpointConfigMap.get(region);
        }
        EndpointConfiguration endpointConfig =
                new EndpointConfiguration(apiEndpoint, region);
        endpointConfigMap.put(region, endpointConfig);
        return endpointConfig;
    }
}
