package com.vmware.voss.k8s.data.model.deployer;

/**
 * Request to install a Helm release on a cluster: release name, target namespace and the chart
 * values rendered as YAML.
 */
public class AppLaunchHelmRequest {
    private String clusterId;
    private String name;
    private String namespace;
    private String valuesYaml;

    public String getClusterId() {
        return clusterId;
    }

    public void setClusterId(String clusterId) {
        this.clusterId = clusterId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNamespace() {
        return namespace;
    }

    public void setNamespace(String namespace) {
        this.namespace = namespace;
    }

    public String getValuesYaml() {
        return valuesYaml;
    }

    public void setValuesYaml(String valuesYaml) {
        this.valuesYaml = valuesYaml;
    }
}
