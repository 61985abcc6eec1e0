/*
 * Wraps AWS STS calls made with the primary account's access and secret keys. One path assumes a
 * fixed role in a given member account and returns its temporary credentials, cached per account
 * id. The other path builds a console sign-in link. It mints a federation token limited to
 * Organizations actions and sends it to the sign-in endpoint to get a signin token. It then builds
 * the login URL from that token. Both paths use the single STS client built in afterPropertiesSet,
 * so neither works before Spring has finished initializing the bean.
 */
package com.vmware.voss.client.impl;

import com.amazonaws.auth.policy.Policy;
import com.amazonaws.auth.policy.Resource;
import com.amazonaws.auth.policy.Statement;
import com.amazonaws.auth.policy.actions.OrganizationsActions;
import com.amazonaws.services.securitytoken.AWSSecurityTokenService;
import com.amazonaws.services.securitytoken.model.AWSSecurityTokenServiceException;
import com.amazonaws.services.securitytoken.model.AssumeRoleRequest;
import com.amazonaws.services.securitytoken.model.Credentials;
import com.amazonaws.services.securitytoken.model.GetFederationTokenRequest;
import com.amazonaws.services.securitytoken.model.GetFederationTokenResult;
import com.fasterxml.jackson.databind.PropertyNamingStrategy;
import com.vmware.voss.PlatformType;
import com.vmware.voss.annotation.ConditionalOnPlatform;
import com.vmware.voss.client.factory.AmazonStsClientFactory;
import com.vmware.voss.constant.AmazonPolicyDocuments;
import com.vmware.voss.error.BadRequestException;
import com.vmware.voss.error.ErrorCategory;
import com.vmware.voss.error.ForbiddenException;
import com.vmware.voss.factory.ObjectMapperFactory;
import com.vmware.voss.i18n.MessageBundle;
import com.vmware.voss.model.internal.StorageUserCredential;
import com.vmware.voss.util.AmazonEndpointUtil;
import com.vmware.voss.util.AmazonUtil;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;
import org.springframework.web.util.UriComponentsBuilder;

@Lazy
@Component
@ConditionalOnPlatform(platforms = PlatformType.AMAZON, type = AmazonStsClientImpl.class)
public class AmazonStsClientImpl extends AmazonClientBase implements InitializingBean {

    private static final Logger logger = LoggerFactory.getLogger(AmazonStsClientImpl.class);
    /**
     * The account id fills the single %s, so every assumed role has this fixed role name inside
     * the target account.
     */
    private static final String ROLE_ARN_FORMAT = "arn:aws:iam::%s:role/OrganizationAccountAccessRole";
    @Autowired
    private AmazonStsClientFactory stsClientFactory;

    /**
     * Stays null until afterPropertiesSet runs and is shared by both public methods afterwards.
     */
    private AWSSecurityTokenService stsClient;

    /**
     * Spring calls this after autowiring, so stsClientFactory and the inherited env are set by
     * now; building the client in a constructor would see them unset.
     */
    @Override
    public void afterPropertiesSet() throws Exception {
        stsClient = stsClient();
    }

    /**
     * A repeated account id is served from the cache without another STS call; a null account id
     * bypasses the cache, so the request goes to STS with a null session name.
     */
    @Cacheable(cacheNames = "sessionTokenCache", key = "#accountId", condition = "#accountId!=null")
    public Credentials getAssumedRoleCredentials(String accountId) {
        // The session name is the account id itself, and the inline policy narrows what the
        // assumed session may do below the role's own permissions.
        AssumeRoleRequest request = new AssumeRoleRequest().withRoleSessionName(accountId)
                .withRoleArn(String.format(ROLE_ARN_FORMAT, accountId))
                .withPolicy(AmazonPolicyDocuments.getAssumeRolePolicyDocumentFormat());
        try {
            return stsClient.assumeRole(request).getCredentials();
        } catch (AWSSecurityTokenServiceException e) {
            // Only STS service errors become ForbiddenException, with the STS error code in the
            // message; other runtime failures propagate unchanged.
            throw new ForbiddenException(e, MessageBundle.INSTANCE.get("ASSUME_ROLE_ERROR", accountId, e.getErrorCode()));
        }
    }

    /**
     * <p>Generate sts SSO url which used to access aws console with access of organization operations.<br>
     * This url will open a aws console with aws organization page directly.
     *
     * @return available sts sso url
     */
    public String getSSOUrl() {
        String consoleUrl = AmazonUtil.getConsoleOrganizationJumpUrl();
        String signInUrl = env.getAmazonEndpoint(AmazonEndpointUtil.ServiceName.SIGNIN);
        logger.debug("Try get SSO url for organizations page on AWS console for this url {}", consoleUrl);
        Policy policy = getPolicy();
        // The token is issued under the configured sysadmin user name, and the JSON policy from
        // getPolicy limits it to Organizations actions.
        GetFederationTokenRequest getFederationTokenRequest = new GetFederationTokenRequest().withName(env.getVcdSysadminUser()).withPolicy(policy.toJson());
        try {
            GetFederationTokenResult federationTokenResult = stsClient.getFederationToken(getFederationTokenRequest);
            // The sign-in endpoint reads the keys sessionId, sessionKey and sessionToken, which is
            // why the mapper keeps lower camel case property names.
            SessionCredential sessionCredential = new SessionCredential(federationTokenResult.getCredentials());
            String sessionJson = ObjectMapperFactory.INSTANCE.getMapper(PropertyNamingStrategy.LOWER_CAMEL_CASE).writeValueAsString(sessionCredential);

            // First request: asks the sign-in endpoint to exchange the federation credentials,
            // form-encoded by getEncodedUrl, for a signin token valid for the configured duration.
            String getSignInTokenUrl = UriComponentsBuilder
                    .fromUriString(signInUrl)
                    .queryParam("Action", "getSigninToken")
                    .queryParam("DurationSeconds", env.getAmazonSsoDuration())
                    .queryParam("SessionType", "json")
                    .queryParam("Session", getEncodedUrl(sessionJson))
                    .encode(StandardCharsets.UTF_8)
                    .build(true).toUriString();

            URLConnection conn = new URL(getSignInTokenUrl).openConnection();
            try (BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(conn.getInputStream()))) {
                // Only the first line of the response is read and parsed as a JSON object. If
                // SigninToken is missing, the cast yields null and URLEncoder throws, so the
                // failure ends in the catch below.
                String returnContent = bufferedReader.readLine();
                String signInToken = (String) ((JSONObject) new JSONParser().parse(returnContent))
                        .get("SigninToken");
                String issuer = env.getAmazonSsoIssuer();

                // The second URL is returned rather than fetched; opening it logs the browser into
                // the console at the Organizations page.
                UriComponentsBuilder builder = UriComponentsBuilder
                        .fromUriString(signInUrl)
                        .queryParam("Action", "login")
                        .queryParam("SigninToken", getEncodedUrl(signInToken))
                        .queryParam("Destination", getEncodedUrl(consoleUrl));
                // Issuer is optional and added only when the configured value is non-blank.
                if (StringUtils.isNotBlank(env.getAmazonSsoIssuer())) {
                    builder.queryParam("Issuer", getEncodedUrl(issuer));
                }

                return builder
                        .encode(StandardCharsets.UTF_8)
                        .build(true).toUriString();
            }
        } catch (Exception e) {
            // Any failure here is reported as a bad request with the primary access key and
            // console URL as message arguments. That covers STS errors, network I/O, JSON writing
            // or parsing, and encoding.
            throw new BadRequestException(e, ErrorCategory.INVALID_REQUEST, "ERROR_GET_CONSOLE_SSO_URL_FAIL",
                    env.getAmazonPrimaryAccountAccessKey(), consoleUrl);
        }
    }

    /**
     * One Allow statement on resource "*" for all Organizations actions; withIsNotType(false)
     * keeps it a Resource element rather than NotResource.
     */
    private Policy getPolicy() {
        final Statement statement = new Statement(Statement.Effect.Allow)
                .withResources(new Resource("*").withIsNotType(false));
        statement.setActions(Collections.singleton(OrganizationsActions.AllOrganizationsActions));
        return new Policy().withStatements(statement);
    }

    /**
     * Form-style encoding, so a space becomes "+" and "/" becomes "%2F"; the UTF-8 charset name
     * always resolves, but the checked exception must still be declared.
     */
    private String getEncodedUrl(String raw) throws UnsupportedEncodingException {
        return URLEncoder.encode(raw, StandardCharsets.UTF_8.name());
    }

    /**
     * Builds the client from the primary account keys, the inherited client configuration and the
     * configured region.
     */
    private AWSSecurityTokenService stsClient() {
        StorageUserCredential credential = new StorageUserCredential();
        credential.setAccessKey(env.getAmazonPrimaryAccountAccessKey());
        credential.setSecretKey(env.getAmazonPrimaryAccountSecretKey());
        return stsClientFactory.getStsClient(credential, getClientConfig(), env.getRegion());
    }

    /**
     * Serialized by Jackson through its getters; the three field names become the JSON keys of the
     * Session parameter.
     */
    private static class SessionCredential {
        private String sessionId;
        private String sessionKey;
        private String sessionToken;

        SessionCredential(Credentials credentials) {
            this.sessionId = credentials.getAccessKeyId();
            this.sessionKey = credentials.getSecretAccessKey();
            this.sessionToken = credentials.getSessionToken();
        }

        public String getSessionId() {
            return sessionId;
        }

        public void setSessionId(String sessionId) {
            this.sessionId = sessionId;
        }

        public String getSessionKey() {
            return sessionKey;
        }

        public void setSessionKey(String sessionKey) {
            this.sessionKey = sessionKey;
        }

        public String getSessionToken() {
            return sessionToken;
        }

        public void setSessionToken(String sessionToken) {
            this.sessionToken = sessionToken;
        }
    }
}
