package com.vmware.voss.model.internal;

import com.vmware.voss.model.IdentitySource;
import com.vmware.voss.model.TenantUser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

/**
 * This class defines a credential of K8s cluster in VOSS. <br>
 * A K8s cluster could have multiple storage users. Both of tenants and users
 * from various identity sources: local, SAML, AD/LDAP could map the same S3
 * user. <br>
 * A temporary credential is used for a tenant of the global scope who is asked
 * to authenticate and get his own credential. In that case, the platform tenant
 * is the same as platform user. <br>
 * <ul>
 * <li>Holds storage tenant id, user name, access key and secret key of the
 * user.</li>
 * <li>Use tenantId and userId to query the user credential or determine user
 * existence.</li>
 * </ul>
 */
public class StorageUserCredential {
    // Identity source type: local, SAML, AD.
    private IdentitySource sourceType;
    // Tenant user belongs the tenant.
    private String tenant;
    // Tenant id in storage service
    private String tenantId;
    // Tenant id in vidm platform.
    private String platformTenantId;
    // User name in local, SAML, AD/LDAP.
    private String username;
    // Storage user id in storage service
    private String userId;
    // User id in vidm platform.
    private String platformUserId;
    private TenantUser.Role userRole;
    private String accessKey;
    private String secretKey;
    private String swiftUser;
    private String swiftSecretKey;
    private List<String> allowedBuckets;
    private boolean isTempCredential;

    /**
     * Default constructor
     */
    public StorageUserCredential() {
    }

    /**
     * Constructor with tenant id and user name in storage service.
     *
     * @param tenantId
     *            tenant id in storage service
     * @param username
     *            user name in local, SAML, AD/LDAP
     */
    public StorageUserCredential(String tenantId, String username) {
        // All other fields stay null and isTempCredential stays false.
        this.tenantId = tenantId;
        this.username = username;
    }

    /**
     * Generate a mocked credential with temporary tenant and username.
     * 
     * @param tenantId
     *            default tenant, namespace of global scope
     * @param accountId
     *            user id in vidm
     * @param username
     *            AD user id
     * @return a mocked credential with temporary tenant and username
     */
    public static StorageUserCredential mockCredentialWithTemp(String tenantId, String accountId, String username) {
        // accountId goes into platformTenantId, not platformUserId. userId, the keys and
        // platformUserId stay null, so only the tenant, username and the temp flag identify this
        // credential.
        StorageUserCredential credential = new StorageUserCredential(tenantId, username);
        credential.setTempCredential(true);
        credential.setPlatformTenantId(accountId);
        return credential;
    }

    public void setSourceType(IdentitySource sourceType) {
        this.sourceType = sourceType;
    }

    public String getTenant() {
        return this.tenant;
    }

    public void setTenant(String tenant) {
        this.tenant = tenant;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    /**
     * Get identity for tenant in vidm.
     * 
     * @return platformTenantId
     */
    public String getPlatformTenantId() {
        return platformTenantId;
    }

    /**
     * @param platformTenantId
     *            tenant id in vidm
     */
    public void setPlatformTenantId(String platformTenantId) {
        this.platformTenantId = platformTenantId;
    }

    public String getUsername() {
        return this.username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    /**
     * Get identity for user in vidm.
     * 
     * @return platformUserId
     */
    public String getPlatformUserId() {
        return platformUserId;
    }

    /**
     * @param platformUserId
     *            user id in vidm
     */
    public void setPlatformUserId(String platformUserId) {
        this.platformUserId = platformUserId;
    }

    public void setUserRole(TenantUser.Role userRole) {
        this.userRole = userRole;
    }

    public void setAccessKey(String accessKey) {
        this.accessKey = accessKey;
    }

    public void setSecretKey(String secretKey) {
        this.secretKey = secretKey;
    }

    public void setSwiftUser(String swiftUser) {
        this.swiftUser = swiftUser;
    }

    public void setSwiftSecretKey(String swiftSecretKey) {
        this.swiftSecretKey = swiftSecretKey;
    }

    public void setAllowedBuckets(List<String> allowedBuckets) {
        this.allowedBuckets = allowedBuckets;
    }

    public IdentitySource getSourceType() {
        return sourceType;
    }

    public String getTenantId() {
        return tenantId;
    }

    public String getUserId() {
        return userId;
    }

    public TenantUser.Role getUserRole() {
        return userRole;
    }

    public String getAccessKey() {
        return accessKey;
    }

    public String getSecretKey() {
        return secretKey;
    }

    public String getSwiftUser() {
        return swiftUser;
    }

    public String getSwiftSecretKey() {
        return swiftSecretKey;
    }

    public List<String> getAllowedBuckets() {
        // The empty list is stored before it is returned, so adding to the result changes this
        // credential. The result is never null.
        if (allowedBuckets == null) {
            allowedBuckets = new ArrayList<>();
        }
        return allowedBuckets;
    }

    /**
     * @return True - it is a temporary credential. False - it is an official
     *         one, tenant id and user name exist in storage service.
     */
    public boolean isTempCredential() {
        return isTempCredential;
    }

    /**
     * Set a credential as temporary credential or not.
     */
    public void setTempCredential(boolean tempCredential) {
        isTempCredential = tempCredential;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof StorageUserCredential)) {
            return false;
        }
        StorageUserCredential cred = (StorageUserCredential) o;
        // Only userId, tenantId, the two keys and the bucket list are compared. Username, platform
        // ids, role, swift fields and the temp flag are ignored. Bucket order counts, so [a, b] is
        // not equal to [b, a]. A null bucket list equals an empty one, and comparing replaces a
        // null list with an empty one.
        return Objects.equals(this.userId, cred.userId)
                && Objects.equals(this.tenantId, cred.tenantId)
                && Objects.equals(this.accessKey, cred.accessKey)
                && Objects.equals(this.secretKey, cred.secretKey)
                && Arrays.equals(this.getAllowedBuckets().toArray(), cred.getAllowedBuckets().toArray());
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals. List hashing depends on order, matching the ordered
        // bucket comparison.
        return Objects.hash(userId, tenantId, accessKey, secretKey, getAllowedBuckets());
    }

    /**
     * This is one shared, mutable instance. A setter called on it is seen by every holder of
     * EMPTY.
     */
    public static final StorageUserCredential EMPTY = new StorageUserCredential();

    /**
     * Compares by identity, so a fresh new StorageUserCredential() is not empty here even though
     * it equals EMPTY.
     */
    public static boolean isEmpty(StorageUserCredential cred) {
        return cred == null || cred == EMPTY;
    }
}
