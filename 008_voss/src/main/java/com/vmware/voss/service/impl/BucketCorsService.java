/*
 * Stores, validates and serves CORS rules for buckets, keyed by a bucket path made of the platform
 * name and the bucket name. Saving checks that the caller may manage the bucket and validates the
 * whole configuration. It then fills in missing rule ids and max ages, replaces the stored rules
 * for that path and evicts the OssCaches entry. Reads load the rules from the repository and
 * return them as a CORSConfiguration or as OseCorsConfiguration objects for request filtering.
 * Rule ids are repository keys, so one id can belong to only one bucket path.
 */
package com.vmware.voss.service.impl;

import com.google.common.base.Strings;
import com.vmware.voss.PlatformType;
import com.vmware.voss.config.ContextHolder;
import com.vmware.voss.config.OssCaches;
import com.vmware.voss.data.model.BucketCorsRule;
import com.vmware.voss.data.repository.BucketCorsRuleRepository;
import com.vmware.voss.error.BadRequestException;
import com.vmware.voss.error.ErrorCategory;
import com.vmware.voss.error.ForbiddenException;
import com.vmware.voss.model.TenantUser;
import com.vmware.voss.model.s3.BucketEx;
import com.vmware.voss.model.s3.CORSConfiguration;
import com.vmware.voss.model.s3.CORSRule;
import com.vmware.voss.model.s3.OseCorsConfiguration;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

/**
 * Handle bucket's cors configuration related operations.
 */
@Lazy
@Service
public class BucketCorsService extends S3ServiceBase {
    /**
     * The max length of rule id.
     */
    private static final int MAX_RULE_ID_LENGTH = 255;
    /**
     * Every allowed origin or allowed header can have at most 1 '*' char.
     */
    private static final int MAX_WILDCARD_SIZE = 1;
    /**
     * Every expose header cannot have '*' char.
     */
    private static final int NO_WILDCARD_SIZE = 0;
    /**
     * The prefix of generated rule id.
     */
    private static final String RULE_ID_PREFIX = "RULE-";

    private static final String ASTERISK = "*";

    /**
     * The error message key when cors configuration is not valid.
     */
    private static final String CORS_RULE_NOT_VALID = "CORS_RULE_NOT_VALID";

    /**
     * Holds BucketCorsRule rows; findById looks up by rule id and findByBucketPath returns all
     * rules of one bucket.
     */
    @Autowired
    private BucketCorsRuleRepository repository;

    /**
     * Get bucket's cors configuration list which will be used to filter requests.
     *
     * @param bucketName the bucket name
     * @return OseCorsConfiguration list
     */
    public List<OseCorsConfiguration> getFilterUsedCors(String bucketName) {
        return getCors(getBucketPath(bucketName));
    }

    /**
     * Get bucket's cors configuration list, cached by bucket path.
     *
     * @param bucketPath the bucket path
     * @return OseCorsConfiguration list
     */
    @Cacheable(cacheNames = "bucketCorsCache", key = "#bucketPath", sync = true)
    private List<OseCorsConfiguration> getCors(String bucketPath) {
        // An empty list comes back when the bucket has no stored rules.
        return getRulesByPath(bucketPath).getCorsRules()
                .stream()
                .map(this::toCorsConfiguration)
                .collect(Collectors.toList());
    }
    /**
     * Get bucket's cors configuration.
     *
     * @param bucketName the bucket name
     * @return CORSConfiguration
     */
    public CORSConfiguration getBucketCorsConfiguration(String bucketName) {
        return getRulesByPath(getBucketPath(bucketName));
    }

    private CORSConfiguration getRulesByPath(String bucketPath) {
        List<CORSRule> rules = repository.findByBucketPath(bucketPath)
                .stream()
                .map(CORSRule::fromPO)
                .collect(Collectors.toList());
        return new CORSConfiguration(rules);
    }


    /**
     * Save bucket's cors configuration.
     *
     * @param bucketName the bucket name
     * @param corsConfiguration the cors configuration
     */
    public void saveBucketCorsConfiguration(String bucketName, CORSConfiguration corsConfiguration) {
        validateBucketOwner(bucketName);
        String bucketPath = getBucketPath(bucketName);
        // The bucket path is needed here because rule ids are checked against rules already stored
        // under other paths.
        validateCorsConfiguration(corsConfiguration, bucketPath);
        List<BucketCorsRule> rules = corsConfiguration.getCorsRules()
                .stream()
                .map(CORSRule::toPO)
                .collect(Collectors.toList());
        // Defaults are filled after validation, so the rule id length and uniqueness checks only
        // see ids the caller supplied.
        rules.forEach(rule -> {
            rule.setBucketPath(bucketPath);
            if (Strings.isNullOrEmpty(rule.getId())) {
                // Generated ids are the prefix plus a 36-character UUID, 41 characters in all,
                // well under the 255-character limit.
                rule.setId(RULE_ID_PREFIX + UUID.randomUUID().toString());
            }
            if (rule.getMaxAgeSeconds() == null) {
                rule.setMaxAgeSeconds(appEnv.getCorsRuleDefaultMaxAge());
            }
        });
        // Old rules are deleted only after validation and conversion succeed, so a rejected
        // configuration leaves the stored rules untouched.
        deleteRulesByPath(bucketPath);
        repository.saveAll(rules);
    }

    /**
     * Delete bucket's cors configuration.
     *
     * @param bucketName the bucket name
     */
    public void deleteBucketCorsConfiguration(String bucketName) {
        validateBucketOwner(bucketName);
        deleteRulesByPath(getBucketPath(bucketName));
    }

    /**
     * Takes a bucket path, not a bucket name; the save and delete methods build it with
     * getBucketPath.
     */
    public void deleteRulesByPath(String bucketPath) {
        // Only delete and evict the cache when rules exist.
        if (!repository.findByBucketPath(bucketPath).isEmpty()) {
            repository.deleteByBucketPath(bucketPath);
            // Drops the OssCaches entry for this path along with the stored rules.
            OssCaches.getInstance().removeBucketCors(bucketPath);
        }
    }

    private void validateBucketOwner(String bucketName) {
        BucketEx bucket = bucketHandler.getBucket(bucketName, getCredentialForBucket(bucketName));
        TenantUser owner = getCurrentUser();
        // First case: the bucket's tenant and owner display name match the caller's storage tenant
        // and name.
        if (StringUtils.isNotBlank(bucket.getTenant()) && bucket.getOwner() != null &&
                StringUtils.isNotBlank(bucket.getOwner().getDisplayName()) &&
                bucket.getTenant().equals(owner.getStorageTenantId()) &&
                bucket.getOwner().getDisplayName().equals(owner.getName())) {
            return;
        }

        // Second case: on the AMAZON platform, or for a tenant admin, being in the bucket's
        // storage tenant is enough.
        if ((PlatformType.AMAZON == ContextHolder.getPlatformType() || TenantUser.Role.TENANT_ADMIN == owner.getRole()) &&
                StringUtils.equals(bucket.getTenant(), owner.getStorageTenantId())) {
            return;
        }

        // Otherwise access is denied only when the bucket has an owner whose id differs from the
        // caller's; a bucket with no owner, or with the caller's id, passes.
        if (bucket.getOwner() != null && !StringUtils.equals(bucket.getOwner().getId(), owner.getId())) {
            throw new ForbiddenException("NO_ACCESS_TO_BUCKET_CORS", bucketName);
        }
    }

    private void validateCorsConfiguration(CORSConfiguration corsConfiguration, String bucketPath) {
        List<CORSRule> rules = corsConfiguration.getCorsRules();
        if (CollectionUtils.isEmpty(rules)) {
            throw new BadRequestException(ErrorCategory.INVALID_REQUEST, CORS_RULE_NOT_VALID);
        }

        // A configuration with exactly the configured limit of rules is accepted; one rule more is
        // rejected.
        if (rules.size() > appEnv.getCorsRuleLimit()) {
            throw new BadRequestException(ErrorCategory.INVALID_REQUEST,
                    "CORS_RULE_MAX_SIZE_EXCEEDED", appEnv.getCorsRuleLimit());
        }

        Set<String> ruleIds = new HashSet<>();
        rules.forEach(rule -> {
            // Each rule is checked against the repository first, then against the ids seen earlier
            // in this same configuration.
            validateCorsRule(rule, bucketPath);
            // A rule id used twice in the same configuration is rejected.
            if (!Strings.isNullOrEmpty(rule.getId()) && !ruleIds.add(rule.getId())) {
                throw new BadRequestException(ErrorCategory.INVALID_REQUEST,
                        "CORS_RULE_ID_ALREADY_EXISTS", rule.getId());
            }
        });
    }

    private void validateCorsRule(CORSRule rule, String bucketPath) {
        validateCorsRuleId(rule, bucketPath);
        validateWildCardNum("AllowedOrigin", rule.getAllowedOrigins(), MAX_WILDCARD_SIZE);
        validateWildCardNum("AllowedHeader", rule.getAllowedHeaders(), MAX_WILDCARD_SIZE);
        // Expose headers allow no '*' at all, while origins and allowed headers allow one, so
        // '*.example.com' passes as an origin and '*.*.example.com' fails.
        validateWildCardNum("ExposeHeader", rule.getExposeHeaders(), NO_WILDCARD_SIZE);
        // Runs after the wildcard checks, so a rule with a bad wildcard and no origins reports the
        // wildcard error.
        if (CollectionUtils.isEmpty(rule.getAllowedOrigins()) || CollectionUtils.isEmpty(rule.getAllowedMethods())) {
            throw new BadRequestException(ErrorCategory.INVALID_REQUEST, CORS_RULE_NOT_VALID);
        }
    }

    private void validateWildCardNum(String paramName, List<String> paramValues,
            int wildCardMaxSize) {
        if (CollectionUtils.isEmpty(paramValues)) {
            return;
        }

        paramValues.forEach(param -> {
            // countMatches counts every '*' in the value, wherever it appears.
            int wildCardNum = StringUtils.countMatches(param, ASTERISK);
            if (wildCardNum > wildCardMaxSize) {
                throw new BadRequestException(ErrorCategory.INVALID_REQUEST,
                        "CORS_RULE_WILDCARD_NOT_VALID",
                        paramName, param, wildCardMaxSize);
            }
        });
    }

    private void validateCorsRuleId(CORSRule rule, String bucketPath) {
        if (StringUtils.isNotBlank(rule.getId())) {
            // A 255-character id passes and a 256-character id fails.
            if (rule.getId().length() > MAX_RULE_ID_LENGTH) {
                throw new BadRequestException(ErrorCategory.INVALID_REQUEST,
                        "CORS_RULE_ID_LENGTH_NOT_VALID", rule.getId(), MAX_RULE_ID_LENGTH);
            }
            // An id already stored for the same bucket path is allowed, because saving replaces
            // that bucket's rules.
            repository.findById(rule.getId()).ifPresent(r -> {
                 // A rule id already used by another bucket is rejected.
                 if (!bucketPath.equals(r.getBucketPath())) {
                     throw new BadRequestException(ErrorCategory.INVALID_REQUEST,
                             "CORS_RULE_ID_ALREADY_EXISTS", rule.getId());
                 }
            });
        }
    }

    /**
     * Get full bucket path, like aws/test-bucket.
     *
     * @param bucketName the bucket name
     * @return bucket path
     */
    private String getBucketPath(String bucketName) {
        // Prefixing the platform name keeps equal bucket names on different platforms apart, both
        // in storage and in the cache.
        return ContextHolder.getPlatformName() + "/" + bucketName;
    }

    private OseCorsConfiguration toCorsConfiguration(CORSRule corsRule) {
        OseCorsConfiguration configuration = new OseCorsConfiguration();
        configuration.setAllowedOrigins(corsRule.getAllowedOrigins());
        // Allowed methods are turned into strings through the AWS SDK enum's toString.
        configuration.setAllowedMethods(corsRule.getAllowedMethods()
                .stream()
                .map(com.amazonaws.services.s3.model.CORSRule.AllowedMethods::toString)
                .collect(Collectors.toList()));
        configuration.setAllowedHeaders(corsRule.getAllowedHeaders());
        // Rules saved here already get the default when none is given; this fallback covers rows
        // stored without a max age.
        configuration.setMaxAge(corsRule.getMaxAgeSeconds() == null ?
                (long) appEnv.getCorsRuleDefaultMaxAge() : (long) corsRule.getMaxAgeSeconds());
        configuration.setExposedHeaders(corsRule.getExposeHeaders());
        return configuration;
    }
}
