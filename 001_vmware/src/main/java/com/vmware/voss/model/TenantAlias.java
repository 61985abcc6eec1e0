/*
 * Maps an organization id to storage tenant data kept per platform in a map of PlatformAlias
 * entries, each holding a storage tenant id, user aliases and tags. The per-platform setters
 * create the map and the platform's entry on first use and then put the entry back, leaving other
 * platforms' entries as they were. Readers fall back to the top-level storageTenantId, or to empty
 * results, when a platform has no entry. Static helpers and UserAlias build slash-joined ids from
 * platform, org and user names.
 */
package com.vmware.voss.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.vmware.voss.config.ContextHolder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.util.Strings;
import org.springframework.util.CollectionUtils;

/**
 * NON_NULL leaves fields that are still null, such as platforms or isAssociated, out of the JSON.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@DataType(
        value = "tenant-alias",
        filterProperties = "storageTenantId"
)
public class TenantAlias {
    /**
     * getEntityAliasInfoId and UserAlias join ids with this, and rawStorageId splits on it.
     */
    public static final String SEPARATOR = "/";

    private String orgId;

    /**
     * getStorageTenantId falls back to this id when a platform has no entry, and toString prints
     * it first; the per-platform setter never writes it.
     */
    private String storageTenantId;

    /**
     * Keyed by platform name, and null until a per-platform setter runs.
     */
    private Map<String, PlatformAlias> platforms;

    private Boolean isAssociated;

    private String siteId;

    public TenantAlias() {}

    /**
     * The storageTenantId goes under the given platform, not into the top-level field. Tags are
     * set only when canonicalId or accountName is non-blank; otherwise the entry's tags stay null
     * and read back as empty.
     */
    public TenantAlias(String orgId, String storageTenantId, String canonicalId, String accountName, String platform) {
        this.orgId = orgId;
        setStorageTenantId(platform, storageTenantId);
        List<TenantAliasTag> tags = getTenantAliasTags(canonicalId, accountName);
        if (!CollectionUtils.isEmpty(tags)) {
            setTags(tags, platform);
        }
    }

    /**
     * Puts the canonical id tag first, then the account name tag, and skips blank values. When
     * both are blank it returns an immutable empty list.
     */
    private List<TenantAliasTag> getTenantAliasTags(String canonicalId, String accountName) {
        if (StringUtils.isBlank(canonicalId) && StringUtils.isBlank(accountName)) {
            return Collections.emptyList();
        }

        List<TenantAliasTag> tags = new ArrayList<>();
        if (StringUtils.isNotBlank(canonicalId)) {
            tags.add(new TenantAliasTag(TenantAliasTag.Type.CANONICAL_ID, canonicalId));
        }

        if (StringUtils.isNotBlank(accountName)) {
            tags.add(new TenantAliasTag(TenantAliasTag.Type.ACCOUNT_NAME, accountName));
        }
        return tags;
    }

    /**
     * Example: platform "p" and orgId "o" give "p/o"; a null orgId is joined as the text "null".
     */
    public String getEntityAliasInfoId(String platform) {
        return String.join(SEPARATOR, platform, orgId);
    }

    public String getOrgId() {
        return orgId;
    }

    public void setOrgId(String orgId) {
        this.orgId = orgId;
    }

    /**
     * For a platform that has an entry, it returns the entry's id even when that id is null; the
     * top-level field is used only when there is no map or no key.
     */
    public String getStorageTenantId(String platform) {
        if (platforms != null && platforms.containsKey(platform)) {
            return platforms.get(platform).getStorageTenantId();
        } else {
            return storageTenantId;
        }
    }

    @Deprecated
    public void setStorageTenantId(String storageTenantId) {
        this.storageTenantId = storageTenantId;
    }

    public void setStorageTenantId(String platform, String storageTenantId) {
        if (platforms == null) {
            platforms = new HashMap<>();
        }
        // getOrDefault followed by put updates an existing entry in place, keeping its users and
        // tags, and also adds a new entry.
        PlatformAlias platformAlias = platforms.getOrDefault(platform, new PlatformAlias());
        platformAlias.setStorageTenantId(storageTenantId);
        platforms.put(platform, platformAlias);
    }

    /**
     * When platforms is null, the empty map returned here is not stored, so anything put into it
     * is lost; use the setters.
     */
    public Map<String, PlatformAlias> getPlatforms() {
        if (platforms == null) {
            return new HashMap<>();
        }
        return platforms;
    }

    @Deprecated
    public void setPlatforms(Map<String, PlatformAlias> map) {
        this.platforms = map;
    }

    /**
     * For a known platform, a missing users list is created and stored, so the returned list is
     * live and additions to it persist. For an unknown platform, the returned list is detached.
     */
    public List<UserAlias> getUsersAliases(String platform) {
        if (platforms != null && platforms.containsKey(platform)) {
            PlatformAlias platformAlias = platforms.get(platform);
            if (platformAlias.getUsers() == null) {
                platformAlias.setUsers(new ArrayList<>());
            }
            return platformAlias.getUsers();
        } else {
            return new ArrayList<>();
        }
    }

    public void setUsersAliases(String platform, List<UserAlias> users) {
        if (platforms == null) {
            platforms = new HashMap<>();
        }
        PlatformAlias platformAlias = platforms.getOrDefault(platform, new PlatformAlias());
        platformAlias.setUsers(users);
        platforms.put(platform, platformAlias);
    }

    /**
     * Keeps the text after the last separator, so "a/b/c" gives "c". With no separator,
     * lastIndexOf returns -1 and the whole string comes back; aliasId must not be null.
     */
    public static String rawStorageId(String aliasId) {
        // The aliasId is not literally the qualified storage id. This method help
        // extracts the qualified storage Id out and feed it back to the caller.
        int index = aliasId.lastIndexOf(SEPARATOR);
        return aliasId.substring(index + 1);
    }

    public Boolean getAssociated() {
        return isAssociated;
    }

    public void setAssociated(Boolean associated) {
        isAssociated = associated;
    }

    /**
     * Returns empty when there is no map or no entry for platformType; PlatformAlias.getTags also
     * turns null tags into an empty list.
     */
    public List<TenantAliasTag> getTags(String platformType) {
        if (CollectionUtils.isEmpty(getPlatforms()) || !platforms.containsKey(platformType)) {
            return Collections.emptyList();
        }

        return platforms.get(platformType).getTags();
    }

    public void setTags(List<TenantAliasTag> tags, String platformType) {
        // getPlatforms() is empty both for a null map and for an empty one; in either case a new
        // map replaces the field before use.
        if (CollectionUtils.isEmpty(getPlatforms())) {
            platforms = new HashMap<>();
        }
        PlatformAlias platformAlias = platforms.getOrDefault(platformType, new PlatformAlias());
        platformAlias.setTags(tags);
        platforms.put(platformType, platformAlias);
    }


    public String getSiteId() {
        return this.siteId;
    }

    /**
     * Returns this so the call can be chained after construction.
     */
    public TenantAlias withSiteId(String siteId) {
        this.siteId = siteId;
        return this;
    }

    @Override
    public String toString() {
        // Prints the top-level id when it is non-blank. Otherwise it prints "orgId (default)" when
        // there are no platforms, or else each platform's id and user pairs in HashMap order.
        // Example: orgId "o" with no ids and no platforms gives "o -> o (default)".
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(orgId).append(" -> ");
        if (Strings.isNotBlank(storageTenantId)) {
            stringBuilder.append(storageTenantId);
        } else if (platforms == null || platforms.isEmpty()) {
            stringBuilder.append(orgId).append(" (default)");
        } else {
            platforms.forEach((platform, platformAlias) -> {
                stringBuilder.append(platform).append(":").append(platformAlias.storageTenantId).append("  ");
                if (platformAlias.getUsers() != null && !platformAlias.getUsers().isEmpty()) {
                    stringBuilder.append("Users: ");
                    platformAlias.getUsers().forEach(user ->
                            stringBuilder.append(user.username).append(" -> ").append(user.storageUserId).append(" "));
                }
            });
        }
        return stringBuilder.toString();
    }

    public static class UserAlias {
        private String username;
        private String storageUserId;

        public String getEntityAliasInfoId(String platform, String orgId) {
            // The username is converted through the platform type held by ContextHolder before
            // joining, so the result depends on the current context.
            String vcdUsername = ContextHolder.getPlatformType().fromStorageUserId(username);
            return String.join(SEPARATOR, platform, orgId, vcdUsername);
        }

        /**
         * Example: tenant "t" and storage user "u" give "t/u".
         */
        public String getEntityAliasInfoAlias(String storageTenantId) {
            return String.join(SEPARATOR, storageTenantId, storageUserId);
        }

        public String getUsername() {
            return username;
        }

        public void setUsername(String username) {
            this.username = username;
        }

        public String getStorageUserId() {
            return storageUserId;
        }

        public void setStorageUserId(String storageUserId) {
            this.storageUserId = storageUserId;
        }
    }

    /**
     * Per-platform slot in TenantAlias.platforms, created lazily by the TenantAlias setters.
     */
    public static class PlatformAlias {
        private String storageTenantId;
        private List<UserAlias> users;
        private List<TenantAliasTag> tags;

        public String getStorageTenantId() {
            return storageTenantId;
        }

        public void setStorageTenantId(String storageTenantId) {
            this.storageTenantId = storageTenantId;
        }

        public List<UserAlias> getUsers() {
            return users;
        }

        public void setUsers(List<UserAlias> users) {
            this.users = users;
        }

        /**
         * Null tags read back as an immutable empty list, so callers must set a new list rather
         * than add to the one returned.
         */
        public List<TenantAliasTag> getTags() {
            if (tags == null) {
                return Collections.emptyList();
            }
            return tags;
        }

        public void setTags(List<TenantAliasTag> tags) {
            this.tags = tags;
        }
    }
}
