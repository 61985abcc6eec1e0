/*
 * Describes one advanced option that a backup or restore can take: its flag key, display name,
 * example value and a message id for localisation. The constants supply flag keys and example
 * strings. Instances are built by chaining withFlag, withExample and withI18nId, while name has
 * only a plain setter and so cannot be chained.
 */
package com.vmware.voss.model.k8s;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * NON_NULL leaves unset fields out of the JSON; i18nId is never written, because of JsonIgnore.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class BackupRestoreAdvancedFlags {

    public static final String INCLUDE_CLUSTER_RESOURCES = "includeClusterResources";
    public static final String ORDERED_RESOURCES = "orderedResources";
    public static final String ORDERED_RESOURCES_EXAMPLE =
            "pods=ns1/pod1,ns1/pod2;persistentvolumeclaims=ns1/pvc4,ns1/pvc8";
    public static final String TO_LABEL = "toLabel";
    public static final String TO_LABEL_EXAMPLE = "k1=v1,k2=v2";

    public static final String NAMESPACE_MAPPING = "namespaceMapping";
    public static final String NAMESPACE_MAPPING_EXAMPLE = "src1:dst1, src2:dst2";
    public static final String PRESERVE_NODE_PORTS = "preserveNodePorts";
    public static final String ALLOW_PARTIALLY_FAILED = "allowPartiallyFailed";
    public static final String TRUE_FALSE_EXAMPLE = "true or false";

    /**
     * flag/key of advanced option for Backup or Restore
     * e.g. orderedResources, includeClusterResources
     */
    String flag;

    /**
     * UX name of option
     */
    String name;

    /**
     * describing the sample of option's value if needed.
     */
    String example;

    /**
     * Field to hold i18n message id for
     * L10N support.
     */
    @JsonIgnore
    String i18nId;

    public String getFlag() {
        return flag;
    }

    /**
     * Returns this so calls can chain, e.g. new
     * BackupRestoreAdvancedFlags().withFlag(TO_LABEL).withExample(TO_LABEL_EXAMPLE).
     */
    public BackupRestoreAdvancedFlags withFlag(String flag) {
        this.flag = flag;
        return this;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getExample() {
        return example;
    }

    public BackupRestoreAdvancedFlags withExample(String example) {
        this.example = example;
        return this;
    }

    public String getI18nId() {
        return i18nId;
    }

    public BackupRestoreAdvancedFlags withI18nId(String i18nId) {
        this.i18nId = i18nId;
        return this;
    }

}
