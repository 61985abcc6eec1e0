package com.vmware.voss.config;

import com.github.benmanes.caffeine.cache.Caffeine;
import com.github.benmanes.caffeine.cache.Ticker;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.springframework.cache.CacheManager;
import org.springframework.cache.caffeine.CaffeineCache;
import org.springframework.cache.support.SimpleCacheManager;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Every named cache is declared up front. SimpleCacheManager does not create caches on demand, so
 * a name used elsewhere but missing from this list resolves to no cache.
 */
@Configuration
public class CacheConfig {
	/**
	 * Expiry values are minutes: 5, 30 and 1440, which is one day. Thresholds are maximum entry
	 * counts per cache, not bytes.
	 */
	private static final int SHORT_EXP_TIME = 5;
	private static final int LONG_EXP_TIME = 30;
	private static final int EXP_TIME_ONE_DAY = 1440;
	private static final int SMALL_THRESHOLD = 100;
	private static final int LARGE_THRESHOLD = 1000;
	private static final int HUGE_THRESHOLD = 20000;

	/**
	 * Touched caches restart an entry's timer on every read or write, so an entry in constant use
	 * never expires. Write caches drop an entry a fixed time after it was stored, however often it
	 * is read.
	 */
	@Bean
	public CacheManager cacheManager(Ticker ticker) {
		// Example: a sessionTokenCache entry stored at minute 0 is gone by minute 30 even if read
		// every minute. A vcloudTokenCache entry read every 4 minutes stays. The bare 60 and 10
		// values are minutes as well.
		final List<CaffeineCache> cacheInstances = Arrays.asList(
				// Session Create/Renew tokens.
				buildTouchedCache("vcloudTokenCache", SHORT_EXP_TIME, LARGE_THRESHOLD),
				// Vsphere Token Cache
				buildTouchedCache("vsphereTokenCache", SHORT_EXP_TIME, LARGE_THRESHOLD),
				// user rights by userid
				buildTouchedCache("vcloudUserRightsByUidCache", SHORT_EXP_TIME, LARGE_THRESHOLD),
				// user rights by rightid
				buildTouchedCache("vcloudUserRightsByRidCache", SHORT_EXP_TIME, LARGE_THRESHOLD),
				// Cache for user role
				buildTouchedCache("vcloudUserRoleCache", SHORT_EXP_TIME, LARGE_THRESHOLD),
				// Cache org tenance info.
				buildTouchedCache("tenantCache", SHORT_EXP_TIME, LARGE_THRESHOLD),
				// Cache for sigv4 access/secret key
				buildTouchedCache("sigV4SigningTypeCache", EXP_TIME_ONE_DAY, LARGE_THRESHOLD),
				// Cache bucket name/feature
				buildTouchedCache("bucketFeatureCache", LONG_EXP_TIME, HUGE_THRESHOLD),
				// Cache global CORS configurations
				buildTouchedCache("globalCorsCache", 60, LARGE_THRESHOLD),
				// Cached VCDS CORS configuration
				buildTouchedCache("VcdsCorsConfigCache", 60, LARGE_THRESHOLD),
				// Cached AmazonIam name by fingerprints.
				buildTouchedCache("amzIamUsernameCache", LONG_EXP_TIME, HUGE_THRESHOLD),
				// Cache vcloud site
				buildTouchedCache("vcloudSiteCache",60 , LARGE_THRESHOLD),
				// Cache vcloud API version
				buildTouchedCache("vcloudApiVersionCache",60 , LARGE_THRESHOLD),
				// Cache k8s client
				buildTouchedCache("k8sClientCache",60 , LARGE_THRESHOLD),

				// vcloud cache.
				buildWriteCache("vcloudMetadatasCache", SHORT_EXP_TIME, LARGE_THRESHOLD),
				// vcloud ceip cache.
				buildWriteCache("vcloudCEIPCache", 60, LARGE_THRESHOLD),
				// vcloud solution org.
				buildWriteCache("vcloudSolutionOrgCache", 60, LARGE_THRESHOLD),
				// User Exchange Cache
				buildWriteCache("userExchangeCache", LONG_EXP_TIME, LARGE_THRESHOLD),
				// User Id Mapping Cache
				buildWriteCache("userIdMappingCache", LONG_EXP_TIME, LARGE_THRESHOLD),
				// Cache for s3 access/secret key
				buildWriteCache("s3KeyCache", LONG_EXP_TIME, LARGE_THRESHOLD),
				// Cache for session token
				buildWriteCache("sessionTokenCache", LONG_EXP_TIME, LARGE_THRESHOLD),
				// AdminSession Cache
				buildTouchedCache("adminSessionCache", LONG_EXP_TIME, LARGE_THRESHOLD),
				// Cache for s3user service
				buildWriteCache("s3UserCache", LONG_EXP_TIME, LARGE_THRESHOLD),
				// Cache for s3 client of amazon sdk.
				buildWriteCache("s3ClientCache", LONG_EXP_TIME, SMALL_THRESHOLD),
				// Cache for iam client of amazon sdk.
				buildWriteCache("iamClientCache", LONG_EXP_TIME, SMALL_THRESHOLD),
				// Cache for kms client of amazon sdk.
				buildWriteCache("kmsClientCache", LONG_EXP_TIME, SMALL_THRESHOLD),
				// Cache for sts client
				buildWriteCache("stsClientCache", LONG_EXP_TIME, SMALL_THRESHOLD),
				// Cache for vcd org client
				buildWriteCache("orgClientCache", LONG_EXP_TIME, SMALL_THRESHOLD),
				// Cache for bucket CORS configurations
				buildWriteCache("bucketCorsCache", 10, HUGE_THRESHOLD),
				// Cache for remote token when renew local, only in current request.
				buildWriteCache("vcloudRemoteTokenCache", SHORT_EXP_TIME, LARGE_THRESHOLD),
				// Cached AmazonAdmin name by account ID and fingerprints.
				buildWriteCache("amzAdminUsernameCache", LONG_EXP_TIME, LARGE_THRESHOLD),
				// Cached Amazon account ID
				buildWriteCache("amzAccountIdCache", LONG_EXP_TIME, LARGE_THRESHOLD),
				// Cached multisite metadata, including sites and site affinity
				buildWriteCache("vcloudMultisiteMetadataCache", SHORT_EXP_TIME, LARGE_THRESHOLD),
				// Cache OSIS Platform Version
				buildTouchedCache("osisPlatformCache", EXP_TIME_ONE_DAY, SMALL_THRESHOLD),
				// Cache OSIS k8s Cluster information
				buildTouchedCache("k8sClusterCache", LONG_EXP_TIME, SMALL_THRESHOLD),
				// Cache CSE Cluster configs
				buildTouchedCache("k8sCSEClusterConfigCache", LONG_EXP_TIME, LARGE_THRESHOLD),
				// Cache org VCD site association
				buildTouchedCache("orgAssociationCache", LONG_EXP_TIME, LARGE_THRESHOLD),
				// Cache for ECS preference
				buildTouchedCache("ecsPreferenceCache", 60, SMALL_THRESHOLD)
		);

		final SimpleCacheManager manager = new SimpleCacheManager();
		manager.setCaches(cacheInstances);
		return manager;
	}

	/**
	 * The size limit is approximate: Caffeine may hold a few more entries briefly before evicting.
	 */
	private CaffeineCache buildTouchedCache(final String name, final int minutesToExpire, final int maxSize) {
		return new CaffeineCache(name, Caffeine.newBuilder()
				.expireAfterAccess(minutesToExpire, TimeUnit.MINUTES)
				.maximumSize(maxSize)
				.ticker(ticker())
				.build());
	}

	private CaffeineCache buildWriteCache(final String name, final int minutesToExpire, final int maxSize) {
		return new CaffeineCache(name, Caffeine.newBuilder()
				.expireAfterWrite(minutesToExpire, TimeUnit.MINUTES)
				.maximumSize(maxSize)
				.ticker(ticker())
				.build());
	}

	@Bean
	public Ticker ticker() {
		return Ticker.systemTicker();
	}
}
