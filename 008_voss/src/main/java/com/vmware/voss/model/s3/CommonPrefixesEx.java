package com.vmware.voss.model.s3;

import com.fasterxml.jackson.annotation.JsonFormat;

import java.util.Date;

/**
 * A common prefix (folder) of the JSON object listing, with the folder's from-OVA flag and last
 * modification time.
 */
public class CommonPrefixesEx extends CommonPrefixes {

    private boolean fromOva;

    // The 'Z' is a literal, so the text is UTC only when the mapper formats in UTC (the default).
    @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
    private Date lastModified;

    public boolean isFromOva() {
        return fromOva;
    }

    public void setFromOva(boolean fromOva) {
        this.fromOva = fromOva;
    }

    public Date getLastModified() {
        return lastModified;
    }

    public void setLastModified(Date lastModified) {
        this.lastModified = lastModified;
    }
}
