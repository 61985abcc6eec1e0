/*
 * Tests OseConf.toSpringArgs, which reads the file named by --oss.conf.path and turns each
 * key=value line into a --key=value argument placed after the command-line arguments. B64: values
 * are decoded, and ENC: values are decrypted with the master key held in voss.system.info. A key
 * that is also given on the command line keeps only its command-line value. An ENC: value that the
 * master key cannot decrypt stops startup with IllegalStateException.
 */
package com.vmware.voss.env;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.vmware.voss.util.CryptoFactory;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class OseConfTest {

   /**
    * JUnit gives each test a fresh directory, so each test's voss.conf starts empty.
    */
   @TempDir
   Path dir;

   @Test
   void decryptsEncAndDecodesB64ValuesWithCommandLineWinning() throws Exception {
      // A random 32-byte master key encrypts the secret. The ENC: line carries the Base64 of that
      // ciphertext, and the B64: voss.system.info line carries the key itself.
      byte[] master = new byte[32];
      new SecureRandom().nextBytes(master);
      String secret = Base64.getEncoder().encodeToString(
            CryptoFactory.INSTANCE.getCrypto(master, false).encrypt("s3cr3t".getBytes(StandardCharsets.UTF_8)));
      Path conf = Files.write(dir.resolve("voss.conf"), List.of(
            "voss.system.info=B64:" + Base64.getEncoder().encodeToString(master),
            "oss.db.crypto.master-key=B64:" + Base64.getEncoder().encodeToString("db-key".getBytes(StandardCharsets.UTF_8)),
            "oss.vcd-endpoint.password=ENC:" + secret,
            "oss.client.cloudian.admin.username=B64:" + Base64.getEncoder().encodeToString("admin".getBytes(StandardCharsets.UTF_8)),
            "oss.client.cloudian.admin.endpoint=http://file",
            "[section]="));

      List<String> args = Arrays.asList(OseConf.getInstance().toSpringArgs(new String[] {
            "--oss.conf.path=" + conf, "--oss.client.cloudian.admin.endpoint=http://cli" }));

      // The command-line arguments come first and unchanged, and the file's endpoint is dropped.
      assertEquals(List.of("--oss.conf.path=" + conf, "--oss.client.cloudian.admin.endpoint=http://cli"), args.subList(0, 2));
      // The file arguments are sorted because their order is not fixed. The voss.system.info
      // argument is left out of the comparison. The [section]= line gives no argument, so exactly
      // three remain: the username decoded from B64, the database key decoded from B64 and the
      // password decrypted from ENC.
      assertEquals(List.of("--oss.client.cloudian.admin.username=admin", "--oss.db.crypto.master-key=db-key",
            "--oss.vcd-endpoint.password=s3cr3t"), args.subList(2, args.size()).stream().sorted()
            .filter(arg -> !arg.startsWith("--voss.system.info=")).toList());
   }

   /** A file without the database master key, or without the master key, still gives its values as arguments. */
   @Test
   void aFileWithoutTheDatabaseMasterKeyStillGivesItsValues() throws Exception {
      // This file has no oss.db.crypto.master-key line.
      Path conf = Files.write(dir.resolve("voss.conf"), List.of(
            "voss.system.info=B64:" + Base64.getEncoder().encodeToString(new byte[16]),
            "oss.client.cloudian.admin.endpoint=http://file"));

      List<String> args = Arrays.asList(OseConf.getInstance().toSpringArgs(new String[] { "--oss.conf.path=" + conf }));

      // The file's endpoint is still passed on as an argument.
      assertEquals(List.of("--oss.conf.path=" + conf, "--oss.client.cloudian.admin.endpoint=http://file"),
            args.stream().filter(arg -> !arg.startsWith("--voss.system.info=")).toList());

      // A file with no voss.system.info line yields only the path and its own plain value, with
      // nothing to filter out.
      Path plain = Files.write(dir.resolve("plain.conf"), List.of("oss.client.cloudian.admin.endpoint=http://plain"));
      assertEquals(List.of("--oss.conf.path=" + plain, "--oss.client.cloudian.admin.endpoint=http://plain"),
            Arrays.asList(OseConf.getInstance().toSpringArgs(new String[] { "--oss.conf.path=" + plain })));
   }

   @Test
   void refusesAnEncValueThatTheMasterKeyDidNotEncrypt() throws Exception {
      byte[] master = new byte[16];
      // The ENC: value is 40 bytes that were never encrypted with this master key.
      Path conf = Files.write(dir.resolve("voss.conf"), List.of(
            "voss.system.info=B64:" + Base64.getEncoder().encodeToString(master),
            "oss.db.crypto.master-key=db-key",
            "oss.vcd-endpoint.password=ENC:" + Base64.getEncoder().encodeToString(new byte[40])));

      assertThrows(IllegalStateException.class,
            () -> OseConf.getInstance().toSpringArgs(new String[] { "--oss.conf.path=" + conf }));
   }
}
