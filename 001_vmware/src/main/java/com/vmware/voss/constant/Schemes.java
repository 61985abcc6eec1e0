package com.vmware.voss.constant;

public class Schemes {
    public static final String HTTPS = "https://";
    public static final String HTTPS_SCHEMA = "https";

    private Schemes() {
    }

    public static final boolean isHttps(String url) {
        return url.length() > HTTPS.length() &&
                url.substring(0, HTTPS.length()).equalsIgnoreCase(HTTPS);
    }
}
