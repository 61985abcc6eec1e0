package com.vmware.voss.client.model.vcloud;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * An organization record of an /api/admin/orgs/query in idrecords format, read as JSON. When the
 * query asks for fields=metadata@SYSTEM:key, the record carries the requested entries under
 * metadata.metadataEntry; otherwise metadata is null.
 */
public class OrgRecord {

    /**
     * URN of the organization, e.g. "urn:vcloud:org:<uuid>".
     */
    private String id;
    private String name;
    private String displayName;
    /**
     * Primitive, so an absent isEnabled reads as false.
     */
    @JsonProperty("isEnabled")
    private boolean isEnabled;
    private String siteId;
    private RecordMetadata metadata;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDisplayName() {
        return displayName;
    }

    public boolean getIsEnabled() {
        return isEnabled;
    }

    public String getSiteId() {
        return siteId;
    }

    public RecordMetadata getMetadata() {
        return metadata;
    }

    /**
     * Returns the alias held by the first metadata entry with this key, that is the text after the
     * first slash of a "platform/alias" value (see MetadataValue.getAlias). Null when there is no
     * metadata, no entry with the key, or the value has no slash.
     */
    public String getAliasByMetaKey(String metaKey) {
        if (metadata == null || metadata.entries == null) {
            return null;
        }
        return metadata.entries.stream()
                .filter(e -> e != null && metaKey != null && metaKey.equals(e.getKey()))
                .findFirst()
                .map(MetadataValue::getAlias)
                .orElse(null);
    }

    /**
     * The Metadata element of a query record: its MetadataEntry children come as the JSON array
     * "metadataEntry", each with domain, key and typedValue.
     */
    public static class RecordMetadata {

        @JsonProperty("metadataEntry")
        private List<MetadataValue> entries;
    }
}
