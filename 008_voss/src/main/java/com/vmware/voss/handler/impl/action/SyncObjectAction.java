/*
 * Records one storage object in the data repository. run builds either a MultiUploadInfo (when
 * getMultiUpload is true) or an ObjectInfo from the ObjectBriefEx, fills both through
 * fillInProperties from the brief and the credential, and saves the result through the
 * CommonHandler. For plain objects it then keeps FolderInfo rows in step: first the object itself
 * if it is a folder, then each ancestor path, walked upward by dealWithParentFolder. A unique
 * violation on a folder insert is taken to mean another writer created that folder first.
 */
package com.vmware.voss.handler.impl.action;

import com.amazonaws.services.s3.model.StorageClass;
import com.vmware.voss.OseMetaFactory;
import com.vmware.voss.config.ContextHolder;
import com.vmware.voss.converter.ObjectConverter;
import com.vmware.voss.data.model.CommonObjectInfo;
import com.vmware.voss.data.model.FolderInfo;
import com.vmware.voss.data.model.MultiUploadInfo;
import com.vmware.voss.data.model.ObjectInfo;
import com.vmware.voss.data.util.DbExceptionUtil;
import com.vmware.voss.handler.impl.CommonHandler;
import com.vmware.voss.model.internal.StorageUserCredential;
import com.vmware.voss.model.s3.ObjectBriefEx;
import com.vmware.voss.util.StorageClientHelper;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.HibernateException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SyncObjectAction extends TenantAwareAction<String> implements StorageCredentialAware {
   private static final Logger logger = LoggerFactory.getLogger(SyncObjectAction.class);
   /**
    * Read from ContextHolder in the constructor, so it reflects the context of the thread that
    * creates the action, not the one that later runs it.
    */
   private String platformName;
   private String bucket;
   private ObjectBriefEx object;
   private CommonHandler handler;
   /**
    * Dereferenced in fillInProperties, so it must be non-null by the time run executes, even
    * though the constructor accepts null for the tenant id.
    */
   private StorageUserCredential credential;

   public SyncObjectAction(String bucket, ObjectBriefEx object, StorageUserCredential credential,
                           CommonHandler handler) {
      super(credential == null ? null : credential.getTenant());
      setStorageUserCredential(credential);
      this.platformName = ContextHolder.getPlatformName();
      this.bucket = bucket;
      this.object = object;
      this.handler = handler;
   }

   @Override
   public void setStorageUserCredential(final StorageUserCredential credential) {
      this.credential = credential;
   }

   @Override
   public List<String> run(int from, int to) {
      try {
         // Multipart records skip both the encryption carry-over and all folder bookkeeping below.
         if (object.getMultiUpload()) {
            MultiUploadInfo multiUploadInfo = rawMultiUpload(bucket, object);
            handler.saveMultiUploadInfo(multiUploadInfo);

         } else {
            ObjectInfo objectInfo = rawObject(bucket, object);
            // Looked up before saving, so the stored record's encryption metadata can be kept on
            // the new record and its earlier state decides how parent folders are counted.
            ObjectInfo dbObject = handler.getObjectInfo(bucket, objectInfo.getKey());
            objectInfo.getMetadata().putAll(OseMetaFactory.INSTANCE.holdObjectEncryption(dbObject));

            handler.saveObjectInfo(objectInfo);
            // Computed from the record as it was before saveObjectInfo; true makes
            // dealWithParentFolder leave already existing parent folders uncounted.
            boolean objectNotDeleted = CommonHandler.objectNotDeleted(dbObject);

            updateFolderInfo(objectNotDeleted);
         }
      } catch (HibernateException he) {
         logger.error(String.format("Failed to save object %s/%s into data repository", bucket, object.getKey()), he);
      }

      // There is never a result to return, so callers get an empty list on success and on failure.
      return Collections.emptyList();
   }

   MultiUploadInfo rawMultiUpload(String bucket, ObjectBriefEx object) {
      MultiUploadInfo objectInfo = new MultiUploadInfo();

      objectInfo.setPath(StorageClientHelper.getObjectPath(platformName, bucket, object.getKey()));
      objectInfo.setUploadId(object.getUploadId());
      fillInProperties(objectInfo, bucket, object);

      return objectInfo;
   }

   private void fillInProperties(CommonObjectInfo objectInfo, String bucket, ObjectBriefEx object) {
      objectInfo.setStorageTenantId(credential.getPlatformTenantId());
      objectInfo.setKey(object.getKey());
      objectInfo.setEtag(object.getEtag());
      objectInfo.setBucketPath(StorageClientHelper.getBucketPath(platformName, bucket));
      // Missing timestamps default to the moment of syncing and a missing storage class defaults
      // to Standard, so these fields are never stored as null.
      objectInfo.setLastModified(object.getLastModified() == null ? new Date(): object.getLastModified());
      objectInfo.setCreationDate(object.getCreationDate() == null ? new Date(): object.getCreationDate());
      objectInfo.setStorageClass(object.getStorageClass() == null ? StorageClass.Standard.toString(): object.getStorageClass());
      objectInfo.setOwner(credential.getUsername());
      objectInfo.setOwnerId(credential.getUserId());
      objectInfo.setStorageUserId(credential.getPlatformUserId());
      objectInfo.setSharingStatus(object.getSharingStatus());
      objectInfo.setSynced(false);

      // When the brief carries content, its content type and length take precedence over the
      // brief's own contentType and size.
      if (object.getContent() != null) {
         objectInfo.setContentType(object.getContent().getContentType());
         objectInfo.setSize(object.getContent().contentLength());
      } else {
         objectInfo.setContentType(object.getContentType());
         objectInfo.setSize(object.getSize());
      }

      objectInfo.setMetadata(object.getCustomMetadata());
      OseMetaFactory.INSTANCE.toObjectPOEncryption(objectInfo, object);
   }

   ObjectInfo rawObject(final String bucket, final ObjectBriefEx object) {
      ObjectInfo objectInfo = new ObjectInfo();

      objectInfo.setLatestVersionId(object.getVersionId());
      objectInfo.setVersionDeleted(object.getVersionDeleted());
      objectInfo.setPath(StorageClientHelper.getObjectPath(platformName, bucket, object.getKey()));
      fillInProperties(objectInfo, bucket, object);

      return objectInfo;
   }

   private void updateFolderInfo(boolean objectNotDeleted) {
      String folderFullPath = StorageClientHelper.getObjectPath(platformName, bucket, object.getKey());
      // Only folder keys get their own FolderInfo; every key still reaches the parent walk unless
      // an existing non-virtual folder returns early.
      if (object.isFolder()) {
         Optional<FolderInfo> optional = handler.findFolderInfoByPath(folderFullPath);
         if (optional.isPresent() && !optional.get().getVirtual()) {
            // a real folder already exists; parent folders are left untouched
            return;
         } else if (optional.isPresent() && optional.get().getVirtual()) {
            // A folder row marked virtual is switched to non-virtual now that the folder object
            // itself has been stored.
            handler.updateVirtualByPath(folderFullPath, false);
         } else { //object created
            // A lost insert race is swallowed by the helper and the walk still continues to the
            // parents.
            saveFolderWithUniqueViolationSwallowed(ObjectConverter.toFolderInfo(folderFullPath,
                  0, object.getKey(), false));
         }
      }
      dealWithParentFolder(StorageClientHelper.getParentPath(object.getKey()), bucket, objectNotDeleted);
   }

   private void dealWithParentFolder(String folder, String bucketName, boolean objectNotDeleted) {
      logger.trace("Deal with folder {}", folder);
      // Stops the recursion once getParentPath yields a blank path.
      if (StringUtils.isBlank(folder)) {
         return;
      }
      String folderFullPath = StorageClientHelper.getObjectPath(platformName, bucketName, folder);
      Optional<FolderInfo> parentFolder = handler.findFolderInfoByPath(folderFullPath);

      // Existing folders are counted only when objectNotDeleted is false. Every recursive call
      // passes false, so once one level is counted, all existing ancestors above it are counted
      // too. If the folder exists and objectNotDeleted is true, no branch matches and the walk
      // stops.
      if (parentFolder.isPresent() && !objectNotDeleted) {
         logger.trace("Folder {} already exists; ready to increase its object count.", folder);
         handler.handleFolderMetrics(folderFullPath);
         dealWithParentFolder(StorageClientHelper.getParentPath(folder), bucketName, false);
      } else if (!parentFolder.isPresent()) {
         if (saveFolderWithUniqueViolationSwallowed(ObjectConverter.toFolderInfo(folderFullPath,
               0, folder, true))) {
            logger.trace("Save folder {} successfully.", folder);
            handler.handleFolderMetrics(folderFullPath);
            dealWithParentFolder(StorageClientHelper.getParentPath(folder), bucketName, false);
         } else {
            logger.trace("Fail to save folder {} due to unique violation. Try increase object count instead of creation", folder);
            // Another writer inserted this folder between the lookup and the save; retrying the
            // same path now finds it and takes the counting branch instead.
            dealWithParentFolder(folder, bucket, false);
         }
      }
   }

   /**
    * @return false if the save hit a unique violation.
    */
   private boolean saveFolderWithUniqueViolationSwallowed(FolderInfo folderInfo) {
      // Any exception other than a unique violation is rethrown unchanged.
      try {
         handler.saveFolderInfo(folderInfo);
         return true;
      } catch (Exception e) {
         if (DbExceptionUtil.isUniqueViolation(e)) {
            logger.info("Fail to save folder {} due to unique violation.", folderInfo);
            return false;
         }

         throw e;
      }
   }
}
