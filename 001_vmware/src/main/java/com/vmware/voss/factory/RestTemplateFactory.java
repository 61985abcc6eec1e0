/*
 * Creates a new RestTemplate on each call, each backed by its own Apache HttpClient and connection
 * pool. The TLS socket factory comes from SSLConnFactory for the given endpoint and TrustFlag, and
 * it serves every https connection in the pool's registry, while http uses plain sockets. Proxies
 * follow the JVM's default ProxySelector, cookies are never kept between requests, and pool limits
 * come from AppEnv with built-in fallbacks. Message converters are replaced only when custom
 * conversion is asked for; otherwise RestTemplate keeps its defaults.
 */
package com.vmware.voss.factory;

import com.fasterxml.jackson.databind.PropertyNamingStrategy;
import com.vmware.voss.AppEnv;
import com.vmware.voss.constant.TrustFlag;

import java.net.ProxySelector;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.HttpClientConnectionManager;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.DefaultSchemePortResolver;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.impl.conn.SystemDefaultRoutePlanner;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.converter.ResourceHttpMessageConverter;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.http.converter.xml.MappingJackson2XmlHttpMessageConverter;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestTemplate;

@SuppressWarnings("deprecation")
@Component
@Scope("singleton")
public class RestTemplateFactory {

    private static final String HTTPS = "https";
    private static final String HTTP = "http";
    /**
     * Used only when AppEnv gives no positive value for the matching limit.
     */
    private static final int MAX_CONNECTIONS = 1000;
    private static final int MAX_CONNECTIONS_PER_ROUTE = 500;

    @Autowired
    SSLConnFactory sslConnFactory;

    @Autowired
    AppEnv env;

    /**
     * The public overloads default to TrustFlag.ENDPOINT and to the standard converters unless the
     * caller asks otherwise.
     */
    public RestTemplate newTemplate(final boolean buffered, final String endpoint) {
        return newTemplate(buffered, false, null, endpoint, TrustFlag.ENDPOINT);
    }

    public RestTemplate newTemplate(final boolean buffered, final String endpoint, final TrustFlag trustFlag) {
        return newTemplate(buffered, false, null, endpoint, trustFlag);
    }

    public RestTemplate newTemplate(final boolean buffered, final boolean customMessageConversion,
            final PropertyNamingStrategy propertyNamingStrategy, final String endpoint) {
        return newTemplate(buffered, customMessageConversion, propertyNamingStrategy, endpoint, TrustFlag.ENDPOINT);
    }

    private RestTemplate newTemplate(final boolean buffered, final boolean customMessageConversion,
            final PropertyNamingStrategy propertyNamingStrategy, final String endpoint, final TrustFlag trustFlag) {
        // Built per endpoint and trust flag, so templates for different endpoints can trust
        // different certificates.
        SSLConnectionSocketFactory socketFactory = sslConnFactory.getConnectionFactory(endpoint, trustFlag);

        // Since a connection manager is supplied, HTTPS sockets come from its registry; marking it
        // shared means closing the client does not shut down the pool.
        CloseableHttpClient httpClient = HttpClients.custom()
                .setRoutePlanner(
                        new SystemDefaultRoutePlanner(DefaultSchemePortResolver.INSTANCE, ProxySelector.getDefault()))
                .setConnectionManager(newConnectionManager(socketFactory)).setConnectionManagerShared(true)
                .setSSLSocketFactory(socketFactory).disableCookieManagement().build();
        HttpComponentsClientHttpRequestFactory requestFactory = new HttpComponentsClientHttpRequestFactory();
        // With buffered false the request body is streamed rather than held in memory first.
        requestFactory.setBufferRequestBody(buffered);
        requestFactory.setHttpClient(httpClient);
        RestTemplate restTemplate = new RestTemplate(requestFactory);
        // Replaces the whole converter list, so only String (UTF-8), Resource, JSON and XML are
        // available, and both Jackson converters use the given naming strategy.
        if (customMessageConversion) {
            restTemplate.setMessageConverters(Arrays.<HttpMessageConverter<?>> asList(
                    new StringHttpMessageConverter(StandardCharsets.UTF_8),
                    new ResourceHttpMessageConverter(),
                    new MappingJackson2HttpMessageConverter(ObjectMapperFactory.INSTANCE.getMapper(propertyNamingStrategy)),
                    new MappingJackson2XmlHttpMessageConverter(
                            ObjectMapperFactory.INSTANCE.getMapper(propertyNamingStrategy, true))));
        }
        return restTemplate;
    }

    private HttpClientConnectionManager newConnectionManager(SSLConnectionSocketFactory socketFactory) {
        // Non-positive settings fall back to the defaults: for example 0 maximum connections gives
        // 1000, and -1 per route gives 500.
        int maxConnections = env.getHttpClientMaxConnections() > 0 ? env.getHttpClientMaxConnections()
                : MAX_CONNECTIONS;
        int maxConnectionsPerRoute = env.getHttpClientMaxConnectionsPerRoute() > 0
                ? env.getHttpClientMaxConnectionsPerRoute()
                : MAX_CONNECTIONS_PER_ROUTE;
        PoolingHttpClientConnectionManager cm = new PoolingHttpClientConnectionManager(
                getDefaultRegistry(socketFactory));
        cm.setMaxTotal(maxConnections);
        cm.setDefaultMaxPerRoute(maxConnectionsPerRoute);
        return cm;
    }

    /**
     * Maps the "http" scheme to plain sockets and "https" to the endpoint's TLS factory.
     */
    private static Registry<ConnectionSocketFactory> getDefaultRegistry(SSLConnectionSocketFactory socketFactory) {
        return RegistryBuilder.<ConnectionSocketFactory> create()
                .register(HTTP, PlainConnectionSocketFactory.getSocketFactory()).register(HTTPS, socketFactory).build();
    }

}
