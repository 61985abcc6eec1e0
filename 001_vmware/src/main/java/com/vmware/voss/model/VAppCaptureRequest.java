/*
 * Carries a request to capture a vApp into storage under a chosen name, with optional user
 * metadata kept in sorted key order. getDestinationObjectKey derives the storage key, appending a
 * fresh timestamp when the capture is an export.
 */
package com.vmware.voss.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.voss.util.DateTimeHelper;

import io.swagger.v3.oas.annotations.Hidden;

import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

public class VAppCaptureRequest {

    /**
     * Jackson would otherwise derive "vappId" from getVAppId, so the annotation keeps the JSON key
     * as vAppId.
     */
    @JsonProperty("vAppId")
    private String vAppId;
    private String storageVAppName;
    private TreeMap<String, String> userMeta; // TreeMap keeps keys sorted
    @Hidden
    private boolean toExport = false; // optional, defaults to false

    /**
     * Builds the key from the current time on each call, so two calls during an export can differ.
     * For example, "backup" becomes "backup/" followed by the ISO 8601 timestamp. Without export
     * the key is just the storage name.
     */
    public String getDestinationObjectKey() {
        return isToExport() ?
                getStorageVAppName() + "/" + DateTimeHelper.formatByISO8601(new Date()) :
                getStorageVAppName();
    }

    public String getVAppId() {
        return vAppId;
    }

    public void setVAppId(String vAppId) {
        this.vAppId = vAppId;
    }

    public String getStorageVAppName() {
        return storageVAppName;
    }

    public void setStorageVAppName(String storageVAppName) {
        this.storageVAppName = storageVAppName;
    }

    public Map<String, String> getUserMeta() {
        if (userMeta == null) {
            userMeta = new TreeMap<>();
        }
        return userMeta;
    }

    /**
     * Copies the entries into the internal TreeMap instead of keeping the caller's map, so keys
     * stay sorted. A null argument throws NullPointerException from putAll.
     */
    public void setUserMeta(Map<String, String> userMeta) {
        getUserMeta().clear();
        getUserMeta().putAll(userMeta);
    }

    public boolean isToExport() {
        return toExport;
    }

    public void setToExport(boolean toExport) {
        this.toExport = toExport;
    }
}
