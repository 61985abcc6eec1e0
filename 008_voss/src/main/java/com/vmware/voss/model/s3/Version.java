/*
 * List entry for one object version that adds storage class, size and ETag to the fields inherited
 * from the version summary. fromS3VersionSummary copies an AWS SDK S3VersionSummary into this
 * form. isDeleteMarker is fixed to false, so an instance always stands for a stored version.
 */
package com.vmware.voss.model.s3;

import com.amazonaws.services.s3.model.S3VersionSummary;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;
import com.vmware.voss.converter.S3EntityConverter;

public class Version extends ListVersionsResult.VersionSummary {

    @JacksonXmlProperty(localName = "StorageClass")
    private String storageClass;

    @JacksonXmlProperty(localName = "Size")
    private long size;

    @JacksonXmlProperty(localName = "ETag")
    private String etag;

    /**
     * The summary must carry an owner, because its id and display name are read directly; a null
     * owner throws NullPointerException. The owner is rebuilt through S3EntityConverter.toOwner.
     */
    public static Version fromS3VersionSummary(S3VersionSummary s3VersionSummary) {
        Version version = new Version();
        version.setKey(s3VersionSummary.getKey());
        version.setVersionId(s3VersionSummary.getVersionId());
        version.setLatest(s3VersionSummary.isLatest());
        version.setLastModified(s3VersionSummary.getLastModified());
        version.setOwner(S3EntityConverter.toOwner(s3VersionSummary.getOwner().getId(), s3VersionSummary.getOwner().getDisplayName()));

        version.setStorageClass(s3VersionSummary.getStorageClass());
        version.setEtag(s3VersionSummary.getETag());
        // Size is a primitive long, so it is always written, as 0 when the summary reports 0.
        version.setSize(s3VersionSummary.getSize());
        return version;
    }

    public String getStorageClass() {
        return storageClass;
    }

    public void setStorageClass(String storageClass) {
        this.storageClass = storageClass;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public String getEtag() {
        return etag;
    }

    public void setEtag(String etag) {
        this.etag = etag;
    }

    @Override
    public boolean isDeleteMarker() {
        return false;
    }

}
