/*
 * Query options shared by bucket requests that list contents: prefix, delimiter, encoding type and
 * a key limit that defaults to 1000. Values are stored as bound, and only the prefix is changed
 * when it is read.
 */
package com.vmware.voss.resource.s3.request.bucket;

import com.vmware.voss.resource.RequestField;
import com.vmware.voss.util.UriHelper;

import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.enums.ParameterIn;

public abstract class BucketContainingRequestBase extends BucketRequestBase {
    @Parameter(description = "${api_param.prefix}", name = "prefix",
            in = ParameterIn.QUERY)
    private String prefix;

    @Parameter(description = "${api_param.delimiter}", name = "delimiter",
            in = ParameterIn.QUERY)
    private String delimiter;

    @RequestField(value = "encoding-type")
    @Parameter(description = "${api_param.encodingType}", name = "encoding-type",
            in = ParameterIn.QUERY)
    private String encodingType;

    @RequestField(value = "max-keys")
    @Parameter(description = "${api_param.maxKeys}", name = "max-keys",
            in = ParameterIn.QUERY, example = "1000")
    private Long maxKeys = 1000L;

    public String getPrefix() {
        // The stored value is kept as bound and goes through UriHelper.decode on every read. A
        // null prefix is returned as null without decoding.
        return prefix == null ? null : UriHelper.decode(this.prefix);
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    public String getDelimiter() {
        return this.delimiter;
    }

    public void setDelimiter(String delimiter) {
        this.delimiter = delimiter;
    }

    public String getEncodingType() {
        return this.encodingType;
    }

    public void setEncodingType(String encodingType) {
        this.encodingType = encodingType;
    }

    public Long getMaxKeys() {
        return this.maxKeys;
    }

    public void setMaxKeys(Long maxKeys) {
        this.maxKeys = maxKeys;
    }
}
