package com.vmware.voss.service;

import com.vmware.voss.model.CannedAcl;
import com.vmware.voss.model.ContentResource;
import com.vmware.voss.model.DescriptiveEntity;
import com.vmware.voss.model.Page;
import com.vmware.voss.model.SharingStatus;
import com.vmware.voss.model.internal.PlatformStorageClass;
import com.vmware.voss.model.internal.StorageUserCredential;
import com.vmware.voss.model.s3.AccessControlPolicy;
import com.vmware.voss.model.s3.CopyRequest;
import com.vmware.voss.model.s3.Folder;
import com.vmware.voss.model.s3.ListBucketResult;
import com.vmware.voss.model.s3.ListVersionsResult;
import com.vmware.voss.model.s3.MultiObjectDeleteEx;
import com.vmware.voss.model.s3.MultiObjectDeleteResultEx;
import com.vmware.voss.model.s3.ObjectBriefEx;
import com.vmware.voss.model.s3.ObjectEncryptionConfig;
import com.vmware.voss.model.s3.Permission;
import com.vmware.voss.param.ObjectsPageOptions;
import com.vmware.voss.param.PageOptions;
import com.vmware.voss.resource.s3.request.bucket.GetBucketRequest;
import com.vmware.voss.resource.s3.request.bucket.ListVersionsRequest;

import java.util.List;
import java.util.Map;

import org.springframework.http.HttpRange;

/**
 * Object operations within buckets. Overloads that take a StorageUserCredential act under that
 * credential.
 */
public interface StorageObjectService {
    /**
     * List objects of a bucket defined by a listing request:
     * List local only or facing to target bucket if the connection is available.
     * Merge DB records no matter what is selected.
     *
     * @param bucketName Name of the bucket to be listed.
     * @param listingRequest Definition and options when gen the list.
     * @return One page of result of object briefs.
     */
    ListBucketResult listBucketObjects(String bucketName, ListObjectOptions listingRequest);

    /**
     * Get browsable objects of the bucket.
     *
     * @param bucketName Name of the bucket.
     * @param option Options apply to the request.
     * @return List of browsable objects.
     */
    Page<ObjectBriefEx> getBucketObjects(String bucketName, ObjectsPageOptions option);

    /**
     * Get accessible objects of current tenant user for the bucket.
     *
     * @param listRequest The request parameter to initiate the list.
     *
     * @return List of browsable objects.
     */
    ListBucketResult getMyVAppResult(GetBucketRequest listRequest);

    /**
     * Counterpart of getMyVAppResult for shared vApps, built from the same kind of
     * GetBucketRequest.
     */
    ListBucketResult getSharedVAppResult(GetBucketRequest listRequest);

    /**
     * Browse shared vApp objects in catalog.
     *
     * @param option Options apply to the request.
     * @return List of managed objects in the catalog.
     */
    Page<ObjectBriefEx> getSharedVAppObjects(ObjectsPageOptions option);

    /**
     * Browse exported vApp objects in catalog.
     *
     * @param option Options apply to the request.
     * @return List of managed objects in the catalog.
     */
    Page<ObjectBriefEx> getVAppObjects(ObjectsPageOptions option);

    /**
     * Browse exported vApp objects in catalog.
     *
     * @param vAppId the source vApp to be exported
     * @param option Options apply to the request.
     * @return List of managed objects in the catalog.
     */
    Page<ObjectBriefEx> getVAppExportedObjects(String vAppId, PageOptions option);

    /**
     * Returns every folder of the vApp in one unpaged list, unlike the Page-returning listings.
     */
    List<Folder> getAllFoldersForTheVApp(String vAppId);

    /**
     * To save calling time, the following logic could be avoid: getObject - detect versions
     * and re-get object with version ID.
     * When list version are needed, do_list_version additional operation.
     *
     * @param bucketName Name of the bucket that contains the target object.
     * @param objectName Name of the target object.
     * @param includeContent Include content or not.
     * @return The ContentResource if includeContent = true, or the brief object without content inline.
     */
    ObjectBriefEx getObject(String bucketName, String objectName, boolean includeContent);

    /**
     * To save calling time, the following logic could be avoid: getObject - detect versions
     * and re-get object with version ID.
     * When list version are needed, do_list_version additional operation.
     *
     * @param bucketName Name of the bucket that contains the target object.
     * @param objectName Name of the target object.
     * @param versionId The ID of the target version of the object.
     * @param includeContent Include content or not.
     * @return Given version of the ContentResource if includeContent = true, or the brief object without content inline.
     */
    ObjectBriefEx getObject(String bucketName, String objectName, String versionId, ObjectEncryptionConfig encryptionConfig, boolean includeContent);

    /**
     * Overload that identifies the target by an ObjectBriefEx instead of name, version and
     * encryption arguments.
     */
    ObjectBriefEx getObject(String bucketName, ObjectBriefEx object, boolean includeContent);

    /**
     * To save calling time, the following logic could be avoid: getObject - detect versions
     * and re-get object with version ID.
     * When list version are needed, do_list_version additional operation.
     *
     * @param bucketName Name of the bucket that contains the target object.
     * @param objectName Name of the target object.
     * @param versionId The ID of the target version of the object.
     * @param includeContent Include content or not.
     * @return Given version of the ContentResource if includeContent = true, or the brief object without content inline.
     */
    ObjectBriefEx getObject(String bucketName, String objectName, String versionId, ObjectEncryptionConfig encryptionConfig, boolean includeContent, boolean headRequest);

    /**
     * Overload with neither an includeContent nor a headRequest flag.
     */
    ObjectBriefEx getObject(String bucketName, ObjectBriefEx briefEx);

    /**
     * Get object content.
     *
     * @param bucketName Name of the bucket that contains the target object.
     * @param objectName Name of the target object.
     * @return content resource of the object.
     */
    ContentResource getObjectContent(String bucketName, String objectName);

    /**
     * To save calling time, the following logic could be avoid: getObject - detect versions
     * and re-get object with version ID.
     * When list version are needed, do_list_version additional operation.
     *
     * @param bucketName Name of the bucket that contains the target object.
     * @param object The target object.
     * @return The ContentResource if includeContent = true, or the brief object without content inline.
     */
    ObjectBriefEx getObject(String bucketName, ObjectBriefEx object, boolean includeContent, boolean headRequest);

    /**
     * Get object content.
     *
     * @param bucketName Name of the bucket that contains the target object.
     * @param objectName Name of the target object.
     * @param credential Credential of user when request is coming.
     * @return content resource of the object.
     */
    ContentResource getObjectContent(String bucketName, String objectName, StorageUserCredential credential);

    /**
     * Get object/Head object content.
     *
     * @param bucketName Name of the bucket that contains the target object.
     * @param range: Ranges of the object content to be read.
     * @param object
     * @return content of the object.
     */
    ObjectBriefEx getObjectContent(String bucketName, HttpRange range, ObjectBriefEx object);

    /**
     * Add an object into the bucket identified by the objectName
     *
     * @param bucketName Name of the bucket that will hold the target object.
     * @param uploadContent Content of the object.
     * @param overwrite Should overwrite an object with same name or not.
     * @return The output brief information of the added object.
     */
    ObjectBriefEx createObject(String bucketName, ObjectBriefEx uploadContent, boolean overwrite);

    /**
     * Add an object into the bucket identified by the objectName, in a context of stored credential
     *
     * @param bucketName Name of the bucket that will hold the target object.
     * @param uploadContent Content of the object.
     * @param overwrite Should overwrite an object with same name or not.
     * @param credential Credential of the user who triggers the request.
     * @return The output brief information of the added object.
     */
    ObjectBriefEx createObject(String bucketName, ObjectBriefEx uploadContent, boolean overwrite, StorageUserCredential credential);

    /**
     * Source and destination both come from the CopyRequest. Returns a brief of the resulting
     * object.
     */
    ObjectBriefEx copyObject(CopyRequest copyRequest);

    /**
     * Delete object by name.
     *
     * @param bucketName Name of the bucket that contains the target object.
     * @param objectName Name of the target object.
     */
    void deleteObject(String bucketName, String objectName);

    /**
     * Delete object version.
     *
     * @param bucketName Name of the bucket that contains the target object.
     * @param objectName Name of the target object.
     */
    void deleteObject(String bucketName, String objectName, String versionId);

    /**
     * Delete overload that takes the target as an ObjectBriefEx instead of name and version.
     */
    void deleteObject(String bucketName, ObjectBriefEx objectBriefEx);

    /**
     * Delete multiple objects from the bucket with one request.
     *
     * @param bucketName Name of the bucket that contains the target objects.
     * @param folder the folder to be deleted.
     * @param recursive delete the folder content recursively or not.
     * @param deleteRequest the request with object and version information.
     * @return MultiObjectDeleteResult collecting deleted/fail to delete objects.
     */
    MultiObjectDeleteResultEx deleteFolder(String bucketName, String folder, boolean recursive, MultiObjectDeleteEx deleteRequest);

    /**
     * Delete multiple objects from the bucket with one request.
     * Note: the version ids is not enforced.
     *
     * @param bucketName Name of the bucket that contains the target objects.
     * @param deleteRequest the deleteRequest with object and version information.
     * @return MultiObjectDeleteResult collecting deleted/fail to delete objects.
     */
    MultiObjectDeleteResultEx deleteObjects(String bucketName, MultiObjectDeleteEx deleteRequest);

    /**
     * Delete multiple objects from the bucket with one request.
     *
     * @param bucketName Name of the bucket that contains the target objects.
     * @param deleteRequest the deleteRequest with object and version information.
     *  @param confirmed approved by bucket owner or from admin API call
     * @return MultiObjectDeleteResult collecting deleted/fail to delete objects.
     */
    MultiObjectDeleteResultEx deleteAll(String bucketName, String mfa, MultiObjectDeleteEx deleteRequest, boolean confirmed);

    /**
     * Returns the current ACL of the object.
     * Use this method when want to build the ACP.
     */
    AccessControlPolicy getObjectAcl(String bucketName, String objectName, String versionId, boolean overrideCache);

    /**
     * Set ACL with the input policy.
     * Update the ACL of an object:
     * The owner of ACP will not be updated
     */
    void setObjectAcl(String bucketName, String objectName, AccessControlPolicy acp, boolean returnEx, String versionId, boolean fromUI);

    /**
     * Sets the object ACL, or the ACL of the version given by versionId, from a canned ACL instead
     * of an explicit policy.
     */
    void setObjectAcl(String bucketName, String objectName, CannedAcl acl, String versionId, boolean fromUI);

    /**
     * Sets the object or version ACL from grant entries given as string key/value pairs.
     */
    void setObjectAcl(String bucketName, String objectName, Map<String, String> grants, String versionId, boolean fromUI);

    /**
     * Permissions the current caller holds on the object or version. forceRefresh asks for fresh
     * data over cached data.
     */
    List<Permission> getObjectPermissions(String bucketName, String objectName, String versionId, boolean forceRefresh);

    /**
     * Lists the canned ACLs that can be applied to this object.
     */
    List<DescriptiveEntity> getObjectAvailableCannedAcls(String bucketName, String objectName);

    /**
     * Changes the sharing status of one object and returns its brief.
     */
    ObjectBriefEx updateObjectSharingStatus(String bucketName, String objectName, SharingStatus status);

    /**
     * Lists versions of objects in the bucket as described by the request.
     */
    ListVersionsResult listVersions(String bucketName, ListVersionsRequest lvr);

    /**
     * Lists the platform storage classes available to objects in this bucket.
     */
    List<PlatformStorageClass> getStorageClasses(String bucketName);
}
