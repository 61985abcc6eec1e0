/*
 * Decides server trust for TLS connections by comparing the hex-encoded signature of the first
 * certificate in the presented chain with one expected endpoint signature and with a set of extra
 * trusted signatures, ignoring case. A blank endpoint signature is logged but not rejected, so the
 * extra list can still grant trust.
 */
package com.vmware.voss.factory;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.codec.binary.Hex;
import org.apache.http.conn.ssl.TrustStrategy;
import org.apache.logging.log4j.util.Strings;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Customized trust strategy that trusts a server whose leaf certificate
 * signature matches the endpoint signature or one of the customized trusted
 * signatures.
 */
public class CustomTrustStrategy implements TrustStrategy {

    private static final Logger logger = LoggerFactory.getLogger(CustomTrustStrategy.class);

    private String signature;

    private Set<String> customizedTrustSignatures = new HashSet<>();

    public CustomTrustStrategy(String signature, List<String> customizedTrustSignatures) {
        this.signature = signature;
        this.customizedTrustSignatures.addAll(customizedTrustSignatures);
    }

    @Override
    public boolean isTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        // Only logs; it does not return early, so the comparison below still runs against the
        // extra signatures.
        if (Strings.isBlank(signature)) {
            logger.info("Endpoint signature is not configured properly. REST call issued by OSE "
                    + "would fail if CA bundle is not configured properly either.");
        }
        // Requires a non-empty chain before reading chain[0], and equalsIgnoreCase lets configured
        // uppercase hex match the lowercase output of Hex; a null signature simply never matches.
        return chain != null && chain.length >= 1 && (getLeafCertSig(chain).equalsIgnoreCase(signature)
                || customizedTrustSignatures.stream().anyMatch(getLeafCertSig(chain)::equalsIgnoreCase));
    }

    private String getLeafCertSig(X509Certificate[] chain) {
        return Hex.encodeHexString(chain[0].getSignature());
    }
}
