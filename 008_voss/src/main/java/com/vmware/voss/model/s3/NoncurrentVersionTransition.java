/*
 * Holds one noncurrent-version transition of a lifecycle rule: how many days after a version
 * becomes noncurrent it moves, and the storage class it moves to.
 */
package com.vmware.voss.model.s3;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

/**
 * NON_NULL can leave out only a null storage class. The primitive day count is always written, as
 * 0 when unset.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class NoncurrentVersionTransition {

    /**
     * A primitive, so a missing NoncurrentDays element leaves the value at 0.
     */
    @JacksonXmlProperty(localName = "NoncurrentDays")
    private int noncurrentDays;

    @JacksonXmlProperty(localName = "StorageClass")
    private String storageClass;

    public int getNoncurrentDays() {
        return noncurrentDays;
    }

    public void setNoncurrentDays(int noncurrentDays) {
        this.noncurrentDays = noncurrentDays;
    }

    public String getStorageClass() {
        return storageClass;
    }

    public void setStorageClass(String storageClass) {
        this.storageClass = storageClass;
    }
}
