/*
 * Pairs each sync job's name with the name of its trigger, so code holding a job name can find the
 * matching trigger name through findByJobName.
 */
package com.vmware.voss.quartz.model;

import java.util.Arrays;

public enum JobSyncName {

   MULTI_SITE_BUCKET_SYNC_JOB("syncMultiSiteBucketJob", "syncMultiSiteBucketTrigger"),
   GLOBAL_BUCKET_SYNC_JOB("syncGlobalBucketJob", "syncGlobalBucketTrigger");


   private String jobName;
   private String triggerName;

   JobSyncName(String jobName, String triggerName) {
      this.jobName = jobName;
      this.triggerName = triggerName;
   }

   public String getJobName() {
      return jobName;
   }

   public String getTriggerName() {
      return triggerName;
   }

   /**
    * Scans the constants in order and returns null instead of throwing when no job name matches,
    * which includes a null argument.
    */
   public static JobSyncName findByJobName(String jobName) {
      return Arrays.stream(JobSyncName.values())
            .filter(value -> value.jobName.equals(jobName)).findFirst().orElse(null);
   }
}
