/*
 * Models a tenant as a mutable bean that Jackson serializes, leaving out null fields. The
 * "enabled" flag is written as "active", and the active-regions set is never written. The static
 * factories build VCD-sourced, enabled tenants through the private constructor, and the with*
 * methods change this instance and return it so calls can be chained. getActiveRegions has side
 * effects: it keeps the current region in the set or takes it out, depending on the enabled flag.
 * Two enums parse or list the tenant source, purge state and delete request, and Platform is a
 * small fluent holder.
 */
package com.vmware.voss.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

@DataType(value = "tenant", filterProperties = {"name", "enabled", "id"},
          sortableProperties = {"name", "usedBytes", "objectCount", "bucketCount", "modifier",
                                "lastModifiedDate"})
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Tenant {

  // Shared instance made by the private constructor, so every field keeps its default: id, name
  // and source are null, and enabled is false.
  public static final Tenant EMPTY = new Tenant();
  private String id;
  private String name;
  // Boxed but starts as false, so it is null only if set that way.
  private Boolean solutionOrg = false;
  private TenantSetting tenantSetting;
  private String siteId;
  private String regionSiteId;
  private TenantSource source;
  private String fullName;
  private Map<String, TenantPlatformInfo> platforms;
  private Platform platform;
  // The three counters are primitive longs, while their getters and setters use Long. An unset
  // counter therefore reads as 0, never null.
  private long usedBytes;
  private long objectCount;
  private long bucketCount;
  private Date lastModifiedDate;
  private String modifier;
  // Serialized under the name "active" instead of "enabled".
  @JsonProperty("active")
  private boolean enabled;
  private PurgeState purgeState;
  private DeleteRequest deleteRequest;
  private String errorMessage;
  private String region;
  private boolean storagePolicyLocked = false;
  private String storagePolicy;
  // Marked @JsonIgnore, so this set never appears in the JSON. It changes only through
  // getActiveRegions and withActiveRegions.
  @JsonIgnore
  private Set<String> activeRegions = new HashSet<>();
  private String associatedOrgId;
  private boolean autoOnboardForbidden;
  private AutoOnboardConfig autoOnboardConfig;

  // Unlike the public constructor, this one leaves enabled false and source null.
  private Tenant() {
  }

  // Every factory sets the source to VCD and enabled to true. They differ only in how many of id,
  // name and siteId they fill in.
  public static Tenant fromId(String id) {
    Tenant tenant = new Tenant();
    tenant.setSource(TenantSource.VCD);
    tenant.setId(id);
    tenant.setEnabled(true);
    return tenant;
  }

  public static Tenant fromIdAndName(String id, String name) {
    Tenant tenant = new Tenant();
    tenant.setSource(TenantSource.VCD);
    tenant.setId(id);
    tenant.setName(name);
    tenant.setEnabled(true);
    return tenant;
  }

  public static Tenant fromIdAndNameAndSiteId(String id, String name, String siteId) {
    Tenant tenant = new Tenant();
    tenant.setSource(TenantSource.VCD);
    tenant.setId(id);
    tenant.setName(name);
    tenant.setEnabled(true);
    tenant.setSiteId(siteId);
    return tenant;
  }

  // Sets enabled to true. All other fields keep their defaults, such as a null name and zero
  // counters.
  public Tenant(String id, TenantSource source) {
    this.id = id;
    this.source = source;
    this.enabled = true;
  }

  public void setId(String id) {
    this.id = id;
  }

  public String getId() {
    return id;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public Boolean getSolutionOrg() {
    return solutionOrg;
  }

  public void setSolutionOrg(Boolean solutionOrg) {
    this.solutionOrg = solutionOrg;
  }

  public TenantSetting getTenantSetting() {
    return tenantSetting;
  }

  public void setTenantSetting(TenantSetting tenantSetting) {
    this.tenantSetting = tenantSetting;
  }

  public TenantSource getSource() {
    return source;
  }

  public void setSource(TenantSource source) {
    this.source = source;
  }

  public String getSiteId() {
    return siteId;
  }

  public void setSiteId(String siteId) {
    this.siteId = siteId;
  }

  // Changes this instance and returns it, so calls can be chained. No copy is made.
  public Tenant withSiteId(String siteId) {
    this.siteId = siteId;
    return this;
  }

  public String getRegionSiteId() {
    return regionSiteId;
  }

  public Tenant withRegionSiteId(String regionSiteId) {
    this.regionSiteId = regionSiteId;
    return this;
  }

  public String getFullName() {
    return fullName;
  }

  public void setFullName(String fullName) {
    this.fullName = fullName;
  }

  public Date getLastModifiedDate() {
    return lastModifiedDate;
  }

  public void setLastModifiedDate(Date lastModifiedDate) {
    this.lastModifiedDate = lastModifiedDate;
  }

  public boolean isEnabled() {
    return enabled;
  }

  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }

  public Tenant withEnabled(boolean enabled) {
    this.enabled = enabled;
    return this;
  }

  public PurgeState getPurgeState() {
    return purgeState;
  }

  public void setPurgeState(PurgeState purgeState) {
    this.purgeState = purgeState;
  }

  public DeleteRequest getDeleteRequest() {
    return deleteRequest;
  }

  public void setDeleteRequest(DeleteRequest deleteRequest) {
    this.deleteRequest = deleteRequest;
  }

  public String getErrorMessage() {
    return errorMessage;
  }

  public void setErrorMessage(String errorMessage) {
    this.errorMessage = errorMessage;
  }

  public Long getUsedBytes() {
    return usedBytes;
  }

  // Passing null throws NullPointerException, because the value is unboxed into a primitive long.
  // The same holds for setObjectCount and setBucketCount.
  public void setUsedBytes(Long usedBytes) {
    this.usedBytes = usedBytes;
  }

  public Long getObjectCount() {
    return objectCount;
  }

  public void setObjectCount(Long objectCount) {
    this.objectCount = objectCount;
  }

  public Long getBucketCount() {
    return bucketCount;
  }

  public void setBucketCount(Long bucketCount) {
    this.bucketCount = bucketCount;
  }

  public String getModifier() {
    return modifier;
  }

  public void setModifier(String modifier) {
    this.modifier = modifier;
  }

  public Platform getPlatform() {
    return platform;
  }

  public Tenant withPlatform(Platform platform) {
    this.platform = platform;
    return this;
  }

  public Map<String, TenantPlatformInfo> getPlatforms() {
    return platforms;
  }

  public void setPlatforms(Map<String, TenantPlatformInfo> platforms) {
    this.platforms = platforms;
  }

  public String getRegion() {
    return region;
  }

  public void setRegion(String region) {
    this.region = region;
  }

  // Changes the set on every call. It creates the set if it is null, then adds the current region
  // when the tenant is enabled and removes it when not. For example, with region "r1" and an empty
  // set, enabled gives {"r1"}, and a later call after disabling gives {}. A null region is added
  // as a null entry. The live set is returned, so changes made by the caller reach this tenant.
  public Set<String> getActiveRegions() {
    if (activeRegions == null) {
      activeRegions = new HashSet<>();
    }
    if (isEnabled()) {
      activeRegions.add(region);
    } else {
      activeRegions.remove(region);
    }
    return activeRegions;
  }

  // Stores the given set itself, so later calls to getActiveRegions add to or remove from the
  // caller's set.
  public Tenant withActiveRegions(Set<String> activeRegions) {
    this.activeRegions = activeRegions;
    return this;
  }

  public String getAssociatedOrgId() {
    return associatedOrgId;
  }

  public Tenant withAssociatedOrgId(String associatedOrgId) {
    this.associatedOrgId = associatedOrgId;
    return this;
  }

  public boolean isAutoOnboardForbidden() {
    return autoOnboardForbidden;
  }

  public void setAutoOnboardForbidden(boolean autoOnboardForbidden) {
    this.autoOnboardForbidden = autoOnboardForbidden;
  }

  public AutoOnboardConfig getAutoOnboardConfig() {
    return autoOnboardConfig;
  }

  public void setAutoOnboardConfig(AutoOnboardConfig autoOnboardConfig) {
    this.autoOnboardConfig = autoOnboardConfig;
  }

  @Override
  public String toString() {
    // Reads activeRegions directly rather than through getActiveRegions, so printing does not
    // change the set.
    return "Tenant{" +
        "id='" + id + '\'' +
        ", name='" + name + '\'' +
        ", siteId='" + siteId + '\'' +
        ", usedBytes=" + usedBytes +
        ", objectCount=" + objectCount +
        ", bucketCount=" + bucketCount +
        ", enabled=" + enabled +
        ", errorMessage='" + errorMessage + '\'' +
        ", region='" + region + '\'' +
        ", storagePolicy='" + storagePolicy + '\'' +
        ", activeRegions=" + activeRegions +
        ", storagePolicyLocked=" + storagePolicyLocked +
        '}';
  }

  public boolean isStoragePolicyLocked() {
    return storagePolicyLocked;
  }

  public void setStoragePolicyLocked(boolean storagePolicyLocked) {
    this.storagePolicyLocked = storagePolicyLocked;
  }

  public String getStoragePolicy() {
    return storagePolicy;
  }

  public void setStoragePolicy(String storagePolicy) {
    this.storagePolicy = storagePolicy;
  }

  public enum TenantSource {
    VCD("vcd"),
    VCENTER("vcenter"),
    UNKNOWN("unknown");
    private String name;

    TenantSource(String name) {
      this.name = name;
    }

    public String getName() {
      return name;
    }

    /**
     * Matches the external name ignoring case and falls back to UNKNOWN when nothing matches. For
     * example, "VCenter" gives VCENTER, while null or "other" gives UNKNOWN.
     */
    public static TenantSource fromName(String name) {
      return Arrays.stream(TenantSource.values())
          .filter(s -> s.getName().equalsIgnoreCase(name))
          .findFirst()
          .orElse(UNKNOWN);
    }
  }

  public enum PurgeState {NONE, REQUESTED, ONGOING, FINISHED}

  public enum DeleteRequest {NONE, SOFT, HARD}

  // Fluent holder: each with* method sets one field and returns the same Platform instance.
  public static class Platform {
    String name;
    String logUri;

    public String getName() {
      return name;
    }

    public Platform withName(String name) {
      this.name = name;
      return this;
    }

    public String getLogUri() {
      return logUri;
    }

    public Platform withLogUri(String logUri) {
      this.logUri = logUri;
      return this;
    }
  }

}
