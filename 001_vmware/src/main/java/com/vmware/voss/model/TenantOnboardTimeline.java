/*
 * Holds the onboarding record of a tenant's account: ids, flow and state, email, dates, history,
 * and a health flag with a message. Jackson leaves out the fields marked JsonIgnore, which hold
 * internal data such as the account name, task id and request id. addAbnormalInfo is the one
 * method with logic: it marks the health abnormal and stores a message, wrapping that message in
 * localized text when the given state is pending. The rest are plain accessors, except that
 * getAccountHistories never returns null.
 */
package com.vmware.voss.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.vmware.voss.i18n.MessageBundle;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class TenantOnboardTimeline {

    private Long id;
    private String tenantId; // tenant id
    private String accountId;

    /**
     * JsonIgnore keeps this out of JSON both when writing and when reading, as it does for the
     * other fields marked with it below.
     */
    @JsonIgnore
    private String accountName;
    private AccountFlow accountFlow;
    private AccountState accountStatus;
    private String accountEmail;
    private Date creationDate;
    private Date lastModifiedDate;
    private List<AccountHistory> accountHistories;
    @JsonIgnore
    private boolean active;
    private boolean tenantEnabled;
    /**
     * Starts as NORMAL; addAbnormalInfo is the shown way to reach ABNORMAL, while PURGING can only
     * be set through setAccountHealth.
     */
    private AccountHealth accountHealth = AccountHealth.NORMAL;
    private String healthMessage;
    private boolean cleanBeforeReady;

    @JsonIgnore
    private String taskId;
    /**
     * The explicit false is the same as the boolean default.
     */
    @JsonIgnore
    private boolean firstTimeToReady = false;
    @JsonIgnore
    private String createAccountRequestId;

    public TenantOnboardTimeline() {
    }

    /**
     * Only the ids are set; accountStatus stays null until it is set.
     */
    public TenantOnboardTimeline(String tenantId, String accountId) {
        this.tenantId = tenantId;
        this.accountId = accountId;
    }

    public TenantOnboardTimeline(String tenantId, AccountState accountStatus) {
        this.tenantId = tenantId;
        this.accountStatus = accountStatus;
    }

    /**
     * A blank message returns at once, leaving the health and message unchanged. Otherwise the
     * health becomes ABNORMAL. The pending check uses the argument, not the accountStatus field.
     * For a pending state, the raw message is passed as an argument to the bundle text under
     * "RESET_TENANT_WITH_ACCOUNT", and the result replaces it.
     */
    public void addAbnormalInfo(String healthMsg, AccountState accountStatus) {
        if (StringUtils.isBlank(healthMsg)) {
            return;
        }
        setAccountHealth(AccountHealth.ABNORMAL);
        if (AccountState.isPendingState(accountStatus)) {
            healthMsg = MessageBundle.INSTANCE.get("RESET_TENANT_WITH_ACCOUNT", healthMsg);
        }
        setHealthMessage(healthMsg);
    }

    public String getTenantId() {
        return tenantId;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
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

    public String getAccountName() {
        return accountName;
    }

    public void setAccountName(String accountName) {
        this.accountName = accountName;
    }

    public AccountFlow getAccountFlow() {
        return accountFlow;
    }

    public void setAccountFlow(AccountFlow accountFlow) {
        this.accountFlow = accountFlow;
    }

    public AccountState getAccountStatus() {
        return accountStatus;
    }

    public void setAccountStatus(AccountState accountStatus) {
        this.accountStatus = accountStatus;
    }

    public String getAccountEmail() {
        return accountEmail;
    }

    public void setAccountEmail(String accountEmail) {
        this.accountEmail = accountEmail;
    }

    public Date getCreationDate() {
        return creationDate;
    }

    public void setCreationDate(Date creationDate) {
        this.creationDate = creationDate;
    }

    public Date getLastModifiedDate() {
        return lastModifiedDate;
    }

    public void setLastModifiedDate(Date lastModifiedDate) {
        this.lastModifiedDate = lastModifiedDate;
    }

    /**
     * A null field yields a new empty list that is not stored, so additions to it are lost; use
     * setAccountHistories.
     */
    public List<AccountHistory> getAccountHistories() {
        if (accountHistories == null) {
            return new ArrayList<>();
        }
        return accountHistories;
    }

    public void setAccountHistories(List<AccountHistory> accountHistories) {
        this.accountHistories = accountHistories;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isTenantEnabled() {
        return this.tenantEnabled;
    }

    public void setTenantEnabled(boolean tenantEnabled) {
        this.tenantEnabled = tenantEnabled;
    }

    public AccountHealth getAccountHealth() {
        return accountHealth;
    }

    public void setAccountHealth(AccountHealth accountHealth) {
        this.accountHealth = accountHealth;
    }

    public String getHealthMessage() {
        return healthMessage;
    }

    public void setHealthMessage(String healthMessage) {
        this.healthMessage = healthMessage;
    }

    public boolean isCleanBeforeReady() {
        return cleanBeforeReady;
    }

    public void setCleanBeforeReady(boolean cleanBeforeReady) {
        this.cleanBeforeReady = cleanBeforeReady;
    }

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public boolean isFirstTimeToReady() {
        return firstTimeToReady;
    }

    public void setFirstTimeToReady(boolean firstTimeToReady) {
        this.firstTimeToReady = firstTimeToReady;
    }

    public String getCreateAccountRequestId() {
        return createAccountRequestId;
    }

    public void setCreateAccountRequestId(String createAccountRequestId) {
        this.createAccountRequestId = createAccountRequestId;
    }

    public enum AccountHealth {
        NORMAL,
        ABNORMAL,
        PURGING
    }
}
