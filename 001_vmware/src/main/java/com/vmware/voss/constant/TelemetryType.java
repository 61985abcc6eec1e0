/*
 * Names the two transfer directions, download and upload, as enum values.
 */
package com.vmware.voss.constant;

public enum TelemetryType {
    DOWNLOAD,
    UPLOAD
}
