package com.vmware.voss.model.s3;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

/**
 * One Deleted entry of a multi-object delete result. The delete-marker fields are written only
 * when a delete marker was created or removed.
 */
@JsonPropertyOrder({ "key", "versionId", "deleteMarker", "deleteMarkerVersionId" })
public class DeletedObject extends ObjectRef {

    @JacksonXmlProperty(localName = "DeleteMarker")
    private boolean deleteMarker;

    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JacksonXmlProperty(localName = "DeleteMarkerVersionId")
    private String deleteMarkerVersionId;

    public DeletedObject(String key, String versionId, boolean deleteMarker, String deleteMarkerVersionId) {
        super(key, versionId);
        this.deleteMarker = deleteMarker;
        this.deleteMarkerVersionId = deleteMarkerVersionId;
    }

    public boolean isDeleteMarker() {
        return deleteMarker;
    }

    public String getDeleteMarkerVersionId() {
        return deleteMarkerVersionId;
    }
}
