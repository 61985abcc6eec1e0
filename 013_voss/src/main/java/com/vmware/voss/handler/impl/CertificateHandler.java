package com.vmware.voss.handler.impl;

import com.vmware.voss.AppEnv;
import com.vmware.voss.error.BadRequestException;
import com.vmware.voss.error.ErrorCategory;
import com.vmware.voss.error.VossException;
import com.vmware.voss.model.EndpointCertificate;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.util.ResourceUtils;

/**
 * Certificates for region-to-region trust: reads the TLS certificate a peer serves, and signs and
 * verifies evidence with the key of this server's own TLS certificate.
 * <p>
 * The own certificate comes from the keystore (server.ssl.key-store and related settings) or,
 * when no keystore is set, from the PEM certificate chain and PKCS#8 private key in
 * oss.server.ssl.cert-chain and oss.server.ssl.private-key. It is read once at startup.
 * Signatures are SHA-256 based, chosen by key algorithm, and written as lower-case hex.
 */
@Component
public class CertificateHandler implements InitializingBean {

   private static final Logger logger = LoggerFactory.getLogger(CertificateHandler.class);

   private static final int CONNECT_TIMEOUT_MS = 10000;

   private static final String PEM_BEGIN_CERTIFICATE = "-----BEGIN CERTIFICATE-----";
   private static final String PEM_END_CERTIFICATE = "-----END CERTIFICATE-----";
   private static final String PEM_LINE_SEPARATOR = "\n";

   @Autowired
   private AppEnv appEnv;

   // Leaf first, as the server presents it.
   private List<X509Certificate> oseCertChain = Collections.emptyList();

   private PrivateKey osePrivateKey;

   @Override
   public void afterPropertiesSet() throws Exception {
      if (StringUtils.isNotBlank(appEnv.getKeyStore())) {
         loadFromKeyStore();
      } else if (StringUtils.isNotBlank(appEnv.getServerTlsCertificateChain())) {
         loadFromPem();
      } else {
         logger.warn("Neither a keystore nor a certificate chain is configured for the server. "
               + "Region certificate-based authentication is not available.");
      }
   }

   /**
    * Reads the leaf certificate the https endpoint presents. Any certificate is accepted: the
    * result is compared with what an administrator approved, not trusted by itself.
    */
   public static EndpointCertificate retrieveCertificate(String endpoint) {
      try {
         URL url = new URL(endpoint);
         int port = url.getPort() == -1 ? url.getDefaultPort() : url.getPort();

         SSLContext sslContext = SSLContext.getInstance("TLS");
         sslContext.init(null, new TrustManager[] { new AcceptAllTrustManager() }, null);

         try (SSLSocket socket = (SSLSocket) sslContext.getSocketFactory().createSocket()) {
            socket.connect(new InetSocketAddress(url.getHost(), port), CONNECT_TIMEOUT_MS);
            socket.setSoTimeout(CONNECT_TIMEOUT_MS);
            socket.startHandshake();
            Certificate[] peerCerts = socket.getSession().getPeerCertificates();
            return toEndpointCertificate((X509Certificate) peerCerts[0]);
         }
      } catch (Exception e) {
         logger.error("Failed to retrieve the certificate of endpoint {}.", endpoint, e);
         throw new BadRequestException(e, ErrorCategory.INVALID_REQUEST, "ERROR_INVALID_REGION_ENDPOINT");
      }
   }

   /**
    * This server's own certificate; null when none is configured.
    */
   public EndpointCertificate getOseCert() {
      return oseCertChain.isEmpty() ? null : toEndpointCertificate(oseCertChain.get(0));
   }

   /**
    * Signs the UTF-8 bytes of data with the private key of this server's certificate and returns
    * the signature as hex.
    */
   public String signWithOseCert(String data) {
      if (osePrivateKey == null) {
         logger.error("No server private key is configured to sign with.");
         throw new VossException(ErrorCategory.INTERNAL_ERROR);
      }
      try {
         Signature signer = Signature.getInstance(signatureAlgorithm(osePrivateKey.getAlgorithm()));
         signer.initSign(osePrivateKey);
         signer.update(data.getBytes(StandardCharsets.UTF_8));
         return Hex.encodeHexString(signer.sign());
      } catch (Exception e) {
         throw new VossException(e, ErrorCategory.INTERNAL_ERROR);
      }
   }

   /**
    * Checks a hex signature made by signWithOseCert on the peer against the peer's public key, given
    * as hex of its encoded form with its key algorithm. Malformed input counts as not verified.
    */
   public boolean verifySignature(String data, String signatureHex, String publicKeyHex,
         String keyAlgorithm) {
      try {
         PublicKey publicKey = KeyFactory.getInstance(keyAlgorithm)
               .generatePublic(new X509EncodedKeySpec(Hex.decodeHex(publicKeyHex)));
         Signature verifier = Signature.getInstance(signatureAlgorithm(keyAlgorithm));
         verifier.initVerify(publicKey);
         verifier.update(data.getBytes(StandardCharsets.UTF_8));
         return verifier.verify(Hex.decodeHex(signatureHex));
      } catch (Exception e) {
         logger.warn("Failed to verify signature with {} public key: {}", keyAlgorithm, e.getMessage());
         return false;
      }
   }

   /**
    * The certificate chain of this server in PEM, Base64-encoded as a backup agent's caCert
    * expects; null when no certificate is configured.
    */
   public String getOseCaPemCert() {
      if (oseCertChain.isEmpty()) {
         return null;
      }
      try {
         StringBuilder pem = new StringBuilder();
         Base64.Encoder encoder = Base64.getMimeEncoder(64, PEM_LINE_SEPARATOR.getBytes(StandardCharsets.US_ASCII));
         for (X509Certificate cert : oseCertChain) {
            pem.append(PEM_BEGIN_CERTIFICATE).append(PEM_LINE_SEPARATOR)
               .append(encoder.encodeToString(cert.getEncoded())).append(PEM_LINE_SEPARATOR)
               .append(PEM_END_CERTIFICATE).append(PEM_LINE_SEPARATOR);
         }
         return Base64.getEncoder().encodeToString(pem.toString().getBytes(StandardCharsets.US_ASCII));
      } catch (Exception e) {
         throw new VossException(e, ErrorCategory.INTERNAL_ERROR);
      }
   }

   private void loadFromKeyStore() throws Exception {
      String type = StringUtils.defaultIfBlank(appEnv.getKeyStoreType(), KeyStore.getDefaultType());
      char[] password = appEnv.getKeyStorePassword() == null ? null : appEnv.getKeyStorePassword().toCharArray();

      KeyStore keyStore = KeyStore.getInstance(type);
      try (InputStream in = ResourceUtils.getURL(appEnv.getKeyStore()).openStream()) {
         keyStore.load(in, password);
      }

      // Without a configured alias the first key entry is used, as the web server does.
      String alias = appEnv.getKeyAlias();
      if (StringUtils.isBlank(alias)) {
         alias = Collections.list(keyStore.aliases()).stream()
               .filter(a -> isKeyEntry(keyStore, a))
               .findFirst()
               .orElse(null);
      }
      if (alias == null || !keyStore.isKeyEntry(alias)) {
         throw new IllegalStateException("No private key entry found in keystore " + appEnv.getKeyStore());
      }

      Key key = keyStore.getKey(alias, password);
      List<X509Certificate> chain = new ArrayList<>();
      for (Certificate cert : keyStore.getCertificateChain(alias)) {
         chain.add((X509Certificate) cert);
      }
      osePrivateKey = (PrivateKey) key;
      oseCertChain = chain;
   }

   private void loadFromPem() throws Exception {
      CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
      List<X509Certificate> chain = new ArrayList<>();
      for (Certificate cert : certificateFactory.generateCertificates(new ByteArrayInputStream(
            appEnv.getServerTlsCertificateChain().getBytes(StandardCharsets.US_ASCII)))) {
         chain.add((X509Certificate) cert);
      }
      if (chain.isEmpty()) {
         throw new IllegalStateException("No certificate found in oss.server.ssl.cert-chain");
      }
      oseCertChain = chain;

      if (StringUtils.isNotBlank(appEnv.getServerTlsPrivateKey())) {
         // PKCS#8 PEM: drop the BEGIN/END lines and whitespace, leaving the Base64 body.
         String body = appEnv.getServerTlsPrivateKey().replaceAll("-----[A-Z ]+-----", "")
               .replaceAll("\\s", "");
         osePrivateKey = KeyFactory.getInstance(chain.get(0).getPublicKey().getAlgorithm())
               .generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(body)));
      } else {
         logger.warn("No private key is configured for the server certificate chain.");
      }
   }

   private static boolean isKeyEntry(KeyStore keyStore, String alias) {
      try {
         return keyStore.isKeyEntry(alias);
      } catch (Exception e) {
         return false;
      }
   }

   private static EndpointCertificate toEndpointCertificate(X509Certificate cert) {
      PublicKey publicKey = cert.getPublicKey();
      return new EndpointCertificate(publicKey.getAlgorithm(), publicKey.getEncoded(), cert.getSignature());
   }

   private static String signatureAlgorithm(String keyAlgorithm) {
      switch (keyAlgorithm) {
         case "EC":
            return "SHA256withECDSA";
         case "DSA":
            return "SHA256withDSA";
         case "RSA":
         default:
            return "SHA256withRSA";
      }
   }

   /**
    * Accepts any server certificate; used only to read the certificate a peer presents.
    */
   private static class AcceptAllTrustManager implements X509TrustManager {

      @Override
      public void checkClientTrusted(X509Certificate[] chain, String authType) {
         // client certificates are not used
      }

      @Override
      public void checkServerTrusted(X509Certificate[] chain, String authType) {
         // trust is decided by comparing the certificate, not by the chain
      }

      @Override
      public X509Certificate[] getAcceptedIssuers() {
         return new X509Certificate[0];
      }
   }
}
