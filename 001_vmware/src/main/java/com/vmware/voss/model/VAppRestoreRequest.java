/*
 * Carries the parameters for restoring a stored vApp into a virtual data center. It names the
 * target vApp, the stored vApp, the user and the bucket, and holds per-VM details in vmsInfo. It
 * is a plain holder read and written through getters and setters.
 */
package com.vmware.voss.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.LinkedList;
import java.util.List;

public class VAppRestoreRequest {

    private String vdcId;
    @JsonProperty("vcdVAppName")
    private String vcdVAppName;
    @JsonProperty("storageVAppName")
    private String storageVAppName;
    private String userId;
    private String bucketName;
    /**
     * Starts as an empty list, so an absent JSON field yields no VMs rather than null. setVmsInfo
     * can still store null.
     */
    private List<VmInfo> vmsInfo = new LinkedList<>();

    public String getVdcId() {
        return vdcId;
    }

    public void setVdcId(String vdcId) {
        this.vdcId = vdcId;
    }

    public String getVcdVAppName() {
        return vcdVAppName;
    }

    public void setVcdVAppName(String vcdVAppName) {
        this.vcdVAppName = vcdVAppName;
    }

    public String getStorageVAppName() {
        return storageVAppName;
    }

    public void setStorageVAppName(String storageVAppName) {
        this.storageVAppName = storageVAppName;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getBucketName() {
        return bucketName;
    }

    public void setBucketName(String bucketName) {
        this.bucketName = bucketName;
    }

    public List<VmInfo> getVmsInfo() {
        return vmsInfo;
    }

    public void setVmsInfo(List<VmInfo> vmsInfo) {
        this.vmsInfo = vmsInfo;
    }
}
