package com.vmware.voss.model;

/**
 * A URL wrapped in a JSON object, as {"url": "..."}.
 */
public class UrlObject {

    private String url;

    public UrlObject(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }
}
