/*
 * Reads a properties-format configuration file and turns its entries into "--key=value" Spring
 * Boot arguments, which are appended after the launcher's own arguments. toSpringArgs runs the
 * steps in order: it finds the file path, loads the file, builds the cipher from the master-key
 * entry and decodes the database master key in place. It then converts each value with process,
 * drops keys the launcher already passed, and drops the SSL keystore settings when SSL is turned
 * off. Values prefixed "B64:" are Base64-decoded, and values prefixed "ENC:" are Base64-decoded
 * and then decrypted with the crypto field, which initCrypto must set first.
 */
package com.vmware.voss.env;

import com.vmware.voss.error.ErrorCategory;
import com.vmware.voss.error.OssException;
import com.vmware.voss.error.VossException;
import com.vmware.voss.util.Crypto;
import com.vmware.voss.util.CryptoFactory;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;

import org.apache.commons.lang3.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;

public class OseConf {

    private static final Logger logger = LoggerFactory.getLogger(OseConf.class);

    /**
     * The default configuration file path.
     */
    private static final String DEFAULT_PATH = "/opt/vmware/voss/conf/vmware-voss.conf";

    /**
     * The spring property key for the configuration file path.
     */
    private static final String CONF_PATH_KEY = "oss.conf.path";

    /**
     * Marks a value to decrypt; the rest of the value must be Base64 cipher text.
     */
    private static final String ENCRYPT_PREFIX = "ENC:";

    /**
     * Marks a value whose rest is Base64-encoded UTF-8 text.
     */
    private static final String BASE64_PREFIX = "B64:";

    private static final String DOUBLE_DASH = "--";

    private static final String EQUAL = "=";

    /**
     * Property holding the cipher master key, read by initCrypto.
     */
    private static final String MASTER_KEY = "voss.system.info";

    /**
     * Property that is rewritten in place with its decoded text before conversion.
     */
    private static final String DB_CRYPTO_MASTER_KEY = "oss.db.crypto.master-key";

    /**
     * Matches keys such as "[main]" that Properties.load reads from section header lines, so those
     * keys can be dropped.
     */
    private static final String SECTION_PATTEN_REGEX = "\\[[a-zA-Z]+\\]";

    /**
     * Matches "--key=value" where the key uses letters, digits, dots, dashes or underscores.
     */
    private static final String SPRING_ARG_REGEX = "--[\\-\\.\\_a-zA-Z0-9]+=.*";

    private static final String ARG_SECURITY_REQUIRE_SSL = "security.require-ssl";

    private static final String ARG_SSL_KEY_STORE = "server.ssl.key-store";

    private static final String ARG_SSL_KEY_STORE_PD = "server.ssl.key-store-password";

    private static final String ARG_SSL_KEY_STORE_TYPE = "server.ssl.key-store-type";

    private static final String ARG_SSL_KEY_ALIAS = "server.ssl.key-alias";

    private static OseConf instance = null;

    /**
     * Set by initCrypto and used only by decrypt.
     */
    private Crypto crypto = null;

    /**
     * Creates the instance on the first call and returns the same one afterwards.
     */
    public static OseConf getInstance() {
        if (instance == null) {
            instance = new OseConf();
        }

        return instance;
    }

    private OseConf() {
    }

    /**
     * Convert to spring boot arguments.
     *
     * @param args Arguments from startup launcher
     * @return spring properties with best effort for loading configuration.
     */
    public String[] toSpringArgs(String[] args) {
        String path = getConfPath(args);

        Properties confProperties = new Properties();
        loadArgsFromConfigFile(confProperties, path);
        // The cipher must exist before the stream below calls process, because "ENC:" values need
        // it.
        initCrypto(confProperties);
        decodeDbCryptoMasterKey(confProperties);

        // The map is empty when the file is absent, unreadable, empty or fails to load; the
        // launcher arguments are then returned unchanged.
        if (confProperties.isEmpty()) {
            logger.warn("No environment configuration ready for argument handling! Skip arguments from: {}", path);
            return args;
        }

        // skip section headers such as "[name]"
        Map<String, String> confArgs = confProperties.stringPropertyNames()
                .stream()
                .filter(key -> !key.matches(SECTION_PATTEN_REGEX))
                .collect(Collectors.toMap(p -> p, p -> process(confProperties.getProperty(p))));

        // A launcher argument "--server.port=9000" removes server.port from the file entries, so
        // launcher values win and no key appears twice.
        if (args != null && args.length > 0) {
            Arrays.stream(args).forEach(arg -> removeDuplicateKey(confArgs, arg));
        }

        // Only an explicit non-true value drops the keystore settings; a missing
        // security.require-ssl key keeps them.
        if (nonSsl(confArgs)) {
            removeSslArgs(confArgs);
        }

        String[] newArgs = confArgs.entrySet()
                .stream()
                .map(e -> springKV(e.getKey(), e.getValue()))
                .toArray(String[]::new);

        // Launcher arguments come first, followed by the file-derived ones; a null args yields
        // just the new array.
        return ArrayUtils.addAll(args, newArgs);
    }

    private boolean nonSsl(Map<String, String> confArgs) {
        // parseBoolean treats anything other than "true" in any case as false, so "no" or "0" also
        // counts as non-SSL.
        return confArgs.containsKey(ARG_SECURITY_REQUIRE_SSL)
                && !Boolean.parseBoolean(confArgs.get(ARG_SECURITY_REQUIRE_SSL));
    }

    private void removeSslArgs(Map<String, String> confArgs) {
        confArgs.remove(ARG_SSL_KEY_STORE);
        confArgs.remove(ARG_SSL_KEY_STORE_PD);
        confArgs.remove(ARG_SSL_KEY_STORE_TYPE);
        confArgs.remove(ARG_SSL_KEY_ALIAS);
    }

    private void removeDuplicateKey(Map<String, String> confArgs, String arg) {
        // Only arguments shaped like "--key=value" are considered; others, such as "-Dx=y", leave
        // the map untouched.
        if (arg.matches(SPRING_ARG_REGEX)) {
            confArgs.remove(getSpringArgKey(arg));
        }
    }

    private void loadArgsFromConfigFile(Properties properties, String path) {
        File confFile = new File(path);
        // A missing or unreadable file is only logged and leaves the properties empty instead of
        // stopping start-up.
        if (!confFile.exists()) {
            logger.warn("The environment configuration file {} does not exist! " +
                    "The configuration may be loaded from environment variables.", path);
            return;
        }

        if (!confFile.canRead()) {
            logger.error("The environment configuration file {} cannot be read!", path);
            return;
        }

        try (FileInputStream fis = new FileInputStream(confFile)) {
            properties.load(fis);
        } catch (Exception e) {
            logger.error("Failed to load local environment configuration file: " + path, e);
        }
    }

    private String getConfPath(String[] args) {
        if (ArrayUtils.isEmpty(args)) {
            return DEFAULT_PATH;
        }

        // Takes the first argument that contains the key anywhere and uses everything after its
        // first "=". For example, "--oss.conf.path=/tmp/a.conf" gives "/tmp/a.conf", and an
        // argument without "=" yields the whole argument.
        return Arrays.stream(args)
                .filter(arg -> arg.contains(CONF_PATH_KEY))
                .findFirst()
                .map(this::getSpringArgValue)
                .orElse(DEFAULT_PATH);
    }

    private String getSpringArgKey(String arg) {
        // Skips the two leading dashes and stops at the first "=", so "--a.b=c=d" gives "a.b".
        return arg.substring(2, arg.indexOf(EQUAL));
    }

    private String getSpringArgValue(String arg) {
        return arg.substring(arg.indexOf(EQUAL) + 1);
    }

    private void initCrypto(Properties properties) {
        if (properties.isEmpty()) {
            return;
        }

        // The master value may carry "B64:" or be taken as its raw UTF-8 bytes. Without one, no
        // cipher is made and only "ENC:" values cannot be read.
        String rawMaster = properties.getProperty(MASTER_KEY);
        if (rawMaster == null) {
            return;
        }
        // Trimmed so that stray spaces in the file do not become key bytes or break Base64
        // decoding.
        byte[] master = decode(rawMaster.trim());

        try {
            crypto = CryptoFactory.INSTANCE.getCrypto(master, false);
        } catch (Exception e) {
            throw new OssException(HttpStatus.INTERNAL_SERVER_ERROR,
                    "Failed to init cipher for: " + (crypto == null ? null : crypto.getAlgo()), e);
        }
    }

    private void decodeDbCryptoMasterKey(Properties properties) {
        if (properties.isEmpty()) {
            return;
        }
        String rawDbCryptoMasterKey = properties.getProperty(DB_CRYPTO_MASTER_KEY);
        if (rawDbCryptoMasterKey == null) {
            return;
        }
        rawDbCryptoMasterKey = rawDbCryptoMasterKey.trim();
        try {
            byte[] rawDbMasterKeyBytes = decode(rawDbCryptoMasterKey);
            // A "B64:" value becomes its decoded text, and any other value stays as its trimmed
            // text.
            properties.setProperty(DB_CRYPTO_MASTER_KEY, new String(rawDbMasterKeyBytes, StandardCharsets.UTF_8));
        } catch (Exception e) {
            // Any decode failure, such as invalid Base64, becomes a generic internal error without
            // the cause.
            throw new VossException(ErrorCategory.INTERNAL_ERROR);
        }
    }

    private String process(String text) {
        if (text.startsWith(ENCRYPT_PREFIX)) {
            // Swapping the prefix reuses decode, so the text after "ENC:" must be Base64.
            byte[] raw = decode(text.replace(ENCRYPT_PREFIX, BASE64_PREFIX));

            // Requires crypto from initCrypto; when the file has no master key, crypto is null and
            // this call throws.
            byte[] decryptRaw = decrypt(raw);
            String decodeText = new String(decryptRaw, StandardCharsets.UTF_8);

            // cleanup buffer
            Arrays.fill(raw, (byte) 0);
            Arrays.fill(decryptRaw, (byte) 0);

            return decodeText;
        } else if (text.startsWith(BASE64_PREFIX)) {
            return decodeString(text);
        } else {
            return text;
        }
    }

    private byte[] decrypt(byte[] cipherText) {
        return crypto.decrypt(cipherText);
    }

    private static String decodeString(String base64Text) {
        return new String(decode(base64Text), StandardCharsets.UTF_8);
    }

    private static byte[] decode(String base64Text) {
        // Only text that starts with "B64:" is decoded; for example, "B64:aGk=" gives the bytes of
        // "hi", while plain text returns its own UTF-8 bytes.
        if (base64Text.startsWith(BASE64_PREFIX)) {
            return Base64.getDecoder()
                    .decode(base64Text.substring(BASE64_PREFIX.length())
                            .getBytes(StandardCharsets.UTF_8));
        }

        return base64Text.getBytes(StandardCharsets.UTF_8);
    }

    private static String springKV(String k, String v) {
        // Builds "--key=value" with both sides trimmed, so " a " and " b " give "--a=b".
        return DOUBLE_DASH + k.trim() + EQUAL + (v == null ? null : v.trim());
    }
}
