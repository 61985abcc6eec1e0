package com.vmware.voss.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Builds the {@link Crypto} of a master key. With {@code derive} the AES key is the SHA-256 of
 * the master, so a master of any length serves; without it the master itself must be an AES key
 * of 16, 24 or 32 bytes.
 */
public enum CryptoFactory {
   INSTANCE;

   public Crypto getCrypto(byte[] master, boolean derive) throws NoSuchAlgorithmException {
      byte[] key = derive ? MessageDigest.getInstance("SHA-256").digest(master) : master;
      if (key.length != 16 && key.length != 24 && key.length != 32) {
         throw new IllegalArgumentException("An AES key has 16, 24 or 32 bytes, not " + key.length);
      }
      return new Crypto(key);
   }
}
