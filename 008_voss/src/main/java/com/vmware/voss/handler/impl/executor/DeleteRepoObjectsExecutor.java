/*
 * Base for the delete executors: it holds the bucket, prefix, key-to-versions map, handlers and
 * credential, and provides the steps each subclass combines in execute. doDelete removes stored
 * objects, then the parent folders found by the finder, then the folders named by keys ending in
 * "/". updateObjectAndDeleteParent instead writes a new delete status and metadata from a version
 * summary. It removes parents only when a live object has just become a delete marker.
 * needFurtherQuery and deleteOrUpdate choose per key which of the two paths runs.
 */
package com.vmware.voss.handler.impl.executor;

import com.vmware.voss.config.ContextHolder;
import com.vmware.voss.converter.ObjectConverter;
import com.vmware.voss.data.model.FolderInfo;
import com.vmware.voss.data.model.ObjectInfo;
import com.vmware.voss.handler.BucketHandler;
import com.vmware.voss.handler.ObjectHandler;
import com.vmware.voss.handler.impl.CommonHandler;
import com.vmware.voss.helper.ParentFolderToDeleteFinder;
import com.vmware.voss.model.internal.StorageUserCredential;
import com.vmware.voss.model.s3.ListVersionsResult;
import com.vmware.voss.util.StorageClientHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class DeleteRepoObjectsExecutor {

    private static final Logger logger = LoggerFactory.getLogger(DeleteRepoObjectsExecutor.class);

    /**
     * Read once when the executor is built; doDelete and createFolderInfo call ContextHolder again
     * at call time instead of using this field.
     */
    protected String platformName = ContextHolder.getPlatformName();

    protected String bucket;

    protected String prefix;

    /**
     * key could be object key or the folder key with trailing delimiter.
     * value is the version set for the key.
     */
    protected Map<String, Set<String>> objectVersionMap;

    protected CommonHandler handler;

    protected ObjectHandler objectHandler;

    protected BucketHandler bucketHandler;

    protected StorageUserCredential credential;

    /**
     * Built in the constructor from the same handlers and credential, so every parent-folder
     * lookup shares them.
     */
    protected ParentFolderToDeleteFinder finder;

    public DeleteRepoObjectsExecutor(String bucket,
                                     String prefix,
                                     Map<String, Set<String>> objectVersionMap,
                                     CommonHandler handler,
                                     ObjectHandler objectHandler,
                                     BucketHandler bucketHandler,
                                     StorageUserCredential credential) {
        this.bucket = bucket;
        this.prefix = prefix;
        this.objectVersionMap = objectVersionMap;
        this.handler = handler;
        this.objectHandler = objectHandler;
        this.bucketHandler = bucketHandler;
        this.credential = credential;
        this.finder = new ParentFolderToDeleteFinder(handler, objectHandler, bucketHandler, credential);
    }

    public abstract void execute();

    /**
     * With a null credential no listing is made and every key is deleted outright. Otherwise each
     * key costs one listAllVersions call with the key as the prefix, and the result decides
     * between an update and a delete.
     */
    protected void deleteOrUpdate(Set<String> objects) {
        if (logger.isDebugEnabled()) {
            logger.debug(String.format("%s objects need additional S3 calls to decide delete or update.", objects.size()));
        }

        if (null == credential) {
            doDelete(objects, false);
        } else {
            objects.forEach(key -> {
                ListVersionsResult listVersionsResult = objectHandler.listAllVersions(bucket, key, Boolean.TRUE, credential);
                Optional<ListVersionsResult.VersionSummary> latestVersionSummary;
                // A prefix listing can return longer keys that start with this one ("a" also
                // matches "ab"), so only an exact key match counts.
                latestVersionSummary = listVersionsResult.getVersionSummaries().stream()
                        .filter(vs1 -> key.equals(vs1.getKey())).findFirst();

                if (logger.isDebugEnabled()) {
                    logger.debug(String.format("Existence of %s latest version: %s.", key, latestVersionSummary.isPresent()));
                }

                if (latestVersionSummary.isPresent()) {
                    ListVersionsResult.VersionSummary vs = latestVersionSummary.get();
                    updateObjectAndDeleteParent(vs);
                } else {
                    // No exact summary means nothing remains to record, so the key is deleted on
                    // its own.
                    doDelete(Collections.singletonList(key), false);
                }
            });
        }
    }

    /**
     * Rows are deleted before the finder runs, so a parent folder holding only these objects can
     * be found empty and removed.
     */
    protected void doDelete(Collection<String> objects, boolean emptyFolder) {
        handler.deleteObjects(bucket, objects);
        deleteParentFolders(objects, emptyFolder);
        // delete sub folders
        handler.deleteAllFolderByPaths(objects.stream().filter(object -> object.endsWith("/"))
                .map(object -> {
                    // Folder keys are turned into full repository paths with the platform name
                    // read at call time.
                    return createFolderInfo(StorageClientHelper.getObjectPath(ContextHolder.getPlatformName(), bucket, object));
                }).collect(Collectors.toList()), credential);
    }

    protected void updateObjectAndDeleteParent(ListVersionsResult.VersionSummary vs) {
        // Read before the update below, because that update changes the delete status this check
        // looks at.
        boolean objectNotDeleted = CommonHandler.objectNotDeleted(handler.getObjectInfo(bucket, vs.getKey()));
        handler.updateObjectDeleteStatusAndMeta(bucket, vs, getVersionMeta(vs));
        deleteParentFolders(vs, objectNotDeleted);
    }

    /**
     * Delete all possible folders and update DB metadata. Note they could not be the full folder hierarchy
     * of the object keys. The hierarchy should be calculated and derived based on the folder.
     */
    protected void deleteParentFolders(Collection<String> objects, boolean emptyFolder) {
        // The set merges parent folders shared by several keys, so "a/x" and "a/y" send their
        // common ancestors only once.
        Set<String> set = new HashSet<>();
        objects.forEach(key -> set.addAll(finder.find(StorageClientHelper.getParentPath(key),
                bucket, new ArrayList<>(), emptyFolder)));
        handler.deleteAllFolderByPaths(set.stream().map(this::createFolderInfo).collect(Collectors.toList()), credential);
    }

    protected void deleteParentFolders(ListVersionsResult.VersionSummary versionSummary, boolean objectNotDeleted) {
        // Parents are removed only if the object was live before this update and its latest
        // version is now a delete marker.
        if (objectNotDeleted && versionSummary.isLatest() && versionSummary.isDeleteMarker()) {
            List<String> folderPaths = finder.find(StorageClientHelper.getParentPath(versionSummary.getKey()),
                    bucket, new ArrayList<>(), false);
            handler.deleteAllFolderByPaths(folderPaths.stream().map(this::createFolderInfo).collect(Collectors.toList()), credential);
        }
    }

    /**
     * True only when the object is stored and the request names either the whole object or its
     * current version. Versions {"v2"} against stored "v2" give true; {"v1"} against stored "v2"
     * give false.
     */
    protected boolean needFurtherQuery(String objectKey, Set<String> versions) {
        ObjectInfo objectInfo = handler.getObjectInfo(bucket, objectKey);
        return objectInfo != null && (isObjectToDelete(versions)
                || isLatestVersionToDelete(versions, ObjectConverter.getVersionIdStr(objectInfo)));
    }

    private Map<String, String> getVersionMeta(ListVersionsResult.VersionSummary vs) {
        try {
            // A delete marker gets null metadata without any platform call.
            if (vs.isDeleteMarker()) {
                return null;
            } else {
                // Looks up the object's encryption config, then fetches that version from the
                // platform to read its custom metadata.
                return objectHandler.getObjectFromPlatform(bucket, vs.getKey(), vs.getVersionId(),
                        objectHandler.getObject(bucket, vs.getKey(), credential.getTenantId()).getEncryptionConfig(), credential,
                        false).getCustomMetadata();
            }
        } catch (Exception e) {
            // Any failure is logged and yields null, so the status update still goes ahead without
            // metadata.
            logger.warn("Fail to update meta for object {} with version {}.", vs.getKey(), vs.getVersionId(), e);
            return null;
        }
    }

    private boolean isLatestVersionToDelete(Set<String> versions, String latestVersionId) {
        return versions.contains(latestVersionId);
    }

    private FolderInfo createFolderInfo(String path) {
        FolderInfo folderInfo = new FolderInfo();
        folderInfo.setPath(path);
        folderInfo.setParent(StorageClientHelper.getParentPath(path));
        // The name is the path after the bucket path and one separator character: with a
        // 10-character bucket path, the name starts at index 11.
        folderInfo.setName(path.substring(StorageClientHelper.getBucketPath(ContextHolder.getPlatformName(),
                StorageClientHelper.getBucketNameFromObjectPath(path)).length() + 1));
        return folderInfo;
    }

    private boolean isObjectToDelete(Set<String> versions) {
        // A null or empty version in the set stands for the whole object rather than a specific
        // version.
        return versions.contains(null) || versions.contains("");
    }

    /**
     * getter for bucket.
     * @return bucket
     */
    public String getBucket() {
        return bucket;
    }

    /**
     * getter for credentials.
     * @return StorageUserCredential
     */
    public StorageUserCredential getCredential() {
        return credential;
    }

    /**
     * getter for objectVersionMap.
     * @return objectVersionMap
     */
    public Map<String, Set<String>> getObjectVersionMap() {
        return objectVersionMap;
    }
}
