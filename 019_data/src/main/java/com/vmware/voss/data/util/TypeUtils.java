package com.vmware.voss.data.util;

/**
 * Helpers for generic type handling.
 */
public final class TypeUtils {

    private TypeUtils() {
    }

    /**
     * Casts to whatever type the caller expects without a compiler warning. Nothing is checked
     * here; a wrong type fails later, where the value is used.
     */
    @SuppressWarnings("unchecked")
    public static <T> T uncheckedCast(Object object) {
        return (T) object;
    }
}
