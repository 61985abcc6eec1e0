/*
 * Assembles an S3-style bucket listing, either by copying fields from a ListObjectsV2Result
 * returned by storage or by combining a page of folders and a page of objects read from the local
 * database. Callers set inputs through the chained setters and then call build(), which first
 * checks whether the listed prefix itself appears as an object, then takes the S3 path when
 * s3Result is set and the page path otherwise. The page path fills common prefixes and object
 * briefs, derives the truncation flag and next continuation token, and echoes the request options
 * back. Subclasses hook in through createResult, fillObjects, toCommonPrefix and toObjectBrief.
 */
package com.vmware.voss.helper;

import com.amazonaws.services.s3.model.ListObjectsV2Result;
import com.vmware.voss.converter.ObjectConverter;
import com.vmware.voss.model.Page;
import com.vmware.voss.model.TenantUser;
import com.vmware.voss.model.s3.CommonPrefixes;
import com.vmware.voss.model.s3.Folder;
import com.vmware.voss.model.s3.ListBucketResult;
import com.vmware.voss.model.s3.ObjectBrief;
import com.vmware.voss.model.s3.ObjectBriefEx;
import com.vmware.voss.model.s3.Owner;
import com.vmware.voss.service.ListObjectOptions;
import com.vmware.voss.util.UriHelper;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringUtils;
import org.springframework.util.CollectionUtils;

public class ListBucketResultBuilder {

    /**
     * Compared ignoring case with the requested encoding type; on a match, names, prefixes and
     * keys in the response are URL-encoded.
     */
    protected static final String ENCODING_TYPE_URL = "url";
    protected ListObjectsV2Result s3Result;
    protected Page<Folder> folderPage;
    protected Page<ObjectBriefEx> objectPage;

    protected ListObjectOptions options;
    protected Owner owner;

    protected TenantUser currentUser;
    /**
     * Set to 1 by countSuperFolder when an object's key equals the requested prefix under
     * delimiter "/", and subtracted from key counts so that entry is not counted as a child;
     * otherwise it stays 0.
     */
    protected int superFolder = 0;

    public ListBucketResultBuilder(ListObjectOptions options) {
        this.options = options;
    }

    public ListBucketResultBuilder folders(Page<Folder> folderPage) {
        this.folderPage = folderPage;
        return this;
    }

    public ListBucketResultBuilder objects(Page<ObjectBriefEx> objectPage) {
        this.objectPage = objectPage;
        return this;
    }

    public ListBucketResultBuilder owner(Owner owner) {
        this.owner = owner;
        return this;
    }

    public ListBucketResultBuilder currentUser(TenantUser currentUser) {
        this.currentUser = currentUser;
        return this;
    }

    public ListBucketResultBuilder s3Result(ListObjectsV2Result s3Result) {
        this.s3Result = s3Result;
        return this;
    }

    public ListBucketResult build() {
        // Must run before either path, because fillObjects subtracts superFolder from the key
        // count.
        countSuperFolder();
        ListBucketResult result = createResult();
        return s3Result != null ? buildFromS3Result(result) : buildFromResultPages(result);
    }

    /**
     * build result with s3 result
     */
    protected ListBucketResult buildFromS3Result(ListBucketResult result) {
        result.setName(s3Result.getBucketName());
        result.setStartAfter(s3Result.getStartAfter());
        result.setPrefix(s3Result.getPrefix());
        result.setDelimiter(s3Result.getDelimiter());
        result.setKeyCount(s3Result.getKeyCount());
        result.setMaxKeys(s3Result.getMaxKeys());
        result.setContinuationToken(s3Result.getContinuationToken());
        result.setNextContinuationToken(s3Result.getNextContinuationToken());
        result.setEncodingType(s3Result.getEncodingType());
        result.setTruncated(s3Result.isTruncated());

        // Each prefix string becomes a CommonPrefixes entry, with the owner attached only when the
        // options ask to fetch owners.
        result.setCommonPrefixes(s3Result.getCommonPrefixes().stream().map(prefix -> {
            CommonPrefixes commonPrefix = new CommonPrefixes();
            commonPrefix.setPrefix(prefix);
            if (options.isFetchOwner()) {
                commonPrefix.setOwner(owner);
            }
            return commonPrefix;
        }).collect(Collectors.toList()));
        // Summaries are converted one by one by ObjectConverter, without consulting the options
        // here.
        result.setObjectBrief(s3Result.getObjectSummaries().stream()
                .map(ObjectConverter::fromObjectSummary)
                .collect(Collectors.toList()));

        return result;
    }

    /**
     * build result from result pages of local db
     */
    private ListBucketResult buildFromResultPages(ListBucketResult result) {

        // Must precede fillObjects, which reads both pages without null checks.
        preparePages();

        fillObjects(result);
        echoInfoBack(result, options);
        return result;
    }

    protected ListBucketResult createResult() {
        return new ListBucketResult();
    }

    protected void fillObjects(ListBucketResult result) {
        boolean isTruncated = false;
        // Ends as the last object key when objects exist, otherwise the last folder name; it is
        // the basis of the next continuation token.
        String lastKey = "";

        List<CommonPrefixes> folderList = new ArrayList<>();
        if (!folderPage.getItems().isEmpty()) {
            folderList.addAll(folderPage.getItems().stream()
                    .map(folder -> toCommonPrefix(folder, owner))
                    .collect(Collectors.toList()));
            // The folder page is truncated when rows remain past it, e.g. total 10, offset 0 and 4
            // items give 10 > 4, so true.
            isTruncated = folderPage.getTotal()
                                     > folderPage.getOffset() + folderPage.getItems().size();
            lastKey = folderList.get(folderList.size() - 1).getPrefix();
        }

        List<ObjectBrief> objectList = new ArrayList<>();
        if (!objectPage.getItems().isEmpty()) {
            objectList.addAll(objectPage.getItems().stream()
                    .map(this::toObjectBrief)
                    .collect(Collectors.toList()));
            // OR-ed with the folder flag, so either page having more rows marks the whole listing
            // truncated.
            isTruncated |= objectPage.getTotal()
                                    > objectPage.getOffset() + objectPage.getItems().size();
            lastKey = objectList.get(objectList.size() - 1).getKey();
        }

        result.setCommonPrefixes(folderList);
        result.setObjectBrief(objectList);
        // Example: 2 folders and 3 objects, one of which is the prefix itself, give a key count of
        // 2 + 3 - 1 = 4.
        result.setKeyCount(folderList.size() + objectList.size() - superFolder);
        result.setTruncated(isTruncated);

        if (isTruncated) {
            // When truncated but both lists are empty, the incoming token is returned unchanged;
            // otherwise the next token is the Base64 of the UTF-8 last key, and none is set if
            // that key is blank.
            if (folderList.isEmpty() && objectList.isEmpty()) {
                result.setNextContinuationToken(options.getContinuationToken());
            } else if (StringUtils.isNotBlank(lastKey)) {
                result.setNextContinuationToken(Base64.encodeBase64String(lastKey.getBytes(
                        StandardCharsets.UTF_8)));
            }
        }
    }

    /**
     * Name, prefix, delimiter and start-after are URL-encoded only for encoding type "url"; the
     * encoding type and max keys are copied as given, and the continuation token only when it is
     * not blank.
     */
    protected void echoInfoBack(ListBucketResult result, ListObjectOptions options) {
        String prefix = options.getPrefix();
        String delimiter = options.getDelimiter();
        String startAfter = options.getStartAfter();
        String encodingType = options.getEncodingType();
        boolean encodeUrl = ENCODING_TYPE_URL.equalsIgnoreCase(encodingType);
        String continuationToken = options.getContinuationToken();
        String bucketName = options.getBucketName();

        result.setName(encodeUrl ? encodeString(bucketName) : bucketName);
        result.setPrefix(encodeUrl ? encodeString(prefix) : prefix);
        result.setDelimiter(encodeUrl ? encodeString(delimiter) : delimiter);
        result.setStartAfter(encodeUrl ? encodeString(startAfter) : startAfter);
        result.setEncodingType(encodingType);
        result.setMaxKeys(options.getMaxKeys());
        if (StringUtils.isNotBlank(continuationToken)) {
            result.setContinuationToken(continuationToken);
        }
    }

    protected CommonPrefixes toCommonPrefix(Folder folder, Owner owner) {
        CommonPrefixes prefix = new CommonPrefixes();
        prefix.setPrefix(folder.getName());
        if (options.isFetchOwner()) {
            prefix.setOwner(owner);
        }
        return prefix;
    }

    /**
     * Builds a new ObjectBrief from the extended one, clears the owner unless owners are
     * requested, and URL-encodes the key when requested.
     */
    protected ObjectBrief toObjectBrief(ObjectBriefEx briefEx) {
        ObjectBrief brief = new ObjectBrief(briefEx);
        if (!options.isFetchOwner()) {
            brief.setOwner(null);
        }
        String encodingType = options.getEncodingType();
        boolean encodeUrl = ENCODING_TYPE_URL.equalsIgnoreCase(encodingType);
        if (encodeUrl) {
            brief.setKey(encodeString(brief.getKey()));
        }
        return brief;
    }

    protected String encodeString(String content) {
        // Null or blank input is returned unchanged, so UriHelper.encode only receives non-blank
        // text.
        return StringUtils.isNotBlank(content) ? UriHelper.encode(content) : content;
    }

    /**
     * Pages left unset are replaced by empty pages with zero numeric fields, so they add nothing
     * to counts or truncation.
     */
    protected void preparePages() {
        if (folderPage == null) {
            folderPage = new Page<>(new ArrayList<>(), 0L, 0L, 0L);
        }
        if (objectPage == null) {
            objectPage = new Page<>(new ArrayList<>(), 0L, 0L, 0L);
        }
    }

    protected void countSuperFolder() {
        // Without objects there is nothing to match, so superFolder keeps its current value.
        if (objectPage == null || CollectionUtils.isEmpty(objectPage.getItems())) {
            return;
        }

        // Only object keys are checked: a key equal to the requested prefix with delimiter "/" is
        // the folder being listed.
        boolean containItself = objectPage.getItems().stream()
                .anyMatch(object -> object.getKey().equals(options.getPrefix()) &&
                        "/".equals(options.getDelimiter())
                );
        if (containItself) {
            superFolder = 1;
        }
    }
}
