/*
 * Lists the states a sync job run can be reported in.
 */
package com.vmware.voss.quartz.model;

public enum JobSyncStatus {
   NOT_STARTED,
   RUNNING,
   COMPLETED,
   FAILED,
   UNKNOWN
}
