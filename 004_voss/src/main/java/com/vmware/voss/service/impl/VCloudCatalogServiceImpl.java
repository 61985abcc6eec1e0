/*
 * Manages catalogs stored as buckets: creating, listing, filling and emptying them, publishing
 * them as JSON manifest files, changing their access, and sending their items to the vCloud
 * service. Item writes first pass validators that limit keys to one folder level and to allowed
 * extensions, and that block changes inside folders unpacked from an ova. Publish state lives in
 * BucketInfo records found by bucket path, while access is carried by canned ACLs on the bucket
 * and its objects; publish, unpublish and sharing changes update both together. Once a catalog is
 * PUBLISHED, each add or delete regenerates the per-item JSON files, items.json and lib.json, and
 * each write bumps a version read back from the stored file. Ova uploads go to a nested
 * transactional bean that unpacks the archive entry by entry.
 */
package com.vmware.voss.service.impl;

import com.amazonaws.services.s3.model.AmazonS3Exception;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.vmware.voss.client.model.vcloud.MediaType;
import com.vmware.voss.client.model.vcloud.VAppTemplateType;
import com.vmware.voss.client.model.vcloud.VAppType;
import com.vmware.voss.config.ContextHolder;
import com.vmware.voss.data.model.BucketInfo;
import com.vmware.voss.data.model.BucketType;
import com.vmware.voss.data.model.CatalogStatus;
import com.vmware.voss.data.repository.BucketInfoRepository;
import com.vmware.voss.data.util.FilterUtils;
import com.vmware.voss.error.BadRequestException;
import com.vmware.voss.error.ErrorCategory;
import com.vmware.voss.error.ForbiddenException;
import com.vmware.voss.error.NoSuchResourceException;
import com.vmware.voss.error.NotFoundException;
import com.vmware.voss.error.OssException;
import com.vmware.voss.factory.ObjectMapperFactory;
import com.vmware.voss.i18n.MessageBundle;
import com.vmware.voss.model.AuthContext;
import com.vmware.voss.model.CannedAcl;
import com.vmware.voss.model.CatalogFileType;
import com.vmware.voss.model.CatalogItem;
import com.vmware.voss.model.CatalogItems;
import com.vmware.voss.model.CatalogLib;
import com.vmware.voss.model.CatalogPublishState;
import com.vmware.voss.model.CatalogSummary;
import com.vmware.voss.model.ContentResource;
import com.vmware.voss.model.LocationConstraint;
import com.vmware.voss.model.Page;
import com.vmware.voss.model.SharingStatus;
import com.vmware.voss.model.Task;
import com.vmware.voss.model.TenantUser;
import com.vmware.voss.model.internal.StorageUserCredential;
import com.vmware.voss.model.s3.BucketEx;
import com.vmware.voss.model.s3.DeleteError;
import com.vmware.voss.model.s3.ListBucketResult;
import com.vmware.voss.model.s3.MultiObjectDeleteEx;
import com.vmware.voss.model.s3.MultiObjectDeleteResult;
import com.vmware.voss.model.s3.ObjectBriefEx;
import com.vmware.voss.model.s3.ObjectRef;
import com.vmware.voss.param.ObjectsPageOptions;
import com.vmware.voss.param.PageOptions;
import com.vmware.voss.service.BucketService;
import com.vmware.voss.service.CatalogConstants;
import com.vmware.voss.service.ListObjectOptions;
import com.vmware.voss.service.StorageObjectService;
import com.vmware.voss.service.TaskService;
import com.vmware.voss.service.VCloudCatalogService;
import com.vmware.voss.service.VCloudService;
import com.vmware.voss.service.VcspDescriptorFactory;
import com.vmware.voss.util.StorageClientHelper;
import com.vmware.voss.util.StringHelper;
import com.vmware.voss.util.UriHelper;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.io.input.BoundedInputStream;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.CollectionUtils;
import org.springframework.util.ReflectionUtils;

/**
 * Catalog operations that rely on inherited helpers for the caller's credential, user, role and
 * stream closing.
 */
@Service
public class VCloudCatalogServiceImpl extends S3ServiceBase implements VCloudCatalogService {
   private static final Logger logger = LoggerFactory.getLogger(VCloudCatalogServiceImpl.class);
   /**
    * Shared mapper used to serialize the manifest JSON in newJsonObject; incrementVersion reads
    * through the factory's mapper directly.
    */
   private ObjectMapper mapper = ObjectMapperFactory.INSTANCE.getMapper();
   /**
    * Log template reused wherever a published catalog's manifests are regenerated after an item
    * change.
    */
   private static final String UPDATE_JSON_FILES = "Updating catalog {}'s json files";
   @Autowired
   private BucketService bucketService;
   @Autowired
   private StorageObjectService objectService;
   @Autowired
   private TaskService taskService;
   @Autowired
   private VCloudService vCloudService;
   @Autowired
   private BucketInfoRepository bucketInfoRepository;
   /**
    * Injected as a separate bean so that addOva runs through Spring's transactional proxy.
    */
   @Autowired
   private TransactionalOvaHandler transactionalOvaHandler;

   @Override
   public Page<BucketEx> listCatalogs(String order, Long offset, Long limit, String filter, boolean fetchAll) {
      // The caller's filter is kept and the bucket type condition is ANDed onto it, so only
      // catalog buckets come back.
      PageOptions options = new PageOptions(offset, limit, order, filter);
      options.addAndFilter(FilterUtils.matches("bucketType", BucketType.CATALOG.name()));
      return bucketService.listBuckets(options, fetchAll);
   }

   @Override
   public Page<BucketEx> listSharedCatalogs(String order, Long offset, Long limit, String filter) {
      PageOptions options = new PageOptions(offset, limit, order, filter);
      options.addAndFilter(FilterUtils.matches("bucketType", BucketType.CATALOG.name()));
      // Adds catalog type AND (sharing TENANT OR sharing PUBLIC), so private catalogs never appear
      // in the shared listing.
      options.addAndFilter(FilterUtils.or(FilterUtils.matches("sharingStatus", SharingStatus.TENANT.name()),
                                          FilterUtils.matches("sharingStatus", SharingStatus.PUBLIC.name())));
      return bucketService.listSharedBuckets(options);
   }

   @Override
   public BucketEx getCatalog(String name) {
      return bucketService.getBucket(name);
   }

   @Override
   public BucketEx createCatalog(String catalogName, LocationConstraint locationConstraint) {
      // Ensure bucket not exist
      if (bucketService.exists(catalogName, getCredential())) {
         throw new BadRequestException(ErrorCategory.BUCKET_ALREADY_EXISTS, "CATALOG_ALREADY_EXISTS", catalogName);
      }

      // Every new catalog starts as a private CATALOG bucket in NEW status; publishing later moves
      // it to PUBLISHED.
      BucketEx bucket = new BucketEx();
      bucket.setName(catalogName);
      bucket.setBucketType(BucketType.CATALOG);
      bucket.setCatalogStatus(CatalogStatus.NEW);
      bucket.setSharingStatus(SharingStatus.PRIVATE);
      // A null or blank location constraint leaves the region null.
      bucket.setRegion(extractLocation(locationConstraint));

      // Actually create the bucket.
      return bucketService.createBucket(bucket, getCredential(), true);
   }

   @Override
   public ObjectBriefEx addItem(String catalogName, ObjectBriefEx object) {
      // Validation runs before the upload mark, so a rejected key never reaches
      // markObjectUploadStart.
      validateItemKeyWhenCreate(catalogName, object.getKey());
      validateSingleOvf(catalogName, object.getKey());
      // This metadata flag tags the object as a catalog item; ova entries get the same flag in
      // newVmObject.
      object.getCustomMetadata().put("vcd-catalog-item", Boolean.TRUE.toString());
      // Tracks whether the start mark succeeded, so the finally block calls
      // markObjectUploadComplete only to pair a start that actually happened.
      boolean marked = false;
      try {
         bucketService.markObjectUploadStart(catalogName);
         marked = true;
         // Ova archives are unpacked into a folder of ovf, mf and vmdk objects, and the object
         // returned is the unpacked ovf, or null if the archive held none.
         if (CatalogFileType.isOva(object.getKey())) {
            return transactionalOvaHandler.addOva(catalogName, object);
         }
         return objectService.createObject(catalogName, object, true);
      } finally {
         // Runs whether the upload succeeded or threw; for a published catalog the manifests are
         // rebuilt from what is stored and every media or template item is set to public read
         // again.
         if (marked) {
            // Mark the object upload as complete
            bucketService.markObjectUploadComplete(catalogName);
            if (isCatalogPublised(catalogName)) {
               logger.debug(UPDATE_JSON_FILES, catalogName);
               generateManifest(catalogName);
               updateItemSharingStatus(catalogName, SharingStatus.PUBLIC);
            }
         }
      }
   }

   @Override
   public void deleteItem(String catalogName, String objectName) {
      // Rejects deleting manifest JSON, and deleting objects inside folders unpacked from an ova,
      // before anything is removed.
      validateItemKeyWhenDelete(catalogName, objectName);
      objectService.deleteObject(catalogName, objectName);

      if (isCatalogPublised(catalogName)) {
         logger.debug(UPDATE_JSON_FILES, catalogName);
         // Passing the deleted key lets generateManifest remove the matching app JSON, e.g.
         // deleting "web/web.ovf" drops "web.json" and every remaining "web/..." item from the
         // rebuilt manifests.
         generateManifest(catalogName, Collections.singletonList(objectName));
      }
   }

   @Override
   public void deleteFolder(String catalogName, String folderName, boolean includeDescendants) {
      MultiObjectDeleteEx multiObjectDelete = new MultiObjectDeleteEx();
      // Only current objects are deleted here; versions are left as they are.
      multiObjectDelete.setDeleteVersion(false);

      objectService.deleteFolder(catalogName, folderName, includeDescendants, multiObjectDelete);
      if (isCatalogPublised(catalogName)) {
         logger.debug(UPDATE_JSON_FILES, catalogName);
         // The folder name goes through appName, so "web/" excludes "web.json" and all "web/..."
         // items.
         generateManifest(catalogName, Collections.singletonList(folderName));
      }
   }

   /**
    * We don't check on files are ownered by current user or not. it is catalog's owner's responsibility to clear
    * items that he uploaded
    * 
    * @param catalogName
    */
   @Override
   public void emptyCatalog(String catalogName) {
      // Only NEW or UNPUBLISHED catalogs may be emptied, so a published catalog must be
      // unpublished first.
      validateCatalogStatus(catalogName, CatalogStatus.UNPUBLISHED, CatalogStatus.NEW);

      MultiObjectDeleteEx multiDelete = new MultiObjectDeleteEx();
      // Integer.MAX_VALUE + 0L widens the limit to a long, asking for every object in one page.
      Page<ObjectBriefEx> objects = objectService.getBucketObjects(catalogName,
                                                                   new ObjectsPageOptions(0L, Integer.MAX_VALUE + 0L));
      if (logger.isDebugEnabled()) {
         logger.debug("Deleting catalog {}'s items: {}",
                      catalogName,
                      objects.getItems().stream().map(ObjectRef::getKey).toArray());
      }
      // All listed objects, including folder markers and any JSON files, go into a single
      // multi-object delete.
      multiDelete.setObjectsToDelete(new ArrayList<ObjectRef>(objects.getItems()));
      objectService.deleteObjects(catalogName, multiDelete);
   }

   @Override
   public void deleteCatalog(String catalogName) {
      // Same status rule as emptying; the bucket delete itself is left to bucketService.
      validateCatalogStatus(catalogName, CatalogStatus.UNPUBLISHED, CatalogStatus.NEW);
      bucketService.deleteBucket(catalogName);
   }

   @Override
   public CatalogSummary getCatalogSummary(String catalogName) {
      CatalogSummary summary = new CatalogSummary();
      summary.setCatalogName(catalogName);
      // Fetches the whole catalog in one page so that counts and sizes cover every item.
      List<ObjectBriefEx> items = getItems(catalogName, new PageOptions(0L, Integer.MAX_VALUE + 0L, null, ""))
         .getItems();
      // build item summaries
      Arrays.stream(CatalogFileType.values())
               .forEach(itemType -> {
                  long count = items.stream().filter(o -> o.getKey().endsWith(itemType.ext())).count();
                  long size = items.stream().filter(o -> o.getKey().endsWith(itemType.ext())).mapToLong(o -> o.getSize())
                                   .sum();
                  if (count > 0) {
                     CatalogSummary.ItemSummary item = new CatalogSummary.ItemSummary();
                     item.setKey(itemType);
                     item.setTitle(itemType.title());
                     item.setCount(count);
                     item.setSize(size);
                     summary.getItems().add(item);
                  }
               });
      // build media count from iso type
      summary.getItems()
             .stream()
             .filter(item -> CatalogFileType.ISO == item.getKey())
             .findFirst()
             .ifPresent(i -> {
                summary.setMediaCount(i.getCount());
             });

      // build vapp template count from ovf type
      summary.getItems()
             .stream()
             .filter(item -> CatalogFileType.OVF == item.getKey())
             .findFirst()
             .ifPresent(i -> {
                summary.setVappTemplateCount(i.getCount());
             });
      // Ova archives also count as vApp templates and are added onto the OVF count, e.g. 2 ovf and
      // 1 ova files give 3.
      summary.getItems()
             .stream()
             .filter(item -> CatalogFileType.OVA == item.getKey())
             .findFirst()
             .ifPresent(i -> {
                summary.setVappTemplateCount(summary.getVappTemplateCount() + i.getCount());
             });
      return summary;
   }

   @Override
   public ListBucketResult getItems(String catalogName, ListObjectOptions listOptions) {
      // Returns the object service's ListBucketResult form, as opposed to the paged form below.
      return this.objectService.listBucketObjects(catalogName, listOptions);
   }

   @Override
   public Page<ObjectBriefEx> getItems(String catalogName, PageOptions options) {
      return this.objectService.getBucketObjects(catalogName, new ObjectsPageOptions(options));
   }

   @Override
   public ObjectBriefEx getItem(String catalogName, String objectName) {
      // The third argument false is passed through unchanged to the object service.
      return objectService.getObject(catalogName, objectName, false);
   }

   @Override
   public CatalogPublishState publishCatalog(String catalogName, String catalogHref) {
      // state checking
      validatePublishAndSharingStatus(catalogName, Arrays.asList(CatalogStatus.UNPUBLISHED, CatalogStatus.NEW),
                                      Collections.singletonList(SharingStatus.PRIVATE));
      // Manifests are written first, then media and templates become public read, then the record
      // is set to PUBLISHED and PRIVATE; generateManifest may return early for a catalog with no
      // media, yet the status is still set here.
      generateManifest(catalogName);
      logger.debug("Updating item sharing status for catalog {}", catalogName);
      updateItemSharingStatus(catalogName, SharingStatus.PUBLIC);
      updatePublishAndSharingStatus(catalogName, CatalogStatus.PUBLISHED, SharingStatus.PRIVATE);
      return getPublishState(catalogName, catalogHref);
   }

   @Override
   public CatalogPublishState unpublishCatalog(String catalogName) {
      // state checking
      validateCatalogStatus(catalogName, CatalogStatus.PUBLISHED);
      deleteManifest(catalogName);
      logger.debug("Updating item sharing status for catalog {}", catalogName);
      updateItemSharingStatus(catalogName, SharingStatus.PRIVATE);
      bucketService.setBucketAcl(catalogName, CannedAcl.PRIVATE);
      updatePublishAndSharingStatus(catalogName, CatalogStatus.UNPUBLISHED, SharingStatus.PRIVATE);
      // Built directly instead of reading the record back, since the outcome is fixed after
      // unpublishing.
      return generateUnpublishedState();
   }

   @Override
   public BucketEx updateCatalogSharingStatus(String catalogName, SharingStatus status) {
      // Tenant or public sharing needs a published catalog; switching to PRIVATE is allowed in any
      // status.
      if (SharingStatus.TENANT == status || SharingStatus.PUBLIC == status) {
         validateCatalogStatus(catalogName, CatalogStatus.PUBLISHED);
      }

      CannedAcl cannedAcl = toCannedAcl(status);
      // set bucket acl
      bucketService.setBucketAcl(catalogName, cannedAcl);
      // set object acl
      List<ObjectBriefEx> items = getItems(catalogName, new PageOptions(0L, Integer.MAX_VALUE + 0L, null, ""))
         .getItems();
      // Only the JSON manifests get the new ACL here; the ACLs of media and template items are set
      // by publish and unpublish.
      items.stream()
           .filter(item -> item.getKey().endsWith(".json"))
           .forEach(item -> objectService.setObjectAcl(catalogName, item.getKey(), cannedAcl, null, false));
      // set catalog db record status
      updateSharingStatus(catalogName, status);
      return getCatalog(catalogName);
   }

   @Override
   public CatalogPublishState getPublishState(String catalogName, String catalogHref) {
      BucketEx b = getCatalog(catalogName);
      // The base is everything before "/api/v1/core", e.g. "<base>/api/v1/core/catalogs/c1" with
      // catalog "c1" gives an S3 href of "<base>/api/v1/s3/c1"; the href must contain that path
      // segment.
      String s3BaseHref = catalogHref.substring(0, catalogHref.indexOf("/api/v1/core"));
      b.setS3Href(new StringBuilder().append(s3BaseHref)
                                     .append("/api/v1/s3")
                                     .append("/")
                                     .append(catalogName)
                                     .toString());
      return generateCatalogPublishState(b);
   }

   @Override
   public String getPublishVersion(String catalogName) {
      // incrementVersion returns the stored lib.json version plus one, so subtracting one yields
      // the current version, e.g. stored 4 gives "5" and then "4"; with no readable lib.json it
      // returns "1", giving "0".
      return String.valueOf(Integer.parseInt(incrementVersion(catalogName, "lib.json", CatalogLib.class)) - 1);
   }

   @Override
   public void importCatalogToVcd(AuthContext token,
                                  StorageUserCredential credential,
                                  VAppTemplateType vappTemplate,
                                  ObjectBriefEx object,
                                  Task task) {
      // The bucket name is taken from the object's path, not passed in, so the object must carry a
      // path.
      String bucketName = StorageClientHelper.getBucketNameFromObjectPath(object.getPath());
      ContentResource resource = objectService.getObjectContent(bucketName, object.getKey(), credential);
      // The template is narrowed to a vApp that holds only its id and file list before upload.
      VAppType vapp = toVapp(vappTemplate);
      vCloudService.uploadOva(token, vapp, resource, task);
   }

   @Override
   public void importCatalogToVcd(AuthContext token,
                                  StorageUserCredential credential,
                                  VAppTemplateType vappTemplate,
                                  ObjectBriefEx ovf,
                                  List<ObjectBriefEx> vmdks) {
      String bucketName = StorageClientHelper.getBucketNameFromObjectPath(ovf.getPath());
      ContentResource ovfResource = objectService.getObjectContent(bucketName, ovf.getKey());
      List<ContentResource> vmdkResources = new ArrayList<>();
      // Contents are opened in the order of the vmdks list, and vmdkResources keeps that order.
      vmdks.forEach(vmdk -> vmdkResources
         .add(objectService.getObjectContent(bucketName, vmdk.getKey(), credential)));
      VAppType vapp = toVapp(vappTemplate);
      vCloudService.uploadOvfAndVmdks(token, vapp, ovfResource, vmdkResources);
   }

   @Override
   public void importCatalogToVcd(AuthContext token,
                                  StorageUserCredential credential,
                                  MediaType media,
                                  ObjectBriefEx object) {
      // Media import uses the same path-derived bucket name and passes the single content stream
      // through.
      String bucketName = StorageClientHelper.getBucketNameFromObjectPath(object.getPath());
      ContentResource resource = objectService.getObjectContent(bucketName, object.getKey(), credential);
      vCloudService.uploadMedia(token, media, resource);
   }

   // =========internal helpers===============


   // uploads the contents of an ova archive as separate objects within one transaction
   @Service
   public static class TransactionalOvaHandler {
      @Autowired
      private StorageObjectService objectService;

      @Transactional
      public ObjectBriefEx addOva(String bucketName, ObjectBriefEx object) {
         // Folder prefix taken from the archive key, e.g. "web.ova" gives "web/".
         String prefix = object.getKey().replaceAll(".ova$", "/");
         // Objects already under the folder; any key still in keySet after the loop is stale and
         // is deleted on success.
         List<ObjectBriefEx> existingTemplateObjects = getCatalogTemplateObjects(bucketName, prefix);
         Set<String> keySet = existingTemplateObjects.stream().map(ObjectRef::getKey).collect(Collectors.toSet());
         // The folder marker itself is recreated below, so it is never treated as stale.
         keySet.remove(prefix);
         // The empty folder marker carries the from-ova flag that later blocks adding or deleting
         // files inside it.
         objectService.createObject(bucketName, newFolder(object), true);
         boolean hasErrorWhenUpload = false;
         // The bounded stream wraps the tar stream, which yields only the current entry's bytes,
         // so each created object reads exactly one entry.
         try (TarArchiveInputStream zis = new TarArchiveInputStream(object.getContent().getInputStream());
              BoundedInputStream bis = new BoundedInputStream(zis)) {
            TarArchiveEntry entry = zis.getNextTarEntry();
            // With close propagation off, closing an entry's content stream does not close the tar
            // stream, which must stay open for the entries that follow.
            bis.setPropagateClose(false);
            ObjectBriefEx ovfObject = null;
            while (entry != null) {
               // Only ovf, mf and vmdk entries are stored; other entries are skipped but are still
               // removed from the stale set.
               if (CatalogFileType.isOvf(entry.getName())) {
                  ObjectBriefEx ovfFile = newVmObject(object, entry, bis);
                  ovfObject = objectService.createObject(bucketName, ovfFile, true);
                  logger.debug("Uploaded ovf file {}/{}", ovfObject.getBucketPath(), ovfObject.getKey());
               } else if (CatalogFileType.isMf(entry.getName())) {
                  ObjectBriefEx mfFile = newVmObject(object, entry, bis);
                  ObjectBriefEx mfObject = objectService.createObject(bucketName, mfFile, true);
                  logger.debug("Uploaded mf file {}/{}", mfObject.getBucketPath(), mfObject.getKey());
               } else if (CatalogFileType.isVmdk(entry.getName())) {
                  ObjectBriefEx vmdkFile = newVmObject(object, entry, bis);
                  ObjectBriefEx vmdkObject = objectService.createObject(bucketName, vmdkFile, true);
                  logger.debug("Uploaded vmdk file {}/{}", vmdkObject.getBucketPath(), vmdkObject.getKey());
               }
               // Every entry name seen, stored or not, marks that key as current and keeps it out
               // of the stale deletion.
               keySet.remove(prefix + entry.getName());
               entry = zis.getNextTarEntry();
            }
            // The object returned is the last ovf entry stored, or null when the archive holds no
            // ovf.
            return ovfObject;
         } catch (OssException oe) {
            hasErrorWhenUpload = true;
            throw oe;
         } catch (Exception e) {
            hasErrorWhenUpload = true;
            throw new OssException(e, HttpStatus.INTERNAL_SERVER_ERROR, "UPLOAD_OVF_ERROR");
         } finally {
            try {
               // The original archive stream is closed here on every path; a failure to close is
               // only logged.
               if (object.getContent().getInputStream() != null) {
                  object.getContent().getInputStream().close();
               }
            } catch (IOException e) {
               logger.error(MessageBundle.INSTANCE.get("CLOSE_STREAM_ERROR", object.getKey()), e);
            }
            // Stale objects are removed only after a full successful pass, so a failed upload
            // keeps the earlier files.
            if (!hasErrorWhenUpload) {
               keySet.forEach(key -> {
                  objectService.deleteObject(bucketName, key);
               });
            }
         }
      }

      private ObjectBriefEx newVmObject(ObjectBriefEx ova, TarArchiveEntry entry, BoundedInputStream bis) {
         String entryName = entry.getName();
         // Entry names that hold a slash or backslash, or that are null, are rejected, which keeps
         // unpacked files exactly one level under the folder.
         if (entryName == null || entryName.contains("/") || entryName.contains("\\")) {
            throw new BadRequestException(ErrorCategory.INVALID_REQUEST, "ERROR_INVALID_CATALOG_ITEM_KEY", entryName);
         }
         ObjectBriefEx object = new ObjectBriefEx();
         String prefix = CatalogFileType.getName(ova.getKey());
         // The key is the name CatalogFileType.getName derives from the ova key, then a slash,
         // then the entry name.
         object.setKey(prefix + "/" + entry.getName());
         object.getCustomMetadata().put("vcd-catalog-item", Boolean.TRUE.toString());
         // from-ova marks files unpacked from an archive, in addition to the usual catalog item
         // flag.
         object.getCustomMetadata().put("from-ova", Boolean.TRUE.toString());
         // Encryption, tenant, bucket path, owner and ACL settings are copied from the ova, so
         // unpacked files match the archive's upload.
         object.setEncryptionConfig(ova.getEncryptionConfig());
         object.setTenant(ova.getTenant());
         object.setBucketPath(ova.getBucketPath());
         object.setOwner(ova.getOwner());
         object.setAclSetting(ova.getAclSetting());
         // Content is the shared bounded stream with the entry's size, and it is only valid until
         // the next entry is read.
         object.setContent(new ContentResource(bis,
                                               object.getKey(),
                                               entry.getSize(),
                                               ova.getContentType()));
         return object;
      }

      private List<ObjectBriefEx> getCatalogTemplateObjects(String catalogName, String prefix) {
         String filter = "key==" + StringHelper.getDoubleQuoted(prefix + "*");
         Page<ObjectBriefEx> page = objectService.getBucketObjects(catalogName,
                                                                   new ObjectsPageOptions(0L,
                                                                                          Integer.MAX_VALUE + 0L,
                                                                                          null,
                                                                                          filter));
         return page.getItems();
      }

      private ObjectBriefEx newFolder(ObjectBriefEx ova) {
         ObjectBriefEx object = new ObjectBriefEx();
         // The folder marker is a zero-byte object whose key ends with "/"; unlike the files, it
         // has no vcd-catalog-item flag.
         object.setKey(CatalogFileType.getName(ova.getKey()) + "/");
         object.setEncryptionConfig(ova.getEncryptionConfig());
         object.setTenant(ova.getTenant());
         object.setBucketPath(ova.getBucketPath());
         object.setOwner(ova.getOwner());
         object.setAclSetting(ova.getAclSetting());
         object.getCustomMetadata().put("from-ova", Boolean.TRUE.toString());
         object.setContent(new ContentResource(new ByteArrayInputStream(new byte[0]),
                                               object.getKey(),
                                               0L,
                                               "application/octet-stream"));
         return object;
      }
   }

   private VAppType toVapp(VAppTemplateType vappTemplate) {
      VAppType vapp = new VAppType();
      // Only the file list and id are carried over from the template.
      vapp.setFiles(vappTemplate.getFiles());
      vapp.setId(vappTemplate.getId());
      return vapp;
   }

   private CatalogPublishState generateCatalogPublishState(BucketEx b) {
      CatalogPublishState state = new CatalogPublishState();
      state.setCatalogStatus(b.getCatalogStatus());
      // A missing status is read as NEW only to choose the message; the state's own status field
      // keeps the raw value, which may be null.
      CatalogStatus catalogStatus = b.getCatalogStatus() == null ? CatalogStatus.NEW : b.getCatalogStatus();
      state.setMessage(catalogStatus.getMessage());
      state.setPublic(SharingStatus.PUBLIC == b.getSharingStatus());
      // Subscription URL and access token are added only for a published state; the URL is the
      // bucket's S3 href plus "/lib.json", so s3Href must be set first, as getPublishState does.
      if (state.isPublished()) {
         String url = new StringBuilder().append(b.getS3Href()).append("/").append("lib.json").toString();
         state.setSubscriptionUrl(url);
         String token = getAccessKeyForCatalogBucket(b);
         state.setToken(token);
      }
      return state;
   }

   private String getAccessKeyForCatalogBucket(BucketEx b) {
      // A tenant admin looking at a catalog owned by someone else gets the key of a credential for
      // that catalog's bucket; everyone else gets their own key.
      if (TenantUser.Role.TENANT_ADMIN == getCurrentUserRole()
          && !b.getOwner().getId().equals(getCurrentUser().getId())) {
         return getCredentialForBucket(b.getName()).getAccessKey();
      }
      return getCredential().getAccessKey();
   }

   private CatalogPublishState generateUnpublishedState() {
      CatalogPublishState state = new CatalogPublishState();
      state.setCatalogStatus(CatalogStatus.UNPUBLISHED);
      state.setMessage(CatalogStatus.UNPUBLISHED.getMessage());
      state.setPublic(false);
      return state;
   }

   private void deleteManifest(String catalogName) {
      // list all json files
      List<ObjectBriefEx> manifestFiles = getCatalogObjects(catalogName, ".json");
      MultiObjectDeleteEx mod = new MultiObjectDeleteEx();
      // Non-quiet mode makes the delete result list errors per key, and these are checked below.
      mod.setQuiet(false);
      mod.setObjectsToDelete(new ArrayList<ObjectRef>());
      mod.getObjectsToDelete().addAll(manifestFiles);
      if (logger.isDebugEnabled()) {
         logger.debug("Deleting catalog {}'s manifest files: {}",
                      catalogName,
                      manifestFiles.stream().map(ObjectRef::getKey).toArray());
      }
      MultiObjectDeleteResult result = objectService.deleteObjects(catalogName, mod);
      // Any error for a single key fails the whole unpublish step, with all error messages
      // attached.
      if (result.getErrors() != null && !result.getErrors().isEmpty()) {
         throw new OssException(HttpStatus.INTERNAL_SERVER_ERROR,
                                "ERROR_DELETE_JSON_MANIFEST_FILES",
                                result.getErrors().stream().map(DeleteError::getMessage).toArray());
      }
   }

   /**
    * create or update json manifest files
    * 
    * @param catalogName
    * @param excludeApps
    */
   synchronized private void generateManifest(String catalogName, List<String> excludeApps) {
      // list media images and templates
      List<ObjectBriefEx> mediaFiles = getCatalogObjects(catalogName, CatalogConstants.ALLOWED_MEDIA_FILES);
      // An empty catalog that is not yet published writes nothing; a published catalog with no
      // media still has its manifests rebuilt, e.g. after its last item is deleted.
      if (CollectionUtils.isEmpty(mediaFiles) && !isCatalogPublised(catalogName)) {
         logger.error("No media files found for catalog {}", catalogName);
         return;
      }
      // Copied so that excluded items can be removed without changing the listed page.
      List<ObjectBriefEx> effectiveMediaFiles = new ArrayList<ObjectBriefEx>(mediaFiles);
      if (excludeApps != null && !excludeApps.isEmpty()) {
         logger.debug("Deleting obsoleted item json files for catalog {}", catalogName);
         excludeApps.forEach(a -> {
            // Each excluded key is reduced to its app name; the app's JSON is deleted, and every
            // file in its folder or sharing its base name is dropped from the manifest input.
            String appName = appName(a);
            // delete json
            objectService.deleteObject(catalogName, appName + ".json");
            // remove deleted app's items
            List<ObjectBriefEx> toRemove = effectiveMediaFiles.stream()
                                                              .filter(f -> f.getKey().startsWith(appName + "/")
                                                                           || f.getKey().startsWith(appName + "."))
                                                              .collect(Collectors.toList());
            effectiveMediaFiles.removeAll(toRemove);
         });
      }
      // create or update item json manifest
      logger.debug("Creating or updating ovf | iso json for catalog {}", catalogName);
      // Item JSON files must be built first, since items.json and lib.json are both made from the
      // returned item list.
      List<CatalogItem> items = createItemJsonFiles(effectiveMediaFiles, catalogName);

      // update items.json
      logger.debug("Creating or updating items.json for catalog {}", catalogName);
      createItemsJsonFile(catalogName, items);

      // update lib.json
      logger.debug("Creating or updating lib.json for catalog {}", catalogName);
      createLibJsonFile(catalogName, items);

      logger.debug("Completing status for catalog {}", catalogName);
      // complete status
      updatePublishAndSharingStatus(catalogName, CatalogStatus.PUBLISHED, null);
      // New JSON files get the ACL that matches the bucket's current sharing, so the rebuilt
      // manifests of a tenant-shared catalog stay group-readable.
      updateManifestSharingStatus(catalogName, bucketService.getBucket(catalogName).getSharingStatus());
   }

   private String appName(String key) {
      // Returns the folder part if the key has a slash after its first character, else the name
      // before the last dot, else the whole key, e.g. "web/disk.vmdk" gives "web", "disk.iso"
      // gives "disk", "readme" gives "readme".
      int indexOfSlash = key.indexOf("/");
      if (indexOfSlash > 0) {
         return key.substring(0, indexOfSlash);
      }
      return key.contains(".") ? key.substring(0, key.lastIndexOf(".")) : key;
   }

   synchronized private void generateManifest(String catalogName) {
      // An empty exclusion list rebuilds the manifests without deleting any app JSON.
      generateManifest(catalogName, Collections.emptyList());
   }

   private void updateItemSharingStatus(String catalogName, SharingStatus sharing) {
      List<ObjectBriefEx> items = objectService.getBucketObjects(catalogName,
                                                                 new ObjectsPageOptions(0L, Integer.MAX_VALUE + 0L, null, ""))
                                               .getItems();
      CannedAcl cannedAcl = toCannedAcl(sharing);
      // Only media and template files get the ACL; JSON manifests are handled by
      // updateManifestSharingStatus.
      items.stream()
           .filter(item -> CatalogFileType.isMediaOrVappTemplate(item.getKey()))
           .forEach(item -> objectService.setObjectAcl(catalogName, item.getKey(), cannedAcl, null, false));
   }

   private void updateManifestSharingStatus(String catalogName, SharingStatus sharing) {
      List<ObjectBriefEx> items = objectService.getBucketObjects(catalogName,
                                                                 new ObjectsPageOptions(0L, Integer.MAX_VALUE + 0L, null, ""))
                                               .getItems();
      CannedAcl cannedAcl = toCannedAcl(sharing);
      // Only JSON manifest files are touched; media and templates keep their ACLs.
      items.stream()
           .filter(item -> item.getKey().endsWith(".json"))
           .forEach(item -> objectService.setObjectAcl(catalogName, item.getKey(), cannedAcl, null, false));
   }

   private String getCatalogItemSuffixToFilter(String... exts) {
      // Each extension becomes a key suffix match; the matches are joined with commas and put in
      // parentheses when there is more than one, e.g. ".iso" and ".ovf" give
      // "(key==*.iso,key==*.ovf)" while ".json" alone gives "key==*.json".
      String filter = String.join(",",
                                  Arrays.stream(exts)
                                        .map(e -> "key==*" + e)
                                        .collect(Collectors.toList()));
      if (exts.length > 1) {
         filter = "(" + filter + ")";
      }
      return filter;
   }

   private void validateCatalogStatus(String catalogName, CatalogStatus... publishing) {
      // Passing null for sharing skips the sharing check entirely.
      validatePublishAndSharingStatus(catalogName, Arrays.asList(publishing), null);
   }

   private void validatePublishAndSharingStatus(String catalogName,
                                                List<CatalogStatus> publishing,
                                                List<SharingStatus> sharing) {
      // A catalog with no record, or with a null status in its record, is judged as UNPUBLISHED
      // and PRIVATE, since Optional.map turns a null getter result into empty.
      Optional<BucketInfo> bucket = bucketInfoRepository.findByPath(getCatalogBucketPath(catalogName));
      if (publishing != null) {
         CatalogStatus published = bucket.map(BucketInfo::getCatalogStatus).orElse(CatalogStatus.UNPUBLISHED);
         if (!publishing.contains(published)) {
            throw new BadRequestException(ErrorCategory.INVALID_REQUEST,
                                          "ERROR_OPERATION_UNDER_PUBLISHING_STATUS",
                                          published);
         }
      }
      if (sharing != null) {
         SharingStatus shared = bucket.map(BucketInfo::getSharingStatus).orElse(SharingStatus.PRIVATE);
         if (!sharing.contains(shared)) {
            throw new BadRequestException(ErrorCategory.INVALID_REQUEST, "ERROR_OPERATION_UNDER_SHARING_STATUS", shared);
         }
      }
   }

   private boolean supportedItemType(String key) {
      // A key is allowed if it ends with any allowed media extension; a null key never matches.
      return Arrays.stream(CatalogConstants.ALLOWED_MEDIA_FILES)
                   .anyMatch(ext -> key != null && key.endsWith(ext));
   }

   private List<ObjectBriefEx> getCatalogObjects(String catalogName, String... extensions) {
      String filter = getCatalogItemSuffixToFilter(extensions);
      // All matching objects are fetched in a single page.
      Page<ObjectBriefEx> page = objectService.getBucketObjects(catalogName,
                                                                new ObjectsPageOptions(0L,
                                                                                       Integer.MAX_VALUE + 0L,
                                                                                       null,
                                                                                       filter));
      return page.getItems();
   }

   private CatalogLib createLibJsonFile(String catalogName, List<CatalogItem> items) {
      // The lib version is one more than that of the stored lib.json, or "1" when none can be
      // read.
      String version = incrementVersion(catalogName, "lib.json", CatalogLib.class);
      CatalogLib lib = VcspDescriptorFactory.INSTANCE.getEndpointDescriptor(catalogName, items, version);
      try {
         ObjectBriefEx newObject = newJsonObject("lib.json", lib);
         objectService.createObject(catalogName, newObject, true);
         return lib;
      } catch (JsonProcessingException e) {
         throw new OssException(e, HttpStatus.INTERNAL_SERVER_ERROR, "BAD_FILE_FORMAT", "application/json");
      }

   }

   private ObjectBriefEx newJsonObject(String key, Object object) throws JsonProcessingException {
      ObjectBriefEx newObject = new ObjectBriefEx();
      // The object key is URI-decoded, while the content resource keeps the key as given.
      newObject.setKey(UriHelper.decode(key));
      newObject.setContentType("application/json");
      // Pretty-printed bytes; the content length is taken from this byte array, not from a string.
      byte[] bytes = mapper.writerWithDefaultPrettyPrinter().writeValueAsBytes(object);
      if (logger.isDebugEnabled()) {
         logger.debug("new JSON item --> {}", new String(bytes));
      }
      ByteArrayInputStream stream = new ByteArrayInputStream(bytes);
      ContentResource content = new ContentResource(stream, key, (long) bytes.length, "application/json");
      newObject.setContent(content);
      return newObject;
   }

   private List<CatalogItem> createItemJsonFiles(List<ObjectBriefEx> objects, String catalogName) {
      // Versions are computed only for ovf items and are keyed by the ovf key.
      Map<String, String> versions = buildItemVersions(catalogName, objects);
      List<CatalogItem> items = VcspDescriptorFactory.INSTANCE.getItemDescriptor(objects, versions);
      items.forEach(item -> {
         try {
            // Each item JSON is stored at its own selfHref; a serialization error stops the loop
            // and leaves the item files written before it in place.
            ObjectBriefEx newObject = newJsonObject(item.getSelfHref(), item);
            objectService.createObject(catalogName, newObject, true);
         } catch (JsonProcessingException e) {
            throw new OssException(e, HttpStatus.INTERNAL_SERVER_ERROR, "ERROR_SERIALIZING_CATALOG_ITEMS");
         }
      });
      return items;
   }

   private CatalogItems createItemsJsonFile(String catalogName, List<CatalogItem> items) {
      try {
         // populate items
         String version = incrementVersion(catalogName, "items.json", CatalogItems.class);
         CatalogItems catalogItems = new CatalogItems(items, version);
         ObjectBriefEx newObject = newJsonObject("items.json", catalogItems);
         // add a new item object
         objectService.createObject(catalogName, newObject, true);
         return catalogItems;
      } catch (JsonProcessingException e) {
         throw new OssException(e, HttpStatus.INTERNAL_SERVER_ERROR, "ERROR_SERIALIZING_CATALOG_ITEMS");
      }
   }

   private Map<String, String> buildItemVersions(String catalogName, List<? extends ObjectRef> objects) {
      Map<String, String> versions = new HashMap<String, String>(objects.size());
      objects.stream().filter(obj -> CatalogFileType.isOvf(obj.getKey())).forEach(obj -> {
         // The JSON name is the folder name for a nested ovf, else the file name without its
         // extension, e.g. "web/web.ovf" and "web.ovf" both give "web.json".
         String jsonName = obj.getKey().contains("/") ? obj
            .getKey().substring(0, obj.getKey().indexOf('/')) + ".json" : obj
               .getKey()
               .substring(0, obj.getKey().lastIndexOf('.')) + ".json";
         String version = incrementVersion(catalogName, jsonName, CatalogItem.class);
         versions.put(obj.getKey(), version);
      });
      return versions;
   }

   private <T> String incrementVersion(String catalogName, String itemName, Class<T> clazz) {
      String version = "1";
      InputStream inputStream = null;
      try {
         ContentResource content = objectService.getObjectContent(catalogName, itemName);
         inputStream = content.getInputStream();
         // Reads the existing file into the given type to get at its version.
         T json = ObjectMapperFactory.INSTANCE.getMapper().readValue(inputStream, clazz);
         // getDeclaredField sees only fields declared on clazz itself, not inherited ones, so each
         // manifest type must declare "version".
         Field field = clazz.getDeclaredField("version");
         ReflectionUtils.makeAccessible(field);
         version = String.valueOf(Integer.parseInt(field.get(json).toString()) + 1);
      } catch (Exception e) {
         logger.error(String.format("Failed to read version of %s for catalog %s", itemName, catalogName), e);
      } finally {
         safeClose(inputStream, itemName);
      }
      return version;
   }

   private void updatePublishAndSharingStatus(String catalogName, CatalogStatus publishing, SharingStatus sharing) {
      Optional<BucketInfo> bucket = bucketInfoRepository.findByPath(getCatalogBucketPath(catalogName));
      // With no record, nothing is changed and no error is raised; a null sharing value leaves the
      // stored sharing status as it is.
      bucket.ifPresent(b -> {
         b.setCatalogStatus(publishing);
         if (sharing != null) {
            b.setSharingStatus(sharing);
         }
         bucketInfoRepository.save(b);
      });
   }

   private void updateSharingStatus(String catalogName, SharingStatus status) {
      Optional<BucketInfo> bucket = bucketInfoRepository.findByPath(getCatalogBucketPath(catalogName));
      bucket.ifPresent(b -> {
         // A null status is stored as PRIVATE.
         b.setSharingStatus(status == null ? SharingStatus.PRIVATE : status);
         bucketInfoRepository.save(b);
      });
   }

   private CannedAcl toCannedAcl(SharingStatus sharingStatus) {
      // Null counts as PRIVATE; any status other than PRIVATE or TENANT falls through to public
      // read.
      if (sharingStatus == null || SharingStatus.PRIVATE == sharingStatus) {
         return CannedAcl.PRIVATE;
      } else if (SharingStatus.TENANT == sharingStatus) {
         return CannedAcl.GROUP_READ;
      }
      return CannedAcl.PUBLIC_READ;
   }

   private String getCatalogBucketPath(String catalogName) {
      // Catalog records are keyed by the bucket path built from the current platform name and the
      // catalog name.
      return StorageClientHelper.getBucketPath(ContextHolder.getPlatformName(), catalogName);
   }

   private void validateItemKeyWhenCreate(String catalogName, String itemKey) {
      // content type validation for item under catalog: only allowed media file types
      if (!itemKey.endsWith("/") && !supportedItemType(itemKey)) {
         throw new OssException(HttpStatus.UNSUPPORTED_MEDIA_TYPE, "ERROR_INVALID_CATALOG_ITEM_TYPE", itemKey);
      }

      // check the key isn't nested more than one folder deep under catalog
      int firstIndex = itemKey.indexOf("/");
      // More than one slash means nesting deeper than one folder, e.g. "a/b/c.vmdk" or "a/b/" is
      // rejected while "web/disk.vmdk" passes.
      if (firstIndex > -1 && firstIndex != itemKey.lastIndexOf("/")) {
         throw new BadRequestException(ErrorCategory.INVALID_REQUEST, "ERROR_INVALID_CATALOG_ITEM_KEY", itemKey);
      }

      // if item is under catalog root, only certain format items are supported
      if (firstIndex == -1 && !supportedItemTypeUnderRoot(itemKey)) {
         throw new OssException(HttpStatus.UNSUPPORTED_MEDIA_TYPE,
                                "ERROR_INVALID_CATALOG_ITEM_TYPE_UNDER_ROOT",
                                itemKey);
      }

      if (firstIndex > -1 && !itemKey.endsWith("/")) {
         // if object under catalog sub folder, only certain format items are supported
         if (!supportedItemTypeUnderFolder(itemKey)) {
            throw new OssException(HttpStatus.UNSUPPORTED_MEDIA_TYPE,
                                   "ERROR_INVALID_CATALOG_ITEM_TYPE_UNDER_FOLDER",
                                   itemKey);
         }

         // check if the folder is converted from ova, can't add object under this folder
         String prefix = itemKey.substring(0, firstIndex + 1);
         ObjectBriefEx folderObject = null;
         try {
            folderObject = objectService.getObject(catalogName, prefix, false);
            if (folderObject != null) {
               if (folderObject.getCustomMetadata().containsKey("from-ova")) {
                  throw new ForbiddenException("ERROR_OPERATION_UNDER_FOLDER_FROM_OVA", prefix);
               }
            }
         } catch (NotFoundException | NoSuchResourceException e) {
            logger.debug("Template folder {} does not exist", prefix);
         } catch (AmazonS3Exception e) {
            // the platform answers a missing folder object with 404
            if (e.getStatusCode() != HttpStatus.NOT_FOUND.value()) {
               throw e;
            }
            logger.debug("Template folder {} does not exist", prefix);
         }
      }
   }

   private void validateSingleOvf(String catalogName, String objectName) {
      if (objectName.endsWith(CatalogFileType.OVF.ext())) {
         // commonPrefix runs through the first slash; for a root key like "web.ovf" it is empty,
         // so any other ovf in the whole catalog conflicts.
         String commonPrefix = objectName.substring(0, objectName.indexOf("/") + 1);
         // Filter conditions: key under the prefix, ending in .ovf, and not the key being added;
         // e.g. adding "web/b.ovf" when "web/a.ovf" exists is rejected.
         String filter = String.format("key==\"%s*\";key==\"*.ovf\";key!=\"%s\"",
                                       commonPrefix,
                                       objectName);
         Page<ObjectBriefEx> items = getItems(catalogName,
                                              new PageOptions(0L,
                                                              CatalogConstants.MAX_CATALOG_PAGE_ITEM_COUNT,
                                                              "",
                                                              filter));
         // Only emptiness matters, so the cap on page size does not affect the result.
         if (!items.getItems().isEmpty()) {
            throw new BadRequestException(ErrorCategory.INVALID_REQUEST,
                                          "ERROR_CATALOG_OVF_UPLOAD_CONFLICT",
                                          objectName);
         }
      }
   }

   private void validateItemKeyWhenDelete(String catalogName, String itemKey) {
      // can't delete *.json, use api to unpublish catalog
      if (itemKey.endsWith(".json")) {
         throw new ForbiddenException("ERROR_DELETE_JSON_UNDER_PUBLISHING_STATUS", catalogName);
      }

      int firstIndex = itemKey.indexOf("/");
      // Root-level keys and folder markers skip the ova folder check, so an ova folder key itself
      // passes this validation.
      if (firstIndex > -1 && !itemKey.endsWith("/")) {
         // check if the folder is converted from ova, can't delete object under
         // this folder
         String prefix = itemKey.substring(0, firstIndex + 1);
         ObjectBriefEx folderObject = null;
         try {
            folderObject = objectService.getObject(catalogName, prefix, false);
            if (folderObject != null) {
               if (folderObject.getCustomMetadata().containsKey("from-ova")) {
                  throw new ForbiddenException("ERROR_OPERATION_UNDER_FOLDER_FROM_OVA", prefix);
               }
            }
         } catch (NotFoundException | NoSuchResourceException e) {
            logger.debug("Template folder {} does not exist", prefix);
         } catch (AmazonS3Exception e) {
            // the platform answers a missing folder object with 404
            if (e.getStatusCode() != HttpStatus.NOT_FOUND.value()) {
               throw e;
            }
            logger.debug("Template folder {} does not exist", prefix);
         }
      }
   }

   private boolean supportedItemTypeUnderFolder(String key) {
      // Extension allow list for files inside a folder; a null key never matches.
      return Arrays.stream(CatalogConstants.ALLOWED_MEDIA_FILES_UNDER_FOLDER)
                   .anyMatch(ext -> key != null && key.endsWith(ext));
   }

   private boolean supportedItemTypeUnderRoot(String key) {
      // Extension allow list for files at the catalog root.
      return Arrays.stream(CatalogConstants.ALLOWED_MEDIA_FILES_UNDER_ROOT)
                   .anyMatch(ext -> key != null && key.endsWith(ext));
   }

   private boolean isCatalogPublised(String catalogName) {
      Optional<BucketInfo> bucket = bucketInfoRepository.findByPath(getCatalogBucketPath(catalogName));
      if (bucket.isPresent()) {
         // Unlike the validators, a missing record here raises NoSuchResourceException; a null
         // status counts as not published.
         CatalogStatus published = bucket.map(BucketInfo::getCatalogStatus).orElse(CatalogStatus.UNPUBLISHED);
         return published == CatalogStatus.PUBLISHED;
      } else {
         throw new NoSuchResourceException(ErrorCategory.NO_SUCH_BUCKET, catalogName);
      }
   }

   private String extractLocation(LocationConstraint locationConstraint) {
      // A null constraint and a blank value both give a null region.
      if (locationConstraint == null) {
         return null;
      }
      return StringUtils.isBlank(locationConstraint.getLocationConstraint()) ? null
                                                                 : locationConstraint.getLocationConstraint();
   }
}
