/*
 * Mutable pairing of a TLS trust strategy with CA certificates; SSLConnFactory appends decoded
 * certificates to the default ArrayList.
 */
package com.vmware.voss.factory;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.conn.ssl.TrustStrategy;

public class TrustConfig {
    TrustStrategy trustStrategy;
    List<X509Certificate> caBundle = new ArrayList<>();

    public TrustConfig() {

    }

    /**
     * Keeps the list itself, so getCaBundle().add works only when that list is mutable.
     */
    public TrustConfig(final TrustStrategy trustStrategy, final List<X509Certificate> caBundle) {
        this.trustStrategy = trustStrategy;
        this.caBundle = caBundle;
    }

    public TrustStrategy getTrustStrategy() {
        return trustStrategy;
    }

    public void setTrustStrategy(TrustStrategy trustStrategy) {
        this.trustStrategy = trustStrategy;
    }

    public List<X509Certificate> getCaBundle() {
        return caBundle;
    }

    public void setCaBundle(List<X509Certificate> caBundle) {
        this.caBundle = caBundle;
    }
}
