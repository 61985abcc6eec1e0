package com.vmware.voss.model;

/**
 * A temporary URL to an object, valid for a limited time.
 */
public class TempUrl {

    private String url;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
