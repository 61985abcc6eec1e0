/*
 * Download request for one object. It binds the response-header overrides, version id and part
 * number from the query, and derives the byte range and encryption settings from the raw request
 * when asked. The overrides are only stored here; this class does not apply them.
 */
package com.vmware.voss.resource.s3.request.object;

import com.vmware.voss.model.s3.ObjectEncryptionConfig;
import com.vmware.voss.resource.RequestField;
import com.vmware.voss.service.impl.S3RequestUtils;

import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.enums.ParameterIn;

import org.springframework.http.HttpRange;

public class GetObjectRequest extends ObjectRequestBase {

    @RequestField(value = "response-content-type")
    @Parameter(description = "${api_param.responseType}", name = "response-content-type",
            in = ParameterIn.QUERY)
    private String responseType;

    @RequestField(value = "response-content-language")
    @Parameter(description = "${api_param.responseLanguage}", name = "response-content-language",
            in = ParameterIn.QUERY)
    private String responseLanguage;

    @RequestField(value = "response-expires")
    @Parameter(description = "${api_param.responseExpires}", name = "response-expires",
            in = ParameterIn.QUERY)
    private String responseExpires;

    @RequestField(value = "response-cache-control")
    @Parameter(description = "${api_param.responseCacheControl}", name = "response-cache-control",
            in = ParameterIn.QUERY)
    private String responseCacheControl;

    @RequestField(value = "response-content-disposition")
    @Parameter(description = "${api_param.responseDisposition}", name = "response-content-disposition",
            in = ParameterIn.QUERY)
    private String responseDisposition;

    @RequestField(value = "response-content-encoding")
    @Parameter(description = "${api_param.responseEncoding}", name = "response-content-encoding",
            in = ParameterIn.QUERY)
    private String responseEncoding;

    @RequestField(value = "versionId")
    @Parameter(description = "${api_param.versionId}", name = "versionId",
            in = ParameterIn.QUERY)
    private String versionId;

    @RequestField(value = "partNumber")
    @Parameter(description = "${api_param.partNumber}", name = "partNumber",
            in = ParameterIn.QUERY)
    private Integer partNumber;

    public String getResponseType() {
        return responseType;
    }

    public void setResponseType(String responseType) {
        this.responseType = responseType;
    }

    public String getResponseLanguage() {
        return responseLanguage;
    }

    public void setResponseLanguage(String responseLanguage) {
        this.responseLanguage = responseLanguage;
    }

    public String getResponseExpires() {
        return responseExpires;
    }

    public void setResponseExpires(String responseExpires) {
        this.responseExpires = responseExpires;
    }

    public String getResponseCacheControl() {
        return responseCacheControl;
    }

    public void setResponseCacheControl(String responseCacheControl) {
        this.responseCacheControl = responseCacheControl;
    }

    public String getResponseDisposition() {
        return responseDisposition;
    }

    public void setResponseDisposition(String responseDisposition) {
        this.responseDisposition = responseDisposition;
    }

    public String getResponseEncoding() {
        return responseEncoding;
    }

    public void setResponseEncoding(String responseEncoding) {
        this.responseEncoding = responseEncoding;
    }

    public HttpRange downloadRange() {
        // Parsed from the raw request on every call and never stored.
        return S3RequestUtils.extractDownloadRange(getRawRequest());
    }

    public String getVersionId() {
        return versionId;
    }

    public void setVersionId(String versionId) {
        this.versionId = versionId;
    }

    public Integer getPartNumber() {
        return partNumber;
    }

    public void setPartNumber(Integer partNumber) {
        this.partNumber = partNumber;
    }

    public ObjectEncryptionConfig encryptionConfig() {
        // Extracted on every call with flags false, false, while the upload request passes true,
        // false.
        return S3RequestUtils.extractObjectEncryptionConfig(getRawRequest(), false, false);
    }
}
