/*
 * Spring service, active only on Amazon, that resolves identifiers between vCD tenants and users
 * on one side and Amazon accounts and IAM users on the other. It queries three repositories:
 * entity aliases, onboarding timelines and platform user mappings. For account lookups the entity
 * alias is tried first, and the active onboarding timeline is the fallback for accounts not yet
 * linked by alias. Every public lookup is cached per argument with sync enabled, so concurrent
 * misses on the same key run the query once, and a thrown exception leaves nothing cached.
 */
package com.vmware.voss.util;

import com.vmware.voss.PlatformType;
import com.vmware.voss.annotation.ConditionalOnPlatform;
import com.vmware.voss.config.ContextHolder;
import com.vmware.voss.data.model.EntityAliasInfo;
import com.vmware.voss.data.model.OnboardTimeline;
import com.vmware.voss.data.model.PlatformUserMapping;
import com.vmware.voss.data.repository.EntityAliasRepository;
import com.vmware.voss.data.repository.OnboardTimelineRepository;
import com.vmware.voss.data.repository.PlatformUserMappingRepository;
import com.vmware.voss.i18n.MessageBundle;
import com.vmware.voss.model.AliasType;
import com.vmware.voss.model.internal.UserMapping;

import java.util.List;
import java.util.Optional;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.stereotype.Service;

@Service
@ConditionalOnPlatform(type = AmazonPlatformIdentifierHelper.class, platforms = PlatformType.AMAZON)
public class AmazonPlatformIdentifierHelper {

    private static final Logger logger = LoggerFactory.getLogger(AmazonPlatformIdentifierHelper.class);

    @Autowired
    EntityAliasRepository aliasRepository;

    @Autowired
    OnboardTimelineRepository timelineRepository;

    @Autowired
    PlatformUserMappingRepository userMappingRepository;

    /**
     * The tenant id comes from the first alias record whose alias is the account id, with type
     * TENANT and an id containing AMAZON. Failing that, it comes from the first active Amazon
     * onboarding timeline for the account. AmazonUtil combines that tenant id with the account id
     * to form the name, and an IllegalArgumentException is thrown when neither source gives a
     * non-blank result.
     */
    @Cacheable(cacheNames = "amzAdminUsernameCache", key = "#accountId", sync = true)
    public String getAdminUserName(String accountId) {
        logger.debug("Query for vCD tenant id to form admin IAM user name by account id {} on platform Amazon.",
                accountId);
        String username = null;
        // Lookup by tenant entity alias.
        List<EntityAliasInfo> rets = aliasRepository.findByAliasAndTypeAndIdContaining(accountId, AliasType.TENANT,
                PlatformType.AMAZON.name());
        if (CollectionUtils.isNotEmpty(rets)) {
            username = AmazonUtil.getAdminUserName(accountId, rets.get(0).getOrgId());
        } else {
            // In case of account ID not associated by entity alias yet, lookup
            // by on-boarding timeline
            List<OnboardTimeline> timelines = timelineRepository.findByAccountIdAndPlatformAndActiveTrue(accountId,
                    PlatformType.AMAZON);
            if (CollectionUtils.isNotEmpty(timelines)) {
                username = AmazonUtil.getAdminUserName(accountId, timelines.get(0).getTenantId());
            }
        }
        if (StringUtils.isBlank(username)) {
            throw new IllegalArgumentException(
                    MessageBundle.INSTANCE.get("ERROR_NO_TENANT_MAPPING_FOR_ACCOUNT", accountId));
        }
        logger.debug("Found admin IAM user name {} for account id {} on platform Amazon.", username, accountId);
        return username;
    }

    /**
     * The cache key joins tenant id and user name with a slash, for example t1/alice. Admin names
     * and UUID-shaped names are returned unchanged without any lookup. Otherwise the first mapping
     * record for that tenant and name supplies the IAM user id, and a missing record is logged and
     * returns null.
     */
    @Cacheable(cacheNames = "amzIamUsernameCache", key = "#vcdTenantId + '/' + #vcdUsername", sync = true)
    public String getTenantUserIAMName(String vcdTenantId, String vcdUsername) {
        // Tenant admin or UUID type of user name: no user mapping lookup, return it as it is.
        if (AmazonUtil.isTenantAdmin(vcdUsername) || StringHelper.isUUID(vcdUsername)) {
            return vcdUsername;
        }
        logger.debug("Query for storage user id by tenant id {} and username {} on platform Amazon.", vcdTenantId, vcdUsername);
        PlatformUserMapping record = userMappingRepository.findFirstByTenantIdAndUserName(vcdTenantId, vcdUsername);
        if (record == null) {
            logger.error(MessageBundle.INSTANCE.get("ERROR_NO_USER_MAPPING_FOUND", vcdUsername, vcdTenantId));
            return null;
        }
        String ret = record.getUserId();
        logger.debug("Found IAM user {} by tenant id {} and username {} on platform Amazon.", ret, vcdTenantId, vcdUsername);
        return ret;
    }

    /**
     * Searches TENANT aliases whose id contains AMAZON, a slash and the tenant id (for example
     * AMAZON/t1) and returns the first one's alias, which is the account id. Failing that, it
     * returns the active onboarding timeline's account id, or null when neither exists.
     */
    @Cacheable(cacheNames = "amzAccountIdCache", key = "#tenantId", sync = true)
    public String getAccountId(String tenantId) {
        logger.debug("Query for account id for tenant id {} on platform Amazon.", tenantId);
        // Lookup by tenant entity
        List<EntityAliasInfo> tenantInfoList = aliasRepository
                .findByIdContainingAndType(String.join("/", PlatformType.AMAZON.name(), tenantId), AliasType.TENANT);
        if (CollectionUtils.isNotEmpty(tenantInfoList)) {
            return tenantInfoList.get(0).getAlias();
        }
        // In case of account ID not associated by entity alias yet, lookup
        // onboard timeline collection
        Optional<OnboardTimeline> op = timelineRepository.findOneByTenantIdAndPlatformAndActiveTrue(tenantId,
                PlatformType.AMAZON);
        return op.map(OnboardTimeline::getAccountId).orElse(null);
    }

    /**
     * Keyed by the first argument. Finds mappings on the current context platform whose user name
     * contains the admin-name prefix that AmazonUtil derives from the account id. No match returns
     * null.
     */
    @Cacheable(cacheNames = "userIdMappingCache", key = "#p0", sync = true)
    public UserMapping getMappingByAccountId(String accountId) {
        List<PlatformUserMapping> mappings = userMappingRepository.findAllByPlatformAndUserNameContaining(
            ContextHolder.getPlatformName(),
            AmazonUtil.getAdminUserNamePrefixByAccountId(accountId));
        if (CollectionUtils.isEmpty(mappings)) {
            return null;
        }
        // When several mappings match, only the first returned is used. The platform is fixed to
        // AMAZON and the platform tenant id is the given account id.
        PlatformUserMapping mapping = mappings.get(0);
        return new UserMapping(mapping.getTenantId(), mapping.getUserName(), mapping.getUserId(),
                PlatformType.AMAZON.name(),
                accountId, mapping.getPlatformUserId(), mapping.getPlatformCanonicalId());
    }

}
