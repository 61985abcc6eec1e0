/*
 * Extends the bucket listing builder to produce ListBucketResultEx, which adds page info, an
 * object count, whether the current user owns the bucket, and per-object extras such as from-ova
 * flags and S3 links. build() keeps the parent's order: check for the self-prefix object, create
 * the extended result from the bucket, options and environment, then fill it from either the S3
 * result or the local pages. Overriding fillObjects, toCommonPrefix and toObjectBrief lets the
 * parent's shared filling code emit the extended types and page info.
 */
package com.vmware.voss.helper;

import com.vmware.voss.AppEnv;
import com.vmware.voss.model.s3.BucketEx;
import com.vmware.voss.model.s3.CommonPrefixes;
import com.vmware.voss.model.s3.CommonPrefixesEx;
import com.vmware.voss.model.s3.Folder;
import com.vmware.voss.model.s3.ListBucketResult;
import com.vmware.voss.model.s3.ListBucketResultEx;
import com.vmware.voss.model.s3.ObjectBrief;
import com.vmware.voss.model.s3.ObjectBriefEx;
import com.vmware.voss.model.s3.Owner;
import com.vmware.voss.model.s3.PageInfo;
import com.vmware.voss.service.ListObjectOptions;
import com.vmware.voss.service.impl.S3RequestUtils;
import com.vmware.voss.util.UriHelper;
import com.vmware.voss.util.UserHelper;

import java.util.ArrayList;
import java.util.List;

public class ListBucketResultExBuilder extends ListBucketResultBuilder {

    private BucketEx bucket;
    private AppEnv appEnv;

    public ListBucketResultExBuilder(BucketEx bucket, ListObjectOptions options,
                                     AppEnv appEnv) {
        super(options);
        this.bucket = bucket;
        this.appEnv = appEnv;
    }

    /**
     * Presets the owner from the bucket; the other constructor leaves the owner to the owner
     * setter.
     */
    public ListBucketResultExBuilder(BucketEx bucket, ListObjectOptions options) {
        super(options);
        this.bucket = bucket;
        this.owner = bucket.getOwner();
    }

    @Override
    public ListBucketResultEx build() {
        countSuperFolder();
        ListBucketResultEx result = new ListBucketResultEx(bucket, options, appEnv);
        // The count is reduced by superFolder, so 5 with the prefix object present becomes 4; a
        // null count stays null.
        result.setObjectCount(result.getObjectCount() == null ? null :
                result.getObjectCount() - superFolder);
        return s3Result != null ? buildFromS3Result(result) : buildFromResultPages(result);
    }

    /**
     * build result with s3 result
     * retrieve the pagination information from ListObjectsV2Result
     */
    @Override
    protected ListBucketResultEx buildFromS3Result(ListBucketResult result) {
        // The cast holds because build passes in the ListBucketResultEx it created.
        ListBucketResultEx resultEx = (ListBucketResultEx) super.buildFromS3Result(result);
        fillIsBucketOwner(resultEx);
        fillInfoForS3Result(resultEx);
        return resultEx;
    }

    private void fillInfoForS3Result(ListBucketResultEx result) {
        // S3 results carry no offset or limit here, so page info only gets the key count as its
        // total.
        result.setPageInfo(new PageInfo(null, null, Long.valueOf(result.getKeyCount())));
        // Used bytes are summed over the objects listed in this response only.
        long usedBytes = result.getObjectBrief().stream()
                .map(ObjectBrief::getSize)
                .mapToLong(Long::longValue)
                .sum();
        result.setUsedBytes(usedBytes);
    }

    /***
     * build result from result pages of local db
     */
    private ListBucketResultEx buildFromResultPages(ListBucketResultEx result) {
        preparePages();

        List<ObjectBriefEx> objects = objectPage != null ?
                objectPage.getItems() : new ArrayList<>();
        // Page items are changed in place before conversion: the from-ova flag comes from custom
        // metadata and the owner is passed to S3RequestUtils.localizeSystemLogger.
        objects.forEach(object -> {
            object.setFromOva(object.getCustomMetadata().containsKey("from-ova"));
            S3RequestUtils.localizeSystemLogger(object.getOwner());
        });

        fillObjects(result);
        fillIsBucketOwner(result);
        echoInfoBack(result, options);
        return result;
    }

    private void fillIsBucketOwner(ListBucketResultEx result) {
        String ownerId = owner == null ? null : owner.getId();
        // A missing owner passes a null owner id to UserHelper.isOwnBucket.
        result.setOwnBucket(UserHelper.isOwnBucket(currentUser, ownerId, bucket.getTenant()));
    }

    /**
     * fill page info for the local query
     */
    @Override
    protected void fillObjects(ListBucketResult result) {
        super.fillObjects(result);

        ListBucketResultEx resultEx = (ListBucketResultEx) result;

        // Example: 3 folders, 20 objects in total and superFolder 1 give a total of 22. Limit and
        // offset come from the folder page while it has items; otherwise the offset counts all
        // folders ahead of the object offset, e.g. 3 folders and object offset 5 give 8.
        Long total = folderPage.getTotal() + objectPage.getTotal() - superFolder;
        Long limit = folderPage.getItems().isEmpty() ? objectPage.getLimit() :
                folderPage.getLimit();
        Long offset = folderPage.getItems().isEmpty() ? folderPage.getTotal() +
                objectPage.getOffset() : folderPage.getOffset();

        resultEx.setPageInfo(new PageInfo(offset, limit, total));
    }

    @Override
    protected CommonPrefixes toCommonPrefix(Folder folder, Owner owner) {
        // Adds the folder's from-ova flag and last-modified time to the parent's prefix and owner
        // handling.
        CommonPrefixesEx prefix = new CommonPrefixesEx();
        prefix.setPrefix(folder.getName());
        prefix.setFromOva(folder.getFromOVA());
        prefix.setLastModified(folder.getLastModified());
        if (options.isFetchOwner()) {
            prefix.setOwner(owner);
        }
        return prefix;
    }

    @Override
    protected ObjectBrief toObjectBrief(ObjectBriefEx briefEx) {
        // Unlike the parent, this changes and returns the given ObjectBriefEx instead of building
        // a new ObjectBrief.
        if (!options.isFetchOwner()) {
            briefEx.setOwner(null);
        }
        String encodingType = options.getEncodingType();
        boolean encodeUrl = ENCODING_TYPE_URL.equalsIgnoreCase(encodingType);
        if (encodeUrl) {
            briefEx.setKey(encodeString(briefEx.getKey()));
        }
        // S3 hrefs are built for the local site only
        if (!options.isRemoteSite()) {
            // The links are built from the key after any URL encoding above.
            briefEx.setS3Href(UriHelper.buildPathStyleUri(appEnv.getEndpointUrl(),
                    appEnv.withPathStylePrefix(),
                    briefEx.getBucketName(), briefEx.getKey()));
            briefEx.setS3AltHref(UriHelper.buildVirtualHostedStyleUri(appEnv.getEndpointUrl(),
                    briefEx.getBucketName(), briefEx.getKey()));
        }
        briefEx.setFromOva(briefEx.getCustomMetadata().containsKey("from-ova"));
        return briefEx;
    }
}
