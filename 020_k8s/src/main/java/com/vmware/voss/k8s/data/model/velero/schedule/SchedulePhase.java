/*
 * Lists a schedule's phases; Gson reads and writes each constant under its annotated string.
 */
package com.vmware.voss.k8s.data.model.velero.schedule;

import com.google.gson.annotations.SerializedName;

public enum SchedulePhase {

   @SerializedName("New")
   NEW,

   @SerializedName("Enabled")
   ENABLED,

   @SerializedName("FailedValidation")
   FAILED_VALIDATION
}
