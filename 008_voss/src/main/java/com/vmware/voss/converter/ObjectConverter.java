/*
 * Converts between stored object and folder records (ObjectInfo, MultiUploadInfo, FolderInfo), the
 * API models (ObjectBriefEx, Folder) and S3 SDK listing summaries. toPO builds a record from an
 * API object and fills defaults for storage class, sharing status and creation date, then hands
 * off to toMetadata for encryption, custom metadata and version fields. Both fromPO overloads for
 * records delegate to fromCommonPO and then add their own fields, so their setters must run after
 * it. Only those record-to-model paths use the injected ownerService and so are instance methods;
 * the other conversions are static and need no Spring state.
 */
package com.vmware.voss.converter;

import com.amazonaws.services.s3.model.S3ObjectSummary;
import com.amazonaws.services.s3.model.StorageClass;
import com.vmware.voss.OseMetaFactory;
import com.vmware.voss.constant.ReservedPrefix;
import com.vmware.voss.data.model.CommonObjectInfo;
import com.vmware.voss.data.model.FolderInfo;
import com.vmware.voss.data.model.MultiUploadInfo;
import com.vmware.voss.data.model.ObjectInfo;
import com.vmware.voss.model.SharingStatus;
import com.vmware.voss.model.s3.Folder;
import com.vmware.voss.model.s3.ObjectBriefEx;
import com.vmware.voss.model.s3.Owner;
import com.vmware.voss.service.OwnerService;
import com.vmware.voss.util.StorageClientHelper;

import java.util.Date;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ObjectConverter {

    @Autowired
    OwnerService ownerService;

    /**
     * The object's owner must be non-null, since both its display name and id are read with no
     * check; a null storage class is stored as the SDK's Standard class name.
     */
    public static ObjectInfo toPO(String bucketPath, ObjectBriefEx object, String platformTenantId) {
        ObjectInfo objectInfo = new ObjectInfo();
        objectInfo.setKey(object.getKey());
        objectInfo.setPath(StorageClientHelper.getObjectPath(bucketPath, object.getKey()));
        objectInfo.setBucketPath(bucketPath);
        objectInfo.setSize(object.getSize());
        objectInfo.setContentType(object.getContentType());
        objectInfo.setEtag(object.getEtag());
        objectInfo.setStorageClass(
                object.getStorageClass() == null ? StorageClass.Standard.toString() : object.getStorageClass());
        objectInfo.setOwner(object.getOwner().getDisplayName());
        objectInfo.setOwnerId(object.getOwner().getId());
        objectInfo.setStorageUserId(object.getStorageUserId());
        objectInfo.setStorageTenantId(platformTenantId);
        objectInfo.setSharingStatus(object.getSharingStatus());
        objectInfo.setLatestVersionId(object.getVersionId());
        objectInfo.setVersionDeleted(object.getVersionDeleted());
    
        // For reserved prefix objects, if sharing status is missing, set the status to private
        if (objectInfo.getSharingStatus() == null && ReservedPrefix.isReservedVApp(getBucketName(bucketPath))) {
            objectInfo.setSharingStatus(SharingStatus.PRIVATE);
        }
    
        objectInfo.setSynced(object.getSynced());
        // Creation date falls back to last-modified, then to the current time, so the record
        // always gets one; for example, with both null it is stamped now.
        if (object.getCreationDate() != null) {
            objectInfo.setCreationDate(object.getCreationDate());
        } else {
            objectInfo.setCreationDate(object.getLastModified() != null ? object.getLastModified() : new Date());
        }
        // Last-modified is left unset on the record when the source has none, unlike creation
        // date.
        if (object.getLastModified() != null) {
            objectInfo.setLastModified(object.getLastModified());
        }

        // toMetadata sets latest version id and deleted flag again from the same object, so the
        // values match those set above.
        return toMetadata(objectInfo, object);
    }

    /**
     * Copies encryption fields through OseMetaFactory, then custom metadata and version fields,
     * onto the given record and returns that same instance.
     */
    public static ObjectInfo toMetadata(ObjectInfo objectInfo, ObjectBriefEx object) {
        OseMetaFactory.INSTANCE.toObjectPOEncryption(objectInfo, object);
        objectInfo.setMetadata(object.getCustomMetadata());
        objectInfo.setLatestVersionId(object.getVersionId());
        objectInfo.setVersionDeleted(object.getVersionDeleted());
        return objectInfo;
    }

    /**
     * Null in gives null out; the multi-upload flag is set after fromCommonPO because that method
     * always sets it to false.
     */
    public ObjectBriefEx fromPO(MultiUploadInfo objectInfo, String tenantId) {
        if (objectInfo == null) {
            return null;
        }
        ObjectBriefEx objectBriefEx = fromCommonPO(objectInfo, tenantId);
        objectBriefEx.setMultiUpload(true);
        objectBriefEx.setPath(objectInfo.getPath());
        return objectBriefEx;
    }

    /**
     * Shared mapping for both record kinds; null in gives null out, and a missing sharing status
     * is reported as PRIVATE.
     */
    public ObjectBriefEx fromCommonPO(CommonObjectInfo objectInfo, String tenantId) {
        if (objectInfo == null) {
            return null;
        }
    
        String contentType = objectInfo.getContentType();
        ObjectBriefEx object = new ObjectBriefEx();
        object.setKey(objectInfo.getKey());
        object.setBucketPath(objectInfo.getBucketPath());
        object.setSize(objectInfo.getSize());
    
        // Object's content type could be empty; set the content type as binary if empty content type is
        // discovered.
        object.setContentType(StringUtils.isNotBlank(contentType) ? contentType : "application/octet-stream");
    
        // The owner model is resolved by ownerService from the stored owner id, display name and
        // storage tenant.
        object.setOwner(ownerService.formOwnerFromPO(objectInfo.getOwnerId(), objectInfo.getOwner(),
                objectInfo.getStorageTenantId()));
    
        // getStorageUserId defaults to the same as getOwner() when missing
        object.setStorageUserId(
                (objectInfo.getStorageUserId() == null) ? objectInfo.getOwner() : objectInfo.getStorageUserId());
        
        object.setTenant(tenantId);
        object.setEtag(ClientObjectConverter.doubleQuotes(objectInfo.getEtag()));
        object.setStorageClass(objectInfo.getStorageClass());
        object.setSharingStatus(
                objectInfo.getSharingStatus() == null ? SharingStatus.PRIVATE : objectInfo.getSharingStatus());
        object.setSynced(objectInfo.getSynced());
        object.setMultiUpload(false);
    
        if (objectInfo.getCreationDate() != null) {
            object.setCreationDate(objectInfo.getCreationDate());
        }
        if (objectInfo.getLastModified() != null) {
            object.setLastModified(objectInfo.getLastModified());
        }
    
        // Only ObjectInfo carries a latest version id; a MultiUploadInfo passes null to the
        // encryption metadata lookup.
        String versionId = (objectInfo instanceof ObjectInfo) ? ((ObjectInfo) objectInfo).getLatestVersionId() : null;
        // The map OseMetaFactory returns becomes the object's custom metadata, replacing anything
        // set before.
        Map<String, String> metadata = OseMetaFactory.INSTANCE.fromObjectPOEncryption(objectInfo, object, versionId);
        object.setCustomMetadata(metadata);
        return object;
    }

    /**
     * Adds path, version id and deleted flag on top of the common fields; the version id is never
     * null here because of getVersionIdStr.
     */
    public ObjectBriefEx fromPO(ObjectInfo objectInfo, String tenantId) {
        if (objectInfo == null) {
            return null;
        }
    
        ObjectBriefEx objectBriefEx = fromCommonPO(objectInfo, tenantId);
        objectBriefEx.setPath(objectInfo.getPath());
        objectBriefEx.setVersionId(getVersionIdStr(objectInfo));
        objectBriefEx.setVersionDeleted(objectInfo.getVersionDeleted());
        return objectBriefEx;
    }
    
    /**
     * A record with no latest version id yields the literal string "null", for example for an
     * object stored before versioning.
     */
    public static String getVersionIdStr(ObjectInfo objectInfo) {
        return objectInfo.getLatestVersionId() == null ? NULL_VERSION_ID : objectInfo.getLatestVersionId();
    }

    private static final String NULL_VERSION_ID = "null";

    /**
     * Null in gives null out; copies the stored folder fields one to one.
     */
    public static Folder fromPO(FolderInfo folderInfo) {
        if (folderInfo == null) {
            return null;
        }
        Folder folder = new Folder();
        folder.setPath(folderInfo.getPath());
        folder.setName(folderInfo.getName());
        folder.setParent(folderInfo.getParent());
        folder.setVirtual(folderInfo.getVirtual());
        folder.setLastModified(folderInfo.getLastModified());
        folder.setCount(folderInfo.getCount());
        return folder;
    }

    /**
     * Parent is derived from the folder path by StorageClientHelper, and last-modified is stamped
     * with the current time on each call.
     */
    public static FolderInfo toFolderInfo(String folderPath, int count, String name, boolean virtual) {
        FolderInfo folderInfo = new FolderInfo();
        folderInfo.setPath(folderPath);
        folderInfo.setCount(count);
        folderInfo.setName(name);
        folderInfo.setParent(StorageClientHelper.getParentPath(folderPath));
        folderInfo.setVirtual(virtual);
        folderInfo.setLastModified(new Date());
        return folderInfo;
    }

    /**
     * Only key, etag, date, size, storage class and owner are copied; content type, sharing status
     * and path stay unset, and owner stays unset when the summary has none.
     */
    public static ObjectBriefEx fromObjectSummary(S3ObjectSummary summary) {
        ObjectBriefEx objectBrief = new ObjectBriefEx();
        objectBrief.setKey(summary.getKey());
        objectBrief.setEtag(ClientObjectConverter.doubleQuotes(summary.getETag()));
        objectBrief.setLastModified(summary.getLastModified());
        objectBrief.setSize(summary.getSize());
        objectBrief.setStorageClass(summary.getStorageClass());
        if (summary.getOwner() != null) {
            Owner owner = new Owner(summary.getOwner().getId(), summary.getOwner().getDisplayName());
            objectBrief.setOwner(owner);
        }

        return objectBrief;
    }
    
    private ObjectConverter() {
    }

    /**
     * Returns the text after the first '/', e.g. "tenant/bucket" gives "bucket"; with no '/'
     * indexOf is -1, so the whole path is returned.
     */
    private static String getBucketName(String bucketPath) {
        return bucketPath.substring(bucketPath.indexOf('/') + 1);
    }
}
