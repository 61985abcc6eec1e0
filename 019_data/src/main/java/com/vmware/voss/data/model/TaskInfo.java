/*
 * Maps one task_info row onto a mutable bean: each private field is a column, reached through a
 * plain getter and setter pair that adds no checks or defaults. JPA reads and writes the fields,
 * so the column names in the annotations, not the Java field names, are what native queries and
 * the composite index refer to. Status is kept as the enum's text and metadata as JSON text, so
 * both stay readable and comparable in SQL.
 */
package com.vmware.voss.data.model;

import com.vmware.voss.data.util.JsonConverter;
import com.vmware.voss.model.Task;

import java.util.Date;
import java.util.Map;

import javax.persistence.Column;
import javax.persistence.Convert;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Id;
import javax.persistence.Index;
import javax.persistence.Table;

/**
 * Stored form of a Task, keyed by the task id. Only the tenant field is named differently:
 * tenantId here, tenant in Task. The repository updates status, end_date and metadata with
 * native compare-and-set statements.
 */
@Entity
@Table(name = "task_info", indexes = {
        @Index(name = "idx_task_resource", columnList = "tenant_id, resource_key, resource_type")})
public class TaskInfo {

    // Primary key with no generator, so the caller must set the id before the entity is saved.
    @Id
    @Column
    private String id;

    @Column
    private String owner;

    // Stored by constant name, which the native queries compare against literals such as
    // 'RUNNING'.
    @Enumerated(EnumType.STRING)
    @Column(name = "status")
    private Task.TaskStatus status;

    // The column is sized to 1024 characters, while reason below is declared as unbounded text.
    @Column(length = 1024)
    private String description;

    // Percentage of completion, 0 to 100.
    @Column
    private int progress;

    // resource_type, resource_key and tenant_id together form idx_task_resource with tenant_id
    // leading, so lookups of one tenant's tasks on a given resource can use that index.
    @Column(name = "resource_type")
    private String resourceType;

    @Column(name = "resource_key")
    private String resourceKey;

    @Column(name = "tenant_id")
    private String tenantId;

    @Column(name = "start_date")
    private Date startDate;

    @Column(name = "end_date")
    private Date endDate;

    @Column(name = "application_id")
    private String applicationId;

    @Column(name = "thread_id")
    private String threadId;

    @Column(name = "vcd_id")
    private String vcdId;

    @Column(name = "vcd_association_id")
    private String vcdAssociationId;

    @Column(columnDefinition = "text")
    private String reason;

    // JSON text written by the same converter that compareAndUpdateMetadata uses.
    @Convert(converter = JsonConverter.StringMapConverter.class)
    @Column(name = "metadata", columnDefinition = "text")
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

    public Task.TaskStatus getStatus() {
        return status;
    }

    public void setStatus(Task.TaskStatus status) {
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

    // No range check is made here, so keeping the value within 0 to 100 is left to callers.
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

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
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

    // Returns the held map itself rather than a copy, so changes made through it change this
    // entity's state.
    public Map<String, String> getMetadata() {
        return metadata;
    }

    // Keeps the caller's map without copying it, so the caller and the entity share one map
    // afterwards.
    public void setMetadata(Map<String, String> metadata) {
        this.metadata = metadata;
    }
}
