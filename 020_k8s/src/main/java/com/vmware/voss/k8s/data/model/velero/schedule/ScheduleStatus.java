package com.vmware.voss.k8s.data.model.velero.schedule;

/**
 * Status of a Velero Schedule. lastBackup is the ISO 8601 time the schedule last started a backup,
 * null before the first one.
 */
public class ScheduleStatus {
   SchedulePhase phase;
   String lastBackup;
   String[] validationErrors;

   public SchedulePhase getPhase() {
      return phase;
   }

   public void setPhase(final SchedulePhase phase) {
      this.phase = phase;
   }

   public String getLastBackup() {
      return lastBackup;
   }

   public void setLastBackup(final String lastBackup) {
      this.lastBackup = lastBackup;
   }

   public String[] getValidationErrors() {
      return validationErrors;
   }

   public void setValidationErrors(final String[] validationErrors) {
      this.validationErrors = validationErrors;
   }
}
