/*
 * Represents an authenticated user of the service as a Spring Security User, adding a display
 * name, role, tenant, session, storage mapping, regions and access lists. Instances come from the
 * constructors or the fromName and fromTenantAndName factories. They are then filled through
 * setters and through fluent with* methods that change this same object and return it for
 * chaining. Permissions and accessible buckets are plain string lists that WildcardHelper may mark
 * as a wildcard, which grants everything. getAuthContext caches a context built from the session
 * and tenant fields, so those fields must be set before its first call. The Jackson annotations
 * keep credentials, session data and inherited Spring fields out of JSON, and omit null fields.
 */
package com.vmware.voss.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.voss.constant.BuiltInRole;
import com.vmware.voss.util.WildcardHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.userdetails.User;

/**
 * Declares which properties can be filtered (name and fullName, with == and != only) and sorted
 * (name only), and hides the inherited User properties and the session token from JSON.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@DataType(value = "user",
        filterProperties = {"name", "fullName"},
        includeOperators = {"name:==", "name:!=", "fullName:==", "fullName:!="},
        sortableProperties = {"name"})
@JsonIgnoreProperties({"username", "password", "sessionToken", "authorities", "enabled", "accountNonExpired", "accountNonLocked", "credentialsNonExpired"})
public class TenantUser extends User {

    // Separate from Spring's username, although the three-argument constructor sets both to the
    // same value.
    private String name;
    private String id;
    private String fullName;
    private Role role;
    private List<BuiltInRole.SubordinateRole> subordinateRoles;
    @JsonIgnore
    private String rawRole;
    // Boxed so it can stay null and be left out of JSON; isActive reads null as false.
    private Boolean active;
    private Tenant tenant;
    private String currentRegion;
    private Site site;
    @JsonIgnore
    private String sessionToken;
    @JsonIgnore
    private String sessionId;
    private CommonUsage usage;
    // Seeded only by the three-argument constructor; it stays null after the no-argument
    // constructor until setUserCapabilities is called.
    private Map<UserCapability, Boolean> userCapabilities;
    @JsonIgnore
    private IdentitySource sourceType;
    // Read only through hasPermission, where a wildcard list grants every permission.
    @JsonIgnore
    private List<String> permissions;
    // A wildcard list means every bucket, and getAccessibleBuckets reports that case as an empty
    // list.
    @JsonIgnore
    private List<String> accessibleBuckets;
    // Cached by getAuthContext once first built.
    @JsonIgnore
    private AuthContext authContext;
    /*
    The tenant Id to scope operations to.
     */
    @JsonIgnore
    private String tenantContext;

    /*
    Paired access/secret key credentials of the user
     */
    @JsonIgnore
    private String pairedAccessKey;
    @JsonIgnore
    private String pairedSecretKey;

    private String storageTenantId;

    private String storageUserId;

    // When true, getAuthContext rebuilds the cached context on every call after the first.
    private boolean isRemote = false;

    // false when this user has no mapped user on storage
    private boolean existedOnStorage = true;

    private List<String> policyArns;

    private String storageCanonicalId;

    @JsonIgnore
    private List<AssociatedOrg> associatedOrgs;

    @JsonProperty("sourceTenant")
    // Controlled local tenant, usually user's home tenant
    private String localTenantId;

    @JsonIgnore
    // Controlled local tenant user id backing the visible user
    private String localUserId;

    @JsonIgnore
    // Controlled local tenant username backing the visible user
    private String localUsername;

    /*
    The list of active regions.
    This field has an empty list as default.
     */
    private List<RegionActivation> activeRegions = new ArrayList<>();

    /**
     * Number of S3 users mapped to current TenantUser.
     */
    private int mappedS3UserCount;

    // A no-argument constructor lets Jackson create instances; it passes a placeholder username
    // because Spring's User constructor rejects a null or empty one. name, userCapabilities and
    // tenant stay null here.
    public TenantUser() {
        super("dummy username", "", Collections.emptyList());
    }

    // Copies the username into name and seeds the capability map, so factory-built users always
    // have both.
    public TenantUser(String username, String password, Collection<? extends GrantedAuthority> authorities) {
        super(username, password, authorities);

        setName(username);
        setCapabilities();
    }

    // Each constant carries an authority-style string with the ROLE_ prefix, returned by getName.
    public enum Role {
        PROVIDER_ADMIN("ROLE_PROVIDER_ADMIN"),
        TENANT_ADMIN("ROLE_TENANT_ADMIN"),
        TENANT_USER("ROLE_TENANT_USER"),
        ANONYMOUS("ROLE_ANONYMOUS"),
        UNDETERMINED_USER("ROLE_UNDETERMINED_USER");

        private String name;

        Role(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    public enum UserCapability {
        BROWSE_VAPP,
        CAPTURE_VAPP,
        RESTORE_VAPP,
        CREATE_CATALOG
    }

    // Replaces any existing map with three entries, all false. BROWSE_VAPP is not put, so
    // get(BROWSE_VAPP) returns null rather than false. EnumMap iterates keys in declaration order.
    private void setCapabilities() {
        userCapabilities = new EnumMap<>(UserCapability.class);
        userCapabilities.put(UserCapability.CAPTURE_VAPP, false);
        userCapabilities.put(UserCapability.RESTORE_VAPP, false);
        userCapabilities.put(UserCapability.CREATE_CATALOG, false);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    // A user whose active flag was never set counts as inactive.
    public boolean isActive() {
        return active != null ? active.booleanValue() : false;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public Role getRole() {
        return role;
    }

    public void setRole(Role role) {
        this.role = role;
    }

    public CommonUsage getUsage() {
        return usage;
    }

    public void setUsage(CommonUsage usage) {
        this.usage = usage;
    }

    public Tenant getTenant() {
        return tenant;
    }

    public void setTenant(Tenant tenant) {
        this.tenant = tenant;
    }

    public String getSessionToken() {
        return sessionToken;
    }

    public void setSessionToken(String sessionToken) {
        this.sessionToken = sessionToken;
    }

    public Map<UserCapability, Boolean> getUserCapabilities() {
        return userCapabilities;
    }

    public void setUserCapabilities(Map<UserCapability, Boolean> userCapabilities) {
        this.userCapabilities = userCapabilities;
    }

    // A wildcard list grants any permission; otherwise the string must equal a listed entry
    // exactly, so "bucket:read" does not match "Bucket:Read".
    public boolean hasPermission(String permission) {
        return WildcardHelper.isWildcard(permissions) || permissions.contains(permission);
    }

    public void setPermissions(List<String> permissions) {
        this.permissions = permissions;
    }

    // A wildcard list comes back as an empty list, so an empty result can mean all buckets as well
    // as none; use hasBucketAccess to tell them apart.
    public List<String> getAccessibleBuckets() {
        if (WildcardHelper.isWildcard(accessibleBuckets)) {
            return Collections.emptyList();
        }
        return accessibleBuckets;
    }

    // Same rule as hasPermission: wildcard grants any bucket, otherwise an exact name match is
    // needed.
    public boolean hasBucketAccess(String bucket) {
        return WildcardHelper.isWildcard(accessibleBuckets) || accessibleBuckets.contains(bucket);
    }

    public void setAccessibleBuckets(List<String> accessibleBuckets) {
        this.accessibleBuckets = accessibleBuckets;
    }

    public IdentitySource getSourceType() {
        return sourceType;
    }

    public void setSourceType(IdentitySource sourceType) {
        this.sourceType = sourceType;
    }

    // Synchronized so concurrent first calls build a single context. The first call needs a
    // non-null tenant, because it reads the tenant's name and id alongside the session id and
    // token. Later calls return the cached context. The exception is a remote user, whose context
    // is replaced on every later call with one built from this whole user. A remote user's first
    // call still uses the session-based form.
    public synchronized AuthContext getAuthContext() {
        if (authContext == null) {
            authContext = new AuthContext(getSessionId(),
                    getSessionToken(), getTenant().getName(), getTenant().getId());
        } else if (isRemote()) {
            authContext = new AuthContext(this);
        }
        return authContext;
    }

    public String getTenantContext() {
        return tenantContext;
    }

    // Mutates and returns this instance rather than a copy.
    public TenantUser withTenantContext(String tenantContext) {
        this.tenantContext = tenantContext;
        return this;
    }

    public String getPairedAccessKey() {
        return pairedAccessKey;
    }

    public void setPairedAccessKey(String pairedAccessKey) {
        this.pairedAccessKey = pairedAccessKey;
    }

    public String getPairedSecretKey() {
        return pairedSecretKey;
    }

    public void setPairedSecretKey(String pairedSecretKey) {
        this.pairedSecretKey = pairedSecretKey;
    }

    // Creates and stores the list on first access, so it is never null here and additions to the
    // returned list are kept.
    public List<AssociatedOrg> getAssociatedOrgs() {
        if (associatedOrgs == null) {
            associatedOrgs = new ArrayList<>();
        }
        return associatedOrgs;
    }

    public void setAssociatedOrgs(List<AssociatedOrg> associatedOrgs) {
        this.associatedOrgs = associatedOrgs;
    }

    // Compares each org's id to orgId with equals. An empty list gives false.
    public boolean isAssociatedWith(String orgId) {
        return getAssociatedOrgs().stream()
                .anyMatch(org -> org.getOrgId().equals(orgId));
    }

    // Returns the name of the first org whose id matches, or null when none matches; a matching
    // org with a null name also yields null.
    public String getAssociatedOrgName(String orgId) {
        return getAssociatedOrgs().stream()
                .filter(org -> org.getOrgId().equals(orgId))
                .findFirst()
                .map(AssociatedOrg::getName)
                .orElse(null);
    }

    // Same lookup as getAssociatedOrgName, returning the first match's site API URL or null.
    public String getAssociatedSiteEndpoint(String orgId) {
        return getAssociatedOrgs().stream()
                .filter(org -> org.getOrgId().equals(orgId))
                .findFirst()
                .map(AssociatedOrg::getSiteApiUrl)
                .orElse(null);
    }

    public String getStorageTenantId() {
        return storageTenantId;
    }

    public void setStorageTenantId(String storageTenantId) {
        this.storageTenantId = storageTenantId;
    }

    public String getStorageUserId() {
        return storageUserId;
    }

    public void setStorageUserId(String storageUserId) {
        this.storageUserId = storageUserId;
    }

    // Fluent form of setStorageUserId, returning this same object.
    public TenantUser withStorageUserId(String storageUserId) {
        this.storageUserId = storageUserId;
        return this;
    }

    public String getLocalTenantId() {
        return localTenantId;
    }

    public void setLocalTenantId(String localTenantId) {
        this.localTenantId = localTenantId;
    }

    public String getLocalUserId() {
        return localUserId;
    }

    public TenantUser withLocalUserId(String localUserId) {
        this.localUserId = localUserId;
        return this;
    }

    public String getLocalUsername() {
        return localUsername;
    }

    public TenantUser withLocalUsername(String localUsername) {
        this.localUsername = localUsername;
        return this;
    }

    public boolean isRemote() {
        return isRemote;
    }

    public void setRemote(boolean remote) {
        isRemote = remote;
    }

    public boolean isExistedOnStorage() {
        return existedOnStorage;
    }

    public void setExistedOnStorage(boolean existedOnStorage) {
        this.existedOnStorage = existedOnStorage;
    }

    // Goes through the three-argument constructor, so name and capabilities are set; the user has
    // no authorities.
    public static TenantUser fromName(String name) {
        return new TenantUser(name, "", Collections.emptyList());
    }

    // Same as fromName, plus the tenant that getAuthContext needs on its first call.
    public static TenantUser fromTenantAndName(Tenant tenant, String name) {
        TenantUser tenantUser = new TenantUser(name, "", Collections.emptyList());
        tenantUser.setTenant(tenant);
        return tenantUser;
    }

    public TenantUser withTenant(Tenant tenant) {
        setTenant(tenant);
        return this;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    // Lazily creates and stores an empty list, so callers always get a list they can add to.
    public List<String> getPolicyArns() {
        if (policyArns == null) {
            policyArns = new ArrayList<>();
        }
        return policyArns;
    }

    public void setPolicyArns(List<String> policyArns) {
        this.policyArns = policyArns;
    }

    public Site getSite() {
        return site;
    }

    public void setSite(Site site) {
        this.site = site;
    }

    public String getRawRole() {
        return rawRole;
    }

    public void setRawRole(String rawRole) {
        this.rawRole = rawRole;
    }

    public List<BuiltInRole.SubordinateRole> getSubordinateRoles() {
        return subordinateRoles;
    }

    public void setSubordinateRoles(List<BuiltInRole.SubordinateRole> subordinateRoles) {
        this.subordinateRoles = subordinateRoles;
    }

    public String getStorageCanonicalId() {
        return storageCanonicalId;
    }

    public void setStorageCanonicalId(String storageCanonicalId) {
        this.storageCanonicalId = storageCanonicalId;
    }

    public String getCurrentRegion() {
        return currentRegion;
    }

    public TenantUser withCurrentRegion(String currentRegion) {
        this.currentRegion = currentRegion;
        return this;
    }

    // Starts as an empty list, but withActiveRegions can replace it with null.
    public List<RegionActivation> getActiveRegions() {
        return activeRegions;
    }

    public TenantUser withActiveRegions(List<RegionActivation> activeRegions) {
        this.activeRegions = activeRegions;
        return this;
    }

    public int getMappedS3UserCount() {
        return mappedS3UserCount;
    }

    public void setMappedS3UserCount(int mappedS3UserCount) {
        this.mappedS3UserCount = mappedS3UserCount;
    }

    // Requires name to be set: after the no-argument constructor name is null until setName, and
    // this call would throw NullPointerException.
    public boolean isPoseAsUser() {
        return name.startsWith("vcd..system_");
    }
}
