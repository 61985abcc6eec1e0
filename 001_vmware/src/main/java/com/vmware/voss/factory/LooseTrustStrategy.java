/*
 * Treats any presented chain that holds at least one certificate as trusted, through a single
 * shared instance.
 */
package com.vmware.voss.factory;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import org.apache.http.conn.ssl.TrustStrategy;

public class LooseTrustStrategy implements TrustStrategy {

    public static final LooseTrustStrategy INSTANCE = new LooseTrustStrategy();

    @Override
    public boolean isTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        return chain.length >= 1;
    }
}
