package com.vmware.voss.model;

import java.util.Set;

/**
 * A data center of a storage region and the nodes in it.
 */
public class DataCenter {

    private String name;
    private Set<String> nodes;

    public DataCenter() {
    }

    public DataCenter(String name, Set<String> nodes) {
        this.name = name;
        this.nodes = nodes;
    }

    public String getName() {
        return name;
    }

    public Set<String> getNodes() {
        return nodes;
    }
}
