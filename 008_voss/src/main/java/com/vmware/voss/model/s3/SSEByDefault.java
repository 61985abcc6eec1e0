/*
 * Default server-side encryption settings for a bucket rule: an algorithm name plus an optional
 * KMS key id, customer-key fields and an alias. Each value maps to its own XML element and is left
 * out when null.
 */
package com.vmware.voss.model.s3;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class SSEByDefault {

    @JacksonXmlProperty(localName = "SSEAlgorithm")
    private String sseAlgorithm;

    @JacksonXmlProperty(localName = "KMSMasterKeyID")
    private String kmsMasterKeyID;

    /**
     * The customer key and its MD5 are kept as strings exactly as received; no encoding or
     * checksum is checked here.
     */
    @JacksonXmlProperty(localName = "SSECKey")
    private String sseCKey;

    @JacksonXmlProperty(localName = "SSECKeyMd5")
    private String sseCKeyMd5;

    @JacksonXmlProperty(localName = "Alias")
    private String alias;

    public String getSseAlgorithm() {
        return sseAlgorithm;
    }

    public void setSseAlgorithm(String sseAlgorithm) {
        this.sseAlgorithm = sseAlgorithm;
    }

    public String getKmsMasterKeyID() {
        return kmsMasterKeyID;
    }

    public void setKmsMasterKeyID(String kmsMasterKeyID) {
        this.kmsMasterKeyID = kmsMasterKeyID;
    }

    /**
     * No rule here ties the alias or the KMS key id to a particular algorithm; any combination can
     * be set.
     */
    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public String getSseCKey() {
        return sseCKey;
    }

    public void setSseCKey(String sseCKey) {
        this.sseCKey = sseCKey;
    }

    public String getSseCKeyMd5() {
        return sseCKeyMd5;
    }

    public void setSseCKeyMd5(String sseCKeyMd5) {
        this.sseCKeyMd5 = sseCKeyMd5;
    }

}
