/*
 * Holds the map keys, fixed values and naming prefixes used to assemble a Velero install
 * configuration: image and plugin settings, backup and snapshot location config, credentials,
 * node-agent and uploader options, and restore-helper config map labels. Paired entries work
 * together: a VELERO_KEY_* or other key names a field, and a matching constant gives its value,
 * such as VELERO_UPLOADER_TYPE with VELERO_UPLOADER_TYPE_VALUE. The AWS credential entry is a
 * format template with two %s slots.
 */
package com.vmware.voss.k8s.constant;

public class VeleroConstants {

    /**
     * A private constructor stops instances from being created, so only the static fields are
     * used.
     */
    private VeleroConstants() {
    }

    public static final String VELERO_KEY_NAME = "name";
    public static final String VELERO_KEY_IMAGE = "image";
    public static final String VELERO_KEY_IMAGE_PULL_POLICY = "imagePullPolicy";
    public static final String VELERO_KEY_REPOSITORY = "repository";
    public static final String VELERO_KEY_TAG = "tag";
    public static final String VELERO_KEY_INIT_CONTAINERS="initContainers";
    public static final String VELERO_KEY_VOLUME_MOUNTS = "volumeMounts";
    public static final String VELERO_KEY_MOUNT_PATH = "mountPath";
    public static final String VELERO_KEY_PROVIDER = "provider";
    /**
     * Key for the setting that sends pod volumes through file-system backup by default.
     */
    public static final String VELERO_VOLUMN_TO_FS_BACKUP = "defaultVolumesToFsBackup";
    public static final String VELERO_DEFAULT_BACKUP_LOCATION = "defaultBackupStorageLocation";

    public static final String VELERO_DEPLOY_NODE_AGENT = "deployNodeAgent";
    public static final String VELERO_UPLOADER_TYPE = "uploaderType";
    public static final String VELERO_CONFIG_MAPS = "configMaps";
    public static final String VELERO_RESOURCES = "resources";
    public static final String VELERO_LIMITS = "limits";
    public static final String VELERO_CPU = "cpu";
    public static final String VELERO_MEMORY = "memory";
    public static final String VELERO_DATA = "data";

    /**
     * Holds the same value as VELERO_KEY_IMAGE, so either produces the key "image".
     */
    public static final String VELERO_IMAGE = "image";
    public static final String VELERO_LABELS = "labels";
    public static final String VELERO_FS_RESTORE_ACTION = "fs-restore-action-config";
    /**
     * Velero finds restore-helper config maps by labels of this form; here the label key is
     * VELERO_VOLUMN_RESTORE and its value is VELERO_RESTORE_ITEM_ACTION.
     */
    public static final String VELERO_PLUGIN_CONFIG = "velero.io/plugin-config";
    public static final String VELERO_VOLUMN_RESTORE = "velero.io/pod-volume-restore";
    public static final String VELERO_RESTORE_ITEM_ACTION = "RestoreItemAction";
    public static final String VELERO_NODE_AGENT = "nodeAgent";
    /**
     * Value for the VELERO_UPLOADER_TYPE key.
     */
    public static final String VELERO_UPLOADER_TYPE_VALUE = "kopia";

    public static final String VELERO_KEY_CONFIGURATION = "configuration";
    public static final String VELERO_KEY_BACKUP_STORAGE_LOCATION = "backupStorageLocation";
    public static final String VELERO_KEY_VOLUME_SNAPSHOT_LOCATION = "volumeSnapshotLocation";
    public static final String VELERO_KEY_BUCKET = "bucket";
    public static final String VELERO_KEY_CONFIG = "config";
    public static final String VELERO_KEY_CONFIG_PROFILE = "profile";
    /**
     * Value written under VELERO_KEY_CONFIG_PROFILE; it matches the "[default]" section in
     * VELERO_AWS_CREDENTIAL_TEMPLATE.
     */
    public static final String VELERO_KEY_CONFIG_PROFILE_DEFAULT = "default";
    public static final String VELERO_KEY_REGION = "region";

    public static final String VELERO_KEY_CREDENTIALS = "credentials";
    public static final String VELERO_KEY_USE_SECRET = "useSecret";
    public static final String VELERO_KEY_SECRET_CONTENTS = "secretContents";
    public static final String VELERO_KEY_CLOUD = "cloud";

    public static final String VELERO_KEY_SERVICE_ACCOUNT = "serviceAccount";
    public static final String VELERO_KEY_SERVER = "server";

    public static final String VELERO_KEY_CREATE = "create";
    public static final String VELERO_KEY_S3_URL = "s3Url";
    public static final String VELERO_KEY_S3_FORCE_PATH_STYLE = "s3ForcePathStyle";
    public static final String VELERO_KEY_INSECURE_SKIP_TLS_VERIFY = "insecureSkipTLSVerify";
    public static final String VELERO_KEY_CA_CERT = "caCert";

    public static final String VELERO_AWS_PROVIDER_NAME = "aws";
    public static final String VELERO_AWS_PLUGIN_NAME="velero-plugin-for-aws";
    /**
     * A fixed image tag, so changing it changes the plugin image that is pulled.
     */
    public static final String VELERO_AWS_PLUGIN_IMAGE="velero/velero-plugin-for-aws:v1.5.0";
    public static final String VELERO_AWS_PLUGIN_MOUNT_NAME="plugins";
    /**
     * Same mount name and path as the vSphere plugin entries below.
     */
    public static final String VELERO_AWS_PLUGIN_MOUNT_PATH="/target";
    public static final String VELERO_AWS_BACKUP_STORAGE_LOCATION_NAME ="bsl-aws";
    public static final String VELERO_AWS_SNAPSHOT_STORAGE_LOCATION_NAME ="vsl-aws";
    /**
     * The text block's shared indent is stripped, and there is no trailing newline because the
     * closing quotes end the last line. Formatting with "AK" and "SK" gives
     * "[default]\naws_access_key_id=AK\naws_secret_access_key=SK", with the key id first.
     */
    public static final String VELERO_AWS_CREDENTIAL_TEMPLATE = """
                 [default]
                 aws_access_key_id=%s
                 aws_secret_access_key=%s""";

    public static final String VELERO_VSPHERE_PROVIDER_NAME = "velero.io/vsphere";
    public static final String VELERO_VSPHERE_PLUGIN_NAME="velero-plugin-for-vsphere";
    public static final String VELERO_VSPHERE_PLUGIN_IMAGE="vsphereveleroplugin/velero-plugin-for-vsphere:v1.2.1";
    public static final String VELERO_VSPHERE_PLUGIN_MOUNT_NAME="plugins";
    public static final String VELERO_VSPHERE_PLUGIN_MOUNT_PATH="/target";
    public static final String VELERO_VSPHERE_VOLUME_SNAPSHOT_LOCATION_NAME ="vsl-vsphere";
    /**
     * The Kubernetes pull policy that reuses an image already present on the node and pulls only
     * when it is missing.
     */
    public static final String VELERO_KEY_IMAGE_PULL_POLICY_IF_NOT_PRESENT = "IfNotPresent";

    public static final String VELERO = "velero";
    /**
     * Prefixes build resource names: "velero-" plus "abc" gives namespace "velero-abc".
     */
    public static final String VELERO_SERVER_NAME_PREFIX = "br-agent-";
    public static final String VELERO_NAMESPACE_PREFIX = "velero-";
    public static final String VELERO_DEFAULT_SCHEDULE_PREFIX = "default-schedule";
    public static final String VELERO_DEFAULT_SECRET_NAME = "cloud-credentials";
    public static final String VELERO_DEFAULT_SERVICE_ACCOUNT ="velero";
    /**
     * "*" stands for every namespace where a namespace list is expected.
     */
    public static final String VELERO_ALL_NAMESPACES = "*";
    /**
     * 720 hours, which is 30 days, in Go duration form; it is the same format updateBackup
     * accepts.
     */
    public static final String VELERO_DEFAULT_TTL = "720h0m0s";
    public static final String VELERO_CRD_LABEL_NAME = "component";
}
