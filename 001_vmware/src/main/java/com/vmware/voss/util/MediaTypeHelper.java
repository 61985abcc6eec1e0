package com.vmware.voss.util;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.http.InvalidMediaTypeException;
import org.springframework.http.MediaType;

/**
 * Media type parsing for Content-Type and Accept headers.
 */
public class MediaTypeHelper {

    private static final String JSON = "json";
    private static final String XML = "xml";
    private static final String MULTIPART = "multipart";

    private MediaTypeHelper() {
    }

    /**
     * Never returns null: a missing or malformed header gives MediaType.ALL.
     */
    public static MediaType tryParseMediaType(String header) {
        if (StringUtils.isBlank(header)) {
            return MediaType.ALL;
        }
        try {
            return MediaType.parseMediaType(header);
        } catch (InvalidMediaTypeException e) {
            return MediaType.ALL;
        }
    }

    /**
     * Picks the type to use for a Content-Type or Accept header, taking the listed types by
     * specificity and quality. JSON types give the MediaType.APPLICATION_JSON constant and XML
     * types, wildcards, a missing header or a malformed one give MediaType.APPLICATION_XML, the S3
     * default, so callers may compare the result by identity. Any other type is returned as parsed.
     */
    public static MediaType getPrioritizedMediaType(String header) {
        if (StringUtils.isBlank(header)) {
            return MediaType.APPLICATION_XML;
        }
        List<MediaType> mediaTypes;
        try {
            mediaTypes = MediaType.parseMediaTypes(header);
        } catch (InvalidMediaTypeException e) {
            return MediaType.APPLICATION_XML;
        }
        if (mediaTypes.isEmpty()) {
            return MediaType.APPLICATION_XML;
        }
        MediaType.sortBySpecificityAndQuality(mediaTypes);
        MediaType mediaType = mediaTypes.get(0);
        if (isOf(mediaType, JSON)) {
            return MediaType.APPLICATION_JSON;
        }
        if (isOf(mediaType, XML) || mediaType.isWildcardSubtype()) {
            return MediaType.APPLICATION_XML;
        }
        return mediaType;
    }

    /**
     * True for any multipart/* Content-Type, such as the multipart/form-data of browser POST
     * uploads.
     */
    public static boolean isMultiPartRequest(String contentType) {
        return MULTIPART.equalsIgnoreCase(tryParseMediaType(contentType).getType());
    }

    private static boolean isOf(MediaType mediaType, String subtype) {
        return subtype.equalsIgnoreCase(mediaType.getSubtype())
                || subtype.equalsIgnoreCase(mediaType.getSubtypeSuffix());
    }
}
