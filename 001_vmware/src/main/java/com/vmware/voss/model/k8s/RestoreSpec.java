/*
 * Holds the parameters of a restore: the source backup or schedule, whether persistent volumes are
 * restored, free-form advanced options and the namespaces to skip.
 */
package com.vmware.voss.model.k8s;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * NON_NULL leaves unset backupName, scheduleName, restorePVs and advancedOptions out of the JSON,
 * but excludedNamespaces starts as an empty list and so is written as [] unless it is set to null.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class RestoreSpec {
    //Name of the backup you want to restore.
    String backupName;

    //Name of the Schedule.
    String scheduleName;

    //PersistentVolume mentioned in the backups needs to be handled or not
    Boolean restorePVs;

    Map<String, String> advancedOptions;

    //ExcludeNamespaces from Restore
    List<String> excludedNamespaces = new ArrayList<>();

    public String getBackupName() {
        return backupName;
    }

    public void setBackupName(String backupName) {
        this.backupName = backupName;
    }

    public String getScheduleName() {
        return scheduleName;
    }

    public void setScheduleName(String scheduleName) {
        this.scheduleName = scheduleName;
    }

    /**
     * Boxed, so null can mean not specified, distinct from false.
     */
    public Boolean getRestorePVs() {
        return restorePVs;
    }

    public void setRestorePVs(Boolean restorePVs) {
        this.restorePVs = restorePVs;
    }

    public List<String> getExcludedNamespaces() {
        return excludedNamespaces;
    }

    public void setExcludedNamespaces(List<String> excludedNamespaces) {
        this.excludedNamespaces = excludedNamespaces;
    }

    /**
     * Appends to the current list, which must therefore be non-null and mutable; a null or
     * unmodifiable list given to setExcludedNamespaces makes this throw.
     */
    public void addExcludedNamespaces(String namespace) {
        this.excludedNamespaces.add(namespace);
    }

    public Map<String, String> getAdvancedOptions() {
        return advancedOptions;
    }

    public void setAdvancedOptions(Map<String, String> advancedOptions) {
        this.advancedOptions = advancedOptions;
    }
}
