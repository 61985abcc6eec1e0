/*
 * Holds the settings for deleting everything under a bucket and prefix: the platform type, the MFA
 * value, and flags for quiet output, deleting versions, running asynchronously, requester pays and
 * bypassing governance retention. Every flag starts false. Each flag can be changed with a plain
 * setter or with a with-method that returns the same instance, so calls can be chained.
 */
package com.vmware.voss.service;

import com.vmware.voss.PlatformType;
import com.vmware.voss.config.ContextHolder;

public class DeleteAllOptions {
    /**
     * These fields have package access, so code in this package can read or write them directly
     * without going through the accessors.
     */
    PlatformType platformType;
    String bucketName;
    String prefix;
    boolean isQuite = false;
    boolean deleteVersion = false;
    boolean deleteAsync = false;
    boolean isRequesterPays = false;
    boolean bypassGovernanceRetention = false;
    String mfa;

    /**
     * The platform type is read from ContextHolder once, when the options are built, and
     * setPlatformType can replace it later. Bucket name, prefix and mfa are stored as given,
     * including null.
     */
    public DeleteAllOptions(String bucketName, String prefix, String mfa) {
        this.platformType = ContextHolder.getPlatformType();
        this.bucketName = bucketName;
        this.prefix = prefix;
        this.mfa = mfa;
    }

    public PlatformType getPlatformType() {
        return platformType;
    }

    public void setPlatformType(PlatformType platformType) {
        this.platformType = platformType;
    }

    public String getBucketName() {
        return bucketName;
    }

    public void setBucketName(String bucketName) {
        this.bucketName = bucketName;
    }

    public String getPrefix() {
        return prefix;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    public boolean isQuite() {
        return isQuite;
    }

    /**
     * Same effect as setQuite, but it returns this. For example, new DeleteAllOptions(b, p,
     * m).withQuite(true).withDeleteVersion(true) sets two flags in one expression.
     */
    public DeleteAllOptions withQuite(boolean quite) {
        isQuite = quite;
        return this;
    }

    public void setQuite(boolean quite) {
        isQuite = quite;
    }

    public boolean isDeleteVersion() {
        return deleteVersion;
    }

    public void setDeleteVersion(boolean deleteVersion) {
        this.deleteVersion = deleteVersion;
    }

    public DeleteAllOptions withDeleteVersion(boolean deleteVersion) {
        this.deleteVersion = deleteVersion;
        return this;
    }

    public boolean isDeleteAsync() {
        return deleteAsync;
    }

    public void setDeleteAsync(boolean deleteAsync) {
        this.deleteAsync = deleteAsync;
    }

    public DeleteAllOptions withDeleteAsync(boolean deleteAsync) {
        this.deleteAsync = deleteAsync;
        return this;
    }

    public boolean isRequesterPays() {
        return isRequesterPays;
    }

    public void setRequesterPays(boolean requesterPays) {
        isRequesterPays = requesterPays;
    }

    public DeleteAllOptions withRequesterPays(boolean requesterPays) {
        isRequesterPays = requesterPays;
        return this;
    }

    public boolean isBypassGovernanceRetention() {
        return bypassGovernanceRetention;
    }

    public void setBypassGovernanceRetention(boolean bypassGovernanceRetention) {
        this.bypassGovernanceRetention = bypassGovernanceRetention;
    }

    public DeleteAllOptions withBypassGovernanceRetention(boolean bypassGovernanceRetention) {
        this.bypassGovernanceRetention = bypassGovernanceRetention;
        return this;
    }

    public String getMfa() {
        return mfa;
    }

    public void setMfa(String mfa) {
        this.mfa = mfa;
    }
}
