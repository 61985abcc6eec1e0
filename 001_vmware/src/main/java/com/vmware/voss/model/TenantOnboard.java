package com.vmware.voss.model;

/**
 * Request body that starts a tenant onboard flow. Which fields count depends on the flow: CREATE
 * needs the email of the new account; INVITE the account id, its email and optional invitation
 * notes; SHARE and REUSE the id of the existing account, and REUSE may ask to clean it before it
 * becomes ready.
 */
public class TenantOnboard {

    private AccountFlow startFlow;
    private String accountId;
    private String email;
    private String notes;
    private boolean cleanBeforeReady;

    public TenantOnboard() {
    }

    public AccountFlow getStartFlow() {
        return startFlow;
    }

    public void setStartFlow(AccountFlow startFlow) {
        this.startFlow = startFlow;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public boolean isCleanBeforeReady() {
        return cleanBeforeReady;
    }

    public void setCleanBeforeReady(boolean cleanBeforeReady) {
        this.cleanBeforeReady = cleanBeforeReady;
    }
}
