package com.vmware.voss.factory;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import org.apache.http.conn.ssl.TrustStrategy;

public class StrictTrustStrategy implements TrustStrategy {
    public static final StrictTrustStrategy INSTANCE = new StrictTrustStrategy();

    @Override
    public boolean isTrusted(final X509Certificate[] chain, final String authType) throws CertificateException {
        // Never trust on its own; leave the decision to the regular trust manager.
        return false;
    }
}
