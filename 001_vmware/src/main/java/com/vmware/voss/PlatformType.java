/*
 * Models each supported storage platform as an enum constant whose methods convert user names and
 * user ids between this service and the platform, report the platform's optional behaviour flags
 * and say which canned ACLs it rejects. encodeUsername and decodeUsername change a name's form,
 * while toStorageUserId and fromStorageUserId add or strip platform-specific parts of the stored
 * id. Reserved anonymous and bucket-logging ids are fetched from PlatformIdManager on each call
 * rather than stored in the enum. The static helpers turn a platform string, including an
 * OSIS-prefixed qualified name, back into a constant.
 */
package com.vmware.voss;

import com.vmware.voss.config.PlatformIdManager;
import com.vmware.voss.model.CannedAcl;
import com.vmware.voss.util.Crypto;
import com.vmware.voss.util.EcsCommonUtil;
import com.vmware.voss.util.IdUtils;
import com.vmware.voss.util.PlatformIdConverter;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * Defines all platform types
 */
public enum PlatformType {
    /**
     * Cloudian stores the encoded name itself as the user id, encodes names through
     * PlatformIdConverter, rejects no canned ACL, and advertises metadata-update overwrite and
     * same-destination-bucket behaviour.
     */
    CLOUDIAN {
        @Override
        public String toStorageUserId(String encodedUsername, String storageTenantId) {
            return encodedUsername;
        }

        @Override
        public String fromStorageUserId(String storageUserId) {
            return storageUserId;
        }

        @Override
        public String encodeUsername(String username) {
            return PlatformIdConverter.INSTANCE.cloudianEncode(username);
        }

        @Override
        public String decodeUsername(String encodedUsername) {
            return PlatformIdConverter.INSTANCE.cloudianDecode(encodedUsername);
        }

        @Override
        public Set<String> getAdditionalSpecs() {
            Set<String> set = new HashSet<>();
            set.add(AdditionalSpecsConstants.OVERWRITE_BY_METADATA_UPDATE.getConstant());
            set.add(AdditionalSpecsConstants.USE_SAME_DESTINATION_BUCKET.getConstant());
            return Collections.unmodifiableSet(set);
        }

        @Override
        public boolean containsUnsupportedCannedAcl(CannedAcl acl) {
            return false;
        }
    },

    ECS {
        @Override
        public String toStorageUserId(String encodedUsername, String storageTenantId) {
            // The strategy is checked on every call, so both directions must run under the same
            // setting for ids to round-trip. Under the IAM strategy a name within
            // ECS_IAM_USERNAME_LIMIT is kept as is, and a longer one is replaced by its MD5
            // digest, which cannot be turned back into the name.
            if (EcsCommonUtil.isIamUserStrategy()) {
                if (encodedUsername.length() <= PlatformIdConverter.ECS_IAM_USERNAME_LIMIT) {
                    return  encodedUsername;
                }

                return  Crypto.md5(encodedUsername);
            }

            // Outside the IAM strategy the tenant id and the encoded name are joined by
            // IdUtils.userNameCombineByAt; the non-IAM branch of fromStorageUserId passes the
            // stored id to userNameSubByAt instead.
            return IdUtils.userNameCombineByAt(storageTenantId, encodedUsername);
        }

        @Override
        public String fromStorageUserId(String storageUserId) {
            // Under the IAM strategy the stored id comes back unchanged, so an id that was hashed
            // in toStorageUserId stays hashed.
            if (EcsCommonUtil.isIamUserStrategy()) {
                return storageUserId;
            }

            return IdUtils.userNameSubByAt(storageUserId);
        }

        @Override
        public String encodeUsername(String username) {
            return PlatformIdConverter.INSTANCE.ecsEncode(username);
        }

        @Override
        public String decodeUsername(String encodedUsername) {
            return PlatformIdConverter.INSTANCE.ecsDecode(encodedUsername);
        }

        @Override
        public Set<String> getAdditionalSpecs() {
            return Collections.emptySet();
        }

        @Override
        public boolean containsUnsupportedCannedAcl(CannedAcl acl) {
            // ECS, AMAZON and OSIS each test the ACL against their own exclusion set held on
            // CannedAcl.
            return CannedAcl.ECS_EXCLUSION_CANNED_ACLS.contains(acl);
        }
    },

    /**
     * Amazon keeps the encoded name as the user id and is the only platform here that advertises
     * tenant-bucket listing and the private-policy shortcut.
     */
    AMAZON {
        @Override
        public String toStorageUserId(String encodedUsername, String storageTenantId) {
            return encodedUsername;
        }

        @Override
        public String fromStorageUserId(String storageUserId) {
            return storageUserId;
        }

        @Override
        public String encodeUsername(String username) {
            return PlatformIdConverter.INSTANCE.amazonEncode(username);
        }

        @Override
        public String decodeUsername(String encodedUsername) {
            return PlatformIdConverter.INSTANCE.amazonDecode(encodedUsername);
        }

        @Override
        public Set<String> getAdditionalSpecs() {
            Set<String> set = new HashSet<>();
            set.add(AdditionalSpecsConstants.OVERWRITE_BY_METADATA_UPDATE.getConstant());
            set.add(AdditionalSpecsConstants.GET_TENANT_BUCKETS.getConstant());
            set.add(AdditionalSpecsConstants.SUPPORT_PRIVATE_POLICY_SHORTCUT.getConstant());
            return Collections.unmodifiableSet(set);
        }

        @Override
        public boolean containsUnsupportedCannedAcl(CannedAcl acl) {
            return CannedAcl.AMAZON_EXCLUSION_CANNED_ACLS.contains(acl);
        }
    },
    
    /**
     * OSIS passes names and ids through unchanged in all four directions and advertises no
     * optional behaviour.
     */
    OSIS {
        @Override
        public String toStorageUserId(String encodedUsername, String storageTenantId) {
            return encodedUsername;
        }

        @Override
        public String fromStorageUserId(String storageUserId) {
            return storageUserId;
        }

        @Override
        public String encodeUsername(String username) {
            return username;
        }

        @Override
        public String decodeUsername(String encodedUsername) {
            return encodedUsername;
        }

        @Override
        public Set<String> getAdditionalSpecs() {
            return Collections.emptySet();
        }

        @Override
        public boolean containsUnsupportedCannedAcl(CannedAcl acl) {
            return CannedAcl.OSIS_EXCLUSION_CANNED_ACLS.contains(acl);
        }
    };

    /**
     * String keys for optional platform behaviours; getAdditionalSpecs returns these strings, so
     * callers test membership with getConstant() rather than with the enum value.
     */
    public enum AdditionalSpecsConstants {
        USE_SAME_DESTINATION_BUCKET("use_same_destination_bucket"),
        OVERWRITE_BY_METADATA_UPDATE("overwrite_by_metadata_update"),
        GET_TENANT_BUCKETS("get_tenant_buckets"),
        SUPPORT_PRIVATE_POLICY_SHORTCUT("support_private_policy_shortcut"),
        TENANT_AS_ECS_ACL_GRANTEE("tenant_as_ecs_acl_grantee");

        private String constant;
        AdditionalSpecsConstants(String constant){
            this.constant = constant;
        }

        public String getConstant() {
            return constant;
        }
    }

    /**
     * Builds the id stored on the platform from an encoded name; only ECS reads storageTenantId,
     * and only outside its IAM strategy.
     */
    public abstract String toStorageUserId(String encodedUsername, String storageTenantId);

    public abstract String fromStorageUserId(String storageUserId);

    public abstract String encodeUsername(String username);

    public abstract String decodeUsername(String encodedUsername);

    /**
     * Every returned set is either unmodifiable or the shared empty set, so callers must copy it
     * before changing it.
     */
    public abstract Set<String> getAdditionalSpecs();

    /**
     * True when the platform cannot accept the given canned ACL; Cloudian always answers false.
     */
    public abstract boolean containsUnsupportedCannedAcl(CannedAcl acl);

    /**
     * For given PlatformType, get its Anonymous ID.
     *
     * @return anonymous id of the platform
     */
    public String getAnonymousId() {
        // Looks up the platform's id record in PlatformIdManager on each call instead of caching
        // it in the enum.
        return PlatformIdManager.getPlatformId(this).getAnonymousId();
    }
    
    public String getAnonymousName() {
        return PlatformIdManager.getPlatformId(this).getAnonymousName();
    }

    /**
     * For given PlatformType, get its Bucket Logging ID.
     *
     * @return bucketloggingId
     */
    public String getBucketLoggingId() {
        return PlatformIdManager.getPlatformId(this).getBucketLoggingId();
    }

    /**
     * tell if userId is reserved for bucket logging
     */
    public boolean isBucketLoggingUser(String userId) {
        // Compares against the configured id, so a null userId simply yields false.
        return getBucketLoggingId().equals(userId);
    }

    /**
     * tell if userId is reserved for anonymous
     */
    public boolean isAnonymousId(String userId) {
        return getAnonymousId().equals(userId);
    }

    /**
     * Get platform enum value in case, such as Cloudian, self -> CLOUDIAN
     */
    public static PlatformType getPlatform(String platform) {
        // Constants are tried in declaration order, and the OSIS prefix test runs inside the first
        // iteration, so null or any string starting with OSIS in any case returns OSIS at once.
        // Example: "ecs" misses CLOUDIAN and the prefix test, then matches ECS on the second pass;
        // "OSIS$EXT" returns OSIS; "abc" ends in IllegalArgumentException.
        for (PlatformType platformType : PlatformType.values()) {
            if (platformType.name().equalsIgnoreCase(platform)) {
                return platformType;
            }
            if(platform == null || StringUtils.startsWithIgnoreCase(platform, OSIS.name())){
                return OSIS;
            }
        }

        throw new IllegalArgumentException(String.format("There is no matching platform for the input %s", platform));
    }
    
    /**
     * Blank input gives "OSIS", while "ext" gives "OSIS$EXT", which getPlatform maps back to OSIS
     * through its prefix test.
     */
    public static String getOsisQualifiedName(String platformName) {
        if (StringUtils.isBlank(platformName)) {
            return OSIS.name();
        }
        return String.format("%s$%s", OSIS.name(), platformName.toUpperCase());
    }
}
