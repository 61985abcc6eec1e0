/*
 * Exposes the application's configuration as typed getters over the Spring Environment. Each
 * method reads one property key on every call, applies a literal default when one is given, and
 * parses the value to a boolean, int, long, String or list. Several methods dispatch on
 * PlatformType to choose the per-platform getter for endpoints, anonymous identities and
 * bucket-logging ids. The active platform is not stored but derived on demand: activePlatforms
 * filters the enum through isPlatformEnabled, and activePlatform, getActivePlatformAdminEndpoint
 * and getRegion build on that result. OSIS platforms are configured per service name listed in
 * oss.osis-services, and their flags feed the same enablement check.
 */
package com.vmware.voss;

import com.amazonaws.regions.Regions;
import com.google.common.base.Strings;
import com.vmware.voss.config.ContextHolder;
import com.vmware.voss.error.OssException;
import com.vmware.voss.model.internal.S3PathStyle;
import com.vmware.voss.util.AmazonEndpointUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.core.env.Environment;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Component;

/**
 * Singleton Spring component whose only state is the injected Environment; every getter re-reads
 * it, and nothing is cached in this class.
 */
@Component
@Scope(value = ConfigurableBeanFactory.SCOPE_SINGLETON)
public class AppEnv {
    /**
     * Separator used by getApiAllowedOrigins and getCustomizedTrustSignatures; getOsisPlatforms
     * and dbSyncTenants split with their own literals.
     */
    private static final String COMMA = ",";
    /**
     * Defaults are kept as strings because env.getProperty takes a String default; the caller then
     * parses the result, e.g. Long.parseLong("60000") in getAssumeRoleWaitInterval.
     */
    private static final String INTERVAL_ONE_MIN = "60000";
    private static final String INTERVAL_ONE_HOUR = "3600000";
    /**
     * Error code for the OssException raised when a switch meets a PlatformType it has no branch
     * for; the platform's name is passed as the extra argument.
     */
    private static final String ERROR_UNSUPPORTED_PLATFORM_TYPE = "ERROR_UNSUPPORTED_PLATFORM_TYPE";
    private static final String DEFAULT_OBJECT_COUNT_SYNC_THRESHOLD_UNIT = "1000000";

    /**
     * Returned by getCollectorID when oss.collider.id is unset.
     */
    private static final String DEFAULT_SUPER_COLLIDER_ID = "ose.2_1";
    /**
     * Parsed by getFolderMetricsLockTimeout with Integer.parseInt when its key is unset.
     */
    private static final String DEFAULT_FOLDER_METRICS_LOCK_TIMEOUT = "15";

    /**
     * Region fallback for the ECS branch, for the case where no platform is enabled, and for an
     * unset voss.system.endpoint.region in getCloudianS3Region and getDefaultRegion.
     */
    public static final String SYSTEM_DEFAULT_REGION = "Default";

    /**
     * Sole dependency; the source for every value this class returns.
     */
    @Autowired
    private Environment env;

    /**
     * Returns the first enabled platform in PlatformType declaration order, because
     * activePlatforms streams PlatformType.values() in order. It throws the same OssException as
     * activePlatforms when none is enabled.
     */
    public PlatformType activePlatform() {
        return activePlatforms().get(0);
    }

    public String getActivePlatformAdminEndpoint() {
        PlatformType platformType = activePlatform();
        // AMAZON and any other unlisted constant reach the default branch and yield an empty
        // string rather than an exception.
        switch (platformType) {
            case CLOUDIAN:
                return getCloudianAdminEndpoint();
            case ECS:
                return getEcsAdminEndpoint();
            case OSIS:
                // Index 0 cannot be out of range here: OSIS is active only when
                // anyOsisPlatformEnabled found an enabled entry, which requires a non-empty
                // oss.osis-services list. The endpoint is read for the first listed name,
                // whichever entry set the flag.
                return getOsisPlatformAdminEndpoint(getOsisPlatforms().get(0));
            default:
                return StringUtils.EMPTY;
        }
    }

    /**
     * Returns the raw value, null when the key is unset.
     */
    public String getVcdApiToken() {
        return env.getProperty("oss.vcd-endpoint.api-token");
    }

    /**
     * True only for a value containing a non-whitespace character; null, "" and "   " all give
     * false, whereas getVcdApiToken returns such values as they are.
     */
    public boolean hasApiToken() {
        return StringUtils.isNotBlank(env.getProperty("oss.vcd-endpoint.api-token"));
    }

    public String getEndpointUrl() {
        return env.getProperty("voss.system.endpoint.url");
    }

    /**
     * Every PlatformType for which isPlatformEnabled is true, in enum order; several platforms may
     * be enabled at once, and callers that need one take index 0.
     */
    public List<PlatformType> activePlatforms() {
        List<PlatformType> effective = Arrays.stream(PlatformType.values())
                .filter(this::isPlatformEnabled).collect(Collectors.toList());
        // Having no enabled platform is treated as a configuration error: OssException with status
        // 500 and code ERROR_INVALID_PROFILE_VALUE. getRegion catches it; the other callers let it
        // propagate.
        if (effective.isEmpty()) {
            throw new OssException(HttpStatus.INTERNAL_SERVER_ERROR, "ERROR_INVALID_PROFILE_VALUE");
        }
        return effective;
    }

    public boolean getAsyncS3() {
        // Boolean.parseBoolean is true only for "true" in any letter case. With the default
        // "true", an unset key gives true, but any other configured text such as "yes" or "1"
        // gives false.
        return Boolean.parseBoolean(env.getProperty("oss.async.s3", Boolean.TRUE.toString()));
    }

    public boolean isTenantSseEnabled() {
        return Boolean.parseBoolean(env.getProperty("oss.tenant.sse.enabled", Boolean.TRUE.toString()));
    }

    /**
     * Dispatches on the platform held by ContextHolder, not on activePlatform, so the result
     * follows that context value rather than the configured profile.
     */
    public String getS3Endpoint() {
        String endpoint;
        PlatformType platform = ContextHolder.getPlatformType();
        switch (platform) {
            case CLOUDIAN:
                endpoint = getCloudianS3Endpoint();
                break;
            case ECS:
                endpoint = getEcsS3Endpoint();
                break;
            case AMAZON:
                endpoint = getAmazonEndpoint(AmazonEndpointUtil.ServiceName.S3);
                break;
            // OSIS has no branch here, so it ends in ERROR_UNSUPPORTED_PLATFORM_TYPE like any
            // unlisted constant.
            default:
                throw new OssException(HttpStatus.INTERNAL_SERVER_ERROR, ERROR_UNSUPPORTED_PLATFORM_TYPE, platform.name());
        }
        return endpoint;
    }

    /**
     * Unlike getS3Endpoint, this dispatcher and the two that follow take the platform as an
     * argument and cover OSIS and AMAZON. Each branch returns the raw property, null when it is
     * unset.
     */
    public String getAnonymousId(PlatformType platform) {
        switch (platform) {
            case CLOUDIAN:
                return getCloudianAnonymousId();
            case ECS:
                return getEcsAnonymousId();
            case OSIS:
                return getOsisAnonymousId();
            case AMAZON:
                return getAmazonAnonymousId();
            default:
                throw new OssException(HttpStatus.INTERNAL_SERVER_ERROR, ERROR_UNSUPPORTED_PLATFORM_TYPE, platform.name());
        }
    }

    public String getAnonymousName(PlatformType platform) {
        switch (platform) {
            case CLOUDIAN:
                return getCloudianAnonymousName();
            case ECS:
                return getEcsAnonymousName();
            case OSIS:
                return getOsisAnonymousName();
            case AMAZON:
                return getAmazonAnonymousName();
            default:
                throw new OssException(HttpStatus.INTERNAL_SERVER_ERROR, ERROR_UNSUPPORTED_PLATFORM_TYPE, platform.name());
        }
    }

    public String getBucketLoggingId(PlatformType platform) {
        switch (platform) {
            case CLOUDIAN:
                return getCloudianBucketLoggingId();
            case ECS:
                return getEcsBucketLoggingId();
            case OSIS:
                return getOsisBucketLoggingId();
            case AMAZON:
                return getAmazonBucketLoggingId();
            default:
                throw new OssException(HttpStatus.INTERNAL_SERVER_ERROR, ERROR_UNSUPPORTED_PLATFORM_TYPE, platform.name());
        }
    }

    public boolean isServerSslEnabled() {
        // The default "true" means TLS is on unless the key is set to something other than "true".
        return Boolean.parseBoolean(env.getProperty("server.ssl.enabled", "true"));
    }

    public String getServerTlsCertificateChain() {
        return env.getProperty("oss.server.ssl.cert-chain");
    }

    public String getServerTlsPrivateKey() {
        return env.getProperty("oss.server.ssl.private-key");
    }

    public String getKeyStore() {
        return env.getProperty("server.ssl.key-store");
    }

    public String getKeyStorePassword() {
        return env.getProperty("server.ssl.key-store-password");
    }

    public String getKeyStoreType() {
        return env.getProperty("server.ssl.key-store-type");
    }

    public String getKeyAlias() {
        return env.getProperty("server.ssl.key-alias");
    }

    /**
     * The per-platform client settings that follow share one pattern: a plain property read that
     * returns null when unset, with no validation and no default unless one is shown.
     */
    public String getCloudianS3Endpoint() {
        return env.getProperty("oss.client.cloudian.s3.endpoint");
    }

    public String getCloudianS3Region() {
        // Shares the voss.system.endpoint.region key with getDefaultRegion and getAmazonRegion;
        // only the fallback differs.
        return env.getProperty("voss.system.endpoint.region", SYSTEM_DEFAULT_REGION);
    }

    public String getCloudianS3SslSignature() {
        return env.getProperty("oss.client.cloudian.s3.ssl-signature");
    }

    public String getCloudianS3SslCaBundle() {
        return env.getProperty("oss.client.cloudian.s3.ca-bundle");
    }

    public String getCloudianIamEndpoint() {
        return env.getProperty("oss.client.cloudian.iam.endpoint");
    }

    public String getCloudianIamSslSignature() {
        return env.getProperty("oss.client.cloudian.iam.ssl-signature");
    }

    public String getCloudianIamSslCaBundle() {
        return env.getProperty("oss.client.cloudian.iam.ca-bundle");
    }

    public String getCloudianAdminEndpoint() {
        return env.getProperty("oss.client.cloudian.admin.endpoint");
    }

    public String getCloudianAdminUsername() {
        return env.getProperty("oss.client.cloudian.admin.username");
    }

    public String getCloudianAdminPassword() {
        return env.getProperty("oss.client.cloudian.admin.password");
    }

    public String getCloudianAdminSslSignature() {
        return env.getProperty("oss.client.cloudian.admin.ssl-signature");
    }

    public String getCloudianAdminSslCaBundle() {
        return env.getProperty("oss.client.cloudian.admin.ca-bundle");
    }

    public String getCloudianCmcEndpoint() {
        return env.getProperty("oss.client.cloudian.console.endpoint");
    }

    public String getCloudianCmcUsername() {
        // The only console setting here with a default, which is "admin".
        return env.getProperty("oss.client.cloudian.console.username", "admin");
    }

    public String getCloudianCmcKey() {
        return env.getProperty("oss.client.cloudian.console.secretKey");
    }

    public String getCloudianCmcSslSignature() {
        return env.getProperty("oss.client.cloudian.console.ssl-signature");
    }

    public String getCloudianCmcSslCaBundle() {
        return env.getProperty("oss.client.cloudian.console.ca-bundle");
    }

    public String getCloudianObjectLockVersion() {
        return env.getProperty("oss.s3.cloudian.object.lock.version");
    }

    public String getCloudianStoragePolicyVersion() {
        return env.getProperty("oss.s3.cloudian.storage_policy.version");
    }

    public String getCloudianAnonymousId() {
        return env.getProperty("oss.cloudian.anonymousId");
    }

    public String getCloudianAnonymousName() {
        return env.getProperty("oss.cloudian.anonymousName");
    }

    public String getCloudianBucketLoggingId() {
        return env.getProperty("oss.cloudian.bucketLoggingId");
    }

    public String getEcsS3Endpoint() {
        return env.getProperty("oss.client.ecs.s3.endpoint");
    }

    public String getEcsS3SslSignature() {
        return env.getProperty("oss.client.ecs.s3.ssl-signature");
    }

    public String getEcsS3SslCaBundle() {
        return env.getProperty("oss.client.ecs.s3.ca-bundle");
    }

    public String getEcsAdminEndpoint() {
        return env.getProperty("oss.client.ecs.admin.endpoint");
    }

    public String getEcsAdminUsername() {
        return env.getProperty("oss.client.ecs.admin.username");
    }

    public String getEcsAdminPassword() {
        return env.getProperty("oss.client.ecs.admin.password");
    }

    public String getEcsAdminSslSignature() {
        return env.getProperty("oss.client.ecs.admin.ssl-signature");
    }

    public String getEcsAdminSslCaBundle() {
        return env.getProperty("oss.client.ecs.admin.ca-bundle");
    }

    public String getEcsCmcEndpoint() {
        return env.getProperty("oss.client.ecs.console.endpoint");
    }

    public String getEcsCmcSslSignature() {
        return env.getProperty("oss.client.ecs.console.ssl-signature");
    }

    public String getEcsCmcSslCaBundle() {
        return env.getProperty("oss.client.ecs.console.ca-bundle");
    }

    public String getEcsAnonymousId() {
        return env.getProperty("oss.ecs.anonymousId");
    }

    public String getEcsAnonymousName() {
        return env.getProperty("oss.ecs.anonymousName");
    }

    public String getEcsBucketLoggingId() {
        return env.getProperty("oss.ecs.bucketLoggingId");
    }
    public String getEcsIamVersion() { return env.getProperty("oss.ecs.iam.version"); }

    /**
     * Picks the region from the active platform. The OssException that activePlatform throws when
     * no platform is enabled is caught, and "Default" is returned instead.
     */
    public String getRegion() {
        try {
            PlatformType platformType = activePlatform();
            switch (platformType) {
                case CLOUDIAN:
                    return getCloudianS3Region();
                case ECS:
                    // ECS ignores voss.system.endpoint.region and always returns "Default".
                    return getECSDefaultRegion();
                case AMAZON:
                    return getAmazonRegion();
                default:
                    // Reached for OSIS and any other constant that has no branch of its own.
                    return getDefaultRegion();
            }
        } catch (OssException ex) {
            return SYSTEM_DEFAULT_REGION;
        }
    }

    public long getObjectListLimit() {
        // No default is given, so an unset key makes Long.parseLong(null) throw
        // NumberFormatException. The same holds for the five limit and threshold getters that
        // follow; all of these keys must be set before the first call.
        return Long.parseLong(env.getProperty("oss.s3.object-list-limit"));
    }

    public long getBucketListLimit() {
        return Long.parseLong(env.getProperty("oss.s3.bucket-list-limit"));
    }

    public long getMultiDeleteThreshold() {
        return Long.parseLong(env.getProperty("oss.s3.multi-delete.threshold"));
    }

    public int getContentMD5Threshold() {
        return Integer.parseInt(env.getProperty("oss.s3.content-md5.threshold"));
    }

    public long getObjectCountSyncThreshold() {
        return Long.parseLong(env.getProperty("oss.s3.object-count-sync.threshold"));
    }

    public int getS3RequestExpireTime() {
        return Integer.parseInt(env.getProperty("oss.s3.request-expire-time"));
    }

    public String getCephRgwEndpoint() {
        return env.getProperty("oss.client.ceph.rgw.endpoint");
    }

    public String getCephDashboardEndpoint() {
        return env.getProperty("oss.client.ceph.mgr.dashboard.endpoint");
    }

    public String getCephDashboardAdminUser() {
        return env.getProperty("oss.client.ceph.mgr.dashboard.username");
    }

    public String getCephDashboardAdminPwd() {
        return env.getProperty("oss.client.ceph.mgr.dashboard.password");
    }

    public String getCephRestExtEndpoint() {
        return env.getProperty("oss.client.ceph.mgr.restext.endpoint");
    }

    public String getCephRestExtUser() {
        return env.getProperty("oss.client.ceph.mgr.restext.username");
    }

    public String getCephRestExtPwd() {
        return env.getProperty("oss.client.ceph.mgr.restext.password");
    }

    public String getCephAnonymousId() {
        return env.getProperty("oss.ceph.anonymousId");
    }

    public String getCephAnonymousName() {
        return env.getProperty("oss.ceph.anonymousName");
    }

    public String getCephBucketLoggingId() {
        return env.getProperty("oss.ceph.bucketLoggingId");
    }

    public String getVcdEndpoint() {
        return env.getProperty("oss.vcd-endpoint.url");
    }

    public String getVcdSysadminUser() {
        return env.getProperty("oss.vcd-endpoint.username");
    }

    public String getVcdSysadminPwd() {
        return env.getProperty("oss.vcd-endpoint.password");
    }

    public String getVcdSslSignature() {
        return env.getProperty("oss.vcd-endpoint.ssl-signature");
    }

    public String getVcdSslCaBundle() {
        return env.getProperty("oss.vcd-endpoint.ca-bundle");
    }

    public long getOssTaskLifeTime() {
        // From here on the numeric getters carry literal defaults, so an unset key parses the
        // default. A key that is set but not numeric still throws NumberFormatException.
        return Long.parseLong(env.getProperty("oss.scheduling.task-life-time", "86400000"));
    }

    public boolean verbose() {
        // No default is given; an unset key passes null to Boolean.parseBoolean, which returns
        // false.
        return Boolean.parseBoolean(env.getProperty("server.verbose"));
    }

    public Long getPageLimit() {
        // Paging defaults: a limit of 100 and an offset of 0 when unset.
        return Long.parseLong(env.getProperty("oss.api.limit", "100"));
    }

    public Long getPageOffset() {
        return Long.parseLong(env.getProperty("oss.api.offset", "0"));
    }

    public Long getInitAccountJobLimit() {
        // Defaults for the account-initialisation job's paging: a limit of 10 and an offset of 0.
        return Long.parseLong(env.getProperty("oss.job.aws.init.account.limit", "10"));
    }

    public Long getInitAccountJobOffset() {
        return Long.parseLong(env.getProperty("oss.job.aws.init.account.offset", "0"));
    }

    public boolean supportImage() {
        return Boolean.parseBoolean(env.getProperty("oss.content-handling.image", "false"));
    }

    public Long contentHandlingThreshold() {
        // The default 10485760 equals 10 × 1024 × 1024.
        return Long.parseLong(env.getProperty("oss.content-handling.threshold", "10485760"));
    }

    public boolean requireDbSync() {
        // Defaults to true, so the DB cache is on unless the key is set to a value other than
        // "true".
        return Boolean.parseBoolean(env.getProperty("oss.db-cache", "true"));
    }

    public boolean dbSyncForceReplace() {
        return Boolean.parseBoolean(env.getProperty("oss.db-cache.force-replace", "false"));
    }

    public List<String> dbSyncTenants() {
        // An empty result means no tenant filter: an unset key (default "*"), an empty value and
        // "*" all return the immutable empty list.
        final String inclusions = env.getProperty("oss.db-cache.include-tenants", "*");
        if (Strings.isNullOrEmpty(inclusions) || "*".equals(inclusions)) {
            return Collections.emptyList();
        }
        // The trim applies only to the whole value. Entries must be separated by a comma and
        // exactly one space, so "a, b" gives [a, b] while "a,b" stays a single entry "a,b".
        // Arrays.asList makes the list fixed-size.
        return Arrays.asList(inclusions.trim().split(", "));
    }

    public Long getObjectMetaSyncPerBucketThreshold() {
        return Long.parseLong(env.getProperty("oss.db-cache.object_meta_sync_threshold", "100"));
    }

    /**
     * Generic read for keys without a dedicated getter; returns defaultValue when the key is
     * absent.
     */
    public String get(String key, String defaultValue) {
        return env.getProperty(key, defaultValue);
    }

    public Long getHardOffset() {
        // The hard caps below default to large literals, e.g. 1000000000000 is 10^12; all are
        // parsed as long.
        return Long.parseLong(env.getProperty("oss.api.hard_offset", "1000000000000"));
    }

    public Long getHardLimit() {
        return Long.parseLong(env.getProperty("oss.api.hard_limit", "100000"));
    }


    public Long getHardQuotaObjects() {
        return Long.parseLong(env.getProperty("oss.api.hard_quota_objects", "1000000000000"));
    }

    public Long getHardQuotaKB() {
        // The default 109951162777600 equals 100 × 2^40.
        return Long.parseLong(env.getProperty("oss.api.hard_quota_kb", "109951162777600"));
    }

    public Long getCephBlockSize() {
        return Long.parseLong(env.getProperty("oss.client.ceph.block-size", "4096"));
    }

    public Long getCephLOPartitionSize() {
        // The default 5368709120 equals 5 × 2^30.
        return Long.parseLong(env.getProperty("oss.ceph.large-object.partition_size", "5368709120"));
    }

    public Integer getOvfBufferSize() {
        // The default 1048576 equals 2^20. Integer.parseInt throws NumberFormatException for any
        // configured value above 2147483647.
        return Integer.parseInt(env.getProperty("oss.ovf.buffer.size", "1048576"));
    }

    public boolean logMessage() {
        return Boolean.parseBoolean(env.getProperty("oss.api.log_message", Boolean.FALSE.toString()));
    }

    public Boolean getS3PathStyleAccess() {
        // The return type is boxed Boolean, but the result is never null because parseBoolean
        // always yields a primitive.
        return Boolean.parseBoolean(env.getProperty("s3.client.path.style.access",
                Boolean.FALSE.toString()));
    }

    public String getS3PathStyle() {
        // Returns the raw string; withPathStylePrefix interprets it.
        return env.getProperty("oss.s3.path-style", S3PathStyle.COMPACT_PATH_STYLE.getValue());
    }

    public boolean withPathStylePrefix() {
        // Maps the string through S3PathStyle.getS3PathStyle and compares identity with
        // PREFIX_PATH_STYLE. With the COMPACT default the result is false.
        return S3PathStyle.getS3PathStyle(getS3PathStyle()) == S3PathStyle.PREFIX_PATH_STYLE;
    }

    public Boolean isChunkedEncoding() {
        return Boolean.parseBoolean(env.getProperty("s3.client.chunked.encoding",
                Boolean.TRUE.toString()));
    }

    public Boolean isPayloadSigning() {
        return Boolean.parseBoolean(env.getProperty("s3.client.payload.signing",
                Boolean.FALSE.toString()));
    }

    public Boolean verifyChunkedUploadSignature() {
        return Boolean.parseBoolean(env.getProperty("oss.s3.verify.chunked.upload.signature",
                Boolean.FALSE.toString()));
    }

    public boolean isPlatformEnabled(final PlatformType platformType) {
        // OSIS has no oss.client key of its own; its status is the OR of the per-service flags.
        if (PlatformType.OSIS.equals(platformType)) {
            return anyOsisPlatformEnabled();
        }
        // The key is built from the enum name and lowercased as a whole, e.g. ECS gives
        // "oss.client.ecs.enabled". An unset key means disabled.
        String platformEnabledKey = new StringBuilder("oss.client.")
                .append(platformType.name()).append(".enabled").toString().toLowerCase();
        return Boolean.parseBoolean(env.getProperty(platformEnabledKey, Boolean.FALSE.toString()));
    }

    public String getEcsVpoolId() {
        return env.getProperty("s3.client.ecs.vpool.id");
    }

    public String getEcsUserKeyExpireTimeInMinutes() {
        // Returned as a String and not parsed; the default is "5".
        return env.getProperty("s3.client.ecs.user-key.expire-in-minutes", "5");
    }

    public int getDefaultBufferPoolSize() {
        return Integer.parseInt(env.getProperty("oss.default.buffer.pool.size", "16384"));
    }

    public Long getCorsRuleLimit() {
        return Long.parseLong(env.getProperty("oss.s3.cors-rule-limit", "100"));
    }

    public Integer getCorsRuleDefaultMaxAge() {
        return Integer.parseInt(env.getProperty("oss.s3.cors-rule-default-max-age", "3600"));
    }

    public Integer getDbWriteMaxRetries() {
        return Integer.parseInt(env.getProperty("oss.db.write.max_retry", "3"));
    }

    public Integer getInitAccountMaxRetries() {
        return Integer.parseInt(env.getProperty("oss.job.aws.account.init.max_retry", "10"));
    }

    public Integer getInitAccountMaxRetriesByInviteFlow() {
        return Integer.parseInt(env.getProperty("oss.job.aws.account.invite.init.max_retry", "28"));
    }

    public Integer getMaxRunningWaitTime() {
        return Integer.parseInt(env.getProperty("oss.job.aws.account.running.max_wait_time", "1800000"));
    }

    public Long getAssumeRoleWaitInterval() {
        // The wait intervals default to the INTERVAL_ONE_MIN string, 60000, and the retry counts
        // below default to 5.
        return Long.parseLong(env.getProperty("oss.job.aws.account.assume_role.wait_interval", INTERVAL_ONE_MIN));
    }

    public Long getAssumeRoleMaxRetries() {
        return Long.parseLong(env.getProperty("oss.job.aws.account.assume_role.max_retry", "5"));
    }

    public Long getSignUpS3WaitInterval() {
        return Long.parseLong(env.getProperty("oss.job.aws.account.sign_up_s3.wait_interval", INTERVAL_ONE_MIN));
    }

    public Long getMultiSiteMaxRepeatInterval() {
        // Defaults to the INTERVAL_ONE_HOUR string, 3600000.
        return Long.parseLong(env.getProperty("oss.job.multi_site.max_repeat_interval", INTERVAL_ONE_HOUR));
    }

    public Long getSignUpS3MaxRetries() {
        return Long.parseLong(env.getProperty("oss.job.aws.account.sign_up_s3.max_retry", "5"));
    }

    public List<String> getApiAllowedOrigins() {
        final String origins = env.getProperty("oss.api.allowed_origins", "");
        // Splits on every comma and trims each piece, so "a, b" gives [a, b] and "a,,b" keeps an
        // empty middle entry. A blank value returns a new mutable ArrayList.
        return StringUtils.isBlank(origins) ? new ArrayList<>() :
                Arrays.stream(origins.split(COMMA)).map(String::trim)
                        .collect(Collectors.toList());
    }

    public int getHttpClientMaxConnections() {
        return Integer.parseInt(env.getProperty("http.client.max.connections", "1000"));
    }

    public int getHttpClientMaxConnectionsPerRoute() {
        return Integer.parseInt(env.getProperty("http.client.max.connections.per_route", "500"));
    }

    public String getAmazonRegion() {
        // Same key as getCloudianS3Region, but the fallback is the name of the AWS SDK's
        // Regions.DEFAULT_REGION.
        return env.getProperty("voss.system.endpoint.region", Regions.DEFAULT_REGION.getName());
    }

    public String getECSDefaultRegion() {
        // A constant; no property is consulted.
        return SYSTEM_DEFAULT_REGION;
    }

    public String getDefaultRegion() {
        return env.getProperty("voss.system.endpoint.region", SYSTEM_DEFAULT_REGION);
    }

    /**
     * The endpoint of an AWS service, oss.client.amazon.<service>.endpoint (for example
     * oss.client.amazon.iam.endpoint); by default the service's AWS endpoint for the region.
     */
    public String getAmazonEndpoint(AmazonEndpointUtil.ServiceName service) {
        // The default URL is built from the current region on every call, even when the override
        // property is set, because Java evaluates the argument before getProperty runs.
        return env.getProperty("oss.client.amazon." + service.name().toLowerCase() + ".endpoint",
                AmazonEndpointUtil.formAmazonUrl(service, getAmazonRegion()));
    }

    public String getAmazonPrimaryAccountAccessKey() {
        return env.getProperty("oss.client.amazon.access-key");
    }

    public String getAmazonPrimaryAccountSecretKey() {
        return env.getProperty("oss.client.amazon.secret-key");
    }

    public String getDBCryptoMaster() {
        return env.getProperty("oss.db.crypto.master-key");
    }

    public String getAmazonSsoIssuer() {
        return env.getProperty("oss.client.amazon.sso.issuer");
    }

    public Long getAmazonSsoDuration() {
        // Reads through Spring's typed conversion instead of Long.parseLong; returns 43200 when
        // the key is unset.
        return env.getProperty("oss.client.amazon.sso.duration", Long.class,
                Long.valueOf(43200));
    }

    public String getAmazonAnonymousId() {
        return env.getProperty("oss.amazon.anonymousId");
    }

    public String getAmazonAnonymousName() {
        return env.getProperty("oss.amazon.anonymousName");
    }

    public String getAmazonBucketLoggingId() {
        return env.getProperty("oss.amazon.bucketLoggingId");
    }

    public String getOuIdForInviteAccounts() {
        return env.getProperty("s3.client.amazon.invite_accounts.ou_id");
    }

    public String getStaticAssetsImagesPath() {
        return env.getProperty("oss.static.assets.images.path", "./assets/images/");
    }

    public String getLogoFileExtension() {
        return env.getProperty("oss.platform.logo.file.extension", ".png");
    }

    public boolean objectCountEstimate() {
        return Boolean.parseBoolean(env.getProperty("oss.object.count.estimate", Boolean.TRUE.toString()));
    }

    public long objectCountEstimateThreshold() {
        return Long.parseLong(env.getProperty("oss.object.count.estimate.threshold", "100000"));
    }

    public boolean isOsisPlatformEnabled(final String extPlatform) {
        // Reads the flag for one service, e.g. extPlatform "x" reads "oss.platform.x.enabled". The
        // name is inserted exactly as given, so any surrounding spaces become part of the key.
        return Boolean.parseBoolean(env.getProperty(
                String.format("oss.platform.%s.enabled", extPlatform), Boolean.FALSE.toString()));
    }

    public String getOsisPlatformAdminEndpoint(final String extPlatform) {
        return env.getProperty(String.format("oss.platform.%s.admin.endpoint", extPlatform));
    }

    public String getOsisPlatformAdminUsername(final String extPlatform) {
        return env.getProperty(String.format("oss.platform.%s.admin.username", extPlatform));
    }

    public String getOsisPlatformAdminPassword(final String extPlatform) {
        return env.getProperty(String.format("oss.platform.%s.admin.password", extPlatform));
    }

    public String getOsisRefreshToken(final String extPlatform) {
        return env.getProperty(String.format("oss.platform.%s.admin.refresh-token", extPlatform));
    }

    public String getOsisPlatformS3Endpoint(final String extPlatform) {
        return env.getProperty(String.format("oss.platform.%s.s3.endpoint", extPlatform));
    }

    public String getOsisAnonymousId() {
        return env.getProperty("oss.osis.anonymousId");
    }

    public String getOsisAnonymousName() {
        return env.getProperty("oss.osis.anonymousName");
    }

    public String getOsisBucketLoggingId() {
        return env.getProperty("oss.osis.bucketLoggingId");
    }

    public List<String> getOsisPlatforms() {
        // Splits on "," without trimming, so "a, b" yields "a" and " b", and each entry goes
        // verbatim into the oss.platform.%s keys. The result is fixed-size from Arrays.asList; a
        // blank or unset value gives the immutable empty list.
        String osisServices = env.getProperty("oss.osis-services");
        if (StringUtils.isNotBlank(osisServices)) {
            return Arrays.asList(osisServices.split(","));
        } else {
            return Collections.emptyList();
        }
    }

    public Long getOsisPageLimit() {
        return Long.parseLong(env.getProperty("oss.osis.api.limit", "1000"));
    }

    public Long getOsisPageOffset() {
        return Long.parseLong(env.getProperty("oss.osis.api.offset", "0"));
    }

    /**
     * ORs the flags of every listed service; an empty list gives false, which makes OSIS disabled
     * in isPlatformEnabled.
     */
    private boolean anyOsisPlatformEnabled() {
        boolean enabled = false;
        for (final String extPlatform : getOsisPlatforms()) {
            // Once one flag is true, || short-circuits and later flags are not read. A missing
            // flag is read as null, which parseBoolean treats as false.
            enabled = enabled || Boolean.parseBoolean(
                    env.getProperty(String.format("oss.platform.%s.enabled", extPlatform)));
        }
        return enabled;
    }

    public boolean updateMetadataForOrgsOnVcd() {
        // Reads a typed Boolean through Spring conversion with a default of true, then unboxes it
        // with booleanValue.
        return env.getProperty("oss.job.tenant.status.sync.update-metadata",
                Boolean.class, Boolean.valueOf(true)).booleanValue();
    }

    public int getTaskSmallPollMaxTimes() {
        return Integer.parseInt(env.getProperty("oss.params.task.s.poll-max-times", "10"));
    }

    public int getTaskXLargePollMaxTimes() {
        return Integer.parseInt(env.getProperty("oss.params.task.xl.poll-max-times", "500"));
    }

    public int getTaskPollInterval() {
        return Integer.parseInt(env.getProperty("oss.params.task.poll-interval", "200"));
    }

    public long getVappCaptureThreshold() {
        // The default 1073741824 equals 2^30. getVappCaptureMultipartSize uses the same default
        // but parses it as int, so a configured value must stay at or below 2147483647.
        return Long.parseLong(env.getProperty("oss.params.vapp.capture.threshold", "1073741824"));
    }

    public int getVappCaptureMaxRetries() {
        return Integer.parseInt(env.getProperty("oss.params.vapp.capture.max-retry", "3"));
    }

    public long getVappCaptureRetryInterval() {
        return Long.parseLong(env.getProperty("oss.params.vapp.capture.retry-interval", "5000"));
    }

    public int getVappCaptureMultipartSize() {
        return Integer.parseInt(env.getProperty("oss.params.vapp.capture.multipart.size", "1073741824"));
    }

    public int getVappCaptureMultipartConcurrency() {
        return Integer.parseInt(env.getProperty("oss.params.vapp.capture.multipart.concurrency", "2"));
    }

    public boolean getK8sClientDebugging() {
        return Boolean.parseBoolean(env.getProperty("oss.k8s.client.debugging", Boolean.FALSE.toString()));
    }

    public int getK8sPodsStatusWatchTimeout() {
        return Integer.parseInt(env.getProperty("oss.k8s.pods-status.watch.timeout", "30"));
    }

    public int getK8sPodsStatusQueryTimeout() {
        return Integer.parseInt(env.getProperty("oss.k8s.pods-status.query.timeout", "3600"));
    }

    public String getVeleroAwsPluginImage() {
        return env.getProperty("oss.k8s.velero.aws.plug.image");
    }

    public String getVeleroVspherePluginImage() {
        return env.getProperty("oss.k8s.velero.vsphere.plug.image");
    }

    public String getVeleroRepository() {
        return env.getProperty("oss.k8s.velero.repository");
    }

    public String getVeleroNodeAgentCPU() {
        return env.getProperty("oss.k8s.velero.node-agent.cpu", "2000m");
    }

    public String getVeleroNodeAgentMemory() {
        return env.getProperty("oss.k8s.velero.node-agent.memory", "2048Mi");
    }

    public String getVeleroImageTag() {
        return env.getProperty("oss.k8s.velero.tag");
    }

    public String getVeleroImage() {
        // Joins repository and tag as "repository:tag". String.format renders a missing part as
        // "null", e.g. repository "r" with no tag gives "r:null".
        return String.format("%s:%s", getVeleroRepository(), getVeleroImageTag());
    }

    public boolean getVeleroUseOseEndpoint() {
        return Boolean.parseBoolean(env.getProperty("oss.k8s.use.ose.endpoint", Boolean.TRUE.toString()));
    }

    public String getVeleroRestoreHelperImage() {
        return env.getProperty("oss.k8s.velero.restore-helper.image");
    }

    public String getVeleroOseEndpoint() {
        return env.getProperty("oss.k8s.ose.endpoint");
    }

    public boolean getVeleroInsecureSkipTlsVerify() {
        return Boolean.parseBoolean(env.getProperty("oss.k8s.velero.insecure.skip.tls.verify", Boolean.FALSE.toString()));
    }

    public Long getObjectCountSyncThresholdUnit() {
        // Defaults to DEFAULT_OBJECT_COUNT_SYNC_THRESHOLD_UNIT, which is 1000000.
        return Long.parseLong(env.getProperty("oss.sync.objects.threshold.unit", DEFAULT_OBJECT_COUNT_SYNC_THRESHOLD_UNIT));
    }

    public String getCollectorID() {
        return env.getProperty("oss.collider.id", DEFAULT_SUPER_COLLIDER_ID);
    }

    public boolean enableStagingSc() {
        // Unboxes the converted Boolean to a primitive; the default false keeps the value non-null
        // when the key is unset.
        return env.getProperty("oss.sc.staging.enable", Boolean.class, Boolean.valueOf(false));
    }

    public String getSuperColliderEndpoint() {
        // The built-in default depends on enableStagingSc, but an explicit oss.sc.endpoint
        // overrides both choices. enableStagingSc is still evaluated on each call.
        return env.getProperty("oss.sc.endpoint", enableStagingSc() ? "https://collector-stg.example" : "https://collector.example");
    }

    public Long getTenantListLimit() {
        return Long.parseLong(env.getProperty("oss.params.tenant.list.limit", "1200"));
    }

    public String getK8sBrPath() {
        return env.getProperty("oss.k8s.path");
    }

    public String getProviderHomePath() {
        return env.getProperty("oss.provider-home.path");
    }

    public int getFolderMetricsLockTimeout() {
        // Defaults to DEFAULT_FOLDER_METRICS_LOCK_TIMEOUT, which is 15.
        return Integer.parseInt(env.getProperty("oss.folder.metrics.lock.timeout", DEFAULT_FOLDER_METRICS_LOCK_TIMEOUT));
    }

    public Boolean isSwaggerUiEnabled() {
        return Boolean.parseBoolean(env.getProperty("springdoc.swagger-ui.enabled", Boolean.TRUE.toString()));
    }

    public Long getAutoOnboardTimeout() {
        return Long.parseLong(env.getProperty("oss.params.task.onboard.timeout", "600"));
    }

    public int getAutoOnboardMaxRetries() {
        return Integer.parseInt(env.getProperty("oss.params.task.onboard.max-retry", "3"));
    }

    public Long getAutoOnboardRetryInterval() {
        return Long.parseLong(env.getProperty("oss.params.task.onboard.retry-interval", "5000"));
    }

    public boolean ignoreContentValidation() {
        // Reads through Spring conversion with a default of false, so validation is kept unless
        // the key is explicitly set.
        return env.getProperty("oss.params.s3.ignore-content-validation", Boolean.class,
                Boolean.valueOf(false));
    }

    public List<String> getCustomizedTrustSignatures() {
        // Splits on commas and trims like getApiAllowedOrigins, but an unset or blank value
        // returns the immutable Collections.emptyList instead of a new mutable list.
        final String signatures = env.getProperty("oss.trust.certificates");
        if (StringUtils.isNotBlank(signatures)) {
            return Arrays.stream(signatures.split(COMMA))
                    .map(String::trim)
                    .collect(Collectors.toList());
        } else {
            return Collections.emptyList();
        }
    }
}
