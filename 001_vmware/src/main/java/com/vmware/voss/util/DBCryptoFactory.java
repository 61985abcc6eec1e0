package com.vmware.voss.util;

import com.vmware.voss.AppEnv;

import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Gives the {@link Crypto} of the secrets kept in the database, keyed by the setting
 * {@code oss.db.crypto.master-key}, which is read once when the program starts.
 */
@Component
public class DBCryptoFactory {
   private static volatile byte[] master;

   @Autowired
   private AppEnv appEnv;

   @PostConstruct
   void init() {
      String key = appEnv.getDBCryptoMaster();
      master = key == null ? null : key.getBytes(StandardCharsets.UTF_8);
   }

   public static Crypto newInstance() {
      if (master == null) {
         throw new IllegalStateException("oss.db.crypto.master-key is not set");
      }
      try {
         return CryptoFactory.INSTANCE.getCrypto(master, true);
      } catch (NoSuchAlgorithmException e) {
         throw new IllegalStateException(e);
      }
   }
}
