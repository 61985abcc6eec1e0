/*
 * Builds TLS client factories whose trust rules are chosen per endpoint host. At startup,
 * afterPropertiesSet reads endpoints from AppEnv and stores one TrustConfig per https endpoint in
 * endpointTrustConfigMap. Each TrustConfig pairs a trust strategy with CA certificates decoded
 * from a Base64 bundle. Later, getConnectionFactory and getSocketFactory choose a TrustConfig by
 * TrustFlag, load its certificates into an in-memory KeyStore and build an SSLContext from it. The
 * map must be filled before an ENDPOINT-flagged request arrives, or the host lookup finds nothing
 * and no trust material is loaded.
 */
package com.vmware.voss.factory;

import com.vmware.voss.AppEnv;
import com.vmware.voss.PlatformType;
import com.vmware.voss.constant.TrustFlag;
import com.vmware.voss.error.OssException;
import com.vmware.voss.util.AmazonEndpointUtil;
import com.vmware.voss.util.UriHelper;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.conn.ssl.NoopHostnameVerifier;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.ssl.SSLContextBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Component;

@Component
@Scope("singleton")
public class SSLConnFactory implements InitializingBean {

    @Autowired
    AppEnv appEnv;

    /**
     * Error code carried by every OssException this class raises when building an SSL context
     * fails.
     */
    private static final String SSL_CLIENT_ERROR = "SSL_CLIENT_ERROR";
    /**
     * A configured signature equal to this after normalizeCertSig selects LooseTrustStrategy
     * instead of CustomTrustStrategy.
     */
    private static final String BYPASS_SIGNATURE = "bypass-signature";
    private static final String NO_CA_BUNDLE = "";
    private static final String UNIX_LINE_SEPARATOR = "\n";
    private static final String WINDOWS_LINE_SEPARATOR = "\r\n";

    private static final Logger logger = LoggerFactory.getLogger(SSLConnFactory.class);

    /**
     * Keyed by the host name UriHelper.getEndpointHostname extracts, so endpoints on the same host
     * share one entry and the last one registered wins. In the shown code only populateTrustConfig
     * writes to it.
     */
    private Map<String, TrustConfig> endpointTrustConfigMap = new HashMap<>();


    /**
     * Defaults to ENDPOINT, so trust comes from whatever entry was registered for this endpoint's
     * host.
     */
    public SSLConnectionSocketFactory getConnectionFactory(final String endpoint) {
        return getConnectionFactory(endpoint, TrustFlag.ENDPOINT);
    }

    public SSLConnectionSocketFactory getConnectionFactory(final String endpoint, final TrustFlag trustFlag) {
        try {
            // For ENDPOINT this can be null when the host was never registered, for example a
            // plain http endpoint; then no trust material is added to the builder.
            TrustConfig trustConfig = getTrustConfig(endpoint, trustFlag);

            SSLContextBuilder contextBuilder = new SSLContextBuilder();

            if (trustConfig != null) {
                contextBuilder.loadTrustMaterial(constructTrustStore(trustConfig.caBundle), trustConfig.trustStrategy);
            }

            HostnameVerifier verifier = SSLConnectionSocketFactory.getDefaultHostnameVerifier();
            // Loose configs skip host name checks entirely. Any other config first tries the
            // default verifier and, if that fails, still accepts the host when isPinned says the
            // strategy trusts the leaf certificate. With a null config isPinned returns false, so
            // only the default check applies.
            return new SSLConnectionSocketFactory(contextBuilder.build(),
                    trustConfig != null && trustConfig.trustStrategy == LooseTrustStrategy.INSTANCE
                            ? NoopHostnameVerifier.INSTANCE
                            : (host, session) -> verifier.verify(host, session) || isPinned(trustConfig, session));

        } catch (IOException | CertificateException | NoSuchAlgorithmException | KeyStoreException | KeyManagementException ex) {
            // All checked setup failures surface as one runtime OssException with status 500.
            throw new OssException(ex, HttpStatus.INTERNAL_SERVER_ERROR, SSL_CLIENT_ERROR);
        }
    }

    // A leaf certificate trusted by its configured signature is accepted whatever host it names.
    private static boolean isPinned(TrustConfig trustConfig, SSLSession session) {
        try {
            // Only the first peer certificate is passed, with a null auth type. An unverified peer
            // or a strategy throwing CertificateException gives false instead of propagating.
            return trustConfig != null && trustConfig.trustStrategy.isTrusted(
                    new X509Certificate[] { (X509Certificate) session.getPeerCertificates()[0] }, null);
        } catch (SSLPeerUnverifiedException | CertificateException e) {
            return false;
        }
    }

    public SSLSocketFactory getSocketFactory(final String endpoint) {
        return getSocketFactory(endpoint, TrustFlag.ENDPOINT);
    }

    /**
     * Builds the same trust material as getConnectionFactory.
     */
    public SSLSocketFactory getSocketFactory(final String endpoint, final TrustFlag trustFlag) {
        try {
            TrustConfig trustConfig = getTrustConfig(endpoint, trustFlag);
            SSLContextBuilder contextBuilder = new SSLContextBuilder();
            if (trustConfig != null) {
                contextBuilder.loadTrustMaterial(constructTrustStore(trustConfig.getCaBundle()), trustConfig.getTrustStrategy());
            }
            // No hostname verifier is attached here, unlike getConnectionFactory, so the returned
            // socket factory applies only the trust checks.
            return contextBuilder.build().getSocketFactory();

        } catch (CertificateException | KeyStoreException | IOException | NoSuchAlgorithmException | KeyManagementException ex) {
            throw new OssException(ex, HttpStatus.INTERNAL_SERVER_ERROR, SSL_CLIENT_ERROR);
        }
    }

    /**
     * Three cases: BYPASS gives a fresh loose config, ENDPOINT looks up the registered entry
     * (possibly null), and any other flag gives StrictTrustStrategy with no CA certificates.
     */
    private TrustConfig getTrustConfig(final String endpoint, final TrustFlag trustFlag) {
        if (TrustFlag.BYPASS.equals(trustFlag)) {
            return new TrustConfig(LooseTrustStrategy.INSTANCE, Collections.emptyList());
        }

        if (TrustFlag.ENDPOINT.equals(trustFlag)) {
            return endpointTrustConfigMap.get(UriHelper.getEndpointHostname(endpoint));
        }

        return new TrustConfig(StrictTrustStrategy.INSTANCE, Collections.emptyList());
    }

    /**
     * The store holds only the given certificates; an empty bundle gives an empty store.
     */
    private KeyStore constructTrustStore(List<X509Certificate> caBundle) throws KeyStoreException, CertificateException, IOException, NoSuchAlgorithmException {
        KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
        // Loading with null initializes an empty keystore, which KeyStore requires before entries
        // can be set.
        trustStore.load(null);
        for (X509Certificate cert : caBundle) {
            // The alias is the subject DN, so two certificates with the same subject collide and
            // the later one replaces the earlier.
            String alias = cert.getSubjectX500Principal().getName();
            trustStore.setCertificateEntry(alias, cert);
        }
        return trustStore;
    }

    /**
     * Spring calls this once on the singleton after appEnv is injected; every trust entry is
     * registered here.
     */
    @Override
    public void afterPropertiesSet() throws Exception {
        // The VCD and telemetry endpoints are always registered; the rest depend on the active
        // platforms.
        populateVcdTrustConfig();
        populateCeipTrustConfig();
        if (appEnv.activePlatforms().contains(PlatformType.CLOUDIAN)) {
            populateCloudianTrustConfig();
        }
        if (appEnv.activePlatforms().contains(PlatformType.ECS)) {
            populateEcsTrustConfig();
        }
        if (appEnv.activePlatforms().contains(PlatformType.AMAZON)) {
            populateAmazonTrustConfig();
        }
        if (appEnv.activePlatforms().contains(PlatformType.OSIS)) {
            // Admin endpoints are registered before S3 endpoints. Every OSIS entry uses loose
            // trust and no CA bundle.
            for (String extPlatform : appEnv.getOsisPlatforms()) {
                populateTrustConfig(appEnv.getOsisPlatformAdminEndpoint(extPlatform), BYPASS_SIGNATURE, NO_CA_BUNDLE);
            }

            for (String extPlatform : appEnv.getOsisPlatforms()) {
                populateTrustConfig(appEnv.getOsisPlatformS3Endpoint(extPlatform), BYPASS_SIGNATURE, NO_CA_BUNDLE);
            }
        }
    }

    protected void populateVcdTrustConfig() throws CertificateException {
        populateTrustConfig(appEnv.getVcdEndpoint(), appEnv.getVcdSslSignature(), appEnv.getVcdSslCaBundle());
    }

    protected void populateCeipTrustConfig() throws CertificateException {
        // Two fixed telemetry endpoints, both with loose trust.
        populateTrustConfig("https://scapi-stg.telemetry.example", BYPASS_SIGNATURE, NO_CA_BUNDLE);
        populateTrustConfig("https://scapi.telemetry.example", BYPASS_SIGNATURE, NO_CA_BUNDLE);
    }

    protected void populateCloudianTrustConfig() throws CertificateException {
        // Blank entries are dropped and the rest normalized like any signature. Only the S3
        // endpoint below receives them.
        List<String> customizedTrustSignatures = appEnv.getCustomizedTrustSignatures().stream()
                .filter(StringUtils::isNotBlank).map(SSLConnFactory::normalizeCertSig).collect(Collectors.toList());
        logger.debug("The customized trust endpoint certificate signatures  are {}.", customizedTrustSignatures);
        populateTrustConfig(appEnv.getCloudianAdminEndpoint(), appEnv.getCloudianAdminSslSignature(), appEnv.getCloudianAdminSslCaBundle());
        populateTrustConfig(appEnv.getCloudianIamEndpoint(), appEnv.getCloudianIamSslSignature(), appEnv.getCloudianIamSslCaBundle());
        populateTrustConfig(appEnv.getCloudianS3Endpoint(), appEnv.getCloudianS3SslSignature(), appEnv.getCloudianS3SslCaBundle(), customizedTrustSignatures);
    }

    protected void populateEcsTrustConfig() throws CertificateException {
        populateTrustConfig(appEnv.getEcsAdminEndpoint(), appEnv.getEcsAdminSslSignature(), appEnv.getEcsAdminSslCaBundle());
        populateTrustConfig(appEnv.getEcsCmcEndpoint(), appEnv.getEcsCmcSslSignature(), appEnv.getEcsCmcSslCaBundle());
        populateTrustConfig(appEnv.getEcsS3Endpoint(), appEnv.getEcsS3SslSignature(), appEnv.getEcsS3SslCaBundle());
    }

    protected void populateAmazonTrustConfig() throws CertificateException {
        // Only the S3 endpoint is registered, with loose trust.
        populateTrustConfig(appEnv.getAmazonEndpoint(AmazonEndpointUtil.ServiceName.S3),
                BYPASS_SIGNATURE, NO_CA_BUNDLE);
    }

    protected void populateTrustConfig(final String endpoint, final String signature, final String caBundle)
            throws CertificateException {
        // Same as the four-argument form with no customized signatures.
        populateTrustConfig(endpoint, signature, caBundle, Collections.emptyList());
    }

    protected void populateTrustConfig(String endpoint, final String signature, final String caBundle,
                                       final List<String> customizedTrustSignatures)
            throws CertificateException {
        // Non-https and unparsable endpoints get no entry, so ENDPOINT lookups for them return
        // null.
        if (!isHttps(endpoint)) {
            return;
        }

        // This only warns: the entry is still stored, and CustomTrustStrategy then receives the
        // blank or null signature.
        if (StringUtils.isBlank(signature) && StringUtils.isBlank(caBundle)) {
            logger.warn("Neither signature nor CA bundle of endpoint {} is configured, which may cause runtime failure.", endpoint);
        }

        String normalizedSignature = normalizeCertSig(signature);
        if (endpoint.endsWith("/")) {
            endpoint = endpoint.substring(0, endpoint.length() - 1);
        }

        TrustConfig trustConfig = new TrustConfig();
        // Matching happens after normalization, so " bypass-signature \n" also selects loose
        // trust.
        if (BYPASS_SIGNATURE.equals(normalizedSignature)) {
            trustConfig.setTrustStrategy(LooseTrustStrategy.INSTANCE);
        } else {
            trustConfig.setTrustStrategy(new CustomTrustStrategy(normalizedSignature, customizedTrustSignatures));
        }

        if (StringUtils.isNotBlank(caBundle)) {
            // An invalid Base64 string makes the decoder throw IllegalArgumentException, which
            // this method does not catch.
            byte[] caBundleBytes = Base64.getDecoder().decode(caBundle);
            CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
            // generateCertificates reads every certificate in the decoded bytes, so one bundle can
            // supply several CA certificates.
            Collection<? extends Certificate> certs = certificateFactory.generateCertificates(new ByteArrayInputStream(caBundleBytes));
            for (Certificate cert : certs) {
                trustConfig.getCaBundle().add((X509Certificate) cert);
            }
        }
        // Replaces any earlier entry for the same host name.
        endpointTrustConfigMap.put(UriHelper.getEndpointHostname(endpoint), trustConfig);
    }

    /**
     * Null and empty inputs are returned unchanged. Otherwise the value is trimmed, and line
     * breaks, all spaces and colons are removed, for example " AB:CD EF\r\n" becomes "ABCDEF".
     */
    private static String normalizeCertSig(final String signature) {
        if (StringUtils.isEmpty(signature)) {
            return signature;
        }

        return signature.trim()
                .replace(WINDOWS_LINE_SEPARATOR, "")
                .replace(UNIX_LINE_SEPARATOR, "")
                .replace(" ", "")
                .replace(":", "");
    }

    private boolean isHttps(final String endpoint) {
        try {
            URL url = new URL(endpoint);
            return ("https".equals(url.getProtocol()));
        } catch (MalformedURLException e) {
            // A malformed endpoint is logged and treated as non-https, so it is skipped rather
            // than failing startup.
            logger.warn(String.format("Fail to parse endpoint %s for its schema.", endpoint));
            return false;
        }
    }

}
