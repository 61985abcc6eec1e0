/*
 * Holds one launched Helm app as a mutable bean: each of the five fields has a plain getter and
 * setter, nothing is checked, and every field stays null until set.
 */
package com.vmware.voss.k8s.data.model.deployer;

import java.util.Date;

/**
 * An app launched on a cluster through Helm.
 */
public class LaunchedApp {
    private String id;
    private String appName;
    private Date creationDate;
    /**
     * Typed HelmAppStatus, unlike the raw status string in HelmInstance, so the two cannot be
     * assigned to each other directly.
     */
    private HelmAppStatus status;
    private String description;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public Date getCreationDate() {
        return creationDate;
    }

    public void setCreationDate(Date creationDate) {
        this.creationDate = creationDate;
    }

    public HelmAppStatus getStatus() {
        return status;
    }

    public void setStatus(HelmAppStatus status) {
        this.status = status;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
