package com.vmware.voss.util;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Hex;

/**
 * Digests and HMACs used by the request signers, and an AES-GCM cipher over a master key for the
 * "ENC:" values of the configuration file and the secrets kept in the database. A cipher text is
 * the 12-byte IV followed by the encrypted bytes and the tag.
 */
public class Crypto {
   private static final String ALGO = "AES/GCM/NoPadding";
   private static final int IV_LENGTH = 12;
   private static final int TAG_BITS = 128;
   private static final SecureRandom RANDOM = new SecureRandom();

   private final SecretKeySpec key;

   Crypto(byte[] key) {
      this.key = new SecretKeySpec(key, "AES");
   }

   public String getAlgo() {
      return ALGO;
   }

   public byte[] encrypt(byte[] plain) {
      byte[] iv = new byte[IV_LENGTH];
      RANDOM.nextBytes(iv);
      byte[] sealed = doFinal(Cipher.ENCRYPT_MODE, iv, plain, 0, plain.length);
      return ByteBuffer.allocate(iv.length + sealed.length).put(iv).put(sealed).array();
   }

   public byte[] decrypt(byte[] cipherText) {
      return doFinal(Cipher.DECRYPT_MODE, Arrays.copyOf(cipherText, IV_LENGTH), cipherText, IV_LENGTH,
            cipherText.length - IV_LENGTH);
   }

   /** Encrypts a text into Base64 of its cipher text. */
   public String encrypt(String plainText) {
      return Base64.getEncoder().encodeToString(encrypt(plainText.getBytes(StandardCharsets.UTF_8)));
   }

   /** Decrypts the Base64 text that {@link #encrypt(String)} gives. */
   public String decrypt(String cipherText) {
      return new String(decrypt(Base64.getDecoder().decode(cipherText)), StandardCharsets.UTF_8);
   }

   private byte[] doFinal(int mode, byte[] iv, byte[] input, int offset, int length) {
      try {
         Cipher cipher = Cipher.getInstance(ALGO);
         cipher.init(mode, key, new GCMParameterSpec(TAG_BITS, iv));
         return cipher.doFinal(input, offset, length);
      } catch (GeneralSecurityException e) {
         throw new IllegalStateException("Cipher failure: " + ALGO, e);
      }
   }

   /** Lowercase hex of the MD5 digest of the UTF-8 text. */
   public static String md5(String text) {
      return Hex.encodeHexString(md5(text.getBytes(StandardCharsets.UTF_8)));
   }

   public static byte[] md5(byte[] data) {
      return digest("MD5", data);
   }

   public static byte[] hashBySHA256(String text) {
      return digest("SHA-256", text.getBytes(StandardCharsets.UTF_8));
   }

   public static byte[] hashByHmacSHA256(String data, byte[] key) {
      return hmac("HmacSHA256", key, data);
   }

   public static byte[] hashByHmacSHA1(String key, String data) {
      return hmac("HmacSHA1", key.getBytes(StandardCharsets.UTF_8), data);
   }

   private static byte[] digest(String algorithm, byte[] data) {
      try {
         return MessageDigest.getInstance(algorithm).digest(data);
      } catch (NoSuchAlgorithmException e) {
         throw new IllegalStateException(e);
      }
   }

   private static byte[] hmac(String algorithm, byte[] key, String data) {
      try {
         Mac mac = Mac.getInstance(algorithm);
         mac.init(new SecretKeySpec(key, algorithm));
         return mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
      } catch (GeneralSecurityException e) {
         throw new IllegalStateException(e);
      }
   }
}
