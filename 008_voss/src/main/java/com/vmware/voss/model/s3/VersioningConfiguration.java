package com.vmware.voss.model.s3;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;

/**
 * The versioning state of a bucket. Status and MfaDelete hold the S3 state texts given by the
 * nested enums, and are left out when null (never configured).
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JacksonXmlRootElement(localName = "VersioningConfiguration")
public class VersioningConfiguration {

    @JacksonXmlProperty(localName = "Status")
    private String status;

    @JacksonXmlProperty(localName = "MfaDelete")
    private String mfaDelete;

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getMfaDelete() {
        return mfaDelete;
    }

    public void setMfaDelete(String mfaDelete) {
        this.mfaDelete = mfaDelete;
    }

    /**
     * Versioning was never turned on: the status is neither Enabled nor Suspended.
     */
    @JsonIgnore
    public boolean isDisabled() {
        return !Status.ENABLED.getState().equals(status) && !Status.SUSPENDED.getState().equals(status);
    }

    public enum Status {
        ENABLED("Enabled"),
        SUSPENDED("Suspended");

        private final String state;

        Status(String state) {
            this.state = state;
        }

        public String getState() {
            return state;
        }
    }

    public enum MfaDelete {
        ENABLED("Enabled"),
        DISABLED("Disabled");

        private final String state;

        MfaDelete(String state) {
            this.state = state;
        }

        public String getState() {
            return state;
        }
    }
}
