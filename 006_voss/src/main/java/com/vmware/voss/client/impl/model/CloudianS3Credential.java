/*
 * Extends the shared S3 credential so that a createDate read from JSON also fills the inherited
 * createdDate.
 */
package com.vmware.voss.client.impl.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.voss.model.S3Credential;

import java.util.Date;

@SuppressWarnings({ "squid:MaximumInheritanceDepth" })
public class CloudianS3Credential extends S3Credential {

    @JsonProperty(access = JsonProperty.Access.WRITE_ONLY)
    private Date createDate;

    public Date getCreateDate() {
        // The inherited createdDate wins when it is set; the local field is only a fallback.
        return getCreatedDate() == null ? createDate : getCreatedDate();
    }

    public void setCreateDate(Date createDate) {
        this.createDate = createDate;
        setCreatedDate(createDate);
    }
}
