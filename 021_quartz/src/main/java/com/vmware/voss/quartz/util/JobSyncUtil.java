/*
 * Keeps per-job sync metrics as counters stored as decimal strings in a Map<String, String>, turns
 * them into JobSyncEntityTag lists, and offers helpers for interval bounds, tracking ids and start
 * delays. Each counter update parses the stored string, adds to it and writes a new string back. A
 * key absent from the map counts as 0, and a missing sync status counts as success. Object-level
 * counts are built with addObjectsSyncMetrics and emitted as tags by computeJobSyncEntityTagResult
 * and addSyncPausedBucketTags. addBucketJobMetrics then folds such a tag list into a bucket-level
 * map, which getDefaultBucketJobMetrics starts with zero counters and a true status.
 */
package com.vmware.voss.quartz.util;

import com.vmware.voss.quartz.model.JobIntervalUnit;
import com.vmware.voss.quartz.model.JobSyncEntityTag;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class JobSyncUtil {

   public static final String TAG_KEY_ADDED_BUCKETS = "addedBuckets";
   public static final String TAG_KEY_REMOVED_BUCKETS = "removedBuckets";
   public static final String TAG_KEY_ADDED_OBJECTS = "addedObjects";
   public static final String TAG_KEY_REMOVED_OBJECTS = "removedObjects";
   public static final String TAG_KEY_SYNC_PAUSED_BUCKETS_COUNT = "syncPausedBucketsCount";
   public static final String TAG_KEY_SYNC_PAUSED_BUCKETS_SAMPLE = "syncPausedBucketsSample";
   public static final String TAG_KEY_SYNC_STATUS = "syncStatus";
   private static final String TRACKING_ID_PREFIX = "Job-";
   public static final String TRACKING_ID_FORMAT = TRACKING_ID_PREFIX + "%s-%s";
   public static final String JOB_NAME = "jobName";
   public static final String ENTITY_ID = "entityId";
   public static final String PLATFORM = "platform";
   public static final int VALUE_FROM_DAY_TO_HOUR = 24;
   public static final int VALUE_FROM_DAY_TO_MIN = 24 * 60;
   public static final int JOB_INTERVAL_MIN_VALUE_IN_SCHEDULE = 1;
   public static final int JOB_INTERVAL_MIN_VALUE_OF_HOUR_DB = 1;
   public static final int JOB_INTERVAL_MIN_VALUE_OF_MIN_DB = 1;
   public static final int JOB_INTERVAL_MAX_VALUE_OF_DAY = 7;
   public static final int DEFAULT_METRICS_VALUE_NUMBER = 0;
   public static final int DEFAULT_METRIC_BUCKET_ADD_NUMBER = 1;
   public static final int REPEAT_COUNT_WITH_INFINITELY = -1;
   public static final int DEFAULT_SYNC_PAUSED_BUCKETS_COUNT = 0;
   public static final Integer REPEAT_COUNT_WITH_SYNC_NOW = 1;
   public static final String JOB_SYNC_ENTITY = "jobSyncEntity";
   public static final String SYNC_SCOPE_KEY = "scope";
   public static final String SKIP_SYNC_THRESHOLD_KEY = "skipSyncThreshold";

   private JobSyncUtil(){
      //util class
   }

   /**
    * Converts the seven-day ceiling into the given unit. H gives 7 * 24 = 168 hours. Any other
    * value, M or null, gives 7 * 1440 = 10080 minutes.
    */
   public static int getMaxIntervalWithUnit(JobIntervalUnit JobIntervalUnit) {
      return JOB_INTERVAL_MAX_VALUE_OF_DAY * (JobIntervalUnit == JobIntervalUnit.H ? VALUE_FROM_DAY_TO_HOUR : VALUE_FROM_DAY_TO_MIN);
   }

   /**
    * Both units share a floor of 1, so the unit only picks which constant is returned.
    */
   public static int getMinIntervalWithUnit(JobIntervalUnit JobIntervalUnit) {
      return JobIntervalUnit == JobIntervalUnit.H ? JOB_INTERVAL_MIN_VALUE_OF_HOUR_DB : JOB_INTERVAL_MIN_VALUE_OF_MIN_DB;
   }

   public static void addBucketJobMetrics(Map<String, String> bucketsJobMetricsMap, List<JobSyncEntityTag> objectsJobMetrics){
      addBucketJobMetrics(bucketsJobMetricsMap, objectsJobMetrics, false, true);
   }

   /**
    * Folds one object-level tag list into the bucket-level map. Numeric tags are added onto the
    * existing counters, a status tag can only turn success into failure, and the first non-blank
    * paused-bucket sample is kept. When isStoreDB is false the map is left untouched.
    */
   public static void addBucketJobMetrics(Map<String, String> bucketsJobMetricsMap, List<JobSyncEntityTag> objectsJobMetrics, boolean isAddedBucket, boolean isStoreDB) {
      //check need to store to DB or not
      if(!isStoreDB){
         return;
      }

      // Runs when there are tags or the bucket was newly added. objectsJobMetrics must be non-null
      // here even when isAddedBucket is true, because the streams below read it. An empty list
      // with isAddedBucket false leaves addedBuckets unchanged.
      if(!CollectionUtils.isEmpty(objectsJobMetrics) || isAddedBucket){
         // Every tag except status and sample is summed as an integer counter, the paused-bucket
         // count included. A non-numeric value makes Integer.parseInt throw NumberFormatException.
         // For example, removedObjects "3" merged into a stored "5" gives "8".
         objectsJobMetrics.stream()
               .filter(t-> !TAG_KEY_SYNC_STATUS.equals(t.getKey()) && !TAG_KEY_SYNC_PAUSED_BUCKETS_SAMPLE.equals(t.getKey()))
               .forEach(t-> getAndSetTag(bucketsJobMetricsMap, t.getKey(), Integer.parseInt(t.getValue())));

         // Boolean.valueOf reads any value other than "true", ignoring case, as false, and that
         // marks the map as failed.
         objectsJobMetrics.stream()
               .filter(t->TAG_KEY_SYNC_STATUS.equals(t.getKey()))
               .forEach(t-> getAndSetStatusTag(bucketsJobMetricsMap, t.getKey(), Boolean.valueOf(t.getValue())));
         objectsJobMetrics.stream()
               .filter(t->TAG_KEY_SYNC_PAUSED_BUCKETS_SAMPLE.equals(t.getKey()))
               .forEach(t->setPausedBucketsSample(bucketsJobMetricsMap, t.getKey(), t.getValue()));
         //set addedBuckets
         getAndSetTag(bucketsJobMetricsMap, TAG_KEY_ADDED_BUCKETS, isAddedBucket ? DEFAULT_METRIC_BUCKET_ADD_NUMBER : DEFAULT_METRICS_VALUE_NUMBER);
      }
   }

   /**
    * Creates a map with the four counters at "0" and the status at "true". Paused-bucket keys are
    * left absent, so readers treat them as 0 or blank. ConcurrentHashMap rejects null keys and
    * values.
    */
   public static Map<String, String> getDefaultBucketJobMetrics(){
      Map<String, String> bucketsJobMetricsMap = new ConcurrentHashMap<>();
      bucketsJobMetricsMap.put(TAG_KEY_ADDED_BUCKETS, String.valueOf(DEFAULT_METRICS_VALUE_NUMBER));
      bucketsJobMetricsMap.put(TAG_KEY_REMOVED_BUCKETS, String.valueOf(DEFAULT_METRICS_VALUE_NUMBER));
      bucketsJobMetricsMap.put(TAG_KEY_ADDED_OBJECTS, String.valueOf(DEFAULT_METRICS_VALUE_NUMBER));
      bucketsJobMetricsMap.put(TAG_KEY_REMOVED_OBJECTS, String.valueOf(DEFAULT_METRICS_VALUE_NUMBER));
      bucketsJobMetricsMap.put(TAG_KEY_SYNC_STATUS, Boolean.TRUE.toString());
      return bucketsJobMetricsMap;
   }

   /**
    * Returns added plus removed, so it measures total changes rather than net growth. For example,
    * 5 added and 2 removed gives 7.
    */
   public static int getSyncedMetrics(Map<String, String> bucketsJobMetricsMap, boolean isBuckets){
      if(isBuckets){
         return getSyncedMetrics(bucketsJobMetricsMap, TAG_KEY_ADDED_BUCKETS, TAG_KEY_REMOVED_BUCKETS);
      }else{
         return getSyncedMetrics(bucketsJobMetricsMap, TAG_KEY_ADDED_OBJECTS, TAG_KEY_REMOVED_OBJECTS);
      }
   }

   /**
    * A missing key counts as 0. A stored non-numeric value throws NumberFormatException.
    */
   private static int getSyncedMetrics(Map<String, String> bucketsJobMetricsMap, String addedKey, String removedKey){
      int addedNum = Integer.parseInt(bucketsJobMetricsMap.getOrDefault(addedKey, String.valueOf(DEFAULT_METRICS_VALUE_NUMBER)));
      int deletedNum = Integer.parseInt(bucketsJobMetricsMap.getOrDefault(removedKey, String.valueOf(DEFAULT_METRICS_VALUE_NUMBER)));
      return addedNum + deletedNum;
   }

   /**
    * Adds value to the counter under key, then appends a tag carrying the new running total, not
    * the increment. It returns the same list it was given, after changing it. For example, a
    * stored "4" plus 3 appends (key, "7").
    */
   public static List<JobSyncEntityTag> computeJobSyncEntityTagResult(
         Map<String, String> objectsSyncMetricsMap,
         List<JobSyncEntityTag> jobSyncEntityTags,
         String key,
         long value) {
      addObjectsSyncMetrics(objectsSyncMetricsMap, key, value);
      jobSyncEntityTags.add(new JobSyncEntityTag(key, objectsSyncMetricsMap.get(key)));
      return jobSyncEntityTags;
   }

   /**
    * A missing key starts from 0, so an absent entry plus 5 stores "5". The stored value is parsed
    * as a long.
    */
   public static void addObjectsSyncMetrics(Map<String, String> objectsSyncMetricsMap, String key, long metricsNum){
      String tag = objectsSyncMetricsMap.getOrDefault(key, String.valueOf(DEFAULT_METRICS_VALUE_NUMBER));
      objectsSyncMetricsMap.put(key, String.valueOf(metricsNum + Long.parseLong(tag)));
   }

   /**
    * Adds exactly one to the counter under key.
    */
   public static void addObjectsSyncMetrics(Map<String, String> objectsSyncMetricsMap, String key){
      addObjectsSyncMetrics(objectsSyncMetricsMap, key, DEFAULT_METRIC_BUCKET_ADD_NUMBER);
   }

   /**
    * Always appends a paused-buckets count tag, using "0" when no count was recorded. The sample
    * tag is added only when a non-blank sample is stored.
    */
   public static void addSyncPausedBucketTags(
         Map<String, String> objectSyncMetricsMap, List<JobSyncEntityTag> jobSyncEntityTags) {
      jobSyncEntityTags.add(
            new JobSyncEntityTag(
                  TAG_KEY_SYNC_PAUSED_BUCKETS_COUNT,
                  objectSyncMetricsMap.getOrDefault(
                        TAG_KEY_SYNC_PAUSED_BUCKETS_COUNT,
                        String.valueOf(DEFAULT_SYNC_PAUSED_BUCKETS_COUNT))));
      if (StringUtils.isNotBlank(objectSyncMetricsMap.get(TAG_KEY_SYNC_PAUSED_BUCKETS_SAMPLE))) {
         jobSyncEntityTags.add(
               new JobSyncEntityTag(
                     TAG_KEY_SYNC_PAUSED_BUCKETS_SAMPLE,
                     objectSyncMetricsMap.get(TAG_KEY_SYNC_PAUSED_BUCKETS_SAMPLE)));
      }
   }

   /**
    * Within this class, a false status stays false from here on, because getAndSetStatusTag only
    * rewrites the stored value when it sees success.
    */
   public static void setBucketJobStatusMetrics(Map<String, String> bucketsJobMetricsMap, boolean isStoreDB){
      if (!isStoreDB) {
         return;
      }
      //set syncStatus failed
      bucketsJobMetricsMap.put(TAG_KEY_SYNC_STATUS, Boolean.FALSE.toString());
   }

   /**
    * Each call adds one to the count and overwrites the sample with this bucket. Pausing bucket a
    * and then bucket b leaves count "2" and sample "b".
    */
   public static void addPauseSyncBucketJobMetrics(Map<String, String> bucketJobMetricsMap, String bucketName){
      String bucketCount = bucketJobMetricsMap.getOrDefault(TAG_KEY_SYNC_PAUSED_BUCKETS_COUNT, String.valueOf(DEFAULT_SYNC_PAUSED_BUCKETS_COUNT));
      // 'syncPausedBucketsSample' override the value as the latest paused bucket name
      bucketJobMetricsMap.put(TAG_KEY_SYNC_PAUSED_BUCKETS_SAMPLE, bucketName);
      bucketJobMetricsMap.put(TAG_KEY_SYNC_PAUSED_BUCKETS_COUNT, String.valueOf(DEFAULT_METRIC_BUCKET_ADD_NUMBER + Integer.parseInt(bucketCount)));
   }

   /**
    * A missing status counts as success. Any stored value other than "true", in any case, reads as
    * false.
    */
   public static boolean getBucketJobStatusMetrics(Map<String, String> bucketsJobMetricsMap){
      String tag = bucketsJobMetricsMap.getOrDefault(TAG_KEY_SYNC_STATUS, Boolean.TRUE.toString());
      return Boolean.valueOf(tag);
   }

   /**
    * Uses the same read, add and write steps as addObjectsSyncMetrics, but for bucket-level
    * counters.
    */
   private static void getAndSetTag(Map<String, String> bucketsJobMetricsMap, String key, long tagNum){
      String tag = bucketsJobMetricsMap.getOrDefault(key, String.valueOf(DEFAULT_METRICS_VALUE_NUMBER));
      bucketsJobMetricsMap.put(key, String.valueOf(tagNum + Long.parseLong(tag)));
   }

   /**
    * A false input always overwrites the stored status. A true or null input rewrites the stored
    * value unchanged, defaulting to "true", so one failed tag keeps the whole map failed.
    */
   private static void getAndSetStatusTag(Map<String, String> bucketsJobMetricsMap, String key, Boolean isSuccess){
      isSuccess = isSuccess == null ? Boolean.TRUE : isSuccess;
      if(!isSuccess){
         bucketsJobMetricsMap.put(key, Boolean.FALSE.toString());
      }else{
         String tag = bucketsJobMetricsMap.getOrDefault(key, Boolean.TRUE.toString());
         isSuccess = Boolean.valueOf(tag);
         bucketsJobMetricsMap.put(key, isSuccess.toString());
      }
   }

   /**
    * Keeps the first non-blank sample. Later samples are written only while the stored one is
    * missing or blank.
    */
   private static void setPausedBucketsSample(Map<String, String> bucketsJobMetricsMap, String key, String value){
      if(StringUtils.isBlank(bucketsJobMetricsMap.get(key))){
         bucketsJobMetricsMap.put(key, value);
      }
   }

   /**
    * Produces "Job-<jobName>-<random UUID>", so two calls with the same job name give different
    * ids.
    */
   public static String generateTrackId(String jobName){
      return String.format(TRACKING_ID_FORMAT, jobName, UUID.randomUUID().toString());
   }

   /**
    * For example, a delay of 0 or -5 becomes 1, while 30 stays 30.
    */
   public static long getValidStartDelay(long startDelay){
      // The start delay is at least the minimum schedule value
      return Math.max(JOB_INTERVAL_MIN_VALUE_IN_SCHEDULE, startDelay);
   }

   /**
    * Multiplies in long arithmetic, so 3 hours gives 3 * 3,600,000 = 10,800,000 ms. A null unit is
    * treated as hours. A null interval fails when it is unboxed, throwing NullPointerException.
    */
   public static long getIntervalWithMills(Integer interval, JobIntervalUnit intervalUnit){
      return Long.valueOf(interval) * getValueSwitchToMills(intervalUnit);
   }

   /**
    * A null unit falls back to hours, that is 3,600,000 ms.
    */
   private static long getValueSwitchToMills(JobIntervalUnit intervalUnit) {
      return intervalUnit == null ? JobIntervalUnit.H.getValueSwitchToMills() : intervalUnit.getValueSwitchToMills();
   }

}
