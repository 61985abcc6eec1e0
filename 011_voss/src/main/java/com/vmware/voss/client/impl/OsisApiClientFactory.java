/*
 * Builds the OSIS REST API wrappers on one RestTemplate that targets the admin endpoint of the
 * first configured OSIS platform and carries the request interceptor. Each thread gets its own
 * ApiClient from a ThreadLocal, which is created lazily and can be dropped with unload. The access
 * and refresh tokens are held once per singleton and shared by all threads. Every getter except
 * the info one writes credentials onto the calling thread's client first: a bearer token when both
 * tokens are present, otherwise the admin username and password. afterPropertiesSet must have run
 * before any getter, or the ThreadLocal is still null.
 */
package com.vmware.voss.client.impl;

import com.vmware.voss.AppEnv;
import com.vmware.voss.PlatformType;
import com.vmware.voss.annotation.ConditionalOnPlatform;
import com.vmware.voss.client.invoker.ApiClient;
import com.vmware.voss.client.model.RefreshRequest;
import com.vmware.voss.constant.TrustFlag;
import com.vmware.voss.factory.RestTemplateFactory;
import com.vmware.voss.logging.LoggingHelper;

import java.util.Collections;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestTemplate;

@Component
@ConditionalOnPlatform(platforms = PlatformType.OSIS, type = OsisApiClientFactory.class)
@Scope("singleton")
public class OsisApiClientFactory implements InitializingBean {

    private static final Logger logger = LoggerFactory.getLogger(OsisApiClientFactory.class);

    @Autowired
    private RestTemplateFactory restTemplateFactory;
    @Autowired
    private AppEnv appEnv;
    @Autowired
    private OsisClientHttpRequestInterceptor osisClientHttpRequestInterceptor;

    /**
     * Shared by all threads, so a token refreshed on one thread is used by every later getter call
     * on any thread.
     */
    private ApiTokenConfig apiTokenConfig = new ApiTokenConfig();
    private ThreadLocal<ApiClient> apiClientThreadLocal;

    /**
     * Builds the shared {@link RestTemplate} for the OSIS admin endpoint and a per-thread
     * {@link ApiClient} on top of it.
     */
    public void afterPropertiesSet() throws Exception {
        // The template is built once and captured by the ThreadLocal supplier below, so all
        // per-thread clients share it and its interceptor.
        RestTemplate restTemplate =
                restTemplateFactory.newTemplate(true, appEnv.getOsisPlatformAdminEndpoint(
                        appEnv.getOsisPlatforms().get(0)), TrustFlag.BYPASS);
        restTemplate.setInterceptors(Collections.singletonList(osisClientHttpRequestInterceptor));
        // The supplier runs on a thread's first get(), or again after unload(), and gives each
        // thread a client with the same base path.
        apiClientThreadLocal = ThreadLocal.withInitial(() -> new ApiClient(restTemplate)
                .setBasePath(appEnv.getOsisPlatformAdminEndpoint(appEnv.getOsisPlatforms().get(0))));
    }

    /**
     * Refreshes the access token using the stored refresh token.
     */
    public void refreshAccessToken(String accessTokenInUse) {
        if (logger.isDebugEnabled()) {
            logger.debug("Ready to refresh access token. The access token in use is {}",
                    LoggingHelper.mask(accessTokenInUse));
        }

        // The token in use differs from the current one, so it has already been refreshed
        if (StringUtils.isNotBlank(accessTokenInUse) &&
                !accessTokenInUse.equals(apiTokenConfig.accessToken)) {
            // With two threads that both failed using token T1: the first refreshes to T2, and the
            // second then arrives with T1, which no longer matches T2, so it returns here. A blank
            // token in use always forces a refresh.
            logger.debug("Skip refresh access token as it is already refreshed");
            return;
        }

        logger.debug("Start refreshing access token.");
        // The refresh goes through the calling thread's client. Only the access token is replaced,
        // and the stored refresh token stays as it is.
        apiTokenConfig.accessToken =
                new TokenApi(apiClientThreadLocal.get())
                        .refreshToken(new RefreshRequest()
                                .refreshToken(apiTokenConfig.refreshToken))
                        .getAccessToken();
        logger.debug("Finish re-login OSIS");
    }

    /**
     * Credentials are written onto the thread's client before it is wrapped, so the returned API
     * uses the tokens current at this call.
     */
    public RequiredApi getRequiredApi() {
        fillAuthInfo();
        return new RequiredApi(apiClientThreadLocal.get());
    }

    public OptionalApi getOptionalApi() {
        fillAuthInfo();
        return new OptionalApi(apiClientThreadLocal.get());
    }

    public InfoApi getInfoApi() {
        // no credentials are set for the info API
        return new InfoApi(apiClientThreadLocal.get());
    }

    public TenantApi getTenantApi() {
        fillAuthInfo();
        return new TenantApi(apiClientThreadLocal.get());
    }

    public UserApi getUserApi() {
        fillAuthInfo();
        return new UserApi(apiClientThreadLocal.get());
    }

    public S3credentialApi getS3credentialApi() {
        fillAuthInfo();
        return new S3credentialApi(apiClientThreadLocal.get());
    }

    public S3capabilityApi getS3capabilityApi() {
        fillAuthInfo();
        return new S3capabilityApi(apiClientThreadLocal.get());
    }

    public UsageApi getUsageApi() {
        fillAuthInfo();
        return new UsageApi(apiClientThreadLocal.get());
    }

    public ConsoleApi getConsoleApi() {
        fillAuthInfo();
        return new ConsoleApi(apiClientThreadLocal.get());
    }

    public BucketloggingidApi getBucketLoggingIdApi() {
        fillAuthInfo();
        return new BucketloggingidApi(apiClientThreadLocal.get());
    }

    public AnonymoususerApi getAnonymousUserApi() {
        fillAuthInfo();
        return new AnonymoususerApi(apiClientThreadLocal.get());
    }

    public BucketlistApi getBucketListApi() {
        fillAuthInfo();
        return new BucketlistApi(apiClientThreadLocal.get());
    }

    /**
     * Discards this thread's client. The next getter on the thread gets a fresh client from the
     * supplier, whose credentials are set again by fillAuthInfo.
     */
    public void unload() {
        apiClientThreadLocal.remove();
    }

    public String getAccessToken() {
        return apiTokenConfig.accessToken;
    }

    public String getRefreshToken() {
        return apiTokenConfig.refreshToken;
    }

    /**
     * Bearer-token access starts only once both this refresh token and an access token are
     * non-blank.
     */
    public void initRefreshToken(String refreshToken) {
        apiTokenConfig.refreshToken = refreshToken;
    }

    /**
     * For example, with an access token but a blank refresh token, this takes the username and
     * password branch.
     */
    private void fillAuthInfo() {
        if (!StringUtils.isBlank(apiTokenConfig.accessToken)
                && !StringUtils.isBlank(apiTokenConfig.refreshToken)) {
            // token based access
            apiClientThreadLocal.get().setBearerToken(apiTokenConfig.accessToken);
        } else {
            // admin username and password based access
            apiClientThreadLocal.get().setUsername(
                    appEnv.getOsisPlatformAdminUsername(appEnv.getOsisPlatforms().get(0)));
            apiClientThreadLocal.get().setPassword(
                    appEnv.getOsisPlatformAdminPassword(appEnv.getOsisPlatforms().get(0)));
        }
    }

    /**
     * Both fields are volatile, so a token written by one thread is visible to others on their
     * next read.
     */
    class ApiTokenConfig {

        private volatile String accessToken;
        private volatile String refreshToken;
    }
}
