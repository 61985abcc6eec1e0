package com.vmware.voss.util;

import java.util.regex.Pattern;

import org.apache.commons.codec.binary.Base64;

/**
 * Checks on Base64 text sent in headers and bodies.
 */
public class Base64StringHelper {

    /**
     * Standard alphabet, padded to a multiple of four characters.
     */
    private static final Pattern BASE64_PATTERN =
            Pattern.compile("^(?:[A-Za-z0-9+/]{4})*(?:[A-Za-z0-9+/]{2}==|[A-Za-z0-9+/]{3}=)?$");

    /**
     * SSE-C keys are 256-bit AES keys.
     */
    private static final int SSE_C_KEY_LENGTH = 32;

    private Base64StringHelper() {
    }

    /**
     * Null gives false; the empty string matches.
     */
    public static boolean isInBase64Pattern(String text) {
        return text != null && BASE64_PATTERN.matcher(text).matches();
    }

    /**
     * True when the text is Base64 and decodes to exactly 32 bytes.
     */
    public static boolean isValidSseCKey(String key) {
        return isInBase64Pattern(key) && Base64.decodeBase64(key).length == SSE_C_KEY_LENGTH;
    }

    /**
     * True when decoding and encoding again does not give the same text back, i.e. the text is
     * not the canonical Base64 of any byte sequence (for example "QR==", whose unused trailing
     * bits are set, decodes like "QQ==").
     */
    public static boolean isModifiedBase64String(String text) {
        return text != null && !Base64.encodeBase64String(Base64.decodeBase64(text)).equals(text);
    }
}
