/*
 * Capabilities of one platform type: a list of exclusions and a list of additional specs. Each
 * list is created empty on first read if it was null, so both getters return a list.
 */
package com.vmware.voss.model;

import com.vmware.voss.PlatformType;

import java.util.ArrayList;
import java.util.List;

public class PlatformCapabilities {

    private PlatformType name;
    private List<String> exclusions;
    private List<String> additionalSpecs;

    public PlatformCapabilities(PlatformType name, List<String> exclusions, List<String> additionalSpecs) {

        this.name = name;
        this.exclusions = exclusions;
        this.additionalSpecs = additionalSpecs;
    }

    public PlatformType getName() {
        return name;
    }

    public void setName(PlatformType name) {
        this.name = name;
    }

    /**
     * Replaces a null list with a new empty one and stores it, so adds through the returned list
     * persist. The constructor and setter may therefore take null.
     */
    public List<String> getExclusions() {

        if (exclusions == null)
            exclusions = new ArrayList<>();

        return exclusions;
    }

    public void setExclusions(List<String> exclusions) {
        this.exclusions = exclusions;
    }

    /**
     * Follows the same lazy empty-list rule as getExclusions.
     */
    public List<String> getAdditionalSpecs() {

        if (additionalSpecs == null)
            additionalSpecs = new ArrayList<>();

        return additionalSpecs;
    }

    public void setAdditionalSpecs(List<String> additionalSpecs) {
        this.additionalSpecs = additionalSpecs;
    }
}
