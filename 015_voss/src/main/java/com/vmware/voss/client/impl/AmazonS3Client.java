/*
 * Amazon-platform S3 client that turns storage credentials into AWS SDK clients and adapts bucket
 * creation and listing to AWS. Temporary credentials are exchanged for STS assumed-role
 * credentials, while permanent ones go to the client factory with a region, by default env's
 * region. Bucket creation gets a default region before the request is built and a fixed pause
 * before the parent's post-creation step. Both listing methods ask adminClient, resolved in
 * afterPropertiesSet, for buckets per owner canonical id, then group them under a credential built
 * for the mapped user.
 */
package com.vmware.voss.client.impl;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.model.CreateBucketRequest;
import com.amazonaws.services.securitytoken.model.Credentials;
import com.vmware.voss.PlatformType;
import com.vmware.voss.annotation.ConditionalOnPlatform;
import com.vmware.voss.client.AdminClient;
import com.vmware.voss.client.S3Client;
import com.vmware.voss.data.model.TenantInfo;
import com.vmware.voss.i18n.MessageBundle;
import com.vmware.voss.logging.LoggingHelper;
import com.vmware.voss.model.IdentitySource;
import com.vmware.voss.model.S3Credential;
import com.vmware.voss.model.TenantUser;
import com.vmware.voss.model.internal.BucketList;
import com.vmware.voss.model.internal.StorageCredentialBuilder;
import com.vmware.voss.model.internal.StorageUserCredential;
import com.vmware.voss.model.internal.UserMapping;
import com.vmware.voss.model.s3.BucketEx;
import com.vmware.voss.service.CredentialService;
import com.vmware.voss.service.UserExchangeService;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.stereotype.Component;

@Component
@ConditionalOnPlatform(platforms = PlatformType.AMAZON, type = S3Client.class)
public class AmazonS3Client extends S3ClientImpl implements InitializingBean {
	private static final Logger logger = LoggerFactory.getLogger(AmazonS3Client.class);

	/**
	 * How long postCreateBucket waits after creation; the interruption log message reads it too.
	 */
	private static final long SECONDS_SLEEP_AFTER_CREATION = 5L;
	
	@Override
	public void afterPropertiesSet() throws Exception {
		// Both bucket-listing methods call adminClient, so they depend on this lookup having run;
		// it is resolved through platform(), which is always AMAZON here.
		this.adminClient = platformBeanFactory.getPlatformBean(platform(), AdminClient.class);
	}

	/**
	 * API to generate actual client based on credential: temp credentials
	 * go through STS assumed role credentials, permanent ones use the platform
	 * region.
	 */
	public AmazonS3 getAwsS3Client(StorageUserCredential credential) {
		if (credential.isTempCredential()) {
			return getAwsS3ClientWithSTS(credential);
		}

		return getAwsS3Client(credential, env.getRegion());
	}

	private AmazonS3 getAwsS3ClientWithSTS(StorageUserCredential credential) {
		AmazonStsClientImpl amazonStsClient = platformBeanFactory
				.getPlatformBean(AmazonStsClientImpl.class);

		// Only the credential's platform tenant id is passed to STS; its user and keys play no
		// part in which credentials come back.
		Credentials tempCredentials = amazonStsClient
				.getAssumedRoleCredentials(credential.getPlatformTenantId());
		// The guard skips building the log arguments when debug is off; the secret goes through
		// LoggingHelper.mask while the access key id is logged as is.
		if (logger.isDebugEnabled()) {
			logger.debug("Obtain S3 client by temp credentials {} | {} | {} | {}", getCredTenant(credential),
					getCredOwner(credential),
					tempCredentials.getAccessKeyId(),
					LoggingHelper.mask(tempCredentials.getSecretAccessKey()));
		}
		return s3ClientFactory.getAwsS3Client(tempCredentials, getClientConfig(), env.getRegion(),
				getRequestHandler());
	}

	/**
	 * API to generate actual S3 client from credential for specified region
	 */
	public AmazonS3 getAwsS3Client(StorageUserCredential credential, String region) {
		logGetAwsS3Client(credential);
		return s3ClientFactory.getAwsS3Client(credential, getClientConfig(), region, getRequestHandler());
	}
	
	// force re-create client with credential
	public AmazonS3 getNewAwsS3Client(StorageUserCredential credential) {
		// Calls getNewAwsS3Client on the factory rather than getAwsS3Client, always uses env's
		// region and, like the two-argument overload, never checks isTempCredential.
		return s3ClientFactory.getNewAwsS3Client(credential, getClientConfig(), env.getRegion(), getRequestHandler());
	}

	@Override
	protected void decorateClientConfigWithEndpoint(ClientConfiguration clientConfig) {
		// no customized endpoint
	}

	/**
	 * Override parent behavior, fill region information
	 */
	@Override
	protected CreateBucketRequest generateCreateBucketRequest(BucketEx bucket) {
		// isBlank treats null, empty and whitespace-only regions alike, e.g. a bucket with region
		// " " is given env.getRegion(); the bucket itself is changed, so the caller sees the
		// filled region afterward.
		if (StringUtils.isBlank(bucket.getRegion())) {
			bucket.setRegion(env.getRegion());
		}
		return super.generateCreateBucketRequest(bucket);
	}

	/**
	 * Waits a moment after creation, then runs the parent post-creation step.
	 * If that fails, the bucket is returned marked as not created instead of
	 * propagating the exception.
	 */
	@Override
	protected BucketEx postCreateBucket(BucketEx bucket, AmazonS3 client) {
		try {
			// Sleep for a while, until the bucket is ready on the AWS
			TimeUnit.SECONDS.sleep(SECONDS_SLEEP_AFTER_CREATION);
		} catch (InterruptedException e) {
			logger.error(MessageBundle.INSTANCE.get("ERROR_SLEEP_THREAD",
					SECONDS_SLEEP_AFTER_CREATION), e);
			// Restores the interrupt flag that catching InterruptedException cleared; the method
			// still goes on to the parent step rather than returning early.
			Thread.currentThread().interrupt();
		}
		try {
			return super.postCreateBucket(bucket, client);
		} catch (Exception e) {
			logger.info(String.format("Get exception during heading the bucket %s after creation", bucket.getName()), e);
		}
		
		// Reached only when the parent step threw; that exception was logged at info level and the
		// bucket goes back flagged as not created.
		bucket.setCreated(false);
		return bucket;
	}

	@Override
	public Map<String, Set<TenantInfo>> listStorageTenantsByTenantIds(List<TenantInfo> includedTenants) {
		Map<String, Set<TenantInfo>> result = new HashMap<>();
		includedTenants.forEach(tenantInfo -> {
			String storageTenantId = tenantAliasService.getTenantAliasId(tenantInfo.getId());
			// Groups tenants that share a storage alias, e.g. tenants A and B both aliased to s1
			// give {s1: {A, B}}, while a tenant with its own alias gets a set of one.
			result.computeIfAbsent(storageTenantId, (key) -> new HashSet<>());
			result.get(storageTenantId).add(tenantInfo);
		});
		return result;
	}

	@Override
	public Map<StorageUserCredential, List<BucketEx>> listBucketsByStorageTenantId(String storageTenantId, String tenantId) {
		Map<StorageUserCredential, List<BucketEx>> result = new HashMap<>();
		Map<String, List<BucketList.BucketMeta>> bucketList = adminClient.listAllBuckets(storageTenantId);
		// Each entry is one owner canonical id with its buckets; entries whose id has no user
		// mapping are left out of the result.
		bucketList.entrySet().forEach(entry -> getBucketsResult(result, entry, tenantId, storageTenantId));
		return result;
	}

	/**
	 * Lists the buckets of each tenant's storage tenant, grouped by the credential of the mapped owner
	 */
	@Override
	public Map<StorageUserCredential, List<BucketEx>> listBucketsByOwners(List<String> includedTenants) {
		Map<StorageUserCredential, List<BucketEx>> result = new HashMap<>();

		includedTenants.forEach(tenantId -> {
			String storageTenantId = tenantAliasService.getTenantAliasId(tenantId);
			Map<String, List<BucketList.BucketMeta>> bucketList = adminClient.listAllBuckets(storageTenantId);
			// All tenants write into the same map, so if two entries yield equal credential keys,
			// the later put replaces the earlier bucket list.
			bucketList.entrySet().forEach(entry -> getBucketsResult(result, entry, tenantId, storageTenantId));
		});
		return result;
	}

	private void getBucketsResult(Map<StorageUserCredential, List<BucketEx>> result,
			Map.Entry<String, List<BucketList.BucketMeta>> entry, String tenantId, String storageTenantId) {
		//get credential
		UserExchangeService userExchangeService = platformBeanFactory
				.getPlatformBean(PlatformType.AMAZON, UserExchangeService.class);
		// The map key is treated as the AWS canonical id of the bucket owner and resolved within
		// the given tenant.
		UserMapping userMapping = userExchangeService.getMappingByPlatformCanonicalId(entry.getKey(), tenantId);
		if (userMapping == null) {
			logger.error(MessageBundle.INSTANCE.get("ERROR_ACCOUNT_ADMIN_USER", entry.getKey(), storageTenantId, tenantId));
			return;
		}
		CredentialService credentialService = platformBeanFactory
				.getPlatformBean(PlatformType.AMAZON, CredentialService.class);
		S3Credential s3Credential = credentialService
				.getImmutableCredential(tenantId, storageTenantId, userMapping.getUserName(),
						userMapping.getStorageUserId());
		StorageUserCredential storageUserCredential = buildStorageUserCredential(tenantId, storageTenantId, s3Credential);
		List<BucketEx> bucketExList = entry.getValue().stream()
				.map(meta -> BucketEx.fromMeta(PlatformType.AMAZON.name(), meta, storageUserCredential))
				.collect(Collectors.toList());
		result.put(storageUserCredential, bucketExList);
	}

	private StorageUserCredential buildStorageUserCredential(String tenantId, String storageTenantId,
			S3Credential s3Credential) {
		// The mapped user name and storage user id serve only the credential lookup; the built
		// credential carries just tenant, storage tenant, SYSTEM source, TENANT_ADMIN role and the
		// access and secret keys.
		return new StorageCredentialBuilder()
				.sourceType(IdentitySource.SYSTEM)
				.tenantId(tenantId)
				.platformTenantId(storageTenantId)
				.userRole(TenantUser.Role.TENANT_ADMIN)
				.accessKey(s3Credential.getAccessKey()).secretKey(s3Credential.getSecretKey())
				.build();
	}

	@Override
	public PlatformType platform() {
		return PlatformType.AMAZON;
	}
}
