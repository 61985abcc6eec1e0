/*
 * Holds the fixed names, label keys and paths that the Kubernetes cluster services share, so that
 * installing, labelling and cleaning up the velero components all use the same strings.
 */
package com.vmware.voss.resource.k8s.service.impl;

public class ClusterServiceConst {
   public static final String OSE_VELERO_NAME = "ose-velero";
   public static final String OSE_INSTALL_VELERO_SERVICE_ACCOUNT_NAME = "ose-install-sa";
   public static final String OSE_INSTALL_VELERO_CLUSTER_ROLE = "ose-install-role";
   public static final String OSE_INSTALL_VELERO_CLUSTER_ROLE_BINDING = "ose-install-role-binding";
   public static final String OSE_INSTALLED_POD_LABEL_NAME = "installedBy";
   public static final String HELM_INSTALLED_POD_LABEL_NAME = "app.kubernetes.io/instance";
   /**
    * Builds the label selector "installedBy=ose-velero" from the label key and app name above, so
    * it matches pods tagged with that key and value.
    */
   public static final String OSE_INSTALLED_VELERO_POD_LABELS = String.format("%s=%s",
           OSE_INSTALLED_POD_LABEL_NAME, OSE_VELERO_NAME);
   public static final String OSE_INSTALL_VELERO_JOB_LABEL_VERSION = "oseVersion";

   public static final String VELERO_ACCESS_OSE_SECRET_NAME = "ose-access-key-secret";
   public static final String VELERO_ACCESS_KEY_NAME = "accessKey";
   public static final String VELERO_COMMAND_PATH = "/velero";
   public static final String VELERO_ACCESS_OSE_SECRET_PATH = "/ose-secret";
   public static final String VELERO_FS_RESTORE_ACTION_CONFIG_NAME = "fs-restore-action-config";

   /**
    * The install job takes the velero app name as its job name, so the job name and the label
    * value come from one string.
    */
   public static String getVeleroInstallJobName() {
      return OSE_VELERO_NAME;
   }

}
