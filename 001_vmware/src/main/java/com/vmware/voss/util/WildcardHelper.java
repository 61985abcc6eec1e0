/*
 * Decides whether a filter value means "match everything": null, empty, or exactly "*", either as
 * a string or a single-element collection.
 */
package com.vmware.voss.util;

import java.util.Collection;

public class WildcardHelper {
    public static final String WILDCARD = "*";

    private WildcardHelper() {

    }

    public static boolean isWildcard(Collection<String> array) {
        return array == null || array.isEmpty() || (array.size() == 1 && array.contains(WILDCARD));
    }

    public static boolean isWildcard(String value) {
        return value == null || value.isEmpty() || value.equals(WILDCARD);
    }
}
