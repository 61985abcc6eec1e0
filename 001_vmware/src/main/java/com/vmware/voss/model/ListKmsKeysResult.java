package com.vmware.voss.model;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.ArrayList;
import java.util.List;

/**
 * The KMS keys of a region. The key list starts empty and is filled in place.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ListKmsKeysResult {

    private String region;
    private List<KmsKey> keys = new ArrayList<>();

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public List<KmsKey> getKeys() {
        return keys;
    }
}
