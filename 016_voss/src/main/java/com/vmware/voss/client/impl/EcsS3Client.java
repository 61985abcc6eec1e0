/*
 * Adapts the shared S3 client to ECS. It chooses between the parent's client builder and a cached
 * ECS factory, adjusts bucket regions on create and get, and, under the IAM user strategy, lists a
 * storage tenant's buckets under one admin credential. At startup it reads the ECS S3 endpoint,
 * looks up the ECS admin client and records the platform version, which later decides whether key
 * encoding counts as missing. The nested request handler, wired into the factory's clients, adds
 * the ECS namespace header to each outgoing SDK request.
 */
package com.vmware.voss.client.impl;

import com.amazonaws.AmazonWebServiceRequest;
import com.amazonaws.handlers.RequestHandler2;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.model.CreateBucketRequest;
import com.google.common.base.Strings;
import com.vmware.PlatformStorageRegion;
import com.vmware.voss.PlatformType;
import com.vmware.voss.annotation.ConditionalOnPlatform;
import com.vmware.voss.client.AdminClient;
import com.vmware.voss.client.S3Client;
import com.vmware.voss.config.ContextHolder;
import com.vmware.voss.data.model.PlatformUserMapping;
import com.vmware.voss.logging.LoggingHelper;
import com.vmware.voss.model.IdentitySource;
import com.vmware.voss.model.S3Credential;
import com.vmware.voss.model.Tenant;
import com.vmware.voss.model.TenantUser;
import com.vmware.voss.model.internal.BucketList;
import com.vmware.voss.model.internal.StorageCredentialBuilder;
import com.vmware.voss.model.internal.StorageTenant;
import com.vmware.voss.model.internal.StorageUser;
import com.vmware.voss.model.internal.StorageUserCredential;
import com.vmware.voss.model.internal.UserMapping;
import com.vmware.voss.model.internal.UserScope;
import com.vmware.voss.model.s3.BucketEx;
import com.vmware.voss.service.CredentialService;
import com.vmware.voss.service.UserExchangeService;
import com.vmware.voss.util.EcsCommonUtil;
import com.vmware.voss.util.EcsNamespaceHandler;
import com.vmware.voss.util.IdUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.authentication.AnonymousAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Component;
import org.springframework.stereotype.Service;

@Service
@ConditionalOnPlatform(platforms = PlatformType.ECS, type = S3Client.class)
public class EcsS3Client extends S3ClientImpl implements InitializingBean {

    private static final Logger logger = LoggerFactory.getLogger(EcsS3Client.class);

    @Autowired
    EcsAmazonS3ClientFactory ecsAmazonS3ClientFactory;
    @Autowired
    private UserExchangeService userExchangeService;

    /**
     * Platform version read once at startup and null until then; only keyEncodeMissedByPlatform
     * reads it.
     */
    private String ecsVersion;

    /**
     * Spring calls this after injection. The admin client must be set before the version lookup,
     * and every method here that uses adminClient depends on this having run. An exception from
     * the admin call fails bean creation.
     */
    @Override
    public void afterPropertiesSet() throws Exception {
        apiEndpoint = env.getEcsS3Endpoint();
        adminClient = platformBeanFactory.getPlatformBean(platform(), AdminClient.class);
        ecsVersion = adminClient.getPlatformInfo(null).getVersion();
    }

    @Override
    public AmazonS3 getAwsS3Client(StorageUserCredential credential, String region) {
        // The parent path is taken only when the admin user scope is not NAMESPACE and the user is
        // not anonymous. Namespace-scoped and anonymous users go to the ECS factory, whose clients
        // add the namespace header, and that path ignores the region argument in favour of
        // getEndpointConfig(). For example, a TENANT_ADMIN under NAMESPACE scope gets an ECS
        // factory client.
        return  !UserScope.NAMESPACE.toString().equals(adminClient.getUserScope()) && (TenantUser.Role.ANONYMOUS !=
                credential.getUserRole())
                ? super.getAwsS3Client(credential, region) : getEcsAwsS3Client(credential);
    }

    private AmazonS3 getEcsAwsS3Client(StorageUserCredential credential) {
        // The guard skips building the log arguments when debug is off, and the secret key is
        // masked before it is logged.
        if (logger.isDebugEnabled()) {
            logger.debug("Obtain S3 client by credential {} | {} | {} | {}",
                    credential.getTenant(),
                    credential.getUsername(),
                    credential.getAccessKey(),
                    LoggingHelper.mask(credential.getSecretKey()));
        }
        // Goes through the injected factory's cached method, so repeated calls for the same user,
        // access key and signing region reuse one client.
        return ecsAmazonS3ClientFactory.getAwsS3Client(credential, getClientConfig(), getEndpointConfig());
    }

    @Override
    protected CreateBucketRequest generateCreateBucketRequest(BucketEx bucket) {
        return super.generateCreateBucketRequest(bucket);
    }

    /**
     * Clears the region on both the bucket and the create request, so the request carries no
     * region. The postCreateBucket override sets a region again if the bucket still has none.
     */
    protected void preCreateBucket(BucketEx bucket, CreateBucketRequest req) {
        bucket.setRegion(null);
        req.setRegion(null);
    }

    @Override
    protected BucketEx postCreateBucket(BucketEx bucket, AmazonS3 client) {
        super.postCreateBucket(bucket, client);

        // Fall back to the first platform region when the bucket has none.
        if (Strings.isNullOrEmpty(bucket.getRegion())) {
            // Takes the first entry of the admin client's region list, so that list must not be
            // empty here.
            bucket.setRegion(adminClient.getRegions().get(0));
        }

        return bucket;
    }

    @Override
    public BucketEx getBucket(String bucketName, StorageUserCredential credential) {
        BucketEx bucket = super.getBucket(bucketName, credential);
        // Unlike postCreateBucket, which uses the first platform region, a bucket read with no
        // region gets the default storage region name.
        if (Strings.isNullOrEmpty(bucket.getRegion())) {
            bucket.setRegion(PlatformStorageRegion.DEFAULT.getName());
        }
        return bucket;
    }

    /**
     * Returns a storage tenant's buckets keyed by the credential that can reach them, and an empty
     * map for an unknown tenant. Without the IAM user strategy the parent builds the result. With
     * it, all buckets go under a single tenant-admin credential, and the map stays empty when
     * there are no buckets or users, or no default mapping matches.
     */
    public Map<StorageUserCredential, List<BucketEx>> listBucketsByStorageTenantId(String storageTenantId, String tenantId) {

        StorageTenant storageTenant = platformService.getStorageTenant(Tenant.fromId(tenantId));
        if (storageTenant == null) {
            return Collections.emptyMap();
        }

        Map<StorageUserCredential, List<BucketEx>> result = new HashMap<>();

        if (!EcsCommonUtil.isIamUserStrategy()) {
            return super.getBucketsResult(Collections.singletonList(storageTenant));
        }

        Map<String, List<BucketList.BucketMeta>> bucketList =
                adminClient.listAllBuckets(storageTenantId);

        List<StorageUser> storageUsers = adminClient.listUsers(storageTenant.getGroupId(), false);

        // entrySet() is called on bucketList first, so the admin client must return a non-null
        // map.
        if (CollectionUtils.isNotEmpty(bucketList.entrySet())
                && storageUsers != null
        ) {
            // The helper fills this list in place and stores it as the value of the single result
            // entry.
            List<BucketEx> bucketExList = new ArrayList<>();
            getBucketsResult(result, bucketList, tenantId, storageTenantId, storageUsers, bucketExList);
        }

        return result;
    }

    /**
     * Adds at most one entry to result: a credential built from the matching default mapping,
     * paired with every bucket in bucketList.
     */
    private void getBucketsResult(Map<StorageUserCredential, List<BucketEx>> result,
                                          Map<String, List<BucketList.BucketMeta>> bucketList,
                                          String tenantId, String storageTenantId,
                                          List<StorageUser> storageUsers,
                                          List<BucketEx> bucketExList
    ) {
        List<PlatformUserMapping> defaultMappings = platformUserMappingRepository
                .findAllByTenantIdAndPlatformAndDefaultMapping(tenantId, ContextHolder.getPlatformName(), true);
        UserMapping mapping = null;


        // The loop stops at the first mapping whose canonical id belongs to a storage user, so the
        // order of defaultMappings decides the winner. For example, with mappings for A then B and
        // users holding both ids, A is used.
        for (PlatformUserMapping defaultMapping : defaultMappings) {
            String canonicalId = defaultMapping.getPlatformCanonicalId();
            if (CollectionUtils.isNotEmpty(storageUsers) && storageUsers.stream()
                    .anyMatch(storageUser -> storageUser.getCanonicalUserId()
                            .equals(canonicalId))
            ) {
                mapping = userExchangeService.getMappingByCanonicalId(tenantId, canonicalId);
                break;
            }
        }

        if (null != mapping) {
            // The immutable credential is looked up through the ECS credential service using the
            // mapping's user name and storage user id.
            S3Credential s3Credential = platformBeanFactory
                    .getPlatformBean(PlatformType.ECS, CredentialService.class)
                    .getImmutableCredential(tenantId, storageTenantId, mapping.getUserName(),
                            mapping.getStorageUserId());
            StorageUserCredential storageUserCredential = buildStorageUserCredential(tenantId, storageTenantId,
                    s3Credential, TenantUser.Role.TENANT_ADMIN);
            // Buckets from every entry of bucketList are flattened into one list, and each is
            // built from its metadata with the same credential.
            bucketList.entrySet()
                    .forEach(entry -> bucketExList.addAll(entry.getValue()
                            .stream()
                            .map(meta -> BucketEx.fromMeta(PlatformType.ECS.name(), meta, storageUserCredential))
                            .collect(Collectors.toList())));

            // The credential object is the HashMap key, so later lookups depend on
            // StorageUserCredential's equals and hashCode.
            result.put(storageUserCredential, bucketExList);
        }
    }

    /**
     * The builder chain sets source, tenant ids, role and keys only; user name and user id stay
     * unset.
     */
    private StorageUserCredential buildStorageUserCredential(String tenantId, String storageTenantId,
            S3Credential s3Credential, TenantUser.Role role) {
        return new StorageCredentialBuilder()
                .sourceType(IdentitySource.SYSTEM)
                .tenantId(tenantId)
                .platformTenantId(storageTenantId)
                .userRole(role)
                .accessKey(s3Credential.getAccessKey())
                .secretKey(s3Credential.getSecretKey())
                .build();
    }

    /**
     * Key encoding counts as missing when the version read at startup is not an IAM-supported
     * version relative to the configured IAM version.
     */
    protected boolean keyEncodeMissedByPlatform() {
        return !EcsCommonUtil.isIamSupportedEcsVersion(ecsVersion, env.getEcsIamVersion());
    }

    protected String getUserIdWithBucket(String userId) {
        return IdUtils.userNameSubByAt(userId);
    }

    @Override
    public PlatformType platform() {
        return PlatformType.ECS;
    }


    /**
     * Registered as a component so the factory can inject it and it can receive the namespace
     * handler. The SDK calls beforeExecution once for each request made by the factory's clients.
     */
    @Component
    public static class EcsRequestHandler extends RequestHandler2 {

        @Autowired
        EcsNamespaceHandler ecsNamespaceHandler;

        @Override
        public AmazonWebServiceRequest beforeExecution(AmazonWebServiceRequest request) {
            Authentication auth = SecurityContextHolder.getContext().getAuthentication();

            // Anonymous callers carry no tenant, so the namespace comes from the handler context
            // filled by EcsAspect. Any other authentication must have a TenantUser principal,
            // whose tenant id becomes the namespace. A job has no caller: its requests carry no
            // namespace, and ECS takes that of the key's user.
            if (auth instanceof AnonymousAuthenticationToken) {
                request.putCustomRequestHeader("x-emc-namespace", ecsNamespaceHandler.getContextNamespace());
            } else if (auth != null) {
                request.putCustomRequestHeader("x-emc-namespace",
                        ((TenantUser) auth.getPrincipal()).getTenant().getId());
            }
            return super.beforeExecution(request);
        }
    }
}
