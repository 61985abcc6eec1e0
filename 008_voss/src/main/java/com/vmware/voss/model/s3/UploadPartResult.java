/*
 * Result of uploading one part: its ETag and a requester-charged flag, plus the encryption fields
 * inherited from SSEResultBase.
 */
package com.vmware.voss.model.s3;

import com.fasterxml.jackson.annotation.JsonIgnore;

public class UploadPartResult extends SSEResultBase {

    private String eTag;

    private boolean isRequesterCharged = false;

    public String getETag() {
        return eTag;
    }

    public void setETag(String eTag) {
        this.eTag = eTag;
    }

    /**
     * JsonIgnore keeps this flag out of serialized output; it stays false unless a setter changes
     * it.
     */
    @JsonIgnore
    public boolean isRequesterCharged() {
        return isRequesterCharged;
    }

    public void setRequesterCharged(boolean requesterCharged) {
        isRequesterCharged = requesterCharged;
    }

}
