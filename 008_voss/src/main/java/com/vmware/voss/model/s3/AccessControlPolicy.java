package com.vmware.voss.model.s3;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;

import java.util.ArrayList;
import java.util.List;

/**
 * The ACL of a bucket or object: the owner and the grants, which are written as Grant elements
 * inside an AccessControlList wrapper. The requester-charged flag travels as a response header
 * only.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({ "owner", "grants" })
@JacksonXmlRootElement(localName = "AccessControlPolicy")
public class AccessControlPolicy {

    /**
     * The URI of the S3 log delivery group, the grantee that writes server access logs.
     */
    private static final String LOG_DELIVERY_GROUP_URI = "http://acs.amazonaws.com/groups/s3/LogDelivery";

    @JacksonXmlProperty(localName = "Owner")
    private Owner owner;

    @JacksonXmlElementWrapper(localName = "AccessControlList")
    @JacksonXmlProperty(localName = "Grant")
    private List<Grant> grants;

    @JsonIgnore
    private boolean requesterCharged;

    public Owner getOwner() {
        return owner;
    }

    public void setOwner(Owner owner) {
        this.owner = owner;
    }

    /**
     * Never returns null. An empty list is created and stored on first access, so callers can add
     * to it.
     */
    public List<Grant> getGrants() {
        if (grants == null) {
            grants = new ArrayList<>();
        }
        return grants;
    }

    public void setGrants(List<Grant> grants) {
        this.grants = grants;
    }

    @JsonIgnore
    public boolean isRequesterCharged() {
        return requesterCharged;
    }

    public void setRequesterCharged(boolean requesterCharged) {
        this.requesterCharged = requesterCharged;
    }

    /**
     * True when a grant already gives the log delivery group exactly this permission. Grants to
     * other grantees, or with another permission, do not count.
     */
    public boolean matchLogDeliveryGroupPermission(Permission permission) {
        return getGrants().stream().anyMatch(grant -> grant.getGrantee() != null
                && LOG_DELIVERY_GROUP_URI.equals(grant.getGrantee().getUri())
                && grant.getPermission() == permission);
    }
}
