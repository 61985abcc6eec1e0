/*
 * A plain bean that holds a task's identity, owner, status, progress, the resource it acts on, its
 * timing and its vCloud link. Every field can be set on its own and nothing checks that the fields
 * agree. The DataType annotation names the properties that may be filtered and sorted: id can be
 * filtered but not sorted, and description, progress and the vCloud fields can be neither. Only
 * metadata has behaviour of its own: it is created on first read.
 */
package com.vmware.voss.model;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * A long-running job tracked in the task_info table and, when linked, mirrored as a vCloud task.
 * TaskConverter copies every field to and from the stored TaskInfo.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@DataType(value = "task",
        filterProperties = {"id", "owner", "status", "resourceType", "resourceKey", "startDate", "endDate"},
        sortableProperties = {"owner", "status", "resourceType", "resourceKey", "startDate", "endDate"})
public class Task {

    /**
     * Stored by name, so renaming a constant breaks rows already saved.
     */
    public enum TaskStatus {
        /**
         * Status values are kept as names, so the order of these constants can change but a name
         * cannot.
         */
        NOT_STARTED,
        RUNNING,
        COMPLETED,
        FAILED,
        CANCELLED,
        HANGING,
        UNKNOWN
    }

    private String id;
    private String owner;
    // Null when never set, and then omitted from the JSON because of NON_NULL.
    private TaskStatus status;
    private String description;
    // A primitive int, so a task whose progress was never set reports 0, and NON_NULL never drops
    // it from the JSON.
    private int progress;
    private String resourceType;
    private String resourceKey;
    private String tenant;
    private Date startDate;
    // A null end date is simply omitted; nothing here keeps it after the start date.
    private Date endDate;
    private String applicationId;
    private String threadId;
    private String vcdId;
    private String vcdAssociationId;
    private String reason;
    // Can hold null until getMetadata or setMetadata runs; callers should read it through the
    // getter, which never returns null.
    private Map<String, String> metadata;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getOwner() {
        return owner;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public TaskStatus getStatus() {
        return status;
    }

    public void setStatus(TaskStatus status) {
        this.status = status;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public String getResourceType() {
        return resourceType;
    }

    public void setResourceType(String resourceType) {
        this.resourceType = resourceType;
    }

    public String getResourceKey() {
        return resourceKey;
    }

    public void setResourceKey(String resourceKey) {
        this.resourceKey = resourceKey;
    }

    public String getTenant() {
        return tenant;
    }

    public void setTenant(String tenant) {
        this.tenant = tenant;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public String getApplicationId() {
        return applicationId;
    }

    public void setApplicationId(String applicationId) {
        this.applicationId = applicationId;
    }

    public String getThreadId() {
        return threadId;
    }

    public void setThreadId(String threadId) {
        this.threadId = threadId;
    }

    public String getVcdId() {
        return vcdId;
    }

    public void setVcdId(String vcdId) {
        this.vcdId = vcdId;
    }

    public String getVcdAssociationId() {
        return vcdAssociationId;
    }

    public void setVcdAssociationId(String vcdAssociationId) {
        this.vcdAssociationId = vcdAssociationId;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    /**
     * Never returns null. A missing map is replaced by an empty one that is kept, so entries put
     * through the returned map stay on the task.
     */
    public Map<String, String> getMetadata() {
        // Because the map is created on first read, a task without metadata is still written as an
        // empty object whenever Jackson reads this property through the getter, since NON_NULL
        // drops only nulls.
        if (metadata == null) {
            metadata = new HashMap<>();
        }
        return metadata;
    }

    public void setMetadata(Map<String, String> metadata) {
        // Stores the given map itself, so later changes through either reference are shared.
        // Passing null clears it, and the next getMetadata starts a fresh empty map.
        this.metadata = metadata;
    }
}
