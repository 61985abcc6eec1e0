/*
 * Serves S3-style object and bucket operations by combining calls to the storage platform client
 * with a local database of object, folder and bucket records reached through CommonHandler.
 * Single-object reads start from the local record and fall back to, or refresh from, the platform,
 * while writes go to the platform first and then record or remove the local rows. Listings build
 * JPA specifications with QuerySpecBuilder and page them through queryObjects and queryFolders,
 * with special path rules for vApp buckets. Sync entry points list buckets from the platform per
 * storage tenant or per user, delete local buckets the platform no longer reports, then run
 * GetBucketsAction per credential. A shared job-metrics map feeds the EntitySyncInfo rows and the
 * task progress.
 */
package com.vmware.voss.handler.impl;

import com.amazonaws.AmazonServiceException;
import com.vmware.voss.AppEnv;
import com.vmware.voss.PlatformType;
import com.vmware.voss.annotation.ConditionalOnPlatform;
import com.vmware.voss.client.S3Client;
import com.vmware.voss.client.impl.S3ClientImpl;
import com.vmware.voss.config.ContextHolder;
import com.vmware.voss.constant.ReservedPrefix;
import com.vmware.voss.converter.ObjectConverter;
import com.vmware.voss.converter.TaskMetadataConverter;
import com.vmware.voss.data.model.BucketInfo;
import com.vmware.voss.data.model.BucketType;
import com.vmware.voss.data.model.EntitySyncInfo;
import com.vmware.voss.data.model.FolderInfo;
import com.vmware.voss.data.model.ObjectInfo;
import com.vmware.voss.data.model.TaskInfo;
import com.vmware.voss.data.model.TenantInfo;
import com.vmware.voss.data.query.GenericRSQLSpecification;
import com.vmware.voss.data.query.QuerySpecBuilder;
import com.vmware.voss.data.query.SpecHelper;
import com.vmware.voss.data.repository.EntitySyncInfoRepository;
import com.vmware.voss.data.repository.TenantInfoRepository;
import com.vmware.voss.data.util.DataServiceUtils;
import com.vmware.voss.data.util.FilterUtils;
import com.vmware.voss.error.BadRequestException;
import com.vmware.voss.error.ConflictException;
import com.vmware.voss.error.ErrorCategory;
import com.vmware.voss.error.InvalidArgumentException;
import com.vmware.voss.error.NoSuchResourceException;
import com.vmware.voss.error.NotFoundException;
import com.vmware.voss.factory.PlatformBeanFactory;
import com.vmware.voss.handler.ObjectHandler;
import com.vmware.voss.handler.impl.action.CommonActionRequest;
import com.vmware.voss.handler.impl.action.DeleteNotExistBucketsAction;
import com.vmware.voss.handler.impl.action.GetBucketsAction;
import com.vmware.voss.handler.impl.async.AsyncS3Handler;
import com.vmware.voss.handler.impl.task.S3TaskBuilder;
import com.vmware.voss.handler.impl.task.TaskHelper;
import com.vmware.voss.helper.MultiDeleteHelper;
import com.vmware.voss.helper.ObjectVersionMapBuilder;
import com.vmware.voss.helper.VAppHelper;
import com.vmware.voss.i18n.MessageBundle;
import com.vmware.voss.model.CannedAcl;
import com.vmware.voss.model.Page;
import com.vmware.voss.model.SharingStatus;
import com.vmware.voss.model.Task;
import com.vmware.voss.model.TenantUser;
import com.vmware.voss.model.internal.StorageUserCredential;
import com.vmware.voss.model.s3.AccessControlPolicy;
import com.vmware.voss.model.s3.BucketEx;
import com.vmware.voss.model.s3.BucketFeatures;
import com.vmware.voss.model.s3.CopyRequest;
import com.vmware.voss.model.s3.Folder;
import com.vmware.voss.model.s3.ListBucketResult;
import com.vmware.voss.model.s3.ListVersionsResult;
import com.vmware.voss.model.s3.MultiObjectDelete;
import com.vmware.voss.model.s3.MultiObjectDeleteEx;
import com.vmware.voss.model.s3.MultiObjectDeleteResult;
import com.vmware.voss.model.s3.MultiObjectDeleteResultEx;
import com.vmware.voss.model.s3.ObjectBriefEx;
import com.vmware.voss.model.s3.ObjectEncryptionConfig;
import com.vmware.voss.model.s3.ObjectRef;
import com.vmware.voss.model.s3.Owner;
import com.vmware.voss.model.s3.Range;
import com.vmware.voss.param.ObjectsPageOptions;
import com.vmware.voss.param.PageBuilder;
import com.vmware.voss.param.PageOptions;
import com.vmware.voss.quartz.model.JobSyncEntityTag;
import com.vmware.voss.quartz.model.JobSyncName;
import com.vmware.voss.quartz.model.JobSyncStatus;
import com.vmware.voss.quartz.util.JobSyncUtil;
import com.vmware.voss.resource.s3.request.bucket.ListVersionsRequest;
import com.vmware.voss.service.DeleteAllOptions;
import com.vmware.voss.service.ListObjectOptions;
import com.vmware.voss.service.ListVersionOptions;
import com.vmware.voss.service.OwnerService;
import com.vmware.voss.service.SchemaService;
import com.vmware.voss.service.TaskService;
import com.vmware.voss.service.TenantAliasService;
import com.vmware.voss.service.UserCredentialService;
import com.vmware.voss.service.impl.S3RequestUtils;
import com.vmware.voss.service.sync.SyncTasks;
import com.vmware.voss.util.StorageClientHelper;
import com.vmware.voss.util.UserHelper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;
import javax.persistence.criteria.Subquery;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.util.Strings;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.http.HttpRange;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * Registered as the ObjectHandler only for the CLOUDIAN, ECS and OSIS platform types listed in the
 * conditional annotation.
 */
@Component
@ConditionalOnPlatform(platforms = { PlatformType.CLOUDIAN, PlatformType.ECS, PlatformType.OSIS }, type = ObjectHandler.class)
public class ObjectHandlerImpl implements ObjectHandler {

    // Message key used when the platform reports a copy conflict and the destination object is
    // already recorded locally.
    private static final String PLATFORM_CREATE_OBJECT_ERROR = "PLATFORM_CREATE_OBJECT_ERROR";
    // Sort used for object pages when the caller gives no order; newest modifications come first.
    private static final String DEFAULT_ORDER = "lastModified DESC";
    // Entity attribute names used to build the query specifications below; they have to match the
    // attribute names of the object, folder and bucket records being queried.
    private static final String BUCKET_PATH = "bucketPath";
    private static final String PATH = "path";
    private static final String VERSION_DELETED = "versionDeleted";
    // Default folder sort, so folder pages come back in path order when no order is given.
    private static final String PATH_ORDER = "path asc";
    private static final String OWNER_ID = "ownerId";
    private static final String SHARING_STATUS = "sharingStatus";
    private static final String TENANT_ID = "tenantId";

    // Amazon s3 max object delete count per delete request is 1000
    private static final int MAX_OBJECT_DELETE_COUNT = 1000;
    // Bucket path pattern covering every vApp bucket: the reserved vApp prefix plus a trailing
    // "*". matchBucketPathWithNoSubFolders checks for this suffix and then swaps the path match
    // for a subquery on the bucket type.
    private static final String VAPP_BUCKET_PATH_ALL =
            ReservedPrefix.VCD_VAPP.prefix + "*";
    // Logger shared by all methods; most sync steps log at debug level and guard costly loops with
    // isDebugEnabled.
    private static final Logger logger =
            LoggerFactory.getLogger(ObjectHandlerImpl.class);
    @Autowired
    protected S3Client s3Client;
    @Autowired
    protected CommonHandler handler;
    @Autowired
    private SchemaService schemaService;
    @Autowired
    private ObjectHandler objectHandler;
    @Autowired
    private AppEnv appEnv;
    @Autowired
    protected TenantAliasService tenantAliasService;
    @Autowired
    protected PlatformBeanFactory platformBeanFactory;
    @Autowired
    protected ObjectConverter objectConverter;
    @Autowired
    protected OwnerService ownerService;
    @Autowired
    protected UserCredentialService userCredentialService;
    @Autowired
    protected EntitySyncInfoRepository entitySyncInfoRepository;
    @Autowired
    private TenantInfoRepository tenantInfoRepository;
    @Autowired
    private TaskService taskService;

    // Reads only the local record and never contacts the platform. Unlike the credential-based
    // overload, it does not check the versionDeleted flag, so a record marked deleted is still
    // converted and returned.
    @Override
    public ObjectBriefEx getObject(String bucketName, String objectName, String tenantId) {
        // Only objects known to the local db are returned.
        ObjectInfo info = handler.getObjectInfo(bucketName, objectName);
        // A missing local record is reported as NO_SUCH_KEY with the object and bucket names as
        // message arguments.
        if (info == null) {
            throw new NoSuchResourceException(ErrorCategory.NO_SUCH_KEY, objectName, bucketName);
        }
        return objectConverter.fromPO(info, tenantId);
    }

    // Builds the owner from the local record's owner id, owner name and storage tenant id; a
    // missing record raises NO_SUCH_KEY as in getObject.
    @Override
    public Owner getObjectOwner(String bucketName, String objectName) {
        ObjectInfo objectInfo = handler.getObjectInfo(bucketName, objectName);
        if (objectInfo == null) {
            throw new NoSuchResourceException(ErrorCategory.NO_SUCH_KEY, objectName, bucketName);
        }
        return ownerService.formOwnerFromPO(objectInfo.getOwnerId(), objectInfo.getOwner(), objectInfo.getStorageTenantId());
    }

    // Returns null instead of throwing when the record is missing or its versionDeleted flag is
    // true, so callers have to handle absence themselves.
    @Override
    public ObjectBriefEx getObject(String bucketName, String objectName, ObjectEncryptionConfig encryptionConfig,
                                   StorageUserCredential credential, boolean isRequesterPays) {
        ObjectInfo dbObjectInfo = handler.getObjectInfo(bucketName, objectName);
        if (dbObjectInfo == null ||
                (dbObjectInfo.getVersionDeleted() != null && dbObjectInfo.getVersionDeleted())) {
            // means we can't find the object from local.
            return null;
        }
        // object detail is synced from the platform if not yet synced or owned by another user
        if (dbObjectInfo.getSynced() == null ||
                !dbObjectInfo.getSynced() ||
                !StringUtils.equals(dbObjectInfo.getOwnerId(), credential.getUserId())) {
            // syncObject never changes ownerId, so when the caller is not the recorded owner this
            // platform fetch and save happen again on every call, not just the first time.
            dbObjectInfo = syncObject(dbObjectInfo, encryptionConfig, bucketName, objectName, credential, isRequesterPays);
        }
        // Converted with the record's own storage tenant id, not a tenant supplied by the caller.
        return objectConverter.fromPO(dbObjectInfo, dbObjectInfo.getStorageTenantId());
    }

    // Listing comes straight from the platform, not the local db. The bucket owner's display name
    // is handled first, then each listed object's owner is exchanged for the local ownership view
    // of the credential's tenant and a system logger owner is localized. The result object itself
    // is changed in place and returned.
    @Override
    public ListBucketResult listBucketObjectsFromRemote(BucketEx bucket, ListObjectOptions options,
                                                        StorageUserCredential credential, TenantUser currentUser) {
        ownerService.handleDisplayName(bucket.getOwner(), true);
        ListBucketResult result = s3Client.listObjects(bucket, options, credential, currentUser);
        result.getObjectBrief().forEach(obj -> {
            handler.exchangeOwnershipFromRemote(credential.getTenantId(), obj, bucket.getName());
            S3RequestUtils.localizeSystemLogger(obj.getOwner());
        });
        return result;
    }

    // The platform result is accepted only when its key equals the requested object name exactly;
    // any other key, or no result, gives null.
    @Override
    public ListVersionsResult.VersionSummary getObjectVersion(String bucketName, String object, String versionId,
                                                              StorageUserCredential credential) {
        ListVersionsResult.VersionSummary versionSummary = s3Client.getVersion(bucketName, object, versionId, credential);
        return (versionSummary != null && ObjectUtils.equals(versionSummary.getKey(), object)) ? versionSummary : null;
    }

    // Lists versions with the object name as prefix, so other keys that start with it also come
    // back. For object "a", keys "a" and "ab" are both listed, and the filter keeps only key "a"
    // entries flagged as latest. Returns null if none qualify.
    @Override
    public ListVersionsResult.VersionSummary getObjectLatestVersion(String bucketName, String object,
                                                                    StorageUserCredential credential) {
        ListVersionsRequest options = new ListVersionsRequest();
        options.setBucketName(bucketName);
        options.setPrefix(object);
        List<ListVersionsResult.VersionSummary> versionSummaries = s3Client.listVersions(bucketName, options, credential)
                .getVersionSummaries()
                .stream()
                .filter(versionSummary -> ObjectUtils.equals(versionSummary.getKey(), object) && versionSummary.isLatest())
                .collect(Collectors.toList());
        return versionSummaries.stream().findFirst().orElse(null);
    }

    @Override
    public ListVersionsResult listAllVersions(String bucketName, String prefix, boolean onlyLatest,
                                              StorageUserCredential credential) {
        return s3Client.listAllVersions(bucketName, prefix, onlyLatest, credential);
    }

    // Every version's owner is exchanged against the current tenant. The tenant field is filled
    // from the credential only when a non-standard result was requested, so the standard result
    // shape stays unchanged.
    @Override
    public ListVersionsResult listVersions(String bucketName, ListVersionOptions options,
                                           StorageUserCredential credential, String currentTenantId) {
        ListVersionsResult listVersionsResult = s3Client.listVersions(bucketName, options, credential);
        listVersionsResult.getVersionSummaries().forEach(versionSummary -> {
            handler.exchangeOwnership(versionSummary.getOwner(), currentTenantId);
            if ((!options.isStandardResult())) {
                versionSummary.setTenant(credential.getTenantId());
            }
        });
        return listVersionsResult;
    }

    // Fetches directly from the platform with no local lookup, so objects missing from the local
    // db can still be read.
    @Override
    public ObjectBriefEx getObjectFromPlatform(String bucketName, String objectName, String versionId,
                                               ObjectEncryptionConfig encryptionConfig, StorageUserCredential credential,
                                               boolean isRequesterPays) {
        return s3Client.getObject(bucketName, objectName, versionId, encryptionConfig, credential, isRequesterPays);
    }

    // The tenant is cleared on the platform result before it is returned, so no tenant value leaks
    // from the platform response.
    @Override
    public ObjectBriefEx getObjectFromPlatform(String bucketName, StorageUserCredential credential,
                                               ObjectBriefEx object) {
        ObjectBriefEx objectBriefEx = s3Client.getObject(bucketName, credential, object);
        objectBriefEx.setTenant(null);
        return objectBriefEx;
    }

    // Converts the HTTP range into the platform Range using the locally recorded size; a null
    // range stays null and is passed through as is.
    @Override
    public ObjectBriefEx getObjectContent(String bucketName, HttpRange range, StorageUserCredential credential,
                                          ObjectBriefEx object) {
        Range realRange = null;
        if (range != null) {
            ObjectInfo objectInfo = handler.getObjectInfo(bucketName, object.getKey());
            // With no local record the size is unknown, so Long.MAX_VALUE stands in for the length
            // and only the start is resolved; the end stays open.
            if (objectInfo == null) {
                realRange = new Range(range.getRangeStart(Long.MAX_VALUE));
            } else {
                // With a known size of 1000, "bytes=100-" resolves to 100..999 and the suffix
                // "bytes=-200" resolves to 800..999, following Spring's HttpRange rules.
                long objectSize = objectInfo.getSize();
                realRange = new Range(range.getRangeStart(objectSize), range.getRangeEnd(objectSize));
            }
        }
        return s3Client.getObjectContent(bucketName, realRange, credential, object);
    }

    // The platform write happens before the local record is created, so a failed platform write
    // leaves no local row behind.
    @Override
    public ObjectBriefEx createObject(String bucketName, ObjectBriefEx object, boolean overwrite,
                                      StorageUserCredential credential) {
        // The clash check only looks at local records; with overwrite set, an existing object is
        // replaced without checking.
        if (!overwrite) {
            if (handler.objectExists(bucketName, object.getKey())) {
                throw new ConflictException(ErrorCategory.OBJECT_ALREADY_EXISTS, "CREATE_OBJECT_NAME_CLASH", bucketName, object.getKey());
            }
        }
        ObjectBriefEx result = s3Client.createObject(bucketName, object, credential);
        // Record the created object in the repository.
        handler.createRepositoryObject(bucketName, credential, result);
        return result;
    }

    // Runs in one transaction, so the local record writes made here are committed together.
    @Override
    @Transactional
    public ObjectBriefEx copyObject(CopyRequest copyRequest, StorageUserCredential credential) {
        String destinationBucket = copyRequest.getDestinationBucket();
        String destinationObject = copyRequest.getDestinationObject();
        boolean overwrite = copyRequest.isOverwrite();
        ObjectBriefEx destObj = new ObjectBriefEx();
        destObj.setKey(copyRequest.getDestinationObject());
        // The existence check is skipped both when overwriting and when the copy is meant to
        // become a new version of an existing destination.
        if (!overwrite && !copyRequest.isCreateObjectAsNewVersion()) {
            // check if the destination object already exist. If it already exist, throw the existing exception.
            if (handler.objectExists(destinationBucket, destinationObject)) {
                throw new ConflictException(ErrorCategory.OBJECT_ALREADY_EXISTS, "COPY_OBJECT_CONFLICT", destinationBucket);
            }
        }
        String sourceBucket = copyRequest.getSourceBucket();
        String sourceObject = copyRequest.getSourceObject();
        ObjectInfo objInfo = handler.getObjectInfo(sourceBucket, sourceObject);
        // The content type of the source's local record is passed to the platform copy; it is null
        // when the source is unknown locally.
        String contentType = objInfo == null ? null : objInfo.getContentType();
        if (objInfo != null && objInfo.getVersionDeleted() != null
                && Boolean.TRUE.equals(objInfo.getVersionDeleted())) {
            // the source object is deleted, so only an explicit older version can be copied.
            if (StringUtils.isBlank(copyRequest.getSourceVersionId())) {
                throw new NoSuchResourceException(ErrorCategory.NO_SUCH_KEY, sourceObject, sourceBucket);
            }
            // the latest version of a deleted object cannot be used as copy source
            if (copyRequest.getSourceVersionId().equals(objInfo.getLatestVersionId())) {
                throw new InvalidArgumentException("ERROR_INVALID_SOURCE_OBJECT", sourceObject);
            }
        }
        // On success the platform result, not the placeholder built above, is recorded and
        // returned.
        try {
            destObj = s3Client.copyObject(copyRequest, contentType, credential);
            handler.createRepositoryObject(destinationBucket, credential, destObj);
            return destObj;
        } catch (ConflictException ce) {
            if (!handler.objectExists(destinationBucket, destinationObject)) {
                handler.createRepositoryObject(copyRequest.getDestinationBucket(), credential, destObj);
                return destObj;
            }
            throw new BadRequestException(ce, ErrorCategory.OBJECT_ALREADY_EXISTS,
                    PLATFORM_CREATE_OBJECT_ERROR, destinationBucket, destinationObject);
        }
    }

    // Removes the object on the platform, then the local record for the same key and version. A
    // null version id deletes the object itself; a set version id deletes that version, passing
    // the governance-bypass flag and MFA value.
    @Override
    public void deleteObject(String bucketName, StorageUserCredential credential,
                             StorageUserCredential bucketOwner, ObjectBriefEx object) {
        try {
            if (object.getVersionId() == null) {
                s3Client.deleteObject(bucketName, object.getKey(), credential, object.isRequesterPays());
            } else {
                s3Client.deleteVersion(bucketName, object.getKey(), object.getVersionId(), credential,
                        object.isBypassGovernanceRetention(), object.getMfa());
            }
        } catch (NotFoundException nfe) {
            logger.info("Object {} / {} does not exist on storage platform", bucketName, object.getKey());
        } catch (com.amazonaws.AmazonServiceException ase) {
            // a 404 for an object known locally only needs the local record removed
            if (ase.getStatusCode() == HttpStatus.NOT_FOUND.value() && handler.objectExists(bucketName, object.getKey())) {
                logger.warn("Object does not exist on storage platform", ase);
            } else {
                throw ase;
            }
        }
        // The key and version pair is turned into the map of original objects that
        // deleteRepositoryObjects expects, removing the local row for the bucket owner.
        handler.deleteRepositoryObjects(bucketName,
                new ObjectVersionMapBuilder()
                        .addObjectVersion(object.getKey(), object.getVersionId())
                        .build()
                        .originObjects(), bucketOwner);
    }

    // The transaction is not rolled back for AmazonServiceException, so local removals made in the
    // finally block are kept even if such an exception leaves the method.
    @Override
    @Transactional(noRollbackFor = AmazonServiceException.class)
    public MultiObjectDeleteResultEx deleteObjects(String bucketName, MultiObjectDeleteEx multiDelete,
                                                   StorageUserCredential credential, StorageUserCredential bucketOwner) {
        MultiObjectDeleteResultEx result = new MultiObjectDeleteResultEx(MultiDeleteHelper.initMultiDelResult());
        // Collects every key sent in a batch call that returned; a batch whose platform call
        // throws is never added, so its keys stay in the local db.
        List<ObjectRef> deleted = new ArrayList<>();
        try {
            iterativelyDelObjects(bucketName, multiDelete, credential, result, deleted);
        } catch (AmazonServiceException ase) {
            // A service error stops further batches, and MultiDeleteHelper decides how a not-found
            // error is treated; earlier batches stay deleted.
            MultiDeleteHelper.handleNotFound(bucketName, handler, ase);
        } finally {
            // the local records are only removed when the bucket owner is known
            if (bucketOwner != null) {
                // Local rows are removed for every key of the completed batches, including keys
                // the platform listed as errors in its result.
                ObjectVersionMapBuilder builder = new ObjectVersionMapBuilder();
                builder.addObjectVersions(deleted);
                handler.deleteRepositoryObjects(bucketName,
                        builder.build().originObjects(), bucketOwner);
            }
        }
        return result;
    }

    // The taskService used here is the parameter, not the injected field of the same name.
    @Override
    public MultiObjectDeleteResultEx deleteAll(DeleteAllOptions deleteAllOptions,
                                               StorageUserCredential credential, TaskService taskService) {
        // Asynchronous deletion runs in the background and is tracked by a task.
        if (deleteAllOptions.isDeleteAsync()) {
            // In async mode a multi-delete task is created for the bucket and prefix, the work is
            // handed to AsyncS3Handler, and a result flagged true is returned at once without
            // waiting.
            Task task = taskService.createTask(new S3TaskBuilder().createMultiDeleteObjectsTask(
                            deleteAllOptions.getBucketName(), deleteAllOptions.getPrefix()),
                    credential);
            AsyncS3Handler.deleteAll(deleteAllOptions, credential,
                    handler, s3Client, taskService, task);

            return new MultiObjectDeleteResultEx(true);
        }

        // Synchronous deletion runs in the caller's thread with a progress reporter that does
        // nothing, and wraps the platform result.
        MultiObjectDeleteResult result = MultiDeleteHelper.doDeleteAll(deleteAllOptions,
                handler, s3Client, credential, S3ClientImpl.ProgressReporter.dummyProgressReporter());
        return new MultiObjectDeleteResultEx(result);
    }

    @Override
    public Page<ObjectBriefEx> listBucketObjects(String bucketName, String currentTenantId,
                                                ObjectsPageOptions options, String prefix, boolean includeFolders, StorageUserCredential credential) {

        // The filter and order are validated against the "object" schema before any query is
        // built, so invalid fields fail early.
        schemaService.validate("object", options.getFilter(), options.getOrder());

        String bucketPath = StorageClientHelper.getBucketPath(ContextHolder.getPlatformName(), bucketName);

        String platformTenantId = (credential == null ? null : credential.getPlatformTenantId());

        GenericRSQLSpecification.Options filterOptions =
                new GenericRSQLSpecification.Options(true, options.isRsqlFilter());
        // Pattern for paths nested below the prefix level. With bucket path P and prefix docs/, it
        // is P/docs/%/% after the prefix is encoded, which matches anything with another slash
        // after docs/.
        String notSubFolderPattern = bucketPath + "/" + (StringUtils.isBlank(prefix) ? "" :
                DataServiceUtils.encodedQuerySpec(prefix)) + "%/%";
        // Conditions are joined with AND: the caller's filter, the bucket path, the platform
        // tenant (only on ECS with a non-blank tenant), exclusion of nested paths unless folders
        // are included, and, unless deleted items are wanted, rows whose versionDeleted is false
        // or that pass the one-argument match on that attribute.
        Specification<Object> querySpec =
                new QuerySpecBuilder(FilterUtils.getFilterSpec(filterOptions, options.getFilter()))
                        .and(SpecHelper.matches(true, BUCKET_PATH, bucketPath))
                        .andIf(PlatformType.ECS == ContextHolder.getPlatformType() && !StringUtils
                                .isBlank(platformTenantId))
                        .then(SpecHelper.tenantEquals(platformTenantId))
                        .andIf(!includeFolders)
                        .then(SpecHelper.notMatch(true, PATH, notSubFolderPattern))
                        .andIf(!options.isIncludeDeleted())
                        .then(SpecHelper.or(SpecHelper.matches(VERSION_DELETED, Boolean.FALSE.toString()),
                                SpecHelper.matches(VERSION_DELETED)))
                        .build();

        Page<ObjectBriefEx> result = queryObjects(querySpec, options, currentTenantId);
        // When the bucket's features are known, every returned item takes the bucket's object-lock
        // setting; otherwise the items are left as converted.
        BucketFeatures bucketFeatures = handler.getBucketFeatures(bucketPath);
        if (bucketFeatures != null) {
            result.getItems().forEach(objectBriefEx -> objectBriefEx.setObjectLock(bucketFeatures.isObjectLock()));
        }

        return result;
    }

    // The filter is validated against the "folder" schema, and no bucket or tenant condition is
    // added beyond the caller's filter.
    @Override
    public Page<Folder> listBucketFolders(String tenantId, ObjectsPageOptions options) {

        schemaService.validate("folder", options.getFilter(), options.getOrder());

        GenericRSQLSpecification.Options filterOptions =
                new GenericRSQLSpecification.Options(true, options.isRsqlFilter());
        Specification<Object> querySpec =
                new QuerySpecBuilder(FilterUtils.getFilterSpec(filterOptions, options.getFilter())).build();
        Page<Folder> folderPage = queryFolders(querySpec, options);
        // unless deleted items are requested, drop empty folders whose folder object is deleted
        if (options.isIncludeDeleted()) {
            return folderPage;
        }

        // One object query looks up which of this page's folder paths still have a live folder
        // object; at most objectListLimit matches are returned.
        List<String> notDeletedFolder = queryNotDeletedFolders(tenantId, folderPage.getItems().stream()
                        .map(Folder::getPath).collect(Collectors.toList()),
                0, appEnv.getObjectListLimit());
        // A folder is kept if it holds objects, or if it is not virtual and its folder object is
        // not deleted; empty virtual folders are always dropped here.
        List<Folder> folders = folderPage.getItems().stream()
                .filter(folder -> folder.getCount() > 0 ||
                        (!folder.getVirtual() && notDeletedFolder.contains(folder.getPath())))
                .collect(Collectors.toList());

        // The total is reduced only by the items dropped from this page. For example, a page of 10
        // with total 25 and 3 dropped becomes 7 items with total 22.
        if (folders.size() != folderPage.getItems().size()) {
            folderPage.setTotal(folderPage.getTotal() - (folderPage.getItems().size() - folders.size()));
            folderPage.setItems(folders);
        }

        return folderPage;
    }

    // Object listing across vApp buckets for the caller; the shared flag switches between the
    // caller's own vApp buckets and objects shared by others.
    @Override
    public Page<ObjectBriefEx> listVAppObjects(ObjectsPageOptions options, boolean shared,
                                               StorageUserCredential credential, String prefix) {
        schemaService.validate("object", options.getFilter(), options.getOrder());

        QuerySpecBuilder specBuilder = getVAppQuerySpecBuilder(
                options, false, shared, credential, prefix);
        return queryObjects(specBuilder.build(), options, credential.getTenantId());
    }

    // Folder listing uses the folder form of the vApp spec, which carries no tenant or sharing
    // conditions and skips schema validation.
    @Override
    public Page<Folder> listVAppFolders(PageOptions options, boolean shared,
                                        StorageUserCredential credential, String prefix) {

        return queryFolders(getVAppQuerySpecBuilder(options,
                true, shared, credential, prefix).build(), options);
    }

    // The "%" after the vApp prefix stands for any vApp bucket name, so folders at the given
    // prefix are matched across all vApp buckets. For prefix "x/" the path pattern is the bucket
    // path of the vApp prefix plus "%/x/".
    @Override
    public Page<Folder> listAllFoldersForTheVApp(PageOptions options, StorageUserCredential credential, String prefix) {
        String folderPath = StorageClientHelper.getBucketPath(ContextHolder.getPlatformName(),
                ReservedPrefix.VCD_VAPP.prefix + "%/" + prefix);
        QuerySpecBuilder builder = new QuerySpecBuilder(SpecHelper.matches(PATH, folderPath));
        return queryFolders(builder.build(), options);
    }

    // Combines the caller's filter with the vApp bucket-path spec. For object queries it also adds
    // the platform-tenant restriction for authenticated users and the sharing conditions.
    private QuerySpecBuilder getVAppQuerySpecBuilder(PageOptions options, boolean queryFolder, boolean shared,
                                                     StorageUserCredential credential, String prefix) {

        GenericRSQLSpecification.Options filterOptions =
                new GenericRSQLSpecification.Options(true, options.isRsqlFilter());
        QuerySpecBuilder specBuilder =
                new QuerySpecBuilder(FilterUtils.getFilterSpec(filterOptions, options.getFilter()))
                        .and(vAppBucketNameSpecification(queryFolder, shared, credential, prefix));

        // we don't need the filter for folder query
        if (queryFolder) {
            return specBuilder;
        }

        // restrict to the platform tenant for authenticated users
        specBuilder.andIf(UserHelper.isAuthenticatedUser(credential)).then(
                SpecHelper.matches(true, TENANT_ID, credential.getPlatformTenantId()));

        // Shared mode excludes the caller's own objects and keeps only those with TENANT or PUBLIC
        // sharing status.
        if (shared) {
            specBuilder.and(SpecHelper.notMatch(OWNER_ID, credential.getUserId()))
                    .and(SpecHelper.or(SpecHelper.matches(SHARING_STATUS,
                                    SharingStatus.TENANT.name()),
                            SpecHelper.matches(SHARING_STATUS, SharingStatus.PUBLIC.name())));
        }
        return specBuilder;
    }

    // Chooses which bucket paths a vApp query may touch. Shared mode and tenant admins match every
    // vApp bucket, with admin folder queries limited to buckets of their own tenant. Other users
    // match only their own vApp bucket names.
    private Specification<Object> vAppBucketNameSpecification(boolean queryFolder, boolean shared,
                                                              StorageUserCredential credential, String prefix) {
        // A blank or whitespace-only prefix is treated as empty, so the path patterns start right
        // at the bucket root.
        prefix = StringUtils.isBlank(prefix) ? "" : prefix;
        if (shared) {
            // shared vApp objects are searched across all vApp buckets
            String bucketPath = StorageClientHelper.getBucketPath(ContextHolder.getPlatformName(),
                    VAPP_BUCKET_PATH_ALL);
            return matchBucketPathWithNoSubFolders(queryFolder, prefix, bucketPath);
        }

        // a tenant admin sees the vApps across all the vApp buckets.
        boolean isAdmin = credential.getUserRole() == TenantUser.Role.TENANT_ADMIN;
        if (isAdmin) {
            String bucketPathAll = StorageClientHelper.getBucketPath(ContextHolder.getPlatformName(),
                    VAPP_BUCKET_PATH_ALL);
            // need to filter out the folders owned by other tenants.
            if (queryFolder) {
                return isCurrentUserFolder(credential, bucketPathAll).and(
                        matchBucketPathWithNoSubFolders(queryFolder, prefix, bucketPathAll));
            }
            return matchBucketPathWithNoSubFolders(queryFolder, prefix, bucketPathAll);
        }

        // For non admin users
        String bucketPathNew = StorageClientHelper.getBucketPath(ContextHolder.getPlatformName(),
                VAppHelper.getVAppBucketName(credential.getUsername(),
                        credential.getPlatformTenantId(), appEnv.getRegion()));
        // A tenant alias exists when the credential's tenant id differs from its platform tenant
        // id.
        boolean hasAlias = !credential.getTenantId().equals(credential.getPlatformTenantId());

        // with a tenant alias only the new vApp bucket name is used
        if (hasAlias) {
            return matchBucketPathWithNoSubFolders(queryFolder, prefix, bucketPathNew);
        } else {
            // the old vApp bucket name is based on the userId.
            String bucketPathOld = StorageClientHelper.getBucketPath(ContextHolder.getPlatformName(),
                    ReservedPrefix.VCD_VAPP.prefix + credential.getUserId());
            // Without an alias both names are matched: the new one built from username, platform
            // tenant and region, and the old one built from the vApp prefix and the user id.
            return matchBucketPathWithNoSubFolders(queryFolder, prefix, bucketPathNew, bucketPathOld);
        }
    }

    // Matches folders whose parent equals a bucket path plus "/", taken from buckets whose
    // tenantId equals the credential's tenant, which keeps only folders lying directly at the root
    // of such buckets.
    private Specification<Object> isCurrentUserFolder(StorageUserCredential credential, String bucketPath) {

        // select the folders whose parent is the path of a bucket with the credential's tenantId
        return (Specification & Serializable) (root, query, builder) -> {
            Subquery<String> subquery = query.subquery(String.class);

            Root<BucketInfo> subroot = subquery.from(BucketInfo.class);
            Predicate subPredicate = builder.equal(subroot.get(TENANT_ID), credential.getTenantId());
            subquery.select(builder.concat(subroot.get(PATH), "/")).where(subPredicate);
            return builder.in(root.get("parent")).value(subquery);
        };
    }

    // Matches records whose bucket path belongs to a bucket typed VAPP. It stands in for the "*"
    // wildcard path, which the plain path match cannot use.
    private Specification<Object> inVAppBuckets() {
        return (Specification & Serializable) (root, query, builder) -> {
            Subquery<String> subquery = query.subquery(String.class);
            Root<BucketInfo> subroot = subquery.from(BucketInfo.class);
            Predicate subPredicate = builder.equal(subroot.get("bucketType"), BucketType.VAPP);
            subquery.select(subroot.get(PATH)).where(subPredicate);
            return builder.in(root.get(BUCKET_PATH)).value(subquery);
        };
    }

    // Builds, for each bucket path, an AND of conditions and joins the paths with OR; with no
    // paths it returns null. For path P and prefix a/, an object query needs a path not like
    // P/a/%/%, the bucket match and a path like P/a/%.
    private Specification<Object> matchBucketPathWithNoSubFolders(boolean queryFolder, String prefix, String... bucketPaths) {
        if (ArrayUtils.isEmpty(bucketPaths)) {
            return null;
        }

        List<Specification<Object>> generalSpecs = new ArrayList<>();
        String folderPath = StringUtils.isBlank(prefix) ? "" : prefix;

        Arrays.stream(bucketPaths).forEach(path -> {
            String notSubFolderPattern = path + "/" + folderPath + "%/%";
            List<Specification<Object>> specs = new ArrayList<>();
            // exclude entries nested deeper than the prefix level
            if (queryFolder) {
                // folder paths end with '/'
                specs.add(SpecHelper.notMatch(true, PATH, notSubFolderPattern + "/"));
            } else {
                specs.add(SpecHelper.notMatch(true, PATH, notSubFolderPattern));
            }

            if (queryFolder) {
                // For folders the direct parent must equal the bucket path plus the prefix, which
                // limits results to one level.
                specs.add(SpecHelper.matches("parent", path + "/" + folderPath));
            } else if (StringUtils.endsWith(path, VAPP_BUCKET_PATH_ALL)) {
                specs.add(inVAppBuckets());
            } else {
                specs.add(SpecHelper.matches(true, true, BUCKET_PATH, path));
            }

            // objects under a prefix must have a path starting with that prefix.
            if (!queryFolder && StringUtils.isNotBlank(prefix)) {
                specs.add(SpecHelper.matches(PATH, path + "/" + folderPath + "%"));
            }
            generalSpecs.add(SpecHelper.and(specs.toArray(new Specification[0])));
        });
        return SpecHelper.or(generalSpecs.toArray(new Specification[0]));
    }

    // ACL reads and writes in the methods below go straight to the platform; no local record is
    // read or changed.
    @Override
    public AccessControlPolicy getObjectAcl(String bucketName, String objectName, StorageUserCredential credential,
                                            String versionId, boolean isRequesterPays) {
        return s3Client.getObjectAcl(bucketName, objectName, credential, versionId, isRequesterPays);
    }

    @Override
    public void setObjectAcl(String bucketName, String objectName,
                             AccessControlPolicy policy, StorageUserCredential credential,
                             String versionId, boolean isRequesterPays) {
        s3Client.setObjectAcl(bucketName, objectName, policy, credential, versionId, isRequesterPays);
    }

    @Override
    public void setObjectAcl(String bucketName, String objectName,
                             CannedAcl cannedAcl, StorageUserCredential credential,
                             String versionId, boolean isRequesterPays) {
        s3Client.setObjectAcl(bucketName, objectName, cannedAcl, credential, versionId, isRequesterPays);
    }

    // A null or empty tenant list returns without touching the platform. Otherwise storage tenants
    // are synced one after another, each with its own tracking id and metrics.
    @Override
    public void syncBucketsByTenantIds(List<TenantInfo> includedTenants, String jobName, Task task) {
        logger.debug("Start syncing buckets from platform ...");

        if (CollectionUtils.isEmpty(includedTenants)) {
            return;
        }
        // a storage tenant maps to one or more vcd tenants.
        Map<String, Set<TenantInfo>> includedTenantsMap = s3Client.listStorageTenantsByTenantIds(includedTenants);
        logger.debug("There are {} storage tenants to sync.", includedTenantsMap.size());
        if (logger.isDebugEnabled()) {
            includedTenantsMap.forEach((storageTenantId, vcdTenantIds) -> {
                logger.debug("Found {} vcdTenantIds mapping to storageTenantId {}", vcdTenantIds.size(), storageTenantId);
            });
        }
        // now use the storage tenantId to get the buckets from platform.
        includedTenantsMap.keySet().forEach(storageTenantId -> syncBucketsByStorageTenantId(
                storageTenantId, includedTenantsMap, jobName, task));
        logger.debug("End syncing buckets from platform ......");
    }

    // Syncs one storage tenant. Its vCD tenants are marked RUNNING first, the platform buckets are
    // listed using the first vCD tenant id, and local buckets missing on the platform are deleted
    // before the remaining buckets are synced.
    private void syncBucketsByStorageTenantId(String storageTenantId, Map<String, Set<TenantInfo>> includedTenantsMap, String jobName, Task task) {
        List<TenantInfo> vcdTenants = new ArrayList<>(includedTenantsMap.get(storageTenantId));
        List<String> vcdTenantIds = vcdTenants.stream().map(TenantInfo::getId).collect(Collectors.toList());
        // syncStatus means whether this job completed or not, bucketJobStatusMetrics means whether this job completed
        // successfully or not.
        String trackingId = JobSyncUtil.generateTrackId(jobName);
        Map<String, String> bucketsJobMetricsMap = JobSyncUtil.getDefaultBucketJobMetrics();
        logger.debug("Start syncing buckets from storage tenant {} ...", storageTenantId);
        try {
            // Even on this early return the finally block runs: the sync-info update loops over an
            // empty list, and the task progress is still computed.
            if (CollectionUtils.isEmpty(vcdTenants)) {
                logger.warn("The mapped vCD Tenants for storage tenant {} are empty.", storageTenantId);
                return;
            }
            updateEntitySyncInfo(vcdTenantIds, jobName, JobSyncStatus.RUNNING, null, trackingId);
            Map<StorageUserCredential, List<BucketEx>> buckets = s3Client.listBucketsByStorageTenantId(storageTenantId, vcdTenantIds.get(0));
            logger.debug("There are {} buckets on server side for storage tenant {} ...", buckets.size(), storageTenantId);
            if (buckets.isEmpty()) {
                // no buckets on the platform, so drop all of them from DB.
                dropAllBucketsFromDB(bucketsJobMetricsMap, storageTenantId, null, trackingId);
            } else {
                // The comparison uses the full distinct bucket list before syncing buckets are
                // filtered out; the filter edits these same lists, so running it first would make
                // buckets that are being synced look missing and get them deleted locally.
                compareAndRemoveNotExistBuckets(bucketsJobMetricsMap, buckets.values().stream().flatMap(Collection::stream).distinct().collect(Collectors.toList()), storageTenantId, null, trackingId);
                buckets.forEach((cred, bucketList) -> removeSyncingBuckets(bucketList, storageTenantId));
                syncBucketsByCredential(buckets, bucketsJobMetricsMap, trackingId);
            }
        } catch (Exception e) {
            // The error is marked in the job metrics and logged with the tracking id but not
            // rethrown, so the remaining storage tenants are still synced.
            JobSyncUtil.setBucketJobStatusMetrics(bucketsJobMetricsMap, true);
            logger.error(MessageBundle.INSTANCE.get(
                    "ERROR_SYNC_BUCKETS_WITH_TRACKING", trackingId, storageTenantId), e);
        } finally {
            // Always runs: the vCD tenants are set to COMPLETED, or to FAILED if the metrics
            // report a failure, and the task progress is updated from the metrics.
            updateEntitySyncInfo(vcdTenantIds, jobName, JobSyncStatus.COMPLETED, bucketsJobMetricsMap, trackingId);
            computeProgressAndUpdateTask(task, bucketsJobMetricsMap);
        }
        logger.debug("End syncing buckets from storage tenant {} ...", storageTenantId);
    }

    // Does nothing outside the store-DB context or without a task. The task is reloaded by id so
    // the latest stored metadata is used; a sorted copy is updated with the synced bucket and
    // object counts.
    private void computeProgressAndUpdateTask(Task task, Map<String, String> bucketsJobMetricsMap) {
        if (!ContextHolder.isStoreDBContext() || task == null) {
            return;
        }
        long currentBuckets = JobSyncUtil.getSyncedMetrics(bucketsJobMetricsMap, true);
        long currentObjects = JobSyncUtil.getSyncedMetrics(bucketsJobMetricsMap, false);
        task = taskService.getTask(task.getId());
        Map<String, String> metadata = new TreeMap<>(task.getMetadata());
        boolean updateNewProgress = TaskMetadataConverter.computeNewMetadataAndProgress(metadata,
                currentBuckets, currentObjects,
                task.getProgress());
        task.setMetadata(metadata);
        task.setStatus(Task.TaskStatus.RUNNING);
        // When progress moved, the reason text, virtual progress and end date are updated together
        // with a full task update; otherwise only the metadata is compared and saved.
        if (updateNewProgress) {
            task.setReason(MessageBundle.INSTANCE.get("SYNC_JOB_FOR_BUCKETS_DETAIL",
                    metadata.get("BUCKETS_SYNCED_NUMBER"),
                    metadata.get("OBJECTS_SYNCED_NUMBER")));
            task.setProgress(TaskHelper.getVirtualProgress(task.getProgress(), true));
            // end date is only update when progress move
            task.setEndDate(new Date());
            taskService.updateTask(task, false, true);
        } else {
            // if progress not move, only need to store metadata
            taskService.compareAndSaveTaskMetadata(task);
        }
    }

    // Makes one task lookup per bucket and removes buckets with a running s3_sync_bucket task from
    // the list held in the caller's map, so they are skipped by the sync step.
    private void removeSyncingBuckets(List<BucketEx> bucketsFromPlatform, String storageTenantId) {
        // skip the buckets that already have a running sync task.
        Iterator<BucketEx> bucketsIterator = bucketsFromPlatform.iterator();
        while (bucketsIterator.hasNext()) {
            BucketEx bucketEx = bucketsIterator.next();
            List<TaskInfo> syncingTask = taskService.getSyncingTask(storageTenantId, bucketEx.getName(), "s3_sync_bucket");
            if (!syncingTask.isEmpty()) {
                // Removal goes through the iterator because removing from the list while looping
                // over it with forEach would throw ConcurrentModificationException.
                bucketsIterator.remove();
                logger.debug("Skip bucket {} of tenant {} because it is syncing.", bucketEx.getName(), storageTenantId);
            }
        }
    }

    // Platform buckets are indexed by path, so paths must be unique in the list; Collectors.toMap
    // throws IllegalStateException on a duplicate path. A null userId compares every local bucket
    // of the storage tenant; otherwise only that owner's buckets are compared.
    private void compareAndRemoveNotExistBuckets(Map<String, String> bucketsJobMetricsMap, List<BucketEx> bucketsFromPlatform,
                                                 String storageTenantId, String userId, String trackingId) {
        // find the buckets on our side but not exist from query
        List<BucketInfo> toRemove = new LinkedList<>();
        Map<String, BucketEx> bucketMapFromPlatform = bucketsFromPlatform.stream().collect(
                Collectors.toMap(BucketEx::getPath, Function.identity()));
        org.springframework.data.domain.Page<BucketInfo> bucketInfoPage = handler.findAllBuckets(userId == null ?
                        getQuerySpec(storageTenantId) : getQuerySpec(storageTenantId, userId),
                0L);
        populateBucketsToRemove(bucketMapFromPlatform, toRemove, bucketInfoPage);
        // All pages are scanned before anything is deleted, so removals cannot shift later page
        // offsets while scanning.
        while (bucketInfoPage.hasNext()) {
            Pageable pageable = bucketInfoPage.nextPageable();
            bucketInfoPage = handler.findAllBuckets(userId == null ? getQuerySpec(storageTenantId)
                            : getQuerySpec(storageTenantId, userId),
                    pageable.getOffset());
            populateBucketsToRemove(bucketMapFromPlatform, toRemove, bucketInfoPage);
        }
        removeNotExistBucketsFromDB(toRemove, bucketsJobMetricsMap, storageTenantId, trackingId);
    }

    private void populateBucketsToRemove(Map<String, BucketEx> bucketMapFromPlatform, List<BucketInfo> toRemove,
                                         org.springframework.data.domain.Page<BucketInfo> bucketInfoPage) {
        bucketInfoPage.forEach(bucketInfo -> {
            // collect the buckets missing on the platform
            if (!bucketMapFromPlatform.keySet().contains(bucketInfo.getPath())) {
                toRemove.add(bucketInfo);
            }
        });
    }

    private void dropAllBucketsFromDB(Map<String, String> bucketsJobMetricsMap, String storageTenantId,
                                      String userId, String trackingId) {
        // remove all the buckets from db; each pass removes the first page, so the query always starts at offset 0.
        org.springframework.data.domain.Page<BucketInfo> bucketInfoPage = handler.findAllBuckets(userId == null ?
                        getQuerySpec(storageTenantId) : getQuerySpec(storageTenantId, userId),
                0L);
        // When the first query reports 3 pages, this removes the first page here and then at most
        // two more passes re-read offset 0, stopping early when a page comes back empty.
        removeNotExistBucketsFromDB(bucketInfoPage.getContent(), bucketsJobMetricsMap, storageTenantId, trackingId);
        int currentPage = 1;// current is 0, start from 1
        int pageTotal = bucketInfoPage.getTotalPages();
        while (bucketInfoPage.getNumberOfElements() > 0 && currentPage < pageTotal) {
            bucketInfoPage = handler.findAllBuckets(userId == null ? getQuerySpec(storageTenantId) :
                            getQuerySpec(storageTenantId, userId),
                    0L);
            currentPage++;
            removeNotExistBucketsFromDB(bucketInfoPage.getContent(), bucketsJobMetricsMap, storageTenantId, trackingId);
        }
    }

    // Each missing bucket is removed with its owner's credential, looked up by bucket name and
    // storage tenant; the debug log shows the list size and the action's result.
    private void removeNotExistBucketsFromDB(List<BucketInfo> buckets, Map<String, String> bucketsJobMetricsMap,
                                              String storageTenantId, String trackingId) {
        buckets.forEach(bucket -> {
            List<Long> removedObjects = deleteNotExistBucketFromDB(
                    userCredentialService.getBucketOwnerCredential(bucket.getName(), storageTenantId),
                    bucket.getPath(), trackingId, bucketsJobMetricsMap);
            if (logger.isDebugEnabled()) {
                logger.debug("Removed buckets number {} and objects number {} from DB on storageTenantId {} ",
                        buckets.size(), removedObjects, storageTenantId);
            }
        });
    }

    // Runs a single DeleteNotExistBucketsAction over the range 0..1 through SyncTasks and returns
    // its list of Long results; as a protected method, subclasses can replace it.
    protected List<Long> deleteNotExistBucketFromDB(StorageUserCredential credential,
                                                    String bucketPath, String trackingId,
                                                    Map<String, String> bucketsJobMetricsMap) {
        return SyncTasks.run(new SyncTasks.SyncTask<>(0, 1,
                new DeleteNotExistBucketsAction(s3Client, credential,
                        handler, bucketPath, trackingId, bucketsJobMetricsMap)));
    }

    // Selects local buckets of the storage tenant on the current platform; the overload below also
    // restricts to one owner id.
    private Specification<Object> getQuerySpec(String storageTenantId) {
        return new QuerySpecBuilder().and(SpecHelper.tenantEquals(storageTenantId))
                .and(SpecHelper.platformEquals(ContextHolder.getPlatformName()))
                .build();
    }

    private Specification<Object> getQuerySpec(String storageTenantId, String userId) {
        return new QuerySpecBuilder().and(SpecHelper.tenantEquals(storageTenantId))
                .and(SpecHelper.ownerIdEquals(userId))
                .and(SpecHelper.platformEquals(ContextHolder.getPlatformName()))
                .build();
    }

    // Only writes in the store-DB context. For each vCD tenant the sync row for this job and
    // platform is loaded, or created from the tenant record, which must exist or NotFoundException
    // TENANT_NOT_FOUND is thrown.
    private void updateEntitySyncInfo(List<String> vcdTenantIds, String jobName, JobSyncStatus status,
                                      Map<String, String> bucketsJobMetricsMap, String trackingId) {
        if (!ContextHolder.isStoreDBContext()) {
            return;
        }
        vcdTenantIds.forEach(t -> {
            Optional<EntitySyncInfo> globalBucketSyncInfo = entitySyncInfoRepository
                    .findOneByEntityIdAndJobNameAndPlatform(t,
                            jobName, ContextHolder.getPlatformName());
            EntitySyncInfo syncInfo;
            if (!globalBucketSyncInfo.isPresent()) {
                TenantInfo tenantInfo = tenantInfoRepository.findById(t)
                        .orElseThrow(() -> new com.vmware.voss.error.NotFoundException("TENANT_NOT_FOUND"));
                syncInfo = new EntitySyncInfo(t, tenantInfo.getName(), EntitySyncInfo.EntityType.TENANT,
                        JobSyncName.GLOBAL_BUCKET_SYNC_JOB.getJobName(), ContextHolder.getPlatformName());
            } else {
                syncInfo = globalBucketSyncInfo.get();
            }

            // save the tracking Id to db for log usage
            syncInfo.setTrackId(trackingId);

            // Mark the status to failed if the job metrics report a failure.
            if (JobSyncStatus.COMPLETED == status && !JobSyncUtil.getBucketJobStatusMetrics(bucketsJobMetricsMap)) {
                syncInfo.setSyncStatus(JobSyncStatus.FAILED.name());
            } else {
                syncInfo.setSyncStatus(status.name());
            }

            // Tags are replaced with the current metric entries only when metrics are given, so
            // the RUNNING update keeps the previous tags.
            if (bucketsJobMetricsMap != null) {
                syncInfo.setTags(bucketsJobMetricsMap.entrySet().stream()
                        .map(e -> new JobSyncEntityTag(e.getKey(), e.getValue()))
                        .collect(Collectors.toList()));
            }

            // The end date is cleared while running and set when finished, so a row with no end
            // date marks a sync in progress; saveAndFlush writes each row right away.
            if (JobSyncStatus.RUNNING == status) {
                syncInfo.setLastEndDate(null);
            } else {
                syncInfo.setLastEndDate(new Date());
            }
            entitySyncInfoRepository.saveAndFlush(syncInfo);
        });
    }

    // Syncs each credential's buckets in turn. The whole map goes to the action so it can see
    // every credential, and the returned tags are added to the metrics only in the store-DB
    // context.
    @Override
    public void syncBucketsByCredential(Map<StorageUserCredential, List<BucketEx>> buckets, Map<String, String> bucketsJobMetricsMap, String trackingId) {

        buckets.forEach((cred, bucketList) -> {
            List<JobSyncEntityTag> bucketsSyncInfo = getBucketsSyncInfo(buckets, cred, bucketList, trackingId);
            logger.debug("Synced {} objects for user {} on tenant {}", bucketsSyncInfo.size(), cred.getUserId(), cred.getTenantId());
            if (ContextHolder.isStoreDBContext()) {
                JobSyncUtil.addBucketJobMetrics(bucketsJobMetricsMap, bucketsSyncInfo);
            }
        });
    }

    // Runs a GetBucketsAction over the index range 0..bucketList.size() with the tracking id;
    // protected so subclasses can change how a credential's buckets are synced.
    protected List<JobSyncEntityTag> getBucketsSyncInfo(Map<StorageUserCredential, List<BucketEx>> buckets,
                                                        StorageUserCredential credential, List<BucketEx> bucketList,
                                                        String trackingId) {
        return SyncTasks.run(new SyncTasks.SyncTask<>(0, bucketList.size(),
                new GetBucketsAction(bucketList, buckets.keySet(),
                        new CommonActionRequest(credential, handler, tenantAliasService,
                                platformBeanFactory), trackingId, appEnv)));
    }

    // Syncs buckets for the given owners without a tracking id, metrics or sync-info rows.
    // Credentials with no buckets are skipped, and any exception is logged and turns the result
    // into false instead of propagating.
    @Override
    public boolean syncCache(List<String> includedTenants) {
        boolean success = true;
        logger.debug("Start syncing buckets from platform ...");
        try {
            Map<StorageUserCredential, List<BucketEx>> buckets = s3Client.listBucketsByOwners(includedTenants);
            if (logger.isDebugEnabled()) {
                buckets.forEach((cred, bucket) ->
                        logger.debug("Found {} buckets for user {} on tenant {}",
                                bucket.size(), cred.getUserId(), cred.getTenantId())
                );
            }
            buckets.forEach((cred, bucketList) -> {
                if (!bucketList.isEmpty()) {
                    List<JobSyncEntityTag> objects = SyncTasks.run(
                            new SyncTasks.SyncTask<>(0, bucketList.size(),
                                    new GetBucketsAction(bucketList, buckets.keySet(),
                                            new CommonActionRequest(cred, handler, tenantAliasService,
                                                    platformBeanFactory), appEnv)));
                    logger.debug("Synced {} objects for user {} on tenant {}",
                            objects.size(), cred.getUserId(), cred.getTenantId());
                }
            });

        } catch (Exception e) {
            logger.error(MessageBundle.INSTANCE.get("ERROR_SYNC_CACHE"), e);
            success = false;
        }
        logger.debug("End syncing buckets from platform ......");
        return success;
    }

    // Changes the sharing status on the local record only; the platform is not called.
    @Override
    public ObjectBriefEx updateSharingStatus(String tenantId, String bucketName, String objectName, SharingStatus sharingStatus) {
        ObjectInfo object = handler.updateObjectSharingStatus(bucketName, objectName, sharingStatus);
        return objectConverter.fromPO(object, tenantId);
    }

    // Returns which of the given paths have an object record that is not deleted, paged by offset
    // and limit; the RSQL filter has no user filter here, so only the path and deletion conditions
    // apply.
    private List<String> queryNotDeletedFolders(String tenantId, List<String> folderPaths, long offset, long limit) {
        GenericRSQLSpecification.Options filterOptions =
                new GenericRSQLSpecification.Options(true, true);
        Specification<Object> objectQuerySpec =
                new QuerySpecBuilder(FilterUtils.getFilterSpec(filterOptions, null))
                        .and(SpecHelper.in(PATH, folderPaths))
                        .and(SpecHelper.or(SpecHelper.matches(VERSION_DELETED, Boolean.FALSE.toString()),
                                SpecHelper.matches(VERSION_DELETED)))
                        .build();
        Page<ObjectBriefEx> objectBriefExPage = queryObjects(objectQuerySpec,
                new ObjectsPageOptions(offset, limit), tenantId);
        return objectBriefExPage.getItems().stream().map(ObjectBriefEx::getPath).collect(Collectors.toList());
    }

    // Uses DEFAULT_ORDER when no order is given, picks the estimated-count query for large
    // buckets, and converts each record with the given tenant id. The page keeps the request's
    // offset and limit and the query's total.
    private Page<ObjectBriefEx> queryObjects(Specification<Object> querySpec, ObjectsPageOptions options, String tenantId) {
        Pageable pageRequest =
                DataServiceUtils.getPageRequest(
                        Strings.isEmpty(options.getOrder()) ? DEFAULT_ORDER : options.getOrder(),
                        options.getOffset(),
                        options.getLimit());
        org.springframework.data.domain.Page<ObjectInfo> objectInfoPage;
        if (useCountEstimate(options)) {
            objectInfoPage = handler.findAllObjectsWithCountEstimate(querySpec, pageRequest, options);
        } else {
            objectInfoPage = handler.findAllObjects(querySpec, pageRequest);
        }
        return new PageBuilder<>(
                objectInfoPage.map(o -> objectConverter.fromPO(o, tenantId)).getContent(),
                options.getOffset(),
                options.getLimit(),
                objectInfoPage.getTotalElements()).build();
    }

    // True only when estimation is enabled and the bucket's object count is strictly above the
    // threshold; for example, a threshold of 100000 and a count of 250000 use the estimate.
    private boolean useCountEstimate(ObjectsPageOptions options) {
        return appEnv.objectCountEstimate()
                && options.getObjectCountFromBucketInfo() > appEnv.objectCountEstimateThreshold();
    }


    // Same paging as queryObjects, but with path ascending as the default order and no count
    // estimate.
    private Page<Folder> queryFolders(Specification<Object> querySpec, PageOptions options) {
        Pageable pageRequest =
                DataServiceUtils.getPageRequest(
                        Strings.isEmpty(options.getOrder()) ? PATH_ORDER : options.getOrder(),
                        options.getOffset(),
                        options.getLimit());
        org.springframework.data.domain.Page<FolderInfo> folderInfoPage =
                handler.findAllFolderInfo(querySpec, pageRequest);

        return new PageBuilder<>(
                folderInfoPage.map(ObjectConverter::fromPO).getContent(),
                options.getOffset(),
                options.getLimit(),
                folderInfoPage.getTotalElements()).build();
    }

    // Sends the keys in batches and merges every batch result into result. The request list is
    // copied first, so the caller's request keeps all its keys. For example, 2500 keys give calls
    // with 1000, 1000 and 500 keys.
    private void iterativelyDelObjects(String bucketName, MultiObjectDeleteEx multiDelete,
                                       StorageUserCredential credential, MultiObjectDeleteResultEx result,
                                       List<ObjectRef> objectsToDelete) {
        List<ObjectRef> objectsToDel = new ArrayList<>(multiDelete.getObjectsToDelete());
        while (!objectsToDel.isEmpty()) {
            MultiObjectDelete partDel = cutBasedOnThreshold(objectsToDel, multiDelete.isQuiet());
            MultiObjectDeleteResultEx partResult = s3Client.deleteObjects(bucketName, partDel, credential,
                    multiDelete.isRequesterPays(), multiDelete.isBypassGovernanceRetention(), multiDelete.getMfa());
            if (partResult.getErrors() != null) {
                result.getErrors().addAll(partResult.getErrors());
            }
            if (CollectionUtils.isNotEmpty(partResult.getObjectRefs())) {
                result.getObjectRefs().addAll(partResult.getObjectRefs());
            }
            // Each batch overwrites the requester-charged flag, so the final value comes from the
            // last batch.
            result.setRequesterCharged(partResult.isRequesterCharged());
            objectsToDelete.addAll(partDel.getObjectsToDelete());
        }
    }

    // Takes up to MAX_OBJECT_DELETE_COUNT keys from the front of the list into a new request and
    // removes them from the list.
    private MultiObjectDelete cutBasedOnThreshold(List<ObjectRef> objectsToDel, boolean quiet) {
        MultiObjectDelete delReq = new MultiObjectDelete();
        delReq.setQuiet(quiet);
        if (objectsToDel.size() > MAX_OBJECT_DELETE_COUNT) {
            // subList is a view of the source list, so its elements are copied into the request
            // before removeAll changes the source.
            delReq.getObjectsToDelete().addAll(objectsToDel.subList(0, MAX_OBJECT_DELETE_COUNT));
        } else {
            delReq.getObjectsToDelete().addAll(objectsToDel);
        }
        // removeAll drops every entry equal to a batched entry, so a duplicate further down the
        // list leaves with this batch.
        objectsToDel.removeAll(delReq.getObjectsToDelete());
        return delReq;
    }

    // Fetches the latest version from the platform. Custom metadata is merged into the existing
    // map, replacing equal keys and keeping the others; the content type is replaced, the record
    // is marked synced, and the saved instance is returned.
    private ObjectInfo syncObject(ObjectInfo objectInfo, ObjectEncryptionConfig encryptionConfig, String bucketName,
                                  String objectName, StorageUserCredential credential, boolean isRequesterPays) {
        // retrieve detail information for a single object.
        ObjectBriefEx object = s3Client.getObject(bucketName, objectName, null, encryptionConfig, credential, isRequesterPays);
        if (object.getCustomMetadata() != null) {
            objectInfo.getMetadata().putAll(object.getCustomMetadata());
        }
        objectInfo.setContentType(object.getContentType());
        objectInfo.setSynced(true);
        return handler.saveObjectInfo(objectInfo);
    }


    // Syncs one user's buckets across all the given credentials. No sync-info rows or task are
    // updated here, and any exception is marked in the metrics and logged rather than rethrown.
    @Override
    public void syncBucketsForUser(String tenantId, String storageTenantId,
                                   String username, String userId,
                                   List<StorageUserCredential> credentials,
                                   String jobName) {

        String trackingId = JobSyncUtil.generateTrackId(jobName);
        Map<String, String> bucketsJobMetricsMap = JobSyncUtil.getDefaultBucketJobMetrics();
        logger.debug("Start syncing buckets for user {} from storage tenant {} ...", username, storageTenantId);
        try {
            List<BucketEx> totalBuckets = new ArrayList<>();
            // Buckets of all credentials are gathered with path and owner filled in, because the
            // comparison below keys on the path.
            credentials.forEach(c -> totalBuckets.addAll(addAdditionalInfo(s3Client.listBuckets(c), c, userId, username)));
            logger.debug("User {} has {} buckets on server side in storage tenant {} ...", userId, totalBuckets.size(), storageTenantId);
            if (totalBuckets.isEmpty()) {
                // the user has no buckets on the platform anymore.
                dropAllBucketsFromDB(bucketsJobMetricsMap, storageTenantId, userId, trackingId);
            } else {
                // remove all non exist buckets
                compareAndRemoveNotExistBuckets(bucketsJobMetricsMap, totalBuckets, storageTenantId, userId, trackingId);
            }
            // The buckets are listed again for each credential and synced with a single-entry map,
            // so each action sees only that one credential. The double-brace HashMap is an
            // anonymous subclass holding that one entry.
            credentials.forEach(c -> syncBucketsByCredential(new HashMap<StorageUserCredential, List<BucketEx>>() {{
                put(c, addAdditionalInfo(s3Client.listBuckets(c), c, userId, username));
            }}, bucketsJobMetricsMap, trackingId));
        } catch (Exception e) {
            JobSyncUtil.setBucketJobStatusMetrics(bucketsJobMetricsMap, true);
            logger.error(MessageBundle.INSTANCE.get(
                    "ERROR_SYNC_BUCKETS_WITH_TRACKING", trackingId, storageTenantId), e);
        }
        logger.debug("End syncing buckets for user {} from storage tenant {} ...", username, storageTenantId);
    }

    // Changes the given list in place and returns it. The path is derived from the platform name
    // and bucket name, the owner comes from the user id and name, and the storage user id comes
    // from the credential's platform user id.
    private List<BucketEx> addAdditionalInfo(List<BucketEx> bucketList, StorageUserCredential credential,
                                             String userId, String username) {
        bucketList.forEach(b -> {
            b.setPath(StorageClientHelper.getBucketPath(ContextHolder.getPlatformName(), b.getName()));
            b.setOwner(new Owner(userId, username));
            b.setStorageUserId(credential.getPlatformUserId());
        });
        return bucketList;
    }
}
