package com.vmware.voss.k8s.data.model.deployer;

import java.util.Date;

/**
 * A Helm release as reported by the deployer. status is the raw Helm status string, e.g.
 * "DEPLOYED".
 */
public class HelmInstance {
    /**
     * With no setters, these fields are filled by field-level deserialization.
     */
    private String id;
    private String name;
    private Date creationDate;
    private String status;
    private String description;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Date getCreationDate() {
        return creationDate;
    }

    public String getStatus() {
        return status;
    }

    public String getDescription() {
        return description;
    }
}
