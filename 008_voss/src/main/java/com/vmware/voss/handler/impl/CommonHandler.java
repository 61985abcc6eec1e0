/*
 * Keeps the database records of buckets, objects, folders and multipart uploads in step with the
 * object store, and is the shared place other handlers use to read, save and delete them. Most
 * lookups use path strings built by StorageClientHelper from the current platform name in
 * ContextHolder and a bucket name or key. Object saves and deletes subscribe the bucket to
 * BucketMetricsJob, and that job's work is done by syncBucketMetrics, which recounts objects and
 * bytes from the object table. Folder counters change only under an in-process per-path lock kept
 * in a static set. Bulk deletes, bucket creation and object sync go to the sync or async repo
 * handler, with this instance passed in so those handlers call back into it.
 */
package com.vmware.voss.handler.impl;

import com.vmware.voss.AppEnv;
import com.vmware.voss.OseMetaFactory;
import com.vmware.voss.PlatformType;
import com.vmware.voss.annotation.ConditionalOnPlatform;
import com.vmware.voss.client.S3Client;
import com.vmware.voss.config.ContextHolder;
import com.vmware.voss.config.OssCaches;
import com.vmware.voss.converter.BucketConverter;
import com.vmware.voss.data.config.PersistenceConfiguration;
import com.vmware.voss.data.model.BucketInfo;
import com.vmware.voss.data.model.BucketSummary;
import com.vmware.voss.data.model.BucketType;
import com.vmware.voss.data.model.EntitySyncConfig;
import com.vmware.voss.data.model.FolderInfo;
import com.vmware.voss.data.model.MultiUploadInfo;
import com.vmware.voss.data.model.ObjectInfo;
import com.vmware.voss.data.model.PathAware;
import com.vmware.voss.data.model.SharedBucketInfo;
import com.vmware.voss.data.model.TenantInfo;
import com.vmware.voss.data.model.UserBucketSummary;
import com.vmware.voss.data.query.QuerySpecBuilder;
import com.vmware.voss.data.query.SpecHelper;
import com.vmware.voss.data.repository.BucketInfoRepository;
import com.vmware.voss.data.repository.EntitySyncConfigRepository;
import com.vmware.voss.data.repository.FolderInfoRepository;
import com.vmware.voss.data.repository.MultiUploadInfoRepository;
import com.vmware.voss.data.repository.ObjectInfoRepository;
import com.vmware.voss.data.repository.PlatformUserMappingRepository;
import com.vmware.voss.data.repository.SharedBucketInfoRepository;
import com.vmware.voss.data.repository.TenantInfoRepository;
import com.vmware.voss.data.util.DataServiceUtils;
import com.vmware.voss.error.ForbiddenException;
import com.vmware.voss.error.NotFoundException;
import com.vmware.voss.error.OssException;
import com.vmware.voss.handler.BucketHandler;
import com.vmware.voss.handler.ObjectHandler;
import com.vmware.voss.handler.impl.action.DeleteRepoObjectsAction;
import com.vmware.voss.handler.impl.async.AsyncRepoHandler;
import com.vmware.voss.handler.impl.sync.SyncRepoHandler;
import com.vmware.voss.job.BucketMetricsJob;
import com.vmware.voss.job.FolderMetricsJob;
import com.vmware.voss.model.SharingStatus;
import com.vmware.voss.model.TenantUser;
import com.vmware.voss.model.UsageSummary;
import com.vmware.voss.model.internal.StorageUserCredential;
import com.vmware.voss.model.internal.UserMapping;
import com.vmware.voss.model.s3.BucketEx;
import com.vmware.voss.model.s3.BucketFeatures;
import com.vmware.voss.model.s3.FolderOperation;
import com.vmware.voss.model.s3.ListVersionsResult;
import com.vmware.voss.model.s3.ObjectBrief;
import com.vmware.voss.model.s3.ObjectBriefEx;
import com.vmware.voss.model.s3.Owner;
import com.vmware.voss.model.s3.Version;
import com.vmware.voss.param.ObjectsPageOptions;
import com.vmware.voss.quartz.model.JobSyncName;
import com.vmware.voss.resource.s3.request.bucket.ListVersionsRequest;
import com.vmware.voss.service.OwnerService;
import com.vmware.voss.service.TenantAliasService;
import com.vmware.voss.service.UserExchangeService;
import com.vmware.voss.service.impl.BucketCorsService;
import com.vmware.voss.util.StorageClientHelper;
import com.vmware.voss.util.StringHelper;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.persistence.PersistenceException;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;
import javax.persistence.criteria.Subquery;
import javax.validation.ConstraintViolationException;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.dao.DataAccessException;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.repository.support.PageableExecutionUtils;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Isolation;
import org.springframework.transaction.annotation.Transactional;

@Component
@ConditionalOnPlatform(type = CommonHandler.class, platforms = {PlatformType.CLOUDIAN, PlatformType.OSIS})
public class CommonHandler {
   private static final Logger logger = LoggerFactory.getLogger(CommonHandler.class);
   // Paths whose folder counter is being changed right now. A path's presence in the set is the
   // lock, and Set.add returning false means another thread holds it. The set is static, so it
   // only guards callers within this JVM.
   private static final Set<String> FOLDER_LOCK = new ConcurrentSkipListSet<>();

   // WAIT_RATE is how many lock attempts retryGetFolderLock makes, and WAIT_INTERVAL is the sleep
   // between them in milliseconds, so a caller can wait about five seconds before giving up.
   private static final int WAIT_RATE = 5;
   private static final int WAIT_INTERVAL = 1000;

   // Returned as the threshold when no platform name is given. It is not multiplied by the
   // configured unit.
   private static final long DEFAULT_OBJECT_COUNT_SYNC_THRESHOLD = 1L;

   @Autowired
   protected BucketInfoRepository bucketInfoRepository;

   @Autowired
   private SharedBucketInfoRepository sharedBucketInfoRepository;

   @Autowired
   private ObjectInfoRepository objectInfoRepository;

   @Autowired
   private PersistenceConfiguration.ObjectInfoUtilRepository objectInfoUtilRepository;

   @Autowired
   protected TenantInfoRepository tenantInfoRepository;

   @Autowired
   private UserExchangeService userExchangeService;

   @Autowired
   protected TenantAliasService tenantAliasService;

   @Autowired
   private MultiUploadInfoRepository multiUploadInfoRepository;

   @Autowired
   private FolderInfoRepository folderInfoRepository;

   @Autowired
   protected PlatformUserMappingRepository platformUserMappingRepository;

   @Autowired
   BucketMetricsJob bucketMetricsJob;

   @Autowired
   FolderMetricsJob folderMetricsJob;

   @Autowired
   BucketConverter bucketConverter;

   @Autowired
   BucketCorsService bucketCorsService;

   @Autowired
   S3Client s3Client;

   @Autowired
   OwnerService ownerService;

   @Autowired
   private AppEnv appEnv;

   @Autowired
   private ObjectHandler objectHandler;

   @Autowired
   private BucketHandler bucketHandler;

   @Autowired
   private EntitySyncConfigRepository entitySyncConfigRepository;

   // Cached per bucket path in bucketFeatureCache. A bucket with no row gives null rather than an
   // exception.
   @Cacheable(cacheNames = "bucketFeatureCache", key = "#bucketPath")
   public BucketFeatures getBucketFeatures(String bucketPath) {
      Optional<BucketInfo> opBucket = bucketInfoRepository.findByPath(bucketPath);
      return opBucket.map(BucketFeatures::new).orElse(null);
   }

   public BucketInfo saveBucketInfo(BucketInfo bucketInfo) {
      // The cached BucketInfo is evicted before the save, so the next cache read reloads the saved
      // state rather than the old one.
      OssCaches.getInstance().removeBucketInfo(bucketInfo.getPath());
      return bucketInfoRepository.save(bucketInfo);
   }

   public void handleFolderMetrics(String folder) {
      folderMetricsJob.subscribe(folder);
   }

   public ObjectInfo saveObjectInfo(ObjectInfo objectInfo) {
      // The save is retried on integrity violations. The bucket is then subscribed so its object
      // count and used bytes get recalculated, which is why objects should be saved here rather
      // than straight through the repository.
      ObjectInfo result = saveObjectWithRetries(objectInfoRepository, objectInfo);

      bucketMetricsJob.subscribe(objectInfo.getBucketPath());
      return result;
   }

   public MultiUploadInfo saveMultiUploadInfo(MultiUploadInfo multiUploadInfo) {
      return multiUploadInfoRepository.saveAndFlush(multiUploadInfo);
   }

   public void cleanUpBucketAndAssociatedObjectByBucketName(String bucketName) {
      String bucketPath = StorageClientHelper.getBucketPath(ContextHolder.getPlatformName(), bucketName);
      cleanUpBucketAndAssociatedObjectByBucketPath(bucketPath);
   }

   // Deletes every object row of the bucket first and then the bucket row, both in one
   // read-committed transaction.
   @Transactional(isolation = Isolation.READ_COMMITTED)
   public void cleanUpBucketAndAssociatedObjectByBucketPath(String bucketPath) {
      objectInfoRepository.deleteByBucketPath(bucketPath);
      bucketInfoRepository.deleteById(bucketPath);
   }

   // When isCleanUpS3 is set, buckets are chosen by the storage tenant id and by a path containing
   // the current platform name, so buckets of the same tenant on other platforms stay. The tenant
   // counters are zeroed whether or not buckets were dropped.
   @Transactional(isolation = Isolation.READ_COMMITTED)
   public TenantInfo cleanUpResourceFromDBTenant(String storageTenantId, String tenantId, boolean isCleanUpS3) {
      if (isCleanUpS3) {
         List<BucketInfo> bucketInfos = bucketInfoRepository.findAllByTenantIdAndPathContaining(storageTenantId,
                  ContextHolder.getPlatformName());
         dropBuckets(bucketInfos);
      }
      return setZeroUsageToTenant(tenantId);
   }

   private void dropBuckets(List<BucketInfo> bucketInfos) {
      if (CollectionUtils.isEmpty(bucketInfos)) {
         return;
      }
      // Each bucket's objects are removed through the DELETE_ALL_OBJECTS_IN_BUCKET strategy with a
      // fresh, empty credential before its bucket row is deleted.
      bucketInfos.forEach(bu -> {
         deleteRepositoryObjects(bu.getName(), null, null, new StorageUserCredential(),
                  DeleteRepoObjectsAction.RepoObjectsDeleteStrategy.DELETE_ALL_OBJECTS_IN_BUCKET);
         bucketInfoRepository.deleteById(bu.getPath());
      });
   }

   private TenantInfo setZeroUsageToTenant(String tenantId) {
      // The lookup is outside the try, so an unknown or soft-deleted tenant throws
      // NotFoundException and leaves the cache alone. After a successful lookup, the finally block
      // evicts the cached tenant even if the save fails.
      TenantInfo tenantInfo = tenantInfoRepository.findOneByIdAndDeletedFalse(tenantId)
               .orElseThrow(() -> new NotFoundException("TENANT_NOT_FOUND", new Object[] {tenantId}));
      try {
         tenantInfo.setUsedBytes(0L);
         tenantInfo.setObjectCount(0L);
         tenantInfo.setBucketCount(0L);
         return tenantInfoRepository.save(tenantInfo);
      } finally {
         OssCaches.getInstance().removeTenantById(tenantId);
      }
   }

   public Page<BucketInfo> findAllBuckets(Specification specification, long offset) {
      // The page size comes from the configured bucket list limit, and no sort is passed.
      Pageable pageRequest = DataServiceUtils.getPageRequest(null, offset, appEnv.getBucketListLimit());
      return bucketInfoRepository.findAll(specification, pageRequest);
   }

   public Page<BucketInfo> findAllBuckets(Specification specification, Pageable pageRequest) {
      return bucketInfoRepository.findAll(specification, pageRequest);
   }

   // The bucket names are written into the shared-bucket table under this user id, so the query
   // can filter on them with a subquery instead of an IN list of literal values. Those rows are
   // removed in the finally block even when the query fails. The insert, the read and the removal
   // share one transaction.
   @Transactional(isolation = Isolation.READ_COMMITTED)
   public Page<BucketInfo> findAllSharedBuckets(String userId, Collection<String> sharedBucketNames,
            Specification specification, Pageable pageRequest) {
      List<SharedBucketInfo> sharedBucketInfos = sharedBucketNames.stream().map(name -> {
         SharedBucketInfo info = new SharedBucketInfo();
         info.setUserId(userId);
         info.setBucketName(name);
         return info;
      }).collect(Collectors.toList());

      sharedBucketInfoRepository.saveAll(sharedBucketInfos);

      // The Serializable intersection cast makes the lambda serializable. It matches
      // BucketInfo.name against every bucketName stored for this userId.
      Specification<BucketInfo> sharedSpec = (Specification<BucketInfo> & Serializable) (root, query, builder) -> {
         Subquery<String> subquery = query.subquery(String.class);
         Root<SharedBucketInfo> subqueryRoot = subquery.from(SharedBucketInfo.class);
         Predicate userIdPredicate = builder.equal(subqueryRoot.get("userId"), userId);

         subquery.select(subqueryRoot.get("bucketName")).where(userIdPredicate);

         return builder.in(root.get("name")).value(subquery);
      };

      // A null caller specification means the shared-bucket filter is used alone. Otherwise both
      // must hold.
      specification = (specification != null) ? specification.and(sharedSpec) : sharedSpec;


      Page<BucketInfo> result;
      try {
         result = bucketInfoRepository.findAll(specification, pageRequest);
      } finally {
         sharedBucketInfoRepository.deleteByUserId(userId);
      }
      return result;
   }

   // Recomputes the counters from the object table and flushes them at once. An unknown path does
   // nothing.
   @Transactional(isolation = Isolation.READ_COMMITTED)
   public void syncBucketMetrics(String path) {
      bucketInfoRepository.findByPath(path).ifPresent(bucketInfo -> {
         bucketInfo.setObjectCount(calculateObjectCount(path));
         bucketInfo.setUsedBytes(calculateObjectUsedBytes(path));
         bucketInfoRepository.saveAndFlush(bucketInfo);
      });
   }

   private long calculateObjectCount(String bucketPath) {
      return objectInfoRepository.getObjectCount(bucketPath);
   }

   private long calculateObjectUsedBytes(String bucketPath) {
      BigDecimal sum = objectInfoRepository.sumSizeOfObjectBytesInBucket(bucketPath);
      // SUM over no rows yields null, so an empty bucket is stored as 0 bytes.
      return sum == null ? 0L : sum.longValue();
   }

   public boolean objectExists(String bucketName, String objectKey) {
      String path = StorageClientHelper.getObjectPath(ContextHolder.getPlatformName(), bucketName, objectKey);
      return objectInfoRepository.existsByPath(path);
   }

   public void deleteObjectByPath(String path) {
      objectInfoRepository.findByPath(path).ifPresent(o -> {
         // Only an existing row is deleted and triggers a metrics subscription, so deleting a
         // missing path does no work at all.
         objectInfoRepository.deleteById(path);
         bucketMetricsJob.subscribe(extractBucketPath(path));
      });
   }

   private void deleteObjectByPaths(List<String> paths) {
      paths.forEach(path -> {
         // A path that is also a multipart upload id has its upload records removed before the
         // object row is deleted.
         if (isPwcObject(path)) {
            multiUploadInfoRepository.deleteByPath(path);
         }
         deleteObjectWithRetries(objectInfoRepository, path);
         bucketMetricsJob.subscribe(extractBucketPath(path));
      });
   }

   // OSIS paths are split differently, so the platform prefix of the path chooses how its bucket
   // part is found.
   private String extractBucketPath(String objectPath) {
      if (objectPath.startsWith(PlatformType.OSIS.name())) {
         return extractOsisBucketPath(objectPath);
      }
      return extractNonOsisBucketPath(objectPath);
   }

   /**
    * Extract bucket path from a non-OSIS object path, i.e. the part up to the
    * second '/': {platform}/{bucket}/{key} -> {platform}/{bucket}
    * @param objectPath object path
    * @return bucket path
    */
   private String extractNonOsisBucketPath(String objectPath) {
      int index = objectPath.indexOf('/');
      index = objectPath.indexOf('/', index + 1);
      return index > 0 ? objectPath.substring(0, index) : objectPath;
   }

   /**
    * Extract bucket path from an OSIS object path, i.e. the part up to the
    * first '/' after the bucket segment that follows the current platform name.
    * @param objectPath object path
    * @return bucket path
    */
   private String extractOsisBucketPath(String objectPath) {
      // This moves the index to the first character after the current platform name and its '/'.
      // For example, with platform OSIS and path OSIS/bkt/key, indexOf gives 0, and adding 4 + 1
      // gives 5, the 'b'. The next '/' is found at 8, so the result is OSIS/bkt.
      int index = objectPath.indexOf(ContextHolder.getPlatformName() + '/') + ContextHolder.getPlatformName().length() + 1;
      index = objectPath.indexOf('/', index + 1);
      return index > 0 ? objectPath.substring(0, index) : objectPath;
   }

   private boolean isPwcObject(String path) {
      return multiUploadInfoRepository.existsById(path);
   }

   public void deleteObjects(List<ObjectInfo> objects) {
      if (objects == null) {
         return;
      }
      deleteObjectByPaths(objects.stream().map(ObjectInfo::getPath).collect(Collectors.toList()));
   }

   public Page<ObjectInfo> findAllObjects(Specification specification, Pageable pageRequest) {
      return objectInfoRepository.findAll(specification, pageRequest);
   }

   public Page<ObjectInfo> findAllObjectsWithCountEstimate(Specification specification, Pageable pageRequest,
            ObjectsPageOptions options) {
      // With a filter, the total is an estimate computed from the generated query string. Without
      // one, the total is the object count already stored on the bucket, so no count query runs.
      final long count = StringUtils.isNotBlank(options.getFilter())
               ? objectInfoRepository.getCountEstimation(
               objectInfoUtilRepository.getQueryString(specification, pageRequest))
               : options.getObjectCountFromBucketInfo();
      final List<ObjectInfo> resultList = findAllObjectsWithoutCount(specification, pageRequest);
      // PageableExecutionUtils only calls the count supplier when it cannot work out the total
      // from the page contents, for example when the content fills the page.
      return PageableExecutionUtils.getPage(resultList, pageRequest, () -> count);
   }

   private List<ObjectInfo> findAllObjectsWithoutCount(Specification<ObjectInfo> specification, Pageable pageRequest) {
      // The offset is narrowed to int. The query returns only the rows and runs no count.
      return objectInfoUtilRepository.find(specification, (int) pageRequest.getOffset(), pageRequest.getPageSize(),
               pageRequest.getSort());
   }

   public Page<ObjectInfo> findAllObjectsInBucket(String bucketName, long offset) {
      String bucketPath = StorageClientHelper.getBucketPath(ContextHolder.getPlatformName(), bucketName);
      return findAllByBucketPath(bucketPath, offset);
   }

   public Page<ObjectInfo> findAllObjectsInBucketAndOrderedByPath(String bucketName, long offset) {
      String bucketPath = StorageClientHelper.getBucketPath(ContextHolder.getPlatformName(), bucketName);
      return findAllByBucketPathAndOrderedByPath(bucketPath, offset);
   }

   public Page<ObjectInfo> findAllByBucketPathAndOrderedByPath(String bucketPath, long offset) {
      Specification querySpec = new QuerySpecBuilder().and(SpecHelper.matches(
         "bucketPath", new String[] {bucketPath})).build();
      // Same bucket filter as findAllByBucketPath, but sorted by path ascending so successive
      // pages come in a stable order.
      Pageable pageRequest = DataServiceUtils.getPageRequest("path asc", offset, appEnv.getObjectListLimit());
      return objectInfoRepository.findAll(querySpec, pageRequest);
   }

   public Page<ObjectInfo> findAllByBucketPath(String bucketPath, long offset) {
      Specification querySpec = new QuerySpecBuilder().and(SpecHelper.matches("bucketPath", new String[] {bucketPath}))
               .build();
      Pageable pageRequest = DataServiceUtils.getPageRequest(null, offset, appEnv.getObjectListLimit());
      return objectInfoRepository.findAll(querySpec, pageRequest);
   }

   public Page<ObjectInfo> findAllByBucketAndPageable(String bucketName, Pageable pageable) {
      Specification querySpec = new QuerySpecBuilder().and(SpecHelper.matches("bucketPath", new String[] {StorageClientHelper
               .getBucketPath(ContextHolder.getPlatformName(), bucketName)})).build();
      return objectInfoRepository.findAll(querySpec, pageable);
   }

   public long deleteObjects(String bucketPath, Set<String> folders) {
      // Every page is fetched at offset 0 because each pass deletes the rows it read, so the
      // remaining rows move to the front. The loop is bounded by the page count seen on the first
      // fetch. For example, with 250 rows and a limit of 100 there are three fetches.
      Page<ObjectInfo> objectInfoPage = findAllByBucketPath(bucketPath, 0);

      deleteObjectByPage(bucketPath, folders, objectInfoPage);

      int currentPage = 1;
      int pageTotal = objectInfoPage.getTotalPages();

      while (objectInfoPage.getNumberOfElements() > 0 && currentPage < pageTotal) {
         objectInfoPage = findAllByBucketPath(bucketPath, 0);
         currentPage++;
         deleteObjectByPage(bucketPath, folders, objectInfoPage);
      }

      // This is the total reported by the last fetch, counted before that page's rows were
      // deleted.
      return objectInfoPage.getTotalElements();
   }

   private void deleteObjectByPage(String bucketPath, Set<String> folders, Page<ObjectInfo> objectInfoPage) {
      objectInfoPage.forEach(o -> {
         deleteObjectByPath(StorageClientHelper.getObjectPath(bucketPath, o.getKey()));
         logger.debug("Delete nonexistent object: {}", o.getKey());
         // The object's folder and all of its parent folders are collected into the caller's set,
         // for later cleanup through deleteFolders.
         populateFolderPath(folders, bucketPath, StorageClientHelper.getFolderPath(bucketPath, o.getKey()));
      });
   }

   public void deleteFolders(Set<String> folders, StorageUserCredential storageUserCredential) {
      if (CollectionUtils.isNotEmpty(folders)) {
         // Only the path is filled in on these FolderInfo instances, and that is all
         // deleteAllFolderByPaths reads from them apart from the name used as the listing prefix.
         List<FolderInfo> folderInfoList = folders.stream().map(f -> {
            FolderInfo info = new FolderInfo();
            info.setPath(f);
            return info;
         }).collect(Collectors.toList());
         deleteAllFolderByPaths(folderInfoList, storageUserCredential);

         folders.forEach(f -> logger.debug("Delete nonexistent folder path: {}", f));
      }
   }

   public void deleteMultiUpload(String bucketPath) {
      deleteMultiUploadByPath(bucketPath);
      logger.debug("Delete nonexistent multi upload by path: {}", bucketPath);
   }

   private void populateFolderPath(Set<String> folders, String bucketPath, String folderPath) {

      // The recursion stops once the path equals the bucket path plus '/', that is, the bucket
      // root, which is never added.
      if (!folderPath.equals(bucketPath + "/")) {
         folders.add(folderPath);
         populateFolderPath(folders, bucketPath, StorageClientHelper.getParentPath(folderPath));
      }
   }

   public void saveAllObjects(List<ObjectInfo> objectInfos) {
      if (objectInfos == null) {
         return;
      }
      // Each object goes through saveObjectInfo, so each gets retried saves and a bucket metrics
      // subscription.
      objectInfos.forEach(this::saveObjectInfo);
   }

   public MultiUploadInfo getMultiUploadInfo(String uploadId) {
      Optional<MultiUploadInfo> multiUploadInfo = multiUploadInfoRepository.findById(uploadId);
      return multiUploadInfo.orElse(null);
   }

   public ObjectInfo getObjectInfo(String bucketName, String objectName) {
      String path = StorageClientHelper.getObjectPath(ContextHolder.getPlatformName(), bucketName, objectName);
      Optional<ObjectInfo> objectInfo = objectInfoRepository.findByPath(path);
      return objectInfo.orElse(null);
   }

   public BucketInfo getBucketInfoByName(String bucketName) {
      String path = StorageClientHelper.getBucketPath(ContextHolder.getPlatformName(), bucketName);
      return getBucketInfoByPath(path);
   }

   public BucketInfo getBucketInfoByPath(String path) {
      return bucketInfoRepository.findByPath(path).orElse(null);
   }

   public boolean bucketExists(String bucketName) {
      String path = StorageClientHelper.getBucketPath(ContextHolder.getPlatformName(), bucketName);
      return bucketInfoRepository.existsByPath(path);
   }

   public boolean bucketExistsByPath(String path) {
      return bucketInfoRepository.existsByPath(path);
   }

   public boolean objectExistsByPath(String path) {
      return objectInfoRepository.existsByPath(path);
   }

   public boolean bucketExistsOnAnyPlatform(String bucketName) {
      return bucketInfoRepository.existsByName(bucketName);
   }

   public void deleteRepositoryMultiUpload(String uploadId) {
      multiUploadInfoRepository.deleteById(uploadId);
   }

   public void deleteMultiUploadByPath(String bucketPath) {
      multiUploadInfoRepository.deleteByBucketPath(bucketPath);
   }

   public void deleteObject(String bucketName, String objectKey) {
      String path = StorageClientHelper.getObjectPath(ContextHolder.getPlatformName(), bucketName, objectKey);
      deleteObjectByPath(path);
   }

   @Transactional
   public void deleteBucketByPath(String path) {
      OssCaches.getInstance().removeBucketInfo(path);
      bucketInfoRepository.findByPath(path).ifPresent(b -> {
         bucketInfoRepository.deleteById(path);
         bucketCorsService.deleteRulesByPath(path);
      });
   }

   public void deleteBucketByName(String name) {
      bucketInfoRepository.deleteByName(name);
   }

   public ObjectInfo updateObjectSharingStatus(String bucketName, String key, SharingStatus status) {
      ObjectInfo objectInfo = getObjectInfo(bucketName, key);

      if (objectInfo != null) {
         // A null status is stored as PRIVATE. A missing object returns null and nothing is saved.
         objectInfo.setSharingStatus(status == null ? SharingStatus.PRIVATE : status);
         saveObjectInfo(objectInfo);
      }

      return objectInfo;
   }

   public ObjectInfo updateObjectDeleteStatusAndMeta(String bucketName, ListVersionsResult.VersionSummary versionSummary,
         Map<String, String> meta) {
      ObjectInfo objectInfo = getObjectInfo(bucketName, versionSummary.getKey());

      if (objectInfo == null) {
         return null;
      }

      objectInfo.setLastModified(versionSummary.getLastModified());
      objectInfo.setLatestVersionId(versionSummary.getVersionId());
      objectInfo.setVersionDeleted(versionSummary.isDeleteMarker());
      // A Version carries the etag, size and storage class. Any other summary clears the etag and
      // storage class and sets the size to 0.
      if (versionSummary instanceof Version) {
         objectInfo.setEtag(((Version) versionSummary).getEtag());
         objectInfo.setSize(((Version) versionSummary).getSize());
         objectInfo.setStorageClass(((Version) versionSummary).getStorageClass());
      } else {
         objectInfo.setEtag(null);
         objectInfo.setSize(0L);
         objectInfo.setStorageClass(null);
      }
      // A caller's map is changed in place, because the encryption entries built from the object
      // are added into it before it becomes the object's metadata.
      if (meta == null) {
         meta = new LinkedHashMap<>();
      }
      meta.putAll(OseMetaFactory.INSTANCE.holdObjectEncryption(objectInfo));
      objectInfo.setMetadata(meta);
      saveObjectInfo(objectInfo);

      return objectInfo;
   }

   public void deleteObjects(String bucketName, Collection<String> keys) {
      List<String> paths = keys.stream()
            .map(key -> StorageClientHelper.getObjectPath(ContextHolder.getPlatformName(), bucketName, key))
            .collect(Collectors.toList());
      deleteObjectByPaths(paths);
   }

   public UsageSummary getUserUsageSummary(String tenantId, long total, int limit,
            List<UsageSummary.UsageSortKey> sortKeys) {
      List<UserBucketSummary> usageInfo = new ArrayList<>();
      String platformTenantId = tenantAliasService.getTenantAliasId(tenantId);
      // Rows are summarized under the platform alias of the tenant rather than the tenant id
      // itself.
      List<Object[]> raw = bucketInfoRepository.summarizeByAllTenantUsers(platformTenantId);
      if (raw != null) {
         raw.forEach(r -> usageInfo.add(UserBucketSummary.fromRaw(r)));
      }
      UsageSummary usage = new UsageSummary();
      usage.setLimit(limit);
      usage.setTotal(total);
      // The totals are summed before unknown-user rows are removed, so they include those users
      // even though the ranked lists below leave them out.
      usage.setTotalBuckets(usageInfo.stream().mapToLong(BucketSummary::getBuckets).sum());
      usage.setTotalObjects(usageInfo.stream().mapToLong(BucketSummary::getObjects).sum());
      usage.setTotalUsedBytes(usageInfo.stream().mapToLong(BucketSummary::getBytes).sum());
      usageInfo.removeIf(UserBucketSummary::belongsToUnknownUser);
      // Only the sort keys requested by the caller get a ranked list in the result data. Each list
      // is cut to the limit.
      sortKeys.forEach(key -> {
         if (UsageSummary.UsageSortKey.BUCKET_COUNT == key) {
            usage.getData().put(key, getAggrs(usageInfo, limit, BucketSummary::getBuckets));
         }
         if (UsageSummary.UsageSortKey.OBJECT_COUNT == key) {
            usage.getData().put(key, getAggrs(usageInfo, limit, BucketSummary::getObjects));
         }
         if (UsageSummary.UsageSortKey.USED_BYTES == key) {
            usage.getData().put(key, getAggrs(usageInfo, limit, BucketSummary::getBytes));
         }
      });
      return usage;
   }

   public void exchangeOwnershipWhenSync(String tenantId, BucketEx bucketEx) {
      bucketEx.setTenant(tenantId);
      // A UUID-shaped owner id is left as it is and no mapping lookup is made. Otherwise the
      // storage user id is looked up for this tenant and the owner is filled from the mapping.
      if (StringHelper.isUUID(bucketEx.getOwner().getId())) {
         return;
      }
      UserMapping mapping = userExchangeService.getMappingByStorageUserId(tenantId, bucketEx.getOwner().getId());
      ownerService.fillEntityWithMapping(bucketEx.getOwner(), mapping, tenantId);
   }

   public void exchangeOwnershipWhenSync(String tenantId, ObjectBrief object) {
      // The tenant is set only on ObjectBriefEx. An owner that is null or has a blank id ends the
      // method with the owner untouched.
      if (object instanceof ObjectBriefEx) {
         ((ObjectBriefEx) object).setTenant(tenantId);
      }
      Owner owner = object.getOwner();
      if (owner == null || StringUtils.isBlank(owner.getId())) {
         return;
      }
      UserMapping mapping = userExchangeService.getMappingByPlatformCanonicalId(owner.getId(), tenantId);
      // The storage user id is copied only when a mapping exists. The owner is passed on to
      // fillEntityWithMapping even when the mapping is null.
      if (mapping != null && object instanceof ObjectBriefEx) {
         ((ObjectBriefEx) object).setStorageUserId(mapping.getStorageUserId());
      }
      ownerService.fillEntityWithMapping(owner, mapping, tenantId);
   }

   public void exchangeOwnershipFromRemote(String tenantId, ObjectBrief object, String bucketName) {
      exchangeOwnershipWhenSync(tenantId, object);
   }

   public void exchangeOwnership(Owner entity, String currentTenantId) {
      exchangeOwnership(Collections.singletonList(entity), currentTenantId);
   }

   public void exchangeOwnership(List<Owner> entitiesToFix, String currentTenantId) {
      entitiesToFix.forEach(entity -> {
         // A null owner in the list is skipped, and the remaining owners are still processed.
         if (entity == null) {
            return;
         }
         UserMapping mapping = userExchangeService.getMappingByPlatformCanonicalId(entity.getId(), currentTenantId);
         ownerService.fillEntityWithMapping(entity, mapping, currentTenantId);
      });
   }

   private List<UsageSummary.Aggr> getAggrs(List<? extends BucketSummary> usageInfo, int limit, Function<BucketSummary,
            Long> f) {
      return usageInfo.stream()
               .map(b -> UsageSummary.Aggr.newAggr(tenantAliasService.getFirstTenantIdByAlias(b.getKey()), f.apply(b)))
               .sorted().limit(limit).collect(Collectors.toList());
   }

   public void deleteRepositoryObjects(String bucketName, Map<String, Set<String>> objectVersionMap,
         StorageUserCredential credential) {
      // A null prefix with DELETE_SPECIFICS deletes only the keys and versions given in the map.
      deleteRepositoryObjects(bucketName, null, objectVersionMap, credential,
              DeleteRepoObjectsAction.RepoObjectsDeleteStrategy.DELETE_SPECIFICS);
   }

   public void deleteRepositoryObjects(String bucketName, String prefix, Map<String, Set<String>> objectVersionMap,
                                       StorageUserCredential credential,
                                       DeleteRepoObjectsAction.RepoObjectsDeleteStrategy deleteStrategy) {
      // The same executor is built either way, and the async-S3 setting only decides whether it
      // runs through the async or the sync repo handler.
      if (appEnv.getAsyncS3()) {
         AsyncRepoHandler.deleteObjects(deleteStrategy.generateExecutor(bucketName,
                 prefix, objectVersionMap, credential, this, objectHandler, bucketHandler));
      } else {
         SyncRepoHandler.deleteObjects(deleteStrategy.generateExecutor(bucketName,
                 prefix, objectVersionMap, credential, this, objectHandler, bucketHandler));
      }
   }

   public void createRepositoryBucket(BucketEx bucket, StorageUserCredential credential, boolean blocking) {
      if (logger.isDebugEnabled()) {
         logger.debug("Ready to create bucket name={} created={} in database; blocking creation strategy is {}",
               bucket.getName(), bucket.isCreated(), blocking);
      }
      // A bucket already marked created, or a blocking request, is written synchronously. Only new
      // non-blocking creations go through the async handler.
      if (bucket.isCreated() || blocking) {
         SyncRepoHandler.createBucket(bucket, this, bucketConverter, bucketMetricsJob, s3Client, credential);
      } else {
         AsyncRepoHandler.createBucket(bucket, this, bucketConverter, bucketMetricsJob, s3Client, credential);
      }
   }

   public void createRepositoryObject(String bucketName, StorageUserCredential credential, ObjectBriefEx result) {
      // An anonymous caller has no tenant, so the tenant comes from the bucket's storage tenant
      // alias. If there is no bucket row, the object is not synced at all.
      if (credential.getUserRole() == TenantUser.Role.ANONYMOUS) {
         BucketInfo bucketInfo = getBucketInfoByName(bucketName);
         if (bucketInfo == null) {
            return;
         }
         result.setTenant(tenantAliasService.getFirstTenantIdByAlias(bucketInfo.getStorageTenantId()));
      } else {
         result.setTenant(credential.getTenantId());
      }
      if (appEnv.getAsyncS3()) {
         AsyncRepoHandler.syncObject(bucketName, result, credential, this);
      } else {
         SyncRepoHandler.syncObject(bucketName, result, credential, this);
      }
   }

   public void incrementUpload(String bucketName) {
      String bucketPath = StorageClientHelper.getBucketPath(ContextHolder.getPlatformName(), bucketName);
      bucketInfoRepository.incrementUpload(bucketPath);
   }

   public void decrementUpload(String bucketName) {
      String bucketPath = StorageClientHelper.getBucketPath(ContextHolder.getPlatformName(), bucketName);
      bucketInfoRepository.decrementUpload(bucketPath);
   }

   public Optional<FolderInfo> findFolderInfoByPath(String folderPath) {
      return folderInfoRepository.findByPath(folderPath);
   }

   public Page<FolderInfo> findAllFolderInfo(Specification spec, Pageable pageable) {
      return folderInfoRepository.findAll(spec, pageable);
   }

   public void updateVirtualByPath(String path, boolean virtual) {
      folderInfoRepository.updateVirtualByPath(path, virtual);
   }

   public FolderInfo saveFolderInfo(FolderInfo folderInfo) {
      return folderInfoRepository.saveAndFlush(folderInfo);
   }

   public void incrementCount(String path, long count) {
      synchronizeSummaryFolderCount(FolderOperation.INCREMENT, path, count);
   }

   public void decrementCount(String path) {
      decrementCount(path, 1);
   }

   public void decrementCount(String path, int count) {
      synchronizeSummaryFolderCount(FolderOperation.DECREMENT, path, count);
   }

   // The operation is rejected with ForbiddenException when the path's lock cannot be taken within
   // the retry budget. The finally block always releases the lock after the update, including when
   // the update throws.
   private void synchronizeSummaryFolderCount(FolderOperation ope, String path, long count) {
      if (!retryGetFolderLock(WAIT_RATE, path)) {
         throw new ForbiddenException("ERROR_GET_FOLDER_LOCK", new Object[] { ope.name(), path });
      }
      try {
         if (FolderOperation.INCREMENT == ope) {
            folderInfoRepository.incrementCount(path, count);
         } else if (FolderOperation.DECREMENT == ope) {
            folderInfoRepository.decrementCount(path, count);
         }
      } finally {
         FOLDER_LOCK.remove(path);
      }
   }

   // This is recursive, with one attempt per level. For rate 5 it makes five add attempts,
   // sleeping after each failure, and the call with rate 0 returns false. An interrupt during the
   // sleep restores the interrupt flag and moves on to the next attempt.
   private boolean retryGetFolderLock(int rate, String path) {
      if (rate <= 0) {
         return false;
      }
      if (FOLDER_LOCK.add(path)) {
         return true;
      }
      try {
         Thread.sleep(WAIT_INTERVAL);
      } catch (InterruptedException e) {
         logger.debug("Failed to sleep for wait.", e);
         Thread.currentThread().interrupt();
      }
      return retryGetFolderLock(rate - 1, path);
   }

   public void deleteAllFolderByPaths(Iterable<? extends FolderInfo> folders,
            StorageUserCredential storageUserCredential) {
      if (folders == null) {
         return;
      }
      folders.forEach(f -> {
         // A folder path that also exists as an object is kept as it is.
         if (objectExistsByPath(f.getPath())) {
            return;
         }
         ListVersionsResult listVersionsResult = listVersionsInFolder(f, storageUserCredential);
         // If versions still exist under the folder's prefix, the folder row is kept but marked
         // virtual. Only a folder with no versions left has its row deleted.
         if (CollectionUtils.isNotEmpty(listVersionsResult.getVersionSummaries())) {
            folderInfoRepository.updateVirtualByPath(f.getPath(), true);
         } else {
            deleteObjectWithRetries(folderInfoRepository, f.getPath());
         }
      });
   }

   private ListVersionsResult listVersionsInFolder(FolderInfo folder,
            StorageUserCredential storageUserCredential) {
      String bucketName = StorageClientHelper.getBucketNameFromObjectPath(folder.getPath());
      ListVersionsRequest listVersionsRequest = new ListVersionsRequest();
      listVersionsRequest.setBucketName(bucketName);
      // The folder name is used as the prefix and '/' as the delimiter, so the listing covers only
      // that folder's direct level.
      listVersionsRequest.setPrefix(folder.getName());
      listVersionsRequest.setDelimiter("/");
      return s3Client.listVersions(bucketName, listVersionsRequest, storageUserCredential);
   }

   public void saveAllFolders(List<FolderInfo> folders) {
      if (folders == null) {
         return;
      }
      folders.forEach(f -> {
         // Each folder is saved on its own, with retries. Unlike saveObjectInfo, no bucket metrics
         // subscription follows.
         FolderInfo info = saveObjectWithRetries(folderInfoRepository, f);
      });
   }

   public void updateBucketType(String bucketPath, BucketType bucketType) {
      bucketInfoRepository.updateBucketType(bucketPath, bucketType.toString());
   }

   public static boolean objectNotDeleted(ObjectInfo existObject) {
      // A null versionDeleted flag counts as not deleted. Only a null object or an explicit true
      // counts as deleted.
      return existObject != null && (existObject.getVersionDeleted() == null || !existObject.getVersionDeleted());
   }

   private <T extends PathAware> T saveObjectWithRetries(JpaRepository<T, String> repo, T info) {
      Exception e = null;
      int retries = 0;
      // The retry counter runs from 0 to the configured maximum inclusive, so a maximum of 3
      // allows 4 attempts. Only integrity and constraint violations are retried, and any other
      // exception escapes at once.
      while (retries <= appEnv.getDbWriteMaxRetries()) {
         try {
            return repo.saveAndFlush(info);
         } catch (DataIntegrityViolationException | ConstraintViolationException ex) {
            e = ex;
            logger.info("Object save violation for path {}, retry={}", info.getPath(), retries + 1);
         }
         retries++;
      }
      // After the last failed attempt, the last violation is wrapped as an internal server error.
      throw new OssException(e, HttpStatus.INTERNAL_SERVER_ERROR, "ERROR_SAVE_DB_RECORD");
   }

   private <T> void deleteObjectWithRetries(JpaRepository<T, String> repo, String id) {
      Exception e = null;
      int retries = 0;
      while (retries <= appEnv.getDbWriteMaxRetries()) {
         try {
            // A missing id counts as success with nothing deleted. Any DataAccessException or
            // PersistenceException, from the check or the delete, is retried in the same way as
            // saves.
            if (repo.existsById(id)) {
               repo.deleteById(id);
            }
            return;
         } catch (DataAccessException | PersistenceException ex) {
            e = ex;
            logger.info("Object delete violation for id {}, retry={}", id, retries + 1);
         }
         retries++;
      }
      throw new OssException(e, HttpStatus.INTERNAL_SERVER_ERROR, "ERROR_DROP_DB_RECORD");
   }

   public void updateBucketToExpire(String bucketPath, boolean toExpire) {
      bucketInfoRepository.updateBucketToExpire(bucketPath, toExpire);
   }

   public List<BucketInfo> getAllBucketsToExpire() {
      // Only buckets whose path contains the current platform name are returned.
      return bucketInfoRepository.findAllByPathContainingAndToExpireTrue(ContextHolder.getPlatformName());
   }

   public List<BucketInfo> getAllBucketsToAbort() {
      return bucketInfoRepository.findAllByPathContainingAndToAbortTrue(ContextHolder.getPlatformName());
   }

   public String getPermissionDecisionId(TenantUser currentUser, StorageUserCredential credential) {
      return currentUser.getId();
   }

   public Long getObjectCountSyncThreshold(String platformName) {
      if (StringUtils.isBlank(platformName)) {
         return DEFAULT_OBJECT_COUNT_SYNC_THRESHOLD;
      }
      Optional<EntitySyncConfig> syncConfig =
            entitySyncConfigRepository.findOneByJobNameAndPlatform(JobSyncName.GLOBAL_BUCKET_SYNC_JOB.getJobName(),
                  platformName);
      // The stored threshold, or 1 when no sync config exists, is widened to long before it is
      // multiplied by the configured unit, so the product is computed in long arithmetic. For
      // example, a threshold of 3 with a unit of 1000 gives 3000.
      return (long) syncConfig.map(EntitySyncConfig::getThreshold).orElse(1)
            * appEnv.getObjectCountSyncThresholdUnit();
   }
}
