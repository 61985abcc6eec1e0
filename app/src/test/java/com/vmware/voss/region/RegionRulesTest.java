/*
 * Checks RegionState transitions and lookup by name, and that CertificateHandler signs with the
 * private key set on it and verifies against a hex-encoded public key. The signature test runs
 * without Spring. A fresh 2048-bit RSA pair is made on each run, and its private key is put into
 * the osePrivateKey field by reflection.
 */
package com.vmware.voss.region;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vmware.voss.error.VossException;
import com.vmware.voss.handler.impl.CertificateHandler;
import com.vmware.voss.model.RegionState;
import com.vmware.voss.model.RegionStateEvent;

import java.security.KeyPair;
import java.security.KeyPairGenerator;

import org.apache.commons.codec.binary.Hex;
import org.junit.jupiter.api.Test;
import org.springframework.test.util.ReflectionTestUtils;

class RegionRulesTest {

   @Test
   void handshakeGroupsAndHandoffUngroupsARegion() {
      assertEquals(RegionState.MULTIPLE, RegionState.SINGLE.nextState(RegionStateEvent.HANDSHAKE));
      // Of the three events on a grouped region, only HANDOFF takes it back to SINGLE.
      assertEquals(RegionState.MULTIPLE, RegionState.MULTIPLE.nextState(RegionStateEvent.HANDSHAKE));
      assertEquals(RegionState.MULTIPLE, RegionState.MULTIPLE.nextState(RegionStateEvent.BROADCAST));
      assertEquals(RegionState.SINGLE, RegionState.MULTIPLE.nextState(RegionStateEvent.HANDOFF));
      // a standalone region can neither be broadcast to nor handed off
      assertThrows(VossException.class, () -> RegionState.SINGLE.nextState(RegionStateEvent.BROADCAST));
      assertThrows(VossException.class, () -> RegionState.SINGLE.nextState(RegionStateEvent.HANDOFF));
      // The lookup accepts the lower-case name.
      assertEquals(RegionState.MULTIPLE, RegionState.getRegionState("multiple"));
   }

   @Test
   void evidenceSignedWithTheOwnKeyVerifiesAndATamperedOneDoesNot() throws Exception {
      KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
      generator.initialize(2048);
      KeyPair keyPair = generator.generateKeyPair();
      CertificateHandler handler = new CertificateHandler();
      ReflectionTestUtils.setField(handler, "osePrivateKey", keyPair.getPrivate());
      // verifySignature takes the public key as hex of its encoded form, with the algorithm named
      // separately.
      String publicKeyHex = Hex.encodeHexString(keyPair.getPublic().getEncoded());

      String signature = handler.signWithOseCert("request-id");

      assertTrue(handler.verifySignature("request-id", signature, publicKeyHex, "RSA"));
      assertFalse(handler.verifySignature("other-id", signature, publicKeyHex, "RSA"));
      // Flipping the first character between 0 and 1 changes the signature while keeping its
      // length.
      String tampered = (signature.charAt(0) == '0' ? "1" : "0") + signature.substring(1);
      assertFalse(handler.verifySignature("request-id", tampered, publicKeyHex, "RSA"));
   }
}
