package com.vmware.voss.client.model.vcloud;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;
import com.vmware.voss.PlatformType;

import javax.xml.bind.annotation.XmlType;

import org.apache.commons.lang3.StringUtils;

/**
 * Encapsulates a metadata key-value pair and its domain.
 * 
 * <p>
 * Java class for MetadataValue complex type.
 */
@XmlType(name = "MetadataValue", namespace = "http://www.vmware.com/vcloud/v1.5", propOrder = {
    "domain",
    "key",
    "typedValue"
})
public class MetadataValue {
    public static final String ORG_METADATA_FOR_ALIAS_KEY = "ose-storage-id";
    // The value layout is platform/alias. Formatting "p" and "a" gives "p/a".
    public static final String ORG_METADATA_FOR_VALUE_FORMAT = "%s/%s";

    public static final String ORG_METADATA_FOR_RESETTING = "ose-storage-resetting-account";

    // A leading # marks the value as transiting. The transiting format turns "p" and "a" into
    // "#p/a".
    public static final String TRANSITING_PREFIX = "#";
    public static final String TRANSITING_ORG_METADATA_FOR_VALUE_FORMAT =
        TRANSITING_PREFIX + ORG_METADATA_FOR_VALUE_FORMAT;

    public MetadataValue() {}

    // Entries built this way always get the SYSTEM scope with PRIVATE visibility.
    public MetadataValue(String key, String value) {
        this.domain = new MetadataDomain(MetadataDomain.DomainScope.SYSTEM, MetadataDomain.DomainVisibility.PRIVATE);
        this.key = key;
        this.typedValue = new TypedValue(value);
    }


    @JacksonXmlProperty(localName = "Domain", namespace = "http://www.vmware.com/vcloud/v1.5")
    public MetadataDomain domain;

    @JacksonXmlProperty(localName = "Key", namespace = "http://www.vmware.com/vcloud/v1.5")
    public String key;


    @JacksonXmlProperty(localName = "TypedValue", namespace = "http://www.vmware.com/vcloud/v1.5")
    @JsonProperty("typedValue")
    public TypedValue typedValue;

    // Returns the text after the first slash, so "#p/a/b" gives "a/b". Returns null when the value
    // is null, blank or has no slash.
    @JsonIgnore
    public String getAlias() {
        if (noData()) {
            return null;
        }
        return typedValue.value.substring(typedValue.value.indexOf("/") + 1);
    }

    // Returns the text before the first slash with one leading # removed, so "p/a" and "#p/a" both
    // give "p".
    @JsonIgnore
    public String getAliasedPlatform() {
        if (noData()) {
            return null;
        }
        String prefix = typedValue.value.substring(0, typedValue.value.indexOf("/"));
        if (prefix.startsWith("#")) {
            prefix = prefix.substring(1);
        }
        return prefix;
    }

    public MetadataDomain getDomain() {
        return domain;
    }

    public void setDomain(MetadataDomain domain) {
        this.domain = domain;
    }

    /**
     * Gets the value of the key property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getKey() {
        return key;
    }

    /**
     * Sets the value of the key property.
     * 
     * @param value allowed object is {@link String }
     * 
     */
    public void setKey(String value) {
        this.key = value;
    }

    /**
     * Gets the value of the typedValue property.
     * 
     * @return possible object is {@link TypedValue }
     * 
     */
    public TypedValue getTypedValue() {
        return typedValue;
    }

    /**
     * Sets the value of the typedValue property.
     * 
     * @param value allowed object is {@link TypedValue }
     * 
     */
    public void setTypedValue(TypedValue value) {
        this.typedValue = value;
    }

    // For the AMAZON platform, a leading # means disabled. For any other platform, only a missing
    // typed value counts as disabled.
    @JsonIgnore
    public boolean isDisabled() {
        if (PlatformType.AMAZON == PlatformType.getPlatform(this.getAliasedPlatform())) {
            return typedValue.value.startsWith("#");
        }
        return typedValue == null;
    }

    // A value needs at least one slash to be split into a platform and an alias.
    @JsonIgnore
    private boolean noData() {
        return this.typedValue == null || StringUtils.isBlank(this.typedValue.value)
            || !this.typedValue.value.contains("/");
    }
}
