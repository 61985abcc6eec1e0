/*
 * Part-listing request for one multipart upload of an object. It binds the upload id, encoding
 * type, a part limit that defaults to 1000 and a part-number marker from the query, and stores
 * them without further logic.
 */
package com.vmware.voss.resource.s3.request.object;

import com.vmware.voss.resource.RequestField;

import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.enums.ParameterIn;

public class ListPartsRequest extends ObjectRequestBase {
    @RequestField(value = "encoding-type")
    @Parameter(description = "${api_param.encodingType}", name = "encoding-type",
            in = ParameterIn.QUERY)
    private String encodingType;

    @RequestField(value = "uploadId")
    @Parameter(description = "${api_param.uploadId}", name = "uploadId",
            in = ParameterIn.QUERY)
    private String uploadId;

    @RequestField(value = "max-parts")
    @Parameter(description = "${api_param.maxParts}", name = "max-parts",
            in = ParameterIn.QUERY, example = "1000")
    private Integer maxParts = 1000;

    @RequestField(value = "part-number-marker")
    @Parameter(description = "${api_param.partNumberMarker}", name = "part-number-marker",
            in = ParameterIn.QUERY)
    private Integer partNumberMarker;

    public String getEncodingType() {
        return encodingType;
    }

    public void setEncodingType(String encodingType) {
        this.encodingType = encodingType;
    }

    public String getUploadId() {
        return uploadId;
    }

    public void setUploadId(String uploadId) {
        this.uploadId = uploadId;
    }

    public Integer getMaxParts() {
        return maxParts;
    }

    public void setMaxParts(Integer maxParts) {
        this.maxParts = maxParts;
    }

    public Integer getPartNumberMarker() {
        return partNumberMarker;
    }

    public void setPartNumberMarker(Integer partNumberMarker) {
        this.partNumberMarker = partNumberMarker;
    }


}
