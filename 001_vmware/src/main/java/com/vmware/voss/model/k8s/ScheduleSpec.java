/*
 * Holds a schedule string plus a BackupSpec template as a Jackson bean; the class-level NON_NULL
 * setting drops either property from JSON output while it is null.
 */
package com.vmware.voss.model.k8s;

import com.fasterxml.jackson.annotation.JsonInclude;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class ScheduleSpec {
    // see {@link com.vmware.voss.model.k8s.BackupSpec}
    BackupSpec template;
    String schedule;

    public BackupSpec getTemplate() {
        return template;
    }

    public void setTemplate(BackupSpec template) {
        this.template = template;
    }

    public String getSchedule() {
        return schedule;
    }

    public void setSchedule(String schedule) {
        this.schedule = schedule;
    }

}
