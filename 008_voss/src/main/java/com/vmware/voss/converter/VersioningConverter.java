/*
 * Maps S3 SDK version listing entries to DeleteMarker or Version models, and maps either model
 * back to an ObjectBriefEx for callers that work with objects.
 */
package com.vmware.voss.converter;

import com.amazonaws.services.s3.model.S3VersionSummary;
import com.vmware.voss.model.s3.DeleteMarker;
import com.vmware.voss.model.s3.ListVersionsResult;
import com.vmware.voss.model.s3.ObjectBriefEx;
import com.vmware.voss.model.s3.Owner;
import com.vmware.voss.model.s3.Version;

public final class VersioningConverter {
    private VersioningConverter() {

    }

    /**
     * Delete markers take only key, version id, latest flag, date and owner; storage class, etag
     * and size are copied only for real versions.
     */
    public static ListVersionsResult.VersionSummary fromS3Version(S3VersionSummary s3VersionSummary) {
        if (s3VersionSummary.isDeleteMarker()) {
            DeleteMarker deleteMarker = new DeleteMarker();
            deleteMarker.setKey(s3VersionSummary.getKey());
            deleteMarker.setVersionId(s3VersionSummary.getVersionId());
            deleteMarker.setLatest(s3VersionSummary.isLatest());
            deleteMarker.setLastModified(s3VersionSummary.getLastModified());
            deleteMarker.setOwner(fillOwner(s3VersionSummary.getOwner()));
            return deleteMarker;
        } else {
            Version version = new Version();
            version.setKey(s3VersionSummary.getKey());
            version.setVersionId(s3VersionSummary.getVersionId());
            version.setLatest(s3VersionSummary.isLatest());
            version.setLastModified(s3VersionSummary.getLastModified());
            version.setOwner(fillOwner(s3VersionSummary.getOwner()));
            version.setStorageClass(s3VersionSummary.getStorageClass());
            version.setEtag(s3VersionSummary.getETag());
            version.setSize(s3VersionSummary.getSize());
            return version;
        }
    }

    /**
     * A null SDK owner stays null; otherwise it is rebuilt through S3EntityConverter.toOwner.
     */
    private static Owner fillOwner(com.amazonaws.services.s3.model.Owner owner) {
        return owner == null ? null : S3EntityConverter.toOwner(owner.getId(), owner.getDisplayName());
    }

    /**
     * The deleted flag starts true and is cleared only for real versions; the casts rely on a
     * non-delete-marker summary being a Version, and the etag goes through doubleQuotes, unlike
     * fromS3Version which copies it as is.
     */
    public static ObjectBriefEx toObjectBriefEx(ListVersionsResult.VersionSummary versionSummary) {
        ObjectBriefEx objectBriefEx = new ObjectBriefEx();
        objectBriefEx.setKey(versionSummary.getKey());
        objectBriefEx.setVersionId(versionSummary.getVersionId());
        objectBriefEx.setLastModified(versionSummary.getLastModified());
        objectBriefEx.setOwner(versionSummary.getOwner());
        objectBriefEx.setVersionDeleted(true);
        if (!versionSummary.isDeleteMarker()) {
            objectBriefEx.setStorageClass(((Version) versionSummary).getStorageClass());
            objectBriefEx.setEtag(ClientObjectConverter.doubleQuotes(((Version) versionSummary).getEtag()));
            objectBriefEx.setSize(((Version) versionSummary).getSize());
            objectBriefEx.setVersionDeleted(false);
        }
        return objectBriefEx;
    }
}
