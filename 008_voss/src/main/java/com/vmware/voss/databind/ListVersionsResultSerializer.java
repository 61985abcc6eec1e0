/*
 * Serializes a ListVersionsResult as either JSON or XML, choosing by the kind of generator Jackson
 * passes in. serialize dispatches to one of two writers that emit the same data in different
 * shapes. The JSON writer uses camelCase keys, wraps common prefixes and versions in arrays, and
 * hands each element to the provider's serializers. The XML writer uses PascalCase element names
 * and repeats one element per prefix or version without any wrapper. It also builds each version's
 * fields by hand, formatting timestamps itself. Three small helpers hold the null rules: write an
 * explicit null, omit a null string, or omit a null object.
 */
package com.vmware.voss.databind;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;
import com.fasterxml.jackson.dataformat.xml.ser.ToXmlGenerator;
import com.vmware.voss.model.s3.CommonPrefixes;
import com.vmware.voss.model.s3.DeleteMarker;
import com.vmware.voss.model.s3.ListVersionsResult;
import com.vmware.voss.model.s3.Version;

import java.io.IOException;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Custom JSON and XML serializer for {@link ListVersionsResult}
 *
 */
public class ListVersionsResultSerializer extends StdSerializer<ListVersionsResult> {
    /**
     * The 'Z' is a quoted literal, so the formatter carries no zone and callers must pass a UTC
     * wall-clock time. For example, an instant at 12:05:07.042 UTC is printed with the time part
     * T12:05:07.042Z.
     */
    public static final String DATA_PATTERN = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
    public static final DateTimeFormatter OSE_DATE_FORMATTER = DateTimeFormatter.ofPattern(DATA_PATTERN);

    // JSON property
    public static final String JSON_PROPERTY_NAME = "name";
    public static final String JSON_PROPERTY_PREFIX = "prefix";
    public static final String JSON_PROPERTY_COMMON_PREFIXES = "commonPrefixes";
    public static final String JSON_PROPERTY_KEY_MARKER = "keyMarker";
    public static final String JSON_PROPERTY_VERSION_ID_MARKER = "versionIdMarker";
    public static final String JSON_PROPERTY_MAX_KEYS = "maxKeys";
    public static final String JSON_PROPERTY_TRUNCATED = "truncated";
    public static final String JSON_PROPERTY_NEXT_KEY_MARKER = "nextKeyMarker";
    public static final String JSON_PROPERTY_NEXT_VERSION_ID_MARKER = "nextVersionIdMarker";
    public static final String JSON_PROPERTY_VERSIONS = "versions";

    // XML element
    public static final String XML_ELEMENT_NAME = "Name";
    public static final String XML_ELEMENT_PREFIX = "Prefix";
    public static final String XML_ELEMENT_COMMON_PREFIXES = "CommonPrefixes";
    public static final String XML_ELEMENT_KEY_MARKER = "KeyMarker";
    public static final String XML_ELEMENT_VERSION_ID_MARKER = "VersionIdMarker";
    public static final String XML_ELEMENT_MAX_KEYS = "MaxKeys";
    public static final String XML_ELEMENT_IS_TRUNCATED = "IsTruncated";
    public static final String XML_ELEMENT_NEXT_KEY_MARKER = "NextKeyMarker";
    public static final String XML_ELEMENT_NEXT_VERSION_ID_MARKER = "NextVersionIdMarker";
    public static final String XML_ELEMENT_DELETE_MARKER = "DeleteMarker";
    public static final String XML_ELEMENT_VERSION = "Version";
    public static final String XML_ELEMENT_KEY = "Key";
    public static final String XML_ELEMENT_VERSION_ID = "VersionId";
    public static final String XML_ELEMENT_IS_LATEST = "IsLatest";
    public static final String XML_ELEMENT_LAST_MODIFIED = "LastModified";
    public static final String XML_ELEMENT_OWNER = "Owner";
    public static final String XML_ELEMENT_SIZE = "Size";
    public static final String XML_ELEMENT_ETAG = "ETag";
    public static final String XML_ELEMENT_STORAGE_CLASS = "StorageClass";

    /**
     * Fixes the handled type to ListVersionsResult, so callers need not pass the class.
     */
    public ListVersionsResultSerializer() {
        this(ListVersionsResult.class);
    }

    public ListVersionsResultSerializer(Class<ListVersionsResult> t) {
        super(t);
    }

    @Override
    public void serialize(ListVersionsResult listVersionsResult, JsonGenerator gen, SerializerProvider serializerProvider) throws IOException {
        // ToXmlGenerator is the generator used by Jackson's XML data format; every other
        // generator, JSON included, gets the JSON layout.
        if (gen instanceof ToXmlGenerator) {
            writeVersionsResultInXml(listVersionsResult, gen);
        } else {
            writeVersionsResultInJson(listVersionsResult, gen);
        }
    }

    private void writeVersionsResultInJson(ListVersionsResult listVersionsResult, JsonGenerator gen) throws IOException {
        gen.writeStartObject();

        gen.writeStringField(JSON_PROPERTY_NAME, listVersionsResult.getName());

        // "prefix" is written as null when not set, not omitted.
        writeStringFieldAlways(JSON_PROPERTY_PREFIX, listVersionsResult.getPrefix(), gen);

        writeStringFieldAlways(JSON_PROPERTY_KEY_MARKER, listVersionsResult.getKeyMarker(), gen);
        writeStringFieldAlways(JSON_PROPERTY_VERSION_ID_MARKER, listVersionsResult.getVersionIdMarker(), gen);

        gen.writeNumberField(JSON_PROPERTY_MAX_KEYS, listVersionsResult.getMaxKeys());
        gen.writeBooleanField(JSON_PROPERTY_TRUNCATED, listVersionsResult.isTruncated());

        // optional, omitted when null
        writeStringFieldIfNotNull(JSON_PROPERTY_NEXT_KEY_MARKER, listVersionsResult.getNextKeyMarker(), gen);
        // optional, omitted when null
        writeStringFieldIfNotNull(JSON_PROPERTY_NEXT_VERSION_ID_MARKER, listVersionsResult.getNextVersionIdMarker(), gen);

        gen.writeArrayFieldStart(JSON_PROPERTY_COMMON_PREFIXES);
        // "commonPrefixes" needs to be an empty array when no value set, but not null.
        if (CollectionUtils.isNotEmpty(listVersionsResult.getCommonPrefixes())) {
            // Each prefix goes through writeObject, so its JSON form comes from whatever
            // serializer the provider has for CommonPrefixes.
            for (CommonPrefixes commonPrefixes : listVersionsResult.getCommonPrefixes()) {
                gen.writeObject(commonPrefixes);
            }
        }
        // end commonPrefixes
        gen.writeEndArray();

        gen.writeArrayFieldStart(JSON_PROPERTY_VERSIONS);
        // Unlike common prefixes, the summaries list is iterated with no null check, so it must be
        // non-null here; an empty list produces "versions": [].
        for (ListVersionsResult.VersionSummary versionSummary : listVersionsResult.getVersionSummaries()) {
            gen.writeObject(versionSummary);
        }
        // end versions
        gen.writeEndArray();

        // end main tag
        gen.writeEndObject();
    }

    private void writeVersionsResultInXml(ListVersionsResult listVersionsResult, JsonGenerator gen) throws IOException {
        gen.writeStartObject();

        gen.writeStringField(XML_ELEMENT_NAME, listVersionsResult.getName());

        writeStringFieldAlways(XML_ELEMENT_PREFIX, listVersionsResult.getPrefix(), gen);
        writeStringFieldAlways(XML_ELEMENT_KEY_MARKER, listVersionsResult.getKeyMarker(), gen);
        writeStringFieldAlways(XML_ELEMENT_VERSION_ID_MARKER, listVersionsResult.getVersionIdMarker(), gen);
        gen.writeNumberField(XML_ELEMENT_MAX_KEYS, listVersionsResult.getMaxKeys());
        gen.writeBooleanField(XML_ELEMENT_IS_TRUNCATED, listVersionsResult.isTruncated());

        writeStringFieldIfNotNull(XML_ELEMENT_NEXT_KEY_MARKER, listVersionsResult.getNextKeyMarker(), gen);
        writeStringFieldIfNotNull(XML_ELEMENT_NEXT_VERSION_ID_MARKER, listVersionsResult.getNextVersionIdMarker(), gen);

        // XML has no wrapper array here: each prefix becomes its own CommonPrefixes element in
        // list order. Nothing is written when the list is null or empty.
        if (CollectionUtils.isNotEmpty(listVersionsResult.getCommonPrefixes())) {
            for (CommonPrefixes commonPrefixes : listVersionsResult.getCommonPrefixes()) {
                gen.writeFieldName(XML_ELEMENT_COMMON_PREFIXES);
                gen.writeStartObject();
                gen.writeStringField(XML_ELEMENT_PREFIX, commonPrefixes.getPrefix());

                // A prefix's Owner element is left out when null, whereas versions and delete
                // markers below always write Owner.
                writeObjectFieldIfNotNull(XML_ELEMENT_OWNER, commonPrefixes.getOwner(), gen);

                gen.writeEndObject();
            }
        }

        // Summaries keep their list order, and the element name comes from the runtime type. Each
        // summary is expected to be a DeleteMarker or a Version, because the writeEndObject after
        // both branches always runs and pairs with the writeStartObject of whichever branch
        // matched.
        for (ListVersionsResult.VersionSummary versionSummary : listVersionsResult.getVersionSummaries()) {
            // DeleteMarker
            if (versionSummary instanceof DeleteMarker) {
                gen.writeFieldName(XML_ELEMENT_DELETE_MARKER);

                gen.writeStartObject();
                gen.writeStringField(XML_ELEMENT_KEY, versionSummary.getKey());
                gen.writeStringField(XML_ELEMENT_VERSION_ID, versionSummary.getVersionId());
                gen.writeBooleanField(XML_ELEMENT_IS_LATEST, versionSummary.isLatest());
                // lastModified must be non-null. It is shifted to a UTC offset and reduced to a
                // local date-time, so the printed clock time is UTC whatever the JVM's default
                // zone.
                gen.writeStringField(XML_ELEMENT_LAST_MODIFIED, OSE_DATE_FORMATTER
                        .format(versionSummary.getLastModified().toInstant().atOffset(ZoneOffset.UTC).toLocalDateTime()));

                // Written even when the owner is null; the generator then emits a null value for
                // Owner.
                gen.writeObjectField(XML_ELEMENT_OWNER, versionSummary.getOwner());
            }

            // Version
            if (versionSummary instanceof Version) {
                gen.writeFieldName(XML_ELEMENT_VERSION);

                gen.writeStartObject();
                gen.writeStringField(XML_ELEMENT_KEY, versionSummary.getKey());
                gen.writeStringField(XML_ELEMENT_VERSION_ID, versionSummary.getVersionId());
                gen.writeBooleanField(XML_ELEMENT_IS_LATEST, versionSummary.isLatest());
                // Same UTC conversion as for delete markers, with the same non-null requirement on
                // lastModified.
                gen.writeStringField(XML_ELEMENT_LAST_MODIFIED, OSE_DATE_FORMATTER
                        .format(versionSummary.getLastModified().toInstant().atOffset(ZoneOffset.UTC).toLocalDateTime()));

                gen.writeObjectField(XML_ELEMENT_OWNER, versionSummary.getOwner());

                // The casts rely on this branch running only for Version instances. ETag,
                // StorageClass and Size are written only for versions, never for delete markers.
                gen.writeStringField(XML_ELEMENT_ETAG, ((Version) versionSummary).getEtag());
                gen.writeStringField(XML_ELEMENT_STORAGE_CLASS, ((Version) versionSummary).getStorageClass());
                gen.writeNumberField(XML_ELEMENT_SIZE, ((Version) versionSummary).getSize());
            }

            // end of version or delete marker
            gen.writeEndObject();
        }

        // end of main tag
        gen.writeEndObject();
    }

    /**
     * Keeps the key present in every output: a null value becomes an explicit null field rather
     * than a missing one. It is used for prefix, keyMarker and versionIdMarker in both formats.
     */
    private void writeStringFieldAlways(String name, String value, JsonGenerator gen) throws IOException {
        if (value == null) {
            gen.writeNullField(name);
        } else {
            gen.writeStringField(name, value);
        }
    }

    /**
     * Drops the field entirely when the value is null, so the next-marker fields appear only when
     * they are set.
     */
    private void writeStringFieldIfNotNull(String name, String value, JsonGenerator gen) throws IOException {
        if (value != null) {
            gen.writeStringField(name, value);
        }
    }

    /**
     * Object counterpart of the optional string helper: a non-null value is serialized through the
     * provider's serializer for its type, and a null value writes nothing.
     */
    private void writeObjectFieldIfNotNull(String name, Object value, JsonGenerator gen) throws IOException {
        if (value != null) {
            gen.writeObjectField(name, value);
        }
    }

}
