/*
 * Holds a schedule's desired state: a BackupSpec used as the template for the backups it creates,
 * the schedule expression string, and the owner-references flag. The setters and with-methods
 * write the same fields; the with-methods return this for chaining.
 */
package com.vmware.voss.k8s.data.model.velero.schedule;

import com.vmware.voss.k8s.data.model.velero.backup.BackupSpec;

public class ScheduleSpec {
   BackupSpec template;
   String schedule;
   /**
    * Boxed, so it stays null when unset; callers that unbox the getter's result must handle null.
    */
   Boolean useOwnerReferencesInBackup;

   public BackupSpec getTemplate() {
      return template;
   }

   public void setTemplate(final BackupSpec template) {
      this.template = template;
   }

   public ScheduleSpec withTemplate(final BackupSpec template) {
      this.template = template;
      return this;
   }

   public String getSchedule() {
      return schedule;
   }

   public void setSchedule(final String schedule) {
      this.schedule = schedule;
   }

   public ScheduleSpec withSchedule(final String schedule) {
      this.schedule = schedule;
      return this;
   }

   public Boolean isUseOwnerReferencesInBackup() {
      return useOwnerReferencesInBackup;
   }

   public void setUseOwnerReferencesInBackup(final Boolean useOwnerReferencesInBackup) {
      this.useOwnerReferencesInBackup = useOwnerReferencesInBackup;
   }
}
