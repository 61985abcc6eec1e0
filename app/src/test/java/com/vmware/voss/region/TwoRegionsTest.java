/*
 * Starts two program instances over https from one PKCS12 store that holds a key pair per alias.
 * The provider on instance A first validates B's endpoint, then registers B with the public key
 * and signature that the validation returned. The test then checks from B that its endpoint list
 * grew, and from A that B appears grouped with its own region name, endpoint and health. Both
 * contexts are stopped in finally, B only if it started.
 */
package com.vmware.voss.region;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.vmware.voss.TestProgram;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.http.HttpClient;
import java.nio.file.Path;
import java.security.KeyStore;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * Two instances of the program in one JVM, each over https with its own certificate, region and
 * database (README "A second region"): the provider of the first adds the second as a region.
 */
class TwoRegionsTest {

   private static final ObjectMapper JSON = new ObjectMapper();
   /**
    * One password for the store, used by keytool, by each instance's server settings and by the
    * client trust store.
    */
   private static final String PASSWORD = "changeit";

   @Test
   void aRegionAddedOnOneInstanceAnswersWithItsOwnInfoThroughTheOther(@TempDir Path dir) throws Exception {
      Path keyStore = dir.resolve("regions.p12");
      // Both aliases go into the same file. Each instance opens it under its own alias, and the
      // client also loads it as its trust store.
      newKeyPair(keyStore, "a");
      newKeyPair(keyStore, "b");
      int portA = freePort();
      int portB = freePort();
      // A starts outside the try, so a failed start of A leaves nothing to stop, while a failure
      // after that still stops A in finally.
      ConfigurableApplicationContext a = startRegion(keyStore, "a", portA, "Default");
      ConfigurableApplicationContext b = null;
      try {
         b = startRegion(keyStore, "b", portB, "RegionB");
         HttpClient https = HttpClient.newBuilder().sslContext(trusting(keyStore)).build();
         String provider = TestProgram.vcdToken("administrator@System:vcd-password", "/provider");
         String endpointB = "https://127.0.0.1:" + portB;
         String coreA = "https://127.0.0.1:" + portA + "/api/v1/core";

         // The validation answers with pass, region, publicKey and signature. The last two are
         // passed on unchanged in the POST that adds B.
         JsonNode validation = JSON.readTree(TestProgram.send(https, "PUT", coreA + "/region-endpoints/validation",
               provider, "{\"endpoint\":\"" + endpointB + "\"}", 200));
         assertTrue(validation.get("pass").asBoolean(), validation.toString());
         assertEquals("RegionB", validation.get("region").asText());

         TestProgram.send(https, "POST", coreA + "/region-endpoints", provider, JSON.createObjectNode()
               .put("endpoint", endpointB).put("publicKey", validation.get("publicKey").asText())
               .put("signature", validation.get("signature").asText()).toString(), 202);

         // the handshake put the first region into the second's group
         JsonNode onB = JSON.readTree(TestProgram.send(https, "GET", endpointB + "/api/v1/core/region-endpoints",
               provider, null, 200));
         // On a different size, the message prints the whole list.
         assertEquals(2, onB.size(), onB.toString());
         // the first instance lists the second with the region info the second answered
         JsonNode grouped = JSON.readTree(TestProgram.send(https, "GET", coreA + "/grouped-regions", provider, null,
               200));
         // The last entry whose region is RegionB is kept; if none matches, regionB stays null.
         JsonNode regionB = null;
         for (JsonNode region : grouped) {
            regionB = "RegionB".equals(region.path("region").asText()) ? region : regionB;
         }
         // B's endpoint, state and health are read from nested fields of that entry.
         assertEquals(endpointB, regionB.at("/ose/endpoint").asText(), grouped.toString());
         assertEquals("MULTIPLE", regionB.path("regionState").asText(), grouped.toString());
         assertEquals("NORMAL", regionB.at("/platform/health/overallStatus").asText(), grouped.toString());
      } finally {
         if (b != null) {
            TestProgram.stop(b);
         }
         TestProgram.stop(a);
      }
   }

   /** An instance over https with the key pair under alias, on port, in region, in a new database. */
   private static ConfigurableApplicationContext startRegion(Path keyStore, String alias, int port, String region)
         throws Exception {
      // Each alias gets its own database and region, and voss.system.endpoint.url is set to the
      // instance's own https address on its port.
      return TestProgram.start("--server.port=" + port, TestProgram.newDatabase("region_" + alias),
            "--voss.system.endpoint.url=https://127.0.0.1:" + port, "--voss.system.endpoint.region=" + region,
            "--security.require-ssl=true", "--server.ssl.enabled=true", "--server.ssl.key-store=" + keyStore,
            "--server.ssl.key-store-password=" + PASSWORD, "--server.ssl.key-store-type=PKCS12",
            "--server.ssl.key-alias=" + alias);
   }

   /** A key pair with a certificate for 127.0.0.1, made by the JDK's keytool. */
   private static void newKeyPair(Path keyStore, String alias) throws Exception {
      Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
            "-genkeypair", "-alias", alias, "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=127.0.0.1",
            "-ext", "SAN=ip:127.0.0.1", "-validity", "2", "-storetype", "PKCS12", "-keystore", keyStore.toString(),
            "-storepass", PASSWORD).inheritIO().start();
      // A nonzero exit of keytool fails the test before any instance starts.
      assertEquals(0, keytool.waitFor());
   }

   /**
    * Builds a TLS context with no client keys whose trust anchors are the certificates in the
    * store, so the certificates of both instances are accepted.
    */
   private static SSLContext trusting(Path keyStore) throws Exception {
      KeyStore store = KeyStore.getInstance("PKCS12");
      try (InputStream in = new FileInputStream(keyStore.toFile())) {
         store.load(in, PASSWORD.toCharArray());
      }
      TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
      trust.init(store);
      SSLContext ssl = SSLContext.getInstance("TLS");
      ssl.init(null, trust.getTrustManagers(), null);
      return ssl;
   }

   /**
    * The socket is closed on return, so the port is free for an instance to bind.
    */
   private static int freePort() throws Exception {
      try (ServerSocket socket = new ServerSocket(0)) {
         return socket.getLocalPort();
      }
   }
}
