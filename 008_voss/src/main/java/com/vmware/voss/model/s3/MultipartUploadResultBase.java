package com.vmware.voss.model.s3;

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

/**
 * What a multipart upload listing entry and a part listing share: the upload id, who initiated the
 * upload and who owns the object it will create.
 */
public class MultipartUploadResultBase {

    @JacksonXmlProperty(localName = "UploadId")
    private String uploadId;

    @JacksonXmlProperty(localName = "Initiator")
    private Owner initiator;

    @JacksonXmlProperty(localName = "Owner")
    private Owner owner;

    public String getUploadId() {
        return uploadId;
    }

    public void setUploadId(String uploadId) {
        this.uploadId = uploadId;
    }

    public Owner getInitiator() {
        return initiator;
    }

    public void setInitiator(Owner initiator) {
        this.initiator = initiator;
    }

    public Owner getOwner() {
        return owner;
    }

    public void setOwner(Owner owner) {
        this.owner = owner;
    }
}
