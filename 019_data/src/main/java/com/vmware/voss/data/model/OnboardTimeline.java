/*
 * Maps one row of onboard_timeline to a JPA entity that records a tenant's onboarding on one
 * platform: the account id and email, the AccountFlow used, the current status text, an active
 * flag, tag entries, and creation and modification dates. The two composite indexes serve lookups
 * by tenant and platform and by account and platform. Members are plain accessors, and only
 * setTags does any work, by storing a copy. Because active is primitive, a new timeline is
 * inactive until setActive(true) is called.
 */
package com.vmware.voss.data.model;

import com.vmware.voss.PlatformType;
import com.vmware.voss.model.AccountFlow;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Index;
import javax.persistence.Table;

/**
 * Stored onboarding timeline of a tenant's platform account. TenantInfo refers to it by id.
 * status holds an AccountState name, and the tags carry history entries and flags.
 */
@Entity
@Table(name = "onboard_timeline", indexes = {
        @Index(name = "idx_timeline_tenant_platform", columnList = "tenant_id, platform"),
        @Index(name = "idx_timeline_account_platform", columnList = "account_id, platform")})
public class OnboardTimeline {

    // Assigned by the database on insert.
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(name = "tenant_id")
    private String tenantId;

    @Column(name = "account_id")
    private String accountId;

    @Column(name = "account_email")
    private String accountEmail;

    // Stored by constant name, so renaming an AccountFlow constant makes existing rows unreadable,
    // while adding or reordering constants is harmless.
    @Enumerated(EnumType.STRING)
    @Column(name = "account_flow")
    private AccountFlow accountFlow;

    // Plain text, so nothing here checks that it holds a valid AccountState name.
    @Column
    private String status;

    // Only active timelines are looked up; an inactive one is kept as history.
    @Column
    private boolean active;

    // Stored by PlatformType constant name, and it is the second key of both composite indexes,
    // after tenant_id or account_id.
    @Enumerated(EnumType.STRING)
    @Column
    private PlatformType platform;

    // Stored as a serialized list of EntityTag.
    @Column
    private ArrayList<EntityTag> tags;

    @Column(name = "creation_date")
    private Date creationDate;

    @Column(name = "last_modified")
    private Date lastModified;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getAccountEmail() {
        return accountEmail;
    }

    public void setAccountEmail(String accountEmail) {
        this.accountEmail = accountEmail;
    }

    public AccountFlow getAccountFlow() {
        return accountFlow;
    }

    public void setAccountFlow(AccountFlow accountFlow) {
        this.accountFlow = accountFlow;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void setPlatform(PlatformType platform) {
        this.platform = platform;
    }

    // Returns the stored list itself, or null when it was never set, so callers must handle null,
    // and changes made through the returned list change the entity.
    public List<EntityTag> getTags() {
        return tags;
    }

    // Copies the argument. A null argument clears the tags.
    public void setTags(List<EntityTag> tags) {
        // The copy is the ArrayList the serialized column needs; the EntityTag elements themselves
        // are shared with the caller's list, not copied.
        this.tags = tags == null ? null : new ArrayList<>(tags);
    }

    public Date getCreationDate() {
        return creationDate;
    }

    public void setCreationDate(Date creationDate) {
        this.creationDate = creationDate;
    }

    public Date getLastModified() {
        return lastModified;
    }

    public void setLastModified(Date lastModified) {
        this.lastModified = lastModified;
    }
}
