package com.vmware.voss.model;

import org.apache.commons.codec.binary.Hex;

/**
 * The TLS certificate of an endpoint as regions compare it: the public key algorithm, the encoded
 * public key and the certificate signature. The hex forms are what region records store.
 */
public class EndpointCertificate {

    private String keyAlgorithm;
    private byte[] publicKey;
    private byte[] signature;

    public EndpointCertificate(String keyAlgorithm, byte[] publicKey, byte[] signature) {
        this.keyAlgorithm = keyAlgorithm;
        this.publicKey = publicKey;
        this.signature = signature;
    }

    public String getKeyAlgorithm() {
        return keyAlgorithm;
    }

    public byte[] getPublicKey() {
        return publicKey;
    }

    public byte[] getSignature() {
        return signature;
    }

    /**
     * Lower-case hex of the public key; null when there is no key.
     */
    public String getPublicKeyHexStr() {
        return publicKey == null ? null : Hex.encodeHexString(publicKey);
    }

    /**
     * Lower-case hex of the signature; null when there is no signature.
     */
    public String getSignatureHexStr() {
        return signature == null ? null : Hex.encodeHexString(signature);
    }
}
