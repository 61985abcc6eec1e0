/*
 * Plain bean for a Helm install request, bound by Jackson from snake_case JSON keys onto camelCase
 * fields through getters and setters.
 */
package com.vmware.voss.k8s.data.model.deployer;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Helm app installation parameters.
 */
public class HelmInstallParams {
    @JsonProperty(value = "app_name")
    private String appName;
    /**
     * The JSON key file_url binds to tgzLink; the annotation value, not the field name, sets the
     * wire name.
     */
    @JsonProperty(value = "file_url")
    private String tgzLink;
    /**
     * The whole values YAML travels as one string.
     */
    @JsonProperty(value = "values_yaml")
    private String valuesYaml;

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getTgzLink() {
        return tgzLink;
    }

    public void setTgzLink(String tgzLink) {
        this.tgzLink = tgzLink;
    }

    public String getValuesYaml() {
        return valuesYaml;
    }

    public void setValuesYaml(String valuesYaml) {
        this.valuesYaml = valuesYaml;
    }
}
