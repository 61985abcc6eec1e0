/*
 * Names the target of a configuration: a required bucket plus an optional storage class, account
 * and access-control translation, each mapped to its own XML element. Null fields are left out of
 * serialized output, so only the parts that were set appear. The setters accept any value; the
 * bucket check happens only if a validator is run.
 */
package com.vmware.voss.model.s3;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

import javax.validation.constraints.NotNull;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class Destination {

    @NotNull(message = "E_FIELD_MANDATORY")
    @JacksonXmlProperty(localName = "Bucket")
    private String bucket;

    @JacksonXmlProperty(localName = "StorageClass")
    private String storageClass;

    @JacksonXmlProperty(localName = "Account")
    private String account;

    @JacksonXmlProperty(localName = "AccessControlTranslation")
    private AccessControlTranslation accessControlTranslation;

    public String getBucket() {
        return bucket;
    }

    public void setBucket(String bucket) {
        this.bucket = bucket;
    }

    public String getStorageClass() {
        return storageClass;
    }

    public void setStorageClass(String storageClass) {
        this.storageClass = storageClass;
    }

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public AccessControlTranslation getAccessControlTranslation() {
        return accessControlTranslation;
    }

    public void setAccessControlTranslation(AccessControlTranslation accessControlTranslation) {
        this.accessControlTranslation = accessControlTranslation;
    }
}
