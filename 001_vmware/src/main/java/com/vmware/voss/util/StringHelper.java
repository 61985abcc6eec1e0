package com.vmware.voss.util;

import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

/**
 * String checks and small conversions shared across the services.
 */
public class StringHelper {

    private static final Pattern UUID_PATTERN =
            Pattern.compile("^[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}$");

    private static final String DOUBLE_QUOTE = "\"";

    private StringHelper() {
    }

    /**
     * Null text or prefix gives false.
     */
    public static boolean startWithIgnoreCase(String text, String prefix) {
        return text != null && prefix != null && StringUtils.startsWithIgnoreCase(text, prefix);
    }

    /**
     * Null text or suffix gives false.
     */
    public static boolean endWithIgnoreCase(String text, String suffix) {
        return text != null && suffix != null && StringUtils.endsWithIgnoreCase(text, suffix);
    }

    /**
     * Wraps the text in double quotes, e.g. abc* becomes "abc*". Quotes inside are left as they
     * are.
     */
    public static String getDoubleQuoted(String text) {
        return DOUBLE_QUOTE + text + DOUBLE_QUOTE;
    }

    /**
     * True for the 8-4-4-4-12 hex form, in either case. Null gives false.
     */
    public static boolean isUUID(String text) {
        return text != null && UUID_PATTERN.matcher(text).matches();
    }

    /**
     * Compares dotted versions part by part as numbers, so "1.10.0" is above "1.9.0". Missing
     * parts count as 0 ("1.1" equals "1.1.0"), and only the leading digits of a part are read
     * ("3.6.0.0.130563.d47acad" compares as 3.6.0.0.130563.0).
     *
     * @return negative, zero or positive as v1 is below, equal to or above v2
     */
    public static int compareVersion(String v1, String v2) {
        String[] parts1 = v1.trim().split("\\.");
        String[] parts2 = v2.trim().split("\\.");
        int len = Math.max(parts1.length, parts2.length);
        for (int i = 0; i < len; i++) {
            long n1 = i < parts1.length ? leadingNumber(parts1[i]) : 0;
            long n2 = i < parts2.length ? leadingNumber(parts2[i]) : 0;
            if (n1 != n2) {
                return Long.compare(n1, n2);
            }
        }
        return 0;
    }

    private static long leadingNumber(String part) {
        int end = 0;
        while (end < part.length() && Character.isDigit(part.charAt(end))) {
            end++;
        }
        return end == 0 ? 0 : Long.parseLong(part.substring(0, end));
    }
}
