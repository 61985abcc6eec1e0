/*
 * Two filter keys with their lowercase text; getFilterKey maps exact, case-sensitive text back to
 * a constant and returns null otherwise.
 */
package com.vmware.voss.param.filter;

public enum FilterKey {

    NAME("name"),
    OWNER("owner");

    public String key;

    FilterKey(String key) {
        this.key = key;
    }

    public static FilterKey getFilterKey(String name) {
        switch (name) {
            case "name":
                return NAME;
            case "owner":
                return OWNER;
            default:
                return null;
        }
    }
}
