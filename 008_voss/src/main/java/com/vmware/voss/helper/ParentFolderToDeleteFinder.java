package com.vmware.voss.helper;

import com.vmware.voss.config.ContextHolder;
import com.vmware.voss.data.model.FolderInfo;
import com.vmware.voss.handler.BucketHandler;
import com.vmware.voss.handler.ObjectHandler;
import com.vmware.voss.handler.impl.CommonHandler;
import com.vmware.voss.model.internal.StorageUserCredential;
import com.vmware.voss.util.StorageClientHelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;

/**
 * Walks from a folder up through its parents, collecting virtual folders to delete and
 * decrementing the count of the others. Versioning and emptiness lookups are cached for the life
 * of the instance.
 */
public class ParentFolderToDeleteFinder {

    private CommonHandler handler;
    private ObjectHandler objectHandler;
    private BucketHandler bucketHandler;
    private Map<String, Boolean> bucketVersioningDisabledMap = new HashMap<>();
    private Map<String, Boolean> folderEmptinessMap = new HashMap<>();
    private StorageUserCredential credential;

    public ParentFolderToDeleteFinder(CommonHandler handler,
                                      ObjectHandler objectHandler,
                                      BucketHandler bucketHandler,
                                      StorageUserCredential credential) {
        this.handler = handler;
        this.objectHandler = objectHandler;
        this.bucketHandler = bucketHandler;
        this.credential = credential;
    }

    /**
     * @return the parent folder paths which will be deleted later with none children object
     * recursively
     */
    public List<String> find(String folder, String bucketName, List<String> folders,
                             boolean emptyFolder) {
        // A blank folder ends the recursion.
        if (StringUtils.isBlank(folder)) {
            return folders;
        }
        String folderFullPath = StorageClientHelper.getObjectPath(ContextHolder.getPlatformName(),
                bucketName, folder);
        Optional<FolderInfo> optional = handler.findFolderInfoByPath(folderFullPath);
        // An unknown folder stops the walk; its parents are left untouched.
        if (!optional.isPresent()) {
            // folder is not found
            return folders;
        }

        FolderInfo folderInfo = optional.get();
        // Non-virtual folders are never deleted here, only decremented.
        if (!folderInfo.getVirtual()) {
            handler.decrementCount(folderFullPath);
            find(StorageClientHelper.getParentPath(folder), bucketName, folders,
                    emptyFolder);
            return folders;
        }
        // A virtual folder is deleted when, with versioning disabled, all its objects are being
        // deleted, or when, with versioning enabled, no version remains under it.
        if (willAllObjectsInFolderDeleted(emptyFolder, folderInfo)
                && isBucketVersioningDisabled(bucketName, credential)
                || (!isBucketVersioningDisabled(bucketName, credential)
                && isFolderEmpty(bucketName, folderInfo.getName()))) {
            // marked as deleted ones, otherwise count -- because folder is NOT to be deleted.
            folders.add(folderInfo.getPath());
            find(StorageClientHelper.getParentPath(folder), bucketName, folders,
                    emptyFolder);
        } else {
            // The folder stays, so its object count drops by one for the deleted object.
            handler.decrementCount(folderFullPath);
            find(StorageClientHelper.getParentPath(folder), bucketName, folders,
                    emptyFolder);
        }

        return folders;
    }

    private boolean isBucketVersioningDisabled(String bucketName, StorageUserCredential credential) {
        // One lookup per bucket per finder.
        return bucketVersioningDisabledMap.computeIfAbsent(bucketName, key ->
                bucketHandler.bucketVersioningDisabled(bucketName, credential));
    }

    private boolean isFolderEmpty(String bucketName, String folderName) {
        String path = String.format("%s/%s", bucketName, folderName);
        // Cached per bucket and folder, so later deletions through the same finder do not refresh
        // the answer.
        return folderEmptinessMap.computeIfAbsent(path, key ->
                objectHandler.listAllVersions(bucketName, folderName, false, credential)
                        .getVersionSummaries().isEmpty());
    }

    /**
     * True when the whole folder is being emptied, or when the last object of the folder
     * (count == 1) is being deleted.
     */
    private boolean willAllObjectsInFolderDeleted(boolean emptyFolder,
                                                  FolderInfo folderInfo) {
        // A count of 1 means the object being deleted is the folder's last one.
        return folderInfo.getCount() == 1 || emptyFolder;
    }
}
