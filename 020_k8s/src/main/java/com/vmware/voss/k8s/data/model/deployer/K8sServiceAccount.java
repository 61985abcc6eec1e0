/*
 * Read-only holder of a service account's CA, token, namespace, name and server; with no setters,
 * the fields stay null unless filled reflectively, for example by a JSON mapper.
 */
package com.vmware.voss.k8s.data.model.deployer;

/**
 * K8s service account entity.
 */
public class K8sServiceAccount {
    private String ca;
    private String token;
    private String namespace;
    private String name;
    private String server;

    public String getCa() {
        return ca;
    }

    public String getToken() {
        return token;
    }

    public String getNamespace() {
        return namespace;
    }

    public String getName() {
        return name;
    }

    public String getServer() {
        return server;
    }
}
