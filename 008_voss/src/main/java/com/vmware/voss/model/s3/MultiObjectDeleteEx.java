/*
 * Adds delete options to the multi-object delete request. Jackson can still bind removeAll,
 * deleteVersion and tryAsync under their field names. The requester-pays, governance-bypass and
 * MFA values are ignored by Jackson, so only their setters can set them.
 */
package com.vmware.voss.model.s3;

import com.fasterxml.jackson.annotation.JsonIgnore;

public class MultiObjectDeleteEx extends MultiObjectDelete {

    private boolean removeAll;

    /**
     * Unlike the other flags, this one starts true, so it stays on unless a caller or the input
     * sets it to false.
     */
    private boolean deleteVersion = true;

    private boolean tryAsync = false;

    /**
     * This field and the two below it are ignored by Jackson, so a request body cannot set them.
     * Its setter drops the is prefix, which gives the bean property name requesterPays.
     */
    @JsonIgnore
    private boolean isRequesterPays = false;

    @JsonIgnore
    private boolean bypassGovernanceRetention = false;

    @JsonIgnore
    private String mfa;

    public boolean isRemoveAll() {
        return removeAll;
    }

    public void setRemoveAll(boolean removeAll) {
        this.removeAll = removeAll;
    }

    public boolean isDeleteVersion() {
        return deleteVersion;
    }

    public void setDeleteVersion(boolean deleteVersion) {
        this.deleteVersion = deleteVersion;
    }

    public boolean isTryAsync() {
        return tryAsync;
    }

    public void setTryAsync(boolean tryAsync) {
        this.tryAsync = tryAsync;
    }

    public boolean isRequesterPays() {
        return isRequesterPays;
    }

    public void setRequesterPays(boolean requesterPays) {
        isRequesterPays = requesterPays;
    }

    public boolean isBypassGovernanceRetention() {
        return bypassGovernanceRetention;
    }

    public void setBypassGovernanceRetention(boolean bypassGovernanceRetention) {
        this.bypassGovernanceRetention = bypassGovernanceRetention;
    }

    public String getMfa() {
        return mfa;
    }

    public void setMfa(String mfa) {
        this.mfa = mfa;
    }
}
