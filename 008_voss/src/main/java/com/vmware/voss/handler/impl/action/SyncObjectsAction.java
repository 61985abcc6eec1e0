/*
 * Reconciles the database rows of one bucket with the objects that the storage platform lists for
 * it, using the request's credential. The check against the object-count threshold runs first. The
 * bucket's versioning state then picks one of two paths. An unversioned bucket is walked as two
 * path-ordered cursors, one over paged database rows and one over platform listing pages; the
 * differences go to bounded add and remove lists that are flushed as they fill. A versioned bucket
 * is diffed in one pass against every database page. Both paths update folder rows and the shared
 * metrics map.
 */
package com.vmware.voss.handler.impl.action;

import com.amazonaws.services.s3.model.AmazonS3Exception;
import com.amazonaws.services.s3.model.ListObjectsV2Result;
import com.vmware.voss.AppEnv;
import com.vmware.voss.PlatformType;
import com.vmware.voss.client.AdminClient;
import com.vmware.voss.client.S3Client;
import com.vmware.voss.config.ContextHolder;
import com.vmware.voss.converter.ObjectConverter;
import com.vmware.voss.converter.VersioningConverter;
import com.vmware.voss.data.model.BucketInfo;
import com.vmware.voss.data.model.CommonObjectInfo;
import com.vmware.voss.data.model.FolderInfo;
import com.vmware.voss.data.model.ObjectInfo;
import com.vmware.voss.data.query.OffsetBasedPageRequest;
import com.vmware.voss.error.RestClientException;
import com.vmware.voss.handler.BucketHandler;
import com.vmware.voss.handler.impl.CommonHandler;
import com.vmware.voss.model.S3Credential;
import com.vmware.voss.model.internal.StorageCredentialBuilder;
import com.vmware.voss.model.internal.StorageUserCredential;
import com.vmware.voss.model.s3.ListVersionsResult;
import com.vmware.voss.model.s3.ObjectBriefEx;
import com.vmware.voss.quartz.model.JobSyncEntityTag;
import com.vmware.voss.quartz.util.JobSyncUtil;
import com.vmware.voss.service.AnonymousCredentialBuilder;
import com.vmware.voss.service.PlatformService;
import com.vmware.voss.service.TenantAliasService;
import com.vmware.voss.util.StorageClientHelper;
import com.vmware.voss.util.UserHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

/**
 * Reconciles the database rows of one bucket with the objects listed on the storage platform.
 * Unversioned buckets are merged as two path-ordered streams; versioned buckets are diffed once,
 * after the whole listing is read.
 */
public class SyncObjectsAction extends AbstractVCDTaskAction<JobSyncEntityTag> implements StorageCredentialAware {

   protected static final Logger logger = LoggerFactory.getLogger(SyncObjectsAction.class);

   /**
    * Size at which a pending add or remove list is flushed to the database during the unversioned
    * merge.
    */
   private static final int MAX_LIST_SIZE = 500;

   protected String platformName;
   protected String bucket;
   protected CommonHandler handler;
   protected BucketHandler bucketHandler;

   protected S3Client s3Client;
   protected PlatformService platformService;
   protected AdminClient adminClient;
   /**
    * When true, the versioned diff removes every database row of the bucket and adds back every
    * platform object, instead of comparing them.
    */
   protected boolean forceReplace = false;
   protected AppEnv appEnv;

   /**
    * Caches one storage credential per owner key, so each owner's active key is looked up at most
    * once per action.
    */
   protected Map<String, StorageUserCredential> credentialMap;
   protected TenantAliasService tenantAliasService;

   protected String trackingId;

   /**
    * Bucket object count at or above which the sync pauses; added batches up to this size also get
    * per-object detail reads.
    */
   protected long objectCountSyncThreshold;

   protected StorageUserCredential credential;
   /**
    * Current platform listing page, whose truncation flag and continuation state drive every later
    * page request.
    */
   private ListObjectsV2Result listObjectsV2Result;
   /**
    * Current database page; its nextPageable supplies the page size and base offset for the next
    * read.
    */
   private Page<ObjectInfo> objectInfoFromDb;
   private Iterator<ObjectInfo> itDb;
   private Iterator<ObjectInfo> itPlatform;
   /**
    * Net count of rows saved minus rows removed since the current database page was read. It
    * shifts the next page's offset and is reset to zero after each page read.
    */
   private Integer nextPageOffsetFloat = 0;

   @Override
   public void setStorageUserCredential(StorageUserCredential credential) {
      this.credential = credential;
   }

   /**
    * The credential must be set before getCredentialMap runs, and platformService must be resolved
    * first too, because getOwnerKey calls isIam to seed the map from that credential.
    */
   public SyncObjectsAction(String bucket, CommonActionRequest actionRequest, AppEnv appEnv) {

      super(actionRequest.getCredential() == null ? null : actionRequest.getCredential().getTenant());

      setStorageUserCredential(actionRequest.getCredential());

      adminClient = actionRequest.getPlatformBeanFactory().getPlatformBean(AdminClient.class);

      platformName = ContextHolder.getPlatformName();
      platformService = actionRequest.getPlatformBeanFactory().getPlatformBean(PlatformService.class);

      this.bucket = bucket;
      handler = actionRequest.getHandler();
      s3Client = actionRequest.getPlatformBeanFactory().getPlatformBean(S3Client.class);
      this.credentialMap = getCredentialMap();
      this.tenantAliasService = actionRequest.getTenantAliasService();
      this.appEnv = appEnv;
      this.objectCountSyncThreshold = actionRequest.getHandler().getObjectCountSyncThreshold(platformName);
      // A null appEnv leaves forceReplace off.
      this.forceReplace = appEnv != null && appEnv.dbSyncForceReplace();
   }

   public SyncObjectsAction(String bucket, CommonActionRequest actionRequest) {
      this(bucket, actionRequest, null);
   }


   /**
    * Seeds the cache with the action's own credential under its owner key on first use; later
    * calls return the same map.
    */
   protected Map<String, StorageUserCredential> getCredentialMap() {

      if (credentialMap == null) {
         credentialMap = new HashMap<>();
         credentialMap.put(
               getOwnerKey(credential.getPlatformTenantId(), credential.getUserId(), credential.getPlatformUserId()),
               credential);
      }
      return credentialMap;
   }

   @Override
   public List<JobSyncEntityTag> run(int fromIndex, int toIndex) {
      try {
         return syncObjectsByBatch(bucket);
      } catch (Exception e) {
         logger.error("Failed to list bucket objects: {}", bucket, e);
         failTask(e);
         return Collections.emptyList();
      }
   }

   protected List<JobSyncEntityTag> syncObjectsByBatch(String bucket) {
      Map<String, String> objectsSyncMetricsMap = new ConcurrentHashMap<>();

      // The threshold check is skipped when ContextHolder says so. Otherwise a bucket at the
      // threshold returns tags with zero counts, plus whatever pause metrics the check added.
      if (!ContextHolder.isSKipSyncThreshold() && Boolean.TRUE.equals(isReachSyncObjectCountThreshold(
            objectsSyncMetricsMap, StorageClientHelper.getBucketPath(platformName, bucket)))) {
         logger.debug("The object count is reach the threshold, stop to sync.");
         return computeJobSyncObjectsResult(objectsSyncMetricsMap, 0L, 0L);
      }
      // Only a bucket whose versioning reports disabled takes the ordered merge; every other state
      // takes the versioned diff.
      return s3Client.getBucketVersioningConfiguration(bucket, credential).isDisabled() ?
            syncObjectsByBatchWithoutVersion(bucket, objectsSyncMetricsMap) :
            syncObjectsByBatchWithVersion(bucket, objectsSyncMetricsMap);
   }

   protected List<JobSyncEntityTag> syncObjectsByBatchWithoutVersion(String bucket,
         Map<String, String> objectsSyncMetricsMap) {

      if (logger.isDebugEnabled()) {
         logger.debug("Syncing bucket {} without version", bucket);
      }
      // Both sources must be ascending by path under the same order as String.compareTo, or the
      // merge below would add and remove rows that exist on both sides.
      objectInfoFromDb = handler.findAllObjectsInBucketAndOrderedByPath(bucket, 0L);
      List<ObjectInfo> objectInfoFromPlatform = getNextBatchObjectsFromPlatform(bucket, true);
      List<ObjectInfo> toAdd = new LinkedList<>();
      List<ObjectInfo> toRemove = new LinkedList<>();

      itDb = objectInfoFromDb.iterator();
      itPlatform = objectInfoFromPlatform.iterator();
      // Handles an empty side before the first next() call: with no database rows every platform
      // object is added, and with no platform objects every database row is removed.
      if (Boolean.TRUE.equals(isAnyOneListEnd(toAdd, toRemove, bucket, objectsSyncMetricsMap))) {
         return computeJobSyncObjectsResult(objectsSyncMetricsMap, 0L, 0L);
      }

      ObjectInfo oDb = itDb.next();
      ObjectInfo oPlatform = itPlatform.next();

      // Each pass compares one platform path with one database path and advances the side that
      // sorts first, so every path is visited once.
      while (true) {

         // Flushes either pending list once it reaches MAX_LIST_SIZE, keeping memory bounded.
         saveAndFlush(toAdd, toRemove, bucket, objectsSyncMetricsMap, nextPageOffsetFloat);
         int val = oPlatform.getPath().compareTo(oDb.getPath());
         if (val == 0) {
            if (logger.isDebugEnabled()) {
               logger.debug("Syncing bucket {}, the object {} from platform is same as database", bucket,
                     oPlatform.getPath());
            }
            // A matched pair is kept. If the platform runs out, only the database rows after oDb
            // are removed; if the database runs out, only the platform objects after oPlatform are
            // added.
            if (!hasNextPlatformObject(bucket)) {
               addNextAllToRemove(toAdd, toRemove, bucket, objectsSyncMetricsMap);
               break;
            }
            if (!hasNextDbObject(bucket, nextPageOffsetFloat)) {
               addNextAllToAdd(toAdd, toRemove, bucket, objectsSyncMetricsMap);
               break;
            }
            oPlatform = getNextPlatformObject(bucket).get();
            oDb = getNextDbObject(bucket, nextPageOffsetFloat).get();
         } else if (val < 0) {
            if (logger.isDebugEnabled()) {
               logger.debug("Syncing bucket {}, platform object is {}, database object is {}", bucket,
                     oPlatform.getPath(), oDb.getPath());
            }
            toAdd.add(oPlatform);
            Optional<ObjectInfo> tempObjectInfo = getNextPlatformObject(bucket);
            // With the platform exhausted, the current database row cannot have a match either, so
            // it is removed along with all the rest.
            if (!tempObjectInfo.isPresent()) {
               toRemove.add(oDb);
               addNextAllToRemove(toAdd, toRemove, bucket, objectsSyncMetricsMap);
               break;
            }
            oPlatform = tempObjectInfo.get();
         } else {
            if (logger.isDebugEnabled()) {
               logger.debug("Syncing bucket {}, platform object is {}, database object is {}", bucket,
                     oPlatform.getPath(), oDb.getPath());
            }
            toRemove.add(oDb);
            Optional<ObjectInfo> tempObjectInfo = getNextDbObject(bucket, nextPageOffsetFloat);
            // With the database exhausted, the current platform object has no row, so it is added
            // along with all the rest.
            if (!tempObjectInfo.isPresent()) {
               toAdd.add(oPlatform);
               addNextAllToAdd(toAdd, toRemove, bucket, objectsSyncMetricsMap);
               break;
            }
            oDb = tempObjectInfo.get();
         }
      }
      return computeJobSyncObjectsResult(objectsSyncMetricsMap, 0L, 0L);
   }

   /**
    * Loads the next listing page only when the current one is used up and the listing is
    * truncated. An empty next page counts as the end.
    */
   private Boolean hasNextPlatformObject(String bucket) {
      if (itPlatform.hasNext()) {
         return true;
      }
      if (listObjectsV2Result.isTruncated()) {
         itPlatform = getNextBatchObjectsFromPlatform(bucket, false).iterator();
         if (itPlatform.hasNext()) {
            return true;
         }
      }
      return false;
   }

   /**
    * Reads the next database page, shifted by the pending offset, only when the current page is
    * used up and a next page exists. The parameter is not read; the field is used.
    */
   private Boolean hasNextDbObject(String bucket, Integer nextPageOffsetFloat) {
      if (itDb.hasNext()) {
         return true;
      } else if (objectInfoFromDb.hasNext()) {
         objectInfoFromDb = getNextBatchObjectsFromDb(bucket, objectInfoFromDb);
         itDb = objectInfoFromDb.iterator();
         if (itDb.hasNext()) {
            return true;
         }
      }
      return false;
   }

   /**
    * Same paging rule as hasNextPlatformObject, but it also consumes and returns the element.
    */
   private Optional<ObjectInfo> getNextPlatformObject(String bucket) {
      if (itPlatform.hasNext()) {
         return Optional.of(itPlatform.next());
      }
      if (listObjectsV2Result.isTruncated()) {
         itPlatform = getNextBatchObjectsFromPlatform(bucket, false).iterator();
         if (itPlatform.hasNext()) {
            return Optional.of(itPlatform.next());
         }
      }
      return Optional.empty();
   }

   /**
    * Same paging rule as hasNextDbObject, but it also consumes and returns the row.
    */
   private Optional<ObjectInfo> getNextDbObject(String bucket, Integer nextPageOffsetFloat) {
      if (itDb.hasNext()) {
         return Optional.of(itDb.next());
      } else if (objectInfoFromDb.hasNext()) {
         objectInfoFromDb = getNextBatchObjectsFromDb(bucket, objectInfoFromDb);
         itDb = objectInfoFromDb.iterator();
         if (itDb.hasNext()) {
            return Optional.of(itDb.next());
         }
      }
      return Optional.empty();
   }

   /**
    * Saves the pending additions first. It then removes every remaining database row, page by
    * page, in chunks of MAX_LIST_SIZE, and finishes with a final flush.
    */
   private void addNextAllToRemove(List<ObjectInfo> toAdd, List<ObjectInfo> toRemove, String bucket,
         Map<String, String> objectsSyncMetricMap) {

      saveAllToDb(toAdd, bucket, objectsSyncMetricMap);

      while (true) {
         // The size check comes before each append, so a chunk is flushed at exactly MAX_LIST_SIZE
         // rows.
         if (toRemove.size() >= MAX_LIST_SIZE) {
            removeAllFromDb(toRemove, bucket, objectsSyncMetricMap);
            toRemove.clear();
         }
         // The next page is read only after itDb is drained, so its offset includes the rows just
         // removed.
         if (itDb.hasNext()) {
            toRemove.add(itDb.next());
         } else if (!objectInfoFromDb.hasNext()) {
            removeAllFromDb(toRemove, bucket, objectsSyncMetricMap);
            toRemove.clear();
            break;
         } else {
            objectInfoFromDb = getNextBatchObjectsFromDb(bucket, objectInfoFromDb);
            itDb = objectInfoFromDb.iterator();
         }
      }
   }

   /**
    * Returns TRUE after it has already flushed everything for an empty side, so the caller only
    * has to build the result.
    */
   private Boolean isAnyOneListEnd(List<ObjectInfo> toAdd, List<ObjectInfo> toRemove, String bucket,
         Map<String, String> objectsSyncMetricMap) {
      // The database side is checked first, so when both sides are empty the platform drain runs
      // and saves nothing.
      if (!itDb.hasNext() && !objectInfoFromDb.hasNext()) {
         logger.debug("Bucket {} is reach end in database", bucket);
         addNextAllToAdd(toAdd, toRemove, bucket, objectsSyncMetricMap);
         return Boolean.TRUE;
      } else if (!itPlatform.hasNext() && !listObjectsV2Result.isTruncated()) {
         logger.debug("Bucket {} is reach end in platform", bucket);
         addNextAllToRemove(toAdd, toRemove, bucket, objectsSyncMetricMap);
         return Boolean.TRUE;
      }
      return Boolean.FALSE;
   }

   /**
    * Mirrors addNextAllToRemove: it flushes the pending removals, then adds every remaining
    * platform object, fetching further listing pages while the result is truncated.
    */
   private void addNextAllToAdd(List<ObjectInfo> toAdd, List<ObjectInfo> toRemove, String bucket,
         Map<String, String> objectsSyncMetricMap) {

      removeAllFromDb(toRemove, bucket, objectsSyncMetricMap);
      while (true) {
         if (toAdd.size() >= MAX_LIST_SIZE) {
            saveAllToDb(toAdd, bucket, objectsSyncMetricMap);
            toAdd.clear();
         }
         if (itPlatform.hasNext()) {
            toAdd.add(itPlatform.next());
         } else if (!(listObjectsV2Result.isTruncated())) {
            saveAllToDb(toAdd, bucket, objectsSyncMetricMap);
            toAdd.clear();
            break;
         } else {
            itPlatform = getNextBatchObjectsFromPlatform(bucket, false).iterator();
            logger.debug("lastResult info isTruncated: {}, token: {}, startAfter: {}  ",
                  listObjectsV2Result.isTruncated(), listObjectsV2Result.getNextContinuationToken(),
                  listObjectsV2Result.getStartAfter());
         }
      }
   }

   /**
    * Flushes only lists that have reached MAX_LIST_SIZE; smaller lists wait for the next pass or
    * for a final drain. The offset parameter is not read.
    */
   private void saveAndFlush(List<ObjectInfo> toAdd, List<ObjectInfo> toRemove, String bucket,
         Map<String, String> objectsSyncMetricMap, Integer nextPageOffsetFloat) {
      if (toAdd.size() >= MAX_LIST_SIZE) {
         saveAllToDb(toAdd, bucket, objectsSyncMetricMap);
         toAdd.clear();
      }

      if (toRemove.size() >= MAX_LIST_SIZE) {
         removeAllFromDb(toRemove, bucket, objectsSyncMetricMap);
         toRemove.clear();
      }
   }

   /**
    * Per-object details are fetched only when the batch is no larger than the threshold. With a
    * threshold of 1000, a batch of 500 gets one detail read per object, while a batch of 1200 is
    * saved with listing data only.
    */
   private void saveAllToDb(List<ObjectInfo> toAdd, String bucket, Map<String, String> objectsSyncMetricMap){
      boolean toSyncObjectDetail = toAdd.size() <= objectCountSyncThreshold;
      if (toSyncObjectDetail) {
         toAdd.forEach(object -> syncObjectDetail(object, bucket));
      }
      handler.saveAllObjects(toAdd);
      syncFolders(toAdd, true, bucket);
      if (logger.isDebugEnabled()) {
         logger.debug("Syncing objects of the bucket {} with the added objects number {}", bucket, toAdd.size());
      }
      // The returned tag list is discarded; the call passes this batch's count to JobSyncUtil
      // together with the shared metrics map.
      computeJobSyncObjectsResult(objectsSyncMetricMap, toAdd.size(), 0L);
      // Saved rows shift later rows of the path-ordered table, so the next page read starts
      // further on. For example, page 2 of size 500 after 3 adds and 5 removals starts at 500 + 3
      // - 5 = 498.
      nextPageOffsetFloat += toAdd.size();
   }

   /**
    * Folder counts are decremented after the rows are deleted, and the pending offset drops by the
    * number of rows removed.
    */
   private void removeAllFromDb(List<ObjectInfo> toRemove, String bucket, Map<String, String> objectsSyncMetricMap) {
      handler.deleteObjects(toRemove);
      syncFolders(toRemove, false, bucket);
      if (logger.isDebugEnabled()) {
         logger.debug("Syncing objects of the bucket {} with the removed objects number {}", bucket, toRemove.size());
      }
      computeJobSyncObjectsResult(objectsSyncMetricMap, 0L, toRemove.size());
      nextPageOffsetFloat -= toRemove.size();
   }

   /**
    * Each listed object's row at the tenant/bucket/key path is deleted, ownership is exchanged for
    * the first tenant of the credential's alias, and the owner display name is reduced to its
    * bracketed part. The object is then converted to a row under the bucket path.
    */
   private List<ObjectInfo> getNextBatchObjectsFromPlatform(String bucket, Boolean isFirst) {
      if (Boolean.TRUE.equals(isFirst)) {
         listObjectsV2Result = s3Client.listBatchObjects(bucket, credential);
      } else {
         listObjectsV2Result = s3Client.listNextBatchObjects(listObjectsV2Result, credential);
      }

      List<ObjectBriefEx> objects = s3Client.getObjectBriefList(listObjectsV2Result, false, credential);
      objects.forEach(o -> handler.deleteObjectByPath(getObjectLegacyPath(o.getTenant(), o.getKey(), bucket)));

      String path = StorageClientHelper.getBucketPath(platformName, bucket);
      objects.forEach(
            o -> handler.exchangeOwnershipWhenSync(tenantAliasService.getFirstTenantIdByAlias(credential.getPlatformTenantId()), o));
      objects.forEach(o -> {
         o.getOwner().setDisplayName(UserHelper.extractFromBrackets(o.getOwner().getDisplayName()));
      });
      return objects.stream().map(o -> ObjectConverter.toPO(path, o, credential.getPlatformTenantId()))
            .collect(Collectors.toList());
   }

   /**
    * The page after objectInfoPage is read at its offset plus nextPageOffsetFloat, and the float
    * is reset to zero because the new page already reflects every earlier save and delete.
    */
   private Page<ObjectInfo> getNextBatchObjectsFromDb(String bucket, Page<ObjectInfo> objectInfoPage) {
      Pageable pageable = objectInfoPage.nextPageable();
      Page<ObjectInfo> objectInfos = handler.findAllByBucketAndPageable(bucket,
            OffsetBasedPageRequest.of(pageable.getOffset() + nextPageOffsetFloat, pageable.getPageSize(),
                  pageable.getSort()));
      nextPageOffsetFloat = 0;
      return objectInfos;
   }

   /**
    * syncBatchObjectsWithVersion reads the whole listing and diffs it once against the whole
    * bucket in the database, so the loop runs once and its counts are the totals.
    */
   private List<JobSyncEntityTag> syncObjectsByBatchWithVersion(String bucket,
         Map<String, String> objectsSyncMetricsMap) {
      ListVersionsResult lastResult = new ListVersionsResult();

      do {
         Map<String, String> newMap = syncBatchObjectsWithVersion(bucket, lastResult);
         addObjectsSyncMetrics(objectsSyncMetricsMap, Long.parseLong(newMap.get("addedObjects")),
               Long.parseLong(newMap.get("removedObjects")));
      } while (lastResult.isTruncated());

      return computeJobSyncObjectsResult(objectsSyncMetricsMap, 0L, 0L);
   }

   /**
    * A bucket with no stored info counts as 0 objects. For example, a threshold of 1000 and a
    * count of 1000 pauses the sync and records the bucket name in the metrics map.
    */
   protected Boolean isReachSyncObjectCountThreshold(Map<String, String> bucketJobMetricsMap, String bucketPath) {

      BucketInfo bucketInfo = handler.getBucketInfoByPath(bucketPath);
      long objectCount = bucketInfo == null ? 0L : bucketInfo.getObjectCount();
      if (objectCount >= objectCountSyncThreshold) {
         logger.debug("current object count {} and threshold {}", objectCount, objectCountSyncThreshold);
         logger.info("paused bucket name {}", bucketInfo != null ? bucketInfo.getName() : "");
         JobSyncUtil.addPauseSyncBucketJobMetrics(bucketJobMetricsMap, bucketInfo.getName());
         return true;
      }
      return false;
   }

   private Map<String, String> syncBatchObjectsWithVersion(String bucket, ListVersionsResult lastResult) {
      // listBatchVersions appends each page to lastResult, so the whole listing is read before it
      // is diffed against the database; a diff per page would remove the rows of later pages.
      do {
         lastResult = s3Client.listBatchVersions(bucket, null, true, credential, lastResult);
      } while (lastResult.isTruncated());

      // Version summaries are converted to brief objects; an empty result returns the default
      // metrics without touching the database.
      List<ObjectBriefEx> objectList = lastResult.getVersionSummaries().stream()
            .map(VersioningConverter::toObjectBriefEx).collect(Collectors.toList());

      if(CollectionUtils.isEmpty(objectList)){
         return JobSyncUtil.getDefaultBucketJobMetrics();
      }
      // Fills in the remaining brief fields before the diff; only a non-empty list reaches this
      // call.
      s3Client.populateObjectBriefList(bucket, false, credential, objectList);
      return syncObjects(objectList, bucket);
   }

   /**
    * Builds a map from platform path to row, then pages through every database row of the bucket.
    * Matched paths leave the map and unmatched rows are queued for removal, so whatever is still
    * in the map afterwards is added.
    */
   protected Map<String, String> syncObjects(List<ObjectBriefEx> storageList, String bucket) {
      // Deletes each object's row at the tenant/bucket/key path and prepares owners in the same
      // way as the unversioned page loader.
      storageList.forEach(o -> handler.deleteObjectByPath(getObjectLegacyPath(o.getTenant(), o.getKey(), bucket)));

      String finalPath = StorageClientHelper.getBucketPath(platformName, bucket);
      storageList.forEach(
            o -> handler.exchangeOwnershipWhenSync(tenantAliasService.getFirstTenantIdByAlias(credential.getPlatformTenantId()), o));
      storageList.forEach(o -> {
         o.getOwner().setDisplayName(UserHelper.extractFromBrackets(o.getOwner().getDisplayName()));
      });
      // When two listed versions convert to the same path, the later one in the list wins and both
      // are logged.
      Map<String, ObjectInfo> objectMapFromPlatform = storageList.stream()
            .map(o -> ObjectConverter.toPO(finalPath, o, credential.getPlatformTenantId()))
            .collect(Collectors.toMap(ObjectInfo::getPath, Function.identity(), (o1, o2) -> {
               logger.info("Find duplicate path {} and merge.", o2.getPath());
               logger.info(
                     "The information for duplicate objects is: {last_modified: {}, latest_version_id: {}, version_deleted: {}} and {last_modified: {}, latest_version_id: {}, version_deleted: {}}",
                     o1.getLastModified(), o1.getLatestVersionId(), o1.getVersionDeleted(), o2.getLastModified(),
                     o2.getLatestVersionId(), o2.getVersionDeleted());
               return o2;
            }));
      Map<String, String> objectsSyncMetricsMap = new ConcurrentHashMap<>();

      List<ObjectInfo> toRemove = new LinkedList<>();
      List<ObjectInfo> toUpdateDeleteMarker = new LinkedList<>();

      //find all objects belongs to current bucket
      Page<ObjectInfo> objectInfoPage = handler.findAllObjectsInBucket(bucket, 0L);

      populateObjectsDifference(objectMapFromPlatform, toRemove, toUpdateDeleteMarker, objectInfoPage,
            objectsSyncMetricsMap);

      // The database pages are read without offset correction, because nothing is saved or deleted
      // until every page has been compared.
      while (objectInfoPage.hasNext()) {
         Pageable pageable = objectInfoPage.nextPageable();
         objectInfoPage = handler.findAllByBucketAndPageable(bucket, pageable);
         populateObjectsDifference(objectMapFromPlatform, toRemove, toUpdateDeleteMarker, objectInfoPage,
               objectsSyncMetricsMap);
      }

      // Under forceReplace the map was never consumed, so every platform object is added back.
      List<ObjectInfo> toAdd = new ArrayList<>(objectMapFromPlatform.values());

      if (!toRemove.isEmpty()) {
         handler.deleteObjects(toRemove);
         syncFolders(toRemove, false, bucket);
         if (logger.isDebugEnabled()) {
            logger.debug("Syncing objects of the bucket {} with the removed objects number {}", bucket,
                  toRemove.size());
         }
      }

      if (!toAdd.isEmpty()) {
         // Same detail rule as saveAllToDb: details are read only for batches no larger than the
         // threshold.
         boolean toSyncObjectDetail = toAdd.size() <= objectCountSyncThreshold;
         if (toSyncObjectDetail) {
            toAdd.forEach(object -> syncObjectDetail(object, bucket));
         }
         handler.saveAllObjects(toAdd);
         syncFolders(toAdd, true, bucket);
         if (logger.isDebugEnabled()) {
            logger.debug("Syncing objects of the bucket {} with the added objects number {}", bucket, toAdd.size());
         }
      }

      // Rows whose delete marker flipped are saved in place; their folder counts are not changed.
      if (!toUpdateDeleteMarker.isEmpty()) {
         handler.saveAllObjects(toUpdateDeleteMarker);
         if (logger.isDebugEnabled()) {
            logger.debug("Syncing objects of the bucket {} with the deleteMarker updated of objects {}", bucket,
                  toUpdateDeleteMarker.size());
         }
      }

      // Marker flips already counted in the map are added to the totals. Under forceReplace the
      // totals are just the add and remove list sizes.
      long addedByMarker = forceReplace ? 0L : getMetricValue(objectsSyncMetricsMap, "addedObjects");
      long removedByMarker = forceReplace ? 0L : getMetricValue(objectsSyncMetricsMap, "removedObjects");
      addObjectsSyncMetrics(objectsSyncMetricsMap, toAdd.size() + addedByMarker, toRemove.size() + removedByMarker);
      return objectsSyncMetricsMap;
   }

   /**
    * Overwrites both counters rather than adding to them, so any earlier values are replaced.
    */
   private static void addObjectsSyncMetrics(Map<String, String> objectsSyncMetricsMap, long addedObjects,
         long removedObjects) {
      objectsSyncMetricsMap.put("addedObjects", String.valueOf(addedObjects));
      objectsSyncMetricsMap.put("removedObjects", String.valueOf(removedObjects));

   }

   /**
    * A missing key reads as 0.
    */
   private static long getMetricValue(Map<String, String> objectsSyncMetricsMap, String key) {
      return Long.parseLong(objectsSyncMetricsMap.getOrDefault(key, "0"));
   }

   /**
    * Builds the added and removed tags from the map and the given counts, then appends the pause
    * tags for any bucket recorded as paused.
    */
   private static List<JobSyncEntityTag> computeJobSyncObjectsResult(Map<String, String> objectsSyncMetricsMap,
         long addedObjectsNum, long removedObjectsNum) {
      List<JobSyncEntityTag> jobSyncEntityTags = new ArrayList<>();
      JobSyncUtil.computeJobSyncEntityTagResult(objectsSyncMetricsMap, jobSyncEntityTags, "addedObjects",
            addedObjectsNum);
      JobSyncUtil.computeJobSyncEntityTagResult(objectsSyncMetricsMap, jobSyncEntityTags, "removedObjects",
            removedObjectsNum);

      JobSyncUtil.addSyncPausedBucketTags(objectsSyncMetricsMap, jobSyncEntityTags);
      return jobSyncEntityTags;
   }

   /**
    * Under forceReplace every row of the page is queued for removal. The metrics are overwritten
    * with the platform map size and this page's size, so only the last page's values remain.
    */
   private void populateObjectsDifference(Map<String, ObjectInfo> objectMapFromPlatform, List<ObjectInfo> toRemove,
         List<ObjectInfo> toUpdateDeleteMarker, Page<ObjectInfo> objectInfoPage,
         Map<String, String> objectsSyncMetricsMap) {
      if (forceReplace) {
         logger.debug("Syncing objects action with the forceReplace is on.");
         toRemove.addAll(objectInfoPage.getContent());
         addObjectsSyncMetrics(objectsSyncMetricsMap, objectMapFromPlatform.size(),
               objectInfoPage.getContent().size());
      } else {
         objectInfoPage.forEach(objectInfo -> populateObjectToAddAndRemove(objectMapFromPlatform, toRemove,
               toUpdateDeleteMarker, objectInfo, objectsSyncMetricsMap));
      }
   }

   /**
    * Removing the matched entry from the platform map means that a second database row with the
    * same path is queued for removal.
    */
   private void populateObjectToAddAndRemove(Map<String, ObjectInfo> objectMapFromPlatform, List<ObjectInfo> toRemove,
         List<ObjectInfo> toUpdateDeleteMarker, ObjectInfo objectInfo, Map<String, String> objectsSyncMetricsMap) {
      String objectPath = objectInfo.getPath();
      if (objectMapFromPlatform.containsKey(objectPath)) {
         populateMetricsByDeleteMarker(objectsSyncMetricsMap, objectMapFromPlatform.get(objectPath),
               toUpdateDeleteMarker, objectInfo);
         objectMapFromPlatform.remove(objectPath);
      } else {
         toRemove.add(objectInfo);
      }
   }

   /**
    * Compares delete markers of a matched pair. A platform value of null is ignored, and a
    * database value of null counts as false.
    */
   private void populateMetricsByDeleteMarker(Map<String, String> objectsSyncMetricsMap,
         ObjectInfo objectFromPlatform, List<ObjectInfo> toUpdateDeleteMarker, ObjectInfo objectInfo) {
      if (objectFromPlatform.getVersionDeleted() == null) {
         return;
      }

      Boolean versionDeletedFromDB =
            objectInfo.getVersionDeleted() == null ? Boolean.FALSE : objectInfo.getVersionDeleted();
      if (versionDeletedFromDB.equals(objectFromPlatform.getVersionDeleted())) {
         return;
      }

      // A live row whose platform object is now delete-marked counts as removed; a marked row that
      // is live again counts as added. For example, false in the database and true on the platform
      // increments removedObjects and sets the row to true.
      if (!Boolean.TRUE.equals(versionDeletedFromDB)) {
         JobSyncUtil.addObjectsSyncMetrics(objectsSyncMetricsMap, "removedObjects");
         objectInfo.setVersionDeleted(true);
      } else {
         JobSyncUtil.addObjectsSyncMetrics(objectsSyncMetricsMap, "addedObjects");
         objectInfo.setVersionDeleted(false);
      }
      toUpdateDeleteMarker.add(objectInfo);
   }

   /**
    * Keeps only the latest versions that have a tenant set.
    */
   protected List<ObjectBriefEx> getStorageObjectsToSync(String bucket) {
      return s3Client.listLatestVersionsAsObjects(bucket, false, credential).stream()
            .filter(storageObject -> !Objects.isNull(storageObject.getTenant())).collect(Collectors.toList());
   }

   /**
    * Reads the object with its owner's credential and copies the content type and metadata onto
    * the row. An owner with an empty credential is skipped, and an S3 error is logged at debug, so
    * one unreadable object does not stop the batch.
    */
   private void syncObjectDetail(ObjectInfo object, String bucket) {
      try {
         StorageUserCredential cred = getOwnerCredential(object, bucket);
         if (!StorageUserCredential.isEmpty(cred)) {
            ObjectBriefEx objectDetail = s3Client.getObject(bucket, object.getKey(), null, cred);
            populateObjectDetail(objectDetail, object);
         }
      } catch (AmazonS3Exception e) {
         logger.debug("Failed to read object {} by owner {}, with S3 error: {}.", object.getPath(), object.getOwner(),
               e.getMessage());
      }
   }

   private StorageUserCredential getOwnerCredential(ObjectInfo o, String bucket) {

      String ownerId = o.getOwnerId();
      String ownerName = o.getOwner();

      // An anonymous owner gets a freshly built anonymous credential that is not cached.
      if (platformService.isAnonymousId(ownerId)) {
         return new AnonymousCredentialBuilder(platformService.getAnonymousId(), platformService.getAnonymousName())
               .build();
      } else if (platformService.isBucketLoggingUser(ownerId)) {
         if (PlatformType.AMAZON.name().equals(platformName)) {
            ownerName = null;
         } else {
            BucketInfo loggingInfo = handler.getBucketInfoByName(bucket);
            if (loggingInfo != null) {
               ownerName = loggingInfo.getOwner();
            }
         }
      }
      String ownerKey = getOwnerKey(o.getStorageTenantId(), ownerName, o.getStorageUserId());
      // A failed lookup returns EMPTY, which is cached too, so the same owner is not queried
      // again. In IAM mode the key is the tenant alone, so every owner in a tenant shares one
      // entry.
      if (!credentialMap.containsKey(ownerKey)) {
         credentialMap.put(ownerKey, getCredential(o.getStorageTenantId(), ownerName));
      }
      return credentialMap.get(ownerKey);
   }

   private void populateObjectDetail(ObjectBriefEx objectDetail, ObjectInfo origin) {
      origin.setContentType(objectDetail.getContentType());
      ObjectConverter.toMetadata(origin, objectDetail);
   }

   /**
    * Resolves the tenant and user aliases, lists the user's USER-type S3 credentials and uses the
    * first active one. A REST failure is logged, and a builder without an access key yields EMPTY.
    */
   private StorageUserCredential getCredential(String tenant, String owner) {

      StorageCredentialBuilder b = new StorageCredentialBuilder().userId(owner).tenantName(tenant);

      try {
         String storageTenantId = tenantAliasService.getTenantAliasId(tenant);
         String storageUserId = tenantAliasService.getUserAlias(platformName, tenant, owner);
         List<S3Credential> keys = adminClient
               .listUserS3Credentials(storageTenantId, storageUserId, S3Credential.S3CredentialType.USER);
         Optional<S3Credential> key = keys.stream().filter(S3Credential::isActive).findFirst();
         key.ifPresent(k -> b.accessKey(k.getAccessKey()).secretKey(k.getSecretKey()).username(k.getOwner()));
      } catch (RestClientException e) {
         logger.warn(String.format("Failed to get storage user %s under tenant %s", owner, tenant), e);
      }

      StorageUserCredential cred = b.build();
      return cred.getAccessKey() == null ? StorageUserCredential.EMPTY : cred;
   }

   /**
    * Builds the tenant/bucket/key path whose rows are deleted before each listed object is synced.
    */
   private String getObjectLegacyPath(String tenantId, String key, String bucket) {
      return tenantId + "/" + bucket + "/" + key;
   }

   /**
    * Creates or deletes the folders on the paths of the given objects in the database.
    *
    * @param objects
    * @param isBeCreated
    * @param bucket
    */
   private void syncFolders(List<ObjectInfo> objects, boolean isBeCreated, String bucket) {
      List<String> keys = objects.stream().map(CommonObjectInfo::getKey).collect(Collectors.toList());
      Map<String, Integer> folders = new HashMap<>();
      // Counts start at 0 for each key, so a folder key in the batch is recorded without counting
      // itself.
      keys.forEach(k -> findParentFolder(k, 0, folders));

      // Created objects raise folder counts or create folders; removed objects lower counts or
      // delete folders.
      if (isBeCreated) {
         createOrUpdateFolders(folders, keys, bucket);
      } else {
         deleteOrUpdateFolders(folders, keys, bucket);
      }
   }

   /**
    * A folder is deleted only when its row exists, the removed count reaches the stored count, and
    * either the folder object itself was removed or the folder is virtual. Every other folder only
    * has its count decremented.
    */
   private void deleteOrUpdateFolders(Map<String, Integer> folders, List<String> keys, String bucket) {
      List<FolderInfo> toBeUpdated = new ArrayList<>();
      List<FolderInfo> toBeDeleted = new ArrayList<>();
      folders.forEach((k, v) -> {
         FolderInfo folder = new FolderInfo();
         folder.setPath(StorageClientHelper.getObjectPath(ContextHolder.getPlatformName(), bucket, k));
         folder.setCount(v);
         Optional<FolderInfo> folderInfo = handler.findFolderInfoByPath(folder.getPath());
         // For example, a folder row with count 2 that loses 2 children and is virtual is deleted;
         // if it loses only 1 child, its count is decremented by 1.
         if (folderInfo.isPresent() && (v >= folderInfo.get().getCount()) && (
               keys.contains(k) || folderInfo.get().getVirtual())) {
            toBeDeleted.add(folder);
         } else {
            toBeUpdated.add(folder);
         }
      });
      if (!toBeUpdated.isEmpty()) {
         toBeUpdated.forEach(folder -> handler.decrementCount(folder.getPath(), folder.getCount()));
      }
      if (!toBeDeleted.isEmpty()) {
         handler.deleteAllFolderByPaths(toBeDeleted, credential);
      }
   }

   /**
    * New folder rows are virtual unless the folder key itself is among the added objects. Existing
    * folders only have their count raised by the number of new entries under them.
    */
   private void createOrUpdateFolders(Map<String, Integer> folders, List<String> keys, String bucket) {
      List<FolderInfo> toBeUpdated = new ArrayList<>();
      List<FolderInfo> toBeCreated = new ArrayList<>();
      folders.forEach((k, v) -> {
         FolderInfo folder = ObjectConverter.toFolderInfo(StorageClientHelper.getObjectPath(platformName, bucket, k), v,
               k, true);
         if (keys.contains(folder.getName())) {
            folder.setVirtual(false);
         }
         Optional<FolderInfo> folderInfo = handler.findFolderInfoByPath(folder.getPath());
         if (folderInfo.isPresent()) {
            toBeUpdated.add(folder);
         } else {
            toBeCreated.add(folder);
         }
      });

      if (!toBeUpdated.isEmpty()) {
         toBeUpdated.forEach(folder -> handler.incrementCount(folder.getPath(), folder.getCount()));
      }

      if (!toBeCreated.isEmpty()) {
         handler.saveAllFolders(toBeCreated);
      }
   }

   /**
    * Walks up from a key through getParentPath, recording each folder key. The first call passes 0
    * for the key itself and each step up passes 1, so a new folder adds one to its parent's count.
    */
   private void findParentFolder(String key, int count, Map<String, Integer> folders) {
      if (StringUtils.isBlank(key)) {
         return;
      }
      if (key.endsWith("/")) {
         // A folder already in the map only has its count raised and the walk stops, so its
         // ancestors are not counted twice. For example, keys "a/x" and "a/y" give "a/" a count of
         // 2.
         if (folders.containsKey(key)) {
            folders.put(key, folders.get(key) + count);
            return;
         }
         folders.put(key, count);
      }
      findParentFolder(StorageClientHelper.getParentPath(key), 1, folders);
   }

   /**
    * In IAM mode all users of a tenant share one key; otherwise the key joins the tenant, user and
    * storage user ids with "/".
    */
   protected String getOwnerKey(String tenant, String userId, String storageUserId) {
      if (platformService.isIam()) {
         return tenant;
      } else {
         return tenant + "/" + userId + "/" + storageUserId;
      }
   }
}
