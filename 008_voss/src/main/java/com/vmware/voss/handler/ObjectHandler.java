package com.vmware.voss.handler;

import com.vmware.voss.data.model.TenantInfo;
import com.vmware.voss.model.CannedAcl;
import com.vmware.voss.model.Page;
import com.vmware.voss.model.SharingStatus;
import com.vmware.voss.model.Task;
import com.vmware.voss.model.TenantUser;
import com.vmware.voss.model.internal.StorageUserCredential;
import com.vmware.voss.model.s3.AccessControlPolicy;
import com.vmware.voss.model.s3.BucketEx;
import com.vmware.voss.model.s3.CopyRequest;
import com.vmware.voss.model.s3.Folder;
import com.vmware.voss.model.s3.ListBucketResult;
import com.vmware.voss.model.s3.ListVersionsResult;
import com.vmware.voss.model.s3.MultiObjectDeleteEx;
import com.vmware.voss.model.s3.MultiObjectDeleteResultEx;
import com.vmware.voss.model.s3.ObjectBriefEx;
import com.vmware.voss.model.s3.ObjectEncryptionConfig;
import com.vmware.voss.model.s3.Owner;
import com.vmware.voss.param.ObjectsPageOptions;
import com.vmware.voss.param.PageOptions;
import com.vmware.voss.service.DeleteAllOptions;
import com.vmware.voss.service.ListObjectOptions;
import com.vmware.voss.service.ListVersionOptions;
import com.vmware.voss.service.TaskService;

import java.util.List;
import java.util.Map;

import org.springframework.http.HttpRange;

/**
 * APIs to manage resources under buckets, e.g. files and folders
 *
 */
public interface ObjectHandler {

    /**
     * Return details of an object including versions, grants as Acl , tags connected
     * Access to ide by bucket key
     * or user keyId from AuthHeader.keyId
     *
     * @param bucketName bucket name
     * @param objectKey  key name
     * @param versionId  version ID for version enabled bucket
     * @return the Object
     */
    ObjectBriefEx getObject(String bucketName, String objectKey, String versionId);

    /**
     * Get a single {@link Owner} object by bucket name and object key
     *
     * @param bucketName bucket name
     * @param objectKey  object key
     * @return {@link Owner}, null if the object doesn't exist
     */
    Owner getObjectOwner(String bucketName, String objectKey);

    /**
     * Get the platform representation of object and compose it with user domain object data (VossObject)
     *
     * @param bucketName         Bucket where object is
     * @param objectKey          Name of the object
     * @param encryptionConfig
     * @param credentials        Platform Credentials
     * @param isUserInitiatedOperation
     * @return {@link ObjectBriefEx} having all metadata, null if object doesn't exist
     */
    ObjectBriefEx getObject(String bucketName,
                            String objectKey,
                            ObjectEncryptionConfig encryptionConfig,
                            StorageUserCredential credentials,
                            boolean isUserInitiatedOperation);

    /**
     * @param bucketDb       if bucket DB needs to be updated based on object listed
     * @param listObjectOptions listObject options used to list objects
     * @param userCredential user credentials
     * @param user object user
     * @return {@link ListBucketResult} With all objects listed with key,Value
     */
    ListBucketResult listBucketObjectsFromRemote(BucketEx bucketDb, ListObjectOptions listObjectOptions,
                                                 StorageUserCredential userCredential, TenantUser user);

    /**
     * Get a particular version object form the platform
     *
     * @param bucketName  Bucket name
     * @param objectKey   Object key for the object whose version needs to be retrieved
     * @param versionId   The id of the version to retrieve
     * @param credentials Platform Credentials
     * @return VersionSummary object
     *
     */
    ListVersionsResult.VersionSummary getObjectVersion(String bucketName, String objectKey, String versionId, StorageUserCredential credentials);

    /**
     * Get a particular latest version object from the platform
     *
     * @param bucketName  Bucket name
     * @param objectKey   Object key for the object whose version needs to be retrieved
     * @param credential platform credential
     * @return VersionSummary object
     *
     */
    ListVersionsResult.VersionSummary getObjectLatestVersion(String bucketName, String objectKey, StorageUserCredential credential);

    /**
     *
     * List all the versions of an object
     *
     * @param bucketName      Bucket name
     * @param objectKey       Object key
     * @param includeDeleted  Flag to control if to include details for deleted versions
     * @param credential platform credential
     * @return ListVersionsResult containing all versions
     */
    ListVersionsResult listAllVersions(String bucketName, String objectKey, boolean includeDeleted, StorageUserCredential credential);

    /**
     *
     * @param bucketName
     * @param listVersionOptions
     * @param credential user platform credential
     * @param userId internal user id
     * @return version of  object which is in bucket
     */
    ListVersionsResult listVersions(String bucketName, ListVersionOptions listVersionOptions, StorageUserCredential credential, String userId);

    /**
     * @see com.vmware.voss.api.ObjectApi
     */
    ObjectBriefEx getObjectFromPlatform(String bucketName,
                                        String objectKey,
                                        String versionId,
                                        ObjectEncryptionConfig encryptionConfig,
                                        StorageUserCredential credentials,
                                        boolean isUserInitiatedOperation);

    /**
     * Get the platform representation of object on bucket specified and compose it with user domain object data (VossObject)
     *
     * @param bucketName  Bucket where object is
     * @param credentials Platform Credentials
     * @param object
     * @return {@link ObjectBriefEx} having all metadata, null if object doesn't exist
     */
    ObjectBriefEx getObjectFromPlatform(String bucketName, StorageUserCredential credentials, ObjectBriefEx object);

    /**
     * Return details of an object including data , versions, grants as Acl , tags connected
     * Access to ide by bucket key
     * or user keyId from AuthHeader.keyId
     *
     * @param bucketName  bucket name
     * @param range
     * @param credentials platform credentials
     */
    ObjectBriefEx getObjectContent(String bucketName, HttpRange range, StorageUserCredential credentials, ObjectBriefEx object);


    /**
     * Performs the logic for creating a single object, including locking to bucket where object is allowed to be placed if successful
     *
     * @param object      Object to be created. The maximum size is 5GB. For large sizes, please use multi-part upload
     * @param credentials Platform credentials
     * @param overwrite
     * @return Object Created, BadRequestException - Object is larger than 5GB, Conflict - The object already exists
     * @throws VossException In case of failure to create object
     */
    ObjectBriefEx createObject(String s3BucketName, ObjectBriefEx object, boolean overwrite, StorageUserCredential credentials);




    /**
     * Perform copying of objects either within individual or among two buckets, do not check credentials for copy at this moment
     * There is permission check at the creation step that destination bucket credentials are OK
     * If source object credentials are not ok , no permission check will be put to clone them and give
     * to destination object
     * or
     * If any of the copied resources missing from remote copy operation terminates
     *
     * @param copyRequest Copy details and all extra options
     * @param credential1
     * @return the copied object
     */
    ObjectBriefEx copyObject(CopyRequest copyRequest, StorageUserCredential credential1);

    /**
     * Single object deletion will be treated with single entry bucket locking AWS s3 does not return an error
     * when object not found, will be ok when both Ok and AccessDenied when not existing, no need to overwork for entry check
     *
     * @param bucketName  bucket name
     * @param credentials platform credentials
     */
    void deleteObject(String bucketName, StorageUserCredential credentials, StorageUserCredential userStorageCredential, ObjectBriefEx object);

    /*
     * Delete multiple objects in a single request.
     *
     * @param bucketName  bucket name
     * @param deleteRequest  delete multipleObject
     * @param credentials data store credentials
     * @param ownerCredential owner credential
     * @return list of objects deleted. BadRequestException: Too many objects in request (max heer is lower than the amount specified by AWS)
     * @throws VossException In case of failure to delete any of the specified objects. ex No such object , bucket is incorrect ,
     * @see com.vmware.voss.api.ObjectApi
     */
    MultiObjectDeleteResultEx deleteObjects(String s3BucketName, MultiObjectDeleteEx deleteRequest, StorageUserCredential credentials, StorageUserCredential ownerCredential);


    /**
     * Unlike deleteObjects, this takes a TaskService, and the scope of the deletion comes from
     * DeleteAllOptions rather than a list of keys. The result has the same type as a multi-object
     * delete.
     */
    MultiObjectDeleteResultEx deleteAll(DeleteAllOptions options, StorageUserCredential credential, TaskService taskService);

    /**
     * List of all objects in bucket and having prefix if present
     *
     * @param prefix      Prefix to filter the listed objects
     * @param pageOptions
     * @param delimiter
     * @param credentials Platform Credentials
     * @param includeVersions
     * @return list of all objects in bucket and having prefix (if any)
     * @throws VossException In case of failure to list bucket objects
     */
    Page<ObjectBriefEx> listBucketObjects(String bucketName, String prefix, ObjectsPageOptions pageOptions, String delimiter,
                                          boolean includeVersions, StorageUserCredential credentials);

    /**
     * No credential is passed, so nothing in this signature scopes the listing to a user. The
     * bucket argument is named bucketNameUrlSafe, not bucketName as elsewhere.
     */
    Page<Folder> listBucketFolders(String bucketNameUrlSafe, ObjectsPageOptions pageOptions);

    /**
     * The paging argument is an ObjectsPageOptions named projection. withInternal selects whether
     * internal objects are listed, and both the credential and the internal userId are required.
     */
    Page<ObjectBriefEx> listVAppObjects(ObjectsPageOptions projection, boolean withInternal,
                                        StorageUserCredential credential, String userId);

    /**
     * List folders with sub-folders for each resource tracked for the prefix
     * @param pageOptions
     * @param withInternal
     * @param credential
     * @param userId
     * @return
     * @throws VossException
     */
    Page<Folder> listVAppFolders(PageOptions pageOptions, boolean withInternal,
                                 StorageUserCredential credential, String userId);

    /**
     * Unlike listVAppFolders, there is no withInternal flag here, so callers cannot choose whether
     * internal entries are included.
     */
    Page<Folder> listAllFoldersForTheVApp(PageOptions pageOptions, StorageUserCredential credential, String userId);

    /**
     * Get ACL configuration for an Object
     *
     * @param bucketName bucket name
     * @param objectKey  object key
     * @param credentialDb
     * @param versionId  Version ID for a single version of the object
     * @param isUserInitiatedOperation
     * @return requested ACL
     */
    AccessControlPolicy getObjectAcl(String bucketName, String objectKey, StorageUserCredential credentialDb,
                                     String versionId, boolean isUserInitiatedOperation);

    /**
     * Execute the object ACL change at the remote endpoint, than update the information in database scheme
     *
     * @param bucketName Bucket name
     * @param objectKey  object key
     * @param acl
     * @param credential
     * @param versionId  Version ID for a single version of the object
     * @param isUserInitiatedOperation
     */
    void setObjectAcl(String bucketName, String objectKey, AccessControlPolicy acl,
                      StorageUserCredential credential, String versionId, boolean isUserInitiatedOperation);

    /**
     * Execute the object ACL change at the remote endpoint, than update the information in database scheme
     *
     * @param bucketName Bucket name
     * @param objectKey  object key
     * @param cannedAcl  AcL to be set for object
     * @param credential user credential
     * @param versionId  versionId Version ID for a single version of the object
     * @param isUserInitiatedOperation
     */
    void setObjectAcl(String bucketName, String objectKey, CannedAcl cannedAcl,
                      StorageUserCredential credential, String versionId, boolean isUserInitiatedOperation);

    /**
     * Sync buckets and objects that belong to tenants (identified by a list of tenantIds)
     * under the org (identified by orgId)
     * @param tenants
     * @param orgId
     * @param task
     */
    void syncBucketsByTenantIds(List<TenantInfo> tenants, String orgId, Task task);

    /**
     * Sync objects for the given bucket and user, by providing the bucket name and a list of credentials
     * Object key is used as a prefix to only sync objects with the particular key prefix.
     * @param bucketName
     * @param objectKey
     * @param tenantId
     * @param userId
     * @param versionId
     * @param credentials
     */
    void syncBucketsForUser(String tenantId, String userId, String bucketName, String objectKey, List<StorageUserCredential> credentials, String versionId);

    /**
     * Sync cache for new objects with supplied keys
     * @param keys
     * @return
     */
    boolean syncCache(List<String> keys);

    /**
     * Takes no credential. versionId identifies a single version of the object, and the method
     * returns the object as it stands after the change.
     */
    ObjectBriefEx updateSharingStatus(String bucketName, String objectKey, String versionId, SharingStatus sharingStatus);

    /**
     * Buckets are grouped by credential as map keys, so credentials that are equal under
     * StorageUserCredential's equals and hashCode share one entry. aliases maps String to String
     * and is passed alongside, with orgId naming the org.
     */
    void syncBucketsByCredential(Map<StorageUserCredential, List<BucketEx>> credentials,
                                 Map<String, String> aliases, String orgId);
}
