/*
 * Converts between the service's own S3 model classes and the AWS SDK for Java S3 model, in both
 * directions, through static methods that keep no state. Overloaded toS3Model methods build SDK
 * requests and configurations from client input. The fromS3Model methods build client-facing
 * responses from SDK results, and the compiler picks the overload from the argument type. Larger
 * converters are built from smaller ones: an ACL converts each grant, which converts its grantee
 * and permission, and the three notification kinds share one helper for filter and events.
 * Validation happens during conversion: a filter may set at most one of prefix, tag and And, tag
 * keys must be unique, and enumerated values such as versioning status are checked, with failures
 * raised as the service's request exceptions. Null handling differs from method to method and is
 * noted on each.
 */
package com.vmware.voss.converter;

import com.amazonaws.services.s3.model.AccessControlList;
import com.amazonaws.services.s3.model.AccessControlTranslation;
import com.amazonaws.services.s3.model.BucketNotificationConfiguration;
import com.amazonaws.services.s3.model.BucketReplicationConfiguration;
import com.amazonaws.services.s3.model.BucketVersioningConfiguration;
import com.amazonaws.services.s3.model.CSVInput;
import com.amazonaws.services.s3.model.CSVOutput;
import com.amazonaws.services.s3.model.CannedAccessControlList;
import com.amazonaws.services.s3.model.CanonicalGrantee;
import com.amazonaws.services.s3.model.DeleteMarkerReplication;
import com.amazonaws.services.s3.model.DeleteObjectsResult;
import com.amazonaws.services.s3.model.EmailAddressGrantee;
import com.amazonaws.services.s3.model.Filter;
import com.amazonaws.services.s3.model.GetBucketPolicyStatusResult;
import com.amazonaws.services.s3.model.GetObjectLegalHoldResult;
import com.amazonaws.services.s3.model.GetObjectLockConfigurationResult;
import com.amazonaws.services.s3.model.GetObjectRetentionResult;
import com.amazonaws.services.s3.model.GetPublicAccessBlockResult;
import com.amazonaws.services.s3.model.GlacierJobParameters;
import com.amazonaws.services.s3.model.GroupGrantee;
import com.amazonaws.services.s3.model.InputSerialization;
import com.amazonaws.services.s3.model.JSONInput;
import com.amazonaws.services.s3.model.JSONOutput;
import com.amazonaws.services.s3.model.LambdaConfiguration;
import com.amazonaws.services.s3.model.ListBucketMetricsConfigurationsResult;
import com.amazonaws.services.s3.model.MultiFactorAuthentication;
import com.amazonaws.services.s3.model.MultipartUpload;
import com.amazonaws.services.s3.model.MultipartUploadListing;
import com.amazonaws.services.s3.model.NotificationConfiguration;
import com.amazonaws.services.s3.model.ObjectLockConfiguration;
import com.amazonaws.services.s3.model.ObjectLockLegalHold;
import com.amazonaws.services.s3.model.ObjectLockRetention;
import com.amazonaws.services.s3.model.ObjectLockRule;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.ObjectTagging;
import com.amazonaws.services.s3.model.OutputLocation;
import com.amazonaws.services.s3.model.OutputSerialization;
import com.amazonaws.services.s3.model.ParquetInput;
import com.amazonaws.services.s3.model.PartListing;
import com.amazonaws.services.s3.model.PartSummary;
import com.amazonaws.services.s3.model.PublicAccessBlockConfiguration;
import com.amazonaws.services.s3.model.RedirectRule;
import com.amazonaws.services.s3.model.ReplicationDestinationConfig;
import com.amazonaws.services.s3.model.ReplicationRule;
import com.amazonaws.services.s3.model.RequestProgress;
import com.amazonaws.services.s3.model.RestoreObjectRequest;
import com.amazonaws.services.s3.model.RoutingRule;
import com.amazonaws.services.s3.model.RoutingRuleCondition;
import com.amazonaws.services.s3.model.S3Event;
import com.amazonaws.services.s3.model.S3KeyFilter;
import com.amazonaws.services.s3.model.S3VersionSummary;
import com.amazonaws.services.s3.model.SSECustomerKey;
import com.amazonaws.services.s3.model.ScanRange;
import com.amazonaws.services.s3.model.SelectObjectContentRequest;
import com.amazonaws.services.s3.model.SelectParameters;
import com.amazonaws.services.s3.model.ServerSideEncryptionByDefault;
import com.amazonaws.services.s3.model.ServerSideEncryptionConfiguration;
import com.amazonaws.services.s3.model.ServerSideEncryptionRule;
import com.amazonaws.services.s3.model.StorageClass;
import com.amazonaws.services.s3.model.VersionListing;
import com.amazonaws.services.s3.model.analytics.AnalyticsAndOperator;
import com.amazonaws.services.s3.model.analytics.AnalyticsConfiguration;
import com.amazonaws.services.s3.model.analytics.AnalyticsExportDestination;
import com.amazonaws.services.s3.model.analytics.AnalyticsFilter;
import com.amazonaws.services.s3.model.analytics.AnalyticsFilterPredicate;
import com.amazonaws.services.s3.model.analytics.AnalyticsPrefixPredicate;
import com.amazonaws.services.s3.model.analytics.AnalyticsS3BucketDestination;
import com.amazonaws.services.s3.model.analytics.AnalyticsTagPredicate;
import com.amazonaws.services.s3.model.analytics.StorageClassAnalysis;
import com.amazonaws.services.s3.model.analytics.StorageClassAnalysisDataExport;
import com.amazonaws.services.s3.model.inventory.InventoryConfiguration;
import com.amazonaws.services.s3.model.inventory.InventoryDestination;
import com.amazonaws.services.s3.model.inventory.InventoryEncryption;
import com.amazonaws.services.s3.model.inventory.InventoryFilter;
import com.amazonaws.services.s3.model.inventory.InventoryFilterPredicate;
import com.amazonaws.services.s3.model.inventory.InventoryPrefixPredicate;
import com.amazonaws.services.s3.model.inventory.InventoryS3BucketDestination;
import com.amazonaws.services.s3.model.inventory.InventorySchedule;
import com.amazonaws.services.s3.model.inventory.ServerSideEncryptionKMS;
import com.amazonaws.services.s3.model.inventory.ServerSideEncryptionS3;
import com.amazonaws.services.s3.model.metrics.MetricsAndOperator;
import com.amazonaws.services.s3.model.metrics.MetricsConfiguration;
import com.amazonaws.services.s3.model.metrics.MetricsFilter;
import com.amazonaws.services.s3.model.metrics.MetricsFilterPredicate;
import com.amazonaws.services.s3.model.metrics.MetricsPrefixPredicate;
import com.amazonaws.services.s3.model.metrics.MetricsTagPredicate;
import com.amazonaws.services.s3.model.replication.ReplicationAndOperator;
import com.amazonaws.services.s3.model.replication.ReplicationFilter;
import com.amazonaws.services.s3.model.replication.ReplicationFilterPredicate;
import com.amazonaws.services.s3.model.replication.ReplicationPrefixPredicate;
import com.amazonaws.services.s3.model.replication.ReplicationTagPredicate;
import com.google.common.base.Strings;
import com.vmware.voss.error.BadRequestException;
import com.vmware.voss.error.ErrorCategory;
import com.vmware.voss.error.InvalidArgumentException;
import com.vmware.voss.error.InvalidRequestException;
import com.vmware.voss.model.CannedAcl;
import com.vmware.voss.model.OseObjectMetadata;
import com.vmware.voss.model.Page;
import com.vmware.voss.model.SseKms;
import com.vmware.voss.model.TenantUser;
import com.vmware.voss.model.internal.StorageUserCredential;
import com.vmware.voss.model.s3.AccessControlPolicy;
import com.vmware.voss.model.s3.Bucket;
import com.vmware.voss.model.s3.BucketEx;
import com.vmware.voss.model.s3.CommonPrefixes;
import com.vmware.voss.model.s3.CompleteMultipartUploadResult;
import com.vmware.voss.model.s3.Condition;
import com.vmware.voss.model.s3.CopyPartResult;
import com.vmware.voss.model.s3.DataExport;
import com.vmware.voss.model.s3.DefaultRetention;
import com.vmware.voss.model.s3.DeletedObject;
import com.vmware.voss.model.s3.Destination;
import com.vmware.voss.model.s3.Encryption;
import com.vmware.voss.model.s3.FilterRule;
import com.vmware.voss.model.s3.GeneralFilter;
import com.vmware.voss.model.s3.GeneralRedirect;
import com.vmware.voss.model.s3.GetBucketRequestPaymentOutput;
import com.vmware.voss.model.s3.Grant;
import com.vmware.voss.model.s3.Grantee;
import com.vmware.voss.model.s3.InitiateMultipartUploadResult;
import com.vmware.voss.model.s3.LambdaFunctionConfiguration;
import com.vmware.voss.model.s3.LegalHold;
import com.vmware.voss.model.s3.ListAllMyBucketsResult;
import com.vmware.voss.model.s3.ListAllMyBucketsResultEx;
import com.vmware.voss.model.s3.ListBucketUploadsResult;
import com.vmware.voss.model.s3.ListMetricsConfigurations;
import com.vmware.voss.model.s3.ListPartsOutput;
import com.vmware.voss.model.s3.ListVersionsResult;
import com.vmware.voss.model.s3.MetadataEntry;
import com.vmware.voss.model.s3.NotificationConfigurationFilter;
import com.vmware.voss.model.s3.ObjectEncryptionConfig;
import com.vmware.voss.model.s3.Owner;
import com.vmware.voss.model.s3.PageInfo;
import com.vmware.voss.model.s3.Part;
import com.vmware.voss.model.s3.Payer;
import com.vmware.voss.model.s3.Permission;
import com.vmware.voss.model.s3.PolicyStatus;
import com.vmware.voss.model.s3.PublishDestination;
import com.vmware.voss.model.s3.QueueConfiguration;
import com.vmware.voss.model.s3.ReplicationConfiguration;
import com.vmware.voss.model.s3.RestoreObjectEncryption;
import com.vmware.voss.model.s3.RestoreRequest;
import com.vmware.voss.model.s3.Retention;
import com.vmware.voss.model.s3.S3BucketDestination;
import com.vmware.voss.model.s3.S3Location;
import com.vmware.voss.model.s3.SSEByDefault;
import com.vmware.voss.model.s3.SSEConfiguration;
import com.vmware.voss.model.s3.SSEResultBase;
import com.vmware.voss.model.s3.SSERule;
import com.vmware.voss.model.s3.Schedule;
import com.vmware.voss.model.s3.Tag;
import com.vmware.voss.model.s3.TagSet;
import com.vmware.voss.model.s3.Tagging;
import com.vmware.voss.model.s3.TopicConfiguration;
import com.vmware.voss.model.s3.Upload;
import com.vmware.voss.model.s3.UploadPartResult;
import com.vmware.voss.model.s3.VersioningConfiguration;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Every member is static and there are no fields, so converters share no state and can be called
 * in any order; the private constructor below keeps the class from being instantiated.
 */
public class S3EntityConverter {
    private S3EntityConverter() {
    }
    
    /**
     * Builds the plain bucket listing. The owner comes from the tenant user, and each BucketEx on
     * the page is narrowed to a client-facing Bucket through toBucket. The page's offset, limit
     * and total are not carried, unlike in the Ex variant below.
     */
    public static ListAllMyBucketsResult toListAllMyBucketsResult(TenantUser owner, Page<BucketEx> buckets) {
        ListAllMyBucketsResult result = new ListAllMyBucketsResult();
        result.setOwner(toOwner(owner));
        result.setBuckets(buckets.getItems().stream().map(S3EntityConverter::toBucket).collect(Collectors.toList()));
        return result;
    }
    
    /**
     * Extended listing that keeps the BucketEx items themselves, copied into a new ArrayList so
     * the result's list is separate from the page's list. It adds a PageInfo built from offset,
     * limit and total, so clients can ask for the next page.
     */
    public static ListAllMyBucketsResultEx toListAllMyBucketsResultEx(TenantUser owner, Page<BucketEx> buckets) {
        ListAllMyBucketsResultEx result = new ListAllMyBucketsResultEx();
        result.setOwner(toOwner(owner));
        result.setBuckets(new ArrayList<>(buckets.getItems()));
        result.setPageInfo(new PageInfo(buckets.getOffset(), buckets.getLimit(), buckets.getTotal()));
        return result;
    }
    
    /**
     * Expands a canned ACL into an explicit policy with a single grantee whose id is the tenant id
     * followed by a pipe: tenant "t1" gives grantee id "t1|". Every canned value gets a READ
     * grant. Only GROUP_READ_WRITE adds a second, WRITE grant to the same Grantee instance, so
     * that value yields two grants and every other value yields one.
     */
    public static AccessControlPolicy fromCannedAcl(CannedAcl cannedAcl, String tenantId, Owner owner) {
        AccessControlPolicy policy = new AccessControlPolicy();
        policy.setOwner(owner);
        Grantee grantee = new Grantee();
        grantee.setId(tenantId + "|");
        List<Grant> grants = new ArrayList<>();
        Grant grant = new Grant();
        grant.setGrantee(grantee);
        grant.setPermission(Permission.READ);
        grants.add(grant);
        if (cannedAcl == CannedAcl.GROUP_READ_WRITE) {
            grant = new Grant();
            grant.setGrantee(grantee);
            grant.setPermission(Permission.WRITE);
            grants.add(grant);
        }
        policy.setGrants(grants);
        return policy;
    }
    
    /**
     * Converts an SDK ACL into the client policy. Each SDK grant goes through fromS3Model(Grant)
     * in list order, the owner is set only when the ACL has one, and the requester-charged flag is
     * carried over. A grantee kind that fromS3Model(Grantee) does not recognise comes back as a
     * null grantee inside its grant.
     */
    public static AccessControlPolicy fromAccessControlList(AccessControlList acl) {
        List<Grant> grants = new ArrayList<>();
        acl.getGrantsAsList().forEach(grant -> grants.add(fromS3Model(grant)));
        com.amazonaws.services.s3.model.Owner owner = acl.getOwner();
        AccessControlPolicy policy = new AccessControlPolicy();
        if (owner != null) {
            policy.setOwner(toOwner(owner.getId(), owner.getDisplayName()));
        }
        policy.setGrants(grants);
        policy.setRequesterCharged(acl.isRequesterCharged());
        return policy;
    }

    /**
     * Reverse of fromAccessControlList. The owner is copied only when present, and every client
     * grant is turned into an SDK grant by toS3Model(Grant) and appended to the ACL's grant list
     * in its original order. The policy's grant list must not be null, because it is streamed
     * directly.
     */
    public static AccessControlList toAccessControlList(AccessControlPolicy policy) {
        AccessControlList acl = new AccessControlList();
        if (policy.getOwner() != null) {
            acl.setOwner(toS3Model(policy.getOwner()));
        }
        acl.getGrantsAsList().addAll(policy.getGrants().stream().map(S3EntityConverter::toS3Model).collect(Collectors.toList()));
        return acl;
    }
    
    /**
     * Looks the canned ACL up among the SDK enum constants by comparing each constant's toString
     * with cannedAcl.getValue(), and takes the first exact, case-sensitive match. If getValue()
     * returned "public-read", the SDK constant whose string form is "public-read" would be
     * returned. A value with no counterpart raises InvalidArgumentException
     * "ERROR_CANNED_ACL_NOT_PERMITTED", which carries the rejected value.
     */
    public static CannedAccessControlList toCannedAccessControlList(CannedAcl cannedAcl) {
        Optional<CannedAccessControlList> opAcl = Arrays.stream(CannedAccessControlList.values()).filter(value -> value.toString().equals(cannedAcl.getValue())).findFirst();
        if (!opAcl.isPresent()) {
            throw new InvalidArgumentException("ERROR_CANNED_ACL_NOT_PERMITTED", cannedAcl.getValue());
        }
        return opAcl.get();
    }

    /**
     * Maps the tenant user's id and name onto the owner's id and display name; user must not be
     * null, since both getters are called on it.
     */
    public static Owner toOwner(TenantUser user) {
        Owner owner = new Owner();
        owner.setId(user.getId());
        owner.setDisplayName(user.getName());
        return owner;
    }
    
    /**
     * Builds an Owner from a raw id and display name. The SDK-facing converters use it once they
     * have checked that the SDK owner or initiator is non-null.
     */
    public static Owner toOwner(String id, String displayName) {
        Owner owner = new Owner();
        owner.setId(id);
        owner.setDisplayName(displayName);
        return owner;
    }
    
    /**
     * @param source 
     *        the bucket to convert
     * @return 
     *        a client-facing instance of bucket
     */
    public static Bucket toBucket(BucketEx source) {
        // Which fields a client sees is decided entirely by the Bucket constructor; this method
        // adds no selection of its own.
        return new Bucket(source);
    }
    
    /**
     * Builds the internal bucket record from an SDK listing entry. The tenant always comes from
     * the credential, because the SDK bucket has no tenant field, and the name and creation date
     * are copied as given.
     */
    public static BucketEx fromS3Model(com.amazonaws.services.s3.model.Bucket source, StorageUserCredential credential) {
        BucketEx result = new BucketEx();
        result.setName(source.getName());
        result.setTenant(credential.getTenantId());
        result.setCreationDate(source.getCreationDate());
        // Falls back to the credential's user when the bucket has no owner
        result.setOwner(source.getOwner() != null 
                ? toOwner(source.getOwner().getId(), source.getOwner().getDisplayName())
                : toOwner(credential.getUserId(), credential.getUsername()));
        return result;
    }
    

    /**
     * Turns the SDK tag map into a tag list sorted by key, so the output order is stable whatever
     * order the map iterates in: {"b"="2","a"="1"} becomes [a=1, b=2]. The keys come from a map,
     * so the result never holds two tags with the same key.
     */
    public static TagSet fromS3Model(com.amazonaws.services.s3.model.TagSet tagSet) {
        List<Tag> tags = tagSet.getAllTags().entrySet().stream()
                .map(entry -> new Tag(entry.getKey(), entry.getValue()))
                .sorted(Comparator.comparing(Tag::getKey))
                .collect(Collectors.toList());
        TagSet result = new TagSet();
        result.setTags(tags);
        return result;
    }
    
    /**
     * Copies the four fields of one SDK deleted-object entry into the client DeletedObject in
     * constructor order: key, version id, delete-marker flag, then delete-marker version id.
     */
    public static DeletedObject fromS3Model(DeleteObjectsResult.DeletedObject s3DeletedObject) {
        return new DeletedObject(s3DeletedObject.getKey(),
                s3DeletedObject.getVersionId(),
                s3DeletedObject.isDeleteMarker(),
                s3DeletedObject.getDeleteMarkerVersionId());
    }

    /**
     * Validates before converting. A null tag list is rejected with INVALID_TAG, and a repeated
     * key is rejected with ERROR_DUPLICATE_TAG. The SDK TagSet is read back as a key-to-value map
     * in fromS3Model(TagSet), so two tags with the same key could not both survive. An empty list
     * passes and yields an empty SDK TagSet.
     */
    public static com.amazonaws.services.s3.model.TagSet toS3Model(TagSet tagSet) {
        if (tagSet.getTags() == null) {
            throw new BadRequestException(ErrorCategory.INVALID_TAG);
        }
        validateDuplicateTags(tagSet.getTags());
        com.amazonaws.services.s3.model.TagSet result = new com.amazonaws.services.s3.model.TagSet();
        tagSet.getTags().forEach(tag -> result.setTag(tag.getKey(), tag.getValue()));
        return result;
    }
    
    /**
     * Walks the list once, remembering each key in a HashMap, and throws on the second occurrence
     * of any key before it looks at later tags. Only keys are compared: [env=a, env=b] fails while
     * [env=a, team=a] passes. Two null keys also count as duplicates, because HashMap holds a null
     * key like any other. An empty list passes.
     */
    public static void validateDuplicateTags(List<Tag> tags) {
        Map<String, String> map = new HashMap<>();
        tags.forEach(tag -> {
            if (map.containsKey(tag.getKey())) {
                throw new BadRequestException(ErrorCategory.INVALID_TAG, "ERROR_DUPLICATE_TAG");
            }
            map.put(tag.getKey(), tag.getValue());
        });
    }

    /**
     * Null in gives null out. Each rule is converted with fromS3Model(ServerSideEncryptionRule).
     * When the SDK rule list is null, the result's rule list is left unset rather than set to an
     * empty list.
     */
    public static SSEConfiguration fromS3Model(ServerSideEncryptionConfiguration conf) {
        if (conf == null) {
            return null;
        }
        SSEConfiguration result = new SSEConfiguration();
        if (conf.getRules() != null) {
            result.setSseRules(conf.getRules().stream().map(S3EntityConverter::fromS3Model).collect(Collectors.toList()));
        }
        return result;
    }

    /**
     * Mirror of the method above: null gives null, a null client rule list leaves the SDK rules
     * unset, and each rule goes through toS3Model(SSERule).
     */
    public static ServerSideEncryptionConfiguration toS3Model(SSEConfiguration conf) {
        if (conf == null) {
            return null;
        }
        ServerSideEncryptionConfiguration result = new ServerSideEncryptionConfiguration();
        if (conf.getSseRules() != null) {
            result.setRules(conf.getSseRules().stream().map(S3EntityConverter::toS3Model).collect(Collectors.toList()));
        }
        return result;
    }

    /**
     * Copies only the apply-by-default block, meaning its KMS master key id and its algorithm. A
     * non-null rule without that block becomes an empty SSERule rather than null.
     */
    public static SSERule fromS3Model(ServerSideEncryptionRule rule) {
        if (rule == null) {
            return null;
        }
        SSERule result = new SSERule();
        if (rule.getApplyServerSideEncryptionByDefault() != null) {
            SSEByDefault sseByDefault = new SSEByDefault();
            sseByDefault.setKmsMasterKeyID(rule.getApplyServerSideEncryptionByDefault().getKMSMasterKeyID());
            sseByDefault.setSseAlgorithm(rule.getApplyServerSideEncryptionByDefault().getSSEAlgorithm());
            result.setSseByDefault(sseByDefault);
        }
        return result;
    }

    /**
     * Inverse of the rule conversion above. A client rule with no by-default block becomes an SDK
     * rule without one, and the getter names differ only in case (KmsMasterKeyID versus
     * KMSMasterKeyID).
     */
    public static ServerSideEncryptionRule toS3Model(SSERule sseRule) {
        if (sseRule == null) {
            return null;
        }
        ServerSideEncryptionRule result = new ServerSideEncryptionRule();
        if (sseRule.getSseByDefault() != null) {
           ServerSideEncryptionByDefault sseDefault = new ServerSideEncryptionByDefault();
            sseDefault.setKMSMasterKeyID(sseRule.getSseByDefault().getKmsMasterKeyID());
            sseDefault.setSSEAlgorithm(sseRule.getSseByDefault().getSseAlgorithm());
            result.setApplyServerSideEncryptionByDefault(sseDefault);
        }
        return result;
    }

    /**
     * Copies id and display name into a new SDK Owner; owner must not be null, since its getters
     * are called directly.
     */
    public static com.amazonaws.services.s3.model.Owner toS3Model(Owner owner) {
        com.amazonaws.services.s3.model.Owner result = new com.amazonaws.services.s3.model.Owner();
        result.setId(owner.getId());
        result.setDisplayName(owner.getDisplayName());
        return result;
    }

    /**
     * Relies on the client Permission enum having a constant whose name equals the SDK
     * permission's string form. Enum.valueOf throws IllegalArgumentException for any string with
     * no such constant, and a null permission fails on toString.
     */
    public static Permission fromS3Model(com.amazonaws.services.s3.model.Permission permission) {
        return Permission.valueOf(permission.toString());
    }
    
    /**
     * Goes the other way by handing the client constant's name to the SDK's parsePermission, so
     * both enums must spell each permission the same way for a round trip to land on the same
     * value.
     */
    public static com.amazonaws.services.s3.model.Permission toS3Model(Permission permission) {
        return com.amazonaws.services.s3.model.Permission.parsePermission(permission.name());
    }

    /**
     * Chooses the client fields by the SDK grantee's runtime type. A canonical grantee fills id
     * and display name, an email grantee's identifier is placed in id, and a group grantee's
     * identifier becomes the uri. Any other type, or null, fails every instanceof test and yields
     * null.
     */
    public static Grantee fromS3Model(com.amazonaws.services.s3.model.Grantee grantee) {
        Grantee result = null;
        if (grantee instanceof CanonicalGrantee) {
            CanonicalGrantee canonicalGrantee = (CanonicalGrantee)grantee;
            result = new Grantee();
            result.setId(canonicalGrantee.getIdentifier());
            result.setDisplayName(canonicalGrantee.getDisplayName());
        } else if (grantee instanceof EmailAddressGrantee) {
            EmailAddressGrantee emailAddressGrantee = (EmailAddressGrantee)grantee;
            result = new Grantee();
            result.setId(emailAddressGrantee.getIdentifier());
        } else if (grantee instanceof GroupGrantee) {
            GroupGrantee groupGrantee = (GroupGrantee)grantee;
            result = new Grantee();
            result.setUri(groupGrantee.getIdentifier());
        }
        return result;
    }
    
    /**
     * Picks the SDK grantee from the first non-blank field in a fixed order: id, then email
     * address, then uri. A grantee with both an id and a uri therefore becomes a canonical
     * grantee, and its uri is ignored. A uri that parseGroupGrantee does not recognise raises
     * ERROR_INVALID_URI_SYNTAX, which carries the uri. When all three fields are blank the method
     * returns null.
     */
    public static com.amazonaws.services.s3.model.Grantee toS3Model(Grantee grantee) {
        Object o = null;
        if (StringUtils.isNotBlank(grantee.getId())) {
            CanonicalGrantee canonicalGrantee = new CanonicalGrantee(grantee.getId());
            canonicalGrantee.setDisplayName(grantee.getDisplayName());
            o = canonicalGrantee;
        } else if (StringUtils.isNotBlank(grantee.getEmailAddress())) {
            o = new EmailAddressGrantee(grantee.getEmailAddress());
        } else if (StringUtils.isNotBlank(grantee.getUri())) {
            o = GroupGrantee.parseGroupGrantee(grantee.getUri());
            if (o == null) {
                throw new InvalidArgumentException("ERROR_INVALID_URI_SYNTAX",  grantee.getUri());
            }
        }
        return (com.amazonaws.services.s3.model.Grantee)o;
    }
    
    /**
     * Combines the grantee and permission converters above. A grant whose grantee type is not
     * recognised still comes back, with a null grantee.
     */
    public static Grant fromS3Model(com.amazonaws.services.s3.model.Grant grant) {
        Grantee grantee = fromS3Model(grant.getGrantee());
        Permission permission = fromS3Model(grant.getPermission());
        return new Grant(grantee, permission);
    }
    
    /**
     * Combines toS3Model(Grantee) and toS3Model(Permission). The grantee conversion throws on an
     * unparseable group uri, so one bad grant stops the whole conversion in toAccessControlList.
     */
    public static com.amazonaws.services.s3.model.Grant toS3Model(Grant grant) {
        com.amazonaws.services.s3.model.Grantee grantee = toS3Model(grant.getGrantee());
        com.amazonaws.services.s3.model.Permission permission = toS3Model(grant.getPermission());
        return new com.amazonaws.services.s3.model.Grant(grantee, permission);
    }
    
    /**
     * Validates while it converts, and a null configuration gives null. A non-null status must
     * equal the ENABLED or SUSPENDED state string exactly; anything else throws
     * InvalidArgumentException naming the Status type. A null status is simply not set. A blank
     * MFA-delete value ends conversion early, with only the status applied.
     */
    public static BucketVersioningConfiguration toS3Model(VersioningConfiguration conf) {
        if (conf == null) {
            return null;
        }
        BucketVersioningConfiguration result = new BucketVersioningConfiguration();
        if (conf.getStatus() != null) {
            if (VersioningConfiguration.Status.ENABLED.getState().equals(conf.getStatus())
                    || VersioningConfiguration.Status.SUSPENDED.getState().equals(conf.getStatus())) {
                result.setStatus(conf.getStatus());
            } else {
                throw new InvalidArgumentException("ERROR_ILLEGAL_ARGUMENT_VALUE", VersioningConfiguration.Status.class.getSimpleName());
            }
        }
        if (StringUtils.isBlank(conf.getMfaDelete())) {
            return result;
        }      
        // A non-blank MFA-delete value must match the ENABLED or DISABLED state string exactly and
        // maps to true or false. Any other text, including a case variant, throws
        // InvalidArgumentException naming the MfaDelete type. Status is checked first, so a
        // request with both a bad status and a bad MFA value reports the status.
        if (VersioningConfiguration.MfaDelete.ENABLED.getState().equals(conf.getMfaDelete())) {
            result.setMfaDeleteEnabled(true);
        } else if (VersioningConfiguration.MfaDelete.DISABLED.getState().equals(conf.getMfaDelete())) {
            result.setMfaDeleteEnabled(false);
        } else {
            throw new InvalidArgumentException("ERROR_ILLEGAL_ARGUMENT_VALUE", VersioningConfiguration.MfaDelete.class.getSimpleName());
        }
        return result;
    }
    
    /**
     * Reads an MFA value as a device serial and a token separated by one space. Blank input means
     * no MFA and returns null. Splitting on a single space must give exactly two parts: "SERIAL
     * 123456" gives serial "SERIAL" and token "123456". "SERIAL  123456", with two spaces, splits
     * into three parts and throws ERROR_INVALID_MFA. A trailing space is accepted, because
     * String.split drops trailing empty strings.
     */
    public static MultiFactorAuthentication toS3MFA(String oseMfa) {
        if (StringUtils.isBlank(oseMfa)) {
            return null;
        }
        String[] strings = oseMfa.split(" ");
        if (strings.length != 2) {
            throw new InvalidArgumentException("ERROR_INVALID_MFA", oseMfa);
        }
        return new MultiFactorAuthentication(strings[0], strings[1]);
    }
    
    /**
     * Null gives null. Only the ENABLED and SUSPENDED state strings are copied into the status;
     * any other SDK status is left unset. The MFA-delete flag is written as the ENABLED or
     * DISABLED state string only when the SDK reports one, so an absent flag stays absent in the
     * response.
     */
    public static VersioningConfiguration fromS3Model(BucketVersioningConfiguration conf) {
        if (conf == null) {
            return null;
        }
        VersioningConfiguration result = new VersioningConfiguration();
        String status = conf.getStatus();
        if (VersioningConfiguration.Status.ENABLED.getState().equals(status)
                || VersioningConfiguration.Status.SUSPENDED.getState().equals(status)) {
            result.setStatus(status);
        }
        if (conf.isMfaDeleteEnabled() != null) {
            result.setMfaDelete(Boolean.TRUE.equals(conf.isMfaDeleteEnabled()) 
                    ? VersioningConfiguration.MfaDelete.ENABLED.getState()
                    : VersioningConfiguration.MfaDelete.DISABLED.getState());
        }
        return result;
    }
    
    /**
     * Null gives null. The id is copied and the filter goes through toS3MetricsFilter, which
     * throws when the filter combines prefix, tag and And.
     */
    public static MetricsConfiguration toS3Model(com.vmware.voss.model.s3.MetricsConfiguration conf) {
        if (conf == null) {
            return null;
        }
        MetricsConfiguration result = new MetricsConfiguration();
        result.setId(conf.getId());
        result.setFilter(toS3MetricsFilter(conf.getFilter()));
        return result;
    }
    
    /**
     * Validates with validateFilterSubTag first, so at most one of prefix, tag and And is set and
     * the branch order cannot hide a second condition. A prefix or a single tag becomes one
     * predicate. An And becomes an operator whose operands are the prefix first and then each tag
     * in list order: prefix "logs/" with tags a=1 and b=2 gives [prefix logs/, tag a=1, tag b=2].
     * A filter with none of the three gets no predicate.
     */
    private static MetricsFilter toS3MetricsFilter(GeneralFilter conf) {
        if (conf == null) {
            return null;
        }
        validateFilterSubTag(conf);
        MetricsFilter result = new MetricsFilter();
        if (conf.getPrefix() != null) {
            result.setPredicate(new MetricsPrefixPredicate(conf.getPrefix()));
        } else if (conf.getTag() != null) {
            com.amazonaws.services.s3.model.Tag tag = new com.amazonaws.services.s3.model.Tag(conf.getTag().getKey(), conf.getTag().getValue());
            result.setPredicate(new MetricsTagPredicate(tag));
        } else if (conf.getAnd() != null) {
            List<MetricsFilterPredicate> operands = new ArrayList<>();
            if (conf.getAnd().getPrefix() != null) {
                operands.add(new MetricsPrefixPredicate(conf.getAnd().getPrefix()));
            }
            if (conf.getAnd().getTags() != null && !conf.getAnd().getTags().isEmpty()) {
                conf.getAnd().getTags().stream().forEach(element -> {
                    com.amazonaws.services.s3.model.Tag tag  = new com.amazonaws.services.s3.model.Tag(element.getKey(), element.getValue());
                    operands.add(new MetricsTagPredicate(tag));
                });
            }
            result.setPredicate(new MetricsAndOperator(operands));
        }
        return result;
    }
    
    /**
     * Null gives null. The id is copied, and the SDK filter is rebuilt as a GeneralFilter by the
     * private fromS3Model(MetricsFilter).
     */
    public static com.vmware.voss.model.s3.MetricsConfiguration fromS3Model(MetricsConfiguration conf) {
        if (conf == null) {
            return null;
        }
        com.vmware.voss.model.s3.MetricsConfiguration result = new com.vmware.voss.model.s3.MetricsConfiguration();
        result.setId(conf.getId());
        result.setFilter(fromS3Model(conf.getFilter()));
        return result;
    }
    
    /**
     * Maps the SDK predicate back by its runtime type. A prefix predicate or a tag predicate fills
     * the matching single field, and an And operator is flattened into a GeneralFilter.And. Inside
     * the And, tags are appended in operand order, and if several prefix operands occur the last
     * one wins, because each setPrefix call overwrites the previous one. A missing or unknown
     * predicate leaves the filter empty.
     */
    private static GeneralFilter fromS3Model(MetricsFilter conf) {
        if (conf == null) {
            return null;
        }
        GeneralFilter result = new GeneralFilter();
        if (conf.getPredicate() instanceof MetricsPrefixPredicate) {
            result.setPrefix(((MetricsPrefixPredicate)conf.getPredicate()).getPrefix());
        } else if (conf.getPredicate() instanceof MetricsTagPredicate) {
            com.amazonaws.services.s3.model.Tag s3Tag = ((MetricsTagPredicate)conf.getPredicate()).getTag();
            Tag tag = new Tag(s3Tag.getKey(), s3Tag.getValue());
            result.setTag(tag);
        } else if (conf.getPredicate() instanceof MetricsAndOperator) {
            GeneralFilter.And and = new GeneralFilter.And();
            ((MetricsAndOperator)conf.getPredicate()).getOperands().stream().forEach(element -> {
                if (element instanceof MetricsPrefixPredicate) {
                    and.setPrefix(((MetricsPrefixPredicate)element).getPrefix());
                } else if (element instanceof MetricsTagPredicate) {
                    com.amazonaws.services.s3.model.Tag s3Tag = ((MetricsTagPredicate)element).getTag();
                    Tag tag  = new Tag(s3Tag.getKey(), s3Tag.getValue());
                    and.getTags().add(tag);
                }
            });
            result.setAnd(and);
        }
        return result;
    }
    
    /**
     * Carries the truncation flag and both continuation tokens over unchanged, so the caller can
     * request the next page. The configuration list is converted only when present and otherwise
     * left unset.
     */
    public static ListMetricsConfigurations fromS3Model(ListBucketMetricsConfigurationsResult conf) {
        if (conf == null) {
            return null;
        }
        ListMetricsConfigurations result = new ListMetricsConfigurations();
        result.setTruncated(conf.isTruncated());
        result.setContinuationToken(conf.getContinuationToken());
        result.setNextContinuationToken(conf.getNextContinuationToken());
        if (conf.getMetricsConfigurationList() != null) {
            result.setMetricsConfigurations(conf.getMetricsConfigurationList().stream()
            .map(S3EntityConverter::fromS3Model).collect(Collectors.toList()));
        }
        return result;
    }

    /**
     * Null gives null. The paging fields (part number marker, next marker, max parts, truncated)
     * are copied so the client can continue listing, and initiator and owner are mapped only when
     * present. The parts list is set only when non-empty, so an upload with no parts yields an
     * unset list rather than an empty one.
     */
    public static ListPartsOutput fromS3Model(PartListing conf) {
        if (conf == null) {
            return null;
        }
        ListPartsOutput result = new ListPartsOutput();
        result.setBucket(conf.getBucketName());
        result.setKey(conf.getKey());
        result.setUploadId(conf.getUploadId());
        result.setStorageClass(conf.getStorageClass());
        result.setPartNumberMarker(conf.getPartNumberMarker());
        result.setNextPartNumberMarker(conf.getNextPartNumberMarker());
        result.setMaxParts(conf.getMaxParts());
        result.setIsTruncated(conf.isTruncated());
        if (conf.getInitiator() != null) {
            result.setInitiator(toOwner(conf.getInitiator().getId(), conf.getInitiator().getDisplayName()));
        }
        if (conf.getOwner() != null) {
            result.setOwner(toOwner(conf.getOwner().getId(), conf.getOwner().getDisplayName()));
        }
        if (conf.getParts() != null && !conf.getParts().isEmpty()) {
            result.setPart(conf.getParts().stream().map(S3EntityConverter::fromS3Model).collect(Collectors.toList()));
        }
        result.setAbortDate(conf.getAbortDate());
        result.setAbortRuleId(conf.getAbortRuleId());
        result.setRequesterCharged(conf.isRequesterCharged());
        return result;
    }
    
    /**
     * Each part's ETag is passed through ClientObjectConverter.doubleQuotes. UploadPartResult and
     * CompleteMultipartUploadResult below copy the SDK ETag as it is.
     */
    private static Part fromS3Model(PartSummary conf) {
        if (conf == null) {
            return null;
        }
        Part result = new Part();
        result.setPartNumber(conf.getPartNumber());
        result.seteTag(ClientObjectConverter.doubleQuotes(conf.getETag()));
        result.setLastModified(conf.getLastModified());
        result.setSize(conf.getSize());
        return result;
    }
    
    /**
     * Null gives null. Status and destination are always copied, while prefix and priority are set
     * only when non-null. Delete-marker replication and the filter are built only when supplied,
     * and the filter is first checked by toS3ReplicationFilter.
     */
    public static ReplicationRule toS3Model(com.vmware.voss.model.s3.ReplicationRule rule) {
        if (rule == null) {
            return null;
        }
        ReplicationRule result = new ReplicationRule();
        result.setStatus(rule.getStatus());
        result.setDestinationConfig(toS3Model(rule.getDestination()));
        if (rule.getPrefix() != null) {
            result.setPrefix(rule.getPrefix());
        }
        if (rule.getPriority() != null) {
            result.setPriority(rule.getPriority());
        }
        if (rule.getDeleteMarkerReplication() != null) {
            DeleteMarkerReplication s3Delete = new DeleteMarkerReplication();
            s3Delete.setStatus(rule.getDeleteMarkerReplication().getStatus());
            result.setDeleteMarkerReplication(s3Delete);
        }
        if (rule.getFilter() != null) {
            result.setFilter(new ReplicationFilter(toS3ReplicationFilter(rule.getFilter())));
        }
        return result;
    }

    /**
     * Follows the same one-of-three rule as the metrics filter, but tests the And case first. An
     * And becomes an operator holding the prefix operand followed by each tag in list order;
     * otherwise a lone prefix or tag becomes the predicate. validateFilterSubTag rejects any two
     * of prefix, tag and And together, so the test order does not change the result. A filter with
     * none of them gives a null predicate.
     */
    private static ReplicationFilterPredicate toS3ReplicationFilter(GeneralFilter filter) {
        if (filter == null) {
            return null;
        }
        validateFilterSubTag(filter);
        Object o = null;
        if (filter.getAnd() != null) {
            List<ReplicationFilterPredicate> operands = new ArrayList<>();
            if (filter.getAnd().getPrefix() != null) {
                operands.add(new ReplicationPrefixPredicate(filter.getAnd().getPrefix()));
            }
            if (filter.getAnd().getTags() != null && !filter.getAnd().getTags().isEmpty()) {
                filter.getAnd().getTags().stream().forEach(element -> {
                    com.amazonaws.services.s3.model.Tag tag  = new com.amazonaws.services.s3.model.Tag(element.getKey(), element.getValue());
                    operands.add(new ReplicationTagPredicate(tag));
                });
            }
            o = new ReplicationAndOperator(operands);
        } else if (filter.getPrefix() != null) {
            o = new ReplicationPrefixPredicate(filter.getPrefix());
        } else if (filter.getTag() != null) {
            com.amazonaws.services.s3.model.Tag tag  = new com.amazonaws.services.s3.model.Tag(filter.getTag().getKey(), filter.getTag().getValue());
            o = new ReplicationTagPredicate(tag);
        }
        return (ReplicationFilterPredicate)o;
    }

    /**
     * Builds the SDK destination, storing the client's bucket field as the SDK bucket ARN.
     * Access-control translation is added only when present, and only its owner value is copied.
     */
    private static ReplicationDestinationConfig toS3Model(Destination conf) {
        if (conf == null) {
            return null;
        }
        ReplicationDestinationConfig result = new ReplicationDestinationConfig();
        result.setAccount(conf.getAccount());
        result.setBucketARN(conf.getBucket());
        result.setStorageClass(conf.getStorageClass());
        if (conf.getAccessControlTranslation() != null) {
            AccessControlTranslation s3Access = new AccessControlTranslation();
            s3Access.setOwner(conf.getAccessControlTranslation().getOwner());
            result.setAccessControlTranslation(s3Access);
        }
        return result;
    }
    
    /**
     * Null gives null. The SDK keeps rules in a map, and each entry's key becomes the client rule
     * id, so the rule list follows that map's iteration order. The role ARN goes into the role
     * field.
     */
    public static ReplicationConfiguration fromS3Model(BucketReplicationConfiguration conf) {
        if (conf == null) {
            return null;
        }
        ReplicationConfiguration result = new ReplicationConfiguration();
        result.setRole(conf.getRoleARN());
        result.setRule(conf.getRules().entrySet().stream()
                .map(e -> fromS3Model(e.getKey(), e.getValue()))
                .collect(Collectors.toList()));
        return result;
    }
    
    /**
     * Null rule gives null. The fields mirror toS3Model(ReplicationRule): priority, prefix and
     * delete-marker replication are set only when present. The filter is always set, and is null
     * when the SDK rule has none.
     */
    private static com.vmware.voss.model.s3.ReplicationRule fromS3Model(String id, ReplicationRule rule) {
        if (rule == null) {
            return null;
        }
        com.vmware.voss.model.s3.ReplicationRule result = new com.vmware.voss.model.s3.ReplicationRule();
        result.setId(id);
        result.setStatus(rule.getStatus());
        result.setDestination(fromS3Model(rule.getDestinationConfig()));
        if (rule.getPriority() != null) {
            result.setPriority(rule.getPriority());
        }
        if (rule.getPrefix() != null) {
            result.setPrefix(rule.getPrefix());
        }
        if (rule.getDeleteMarkerReplication() != null) {
            com.vmware.voss.model.s3.DeleteMarkerReplication delete = new com.vmware.voss.model.s3.DeleteMarkerReplication();
            delete.setStatus(rule.getDeleteMarkerReplication().getStatus());
            result.setDeleteMarkerReplication(delete);
        }
        result.setFilter(fromS3Model(rule.getFilter()));
        return result;
    }

    /**
     * Reverses toS3ReplicationFilter by predicate type. A prefix operand inside an And sets the
     * And's prefix, with later prefix operands overwriting earlier ones, and tag operands are
     * appended in order. A missing or unrecognised predicate yields an empty GeneralFilter rather
     * than null.
     */
    private static GeneralFilter fromS3Model(ReplicationFilter conf) {
        if (conf == null) {
            return null;
        }
        GeneralFilter result = new GeneralFilter();
        if (conf.getPredicate() instanceof ReplicationPrefixPredicate) {
            result.setPrefix(((ReplicationPrefixPredicate)conf.getPredicate()).getPrefix());
        } else if (conf.getPredicate() instanceof ReplicationTagPredicate) {
            com.amazonaws.services.s3.model.Tag s3Tag = ((ReplicationTagPredicate)conf.getPredicate()).getTag();
            Tag tag = new Tag(s3Tag.getKey(), s3Tag.getValue());
            result.setTag(tag);
        } else if (conf.getPredicate() instanceof ReplicationAndOperator) {
            GeneralFilter.And and = new GeneralFilter.And();
            ((ReplicationAndOperator)conf.getPredicate()).getOperands().stream().forEach(element -> {
                if (element instanceof ReplicationPrefixPredicate) {
                    and.setPrefix(((ReplicationPrefixPredicate)element).getPrefix());
                } else if (element instanceof ReplicationTagPredicate) {
                    com.amazonaws.services.s3.model.Tag s3Tag = ((ReplicationTagPredicate)element).getTag();
                    Tag tag = new Tag(s3Tag.getKey(), s3Tag.getValue());
                    and.getTags().add(tag);
                }
            });
            result.setAnd(and);
        }
        return result;
    }

    /**
     * Mirror of toS3Model(Destination): the SDK bucket ARN goes back into the bucket field, and
     * access-control translation is created only when the SDK config has one.
     */
    private static Destination fromS3Model(ReplicationDestinationConfig conf) {
        if (conf == null) {
            return null;
        }
        Destination result = new Destination();
        result.setBucket(conf.getBucketARN());
        result.setStorageClass(conf.getStorageClass());
        result.setAccount(conf.getAccount());
        if (conf.getAccessControlTranslation() != null) {
            com.vmware.voss.model.s3.AccessControlTranslation access = new com.vmware.voss.model.s3.AccessControlTranslation();
            access.setOwner(conf.getAccessControlTranslation().getOwner());
            result.setAccessControlTranslation(access);
        }
        return result;
    }

    /**
     * Null gives null. The condition is built only when present, copying the key prefix and the
     * HTTP error code; the redirect is always converted and may be null.
     */
    public static RoutingRule toS3Model(com.vmware.voss.model.s3.RoutingRule conf) {
        if (conf == null) {
            return null;
        }
        RoutingRule result = new RoutingRule();
        if (conf.getCondition() != null) {
            RoutingRuleCondition condition = new RoutingRuleCondition();
            condition.setKeyPrefixEquals(conf.getCondition().getKeyPrefixEquals());
            condition.setHttpErrorCodeReturnedEquals(conf.getCondition().getHttpErrorCodeReturnedEquals());
            result.setCondition(condition);
        }
        result.setRedirect(toS3Model(conf.getRedirect()));
        return result;
    }
    
    /**
     * Null gives null; otherwise host name, protocol, redirect code and both key-replacement
     * values are copied field for field.
     */
    public static RedirectRule toS3Model(GeneralRedirect conf) {
        if (conf == null) {
            return null;
        }
        RedirectRule result = new RedirectRule();
        result.setHostName(conf.getHostName());
        result.setProtocol(conf.getProtocol());
        result.setHttpRedirectCode(conf.getHttpRedirectCode());
        result.setReplaceKeyPrefixWith(conf.getReplaceKeyPrefixWith());
        result.setReplaceKeyWith(conf.getReplaceKeyWith());
        return result;
    }
    
    /**
     * Null gives null. The SDK condition is rebuilt through Condition's two-argument constructor,
     * key prefix first and HTTP error code second; the redirect goes through
     * fromS3Model(RedirectRule).
     */
    public static com.vmware.voss.model.s3.RoutingRule fromS3Model(RoutingRule conf) {
        if (conf == null) {
            return null;
        }
        com.vmware.voss.model.s3.RoutingRule result = new com.vmware.voss.model.s3.RoutingRule();
        if (conf.getCondition() != null) {
            Condition condition = new Condition(conf.getCondition().getKeyPrefixEquals(), conf.getCondition().getHttpErrorCodeReturnedEquals());
            result.setCondition(condition);
        }
        result.setRedirect(fromS3Model(conf.getRedirect()));
        return result;
    }
    
    /**
     * Inverse of toS3Model(GeneralRedirect): null gives null, and every field is copied unchanged.
     */
    public static GeneralRedirect fromS3Model(RedirectRule conf) {
        if (conf == null) {
            return null;
        }
        GeneralRedirect result = new GeneralRedirect();
        result.setHostName(conf.getHostName());
        result.setProtocol(conf.getprotocol());
        result.setHttpRedirectCode(conf.getHttpRedirectCode());
        result.setReplaceKeyPrefixWith(conf.getReplaceKeyPrefixWith());
        result.setReplaceKeyWith(conf.getReplaceKeyWith());
        return result;
    }
    
    /**
     * Null gives null. The enabled flag and the included object versions are copied.
     */
    public static InventoryConfiguration toS3Model(com.vmware.voss.model.s3.InventoryConfiguration conf, String id) {
        if (conf == null) {
            return null;
        }
        InventoryConfiguration result = new InventoryConfiguration();
        // The given id, when not empty, is used as the configuration id
        if (!Strings.isNullOrEmpty(id)) {
            result.setId(id);
        }
        result.setEnabled(conf.getEnabled());
        result.setIncludedObjectVersions(conf.getIncludedObjectVersions());
        // The schedule is built only when present and carries just its frequency.
        if (conf.getSchedule() != null) {
            InventorySchedule s3Schedule = new InventorySchedule();
            s3Schedule.setFrequency(conf.getSchedule().getFrequency());
            result.setSchedule(s3Schedule);
        }
        // A filter is created only for a non-blank prefix. A filter whose prefix is empty or
        // whitespace-only is therefore dropped, and no inventory filter is sent.
        if (conf.getFilter() != null && StringUtils.isNotBlank(conf.getFilter().getPrefix())) {
            InventoryFilterPredicate predicate = new InventoryPrefixPredicate(conf.getFilter().getPrefix());
            result.setInventoryFilter(new InventoryFilter(predicate));
        }
        result.setDestination(toS3Model(conf.getDestination()));
        // Optional fields are copied into a new list only when there is at least one; otherwise
        // they are left unset.
        if (conf.getOptionalFields() != null && !conf.getOptionalFields().isEmpty()) {
            result.setOptionalFields(conf.getOptionalFields().stream().collect(Collectors.toList()));
        }
        return result;
    }
    
    /**
     * Wraps the bucket destination. Null gives null, and a missing bucket destination stays null
     * inside the wrapper.
     */
    public static InventoryDestination toS3Model(PublishDestination conf) {
        if (conf == null) {
            return null;
        }
        InventoryDestination result = new InventoryDestination();
        result.setS3BucketDestination(toS3Model(conf.getS3BucketDestination()));
        return result;
    }
    
    /**
     * Null gives null. Account id, format and prefix are copied, and the client bucket becomes the
     * bucket ARN. An encryption block carrying an SSE-S3 entry becomes a ServerSideEncryptionS3
     * object with no settings; otherwise no encryption is set.
     */
    public static InventoryS3BucketDestination toS3Model(S3BucketDestination conf) {
        if (conf == null) {
            return null;
        }
        InventoryS3BucketDestination result = new InventoryS3BucketDestination();
        result.setAccountId(conf.getAccountId());
        result.setBucketArn(conf.getBucket());
        result.setFormat(conf.getFormat());
        result.setPrefix(conf.getPrefix());
        if (conf.getEncryption() != null) {
            if (conf.getEncryption().getSseS3() != null) {
                InventoryEncryption encryption = new ServerSideEncryptionS3();
                result.setEncryption(encryption);
            }
        }
        return result;
    }
    
    /**
     * Null gives null. Only a prefix predicate is mapped back into the filter, and a missing or
     * different predicate leaves the filter unset. Destination, schedule frequency and included
     * versions are then copied, and the optional-field list is copied when non-empty.
     */
    public static com.vmware.voss.model.s3.InventoryConfiguration fromS3Model(InventoryConfiguration conf) {
        if (conf == null) {
            return null;
        }
        com.vmware.voss.model.s3.InventoryConfiguration result = new com.vmware.voss.model.s3.InventoryConfiguration();
        result.setId(conf.getId());
        result.setEnabled(conf.isEnabled());
        if (conf.getInventoryFilter() != null && conf.getInventoryFilter().getPredicate() != null) {
            if (conf.getInventoryFilter().getPredicate() instanceof InventoryPrefixPredicate) {
                GeneralFilter filter = new GeneralFilter();
                filter.setPrefix(((InventoryPrefixPredicate) conf.getInventoryFilter().getPredicate()).getPrefix());
                result.setFilter(filter);
            }
        }
        result.setDestination(fromS3Model(conf.getDestination()));
        if (conf.getSchedule() != null) {
            result.setSchedule(new Schedule(conf.getSchedule().getFrequency()));
        }
        result.setIncludedObjectVersions(conf.getIncludedObjectVersions());
        if (conf.getOptionalFields() != null && !conf.getOptionalFields().isEmpty()) {
            result.setOptionalFields(conf.getOptionalFields().stream().collect(Collectors.toList()));
        }
        return result;
    }
    
    public static PublishDestination fromS3Model(InventoryDestination conf) {
        if (conf == null) {
            return null;
        }
        PublishDestination result = new PublishDestination();
        result.setS3BucketDestination(fromS3Model( conf.getS3BucketDestination()));
        return result;
    }

    /**
     * Null gives null. Format, account id, bucket ARN and prefix are copied. Encryption is chosen
     * by runtime type: SSE-S3 becomes an Encryption built with the string constructor, SSE-KMS
     * becomes an Encryption wrapping an SseKms that holds the key id, and no encryption leaves the
     * field unset.
     */
    public static S3BucketDestination fromS3Model(InventoryS3BucketDestination conf) {
        if (conf == null) {
            return null;
        }
        S3BucketDestination result = new S3BucketDestination();
        result.setFormat(conf.getFormat());
        result.setAccountId(conf.getAccountId());
        result.setBucket(conf.getBucketArn());
        result.setPrefix(conf.getPrefix());
        InventoryEncryption encryption = conf.getEncryption();
        if (encryption instanceof ServerSideEncryptionS3) {
            result.setEncryption(new Encryption(""));
        } else if (encryption instanceof ServerSideEncryptionKMS) {
            ServerSideEncryptionKMS sseKMS = (ServerSideEncryptionKMS)encryption;
            SseKms oseKms = new SseKms(sseKMS.getKeyId());
            result.setEncryption(new Encryption(oseKms));
        }
        return result;
    }

    /**
     * Copies bucket, key, upload id, abort date, abort rule id and the requester-charged flag,
     * then adds the SSE details through fillEncryptionInfo. The upload id returned here identifies
     * the upload in later part and completion calls.
     */
    public static InitiateMultipartUploadResult fromS3Model(com.amazonaws.services.s3.model.InitiateMultipartUploadResult s3Result) {
        InitiateMultipartUploadResult result = new InitiateMultipartUploadResult();
        result.setBucket(s3Result.getBucketName());
        result.setKey(s3Result.getKey());
        result.setUploadId(s3Result.getUploadId());
        result.setAbortDate(s3Result.getAbortDate());
        result.setAbortRuleId(s3Result.getAbortRuleId());
        result.setRequesterCharged(s3Result.isRequesterCharged());
        fillEncryptionInfo(result, s3Result);
        return result;
    }

    /**
     * Copies the completion fields, with the SDK expiration time and its rule id going into
     * expiryDate and ruleId. The ETag is copied as given, without doubleQuotes.
     */
    public static CompleteMultipartUploadResult fromS3Model(com.amazonaws.services.s3.model.CompleteMultipartUploadResult s3Result) {
        CompleteMultipartUploadResult result = new CompleteMultipartUploadResult();
        result.setBucket(s3Result.getBucketName());
        result.setKey(s3Result.getKey());
        result.seteTag(s3Result.getETag());
        result.setLocation(s3Result.getLocation());
        result.setVersionId(s3Result.getVersionId());
        result.setExpiryDate(s3Result.getExpirationTime());
        result.setRuleId(s3Result.getExpirationTimeRuleId());
        result.setRequesterCharged(s3Result.isRequesterCharged());
        fillEncryptionInfo(result, s3Result);
        return result;
    }
    
    /**
     * Carries only the ETag, the requester-charged flag and the SSE details; the ETag is not
     * passed through doubleQuotes here.
     */
    public static UploadPartResult fromS3Model(com.amazonaws.services.s3.model.UploadPartResult s3Result) {
        UploadPartResult result = new UploadPartResult();
        result.setETag(s3Result.getETag());
        result.setRequesterCharged(s3Result.isRequesterCharged());
        fillEncryptionInfo(result, s3Result);
        return result;
    }
    
    /**
     * The ETag goes through doubleQuotes. The version id comes from the copy result when that is
     * non-blank, and otherwise from the caller's sourceVersionId: a result with version "" and
     * sourceVersionId "v7" reports "v7".
     */
    public static CopyPartResult fromS3Model(com.amazonaws.services.s3.model.CopyPartResult s3Result, String sourceVersionId) {
        CopyPartResult result = new CopyPartResult();
        result.seteTag(ClientObjectConverter.doubleQuotes(s3Result.getETag()));
        result.setLastModified(s3Result.getLastModifiedDate());
        result.setVersionId(StringUtils.isNotBlank(s3Result.getVersionId()) ? s3Result.getVersionId() : sourceVersionId);
        fillEncryptionInfo(result, s3Result);
        return result;
    }

    /**
     * Null gives null. All markers, prefix, delimiter, encoding type, max uploads and the
     * truncation flag are copied, so the next page can be requested. Uploads and common prefixes
     * are set only when non-empty, and each common prefix string is wrapped in its own
     * CommonPrefixes object.
     */
    public static ListBucketUploadsResult fromS3Model(MultipartUploadListing uploads) {
        if (uploads == null) {
            return null;
        }
        ListBucketUploadsResult result = new ListBucketUploadsResult();
        result.setBucketName(uploads.getBucketName());
        result.setKeyMarker(uploads.getKeyMarker());
        result.setUploadIdMarker(uploads.getUploadIdMarker());
        result.setPrefix(uploads.getPrefix());
        result.setDelimiter(uploads.getDelimiter());
        result.setNextKeyMarker(uploads.getNextKeyMarker());
        result.setNextUploadIdMarker(uploads.getNextUploadIdMarker());
        result.setEncodingType(uploads.getEncodingType());
        result.setMaxUploads(uploads.getMaxUploads());
        result.setTruncated(uploads.isTruncated());
        if (uploads.getMultipartUploads() != null && !uploads.getMultipartUploads().isEmpty()) {
            result.setUploads(uploads.getMultipartUploads().stream().map(S3EntityConverter::fromS3Model).collect(Collectors.toList()));
        }
        if (uploads.getCommonPrefixes() != null && !uploads.getCommonPrefixes().isEmpty()) {
            result.setCommonPrefixes(uploads.getCommonPrefixes().stream().map(prefix -> {
                CommonPrefixes commonPrefix = new CommonPrefixes();
                commonPrefix.setPrefix(prefix);
                return commonPrefix;
            }).collect(Collectors.toList()));
        }
        return result;
    }

    /**
     * Null gives null. Initiator and owner go through the private owner converter, which accepts
     * null. A missing storage class is reported as the SDK's Standard storage class string, so
     * that field is never null in the response.
     */
    private static Upload fromS3Model(MultipartUpload upload) {
        if (upload == null) {
            return null;
        }
        Upload result = new Upload();
        result.setKey(upload.getKey());
        result.setUploadId(upload.getUploadId());
        result.setInitiator(fromS3Model(upload.getInitiator()));
        result.setOwner(fromS3Model(upload.getOwner()));
        result.setStorageClass(upload.getStorageClass() == null ? StorageClass.Standard.toString()
                : upload.getStorageClass());
        result.setInitiated(upload.getInitiated());
        return result;
    }

    /**
     * Owner copy that returns null for a null input, whereas toS3Model(Owner) and
     * toOwner(TenantUser) call getters on their argument directly.
     */
    private static Owner fromS3Model(com.amazonaws.services.s3.model.Owner owner) {
        if (owner == null) {
            return null;
        }
        Owner result = new Owner();
        result.setId(owner.getId());
        result.setDisplayName(owner.getDisplayName());
        return result;
    }
    
    /**
     * Null gives null. The filter is always wrapped in an AnalyticsFilter, so when the client sent
     * none the wrapped predicate is null.
     */
    public static AnalyticsConfiguration toS3Model(com.vmware.voss.model.s3.AnalyticsConfiguration conf, String id) {
        if (conf == null) {
            return null;
        }
        AnalyticsConfiguration result = new AnalyticsConfiguration();
        // The given id, when not empty, is used as the configuration id
        if (!Strings.isNullOrEmpty(id)) {
            result.setId(id);
        }
        result.setFilter(new AnalyticsFilter(toS3AnalyticsFilter(conf.getFilter())));
        // Storage-class analysis is set only when it carries a data export, whose schema version
        // and destination are converted; an analysis without a data export is not passed on.
        if (conf.getStorageClassAnalysis() != null) {
            if (conf.getStorageClassAnalysis().getDataExport() != null) {
                StorageClassAnalysisDataExport dataExport = new StorageClassAnalysisDataExport();
                dataExport.setOutputSchemaVersion(conf.getStorageClassAnalysis().getDataExport().getOutputSchemaVersion());
                dataExport.setDestination(toS3AnalyticsDestination(conf.getStorageClassAnalysis().getDataExport().getDestination()));
                StorageClassAnalysis storageClassAnalysis = new StorageClassAnalysis();
                storageClassAnalysis.setDataExport(dataExport);
                result.setStorageClassAnalysis(storageClassAnalysis);
            }
        }
        return result;
    }
    
    /**
     * Analytics version of toS3ReplicationFilter. It validates first, then turns an And into an
     * operator holding the prefix followed by the tags in order, else a lone prefix or tag into
     * the predicate, else returns null. An And with prefix "p/" and one tag k=v becomes an
     * AnalyticsAndOperator of [prefix p/, tag k=v].
     */
    public static AnalyticsFilterPredicate toS3AnalyticsFilter(GeneralFilter filter) {
        if (filter == null) {
            return null;
        }
        validateFilterSubTag(filter);
        Object o = null;
        if (filter.getAnd() != null) {
            List<AnalyticsFilterPredicate> operands = new ArrayList<>();
            if (filter.getAnd().getPrefix() != null) {
                operands.add(new AnalyticsPrefixPredicate(filter.getAnd().getPrefix()));
            }
            if (filter.getAnd().getTags() != null && !filter.getAnd().getTags().isEmpty()) {
                filter.getAnd().getTags().stream().forEach(element -> {
                    com.amazonaws.services.s3.model.Tag tag  = new com.amazonaws.services.s3.model.Tag(element.getKey(), element.getValue());
                    operands.add(new AnalyticsTagPredicate(tag));
                });
            }
            o = new AnalyticsAndOperator(operands);
        } else if (filter.getPrefix() != null) {
            o = new AnalyticsPrefixPredicate(filter.getPrefix());
        } else if (filter.getTag() != null) {
            com.amazonaws.services.s3.model.Tag tag  = new com.amazonaws.services.s3.model.Tag(filter.getTag().getKey(), filter.getTag().getValue());
            o = new AnalyticsTagPredicate(tag);
        }
        return (AnalyticsFilterPredicate)o;
    }
    
    /**
     * Returns null both for a missing destination and for a destination without an S3 bucket part.
     * The account here is read from bucketAccountId, whereas the inventory converter reads
     * accountId from the same S3BucketDestination type.
     */
    public static AnalyticsExportDestination toS3AnalyticsDestination(PublishDestination conf) {
        if (conf == null) {
            return null;
        }
        if (conf.getS3BucketDestination() == null) {
            return null;
        }
        AnalyticsS3BucketDestination bucketDestination = new AnalyticsS3BucketDestination();
        bucketDestination.setFormat(conf.getS3BucketDestination().getFormat());
        bucketDestination.setBucketAccountId(conf.getS3BucketDestination().getBucketAccountId());
        bucketDestination.setBucketArn(conf.getS3BucketDestination().getBucket());
        bucketDestination.setPrefix(conf.getS3BucketDestination().getPrefix());
        AnalyticsExportDestination result = new AnalyticsExportDestination();
        result.setS3BucketDestination(bucketDestination);
        return result;
    }
    
    /**
     * Null gives null. Id and filter are copied, and, as in the other direction, storage-class
     * analysis is returned only when the SDK one has a data export.
     */
    public static com.vmware.voss.model.s3.AnalyticsConfiguration fromS3Model(AnalyticsConfiguration conf) {
        if (conf == null) {
            return null;
        }
        com.vmware.voss.model.s3.AnalyticsConfiguration result = new com.vmware.voss.model.s3.AnalyticsConfiguration();
        result.setId(conf.getId());
        result.setFilter(fromS3Model(conf.getFilter()));
        if (conf.getStorageClassAnalysis() != null) {
            if (conf.getStorageClassAnalysis().getDataExport() != null) {
                DataExport dataExport = new DataExport();
                dataExport.setOutputSchemaVersion(conf.getStorageClassAnalysis().getDataExport().getOutputSchemaVersion());
                dataExport.setDestination(fromS3Model(conf.getStorageClassAnalysis().getDataExport().getDestination()));
                com.vmware.voss.model.s3.StorageClassAnalysis storageClass = new com.vmware.voss.model.s3.StorageClassAnalysis();
                storageClass.setDataExport(dataExport);
                result.setStorageClassAnalysis(storageClass);
            }
        }
        return result;
    }
    
    /**
     * Inverse of toS3AnalyticsFilter by predicate type. Inside an And, later prefix operands
     * overwrite earlier ones and tags keep operand order. An unknown or missing predicate gives an
     * empty filter, not null.
     */
    public static GeneralFilter fromS3Model(AnalyticsFilter conf) {
        if (conf == null) {
            return null;
        }
        GeneralFilter result = new GeneralFilter();
        if (conf.getPredicate() instanceof AnalyticsPrefixPredicate) {
            result.setPrefix(((AnalyticsPrefixPredicate)conf.getPredicate()).getPrefix());
        } else if (conf.getPredicate() instanceof AnalyticsTagPredicate) {
            com.amazonaws.services.s3.model.Tag s3Tag = ((AnalyticsTagPredicate)conf.getPredicate()).getTag();
            Tag tag = new Tag(s3Tag.getKey(), s3Tag.getValue());
            result.setTag(tag);
        } else if (conf.getPredicate() instanceof AnalyticsAndOperator) {
            GeneralFilter.And and = new GeneralFilter.And();
            ((AnalyticsAndOperator)conf.getPredicate()).getOperands().stream().forEach(element -> {
                if (element instanceof AnalyticsPrefixPredicate) {
                    and.setPrefix(((AnalyticsPrefixPredicate)element).getPrefix());
                } else if (element instanceof AnalyticsTagPredicate) {
                    com.amazonaws.services.s3.model.Tag s3Tag = ((AnalyticsTagPredicate)element).getTag();
                    Tag tag = new Tag(s3Tag.getKey(), s3Tag.getValue());
                    and.getTags().add(tag);
                }
            });
            result.setAnd(and);
        }
        return result;
    }
    
    /**
     * Returns null when the input is null or has no S3 bucket destination. Otherwise format,
     * bucket account id, bucket ARN and prefix are copied into a new PublishDestination.
     */
    public static PublishDestination fromS3Model(AnalyticsExportDestination conf) {
        if (conf == null) {
            return null;
        }
        if (conf.getS3BucketDestination() == null) {
            return null;
        }
        S3BucketDestination destination = new S3BucketDestination();
        destination.setFormat(conf.getS3BucketDestination().getFormat());
        destination.setBucketAccountId(conf.getS3BucketDestination().getBucketAccountId());
        destination.setBucket(conf.getS3BucketDestination().getBucketArn());
        destination.setPrefix(conf.getS3BucketDestination().getPrefix());
        PublishDestination result = new PublishDestination();
        result.setS3BucketDestination(destination);
        return result;
    }

    /**
     * Copies the paging markers, max keys and truncation flag so clients can continue listing
     * versions. Each common prefix string is wrapped in a CommonPrefixes, and each version summary
     * goes through VersioningConverter. Both SDK lists are streamed directly, so they must be
     * non-null.
     */
    public static ListVersionsResult fromS3Model(VersionListing s3Result) {
        ListVersionsResult result = new ListVersionsResult();
        result.setName(s3Result.getBucketName());
        result.setPrefix(s3Result.getPrefix());
        result.setKeyMarker(s3Result.getKeyMarker());
        result.setVersionIdMarker(s3Result.getVersionIdMarker());
        result.setNextKeyMarker(s3Result.getNextKeyMarker());
        result.setNextVersionIdMarker(s3Result.getNextVersionIdMarker());
        result.setMaxKeys(s3Result.getMaxKeys());
        result.setTruncated(s3Result.isTruncated());
        result.setCommonPrefixes(s3Result.getCommonPrefixes().stream().map(prefix -> {
            CommonPrefixes commonPrefixes = new CommonPrefixes();
            commonPrefixes.setPrefix(prefix);
            return commonPrefixes;
        }).collect(Collectors.toList()));
        result.setVersionSummaries(s3Result.getVersionSummaries().stream().map(S3EntityConverter::fromS3Model)
                .collect(Collectors.toList()));
        return result;
    }

    /**
     * This overload is the method reference the version listing above maps each summary through;
     * the mapping itself lives in VersioningConverter.fromS3Version.
     */
    public static ListVersionsResult.VersionSummary fromS3Model(S3VersionSummary vs) {
        return VersioningConverter.fromS3Version(vs);
    }

    /**
     * true gives Payer.REQUESTER's value and false gives Payer.BUCKET_OWNER's, so the output
     * always names exactly one payer.
     */
    public static GetBucketRequestPaymentOutput fromS3Model(boolean isRequesterPays) {
        GetBucketRequestPaymentOutput output = new GetBucketRequestPaymentOutput();
        output.setPayer(isRequesterPays ? Payer.REQUESTER.getValue() : Payer.BUCKET_OWNER.getValue());
        return output;
    }

    /**
     * Copies the server-side algorithm, the customer-key algorithm and the customer key MD5 from
     * the SDK result. A null SDK result leaves the client result untouched. The four multipart and
     * part result converters above all use it.
     */
    private static void fillEncryptionInfo(SSEResultBase resultBase, com.amazonaws.services.s3.internal.SSEResultBase s3SSEResult) {
        if (s3SSEResult == null) {
            return;
        }
        resultBase.setSseAlgorithm(s3SSEResult.getSSEAlgorithm());
        resultBase.setCustomerAlgorithm(s3SSEResult.getSSECustomerAlgorithm());
        resultBase.setCustomerMD5(s3SSEResult.getSSECustomerKeyMd5());
    }
    
    /**
     * Allows at most one of prefix, tag and And on a filter. Three pairs are checked: prefix with
     * tag, prefix with And, and tag with And, and any of them throws InvalidRequestException
     * "ERROR_ILLEGAL_FILTER_VALUE". Prefix "logs/" alone passes, prefix "logs/" plus tag env=prod
     * throws, and a filter with none of the three also passes.
     */
    public static void validateFilterSubTag(GeneralFilter filter) {
        if ((filter.getPrefix() != null && (filter.getTag() != null || filter.getAnd() != null)) 
                || (filter.getTag() != null && filter.getAnd() != null)) {
            throw new InvalidRequestException("ERROR_ILLEGAL_FILTER_VALUE");
        }
    }
    
    /**
     * Never returns null: a null input yields an empty SDK ObjectMetadata. String headers are set
     * only when non-blank, and content length and expiry only when non-null, so empty client
     * values leave those headers out of the SDK metadata rather than sending them empty.
     */
    public static ObjectMetadata toS3Model(OseObjectMetadata oseMetadata) {
        ObjectMetadata s3Metadata = new ObjectMetadata();
        if (oseMetadata == null) {
            return s3Metadata;
        }
        if (StringUtils.isNotBlank(oseMetadata.getContentDisposition())) {
            s3Metadata.setContentDisposition(oseMetadata.getContentDisposition());
        }
        if (StringUtils.isNotBlank(oseMetadata.getContentEncoding())) {
            s3Metadata.setContentEncoding(oseMetadata.getContentEncoding());
        }
        if (StringUtils.isNotBlank(oseMetadata.getContentLanguage())) {
            s3Metadata.setContentLanguage(oseMetadata.getContentLanguage());
        }
        if (oseMetadata.getContentLength() != null) {
            s3Metadata.setContentLength(oseMetadata.getContentLength());
        }
        if (StringUtils.isNotBlank(oseMetadata.getContentType())) {
            s3Metadata.setContentType(oseMetadata.getContentType());
        }
        if (StringUtils.isNotBlank(oseMetadata.getCacheControl())) {
            s3Metadata.setCacheControl(oseMetadata.getCacheControl());
        }
        if (oseMetadata.getExpires() != null) {
            s3Metadata.setHttpExpiresDate(oseMetadata.getExpires());
        }
        return s3Metadata;
    }
    
    /**
     * Never returns null: a null input yields an empty OseObjectMetadata. Values are copied
     * without blank checks, so whatever the SDK metadata holds, null included, is passed through;
     * the HTTP expiry date maps to expires.
     */
    public static OseObjectMetadata fromS3Model(ObjectMetadata s3Metadata) {
        OseObjectMetadata oseMetadata = new OseObjectMetadata();
        if (s3Metadata == null) {
            return oseMetadata;
        }
        oseMetadata.setContentDisposition(s3Metadata.getContentDisposition());
        oseMetadata.setContentEncoding(s3Metadata.getContentEncoding());
        oseMetadata.setContentLanguage(s3Metadata.getContentLanguage());
        oseMetadata.setContentLength(s3Metadata.getContentLength());
        oseMetadata.setContentType(s3Metadata.getContentType());
        oseMetadata.setExpires(s3Metadata.getHttpExpiresDate());
        return oseMetadata;
    }
    
    /**
     * Copies the four public-access-block flags; oseConfig must not be null, since its getters are
     * called directly.
     */
    public static PublicAccessBlockConfiguration toS3Model(com.vmware.voss.model.s3.PublicAccessBlockConfiguration oseConfig) {
        return new PublicAccessBlockConfiguration()
                .withBlockPublicAcls(oseConfig.getBlockPublicAcls())
                .withIgnorePublicAcls(oseConfig.getIgnorePublicAcls())
                .withBlockPublicPolicy(oseConfig.getBlockPublicPolicy())
                .withRestrictPublicBuckets(oseConfig.getRestrictPublicBuckets());
    }
    
    /**
     * Returns null when the result or its configuration is missing, and otherwise the same four
     * flags copied back.
     */
    public static com.vmware.voss.model.s3.PublicAccessBlockConfiguration fromS3Model(GetPublicAccessBlockResult s3Result) {
        if (s3Result != null && s3Result.getPublicAccessBlockConfiguration() != null) {
            PublicAccessBlockConfiguration s3Config = s3Result.getPublicAccessBlockConfiguration();
            return new com.vmware.voss.model.s3.PublicAccessBlockConfiguration()
                    .withBlockPublicAcls(s3Config.getBlockPublicAcls())
                    .withIgnorePublicAcls(s3Config.getIgnorePublicAcls())
                    .withBlockPublicPolicy(s3Config.getBlockPublicPolicy())
                    .withRestrictPublicBuckets(s3Config.getRestrictPublicBuckets());
        }
        return null;
    }
    
    /**
     * A null result or a missing policy status gives null; otherwise only the is-public flag is
     * carried over.
     */
    public static PolicyStatus fromS3Model(GetBucketPolicyStatusResult s3Result) {
        if (s3Result != null && s3Result.getPolicyStatus() != null) {
            return new PolicyStatus(s3Result.getPolicyStatus().getIsPublic());
        }
        return null;
    }
    
    /**
     * Copies the lock-enabled value and converts the rule, which may be null; oseConfig itself
     * must be non-null.
     */
    public static ObjectLockConfiguration toS3Model(com.vmware.voss.model.s3.ObjectLockConfiguration oseConfig) {
        return new ObjectLockConfiguration()
                .withObjectLockEnabled(oseConfig.getObjectLockEnabled())
                .withRule(toS3Model(oseConfig.getRule()));
    }
    
    /**
     * Null rule gives null. The rule's default retention must be present, because its days, mode
     * and years are read directly, and all three are copied as they are.
     */
    public static ObjectLockRule toS3Model(com.vmware.voss.model.s3.ObjectLockRule oseRule) {
        if (oseRule == null) {
            return null;
        }
        DefaultRetention oseRetention = oseRule.getDefaultRetention();
        com.amazonaws.services.s3.model.DefaultRetention s3Retention
            = new com.amazonaws.services.s3.model.DefaultRetention()
                .withDays(oseRetention.getDays())
                .withMode(oseRetention.getMode())
                .withYears(oseRetention.getYears());
        return new ObjectLockRule()
                .withDefaultRetention(s3Retention);
    }
    
    /**
     * Returns null when the result or its configuration is missing. The rule converts to null when
     * the SDK rule has no default retention.
     */
    public static com.vmware.voss.model.s3.ObjectLockConfiguration fromS3Model(GetObjectLockConfigurationResult s3Result) {
        if (s3Result != null && s3Result.getObjectLockConfiguration() != null) {
            ObjectLockConfiguration s3Config = s3Result.getObjectLockConfiguration();
            return new com.vmware.voss.model.s3.ObjectLockConfiguration()
                    .withObjectLockEnabled(s3Config.getObjectLockEnabled())
                    .withRule(fromS3Model(s3Config.getRule()));
        }
        return null;
    }
    
    /**
     * Needs both a rule and its default retention, and either one missing gives null. Days, mode
     * and years are copied one to one.
     */
    public static com.vmware.voss.model.s3.ObjectLockRule fromS3Model(ObjectLockRule s3Rule) {
        if (s3Rule != null && s3Rule.getDefaultRetention() != null) {
            com.amazonaws.services.s3.model.DefaultRetention s3Retention = s3Rule.getDefaultRetention();
            DefaultRetention oseRetention = new DefaultRetention();
            oseRetention.setDays(s3Retention.getDays());
            oseRetention.setMode(s3Retention.getMode());
            oseRetention.setYears(s3Retention.getYears());
            return new com.vmware.voss.model.s3.ObjectLockRule(oseRetention);
        }
        return null;
    }


    /**
     * Copies retention mode and retain-until date; oseRetention must be non-null.
     */
    public static ObjectLockRetention toS3Model(Retention oseRetention) {
        return new ObjectLockRetention()
                .withMode(oseRetention.getMode())
                .withRetainUntilDate(oseRetention.getRetainUntilDate());
    }
    
    /**
     * A null result or a missing retention gives null; otherwise mode and retain-until date are
     * copied into a new Retention.
     */
    public static Retention fromS3Model(GetObjectRetentionResult s3Result) {
            if (s3Result != null && s3Result.getRetention() != null) {
            ObjectLockRetention s3Retention = s3Result.getRetention();
            return new Retention()
                     .withMode(s3Retention.getMode())
                     .withRetainUntilDate(s3Retention.getRetainUntilDate());
        }
        return null;
    }
    
    /**
     * Wraps the legal-hold status in an SDK legal hold; oseConfig must be non-null.
     */
    public static ObjectLockLegalHold toS3Model(LegalHold oseConfig) {
            return new ObjectLockLegalHold()
                     .withStatus(oseConfig.getStatus());
    }
    
    /**
     * A null result or a missing legal hold gives null; otherwise only the status is carried.
     */
    public static LegalHold fromS3Model(GetObjectLegalHoldResult s3Result) {
        if (s3Result != null && s3Result.getLegalHold() != null) {
            ObjectLockLegalHold s3Config = s3Result.getLegalHold();
            return new LegalHold(s3Config.getStatus());
        }
        return null;
    }
    
    /**
     * Adds every topic, queue and cloud-function configuration to one SDK configuration under its
     * client id, in that order: topics, then queues, then functions. Null or empty lists are
     * skipped. Each entry goes through its type-specific toS3Model, which uses the shared
     * NotificationConfiguration overload for filter and events.
     */
    public static BucketNotificationConfiguration toS3Model(com.vmware.voss.model.s3.BucketNotificationConfiguration oseConfig) {
        BucketNotificationConfiguration s3Config = new BucketNotificationConfiguration();
        if (CollectionUtils.isNotEmpty(oseConfig.getTopicConfiguration())) {
            oseConfig.getTopicConfiguration().forEach(topic -> s3Config.addConfiguration(topic.getId(), toS3Model(topic)));
        }
        if (CollectionUtils.isNotEmpty(oseConfig.getQueueConfiguration())) {
            oseConfig.getQueueConfiguration().forEach(queue -> s3Config.addConfiguration(queue.getId(), toS3Model(queue)));
        }
        if (CollectionUtils.isNotEmpty(oseConfig.getCloudFunctionConfiguration())) {
            oseConfig.getCloudFunctionConfiguration().forEach(lambda -> s3Config.addConfiguration(lambda.getId(), toS3Model(lambda)));
        }
        return s3Config;
    }
    
    /**
     * Sets the topic ARN from the client topic field, then applies filter and events through the
     * shared overload.
     */
    public static com.amazonaws.services.s3.model.TopicConfiguration toS3Model(TopicConfiguration oseTopic) {
        com.amazonaws.services.s3.model.TopicConfiguration s3Topic = new com.amazonaws.services.s3.model.TopicConfiguration().withTopicARN(oseTopic.getTopic());
        toS3Model(s3Topic, oseTopic);
        return s3Topic;
    }
    
    /**
     * Works like the topic variant, with the client queue field supplying the queue ARN.
     */
    public static com.amazonaws.services.s3.model.QueueConfiguration toS3Model(QueueConfiguration oseQueue) {
        com.amazonaws.services.s3.model.QueueConfiguration s3Queue = new com.amazonaws.services.s3.model.QueueConfiguration().withQueueARN(oseQueue.getQueue());
        toS3Model(s3Queue, oseQueue);
        return s3Queue;
    }
    
    
    /**
     * Starts from the function ARN and an empty S3Event set, so the events added are only those
     * the shared overload adds as strings.
     */
    public static LambdaConfiguration toS3Model(LambdaFunctionConfiguration oseLambda) {
        LambdaConfiguration s3Lambda = new LambdaConfiguration(oseLambda.getCloudFunction(), EnumSet.noneOf(S3Event.class));
        toS3Model(s3Lambda, oseLambda);
        return s3Lambda;
    }
    
    /**
     * Used by all three notification kinds. A filter is created only when the client gives an S3
     * key filter with at least one rule, and each rule becomes an SDK filter rule with the same
     * name and value. Each event string is then added through addEvent, so the client's event list
     * must be non-null.
     */
    public static void toS3Model(NotificationConfiguration s3Config, com.vmware.voss.model.s3.NotificationConfiguration oseConifg) {
        if (oseConifg.getFilter() != null && oseConifg.getFilter().getS3Key() != null && CollectionUtils.isNotEmpty(oseConifg.getFilter().getS3Key().getFilterRules())) {
            S3KeyFilter s3KeyFilter = new S3KeyFilter();
            oseConifg.getFilter().getS3Key().getFilterRules().forEach(rule -> s3KeyFilter.addFilterRule(new com.amazonaws.services.s3.model.FilterRule().withName(rule.getName()).withValue(rule.getValue())));
            Filter s3Filter = new Filter().withS3KeyFilter(s3KeyFilter);
            s3Config.setFilter(s3Filter);
        }
        oseConifg.getEvents().forEach(s3Config::addEvent);
    }
    
    /**
     * Null gives null. Each SDK configuration entry is sorted by runtime type into the topic,
     * queue or cloud-function list, and the shared fromS3Model overload turns the entry key into
     * its id. An entry of any other type is skipped.
     */
    public static com.vmware.voss.model.s3.BucketNotificationConfiguration fromS3Model(BucketNotificationConfiguration s3Config) {
        if (s3Config == null) {
            return null;
        }
        com.vmware.voss.model.s3.BucketNotificationConfiguration oseConfig = new com.vmware.voss.model.s3.BucketNotificationConfiguration();
        if (s3Config.getConfigurations() != null) {
            s3Config.getConfigurations().entrySet().forEach(entry -> {
                if (entry.getValue() instanceof com.amazonaws.services.s3.model.TopicConfiguration) {
                    com.amazonaws.services.s3.model.TopicConfiguration s3Topic = (com.amazonaws.services.s3.model.TopicConfiguration)entry.getValue();
                    TopicConfiguration oseTopic = new TopicConfiguration();
                    oseTopic.setTopic(s3Topic.getTopicARN());
                    fromS3Model(s3Topic, oseTopic, entry.getKey());
                    oseConfig.getTopicConfiguration().add(oseTopic);
                }
                if (entry.getValue() instanceof com.amazonaws.services.s3.model.QueueConfiguration) {
                    com.amazonaws.services.s3.model.QueueConfiguration s3Queue = (com.amazonaws.services.s3.model.QueueConfiguration)entry.getValue();
                    QueueConfiguration oseQueue = new QueueConfiguration();
                    oseQueue.setQueue(s3Queue.getQueueARN());
                    fromS3Model(s3Queue, oseQueue, entry.getKey());
                    oseConfig.getQueueConfiguration().add(oseQueue);
                }
                if (entry.getValue() instanceof LambdaConfiguration) {
                    LambdaConfiguration s3Lambda = (LambdaConfiguration)entry.getValue();
                    LambdaFunctionConfiguration oseLambda = new LambdaFunctionConfiguration();
                    oseLambda.setCloudFunction(s3Lambda.getFunctionARN());
                    fromS3Model(s3Lambda, oseLambda, entry.getKey());
                    oseConfig.getCloudFunctionConfiguration().add(oseLambda);
                }
            });
        }
        return oseConfig;
    }
    
    
    /**
     * Fills the parts common to every client notification: the map key becomes the id and the
     * events are set from the SDK's events. A filter is built only when the SDK filter has a
     * non-empty S3 key rule list. The filter objects are attached first and then filled rule by
     * rule, in SDK order.
     */
    public static void fromS3Model(NotificationConfiguration s3Config, com.vmware.voss.model.s3.NotificationConfiguration oseConifg, String id) {
        oseConifg.setId(id);
        oseConifg.setEvents(s3Config.getEvents());
        if (s3Config.getFilter() != null && s3Config.getFilter().getS3KeyFilter() != null && CollectionUtils.isNotEmpty(s3Config.getFilter().getS3KeyFilter().getFilterRules())) {
            com.vmware.voss.model.s3.S3KeyFilter oseKeyFilter = new com.vmware.voss.model.s3.S3KeyFilter();
            NotificationConfigurationFilter oseFilter = new NotificationConfigurationFilter();
            oseFilter.setS3Key(oseKeyFilter);
            oseConifg.setFilter(oseFilter);
            s3Config.getFilter().getS3KeyFilter().getFilterRules().forEach(rule -> oseKeyFilter.getFilterRules().add(new FilterRule(rule.getName(), rule.getValue())));
        }
    }
    
    /**
     * Builds the SDK restore request from bucket, key and the client config; each nested part
     * converts to null when absent.
     */
    public static RestoreObjectRequest toS3Model(String bucketName, String objectKey, RestoreRequest config) {
        RestoreObjectRequest request = new RestoreObjectRequest(bucketName, objectKey)
                .withGlacierJobParameters(toS3Model(config.getGlacierJobParameters()))
                .withType(config.getType())
                .withTier(config.getTier())
                .withDescription(config.getDescription())
                .withSelectParameters(toS3Model(config.getSelectParameters()))
                .withOutputLocation(toS3Model(config.getOutputLocation()));
        // The day count is applied only when present, because setExpirationInDays takes a
        // primitive int and unboxing a null Integer would throw.
        if (config.getDays() != null) {
            request.setExpirationInDays(config.getDays());
        }
        return request;
    }
    
    /**
     * Null gives null, and an output location without an S3 part gives an empty SDK OutputLocation
     * rather than null. Otherwise the S3 location is assembled using the nested converters for
     * encryption, tagging and user metadata.
     */
    public static OutputLocation toS3Model(com.vmware.voss.model.s3.OutputLocation oseOutput) {
        if (oseOutput == null) {
            return null;
        }
        OutputLocation s3Output = new OutputLocation();
        if (oseOutput.getS3() == null) {
            return s3Output;
        }
        S3Location oseLocation = oseOutput.getS3();
        com.amazonaws.services.s3.model.S3Location s3Location = new com.amazonaws.services.s3.model.S3Location()
                .withBucketName(oseLocation.getBucketName())
                .withCannedACL(oseLocation.getCannedACL())
                .withEncryption(toS3Model(oseLocation.getEncryption()))
                .withPrefix(oseLocation.getPrefix())
                .withStorageClass(oseLocation.getStorageClass())
                .withTagging(toS3Model(oseLocation.getTagging()))
                .withUserMetaData(toS3Model(oseLocation.getUserMetadata()));
        // The grants are wrapped in a temporary policy with no owner, so toAccessControlList
        // produces an ACL holding only the converted grants. A null or empty grant list leaves the
        // ACL unset.
        if (CollectionUtils.isNotEmpty(oseLocation.getGrants())) {
            AccessControlPolicy osePolicy = new AccessControlPolicy();
            osePolicy.setGrants(oseLocation.getGrants());
            s3Location.setAccessControlList(toAccessControlList(osePolicy));
        }
        s3Output.setS3(s3Location);
        return s3Output;
    }
    
    /**
     * Returns Collections.emptyList(), which is immutable, for null or empty input, so callers
     * must not add to it. Otherwise each name and value pair becomes an SDK metadata entry, in
     * order.
     */
    public static List<com.amazonaws.services.s3.model.MetadataEntry> toS3Model(List<MetadataEntry> oseMetadata) {
        if (CollectionUtils.isEmpty(oseMetadata)) {
            return Collections.emptyList();
        }
        return oseMetadata.stream().map(metadata -> new com.amazonaws.services.s3.model.MetadataEntry(metadata.getName(), metadata.getValue())).collect(Collectors.toList());
    }
    
    /**
     * Only the first tag set is read, and any later tag sets are ignored. Null tagging, no tag
     * sets or an empty first set all give null, so no tagging is sent.
     */
    public static ObjectTagging toS3Model(Tagging oseTag) {
        if (oseTag == null || CollectionUtils.isEmpty(oseTag.getTagSets()) || CollectionUtils.isEmpty(oseTag.getTagSets().get(0).getTags())) {
            return null;
        }
        List<com.amazonaws.services.s3.model.Tag> s3TagList = oseTag.getTagSets().get(0).getTags().stream()
                .map(tag -> new com.amazonaws.services.s3.model.Tag(tag.getKey(), tag.getValue()))
                .collect(Collectors.toList());
        return new ObjectTagging(s3TagList);
    }
    
    /**
     * Null gives null; encryption type, KMS context and KMS key id are copied as given.
     */
    public static com.amazonaws.services.s3.model.Encryption toS3Model(RestoreObjectEncryption oseEncryption) {
        if (oseEncryption == null) {
            return null;
        }
        return new com.amazonaws.services.s3.model.Encryption()
                .withEncryptionType(oseEncryption.getEncryptionType())
                .withKmsContext(oseEncryption.getKmsContext())
                .withKmsKeyId(oseEncryption.getKmsKeyId());
    }
    
    /**
     * Null gives null; only the tier is carried into the Glacier job parameters.
     */
    public static GlacierJobParameters toS3Model(com.vmware.voss.model.s3.GlacierJobParameters oseConfig) {
        if (oseConfig == null) {
            return null;
        }
        return new GlacierJobParameters().withTier(oseConfig.getTier());
    }
    
    /**
     * Null gives null; otherwise the expression and expression type are copied, and both
     * serializations go through their own converters.
     */
    public static SelectParameters toS3Model(com.vmware.voss.model.s3.SelectParameters oseSelect) {
        if (oseSelect == null) {
            return null;
        }
        return new SelectParameters()
                .withExpression(oseSelect.getExpression())
                .withExpressionType(oseSelect.getExpressionType())
                .withInputSerialization(toS3Model(oseSelect.getInputSerialization()))
                .withOutputSerialization(toS3Model(oseSelect.getOutputSerialization()));
    }
    
    /**
     * Null gives null. Compression type and CSV are copied, and JSON and Parquet are set
     * explicitly, to null when absent. Parquet carries no fields, so only whether it was given is
     * passed on, as an empty ParquetInput.
     */
    public static InputSerialization toS3Model(com.vmware.voss.model.s3.InputSerialization oseInput) {
        if (oseInput == null) {
            return null;
        }
        InputSerialization s3Input = new InputSerialization()
                .withCompressionType(oseInput.getCompressionType())
                .withCsv(toS3Model(oseInput.getCsv()));
        JSONInput s3JSON = oseInput.getJson() == null ? null : new JSONInput().withType(oseInput.getJson().getType());
        s3Input.setJson(s3JSON);
        ParquetInput s3Parquet = oseInput.getParquet() == null ? null : new ParquetInput();
        s3Input.setParquet(s3Parquet);
        return s3Input;
    }
    
    /**
     * Null gives null; otherwise all seven CSV input settings are copied one to one.
     */
    public static CSVInput toS3Model(com.vmware.voss.model.s3.CSVInput oseCSV) {
        if (oseCSV == null) {
            return null;
        }
        return new CSVInput()
                .withAllowQuotedRecordDelimiter(oseCSV.getAllowQuotedRecordDelimiter())
                .withComments(oseCSV.getComments())
                .withFieldDelimiter(oseCSV.getFieldDelimiter())
                .withFileHeaderInfo(oseCSV.getFileHeaderInfo())
                .withQuoteCharacter(oseCSV.getQuoteCharacter())
                .withQuoteEscapeCharacter(oseCSV.getQuoteEscapeCharacter())
                .withRecordDelimiter(oseCSV.getRecordDelimiter());
    }
    
    /**
     * CSV goes through its converter, which returns null for null input. JSON is set explicitly,
     * to null when absent, with only its record delimiter copied.
     */
    public static OutputSerialization toS3Model(com.vmware.voss.model.s3.OutputSerialization oseOutput) {
        OutputSerialization s3Output = new OutputSerialization().withCsv(toS3Model(oseOutput.getCsv()));
        JSONOutput s3JSON = oseOutput.getJson() == null ? null : new JSONOutput().withRecordDelimiter(oseOutput.getJson().getRecordDelimiter());
        s3Output.setJson(s3JSON);
        return s3Output;
    }
    
    /**
     * Null gives null; otherwise the five CSV output settings are copied one to one.
     */
    public static CSVOutput toS3Model(com.vmware.voss.model.s3.CSVOutput oseCSV) {
        if (oseCSV == null) {
            return null;
        }
        return new CSVOutput().withFieldDelimiter(oseCSV.getFieldDelimiter())
                .withQuoteCharacter(oseCSV.getQuoteCharacter())
                .withQuoteEscapeCharacter(oseCSV.getQuoteEscapeCharacter())
                .withQuoteFields(oseCSV.getQuoteFields())
                .withRecordDelimiter(oseCSV.getRecordDelimiter());
    }
    
    /**
     * Assembles a select request from the bucket, the key and the client config. The customer key
     * comes from the encryption config and is null when none was given.
     */
    public static SelectObjectContentRequest toS3Model(String bucketName, String objectKey, com.vmware.voss.model.s3.SelectObjectContentRequest oseConfig, ObjectEncryptionConfig encrypt) {
        SelectObjectContentRequest s3Request = new SelectObjectContentRequest()
                .withBucketName(bucketName)
                .withKey(objectKey)
                .withExpression(oseConfig.getExpression())
                .withExpressionType(oseConfig.getExpressionType())
                .withInputSerialization(toS3Model(oseConfig.getInputSerialization()))
                .withOutputSerialization(toS3Model(oseConfig.getOutputSerialization()))
                .withScanRange(toS3Model(oseConfig.getScanRange()))
                .withSSECustomerKey(toS3Model(encrypt));
        // Request progress is set explicitly: null when the client gave none, otherwise an SDK
        // RequestProgress carrying the enabled flag.
        RequestProgress s3Progress = oseConfig.getRequestProgress() == null ? null
                : new RequestProgress().withEnabled(oseConfig.getRequestProgress().getEnabled());
        s3Request.setRequestProgress(s3Progress);
        return s3Request;
    }
    
    /**
     * Null gives null; otherwise the customer key string, algorithm and key MD5 are copied into an
     * SSECustomerKey.
     */
    public static SSECustomerKey toS3Model(ObjectEncryptionConfig encrypt) {
        if (encrypt == null) {
            return null;
        }
        return new SSECustomerKey(encrypt.getSseCKey())
                .withAlgorithm(encrypt.getSseCAlgorithm())
                .withMd5(encrypt.getSseCKeyMd5());
    }
    
    /**
     * Null gives null. Start and end are each set only when given, so a range with just a start
     * leaves the end at whatever a new ScanRange holds.
     */
    public static ScanRange toS3Model(com.vmware.voss.model.s3.ScanRange oseRange) {
        if (oseRange == null) {
            return null;
        }
        ScanRange s3Range = new ScanRange();
        if (oseRange.getEnd() != null) {
            s3Range.setEnd(oseRange.getEnd());
        }
        if (oseRange.getStart() != null) {
            s3Range.setStart(oseRange.getStart());
        }
        return s3Range;
    }
}
