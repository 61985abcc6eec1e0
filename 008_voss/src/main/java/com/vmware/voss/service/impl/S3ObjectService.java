/*
 * Carries out object-level storage work: listing bucket contents and vApp exports as pages of
 * folders and objects, reading object metadata and content, creating, copying and deleting
 * objects, and managing object ACLs. Most public methods first resolve a StorageUserCredential for
 * the bucket, object or version. They then settle the encryption config, either by loading a
 * default or by checking the supplied one against the stored object, and pass the work to
 * objectHandler, s3ServiceProxy or the ACL service. For listings, ListObjectOptions become
 * ObjectsPageOptions whose RSQL filter, order and key-based paging are built by getPageOptions and
 * fillPageOptions. When a delimiter is given, a folder page is fetched first and objects fill the
 * slots it leaves. The class holds no mutable state beyond its injected collaborators and the
 * per-request platform context read from ContextHolder.
 */
package com.vmware.voss.service.impl;

import com.vmware.voss.PlatformType;
import com.vmware.voss.config.ContextHolder;
import com.vmware.voss.constant.ReservedPrefix;
import com.vmware.voss.data.model.FolderInfo;
import com.vmware.voss.data.util.DataServiceUtils;
import com.vmware.voss.data.util.FilterUtils;
import com.vmware.voss.error.BadRequestException;
import com.vmware.voss.error.ErrorCategory;
import com.vmware.voss.error.ForbiddenException;
import com.vmware.voss.error.InvalidArgumentException;
import com.vmware.voss.error.NoSuchResourceException;
import com.vmware.voss.error.NotFoundException;
import com.vmware.voss.helper.FolderSpecHelper;
import com.vmware.voss.helper.ListBucketResultExBuilder;
import com.vmware.voss.helper.VAppHelper;
import com.vmware.voss.i18n.MessageBundle;
import com.vmware.voss.model.CannedAcl;
import com.vmware.voss.model.ContentResource;
import com.vmware.voss.model.DescriptiveEntity;
import com.vmware.voss.model.EncryptionConfig;
import com.vmware.voss.model.Page;
import com.vmware.voss.model.SharingStatus;
import com.vmware.voss.model.Tenant;
import com.vmware.voss.model.TenantUser;
import com.vmware.voss.model.internal.PlatformStorageClass;
import com.vmware.voss.model.internal.StorageUserCredential;
import com.vmware.voss.model.internal.UserMapping;
import com.vmware.voss.model.s3.AccessControlPolicy;
import com.vmware.voss.model.s3.BucketEx;
import com.vmware.voss.model.s3.BucketFeatures;
import com.vmware.voss.model.s3.CommonPrefixes;
import com.vmware.voss.model.s3.CommonPrefixesEx;
import com.vmware.voss.model.s3.CopyRequest;
import com.vmware.voss.model.s3.Folder;
import com.vmware.voss.model.s3.Grant;
import com.vmware.voss.model.s3.Grantee;
import com.vmware.voss.model.s3.ListBucketResult;
import com.vmware.voss.model.s3.ListVersionsResult;
import com.vmware.voss.model.s3.MultiObjectDeleteEx;
import com.vmware.voss.model.s3.MultiObjectDeleteResultEx;
import com.vmware.voss.model.s3.ObjectBriefEx;
import com.vmware.voss.model.s3.ObjectEncryptionConfig;
import com.vmware.voss.model.s3.Owner;
import com.vmware.voss.model.s3.Permission;
import com.vmware.voss.model.s3.VersioningConfiguration;
import com.vmware.voss.param.CommonRequestValidator;
import com.vmware.voss.param.ObjectsPageOptions;
import com.vmware.voss.param.PageOptions;
import com.vmware.voss.resource.s3.request.bucket.GetBucketRequest;
import com.vmware.voss.resource.s3.request.bucket.ListVersionsRequest;
import com.vmware.voss.service.DeleteAllOptions;
import com.vmware.voss.service.ListObjectOptions;
import com.vmware.voss.service.S3BucketAndObjectServiceBase;
import com.vmware.voss.service.StorageObjectService;
import com.vmware.voss.service.TaskService;
import com.vmware.voss.util.Base64StringHelper;
import com.vmware.voss.util.StorageClientHelper;
import com.vmware.voss.util.StringHelper;

import cz.jirutka.rsql.parser.ast.RSQLOperators;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpRange;

/**
 * objectHandler, bucketHandler, commonHandler, appEnv and the credential helpers used below are
 * inherited from S3BucketAndObjectServiceBase.
 */
public class S3ObjectService extends S3BucketAndObjectServiceBase implements StorageObjectService {

    private static final Logger logger = LoggerFactory.getLogger(S3ObjectService.class);

    /**
     * Used directly for the bucket versioning status and for listing every version under a folder
     * with the bucket owner's credential.
     */
    @Autowired
    S3ServiceProxy s3ServiceProxy;
    /**
     * Handed to objectHandler.deleteAll so that large deletions can be run as tasks when
     * deleteAsync is set.
     */
    @Autowired
    TaskService taskService;

    @Override
    public ListBucketResult listBucketObjects(String bucketName, ListObjectOptions listOptions) {
        StorageUserCredential credential = getRequestCredential(bucketName);
        BucketEx bucket = bucketHandler.getBucket(bucketName, credential);
        // Remote-site and standard-result requests skip the local page builder and list straight
        // from the platform. On ECS this happens only when the bucket's tenant equals the
        // credential's platform tenant; any other tenant gets an empty ListBucketResult.
        if (listOptions.isRemoteSite() || listOptions.isStandardResult()) {
            if (PlatformType.ECS != ContextHolder.getPlatformType()) {
                return objectHandler.listBucketObjectsFromRemote(bucket, listOptions,
                        credential, getCurrentUser());
            } else {
                if (StringUtils.equals(bucket.getTenant(), credential.getPlatformTenantId())) {
                    return objectHandler.listBucketObjectsFromRemote(bucket, listOptions,
                            credential, getCurrentUser());
                } else {
                    return new ListBucketResult();
                }
            }
        }

        // Local path: object options are capped by the configured object list limit, and the
        // bucket's stored object count is handed to the options before the first listing.
        ObjectsPageOptions objectOptions = getPageOptions(
                Long.valueOf(appEnv.getObjectListLimit()), false, listOptions);
        objectOptions.setObjectCountFromBucketInfo(bucket.getObjectCount());
        Page<ObjectBriefEx> objectPage = objectHandler
            .listBucketObjects(bucketName, getCurrentTenantId(), objectOptions,
                listOptions.getPrefix(), true, credential);
        // The first listing's total replaces the bucket's object count, so the result header
        // reflects what was actually counted.
        bucket.setObjectCount(objectPage.getTotal());
        // Without a delimiter there is no folder grouping, so this first object page is the whole
        // answer.
        if (listOptions.getDelimiter() == null) {
            return new ListBucketResultExBuilder(bucket, listOptions, appEnv)
                .objects(objectPage).currentUser(getCurrentUser()).build();
        }
        // With a delimiter, folders come first in one combined sequence and objects follow, so the
        // object page is re-sized and re-offset from the folder page.
        ObjectsPageOptions folderOptions = getPageOptions(Long.valueOf(appEnv.getObjectListLimit()), true, listOptions);
        Page<Folder> folderPage = objectHandler.listBucketFolders(getCurrentTenantId(), folderOptions);
        long limit = folderOptions.getLimit();
        // Objects fill only the slots folders left. Example: a folder limit of 100 with 30 folders
        // returned gives min(70, objectListLimit) objects.
        objectOptions.setLimit(Math.min(limit - folderPage.getItems().size(), appEnv.getObjectListLimit()));
        // The request offset counts folders first. Example: offset 50 with 20 folders in total
        // starts objects at 30; offset 10 with 20 folders gives -10, which is clamped to 0 because
        // the page still begins inside the folders.
        long diff = listOptions.getOffset() - folderPage.getTotal();
        objectOptions.setOffset(diff <= 0 ? 0 : diff);
        // Relists with the adjusted options and the false flag, replacing the page from the first
        // listing.
        objectPage = objectHandler.listBucketObjects(bucketName, getCurrentTenantId(), objectOptions,
                listOptions.getPrefix(), false, credential);
        return new ListBucketResultExBuilder(bucket, listOptions, appEnv)
            .folders(folderPage).objects(objectPage).currentUser(getCurrentUser()).build();
    }

    @Override
    public ListBucketResult getMyVAppResult(GetBucketRequest options) {
        return getVAppResult(false, options);
    }

    @Override
    public ListBucketResult getSharedVAppResult(GetBucketRequest options) {
        return getVAppResult(true, options);
    }

    @Override
    public List<Folder> getAllFoldersForTheVApp(String prefix) {
        // Fetches every folder in a single page, offset 0 with a limit of Integer.MAX_VALUE, and
        // returns only the items.
        return objectHandler.listAllFoldersForTheVApp(new PageOptions(0L, (long) Integer.MAX_VALUE), getCredential(), prefix).getItems();
    }

    /**
     * Builds a combined folder and object page for vApp listings using the same offset and limit
     * split as listBucketObjects, then collapses repeated folder prefixes.
     */
    private ListBucketResult getVAppResult(boolean shared, GetBucketRequest options) {
        // getPageOptions calls equals on the delimiter when it builds folder options, so a blank
        // delimiter is replaced with "/" to keep it non-null and select the folder-filter branch.
        if (StringUtils.isBlank(options.getDelimiter())) {
            options.setDelimiter("/");
        }
        // Shared listings show no folders; an empty page with zero totals makes the arithmetic
        // below put every slot and the full offset on objects.
        Page<Folder> emptyFolderPage = new Page<>(new ArrayList<>(), 0L, 0L, 0L);
        // Folders are scoped by the reserved vApp prefix instead of a bucket name and paged by the
        // general page limit.
        PageOptions folderOptions = getPageOptions(appEnv.getPageLimit(), true, options,
                ReservedPrefix.VCD_VAPP.prefix);
        Page<Folder> folderPage = shared ? emptyFolderPage: objectHandler.listVAppFolders(folderOptions, false,
                getCredential(), options.getPrefix());
        long limit = folderOptions.getLimit();
        // The object limit is min(folder limit minus folders returned, object list limit).
        // Example: a page limit of 50 with all 50 slots used by folders leaves 0 for objects.
        ObjectsPageOptions objectOptions = getPageOptions(
                Long.valueOf(Math.min(limit - folderPage.getItems().size(), appEnv.getObjectListLimit())), false, options);
        // Same clamping as in listBucketObjects: objects start at offset minus total folders,
        // never below 0.
        long diff = options.getOffset() - folderPage.getTotal();
        objectOptions.setOffset(diff <= 0 ? 0 : diff);
        Page<ObjectBriefEx> objectPage = objectHandler.listVAppObjects(objectOptions, shared, getCredential(), options.getPrefix());
        // The result is built around a blank BucketEx, so it carries no bucket details of its own.
        ListBucketResult result = new ListBucketResultExBuilder(new BucketEx(), options, appEnv)
            .folders(folderPage).objects(objectPage).currentUser(getCurrentUser()).build();
        removeDuplicateFolders(result, options.getOrder());
        return result;
    }

    /**
     * Removes folders with the same prefix, keeping the most recently modified one,
     * and sorts them by last modified time when ascending order by last modified is requested.
     */
    private void removeDuplicateFolders(ListBucketResult rawResult, String order) {
        // Each common prefix is cast to CommonPrefixesEx. On a duplicate prefix the merge keeps
        // the entry with the later lastModified; on equal times after() is false, so the later
        // entry wins. LinkedHashMap keeps the position of the first occurrence. Example: "a/" at
        // 10:00 and then at 11:00 leaves one "a/" entry dated 11:00 in the first slot.
        Map<String, CommonPrefixesEx> map = rawResult.getCommonPrefixes().stream()
                .map(o -> (CommonPrefixesEx)o)
                .collect(Collectors.toMap(CommonPrefixes::getPrefix, Function.identity(), (prev, next) -> {
                    return prev.getLastModified().after(next.getLastModified()) ? prev : next;
                }, LinkedHashMap::new));
        List<CommonPrefixesEx> mergedResult = new ArrayList<>(map.values());
        // Only the exact order "lastmodified asc", in any case, triggers a re-sort. Every other
        // order keeps the first-seen order produced by the listing.
        if (StringUtils.equalsIgnoreCase(order, "lastmodified asc")) {
            mergedResult.sort(Comparator.comparing(CommonPrefixesEx::getLastModified));
        }
        rawResult.setCommonPrefixes(new ArrayList<>(mergedResult));
    }

    @Override
    public Page<ObjectBriefEx> getBucketObjects(String bucketName, ObjectsPageOptions options) {
        // Lists the whole bucket with no prefix and the same true flag as the first listing in
        // listBucketObjects.
        return objectHandler.listBucketObjects(bucketName, getCurrentTenantId(), options, null, true, getCredential());
    }

    @Override
    public Page<ObjectBriefEx> getSharedVAppObjects(ObjectsPageOptions options) {
        return objectHandler.listVAppObjects(options, true, getCredential(), null);
    }

    @Override
    public Page<ObjectBriefEx> getVAppObjects(ObjectsPageOptions options) {
        return objectHandler.listVAppObjects(options, false, getCredential(), null);
    }

    @Override
    public Page<ObjectBriefEx> getVAppExportedObjects(String vAppName, PageOptions options) {
        // Turns the vApp name into a folder prefix. Example: "web" becomes "web/", while "web/" is
        // kept as is.
        String prefix = vAppName.endsWith("/") ? vAppName : vAppName + "/";
        GetBucketRequest request = vAppRequest(options);
        request.setPrefix(prefix);
        // Exports are listed in descending key order unless the caller gave an order.
        if (StringUtils.isBlank(request.getOrder())) {
            request.setOrder("key DESC");
        }

        StorageUserCredential credential = getCredential();
        // Tenant admins see every user's exports, listed across vApp buckets by prefix. Any other
        // role is limited to its own vApp bucket, whose name is derived from the username,
        // platform tenant id and region.
        if (TenantUser.Role.TENANT_ADMIN == credential.getUserRole()) {
            ObjectsPageOptions objectsOptions = getPageOptions(appEnv.getPageLimit(), false, request);
            if (logger.isDebugEnabled()) {
                logger.debug("List all users' exports for Tenant Admin {} on vApp {}.", credential.getUsername(), vAppName);
            }
            return objectHandler.listVAppObjects(objectsOptions, false, credential, prefix);
        }

        // The bucket name is put on the request so that getPageOptions builds a parent or key
        // filter scoped to this one bucket.
        String bucketName = VAppHelper.getVAppBucketName(credential.getUsername(), credential.getPlatformTenantId(), appEnv.getRegion());
        request.setBucketName(bucketName);
        ObjectsPageOptions objectsOptions = getPageOptions(appEnv.getPageLimit(), false, request);
        if (logger.isDebugEnabled()) {
            logger.debug("List exports for Tenant User {} on vApp {} in bucket {}.",
                    credential.getUsername(), vAppName, bucketName);
        }
        return objectHandler.listBucketObjects(bucketName, getCurrentTenantId(), objectsOptions, prefix, false, getCredential());
    }

    private GetBucketRequest vAppRequest(PageOptions options) {
        // Adapts PageOptions into a GetBucketRequest with a "/" delimiter so it can go through
        // getPageOptions like any bucket listing.
        GetBucketRequest request = new GetBucketRequest();
        request.setMaxKeys(options.getLimit());
        request.setDelimiter("/");
        request.setOffset(options.getOffset());
        return request;
    }

    @Override
    public ObjectBriefEx getObject(String bucketName, String objectName, boolean isRequesterPays) {
        // A null versionId and encryption config mean the current version and the bucket's default
        // read encryption.
        return getObject(bucketName, objectName, null, null, isRequesterPays);
    }

    @Override
    public ObjectBriefEx getObject(String bucketName, String objectName, String versionId,
                                      ObjectEncryptionConfig encryptionConfig, boolean isRequesterPays) {
        // Packs the separate arguments into an ObjectBriefEx so that all overloads end in the
        // object-based variant.
        return getObject(bucketName, ObjectBriefEx.constructObject(objectName, versionId, encryptionConfig, isRequesterPays));
    }

    @Override
    public ObjectBriefEx getObject(String bucketName, String objectName, String versionId,
                                      ObjectEncryptionConfig encryptionConfig, boolean isRequesterPays, boolean fromPlatform) {

        return getObject(bucketName, ObjectBriefEx.constructObject(objectName, versionId, encryptionConfig, isRequesterPays), fromPlatform);
    }

    @Override
    public ObjectBriefEx getObject(String bucketName, ObjectBriefEx object) {
        // Defaults to trying the local lookup first, with fromPlatform set to false.
        return getObject(bucketName, object, false);
    }

    @Override
    public ObjectBriefEx getObject(String bucketName, ObjectBriefEx object, boolean fromPlatform) {
        // Defaults to asking the platform for the owner when the platform path is used.
        return getObject(bucketName, object, fromPlatform, true);
    }

    @Override
    public ObjectBriefEx getObject(String bucketName, ObjectBriefEx object, boolean fromPlatform, boolean queryOwnerFromPlatform) {
        // An unset encryption config is replaced by the bucket default for reading this key and
        // version. A supplied one is checked against the stored object by validateSSEConfig, which
        // returns null when the object has no local record.
        ObjectEncryptionConfig effectiveSSeConfig = notset(object.getEncryptionConfig()) ?
                loadDefaultGetEncryptionConfig(bucketName, object.getKey(), object.getVersionId()) :
                validateSSEConfig(object.getEncryptionConfig(), bucketName, object.getKey());
        object.setEncryptionConfig(effectiveSSeConfig);
        // The credential is resolved per object and version, not just per bucket.
        StorageUserCredential credential = getRequestCredential(bucketName, object.getKey(), object.getVersionId());
        ObjectBriefEx result = null;
        // The local lookup is tried only when the platform is not forced, the user is not remote,
        // no version is requested and no conditional headers are set; every other case goes to the
        // platform.
        if (!fromPlatform && !getCurrentUser().isRemote() && object.getVersionId() == null &&
                !object.getConditionalConfig().hasConditionalConfig()) {
            result = objectHandler.getObject(bucketName, object.getKey(),
                effectiveSSeConfig, credential, object.isRequesterPays());
        }

        // The platform is queried when the local lookup was skipped or found nothing. A separately
        // fetched owner overrides the result's owner only when it is non-null.
        if (result == null) {
            result = objectHandler.getObjectFromPlatform(bucketName, credential, object);
            if (queryOwnerFromPlatform) {
                Owner owner = getOwner(bucketName, object.getKey(), object.getVersionId());
                if (owner != null) {
                    result.setOwner(owner);
                }
            }
        }
        // A missing result, or one flagged as a multipart upload, is reported as NO_SUCH_KEY for
        // the requested key and bucket.
        if (result == null || result.getMultiUpload()) {
            throw new NoSuchResourceException(ErrorCategory.NO_SUCH_KEY, object.getKey(), bucketName);
        }
        S3RequestUtils.localizeSystemLogger(result.getOwner());
        // The object lock flag is copied from the bucket features, looked up by the platform
        // bucket path; without features the flag is left as returned.
        BucketFeatures bucketFeatures = commonHandler.getBucketFeatures(StorageClientHelper.
                getBucketPath(ContextHolder.getPlatformName(), bucketName));
        if (bucketFeatures != null) {
            result.setObjectLock(bucketFeatures.isObjectLock());
        }
        return result;
    }

    /**
     * Gets the content of the object using a credential delegated from the given one.
     */
    @Override
    public ContentResource getObjectContent(String bucketName, String objectName, StorageUserCredential credential) {
        // Reads with a credential derived from the given one and the object's owner, found through
        // getOwner, instead of the caller's own credential.
        StorageUserCredential delegated = getDelegatedCredential(this::getOwner, credential, bucketName, objectName);
        return getObjectContentPrivate(bucketName, objectName, delegated);
    }

    @Override
    public ContentResource getObjectContent(String bucketName, String objectName) {
        // Uses the credential for the current version, since a null version id is passed.
        StorageUserCredential credential = getRequestCredential(bucketName, objectName, null);
        return getObjectContentPrivate(bucketName, objectName, credential);
    }

    @Override
    public ObjectBriefEx getObjectContent(String bucketName, HttpRange range, ObjectBriefEx object) {
        // The range is forwarded as given; a null range goes through the same content path.
        StorageUserCredential credential = getRequestCredential(bucketName, object.getKey(), object.getVersionId());
        return getObjectContentPrivate(bucketName, range, credential, object);
    }

    @Override
    public ObjectBriefEx createObject(String bucketName, ObjectBriefEx object, boolean overwrite) {
        StorageUserCredential credential = getRequestCredential(bucketName);
        // Only this overload exchanges ACL ids before creating; the overload that takes a
        // credential uses the ACL setting as it arrives.
        object.setAclSetting(exchangeAclIdBeforeCreate(bucketName, object.getAclSetting()));
        return createObject(bucketName, object, overwrite, credential);
    }

    @Override
    public ObjectBriefEx createObject(String bucketName, ObjectBriefEx object, boolean overwrite,
                                         StorageUserCredential credential) {
        // The key is required. An ACL policy is validated only when both the ACL setting and its
        // policy are present.
        CommonRequestValidator.validateRequired(object, "key");
        if (object.getAclSetting() != null && object.getAclSetting().getAclPolicy() != null) {
            validatePolicy(object.getAclSetting().getAclPolicy());
        }
        ObjectEncryptionConfig encryptionConfig = object.getEncryptionConfig();
        // With no encryption config, the bucket's default create config is stored on the object so
        // the handler writes with it. A supplied config only gets the HTTPS check for SSE-C.
        if (notset(encryptionConfig)) {
            encryptionConfig = loadDefaultCreateEncryptionConfig(bucketName);
            object.setEncryptionConfig(encryptionConfig);
        } else {
            validateHttpsForSseC(encryptionConfig);
        }
        return objectHandler.createObject(bucketName, object, overwrite, credential);
    }

    @Override
    public ObjectBriefEx copyObject(CopyRequest copyRequest) {
        // Destination ACL ids are exchanged first, as in createObject.
        String desBucket = copyRequest.getDestinationBucket();
        copyRequest.setDestinationAclSetting(exchangeAclIdBeforeCreate(desBucket, copyRequest.getDestinationAclSetting()));
        String sourceBucket = copyRequest.getSourceBucket();
        String sourceObject = copyRequest.getSourceObject();
        // Source encryption is resolved as in getObject: the default read config when unset,
        // otherwise checked against the stored source object. The result replaces the request's
        // source encoding.
        ObjectEncryptionConfig sourceEffectiveSseConfig = notset(copyRequest.getSourceEncoding()) ?
                loadDefaultGetEncryptionConfig(sourceBucket, sourceObject, copyRequest.getSourceVersionId()):
                validateSSEConfig(copyRequest.getSourceEncoding(), sourceBucket, sourceObject);
        copyRequest.setSourceEncoding(sourceEffectiveSseConfig);

        // Validate source encryption config
        validateSSEConfig(copyRequest.getSourceEncoding(), sourceBucket, sourceObject);

        // Validate destination encryption config
        ObjectEncryptionConfig destEncoding = copyRequest.getDestinationEncoding();
        // The destination follows createObject's rule: the bucket default when unset, otherwise
        // the HTTPS check for SSE-C.
        if (notset(destEncoding)) {
            destEncoding = loadDefaultCreateEncryptionConfig(desBucket);
            copyRequest.setDestinationEncoding(destEncoding);
        } else {
            validateHttpsForSseC(copyRequest.getDestinationEncoding());
        }

        // Fetch current user credentials
        StorageUserCredential credential = copyRequest.isMetadataUpdate()
                ? getRequestCredential(desBucket, sourceObject, copyRequest.getVersionId())
                : getRequestCredential(desBucket);

        // For non tenant-user roles copying an object owned by another user, the source ACL gets a
        // READ grant for the operator before the copy runs.
        promotePermissionIfRequired(sourceBucket, sourceObject, credential, copyRequest.getSourceVersionId());
        // Only non-overwriting copies ask whether the destination must become a new version;
        // overwriting copies leave the flag as set on the request.
        if (!copyRequest.isOverwrite()) {
            copyRequest.setCreateObjectAsNewVersion(createObjectAsNewVersion(desBucket, copyRequest.getDestinationObject(), credential));
        }

        return objectHandler.copyObject(copyRequest, credential);
    }

    /**
     * Decides from the destination bucket's versioning status whether a new version must be
     * created for the target key.
     */
    private boolean createObjectAsNewVersion(String targetBucket, String targetObject, StorageUserCredential credential) {
        String versionStatus = s3ServiceProxy.getBucketVersioning(targetBucket, credential).getStatus();
        // A null status, meaning versioning was never configured, never creates a new version;
        // Enabled always does.
        if (versionStatus == null) {
            return false;
        }
        if (versionStatus.equals(VersioningConfiguration.Status.ENABLED.getState())) {
            return true;
        }
        // Any other status lists all versions of the target key with that key's own credential.
        List<ListVersionsResult.VersionSummary> versionSummaries = objectHandler.listAllVersions(targetBucket, targetObject, false,
                getRequestCredential(targetBucket, targetObject, null)).getVersionSummaries();
        // Suspended versioning: create a new version only if the object has no "null" version yet
        boolean nonNullVersionId = versionSummaries.stream().noneMatch(s -> s.getKey().equals(targetObject) && s.getVersionId()
            .equalsIgnoreCase("null"));
        // Only Suspended can return true here, and only when the key has no version whose id is
        // "null". Example: a suspended bucket where "a.txt" has versions "v1" and "null" gives
        // false; with only "v1" it gives true. Any other status string gives false.
        return versionStatus.equals(VersioningConfiguration.Status.SUSPENDED.getState()) && nonNullVersionId;
    }

    @Override
    public void deleteObject(String bucketName, String objectName) {
        deleteObject(bucketName, objectName, null);
    }

    @Override
    public void deleteObject(String bucketName, String objectName, String versionId) {
        // Wraps the key and an optional version id in an ObjectBriefEx; a null version targets the
        // current version.
        ObjectBriefEx object = new ObjectBriefEx();
        object.setKey(objectName);
        object.setVersionId(versionId);
        deleteObject(bucketName, object);
    }

    @Override
    public void deleteObject(String bucketName, ObjectBriefEx object) {
        // The bucket owner credential is optional here: when the bucket has no local record, the
        // failure is logged at debug level and null is passed as the owner credential.
        StorageUserCredential credential = getCredentialForBucket(bucketName);
        StorageUserCredential bucketOwnerCredential = null;
        try {
            bucketOwnerCredential = getBucketOwnerCredential(bucketName);
        } catch (NoSuchResourceException e) {
            logger.debug("No such bucket: {} in the local database. Cannot get the bucket owner credential." +
                    " Will delete the object: {} directly from the local database.", bucketName, object.getKey());
        }
        objectHandler.deleteObject(bucketName, credential, bucketOwnerCredential, object);
    }

    @Override
    public MultiObjectDeleteResultEx deleteFolder(String bucketName, String folderName,
            boolean includeDescendants, MultiObjectDeleteEx multiDelete) {
        // A non-recursive delete is allowed only for an empty folder. All versions under the
        // folder name are listed with the bucket owner's credential, and any version whose key
        // differs from the folder's own key means content. Example: "docs/" holding "docs/a.txt"
        // is denied, while a folder holding only "docs/" itself is allowed.
        if (!includeDescendants) {
            // check if it is empty folder
            ListVersionsResult listVersionsResult =
                    s3ServiceProxy.listAllVersions(bucketName, folderName, getBucketOwnerCredential(bucketName));
            if (listVersionsResult.getVersionSummaries().stream().anyMatch(vs -> !folderName.equals(vs.getKey()))) {
                throw new ForbiddenException("ERROR_DELETE_NON_EMPTY_FOLDER_DENIED", folderName);
            }
        }
        StorageUserCredential credential = getCredentialForBucket(bucketName);
        // Folder info is looked up by the platform object path. The delete runs async only when
        // the caller allows it and the folder's recorded count is strictly above the threshold;
        // with no folder info it runs synchronously.
        Optional<FolderInfo> folderInfo = commonHandler.findFolderInfoByPath(StorageClientHelper.
                getObjectPath(ContextHolder.getPlatformName(), bucketName, folderName));
        boolean deleteAsync = false;
        if (folderInfo.isPresent()) {
            deleteAsync = multiDelete.isTryAsync() &&
                    appEnv.getMultiDeleteThreshold() < folderInfo.get().getCount();
        }
        // Quiet is always false for folder deletes, unlike deleteAll, which takes it from the
        // request.
        DeleteAllOptions deleteAllOptions = new DeleteAllOptions(bucketName, folderName, multiDelete.getMfa())
            .withQuite(false).withDeleteVersion(multiDelete.isDeleteVersion()).withDeleteAsync(deleteAsync)
            .withRequesterPays(multiDelete.isRequesterPays())
            .withBypassGovernanceRetention(multiDelete.isBypassGovernanceRetention());
        return objectHandler.deleteAll(deleteAllOptions, credential, taskService);
    }

    @Override
    public MultiObjectDeleteResultEx deleteObjects(String bucketName, MultiObjectDeleteEx multiDelete) {
        StorageUserCredential credential = getRequestCredential(bucketName);
        // Both the requester's and the bucket owner's credentials go to the handler. Here a
        // missing bucket owner raises the lookup exception, unlike deleteObject.
        return objectHandler.deleteObjects(bucketName, multiDelete, credential, getBucketOwnerCredential(bucketName));
    }

    @Override
    public MultiObjectDeleteResultEx deleteAll(String bucketName, String prefix,
            MultiObjectDeleteEx object, boolean asBucketOwner) {
        // Runs as the bucket owner when asked to; otherwise it uses the requester's credential.
        StorageUserCredential credential = asBucketOwner ? userCredentialService.
                getBucketOwnerCredential(bucketName, getCurrentTenantId()) : getRequestCredential(bucketName);
        // The async choice looks at the whole bucket's object count, not the count under the
        // prefix.
        boolean deleteAsync = object.isTryAsync() && isExceedDeleteThreshold(bucketName, credential);
        DeleteAllOptions deleteAllOptions = new DeleteAllOptions(bucketName, prefix, object.getMfa())
            .withQuite(object.isQuiet()).withDeleteVersion(object.isDeleteVersion()).withDeleteAsync(deleteAsync)
            .withRequesterPays(object.isRequesterPays())
            .withBypassGovernanceRetention(object.isBypassGovernanceRetention());
        return objectHandler.deleteAll(deleteAllOptions, credential, taskService);
    }

    /**
     * Returns false when the bucket has no recorded count. Otherwise the count must be strictly
     * above the threshold. Example: with a threshold of 1000, a count of 1000 gives false and 1001
     * gives true.
     */
    private boolean isExceedDeleteThreshold(String bucketName, StorageUserCredential credential) {
        BucketEx bucketEx = bucketHandler.getBucket(bucketName, credential);
        if (bucketEx.getObjectCount() == null) {
            return false;
        }
        return appEnv.getMultiDeleteThreshold() < bucketEx.getObjectCount();
    }

    @Override
    public AccessControlPolicy getObjectAcl(String bucketName, String objectName, String versionId, boolean isRequesterPays) {
        // The ACL is read with the object and version credential, then its grantee ids are
        // converted through fillACLWithVcdIds before returning.
        AccessControlPolicy policy = objectHandler.getObjectAcl(bucketName, objectName, getRequestCredential(bucketName, objectName, versionId), versionId, isRequesterPays);
        return getAclService().fillACLWithVcdIds(policy);
    }

    @Override
    public void setObjectAcl(String bucketName, String objectName,
                             AccessControlPolicy policy, boolean fillOwner, String versionId, boolean isRequesterPays) {
        // The owner may be filled in first; fillPolicyOwner throws when it is needed but cannot be
        // found.
        policy = fillPolicyOwner(bucketName, objectName, fillOwner, versionId, policy);
        StorageUserCredential s3Credential = getRequestCredential(bucketName, objectName, versionId);
        // Compares the credential's platform user id with the storage user id of the tenant user
        // it maps to. When they differ, that platform user id is passed to the canonical-id
        // conversion as well.
        String defaultStorageUserId = platformService.getStorageUserId(TenantUser.
                fromTenantAndName(Tenant.fromId(s3Credential.getTenantId()), s3Credential.getUsername()));
        if (!s3Credential.getPlatformUserId().equals(defaultStorageUserId)) {
            policy = getAclService().fillACLWithCanonicalIds(policy, getTenantIdFromBucket(bucketName), s3Credential.getPlatformUserId());
        } else {
            policy = getAclService().fillACLWithCanonicalIds(policy, getTenantIdFromBucket(bucketName));
        }
        // Validation runs after the ids are converted to canonical form, just before the policy is
        // written.
        validatePolicy(policy);
        objectHandler.setObjectAcl(bucketName, objectName, policy, s3Credential, versionId, isRequesterPays);
    }

    protected AccessControlPolicy fillPolicyOwner(String bucketName, String objectName,
                                               boolean fillOwner, String versionId, AccessControlPolicy policy) {
        // Only a policy without an owner, and only when fillOwner is set, gets one.
        // isPlatformAmazon uses the current tenant as owner; other platforms look up the object's
        // owner. A null owner ends in ForbiddenException.
        if (policy.getOwner() == null && fillOwner) {
            Owner owner = isPlatformAmazon() ? getCurrentTenantAsOwner()
                    : getOwner(bucketName, objectName, versionId);
            if (owner != null) {
                policy.setOwner(owner);
            } else {
                throw new ForbiddenException("ERROR_ACL_POLICY_OWNER", bucketName, objectName, versionId);
            }
        }
        return policy;
    }

    @Override
    public void setObjectAcl(String bucketName, String objectName, CannedAcl cannedAcl,
                             String versionId, boolean isRequesterPays) {
        // Unsupported canned ACLs are rejected before any call to the platform.
        validateUnsupportedCannedAcl(cannedAcl);
        objectHandler.setObjectAcl(bucketName, objectName, cannedAcl,
                getRequestCredential(bucketName, objectName, versionId), versionId, isRequesterPays);
    }

    @Override
    public void setObjectAcl(String bucketName, String objectName, Map<String, String> aclHeaders,
                             String versionId, boolean isRequesterPays) {
        getS3RestClient().setAclByHeader(bucketName, objectName, aclHeaders, getRequestCredential(bucketName, objectName, versionId));
    }

    @Override
    public List<Permission> getObjectPermissions(String bucketName, String objectName, String versionId, boolean isRequesterPays) {
        return super.getPermissions(bucketName, bucketName, objectName, versionId, isRequesterPays);
    }

    @Override
    public List<DescriptiveEntity> getObjectAvailableCannedAcls(String bucketName, String objectName) {
        // Builds one DescriptiveEntity per canned ACL available for the current platform type,
        // with the false flag as used for objects. The name and the object-specific description
        // are localized through MessageBundle.
        return CannedAcl.getAvailableCannedAcls(false, ContextHolder.getPlatformType()).stream().map(value -> {
            DescriptiveEntity entity = new DescriptiveEntity();
            entity.setValue(value.getValue());
            entity.setDisplayName(MessageBundle.INSTANCE.get(value.getName()));
            entity.setDescription(MessageBundle.INSTANCE.get(value.getDescForObject()));
            return entity;
        }).collect(Collectors.toList());
    }

    @Override
    public ObjectBriefEx updateObjectSharingStatus(String bucketName, String objectName, SharingStatus sharingStatus) {
        return objectHandler.updateSharingStatus(getCurrentTenantId(), bucketName, objectName, sharingStatus);
    }

    @Override
    public ListVersionsResult listVersions(String bucket, ListVersionsRequest listVersionsRequest) {
        return objectHandler.listVersions(bucket, listVersionsRequest, getCredentialForBucket(bucket),
                getCurrentTenantId());
    }

    @Override
    public List<PlatformStorageClass> getStorageClasses(String usedBy) {
        return PlatformStorageClass.getStandardStorageClass();
    }

    private ContentResource getObjectContentPrivate(String bucketName,
                                                      String objectName, StorageUserCredential credential) {
        // Wraps the key with no version or encryption and no range, then returns only the content
        // part of the result.
        ObjectBriefEx object = new ObjectBriefEx();
        object.setKey(objectName);
        return getObjectContentPrivate(bucketName, null, credential, object).getContent();
    }

    private ObjectBriefEx getObjectContentPrivate(String bucketName, HttpRange r,
            StorageUserCredential credential, ObjectBriefEx object) {
        // Same encryption resolution as getObject: the bucket default when unset, otherwise
        // checked against the stored object, with null when it has no local record.
        ObjectEncryptionConfig effectiveSSeConfig = notset(object.getEncryptionConfig()) ?
            loadDefaultGetEncryptionConfig(bucketName, object.getKey(), object.getVersionId()) :
            validateSSEConfig(object.getEncryptionConfig(), bucketName, object.getKey());
        object.setEncryptionConfig(effectiveSSeConfig);
        return objectHandler.getObjectContent(bucketName, r, credential, object);
    }

    private void promotePermissionIfRequired(String bucketName, String objectName, StorageUserCredential operator,
            String versionId) {
        // Tenant users never get a promotion, and neither does an operator who is also the source
        // owner.
        if (TenantUser.Role.TENANT_USER == getCurrentUser().getRole()) {
            return;
        }

        StorageUserCredential sourceOwner = getRequestCredential(bucketName, objectName, versionId);
        if (StringUtils.equals(operator.getUserId(), sourceOwner.getUserId())) {
            return; // same user, do nothing
        }

        // clone ACL policy and modify the grants
        AccessControlPolicy original = objectHandler.getObjectAcl(bucketName, objectName, sourceOwner, versionId, false);
        List<Grant> grants = original.getGrants().stream().filter(grant -> !platformService
                .isBucketLoggingUser(grant.getGrantee().getId())).collect(Collectors.toList());
        original.setGrants(grants);
        AccessControlPolicy newAcl = temporaryAddPermission(original, operator.getUserId(), Permission.READ);
        objectHandler.setObjectAcl(bucketName, objectName, newAcl, sourceOwner, versionId, false);
    }

    protected AccessControlPolicy temporaryAddPermission(AccessControlPolicy original, String userId, Permission permission) {
        String tenantId = getCurrentTenantId();
        // The grantee is identified by the canonical id mapped from the operator's user id in the
        // current tenant.
        String canonicalId = toCanonicalId(tenantId, userId);

        // A new policy with a copied grant list is built so the added grant does not go into the
        // original's list.
        AccessControlPolicy newAcl = new AccessControlPolicy();
        newAcl.setOwner(original.getOwner());
        newAcl.setGrants(new ArrayList<>(original.getGrants()));
        Grantee newGrantee = new Grantee();
        newGrantee.setId(canonicalId);
        Grant grant = new Grant();
        grant.setPermission(permission);
        grant.setGrantee(newGrantee);
        newAcl.getGrants().add(grant);
        return newAcl;
    }

    private String toCanonicalId(String tenantId, String userId) {
        UserMapping mapping = userExchangeService().getMappingByUserId(tenantId, userId, null);
        // An unmapped user id ends in NotFoundException instead of a grant with a null id.
        if (mapping == null) {
            throw new NotFoundException("ERROR_NO_SUCH_USER", userId);
        }
        return mapping.getCanonicalId();
    }

    private ObjectEncryptionConfig validateSSEConfig(ObjectEncryptionConfig encryptionConfig, String bucketName, String objectName) {
        // A null config passes through as null, which callers store as the effective config.
        if (encryptionConfig == null) {
            return null;
        }
        try {
            // The stored object is read from the local record. When it is missing, the exception
            // thrown here is caught below, so the method returns null.
            ObjectBriefEx objectBrief = objectHandler.getObject(bucketName, objectName, getCurrentTenantId());
            if (objectBrief == null) {
                throw new NoSuchResourceException(ErrorCategory.NO_SUCH_KEY, objectName, bucketName);
            }

            ObjectEncryptionConfig objectConfig = objectBrief.getEncryptionConfig();

            // A type counts only at OBJECT level, for both the header and the stored config;
            // anything else counts as NONE.
            ObjectEncryptionConfig.EncryptionLevel levelInheader = encryptionConfig.getLevel();
            EncryptionConfig.SSEType sseTypeInHeader =
                    levelInheader == ObjectEncryptionConfig.EncryptionLevel.OBJECT ? encryptionConfig.getType() : EncryptionConfig.SSEType.NONE;
            String keyMD5InHeader = encryptionConfig.getSseCKeyMd5();

            EncryptionConfig.SSEType sseType =
                    objectConfig != null && objectConfig.getLevel() == ObjectEncryptionConfig.EncryptionLevel.OBJECT ?
                            objectConfig.getType() : EncryptionConfig.SSEType.NONE;
            String keyMD5 = objectConfig != null ? objectConfig.getSseCKeyMd5() : null;
            // A stored SSE_S3 object needs NONE in the header; any other stored type must equal
            // the header type. Example: stored SSE_C with header NONE fails, stored SSE_S3 with
            // header SSE_S3 fails, and stored NONE with header NONE passes.
            if ((sseType == EncryptionConfig.SSEType.SSE_S3 && sseTypeInHeader != EncryptionConfig.SSEType.NONE)
                    || (sseType != EncryptionConfig.SSEType.SSE_S3 && sseType != sseTypeInHeader)) {
                throw new InvalidArgumentException("ERROR_SSE_TYPE_MISMATCH", bucketName, objectName);
            }

            // For SSE_C, the key MD5 in the header must equal the stored MD5, with two nulls
            // counting as equal.
            if (sseType == EncryptionConfig.SSEType.SSE_C) {
                if (!StringUtils.equals(keyMD5InHeader, keyMD5)) {
                    throw new InvalidArgumentException("ERROR_SSE_INCORRECT_KEY", bucketName, objectName);
                }
            }
            validateHttpsForSseC(encryptionConfig);

            // On success the header config is returned unchanged.
            return encryptionConfig;
        } catch (NotFoundException | NoSuchResourceException nfe) {
            return null;
        }
    }

    public ObjectsPageOptions getPageOptions(Long envLimit, boolean isFolder, ListObjectOptions listOptions) {
        // Builds options without a bucket prefix, so scoping relies on the bucket name alone.
        return getPageOptions(envLimit, isFolder, listOptions, null);
    }

    /**
     * Builds the page options for listing folders or objects, filtered by bucket or bucket prefix.
     */
    public ObjectsPageOptions getPageOptions(Long envLimit, boolean isFolder,
            ListObjectOptions listOptions, String bucketPrefix) {
        String rsqlFilterStr = listOptions.getFilter();
        boolean rsqlFilter = true;
        String prefix = listOptions.getPrefix();
        String bucketName = listOptions.getBucketName();

        // A scoped filter is built only when a bucket name or bucket prefix is given. Folder
        // listings with a "/" delimiter filter on the parent path; otherwise a non-blank prefix
        // becomes a key pattern. In either case the flag passed on to ObjectsPageOptions becomes
        // false.
        if (StringUtils.isNotBlank(bucketName) || StringUtils.isNotBlank(bucketPrefix)) {
            if (isFolder && listOptions.getDelimiter().equals("/")) {
                rsqlFilterStr = getFolderFilter(bucketName, bucketPrefix, prefix);
                rsqlFilter = false;
            } else if (StringUtils.isNotBlank(prefix)) {
                rsqlFilterStr = getObjectFilter(prefix, "key");
                rsqlFilter = false;
            }
        }

        // The default order is "key asc"; folder listings convert it to folder columns.
        String orderString = extraOrder(listOptions.getOrder(), isFolder);
        // The caller's filter is encoded and converted, then ANDed with the scoped filter.
        rsqlFilterStr = extraFilter(DataServiceUtils.encodedQuerySpec(listOptions.getFilter()), isFolder, listOptions.getPrefix(), rsqlFilterStr);
        // Key-based paging compares "parent" for folders and "key" for objects.
        String key = isFolder ? "parent" : "key";

        return fillPageOptions(listOptions, envLimit, key, orderString, rsqlFilterStr, rsqlFilter);
    }

    private ObjectsPageOptions fillPageOptions(ListObjectOptions listOptions, Long envLimit, String key, String orderString, String rsqlFilterStr, boolean rsqlFilter) {
        ObjectsPageOptions result;
        // The page size is the smaller of the requested max keys and the given limit. Example:
        // 1000 requested against a limit of 500 gives 500.
        long limit = Math.min(listOptions.getMaxKeys(), envLimit);
        // A continuation token takes precedence over startAfter. It must match the Base64 pattern
        // and is decoded to a key; paging then starts at offset 0 with a "key greater than"
        // filter, and the flag is forced to false.
        if (StringUtils.isNotBlank(listOptions.getContinuationToken())) {
            if (!Base64StringHelper.isInBase64Pattern(listOptions.getContinuationToken())) {
                throw new BadRequestException(ErrorCategory.INVALID_ARGUMENT, "ERROR_HEADER_NOT_BASE64_ENCODED",
                        listOptions.getContinuationToken());
            }
            String keyStart = new String(Base64.decodeBase64(listOptions.getContinuationToken()));
            keyStart = StringHelper.getDoubleQuoted(DataServiceUtils.encodedQueryFilter(keyStart));
            result = new ObjectsPageOptions(0L, limit, orderString, rsqlFilterStr, false, listOptions.isIncludeDeleted());
            result.addAndFilter(key + RSQLOperators.GREATER_THAN + keyStart);
        } else if (StringUtils.isNotBlank(listOptions.getStartAfter())) {
            String keyStart = StringHelper.getDoubleQuoted(DataServiceUtils.encodedQueryFilter(listOptions.getStartAfter()));
            result = new ObjectsPageOptions(0L, limit, orderString, rsqlFilterStr, false, listOptions.isIncludeDeleted());
            result.addAndFilter(key + RSQLOperators.GREATER_THAN + keyStart);
        } else {
            // With neither token nor startAfter, plain offset paging is used and the flag from
            // getPageOptions is kept.
            result = new ObjectsPageOptions(listOptions.getOffset(), limit, orderString, rsqlFilterStr, rsqlFilter, listOptions.isIncludeDeleted());
        }
        return result;
    }

    private String extraOrder(String order, boolean isFolder) {
        String orderString = StringUtils.isNotBlank(order) ? order : "key asc";
        if (isFolder) {
            orderString = FolderSpecHelper.convertToFolderOrder(orderString);
        }
        return orderString;
    }

    private String extraFilter(String filter, boolean isFolder, String prefix, String rsqlFilterStr) {
        // A blank caller filter leaves the scoped filter unchanged.
        if (StringUtils.isBlank(filter)) return rsqlFilterStr;
        // Folder filters are rewritten for folder columns; object filters get the prefix filled
        // in. Any "*" wildcard then becomes "%" before the AND.
        filter = isFolder ? FolderSpecHelper.convertToFolderFilter(filter, prefix) :
                FolderSpecHelper.fillPrefixToFilter(filter, prefix);
        filter = filter.replace('*', '%');
        return FilterUtils.and(filter, rsqlFilterStr);
    }

    private String getFolderFilter(String bucketName, String bucketPrefix, String prefix) {
        String platformName = ContextHolder.getPlatformName();
        String folderFilter;
        // The parent filter matches the encoded, quoted folder path of the bucket and prefix.
        if (StringUtils.isNotBlank(bucketName)) {
            folderFilter = "parent=="
                    + StringHelper.getDoubleQuoted(DataServiceUtils.encodedQueryFilter(StorageClientHelper.getFolderPath(platformName, bucketName, prefix)));
        } else {
            folderFilter = "parent=="
                    + StringHelper.getDoubleQuoted(DataServiceUtils.encodedQueryFilter(StorageClientHelper.getFolderPath(platformName, bucketPrefix, prefix)));
            // For a bucket prefix, "%" is inserted just before the second "/" of the filter
            // string, so the part before it is matched as a pattern instead of one exact bucket.
            StringBuilder builder = new StringBuilder(folderFilter);
            builder.insert(StringUtils.ordinalIndexOf(folderFilter, "/", 2), "%");
            folderFilter = builder.toString();
        }
        // A prefix not ending in "/" has a partial last segment, which becomes a name pattern
        // ANDed with the parent filter. Example: "docs/rep" adds a name filter on "rep%".
        if (StringUtils.isNotBlank(prefix) && !prefix.endsWith("/")) {
            String nameFilter = getObjectFilter(prefix.substring(prefix.lastIndexOf("/") + 1), "name");
            folderFilter = FilterUtils.and(folderFilter, nameFilter);
        }
        return folderFilter;
    }

    private String getObjectFilter(String prefix, String column) {
        // Builds a starts-with pattern on the column. Example: prefix "logs/" gives key=="logs/%"
        // once the prefix is encoded and the value is quoted.
        return column + "==" + StringHelper.getDoubleQuoted(DataServiceUtils.encodedQueryFilter(prefix) + '%');
    }

    @Override
    protected AccessControlPolicy getTheRealAcl(Object... args) {
        // Arguments are read positionally as bucket, object, version id and requester-pays flag,
        // in that order, then passed to getObjectAcl.
        return getObjectAcl((String)args[0], (String)args[1], (String)args[2], (Boolean)args[3]);
    }

    @Override
    protected String theRealEntityName() {
        // Entity name returned to the base class, which handles buckets and objects alike.
        return "object";
    }
}
