/*
 * Implements the S3Client operations on top of the AWS SDK for Java v1. Each operation builds an
 * SDK request from the service's own models and obtains an AmazonS3 client for the caller's
 * StorageUserCredential. It then sends the request through retrieveResponse or
 * retrieveVoidResponse, paired with the matching S3CredentialFailOverHelper operation, and
 * converts the reply back into service models. Version listings are requested URL-encoded and
 * decoded page by page unless a subclass turns that off. Delete-all walks version pages and sends
 * one batch delete per page, reporting progress through the nested ProgressReporter. Bucket
 * inventory across storage tenants goes through adminClient and the user-mapping repository, while
 * subclasses adjust behaviour through the protected hooks that do nothing by default.
 */
package com.vmware.voss.client.impl;

import com.amazonaws.client.builder.ExecutorFactory;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.internal.BucketNameUtils;
import com.amazonaws.services.s3.model.AccessControlList;
import com.amazonaws.services.s3.model.AmazonS3Exception;
import com.amazonaws.services.s3.model.Bucket;
import com.amazonaws.services.s3.model.BucketVersioningConfiguration;
import com.amazonaws.services.s3.model.CannedAccessControlList;
import com.amazonaws.services.s3.model.CopyObjectRequest;
import com.amazonaws.services.s3.model.CopyObjectResult;
import com.amazonaws.services.s3.model.CreateBucketRequest;
import com.amazonaws.services.s3.model.DeleteBucketRequest;
import com.amazonaws.services.s3.model.DeleteObjectRequest;
import com.amazonaws.services.s3.model.DeleteObjectsRequest;
import com.amazonaws.services.s3.model.DeleteObjectsResult;
import com.amazonaws.services.s3.model.DeleteVersionRequest;
import com.amazonaws.services.s3.model.GetBucketAclRequest;
import com.amazonaws.services.s3.model.GetBucketVersioningConfigurationRequest;
import com.amazonaws.services.s3.model.GetObjectAclRequest;
import com.amazonaws.services.s3.model.GetObjectMetadataRequest;
import com.amazonaws.services.s3.model.GetObjectRequest;
import com.amazonaws.services.s3.model.HeadBucketRequest;
import com.amazonaws.services.s3.model.HeadBucketResult;
import com.amazonaws.services.s3.model.ListNextBatchOfVersionsRequest;
import com.amazonaws.services.s3.model.ListObjectsV2Request;
import com.amazonaws.services.s3.model.ListObjectsV2Result;
import com.amazonaws.services.s3.model.ListVersionsRequest;
import com.amazonaws.services.s3.model.MultiObjectDeleteException;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.ObjectTagging;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.amazonaws.services.s3.model.PutObjectResult;
import com.amazonaws.services.s3.model.S3Object;
import com.amazonaws.services.s3.model.S3VersionSummary;
import com.amazonaws.services.s3.model.SSEAwsKeyManagementParams;
import com.amazonaws.services.s3.model.SSECustomerKey;
import com.amazonaws.services.s3.model.SetBucketAclRequest;
import com.amazonaws.services.s3.model.SetBucketVersioningConfigurationRequest;
import com.amazonaws.services.s3.model.SetObjectAclRequest;
import com.amazonaws.services.s3.model.Tag;
import com.amazonaws.services.s3.model.VersionListing;
import com.amazonaws.services.s3.transfer.TransferManager;
import com.amazonaws.services.s3.transfer.TransferManagerBuilder;
import com.amazonaws.services.s3.transfer.Upload;
import com.vmware.voss.AppEnv;
import com.vmware.voss.PlatformType;
import com.vmware.voss.client.AdminClient;
import com.vmware.voss.client.S3Client;
import com.vmware.voss.config.ContextHolder;
import com.vmware.voss.converter.ClientObjectConverter;
import com.vmware.voss.converter.S3EntityConverter;
import com.vmware.voss.converter.VersioningConverter;
import com.vmware.voss.data.model.PlatformUserMapping;
import com.vmware.voss.data.model.TenantInfo;
import com.vmware.voss.data.repository.PlatformUserMappingRepository;
import com.vmware.voss.data.repository.TenantInfoRepository;
import com.vmware.voss.error.BadRequestException;
import com.vmware.voss.error.ErrorCategory;
import com.vmware.voss.error.ForbiddenException;
import com.vmware.voss.error.InvalidArgumentException;
import com.vmware.voss.error.NoSuchResourceException;
import com.vmware.voss.error.NotFoundException;
import com.vmware.voss.error.NotImplementedException;
import com.vmware.voss.error.OssException;
import com.vmware.voss.error.VossException;
import com.vmware.voss.factory.PlatformBeanFactory;
import com.vmware.voss.handler.impl.task.TaskHelper;
import com.vmware.voss.helper.ListBucketResultBuilder;
import com.vmware.voss.helper.ListBucketResultExBuilder;
import com.vmware.voss.i18n.MessageBundle;
import com.vmware.voss.logging.LoggingHelper;
import com.vmware.voss.model.CannedAcl;
import com.vmware.voss.model.ConditionalRequestsConfig;
import com.vmware.voss.model.EncryptionConfig;
import com.vmware.voss.model.IdentitySource;
import com.vmware.voss.model.S3Credential;
import com.vmware.voss.model.StoragePolicy;
import com.vmware.voss.model.Task;
import com.vmware.voss.model.TempUrl;
import com.vmware.voss.model.Tenant;
import com.vmware.voss.model.TenantUser;
import com.vmware.voss.model.internal.BucketList;
import com.vmware.voss.model.internal.StorageCredentialBuilder;
import com.vmware.voss.model.internal.StorageTenant;
import com.vmware.voss.model.internal.StorageUser;
import com.vmware.voss.model.internal.StorageUserCredential;
import com.vmware.voss.model.s3.AccessControlPolicy;
import com.vmware.voss.model.s3.AclSetting;
import com.vmware.voss.model.s3.BucketEx;
import com.vmware.voss.model.s3.CopyRequest;
import com.vmware.voss.model.s3.DeleteError;
import com.vmware.voss.model.s3.ListBucketResult;
import com.vmware.voss.model.s3.ListVersionsResult;
import com.vmware.voss.model.s3.MultiObjectDelete;
import com.vmware.voss.model.s3.MultiObjectDeleteResult;
import com.vmware.voss.model.s3.MultiObjectDeleteResultEx;
import com.vmware.voss.model.s3.ObjectBriefEx;
import com.vmware.voss.model.s3.ObjectEncryptionConfig;
import com.vmware.voss.model.s3.ObjectRef;
import com.vmware.voss.model.s3.Range;
import com.vmware.voss.model.s3.VersioningConfiguration;
import com.vmware.voss.service.DeleteAllOptions;
import com.vmware.voss.service.ListObjectOptions;
import com.vmware.voss.service.ListVersionOptions;
import com.vmware.voss.service.PlatformService;
import com.vmware.voss.service.StoragePolicyService;
import com.vmware.voss.service.TaskService;
import com.vmware.voss.service.TenantAliasService;
import com.vmware.voss.service.TenantService;
import com.vmware.voss.service.impl.S3RequestUtils;
import com.vmware.voss.util.DateTimeHelper;
import com.vmware.voss.util.StorageClientHelper;
import com.vmware.voss.util.UriHelper;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.util.CollectionUtils;

public abstract class S3ClientImpl extends S3ClientBase implements S3Client {
    private static final Logger logger = LoggerFactory.getLogger(S3ClientImpl.class);
    /**
     * Read limit for the SDK's mark/reset buffer on put requests: 1024 * 1024 + 1 = 1,048,577
     * bytes, so a retried upload can rewind at most this many bytes of the content stream.
     */
    private static final int CLIENT_BUF_SIZE = 1024 * 1024 + 1;
    /**
     * Shared debug format for every version-listing page request; its first placeholder takes the
     * prefix and its second the bucket name.
     */
    public static final String LIST_VERSIONS_WITH_PREFIX_IN_BUCKET = "List versions with prefix {} in bucket {}";

    protected AdminClient adminClient;

    @Autowired
    TenantAliasService tenantAliasService;

    @Autowired
    protected PlatformService platformService;

    @Autowired
    PlatformBeanFactory platformBeanFactory;

    @Autowired
    protected TenantService tenantService;

    @Autowired
    StoragePolicyService storagePolicyService;

    @Autowired
    PlatformUserMappingRepository platformUserMappingRepository;

    @Autowired
    protected TenantInfoRepository tenantInfoRepository;

    @Autowired
    AppEnv appEnv;

    @Override
    public AmazonS3 getAwsS3Client(StorageUserCredential credential) {
        // A null region passes through to getEndpointConfig(region), which picks the endpoint for
        // that case.
        return getAwsS3Client(credential, null);
    }

    @Override
    public AmazonS3 getAwsS3Client(StorageUserCredential credential, String region) {
        // Logging happens on every client lookup, before the factory call, so the log shows which
        // tenant, owner and access key a request ran as.
        logGetAwsS3Client(credential);
        // Client settings, endpoint and request handler all come from the base class; the factory
        // receives them together with the credential and returns the client.
        return s3ClientFactory.getAwsS3Client(credential, getClientConfig(),
                getEndpointConfig(region), getRequestHandler());
    }

    @Override
    public AmazonS3 getNewAwsS3Client(StorageUserCredential credential) {
        // Goes through the factory's getNewAwsS3Client instead of getAwsS3Client, and uses the
        // endpoint config without a region; createObjectByTransferManager relies on this for a
        // client that its TransferManager can shut down.
        return s3ClientFactory.getNewAwsS3Client(credential, getClientConfig(),
                getEndpointConfig(), getRequestHandler());
    }

    protected void logGetAwsS3Client(StorageUserCredential credential) {
        // The guard avoids computing tenant, owner and the masked secret when debug is off; the
        // secret key is only ever logged through LoggingHelper.mask.
        if (logger.isDebugEnabled()) {
            logger.debug("Obtain S3 client by credential {} | {} | {} | {}",
                    getCredTenant(credential),
                    getCredOwner(credential),
                    credential.getAccessKey(),
                    LoggingHelper.mask(credential.getSecretKey()));
        }
    }

    @Override
    public Map<StorageUserCredential, List<BucketEx>> listBucketsByOwners(List<String> includedTenants) {
        // A null list from the platform service means there is nothing to report, so an empty map
        // is returned rather than failing.
        List<StorageTenant> storageTenants = platformService.listStorageTenants();
        if (storageTenants == null) return Collections.emptyMap();

        // A null or empty includedTenants keeps every storage tenant; otherwise a storage tenant
        // stays only if at least one of its mapped tenant ids is in the list.
        storageTenants = storageTenants.stream()
                .filter(t -> CollectionUtils.isEmpty(includedTenants)
                        || isStorageTenantIncluded(includedTenants, t))
                .collect(Collectors.toList());

        return getBucketsResult(storageTenants);
    }

    @Override
    public Map<StorageUserCredential, List<BucketEx>> listBucketsByStorageTenantId(String storageTenantId, String tenantId) {
        // Only tenantId is used to find the storage tenant; a missing storage tenant yields an
        // empty map.
        StorageTenant storageTenant = platformService.getStorageTenant((Tenant.fromId(tenantId)));
        if (storageTenant == null) return Collections.emptyMap();

        return getBucketsResult(Collections.singletonList(storageTenant));
    }

    @Override
    public Map<String, Set<TenantInfo>> listStorageTenantsByTenantIds(List<TenantInfo> includedTenants) {
        // Both an empty filter and an empty platform list short-circuit to an empty map, so
        // callers never see null here.
        if (CollectionUtils.isEmpty(includedTenants)) return Collections.emptyMap();

        List<StorageTenant> storageTenants = platformService.listStorageTenants();
        if (CollectionUtils.isEmpty(storageTenants)) return Collections.emptyMap();

        // Indexes the requested tenants by id; Collectors.toMap throws IllegalStateException if
        // two TenantInfo entries share an id, so ids must be distinct.
        Map<String, TenantInfo> includedTenantIds = includedTenants.stream()
                .collect(Collectors.toMap(TenantInfo::getId, Function.identity()));

        Map<String, Set<TenantInfo>> storageTenantsMap = new HashMap<>();
        // Each storage tenant adds at most one entry, keyed by its group id, holding the requested
        // tenants mapped to it.
        storageTenants.forEach( t ->
                getAndUpdateStorageTenantIncluded(includedTenantIds, t, storageTenantsMap)
        );

        return storageTenantsMap;
    }

    @Override
    public String headBucket(String bucketName, StorageUserCredential credential) {
        AmazonS3 client = getAwsS3Client(credential);
        try {
            // Returns the bucket's region from a HEAD request, or null when the call yields no
            // result.
            HeadBucketResult result = retrieveResponse(client, credential,
                    S3CredentialFailOverHelper.headBucket, new HeadBucketRequest(bucketName));
            return result == null ? null : result.getBucketRegion();
        } catch (AmazonS3Exception e) {
            // A 404 becomes a NO_SUCH_BUCKET error and a 403 becomes a forbidden error; any other
            // S3 status is swallowed and reported as a null region.
            if (HttpStatus.NOT_FOUND.value() == e.getStatusCode()) {
                throw new NoSuchResourceException(ErrorCategory.NO_SUCH_BUCKET, bucketName);
            }
            if (HttpStatus.FORBIDDEN.value() == (e.getStatusCode())) {
                throw new ForbiddenException("PLATFORM_BUCKET_NOT_ACCESSIBLE", bucketName);
            }
            return null;
        }
    }

    @Override
    public List<BucketEx> listBuckets(StorageUserCredential credential) {
        AmazonS3 client = getAwsS3Client(credential);
        // Lists every bucket visible to the credential with no request parameters; each SDK Bucket
        // is converted together with the credential so the result carries its owner context.
        List<Bucket> buckets = retrieveResponseWithoutRequest(client, credential,
                S3CredentialFailOverHelper.listBucketsWithNoParam);
        return buckets.stream()
                .map(bucket -> S3EntityConverter.fromS3Model(bucket, credential))
                .collect(Collectors.toList());
    }

    @Override
    public List<BucketEx> listSharedBuckets(StorageUserCredential credential) {
        throw new NotImplementedException();
    }

    @Override
    public BucketEx getBucket(String bucketName, StorageUserCredential credential) {
        BucketEx bucket = new BucketEx();
        AmazonS3 client = getAwsS3Client(credential);
        // A HEAD request supplies only the region; the name is copied from the argument and no
        // other bucket fields are filled in.
        HeadBucketResult head = retrieveResponse(client, credential, S3CredentialFailOverHelper.headBucket,
                new HeadBucketRequest(bucketName));
        bucket.setName(bucketName);
        bucket.setRegion(head.getBucketRegion());
        return bucket;
    }

    @Override
    public BucketEx createBucket(BucketEx bucket, StorageUserCredential credential) {
        // Building the request validates the bucket name first, so an invalid name fails before
        // any client or network call.
        CreateBucketRequest req = generateCreateBucketRequest(bucket);
        // For this one platform type a custom policy-id header carries the tenant's storage
        // policy, falling back to the region default; the addCustomRequestHeaderIfNotBlank name
        // suggests a blank id adds no header.
        if (platform() == PlatformType.CLOUDIAN) {
            S3RequestUtils.addCustomRequestHeaderIfNotBlank(req, "x-gmt-policyid", getStoragePolicyId(appEnv.getRegion(), credential));
        }
        // The client is built for the requested bucket region, not the default, so the create goes
        // to that region's endpoint.
        AmazonS3 client = getAwsS3Client(credential, bucket.getRegion());
        // Order matters: the subclass hook may still change the request, then the bucket is
        // created and filled with owner data, and finally a HEAD reads back the region actually
        // assigned.
        preCreateBucket(bucket, req);
        createBucket(bucket, req, credential, client);
        return postCreateBucket(bucket, client);
    }

    @Override
    public BucketEx updateBucketMetadata(String bucket, Map<String, String> userMetadata,
            StorageUserCredential credential) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void deleteBucket(String bucketName, StorageUserCredential credential) {
        AmazonS3 client = getAwsS3Client(credential);
        // Deletion is a single void call; errors from the SDK propagate to the caller unchanged.
        retrieveVoidResponse(client, credential, S3CredentialFailOverHelper.deleteBucket,
                new DeleteBucketRequest(bucketName));
    }

    @Override
    public AccessControlPolicy getBucketAcl(String bucketName, StorageUserCredential credential) {
        AmazonS3 client = getAwsS3Client(credential);
        // Reads the bucket ACL in SDK form and converts it to the service's AccessControlPolicy.
        AccessControlList acl = retrieveResponse(client, credential, S3CredentialFailOverHelper.getBucketAcl,
                new GetBucketAclRequest(bucketName));
        return S3EntityConverter.fromAccessControlList(acl);
    }

    @Override
    public void setBucketAcl(String bucketName, AccessControlPolicy policy,
                             StorageUserCredential credential) {
        // The full policy is converted to an SDK AccessControlList, which replaces the bucket's
        // whole ACL in one request.
        AccessControlList acl = S3EntityConverter.toAccessControlList(policy);
        SetBucketAclRequest request = new SetBucketAclRequest(bucketName, acl);
        AmazonS3 client = getAwsS3Client(credential);
        retrieveVoidResponse(client, credential, S3CredentialFailOverHelper.setBucketAcl, request);
    }

    @Override
    public void setBucketAcl(String bucketName, CannedAcl cannedAcl,
                             StorageUserCredential credential) {
        // Canned ACL variant: only the predefined grant set is sent, with no explicit grants.
        CannedAccessControlList acl = S3EntityConverter.toCannedAccessControlList(cannedAcl);
        SetBucketAclRequest request = new SetBucketAclRequest(bucketName, acl);
        AmazonS3 client = getAwsS3Client(credential);
        retrieveVoidResponse(client, credential, S3CredentialFailOverHelper.setBucketAcl, request);
    }

    @Override
    public ListVersionsResult.VersionSummary getVersion(String bucketName, String prefix, String versionId,
            StorageUserCredential credential) {
        // Scans every version under the prefix page by page and returns the first summary whose
        // version id matches, or null when none matches.
        if (logger.isDebugEnabled()) {
            logger.debug("Get version {} with prefix {} in bucket {}", versionId, prefix, bucketName);
        }

        AmazonS3 client = getAwsS3Client(credential);
        // URL encoding is requested so that keys with unusual characters survive the response;
        // doS3ListVersions decodes them again.
        ListVersionsRequest req = new ListVersionsRequest()
                .withBucketName(bucketName)
                .withPrefix(prefix)
                .withEncodingType("url");

        if (logger.isDebugEnabled()) {
            logger.debug(LIST_VERSIONS_WITH_PREFIX_IN_BUCKET, prefix, bucketName);
        }
        VersionListing s3Result = doS3ListVersions(req, credential, client);

        // The first page is checked before any further request, so a match there costs a single
        // listing call.
        for (S3VersionSummary versionSummary : s3Result.getVersionSummaries()) {
            if (StringUtils.equals(versionSummary.getVersionId(), versionId)) {
                return S3EntityConverter.fromS3Model(versionSummary);
            }
        }

        // Pages are fetched only while the listing is truncated; the loop stops at the first
        // match, so later pages are never requested.
        while (s3Result.isTruncated()) {
            if (logger.isDebugEnabled()) {
                logger.debug(LIST_VERSIONS_WITH_PREFIX_IN_BUCKET, prefix, bucketName);
            }
            s3Result = doS3ListNextBatchOfVersions(s3Result, client);

            for (S3VersionSummary versionSummary : s3Result.getVersionSummaries()) {
                if (StringUtils.equals(versionSummary.getVersionId(), versionId)) {
                    return S3EntityConverter.fromS3Model(versionSummary);
                }
            }
        }

        return null;
    }

    @Override
    public ListVersionsResult listVersions(String bucketName, ListVersionOptions options,
            StorageUserCredential credential) {
        // Caps the page size at the configured maximum, e.g. a configured 1000 and a requested
        // 5000 give 1000 keys; the smaller value is cast to int for the SDK.
        int maxKeys = (int) Math.min(s3Config.getMaxObjectKeys(), options.getMaxKeys());
        AmazonS3 client = getAwsS3Client(credential);
        // Key and version-id markers from the options let a caller resume where a previous page
        // ended; only one page is returned.
        ListVersionsRequest req = new ListVersionsRequest()
                .withBucketName(bucketName)
                .withPrefix(options.getPrefix())
                .withDelimiter(options.getDelimiter())
                .withMaxResults(maxKeys)
                .withEncodingType("url")
                .withKeyMarker(options.getKeyMarker())
                .withVersionIdMarker(options.getVersionIdMarker());
        // Keys and the next key marker are URL-decoded before conversion, unless
        // keyEncodeMissedByPlatform is true.
        VersionListing s3Result = doS3ListVersions(req, credential, client);
        return S3EntityConverter.fromS3Model(s3Result);
    }

    @Override
    public ListVersionsResult listAllVersions(String bucketName, String prefix, boolean onlyLatest,
                                               StorageUserCredential credential) {
        // Collects every version under the prefix into one result, following truncated listings
        // until the last page.
        if (logger.isDebugEnabled()) {
            logger.debug("List all versions with prefix {} in bucket {}; and onlyLatest is {}",
                    prefix, bucketName, onlyLatest);
        }

        AmazonS3 client = getAwsS3Client(credential);
        ListVersionsRequest req = new ListVersionsRequest()
                .withBucketName(bucketName)
                .withPrefix(prefix)
                .withEncodingType("url");

        // Only the name is set on the result; truncation flags and markers are not copied, since
        // the whole listing is returned at once.
        ListVersionsResult result = new ListVersionsResult();
        result.setName(bucketName);

        if (logger.isDebugEnabled()) {
            logger.debug(LIST_VERSIONS_WITH_PREFIX_IN_BUCKET, prefix, bucketName);
        }
        VersionListing s3Result = doS3ListVersions(req, credential, client);

        // With onlyLatest true only the current version of each key is kept (delete markers that
        // are latest included); with false every version and delete marker is kept.
        result.getVersionSummaries().addAll(
                s3Result.getVersionSummaries().stream()
                        .filter(s3VersionSummary -> !onlyLatest || s3VersionSummary.isLatest())
                        .map(S3EntityConverter::fromS3Model)
                        .collect(Collectors.toList()));

        // Each further page is filtered with the same rule and appended in order, so the result
        // keeps the listing order across pages.
        while (s3Result.isTruncated()) {
            if (logger.isDebugEnabled()) {
                logger.debug(LIST_VERSIONS_WITH_PREFIX_IN_BUCKET, prefix, bucketName);
            }
            s3Result = doS3ListNextBatchOfVersions(s3Result, client);

            result.getVersionSummaries().addAll(
                    s3Result.getVersionSummaries().stream()
                            .filter(s3VersionSummary -> !onlyLatest || s3VersionSummary.isLatest())
                            .map(S3EntityConverter::fromS3Model)
                            .collect(Collectors.toList()));
        }

        return result;
    }

    @Override
    public ListVersionsResult listBatchVersions(String bucketName, String prefix, boolean onlyLatest,
            StorageUserCredential credential, ListVersionsResult lastResult) {
        // Returns one more page each call, using lastResult as the cursor; lastResult is changed
        // in place and returned, and its summaries grow with each call.
        AmazonS3 client = getAwsS3Client(credential);
        ListVersionsRequest req = new ListVersionsRequest()
                .withBucketName(bucketName)
                .withPrefix(prefix)
                .withEncodingType("url");

        VersionListing s3Result = new VersionListing();

        // A result that is not truncated starts a fresh listing from the first page; a caller must
        // therefore stop once a returned result is not truncated, or the next call starts over.
        if (!lastResult.isTruncated()) {
            lastResult.setName(bucketName);
            s3Result = doS3ListVersions(req, credential, client);
        }
        else {
            // Rebuilds an SDK VersionListing from the markers stored in lastResult so the SDK can
            // request the page after them.
            populateVersionListing(lastResult, s3Result, req);
            s3Result = doS3ListNextBatchOfVersions(s3Result, client);
        }

        populateListVersionsResult(lastResult, s3Result, onlyLatest);
        return lastResult;
    }

    private void populateVersionListing(ListVersionsResult lastResult, VersionListing s3Result,
                                               ListVersionsRequest request)
    {
        // Copies cursor state into an empty VersionListing; the next-key and next-version-id
        // markers decide where the following page begins.
        s3Result.setNextKeyMarker(lastResult.getNextKeyMarker());
        s3Result.setNextVersionIdMarker(lastResult.getNextVersionIdMarker());
        s3Result.setBucketName(lastResult.getName());
        s3Result.setMaxKeys(lastResult.getMaxKeys());
        s3Result.setTruncated(lastResult.isTruncated());
        // Encoding type and prefix come from the new request, since ListVersionsResult does not
        // hold them.
        s3Result.setEncodingType(request.getEncodingType());
        s3Result.setPrefix(request.getPrefix());
    }

    private void populateListVersionsResult(ListVersionsResult lastResult,
            VersionListing s3Result, boolean onlyLatest) {
        // Stores the new page's truncation flag and markers on lastResult so that the next call
        // can continue from this page.
        lastResult.setTruncated(s3Result.isTruncated());
        lastResult.setNextKeyMarker(s3Result.getNextKeyMarker());
        lastResult.setNextVersionIdMarker(s3Result.getNextVersionIdMarker());
        lastResult.setMaxKeys(s3Result.getMaxKeys());
        // Appends rather than replaces, so summaries from earlier pages stay in lastResult.
        lastResult.getVersionSummaries().addAll(
                s3Result.getVersionSummaries().stream()
                        .filter(s3VersionSummary -> !onlyLatest || s3VersionSummary.isLatest())
                        .map(S3EntityConverter::fromS3Model)
                        .collect(Collectors.toList()));
    }

    @Override
    public List<ObjectBriefEx> listBatchLatestVersionsAsObjects(String bucketName, boolean getMetadata,
            StorageUserCredential credential, ListVersionsResult result) {
        // The prefix is always null and onlyLatest always true, so each batch covers the whole
        // bucket's current versions; objectList holds only the summaries gathered so far.
        result = listBatchVersions(bucketName, null, true, credential, result);
        List<ObjectBriefEx> objectList = result.getVersionSummaries().stream()
                .map(VersioningConverter::toObjectBriefEx)
                .collect(Collectors.toList());
        populateObjectBriefList(bucketName, getMetadata, credential, objectList);
        return objectList;
    }

    @Override
    public void populateObjectBriefList(String bucketName, boolean getMetadata,
            StorageUserCredential credential, List<ObjectBriefEx> objectList) {
        // Maps key to entry; on a duplicate key the later entry wins, and that entry is the one
        // that receives fetched metadata.
        Map<String, ObjectBriefEx> objectMap = objectList.stream()
                .collect(Collectors.toMap(ObjectRef::getKey, o -> o, (v1, v2) -> v2));

        objectList.forEach(obj -> {
            // Every entry gets tenant, bucket path and full path, even when metadata is not
            // fetched.
            populateObjectBrief(credential.getTenantId(), bucketName, obj);
            // Metadata is fetched only when requested and the entry has a non-null false
            // versionDeleted flag; a null flag skips the fetch.
            if (getMetadata && obj.getVersionDeleted() != null && !obj.getVersionDeleted()) {
                try {
                    // A HEAD for that exact version with no encryption config; content, content
                    // type and custom metadata are then copied onto the entry with the same key.
                    ObjectBriefEx objectDetail = getObject(bucketName, obj.getKey(), obj.getVersionId(), null, credential);
                    ObjectBriefEx origin = objectMap.get(objectDetail.getKey());
                    populateObjectDetail(objectDetail, origin);
                } catch (AmazonS3Exception e) {
                    if (logger.isDebugEnabled()) {
                        logger.debug(String.format("Failed to read object %s/%s with version id %s by user %s.",
                                bucketName, obj.getKey(), obj.getVersionId(), credential.getUserId()), e);
                    }
                }
            }
        });
    }

    @Override
    public List<ObjectBriefEx> listLatestVersionsAsObjects(String bucketName,
                                                           boolean getMetadata,
                                                           StorageUserCredential credential) {
        // Lists all current versions of the whole bucket in one go, then fills the same fields as
        // the batch variant.
        List<ObjectBriefEx> objectList = listAllVersions(bucketName, null, true, credential)
                .getVersionSummaries().stream()
                .map(VersioningConverter::toObjectBriefEx)
                .collect(Collectors.toList());
        populateObjectBriefList(bucketName, getMetadata, credential, objectList);
        return objectList;
    }

    @Override
    public ListBucketResult listObjects(BucketEx bucketEx, ListObjectOptions options, StorageUserCredential credential,
                                        TenantUser currentUser) {
        // Page size is the smaller of the configured maximum and the requested value, e.g. 1000
        // and 200 give 200.
        int maxKeys = (int) Math.min(s3Config.getMaxObjectKeys(), options.getMaxKeys());
        AmazonS3 client = getAwsS3Client(credential);
        ListObjectsV2Request req = new ListObjectsV2Request()
                .withBucketName(bucketEx.getName())
                .withFetchOwner(options.isFetchOwner())
                .withPrefix(options.getPrefix())
                .withDelimiter(options.getDelimiter())
                .withStartAfter(options.getStartAfter())
                .withMaxKeys(maxKeys)
                .withRequesterPays(options.isRequesterPays());
        
        // A blank token is not set, so a first-page request carries no continuation token.
        if (StringUtils.isNotBlank(options.getContinuationToken())) {
            req.setContinuationToken(options.getContinuationToken());
        }
        
        ListObjectsV2Result result = retrieveResponse(client, credential, S3CredentialFailOverHelper.listObjects, req);
        
        // Standard mode returns the plain S3 listing shape; otherwise the extended builder adds
        // bucket, environment and current-user details.
        if (options.isStandardResult()) {
            return new ListBucketResultBuilder(options).s3Result(result).build();
        } else {
            return new ListBucketResultExBuilder(bucketEx, options, env).s3Result(result).currentUser(currentUser)
                    .build();
        }
    }

    @Override
    public List<ObjectBriefEx> getObjectBriefList(ListObjectsV2Result listObjectsV2Result, boolean getUserMetadata,
                                                  StorageUserCredential credential) {
        // Converts one listing page; keys within a page are distinct, which Collectors.toMap needs
        // because it throws on duplicates without a merge function.
        List<ObjectBriefEx> objects = listObjectsV2Result.getObjectSummaries().stream()
                .map(ClientObjectConverter::fromS3ObjectSummary).collect(Collectors.toList());
        Map<String, ObjectBriefEx> map = objects.stream()
                .collect(Collectors.toMap(ObjectRef::getKey, o -> o));
        objects.forEach(obj -> {
                    populateObjectBrief(credential.getTenantId(), listObjectsV2Result.getBucketName(), obj);
                    if (getUserMetadata) {
                        try {
                            // The third argument is the encryption config, null here, so this
                            // HEADs the current version; failures are logged at debug and skipped.
                            ObjectBriefEx objectDetail = getObject(
                                    listObjectsV2Result.getBucketName(),
                                    obj.getKey(),
                                    null,
                                    credential);
                            ObjectBriefEx origin = map.get(objectDetail.getKey());
                            populateObjectDetail(objectDetail, origin);
                        }
                        catch (AmazonS3Exception e) {
                            if (logger.isDebugEnabled()) {
                                logger.debug(String.format("Failed to read object %s/%s by user %s.",
                                        listObjectsV2Result.getBucketName(), obj.getKey(), credential.getUserId()), e);
                            }
                        }
                    }
                });

        return objects;
    }

    @Override
    public List<ObjectBriefEx> listObjects(String bucketName, boolean getUserMetadata,
                                           StorageUserCredential credential) {
        // Lists the entire bucket through every continuation page before any per-object metadata
        // request is made.
        List<ObjectBriefEx> storageObjects = browseObjects(bucketName, credential);
        // Built for lookup by key; keys across one bucket listing are distinct, as
        // Collectors.toMap requires here.
        Map<String, ObjectBriefEx> map = storageObjects.stream()
                .collect(Collectors.toMap(ObjectRef::getKey, o -> o));
        storageObjects.forEach(obj -> {
            populateObjectBrief(credential.getTenantId(), bucketName, obj);
            if (getUserMetadata) {
                try {
                    // HEADs the current version of each object with no encryption config; for n
                    // objects this is n extra requests when getUserMetadata is true.
                    ObjectBriefEx objectDetail = getObject(bucketName, obj.getKey(), null, credential);
                    ObjectBriefEx origin = map.get(objectDetail.getKey());
                    populateObjectDetail(objectDetail, origin);
                }
                catch (AmazonS3Exception e) {
                    if (logger.isDebugEnabled()) {
                        logger.debug(String.format("Failed to read object %s/%s by user %s.",
                                bucketName, obj.getKey(), credential.getUserId()), e);
                    }
                }
            }
        });
        return storageObjects;
    }

    /**
     * Copies content, content type and custom metadata from a fetched object onto the listed
     * entry; origin must not be null.
     */
    private void populateObjectDetail(ObjectBriefEx objectDetail, ObjectBriefEx origin) {
            origin.setContent(objectDetail.getContent());
            origin.setContentType(objectDetail.getContentType());
            origin.setCustomMetadata(objectDetail.getCustomMetadata());
    }

    private void populateObjectBrief(String tenant, String bucket, ObjectBriefEx origin) {
        // The path is the bucket path plus "/" plus key, e.g. bucket path P and key a/b.txt give
        // P/a/b.txt.
        origin.setTenant(tenant);
        origin.setBucketPath(StorageClientHelper.getBucketPath(ContextHolder.getPlatformName(), bucket));
        origin.setPath(origin.getBucketPath() + "/" + origin.getKey());
    }

    @Override
    public ObjectBriefEx getObject(String bucketName, String objectName, ObjectEncryptionConfig encryptionConfig,
            StorageUserCredential credential) {
        // Current version, no requester-pays flag; delegates through the overload chain to the
        // HEAD-based getObject.
        return getObject(bucketName, objectName, null, encryptionConfig, credential);
    }

    @Override
    public ObjectBriefEx getObject(String bucketName, String objectName, String versionId, ObjectEncryptionConfig encryptionConfig,
            StorageUserCredential credential) {
        // Delegates with requester pays off.
        return getObject(bucketName, objectName, versionId, encryptionConfig, credential, false);
    }

    @Override
    public ObjectBriefEx getObject(String bucketName, String objectName, String versionId,
                                   ObjectEncryptionConfig encryptionConfig,
                                   StorageUserCredential credential,
                                   boolean isRequesterPays) {
        // Packs key, version, encryption config and requester-pays into an ObjectBriefEx, which is
        // the form the final overload reads.
        return getObject(bucketName, credential,
                ObjectBriefEx.constructObject(objectName, versionId, encryptionConfig, isRequesterPays));
    }

    @Override
    public ObjectBriefEx getObject(String bucketName,
                                   StorageUserCredential credential,
                                   ObjectBriefEx object) {
        // A HEAD request only: the returned ObjectBriefEx holds metadata, not object content.
        AmazonS3 client = getAwsS3Client(credential);
        GetObjectMetadataRequest request = constructMetadataRequest(bucketName, object);
        ObjectMetadata objectMeta = retrieveResponse(
                client, credential, S3CredentialFailOverHelper.getObjectMeta, request);

        // Encryption details come from the response headers, merged with the requested config so
        // the level and any SSE-C key carry over.
        ObjectBriefEx result = ObjectBriefEx.fromS3Object(credential.getTenantId(), bucketName, object.getKey(), objectMeta);
        result.setEncryptionConfig(buildObjectEncryption(objectMeta, object.getEncryptionConfig()));
        return result;
    }

    private GetObjectMetadataRequest constructMetadataRequest(String bucketName, ObjectBriefEx object) {
        // A null version id asks for the current version; part number and requester-pays are
        // passed through as given.
        GetObjectMetadataRequest request =
                new GetObjectMetadataRequest(bucketName, object.getKey(), object.getVersionId())
                    .withRequesterPays(object.isRequesterPays()).withPartNumber(object.getPartNumber());
        ObjectEncryptionConfig encryptionConfig = object.getEncryptionConfig();
        // SSE-C objects need the customer key on the HEAD as well; only the key is set here, with
        // no MD5.
        if (encryptionConfig != null && encryptionConfig.getType() == EncryptionConfig.SSEType.SSE_C) {
            request.setSSECustomerKey(new SSECustomerKey(encryptionConfig.getSseCKey()));
        }
        ConditionalRequestsConfig conditionalConfig = object.getConditionalConfig();
        // Each conditional header is added only when its value is not blank; an empty ETag list
        // joins to "" and adds no header.
        S3RequestUtils.addCustomRequestHeaderIfNotBlank(request, "If-Match",
                String.join(",", conditionalConfig.getMatchingETagConstraints()));
        S3RequestUtils.addCustomRequestHeaderIfNotBlank(request, "If-None-Match",
                String.join(",", conditionalConfig.getNonmatchingEtagConstraints()));
        S3RequestUtils.addCustomRequestHeaderIfNotBlank(request, "If-Modified-Since",
                DateTimeHelper.formatByRFC1123(conditionalConfig.getModifiedSinceConstraint()));
        S3RequestUtils.addCustomRequestHeaderIfNotBlank(request, "If-Unmodified-Since",
                DateTimeHelper.formatByRFC1123(conditionalConfig.getUnmodifiedSinceConstraint()));
        return request;
    }

    @Override
    public ObjectBriefEx getObjectContent(String bucketName, Range range, StorageUserCredential credential,
                                          ObjectBriefEx object) {
        AmazonS3 client = getAwsS3Client(credential);

        // Unlike getObject this fetches the body, so the returned object holds an open content
        // stream.
        GetObjectRequest request = new GetObjectRequest(
                bucketName, object.getKey(), object.getVersionId())
                .withRequesterPays(object.isRequesterPays()).withPartNumber(object.getPartNumber());

        if (range != null) {
            // Byte ranges are inclusive: start 100 with end 199 asks for 100 bytes; without an end
            // the range runs from start to the end of the object.
            if (range.hasEnd()) {
                request.setRange(range.getStart(), range.getEnd());
            }
            else {
                request.setRange(range.getStart());
            }
        }
        ObjectEncryptionConfig encryptionConfig = object.getEncryptionConfig();
        if (encryptionConfig != null && encryptionConfig.getType() == EncryptionConfig.SSEType.SSE_C) {
            // SSE-C reads send both the customer key and its MD5.
            request.setSSECustomerKey(new SSECustomerKey(encryptionConfig.getSseCKey())
                    .withMd5(encryptionConfig.getSseCKeyMd5()));
        }
        S3RequestUtils.populateConditionalRequest(request, object.getConditionalConfig());
        S3Object s3Object = retrieveResponse(client, credential, S3CredentialFailOverHelper.getObject, request);
        ObjectBriefEx result = ObjectBriefEx.fromS3Object(credential.getTenantId(), bucketName, object.getKey(), s3Object);
        // A null converted result is returned as is, before any encryption details are read from
        // the response.
        if (result == null) {
            return null;
        }
        result.setEncryptionConfig(
                buildObjectEncryption(s3Object.getObjectMetadata(), object.getEncryptionConfig()));
        return result;
    }

    @Override
    public ObjectBriefEx createObject(String bucketName, ObjectBriefEx storageObject, StorageUserCredential credential) {

        // Rejects a custom metadata key named content-type, in any case, before any upload begins.
        validateObjectMetadata(storageObject.getCustomMetadata());

        ObjectBriefEx objectBriefEx;
        // The size picks the path, e.g. with a 16 MiB threshold a 10 MiB body goes through one PUT
        // and a 20 MiB body through the TransferManager; a body equal to the threshold uses one
        // PUT.
        if (storageObject.getContent().contentLength() <= s3Config.getTransferManagerThreshold()) {
            PutObjectResult putResult = createObjectByClient(bucketName, storageObject, credential);
            objectBriefEx = buildObject(storageObject, putResult);
        } else {
            // The upload returns no metadata here, so a HEAD of the current version afterwards
            // supplies version id, ETag and encryption.
            createObjectByTransferManager(bucketName, storageObject, credential);
            objectBriefEx = getObject(bucketName, storageObject.getKey(), null, storageObject.getEncryptionConfig(),
                    credential, storageObject.isRequesterPays());
        }
        // A freshly written object is never a deleted version, on either path.
        objectBriefEx.setVersionDeleted(false);
        return objectBriefEx;
    }

    @Override
    public void optionConditionalRequest(StorageUserCredential credential, CopyRequest copyRequest) {
        // Builds a source-object view so that the same HEAD used by getObject can test the copy's
        // conditions against the source.
        ObjectBriefEx sourceObject = new ObjectBriefEx();
        sourceObject.setKey(copyRequest.getSourceObject());
        sourceObject.setVersionId(copyRequest.getSourceVersionId());
        sourceObject.setRequesterPays(copyRequest.isRequesterPays());
        sourceObject.setEncryptionConfig(copyRequest.getSourceEncoding());
        sourceObject.setConditionalConfig(copyRequest.getConditionalConfig());
        GetObjectMetadataRequest request = constructMetadataRequest(copyRequest.getSourceBucket(), sourceObject);
        try {
            AmazonS3 client = getAwsS3Client(credential);
            retrieveResponse(client, credential, S3CredentialFailOverHelper.getObjectMeta, request);
        } catch (AmazonS3Exception e) {
            // Only 412 (precondition failed) and 304 (not modified) are rethrown; every other S3
            // error is swallowed here and the copy itself goes ahead.
            if (e.getStatusCode() == 412 || e.getStatusCode() == 304) {
                throw e;
            }
        }
    }

    @Override
    public ObjectBriefEx copyObject(CopyRequest copyRequest, String contentType, StorageUserCredential credential) {
        // Steps run in order: base request with metadata directive and ACL, then tagging, then
        // SSE; the SSE step may create new metadata, so it runs after the metadata directive is
        // set.
        CopyObjectRequest request = initCopyObjectRequest(copyRequest, contentType);

        setCopyRequestTagging(copyRequest, request);

        setCopyRequestSseConfig(copyRequest, request);

        request.setSourceVersionId(copyRequest.getSourceVersionId());

        // The source conditions are checked by HEAD first, so a failed condition surfaces as the
        // S3 412 or 304 error before the copy is sent.
        if(copyRequest.getConditionalConfig().hasConditionalConfig()) {
            optionConditionalRequest(credential, copyRequest);
        }

        AmazonS3 client = getAwsS3Client(credential);
        CopyObjectResult result =
                retrieveResponse(client, credential, S3CredentialFailOverHelper.copyObject, request);
        // The SDK's copyObject returns null when the copy's constraints are not met; with
        // conditions set that becomes PRECONDITION_FAILED, without them the null is passed back.
        if (result == null) {
            if(copyRequest.getConditionalConfig().hasConditionalConfig()) {
                throw new VossException(ErrorCategory.PRECONDITION_FAILED);
            }
            return null;
        }
        // HEADs the new destination version, using the version id from the copy result and the
        // destination encryption config.
        return getObject(copyRequest.getDestinationBucket(), copyRequest.getDestinationObject(), result.getVersionId(),
                copyRequest.getDestinationEncoding(), credential, copyRequest.isRequesterPays());
    }

    @Override
    public void deleteObject(String bucketName, String objectName,
            StorageUserCredential credential, boolean isRequesterPays) {
        AmazonS3 client = getAwsS3Client(credential);
        // Without a version id; in a versioned bucket S3 records a delete marker rather than
        // removing data.
        DeleteObjectRequest request = new DeleteObjectRequest(bucketName, objectName);
        request.setRequesterPays(isRequesterPays);
        retrieveVoidResponse(client, credential, S3CredentialFailOverHelper.deleteObject, request);
    }

    @Override
    public void deleteVersion(String bucket, String key, String versionId,
            StorageUserCredential credential, boolean bypassGovernanceRetention, String mfa) {
        AmazonS3 client = getAwsS3Client(credential);
        // Removes one specific version; bypassGovernanceRetention and the MFA value are passed
        // through for object-lock and MFA-delete buckets.
        DeleteVersionRequest request = new DeleteVersionRequest(bucket, key, versionId, S3EntityConverter.toS3MFA(mfa))
                .withBypassGovernanceRetention(bypassGovernanceRetention);
        retrieveVoidResponse(client, credential, S3CredentialFailOverHelper.deleteVersion, request);
    }

    @Override
    public MultiObjectDeleteResultEx deleteObjects(String bucketName, MultiObjectDelete multiDelete,
            StorageUserCredential credential, boolean isRequesterPays, boolean bypassGovernanceRetention, String mfa) {
        DeleteObjectsRequest request = new DeleteObjectsRequest(bucketName)
                .withRequesterPays(isRequesterPays)
                .withBypassGovernanceRetention(bypassGovernanceRetention)
                .withMfa(S3EntityConverter.toS3MFA(mfa));
        // Each requested object becomes one key/version pair; a null version id targets the
        // current version.
        request.setKeys(multiDelete.getObjectsToDelete().stream()
                .map(object -> new DeleteObjectsRequest.KeyVersion(object.getKey(), object.getVersionId()))
                .collect(Collectors.toList()));
        request.setQuiet(multiDelete.isQuiet());

        AmazonS3 client = getAwsS3Client(credential);
        // A fresh result is filled by the shared private deleteObjects, which also handles partial
        // failure.
        MultiObjectDeleteResultEx result = new MultiObjectDeleteResultEx();
        return deleteObjects(client, credential, result, request);
    }

    @Override
    public MultiObjectDeleteResult deleteAll(DeleteAllOptions deleteAllOptions, StorageUserCredential credential,
            List<ObjectRef> objectsToDelete, ProgressReporter progressReporter) {
        if (logger.isDebugEnabled()) {
            logger.debug(String.format("S3 delete all starts with bucket=%s prefix=%s deleteVersion=%s.",
                    deleteAllOptions.getBucketName(),
                    deleteAllOptions.getPrefix(),
                    deleteAllOptions.isDeleteVersion()));
        }

        // objectsToDelete is filled by iterativelyDelete with every key/version sent, whether or
        // not the delete succeeded.
        MultiObjectDeleteResult result =
                iterativelyDelete(deleteAllOptions, credential, objectsToDelete, progressReporter);

        if (logger.isDebugEnabled()) {
            // In quiet mode S3 reports only failures, so the success count logged is the number
            // sent rather than the deleted list size.
            logger.debug(String.format("Succeed to delete %s versions.",
                    deleteAllOptions.isQuite()
                            ? objectsToDelete.size()
                            : result.getObjectRefs().size()));
            logger.debug(String.format("Fail to delete %s versions.", result.getErrors().size()));
            logger.debug("S3 delete all ends.");
        }

        return result;
    }

    @Override
    public AccessControlPolicy getObjectAcl(String bucketName, String objectName,
            StorageUserCredential credential, String versionId, boolean isRequesterPays) {
        AmazonS3 client = getAwsS3Client(credential);
        // A null version id reads the ACL of the current version.
        GetObjectAclRequest request = new GetObjectAclRequest(bucketName, objectName, versionId)
                .withRequesterPays(isRequesterPays);
        AccessControlList acl = retrieveResponse(
                client, credential, S3CredentialFailOverHelper.getObjectAcl, request);
        return S3EntityConverter.fromAccessControlList(acl);
    }

    @Override
    public void setObjectAcl(String bucketName, String objectName, AccessControlPolicy policy,
            StorageUserCredential credential, String versionId, boolean isRequesterPays) {
        // Replaces the object's whole ACL with the converted explicit grants.
        AccessControlList acl = S3EntityConverter.toAccessControlList(policy);
        SetObjectAclRequest request = new SetObjectAclRequest(bucketName, objectName, versionId, acl)
                .withRequesterPays(isRequesterPays);
        AmazonS3 client = getAwsS3Client(credential);
        retrieveVoidResponse(client, credential, S3CredentialFailOverHelper.setObjectAcl, request);
    }

    @Override
    public void setObjectAcl(String bucketName, String objectName, CannedAcl cannedAcl,
            StorageUserCredential credential, String versionId, boolean isRequesterPays) {
        // Canned variant: the predefined ACL replaces the object's grants.
        CannedAccessControlList acl = S3EntityConverter.toCannedAccessControlList(cannedAcl);
        SetObjectAclRequest request = new SetObjectAclRequest(bucketName, objectName, versionId, acl)
                .withRequesterPays(isRequesterPays);
        AmazonS3 client = getAwsS3Client(credential);
        retrieveVoidResponse(client, credential, S3CredentialFailOverHelper.setObjectAcl, request);
    }

    @Override
    public TempUrl generateTempUrl(String tempURLFormat, String bucketName, String objectName,
                                   int expireInMin, StorageUserCredential credential) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean doesBucketExist(String bucketName, StorageUserCredential credential) {
        AmazonS3 client = getAwsS3Client(credential);
        // The bucket name itself is the request passed to the fail-over helper.
        return retrieveResponse(client, credential, S3CredentialFailOverHelper.doesBucketExist, bucketName);
    }

    @Override
    public VersioningConfiguration getBucketVersioningConfiguration(String bucketName, StorageUserCredential credential) {
        AmazonS3 client = getAwsS3Client(credential);

        // Reads the versioning status and converts it to the service model.
        BucketVersioningConfiguration s3Result = retrieveResponse(client, credential,
                S3CredentialFailOverHelper.getBucketVersioningConfiguration,
                new GetBucketVersioningConfigurationRequest(bucketName));

        return S3EntityConverter.fromS3Model(s3Result);
    }

    @Override
    public void setBucketVersioningConfiguration(String bucketName, VersioningConfiguration conf, String mfa,
            StorageUserCredential credential) {
        // The MFA string is converted to the SDK form and sent with the versioning change, as
        // buckets with MFA delete require.
        BucketVersioningConfiguration s3Conf = S3EntityConverter.toS3Model(conf);
        SetBucketVersioningConfigurationRequest req
                = new SetBucketVersioningConfigurationRequest(bucketName, s3Conf, S3EntityConverter.toS3MFA(mfa));
        AmazonS3 client = getAwsS3Client(credential);
        retrieveVoidResponse(client, credential, S3CredentialFailOverHelper.setBucketVersioningConfiguration, req);
    }

    private void createBucket(BucketEx bucket, CreateBucketRequest req, StorageUserCredential credential,
            AmazonS3 client) {
        try {
            // Sends the create request through the fail-over helper with no return value.
            retrieveVoidResponse(client, credential, S3CredentialFailOverHelper.createBucket, req);
        } catch (AmazonS3Exception e) {
            // Maps the S3 error to the first ErrorCategory with both the same error code and the
            // same HTTP status; when none matches, the original AmazonS3Exception is rethrown.
            ErrorCategory error = Arrays.stream(ErrorCategory.values())
                    .filter(c -> c.getCode().equals(e.getErrorCode())
                            && c.getStatus().value() == e.getStatusCode())
                    .findFirst()
                    .orElseThrow(() -> e);
            throw new VossException(error);
        }

        // Fields are filled only after a successful create; creation date and last-modified share
        // one timestamp taken here, not a server value.
        bucket.setLastModified(new Date());
        bucket.setCreationDate(bucket.getLastModified());
        bucket.setTenant(credential.getTenantId());
        bucket.setOwner(S3EntityConverter.toOwner(credential.getUserId(), credential.getUsername()));
        // Ownership comes from the credential: tenant id, owner built from user id and name, and
        // the platform user id.
        bucket.setStorageUserId(credential.getPlatformUserId());
    }

    protected CreateBucketRequest generateCreateBucketRequest(BucketEx bucket) {
        // Name checks follow the SDK's bucket-naming rules and fail as a bad request.
        validateBucketName(bucket.getName());

        CreateBucketRequest req = new CreateBucketRequest(bucket.getName());
        // An explicit ACL policy wins over a canned ACL; with no ACL setting, neither is sent.
        if (bucket.getAclSetting() != null) {
            AclSetting aclSetting = bucket.getAclSetting();
            if (aclSetting.getAclPolicy() != null) {
                req.setAccessControlList(S3EntityConverter.toAccessControlList(aclSetting.getAclPolicy()));
            } else {
                req.setCannedAcl(S3EntityConverter.toCannedAccessControlList(aclSetting.getCannedAcl()));
            }
        }

        // Object lock is set only when the bucket asks for it; a null leaves the request default.
        if (bucket.getObjectLock() != null) {
            req.setObjectLockEnabledForBucket(bucket.getObjectLock());
        }

        return req;
    }

    protected BucketEx postCreateBucket(BucketEx bucket, AmazonS3 client) {
        // Uses the retrieveResponse overload without a credential; the region that S3 reports is
        // stored and the bucket flagged as created.
        HeadBucketResult head = retrieveResponse(
                client, S3CredentialFailOverHelper.headBucket, new HeadBucketRequest(bucket.getName()));
        bucket.setRegion(head.getBucketRegion());
        bucket.setCreated(true);
        return bucket;
    }

    /**
     * Extension point run just before the create request is sent; does nothing by default.
     */
    protected void preCreateBucket(BucketEx bucket, CreateBucketRequest req) {
    }

    private CopyObjectRequest initCopyObjectRequest(CopyRequest copyRequest, String contentType) {
        // Storage class, redirect and object-lock settings come from the copy request; nulls pass
        // through to the SDK as unset.
        CopyObjectRequest request = new CopyObjectRequest(copyRequest.getSourceBucket(), copyRequest.getSourceObject(),
                copyRequest.getDestinationBucket(), copyRequest.getDestinationObject())
                        .withRequesterPays(copyRequest.isRequesterPays())
                        .withStorageClass(copyRequest.getStorageClass())
                        .withRedirectLocation(copyRequest.getWebsiteRedirectLocation())
                        .withObjectLockLegalHoldStatus(copyRequest.getObjectLockLegalHoldStatus())
                        .withObjectLockMode(copyRequest.getObjectLockMode())
                        .withObjectLockRetainUntilDate(copyRequest.getObjectLockRetainUntilDate());

        // REPLACE sends new metadata built from the copy request; COPY keeps the source object's
        // metadata.
        if (copyRequest.isReplaceMeta()) {
            request.setNewObjectMetadata(initObjectMetadata(copyRequest, contentType));
            request.setMetadataDirective("REPLACE");
        } else {
            request.setMetadataDirective("COPY");
        }

        // Destination ACL follows the same precedence as bucket creation: explicit policy first,
        // canned ACL otherwise.
        if (copyRequest.getDestinationAclSetting() != null) {
            AclSetting aclSetting = copyRequest.getDestinationAclSetting();
            if (aclSetting.getAclPolicy() != null) {
                request.setAccessControlList(S3EntityConverter.toAccessControlList(aclSetting.getAclPolicy()));
            } else {
                request.setCannedAccessControlList(S3EntityConverter.toCannedAccessControlList(aclSetting.getCannedAcl()));
            }
        }

        // Conditional copy headers are added to the copy itself, in addition to the HEAD check
        // that copyObject runs first.
        S3RequestUtils.populateConditionalRequest(request, copyRequest.getConditionalConfig());

        return request;
    }

    private ObjectMetadata initObjectMetadata(CopyRequest copyRequest, String contentType) {
        // User metadata is replaced entirely by the new map, not merged with the converted
        // metadata.
        ObjectMetadata s3Metadata = S3EntityConverter.toS3Model(copyRequest.getObjectMetadata());

        s3Metadata.setUserMetadata(copyRequest.getNewMetaMap());

        // The caller's content type is a fallback only: e.g. converted metadata with no type and
        // "text/plain" given yields text/plain, while an existing type is kept.
        if (StringUtils.isBlank(s3Metadata.getContentType())
                && StringUtils.isNotBlank(contentType)) {
            s3Metadata.setContentType(contentType);
        }

        return s3Metadata;
    }

    private void setCopyRequestTagging(CopyRequest copyRequest, CopyObjectRequest request) {
        // New tags are sent only when tag replacement is asked for; otherwise the copy keeps its
        // default tagging.
        if (copyRequest.isReplaceTag()) {
            ObjectTagging tagging = convertTagMapToObjectTagging(copyRequest.getNewTagMap());
            request.setNewObjectTagging(tagging);
        }
    }

    private ObjectTagging convertTagMapToObjectTagging(Map<String, String> tagMap) {
        // Each map entry becomes one S3 Tag; an empty map gives an empty tag set.
        List<Tag> tagSet = tagMap.entrySet().stream()
            .map(entry -> new Tag(entry.getKey(), entry.getValue()))
            .collect(Collectors.toList());
        return new ObjectTagging(tagSet);
    }

    private void setCopyRequestSseConfig(CopyRequest copyRequest, CopyObjectRequest request) {
        ObjectEncryptionConfig destinationEncoding = copyRequest.getDestinationEncoding();
        // SSE-S3 and SSE-KMS are set on the copy only when the destination encryption is not at
        // bucket level, leaving bucket defaults to the bucket.
        if (destinationEncoding != null &&
                destinationEncoding.getLevel() != ObjectEncryptionConfig.EncryptionLevel.BUCKET) {
            if (destinationEncoding.getType() == EncryptionConfig.SSEType.SSE_S3) {
                ObjectMetadata objectMetadata = request.getNewObjectMetadata();
                // SSE-S3 is carried in metadata, so metadata is created when the directive is COPY
                // and none was built.
                if (objectMetadata == null) {
                    objectMetadata = new ObjectMetadata();
                    request.setNewObjectMetadata(objectMetadata);
                }
                objectMetadata.setSSEAlgorithm(ObjectMetadata.AES_256_SERVER_SIDE_ENCRYPTION);
            }

            if (destinationEncoding.getType() == EncryptionConfig.SSEType.SSE_KMS) {
                // KMS settings carry the key id and encryption context from the destination
                // config.
                SSEAwsKeyManagementParams params = new SSEAwsKeyManagementParams(destinationEncoding.getSseKmsKey())
                        .withAwsKmsEncryptionContext(destinationEncoding.getSseKmsContext());
                request.setSSEAwsKeyManagementParams(params);
            }
        }

        // SSE-C keys are attached whatever the level, since the service needs the customer key on
        // every request for such objects.
        if (destinationEncoding != null
                && destinationEncoding.getType() == EncryptionConfig.SSEType.SSE_C) {
            request.setDestinationSSECustomerKey(new SSECustomerKey(destinationEncoding.getSseCKey()));
        }

        ObjectEncryptionConfig sourceEncoding = copyRequest.getSourceEncoding();
        // A source encrypted with SSE-C needs its own key, separate from the destination key, for
        // S3 to read it.
        if (sourceEncoding != null
                && sourceEncoding.getType() == EncryptionConfig.SSEType.SSE_C) {
            request.setSourceSSECustomerKey(new SSECustomerKey(sourceEncoding.getSseCKey()));
        }
    }

    protected void validateObjectMetadata(Map<String, String> metadata) {
        // A null map passes; the check is case-insensitive, so Content-Type and CONTENT-TYPE are
        // both rejected.
        if (metadata != null
                && metadata.keySet().stream().anyMatch(key -> key.equalsIgnoreCase("content-type"))) {
            throw new InvalidArgumentException("ERROR_RESERVED_METADATA_KEY", "content-type");
        }
    }

    protected PutObjectResult createObjectByClient(String bucketName, ObjectBriefEx storageObject, StorageUserCredential credential) {
        try {
            AmazonS3 client = getAwsS3Client(credential);
            // A single PUT through the fail-over helper; building the request reads the content
            // stream, which can throw IOException.
            return retrieveResponse(client, credential, S3CredentialFailOverHelper.putObject,
                    getPutObjectRequest(bucketName, storageObject, credential));
        } catch (IOException ioe) {
            // A stream read failure becomes an internal server error rather than a client error.
            throw new OssException(ioe, HttpStatus.INTERNAL_SERVER_ERROR,
                    "INTERNAL_SERVER_ERROR");
        }
    }

    protected void createObjectByTransferManager(String bucketName, ObjectBriefEx storageObject,
            StorageUserCredential credential) {
        // The upload runs on a two-thread pool for its part uploads.
        ExecutorFactory executorFactory = () -> Executors.newFixedThreadPool(2);
        AmazonS3 client = getNewAwsS3Client(credential);
        // Part sizes and thresholds all come from configuration, so the part count for a given
        // size depends on those settings.
        TransferManager manager = TransferManagerBuilder.standard()
                .withExecutorFactory(executorFactory)
                .withMultipartUploadThreshold(s3Config.getMultipartUploadThreshold())
                .withMinimumUploadPartSize(s3Config.getMultipartUploadMiniPartSize())
                .withMultipartCopyThreshold(s3Config.getMultipartCopyThreshold())
                .withMultipartCopyPartSize(s3Config.getMultipartCopyMiniPartSize())
                .withS3Client(client)
                .build();
        try {
            Upload myUpload = manager.upload(getPutObjectRequest(bucketName, storageObject, credential));
            // Blocks the calling thread until the upload finishes or fails.
            myUpload.waitForCompletion();
        } catch (IOException ex) {
            throw new OssException(ex, HttpStatus.INTERNAL_SERVER_ERROR, "READ_STREAM_ERROR");
        } catch (InterruptedException ex) {
            // Restores the interrupt flag before turning the interruption into a service error.
            Thread.currentThread().interrupt();
            throw new OssException(ex, HttpStatus.INTERNAL_SERVER_ERROR, "OPERATION_INTERRUPTED");
        } finally {
            // shutdownNow() with no argument also shuts down the S3 client the manager was built
            // with, so that client must be one made only for this upload.
            manager.shutdownNow();
        }
    }

    private PutObjectRequest getPutObjectRequest(String bucketName, ObjectBriefEx storageObject,
                                                 StorageUserCredential credential) throws IOException {
        // Base metadata comes from the object; SSE-S3 is added only when the object's encryption
        // is not at bucket level.
        ObjectMetadata objectMetadata = S3RequestUtils.populatePutObjectRequestMetadata(storageObject);

        ObjectEncryptionConfig encryptionConfig = storageObject.getEncryptionConfig();
        if (encryptionConfig != null &&
                encryptionConfig.getLevel() != ObjectEncryptionConfig.EncryptionLevel.BUCKET &&
                encryptionConfig.getType() == EncryptionConfig.SSEType.SSE_S3) {
            objectMetadata.setSSEAlgorithm(ObjectMetadata.AES_256_SERVER_SIDE_ENCRYPTION);
        }

        // The content stream is opened here and handed to the SDK with the metadata; object-lock
        // and storage fields pass through unchanged.
        PutObjectRequest request = new PutObjectRequest(bucketName, storageObject.getKey(),
                storageObject.getContent().getInputStream(), objectMetadata)
                        .withRequesterPays(storageObject.isRequesterPays())
                        .withStorageClass(storageObject.getStorageClass())
                        .withRedirectLocation(storageObject.getWebsiteRedirectLocation())
                        .withObjectLockLegalHoldStatus(storageObject.getObjectLockLegalHoldStatus())
                        .withObjectLockMode(storageObject.getObjectLockMode())
                        .withObjectLockRetainUntilDate(storageObject.getObjectLockRetainUntilDate());
        // Lets the SDK rewind up to CLIENT_BUF_SIZE bytes of the stream on a retry.
        request.getRequestClientOptions().setReadLimit(CLIENT_BUF_SIZE);

        // SSE-C and SSE-KMS are applied whatever the encryption level, unlike SSE-S3 above.
        setRequestEncryptionConfig(request, encryptionConfig);

        if (storageObject.getAclSetting() != null) {
            AclSetting aclSetting = storageObject.getAclSetting();
            if (aclSetting.getAclPolicy() != null) {
                request.setAccessControlList(S3EntityConverter.toAccessControlList(aclSetting.getAclPolicy()));
            } else {
                request.setCannedAcl(S3EntityConverter.toCannedAccessControlList(aclSetting.getCannedAcl()));
            }
        }

        // Subclass hook; it is told whether the caller's role is anonymous.
        customPutObjectRequest(request, credential.getUserRole() == TenantUser.Role.ANONYMOUS);

        // Tags are attached only when the map has entries; a null or empty map sends no tagging
        // header.
        if (storageObject.getTagMap() != null && !storageObject.getTagMap().isEmpty()) {
            request.setTagging(convertTagMapToObjectTagging(storageObject.getTagMap()));
        }

        // Adds the Content-MD5 header from the object's MD5 value through the request helper.
        S3RequestUtils.fillContentMD5Header(request, storageObject.getContentMD5());

        return request;
    }

    private void setRequestEncryptionConfig(PutObjectRequest request, ObjectEncryptionConfig config) {
        // A null config sends no encryption settings; SSE-S3 is set earlier through metadata, so
        // it has no case here.
        if (config == null) return;

        if (config.getType() == EncryptionConfig.SSEType.SSE_C) {
            request.setSSECustomerKey(new SSECustomerKey(config.getSseCKey()));
        } else if (config.getType() == EncryptionConfig.SSEType.SSE_KMS) {
            // Without a key id the KMS parameters name no key, leaving the choice of key to the
            // service.
            if (StringUtils.isNotBlank(config.getSseKmsKey())) {
                request.setSSEAwsKeyManagementParams(
                        new SSEAwsKeyManagementParams(config.getSseKmsKey()));
            } else {
                request.setSSEAwsKeyManagementParams(new SSEAwsKeyManagementParams());
            }
        }
    }

    @Override
    public ListObjectsV2Result listBatchObjects(String bucketName, StorageUserCredential credential) {
        AmazonS3 client = getAwsS3Client(credential);
        // First page only, with owners, at the configured page size; callers continue with
        // listNextBatchObjects.
        ListObjectsV2Request req = new ListObjectsV2Request()
                .withBucketName(bucketName)
                .withFetchOwner(true)
                .withMaxKeys(s3Config.getMaxObjectKeys());
        return retrieveResponse(client, credential,
                S3CredentialFailOverHelper.listObjects, req);
    }

    private List<ObjectBriefEx> browseObjects(String bucketName, StorageUserCredential credential) {
        AmazonS3 client = getAwsS3Client(credential);
        ListObjectsV2Request req = new ListObjectsV2Request()
                .withBucketName(bucketName)
                .withFetchOwner(true)
                .withMaxKeys(s3Config.getMaxObjectKeys());
        ListObjectsV2Result page = retrieveResponse(client, credential,
                S3CredentialFailOverHelper.listObjects, req);
        List<ObjectBriefEx> objects = page.getObjectSummaries().stream()
                .map(ClientObjectConverter::fromS3ObjectSummary).collect(Collectors.toList());
        // Follows continuation tokens until none is returned, rebuilding the request each time
        // with only bucket, owner flag, page size and token.
        while (page.getNextContinuationToken() != null) {
            req = new ListObjectsV2Request().withBucketName(bucketName)
                    .withFetchOwner(true)
                    .withMaxKeys(s3Config.getMaxObjectKeys())
                    .withContinuationToken(page.getNextContinuationToken());
            page = retrieveResponse(client, credential, S3CredentialFailOverHelper.listObjects, req);
            objects.addAll(page.getObjectSummaries().stream()
                    .map(ClientObjectConverter::fromS3ObjectSummary).collect(Collectors.toList()));
        }
        return objects;
    }

    @Override
    public ListObjectsV2Result listNextBatchObjects(ListObjectsV2Result listObjectsV2Result, StorageUserCredential credential) {
        AmazonS3 client = getAwsS3Client(credential);
        // Returns null when the previous page had no continuation token, which marks the end of
        // the listing.
        if (listObjectsV2Result.getNextContinuationToken() != null) {
            ListObjectsV2Request req = new ListObjectsV2Request()
                    .withBucketName(listObjectsV2Result.getBucketName())
                    .withFetchOwner(true)
                    .withMaxKeys(s3Config.getMaxObjectKeys())
                    .withContinuationToken(listObjectsV2Result.getNextContinuationToken());
            return retrieveResponse(client, credential, S3CredentialFailOverHelper.listObjects, req);
        }
        return null;
    }

    private void validateBucketName(String name) {
        try {
            // The SDK throws IllegalArgumentException for a bad name; its message is passed into
            // the bad-request error.
            BucketNameUtils.validateBucketName(name);
        } catch (IllegalArgumentException e) {
            throw new BadRequestException(e,
                    ErrorCategory.INVALID_BUCKET_NAME, "ERROR_ILLEGAL_BUCKET_NAME", name, e.getMessage());
        }
    }

    private ObjectBriefEx buildObject(ObjectBriefEx origin, PutObjectResult putResult) {
        ObjectBriefEx object = new ObjectBriefEx();
        // The ETag is wrapped in double quotes for the returned object.
        object.setEtag(ClientObjectConverter.doubleQuotes(putResult.getETag()));
        object.setKey(origin.getKey());
        object.setContent(origin.getContent());
        // Encryption is read from the put response metadata and merged with the requested config.
        object.setEncryptionConfig(buildObjectEncryption(putResult.getMetadata(), origin.getEncryptionConfig()));
        object.setSharingStatus(origin.getSharingStatus());
        object.setCustomMetadata(origin.getCustomMetadata());
        object.setMultiUpload(false);
        object.setVersionId(putResult.getVersionId());
        // Metadata-derived fields are filled only when the response carries metadata; expiry, rule
        // id and requester-charged are always copied.
        if (putResult.getMetadata() != null) {
            object.setLastModified(putResult.getMetadata().getLastModified());
            object.setContentType(putResult.getMetadata().getContentType());
            object.setSize(putResult.getMetadata().getContentLength());
            object.setStorageClass(putResult.getMetadata().getStorageClass());
        }
        object.setExpiryDate(putResult.getExpirationTime());
        object.setRuleId(putResult.getExpirationTimeRuleId());
        object.setRequesterCharged(putResult.isRequesterCharged());
        return object;
    }

    private ObjectEncryptionConfig buildObjectEncryption(ObjectMetadata metadata, ObjectEncryptionConfig origin) {
        ObjectEncryptionConfig config = null;
        // Maps the response headers to an encryption type: "AES256" is SSE-S3, "aws:kms" is
        // SSE-KMS with key id and context, and a customer algorithm is SSE-C; anything else gives
        // null.
        String algorithm = metadata.getSSEAlgorithm();
        if ("AES256".equals(algorithm)) {
            config = new ObjectEncryptionConfig(EncryptionConfig.SSEType.SSE_S3);
        } else if ("aws:kms".equals(algorithm)) {
            config = new ObjectEncryptionConfig(EncryptionConfig.SSEType.SSE_KMS);
            config.setSseKmsKey(metadata.getSSEAwsKmsKeyId());
            config.setSseKmsContext(metadata.getSSEAwsKmsEncryptionContext());
        } else if (StringUtils.isNotBlank(metadata.getSSECustomerAlgorithm())) {
            config = new ObjectEncryptionConfig(EncryptionConfig.SSEType.SSE_C);
            config.setSseCAlgorithm(metadata.getSSECustomerAlgorithm());
            config.setSseCKeyMd5(metadata.getSSECustomerKeyMd5());
        }

        // Responses never return the SSE-C key itself, only its MD5, so the key and the level are
        // copied from the requested config when one was given.
        if (config != null && origin != null) {
            config.setLevel(origin.getLevel());
            if (EncryptionConfig.SSEType.SSE_C == config.getType()) {
                config.setSseCKey(origin.getSseCKey());
            }
            return config;
        }

        return config;
    }

    /**
     * Hook: returning true marks a platform that does not URL-encode listing keys, which switches
     * off decoding and forces the url encoding type on follow-up pages.
     */
    protected boolean keyEncodeMissedByPlatform() {
        return false;
    }

    /**
     * Hook mapping a user id to the key used in the admin bucket list; identity by default.
     */
    protected String getUserIdWithBucket(String userId) {
        return userId;
    }

    private VersionListing doS3ListVersions(ListVersionsRequest listVersionsRequest, StorageUserCredential credential,
                                            AmazonS3 client) {
        // Every version listing passes through here so that keys are decoded once, right after the
        // response.
        VersionListing s3Result
                = retrieveResponse(client, credential, S3CredentialFailOverHelper.listVersions, listVersionsRequest);
        decodeObjectsKey(s3Result);
        return s3Result;
    }

    private VersionListing doS3ListNextBatchOfVersions(VersionListing s3Result, AmazonS3 client) {
        // Sets url encoding on the listing before asking for the next page, only when the platform
        // hook is on.
        if (keyEncodeMissedByPlatform()) {
            s3Result.setEncodingType("url");
        }

        // Continues from the listing's own markers, via the overload without a credential.
        s3Result = retrieveResponse(client, S3CredentialFailOverHelper.listNextBatchOfVersions,
                new ListNextBatchOfVersionsRequest(s3Result));
        decodeObjectsKey(s3Result);

        return s3Result;
    }

    private void decodeObjectsKey(VersionListing s3Result) {
        // Decodes both version keys and the next key marker, so callers and later page requests
        // see plain keys; a null marker stays null.
        if (!keyEncodeMissedByPlatform()) {
            s3Result.getVersionSummaries().forEach(vs -> vs.setKey(UriHelper.decode(vs.getKey())));
            s3Result.setNextKeyMarker(s3Result.getNextKeyMarker() == null
                    ? null : UriHelper.decode(s3Result.getNextKeyMarker()));
        }
    }

    /**
     * Customize PutObjectRequest.
     */
    void customPutObjectRequest(PutObjectRequest req, boolean isAnonymous) {
        //Do nothing
    }

    protected void getAndUpdateStorageTenantIncluded(
            Map<String, TenantInfo> includedTenants,
            StorageTenant storageTenant,
            Map<String, Set<TenantInfo>> storageTenantsMap) {

        // Gathers the requested tenants mapped to this storage tenant; e.g. mapped ids [a, b, c]
        // with requested {b, c} put group id to {b, c}, while no overlap adds nothing.
        boolean hasContains = false;
        Set<TenantInfo> tenants = new HashSet<>();
        for (String id : storageTenant.getMappedTenantIds()) {
            if (includedTenants.containsKey(id)) {
                tenants.add(includedTenants.get(id));
                hasContains = true;
            }
        }
        if (hasContains) {
            storageTenantsMap.put(storageTenant.getGroupId(), tenants);
        }
    }

    protected boolean isStorageTenantIncluded(List<String> includedTenants, StorageTenant storageTenant) {
        // True as soon as one mapped tenant id is in the list; a storage tenant with no mapped ids
        // is never included.
        for (String id : storageTenant.getMappedTenantIds()) {
            if (includedTenants.contains(id)) {
                return true;
            }
        }
        return false;
    }

    /**
     * This method lists versions iteratively, generates the delete request
     * based on the list response, and sends out delete request per page in loop.
     */
    private MultiObjectDeleteResult iterativelyDelete(DeleteAllOptions deleteAllOptions,
                                                      StorageUserCredential credential,
                                                      List<ObjectRef> objectsToDelete,
                                                      ProgressReporter progressReporter) {
        // Options are read once up front; isQuite gives the quiet flag for every batch.
        String bucketName = deleteAllOptions.getBucketName();
        String prefix = deleteAllOptions.getPrefix();
        boolean deleteVersion = deleteAllOptions.isDeleteVersion();
        boolean isQuiet = deleteAllOptions.isQuite();
        boolean isRequesterPays = deleteAllOptions.isRequesterPays();
        boolean bypassGovernanceRetention = deleteAllOptions.isBypassGovernanceRetention();
        String mfa = deleteAllOptions.getMfa();
        AmazonS3 client = getAwsS3Client(credential);
        MultiObjectDeleteResultEx result = new MultiObjectDeleteResultEx();
        // The first page covers all versions under the prefix, with url encoding and decoded keys.
        VersionListing versionList =
                doS3ListVersions(new ListVersionsRequest()
                .withBucketName(bucketName)
                .withPrefix(prefix)
                .withEncodingType("url"), credential, client);

        while (true) {
            List<S3VersionSummary> versionSummaries = versionList.getVersionSummaries();
            if (logger.isDebugEnabled()) {
                logger.debug(String.format("List %s version summaries.", versionSummaries.size()));
            }

            // An empty page ends the walk at once and returns the results so far.
            if (versionSummaries.isEmpty()) {
                return result;
            }

            // With deleteVersion each version and delete marker is removed by version id; without
            // it only the latest non-marker versions are sent with no version id, which in a
            // versioned bucket adds delete markers.
            List<DeleteObjectsRequest.KeyVersion> keyVersions = versionSummaries.stream()
                    .filter(s3VersionSummary -> deleteVersion
                            || (s3VersionSummary.isLatest() && !s3VersionSummary.isDeleteMarker()))
                    .map(object -> new DeleteObjectsRequest.KeyVersion(
                            object.getKey(), deleteVersion ? object.getVersionId() : null))
                    .collect(Collectors.toList());
            DeleteObjectsRequest request = new DeleteObjectsRequest(bucketName)
                    .withRequesterPays(isRequesterPays)
                    .withBypassGovernanceRetention(bypassGovernanceRetention)
                    .withMfa(S3EntityConverter.toS3MFA(mfa));
            request.setKeys(keyVersions);
            request.setQuiet(isQuiet);
            // Results of each page accumulate in the one shared result object, including partial
            // failures.
            deleteObjects(client, credential, result, request);
            // Records what was sent, not what succeeded, so deleteAll can count quiet-mode
            // deletes.
            objectsToDelete.addAll(keyVersions.stream()
                    .map(keyVersion -> new ObjectRef(keyVersion.getKey(), keyVersion.getVersion()))
                    .collect(Collectors.toList()));
            // One progress tick per page, throttled by the reporter's interval.
            progressReporter.updateTaskProgress(true);

            // A page that is not truncated is the last; otherwise the next page continues from its
            // markers.
            if (!versionList.isTruncated()) break;

            logger.debug("More versions to delete.");
            versionList = doS3ListNextBatchOfVersions(versionList, client);
        }

        return result;
    }

    private MultiObjectDeleteResultEx deleteObjects(AmazonS3 client, StorageUserCredential credential,
            MultiObjectDeleteResultEx result, DeleteObjectsRequest request) {
        if (logger.isDebugEnabled()) {
            logger.debug(String.format("%s versions to delete.", request.getKeys().size()));
        }
        // An empty key list sends no request, e.g. a page holding only delete markers and old
        // versions when deleteVersion is false.
        if (request.getKeys().isEmpty()) return result;

        try {
            DeleteObjectsResult s3DeleteObjectsResult = retrieveResponse(client,
                    credential, S3CredentialFailOverHelper.deleteObjects, request);
            // On full success every deleted entry is added and the requester-charged flag is taken
            // from the response.
            result.getObjectRefs().addAll(s3DeleteObjectsResult.getDeletedObjects().stream()
                    .map(S3EntityConverter::fromS3Model).collect(Collectors.toList()));
            result.setRequesterCharged(s3DeleteObjectsResult.isRequesterCharged());
        } catch (MultiObjectDeleteException ex) {
            result.getObjectRefs().addAll(ex.getDeletedObjects().stream()
                    .map(S3EntityConverter::fromS3Model)
                    .collect(Collectors.toList()));
            result.getErrors().addAll(ex.getErrors().stream()
                    .map(error -> new DeleteError(error.getKey(), error.getVersionId(), error.getCode(),
                            Arrays.stream(ErrorCategory.values())
                                .filter(s -> s.getCode().equals(error.getCode()))
                                .map(s -> MessageBundle.INSTANCE.get(s.getDefaultMsg()))
                                .findFirst()
                                .orElse(error.getMessage())))
                    .collect(Collectors.toList()));
        }

        return result;
    }

    protected String getCredTenant(StorageUserCredential cred) {
        // Falls back to the tenant id when no tenant name is set, for logging.
        return cred.getTenant() == null ? cred.getTenantId() : cred.getTenant();
    }

    protected String getCredOwner(StorageUserCredential cred) {
        // Falls back to the user id when no username is set, for logging.
        return cred.getUsername() == null ? cred.getUserId() : cred.getUsername();
    }

    /**
     * Throttles task progress updates during delete-all; the no-argument constructor leaves
     * service and task null, so only dummyProgressReporter should use it.
     */
    public static class ProgressReporter {
        private TaskService taskService;
        private Task task;
        /**
         * In nanoseconds, since it is compared with System.nanoTime() differences; e.g.
         * 1,000,000,000 allows at most one update per second.
         */
        private long updateInterval;
        private long iterationMark = 0;
        /**
         * Shared reporter whose two update methods do nothing, for callers with no task to track.
         */
        private static final ProgressReporter dummyProgressReporter = new ProgressReporter() {
            @Override
            public void updateTaskProgress(boolean approaching) {
            }

            @Override
            public void forceUpdateTaskProgress(boolean approaching) {
            }
        };

        public ProgressReporter() {
        }

        public ProgressReporter(TaskService taskService, Task task, long updateInterval) {
            this.taskService = taskService;
            this.task = task;
            this.updateInterval = updateInterval;
        }

        public void updateTaskProgress(boolean approaching) {
            // Updates only when more than updateInterval nanoseconds have passed since the last
            // recorded update; skipped calls are lost, not queued.
            if (System.nanoTime() - iterationMark > updateInterval) {
                TaskHelper.incrementTaskProgress(taskService, task, approaching);
                // The mark is taken after the update call, so the interval counts from when that
                // update finished.
                iterationMark = System.nanoTime();
                if (logger.isDebugEnabled()) {
                    logger.debug(String.format(
                            "Update deleteAll task progress %s.",
                            task.getProgress()));
                }
            } else {
                logger.debug("Skip updating deleteAll task progress.");
            }
        }

        public void forceUpdateTaskProgress(boolean approaching) {
            // Bypasses the interval check and does not move iterationMark.
            TaskHelper.incrementTaskProgress(taskService, task, approaching);
        }

        public static ProgressReporter dummyProgressReporter() {
            return dummyProgressReporter;
        }
    }

    public Map<StorageUserCredential, List<BucketEx>> getBucketsResult(List<StorageTenant> storageTenants) {

        // Keyed by the credential built for each bucket owner, holding that owner's buckets.
        Map<StorageUserCredential, List<BucketEx>> result = new HashMap<>();

        storageTenants.forEach(storageTenant -> {
            Map<String, List<BucketList.BucketMeta>> bucketList
                    = adminClient.listAllBuckets(storageTenant.getGroupId());
            // Storage tenants with no buckets are skipped before any user lookup; a null user list
            // also skips the tenant.
            if (CollectionUtils.isEmpty(bucketList)) return;
            List<StorageUser> storageUsers = adminClient.listUsers(storageTenant.getGroupId(), false);
            if (storageUsers == null) return;
            Set<String> usersWithBuckets = bucketList.keySet();

            // Only active, unsuspended users who own at least one bucket, after the
            // getUserIdWithBucket mapping, get a credential.
            storageUsers.stream()
                    .filter(u -> u.isActive() && !u.isSuspended()
                            && usersWithBuckets.contains(getUserIdWithBucket(u.getUserId())))
                    .forEach(storageUser -> addS3CredentialInfo(storageTenant, storageUser, bucketList, result)
                    );
        });
        return result;
    }

    private void addS3CredentialInfo(StorageTenant storageTenant,
            StorageUser storageUser,
            Map<String, List<BucketList.BucketMeta>> bucketList,
            Map<StorageUserCredential, List<BucketEx>> result) {
        // Kept outside the try so logError can tell whether the failure came before or after the
        // credential was fetched.
        S3Credential cred = null;
        try {
            // Fetches an S3 key for the user, or creates one through the admin client.
            cred = adminClient.getOrCreateS3Credential(storageTenant.getGroupId(), storageUser.getPlatformUserId());
            StorageUserCredential c = buildStorageUserCredential(storageUser, cred);
            // Users with no platform mapping are skipped without an error.
            if (c == null) return;
            result.put(c, bucketList
                    .get(getUserIdWithBucket(storageUser.getUserId())).stream()
                    .map(b -> BucketEx.fromMeta(ContextHolder.getPlatformName(), b, c))
                    .collect(Collectors.toList()));
        } catch (Exception e) {
            logError(storageUser, cred, e);
        }
    }

    private StorageUserCredential buildStorageUserCredential(StorageUser user, S3Credential cred) {
        // Looks up mappings by canonical id and uses the first one only; none yields null.
        List<PlatformUserMapping> mappingList = platformUserMappingRepository.findByPlatformCanonicalId(user.getCanonicalUserId());
        if (CollectionUtils.isEmpty(mappingList)) return null;
        PlatformUserMapping mapping = mappingList.get(0);

        // A system-sourced tenant-user credential; platform user id falls back to the user id when
        // missing.
        return new StorageCredentialBuilder()
                .sourceType(IdentitySource.SYSTEM)
                .tenantId(mapping.getTenantId())
                .platformTenantId(user.getPlatformTenantId())
                .platformUserId(user.getPlatformUserId() == null ? user.getUserId() : user.getPlatformUserId())
                .userId(mapping.getUserId())
                .username(mapping.getUserName())
                .userRole(TenantUser.Role.TENANT_USER)
                .accessKey(cred.getAccessKey())
                .secretKey(cred.getSecretKey())
                .build();
    }

    private void logError(StorageUser user, S3Credential c, Exception e) {
        if (logger.isWarnEnabled()) {
            // The message names the access key only when a credential was obtained.
            if (c == null) {
                logger.warn(String.format("Failed to get access key for user %s / tenant %s",
                        user.getUserId(), user.getTenantId()), e);
            } else {
                logger.warn(String.format("Failed to list buckets by access key %s of user %s / tenant %s",
                        c.getAccessKey(), user.getUserId(), user.getTenantId()), e);
            }
        }
    }

    protected String getStoragePolicyId(String region, StorageUserCredential credential) {
        // Prefers the tenant's own policy from a non-deleted tenant record; a missing record or
        // blank policy falls back to the region default.
        Optional<TenantInfo> tenantInfo = tenantInfoRepository.findOneByIdAndDeletedFalse(credential.getTenantId());
        String storagePolicyId = "";
        if (tenantInfo.isPresent()) {
            storagePolicyId = tenantInfo.get().getStoragePolicy();
        }

        if (StringUtils.isBlank(storagePolicyId)) {
            StoragePolicy sp = storagePolicyService.getRegionDefaultPolicy(region);
            // No default policy for the region is a not-found error naming tenant and region.
            if (ObjectUtils.isEmpty(sp)) {
                throw new NotFoundException("ERROR_TENANT_STORAGE_POLICY_NOT_FOUND",
                        credential.getTenantId(), region);
            }
            storagePolicyId = sp.getId();
        }
        return storagePolicyId;
    }
}
