/*
 * Sets up Velero-based backup protection on a healthy Kubernetes cluster that is not already
 * protected. doAction first registers the status task, then checks the cluster's state and
 * connectivity and builds the protection record. prepare then checks for conflicting Velero or
 * RBAC resources, creates the namespace, ConfigMap, credentials Secret, ServiceAccount and
 * cluster-wide role, validates or creates the backup bucket, and configures its versioning and
 * encryption. install then creates the Velero install Job, and a background
 * QueryBackupAgentStatusAction follows the agent pods. If a step fails, the cluster resources it
 * created are removed, the record is marked AGENT_INACTIVE where a record exists, and the task is
 * failed.
 */
package com.vmware.voss.resource.k8s.service.impl.task;

import com.vmware.voss.AppEnv;
import com.vmware.voss.data.model.BucketType;
import com.vmware.voss.data.model.ClusterProtectionInfo;
import com.vmware.voss.error.ErrorCategory;
import com.vmware.voss.error.VossException;
import com.vmware.voss.handler.impl.CommonHandler;
import com.vmware.voss.k8s.client.K8sClient;
import com.vmware.voss.k8s.data.repository.ClusterProtectionInfoRepository;
import com.vmware.voss.k8s.service.K8sClientService;
import com.vmware.voss.k8s.utils.AppInstanceConverter;
import com.vmware.voss.k8s.utils.ClusterUtils;
import com.vmware.voss.model.Task;
import com.vmware.voss.model.TenantUser;
import com.vmware.voss.model.internal.StorageUserCredential;
import com.vmware.voss.model.internal.TaskUser;
import com.vmware.voss.model.k8s.Cluster;
import com.vmware.voss.model.k8s.ClusterHealth;
import com.vmware.voss.model.k8s.ClusterProtection;
import com.vmware.voss.model.k8s.ProtectionStatusEvent;
import com.vmware.voss.model.s3.BucketEx;
import com.vmware.voss.model.s3.SSEByDefault;
import com.vmware.voss.model.s3.SSEConfiguration;
import com.vmware.voss.model.s3.SSERule;
import com.vmware.voss.model.s3.VersioningConfiguration;
import com.vmware.voss.resource.k8s.service.impl.ClusterServiceConst;
import com.vmware.voss.service.BucketService;
import com.vmware.voss.service.ClusterService;
import com.vmware.voss.service.ProductInfoService;
import com.vmware.voss.service.TaskService;
import com.vmware.voss.service.async.AsyncTasks;
import com.vmware.voss.service.impl.S3ServiceProxy;

import io.kubernetes.client.openapi.models.V1ClusterRole;
import io.kubernetes.client.openapi.models.V1ClusterRoleBinding;
import io.kubernetes.client.openapi.models.V1ConfigMap;
import io.kubernetes.client.openapi.models.V1Container;
import io.kubernetes.client.openapi.models.V1Job;
import io.kubernetes.client.openapi.models.V1JobSpec;
import io.kubernetes.client.openapi.models.V1ObjectMeta;
import io.kubernetes.client.openapi.models.V1PodSpec;
import io.kubernetes.client.openapi.models.V1PodTemplateSpec;
import io.kubernetes.client.openapi.models.V1PolicyRule;
import io.kubernetes.client.openapi.models.V1RoleRef;
import io.kubernetes.client.openapi.models.V1Secret;
import io.kubernetes.client.openapi.models.V1SecretVolumeSource;
import io.kubernetes.client.openapi.models.V1ServiceAccount;
import io.kubernetes.client.openapi.models.V1Subject;
import io.kubernetes.client.openapi.models.V1Volume;
import io.kubernetes.client.openapi.models.V1VolumeMount;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class K8sClusterProtectAction extends K8sClusterAbstractAction {

   private static final Logger logger = LoggerFactory.getLogger(K8sClusterProtectAction.class);

   private ClusterProtection clusterProtection;
   TenantUser tenantUser;
   /**
    * Created by doAction before any check, so every later failure can be reported against it; it
    * is then handed to the background status query.
    */
   private Task statusQueryTask;
   private TaskService taskService;
   private ClusterService clusterService;
   private BucketService bucketService;
   private ProductInfoService productInfoService;
   /**
    * Storage credential used for the bucket calls. prepare may overwrite its user id and keys when
    * the bucket belongs to another storage user.
    */
   private StorageUserCredential cred;
   private S3ServiceProxy s3ServiceProxy;
   private CommonHandler handler;
   /**
    * Set only when prepare created the bucket itself. install's failure path then deletes the
    * bucket, while a bucket that already existed is left alone.
    */
   private boolean bucketCreated;


   public K8sClusterProtectAction(AppEnv appEnv,
                                  String clusterId,
                                  ClusterProtectionInfoRepository clusterProtectionInfoRepository,
                                  K8sClientService k8sClientService,
                                  ClusterProtection clusterProtection,
                                  TenantUser tenantUser,
                                  Task statusQueryTask,
                                  ClusterService clusterService,
                                  TaskService taskService,
                                  BucketService bucketService,
                                  ProductInfoService productInfoService,
                                  S3ServiceProxy s3ServiceProxy,
                                  CommonHandler handler,
                                  StorageUserCredential cred) {
      super(appEnv, clusterId, k8sClientService, clusterProtectionInfoRepository);
      this.statusQueryTask = statusQueryTask;
      this.clusterProtection = clusterProtection;
      this.tenantUser = tenantUser;
      this.cred = cred;
      this.taskService = taskService;
      this.clusterService = clusterService;
      this.bucketService = bucketService;
      this.productInfoService = productInfoService;
      this.s3ServiceProxy = s3ServiceProxy;
      this.handler = handler;
   }

   /**
    * Runs the pre-install checks and cluster setup in order: Velero CRD conflict, leftover install
    * RBAC, install RBAC and namespace, then the bucket. On any exception, cluster objects are
    * removed only if the RBAC step finished. The record is marked AGENT_INACTIVE with the error
    * message, saved, and the exception is rethrown to doAction.
    */
   private void prepare(Cluster cluster, K8sClient k8sClient, ClusterProtectionInfo clusterProtectionInfo) {
      // Tracks whether the namespace and RBAC exist yet. prepareProtectionInstallRBAC already
      // undoes its own partial work when it throws, so the catch block must clean up only after it
      // has returned.
      boolean rbacPrepared = false;
      try {
         // 1. No Velero CRD is installed.
         if (ClusterUtils.veleroCRDExists(k8sClient)) {
            throw new VossException(
                    ErrorCategory.ERROR_VELERO_CONFLICT, cluster.getName()
            );
         }

         // 2. ose-install-role ClusterRole and ose-install-role-binding
         // ClusterRoleBinding not exist together.
         if (!cleanProtectionInstalledRBAC(k8sClient)) {
            throw new VossException(
                    ErrorCategory.ERROR_ROLE_AND_BINDING_CONFLICT,
                    "ose-install-role",
                    "ose-install-role-binding",
                    cluster.getName()
            );
         }

         // 3. Prepare ServiceAccount and ClusterRole and ClusterRoleBinding for installing ose-install-velero Job.
         if (prepareProtectionInstallRBAC(
                 clusterProtection.getNamespace(),
                 clusterProtection.getAccessKey(),
                 clusterProtection.getSecretKey(),
                 k8sClient)) {
            logger.info("prepared ose-install-velero rbac for ose-install-job successfully");
         }
         // Reached only when prepareProtectionInstallRBAC returned true, because it otherwise
         // throws.
         rbacPrepared = true;

         // validate bucket
         BucketEx bucket = new BucketEx();
         String bucketName = clusterProtection.getBackupStorageLocation().getBucket();
         // An existing bucket is accepted only if it is K8S_BACKUP or NORMAL and its region equals
         // the requested one. For example, a NORMAL bucket in the same region is converted to
         // K8S_BACKUP, but a region mismatch throws PROPERTY_MISMATCH_FOR_CLUSTER_PROTECTION.
         if (bucketService.exists(bucketName, cred)) {
            bucket = bucketService.getBucket(bucketName, cred);

            if ((bucket.getBucketType() == BucketType.K8S_BACKUP || bucket.getBucketType() == BucketType.NORMAL)
                    && StringUtils.equals(bucket.getRegion(), clusterProtection.getBackupStorageLocation().getRegion())) {
               bucket.setBucketType(BucketType.K8S_BACKUP);
               // Records the new type through the handler, keyed by the bucket path, so the change
               // is kept beyond this in-memory copy.
               handler.updateBucketType(bucket.getPath(), BucketType.K8S_BACKUP);
            } else {
               throw new VossException(ErrorCategory.PROPERTY_MISMATCH_FOR_CLUSTER_PROTECTION,
                       bucket.getName());
            }
         } else {
            bucket.setName(bucketName);
            bucket.setBucketType(BucketType.K8S_BACKUP);
            bucket.setRegion(clusterProtection.getBackupStorageLocation().getRegion());
            // A missing bucket is created as K8S_BACKUP in the requested region, using the
            // action's credential.
            bucket = bucketService.createBucket(bucket, cred, true);
            bucketCreated = true;
         }

         // Enable S3 Bucket Versioning
         VersioningConfiguration vConf = new VersioningConfiguration();
         vConf.setStatus(VersioningConfiguration.Status.ENABLED.getState());
         // credential refers to the same object as cred, so the overrides below also change cred
         // for the rest of this action.
         StorageUserCredential credential = cred;
         // When the bucket belongs to a different storage user than the credential's platform
         // user, the versioning call is made as the bucket owner, using the cluster protection's
         // access and secret keys.
         if (bucket.getStorageUserId() != null && cred.getPlatformUserId() != null &&
                 !bucket.getStorageUserId().equals(cred.getPlatformUserId())) {
            credential.setPlatformUserId(bucket.getStorageUserId());
            credential.setAccessKey(clusterProtection.getAccessKey());
            credential.setSecretKey(clusterProtection.getSecretKey());
         }
         s3ServiceProxy.setBucketVersioning(bucketName, vConf, "", credential);

         // Adds one default server-side encryption rule using AES256, which is the S3-managed key
         // algorithm, only when the location requests SSE-S3.
         if (clusterProtection.getBackupStorageLocation().isSseS3()) {

            SSEByDefault sseByDefault = new SSEByDefault();
            sseByDefault.setSseAlgorithm("AES256");
            SSERule sseRule = new SSERule();
            sseRule.setSseByDefault(sseByDefault);
            SSEConfiguration sseConfiguration = new SSEConfiguration();
            sseConfiguration.getSseRules().add(sseRule);

            s3ServiceProxy.setBucketEncryption(bucket.getName(), sseConfiguration);
         }
      } catch (Exception e) {
         logger.error("Preparing tp install Velero failed.", e);
         // Removes the install role, its binding and the Velero namespace created in step 3. A
         // bucket created above is not deleted on this path.
         if (rbacPrepared) {
            cleanProtectionInstalledRBAC(k8sClient);
            cleanProtectionInstalledNamespace(clusterProtection.getNamespace(), k8sClient);
         }

         ClusterUtils.updateProtectionStatus(
                 cluster,
                 clusterProtectionInfo,
                 ProtectionStatusEvent.AGENT_INACTIVE
         );

         clusterProtectionInfo.setMessages(Collections.singletonList(
                 e.getMessage()
         ));

         clusterProtectionInfoRepository.saveAndFlush(clusterProtectionInfo);

         throw e;
      }
   }

   /**
    * Starts the install Job. ENABLE is saved as soon as the Job is created, not when velero
    * install finishes; agent state is tracked afterwards by the polling task. On failure, the
    * RBAC, namespace and any bucket created by prepare are removed, the record is marked AGENT_INACTIVE and the exception
    * is rethrown.
    */
   private void install(Cluster cluster, K8sClient k8sClient, ClusterProtectionInfo clusterProtectionInfo) {
      // 1. Create and run ose-install-velero Job. The created Job name is used to derive
      //    the OSE velero app name.
      V1Job installJob = buildVeleroInstallJob(
              clusterProtection.getNamespace(),
              clusterProtection.getBackupStorageLocation().getBucket(),
              clusterProtection.getBackupStorageLocation().getRegion()
      );

      if (logger.isDebugEnabled()) {
         logger.debug("ose-velero-install job detail: {}", installJob);
      }

      try {
         installJob = k8sClient.createJob(clusterProtection.getNamespace(), installJob);
         logger.info("created ose-install-velero job successfully");
         // The app name is derived from the Job's name as returned by the cluster after creation,
         // not from the name that was requested.
         clusterProtection.setAppName(getOSEVeleroAppName(installJob.getMetadata().getName()));

         ClusterUtils.updateProtectionStatus(
                 cluster,
                 clusterProtectionInfo,
                 ProtectionStatusEvent.ENABLE
         );
         clusterProtectionInfoRepository.saveAndFlush(clusterProtectionInfo);
      } catch (Exception e) {
         logger.error("Failed to install Velero to cluster.", e);
         cleanProtectionInstalledRBAC(k8sClient);
         cleanProtectionInstalledNamespace(clusterProtection.getNamespace(), k8sClient);

         clusterProtectionInfo.setMessages(Collections.singletonList(
                 e.getMessage()
         ));
         // Uses a freshly loaded Cluster rather than the argument, and the updated record is not
         // saved on this path before rethrowing.
         ClusterUtils.updateProtectionStatus(
                 clusterService.getCluster(clusterId),
                 clusterProtectionInfo,
                 ProtectionStatusEvent.AGENT_INACTIVE
         );
         if (bucketCreated) {
            bucketService.deleteBucket(clusterProtection.getBackupStorageLocation().getBucket());
         }
         throw e;
      }
   }

   @Override
   public void doAction() {
      taskService.createTask(statusQueryTask, new TaskUser(tenantUser));
      try {
         Cluster cluster = clusterService.getCluster(clusterId);
         // Rejects a second protection request on the same cluster before any cluster or bucket
         // change is made.
         if (cluster.isProtecting()) {
            throw new VossException(
                    ErrorCategory.CLUSTER_ALREADY_UNDER_PROTECTION,
                    clusterId
            );
         }

         // Protection is enabled only when health is exactly GREEN; any other value, including
         // null, is rejected.
         if (cluster.getHealth() != ClusterHealth.GREEN) {
            throw new VossException(
                    ErrorCategory.ONLY_ENABLE_PROTECTION_IF_HEALTHY,
                    clusterId
            );
         }

         K8sClient k8sClient = k8sClientService.getK8sClient(cluster.getKubeConfig());
         ClusterUtils.validateClusterConnectivity(k8sClient);

         // cluster protection
         clusterService.populateClusterProtection(cluster, clusterProtection);
         ClusterProtectionInfo clusterProtectionInfo = AppInstanceConverter.toK8sClusterProtectionInfo(
                 clusterId,
                 tenantUser,
                 clusterProtection);
         // The record's id is the cluster id, so each cluster has at most one protection record.
         clusterProtectionInfo.setId(this.clusterId);

         prepare(cluster, k8sClient, clusterProtectionInfo);

         install(cluster, k8sClient, clusterProtectionInfo);

         // Polling runs asynchronously with the configured query and watch timeouts, so doAction
         // returns once the Job exists, without waiting for the Velero pods.
         AsyncTasks.run(
                 new AsyncTasks.AsyncTask(
                         new QueryBackupAgentStatusAction(
                                 cluster,
                                 clusterProtection.getSchedule(),
                                 appEnv.getK8sPodsStatusQueryTimeout(),
                                 appEnv.getK8sPodsStatusWatchTimeout(),
                                 clusterService,
                                 clusterProtectionInfoRepository,
                                 taskService,
                                 statusQueryTask,
                                 tenantUser
                         )
                 )
         );

      } catch (Exception e) {
         taskService.failTask(statusQueryTask.getId(), e.getMessage());
         throw e;
      }
   }

   /**
    * Creates the cluster-wide install role first, then the namespace, and finally the ConfigMap,
    * Secret, ServiceAccount and binding inside it. Each failure reverts what came before: after a
    * namespace failure the role is deleted, and after a later failure the namespace and role are
    * deleted. Returns true on success and otherwise rethrows.
    */
   private boolean prepareProtectionInstallRBAC(String namespace,
                                                String keyId,
                                                String accessKey,
                                                K8sClient k8sClient) {
      V1ClusterRole cr = new V1ClusterRole();
      V1ObjectMeta crMeta = new V1ObjectMeta();
      crMeta.setName("ose-install-role");
      cr.setMetadata(crMeta);

      V1PolicyRule rule = new V1PolicyRule();
      // A single rule with "*" for API groups, resources and verbs gives the install
      // ServiceAccount full access to the cluster through the binding below.
      final List<String> all = Collections.singletonList("*");
      rule.setApiGroups(all);
      rule.setResources(all);
      rule.setVerbs(all);

      cr.addRulesItem(rule);

      k8sClient.createClusterRole(cr);
      try {
         // create namespace
         k8sClient.createNamespace(namespace);
      } catch (Exception e) {
         // reverting the changes
         k8sClient.deleteClusterRole("ose-install-role");
         throw e;
      }

      try {
         // creating config map.
         V1ConfigMap configMap = new V1ConfigMap();
         V1ObjectMeta configMeta = new V1ObjectMeta();
         configMeta.setNamespace(namespace);
         configMeta.setName("fs-restore-action-config");
         // Velero finds plugin configuration through these labels. This one configures the
         // pod-volume restore item action, and its image entry selects the restore helper image.
         Map<String, String> configLabels = new HashMap<>();
         configLabels.put("velero.io/plugin-config", "");
         configLabels.put("velero.io/pod-volume-restore", "RestoreItemAction");
         configMeta.setLabels(configLabels);
         configMap.setMetadata(configMeta);
         Map<String, String> configData = new HashMap<>();
         configData.put("image", appEnv.getVeleroRestoreHelperImage());
         configMap.setData(configData);

         k8sClient.createConfigMap(namespace, configMap);

         // creating secret for aws s3 access keys
         V1Secret secret = new V1Secret();
         V1ObjectMeta secretMeta = new V1ObjectMeta();
         secretMeta.setName("ose-access-key-secret");
         secretMeta.setNamespace(namespace);
         secret.setMetadata(secretMeta);
         secret.setType("Opaque");
         Map<String, String> stringData = new HashMap<>();
         // Writes the keys in AWS shared-credentials file format under a [default] profile. keyId
         // is the access key id and accessKey is the secret key. The Job mounts this Secret so
         // Velero can read it as /ose-secret/accessKey.
         stringData.put("accessKey", String.format("\n[default]\naws_access_key_id=%s\naws_secret_access_key=%s\n", keyId, accessKey));
         secret.setStringData(stringData);
         k8sClient.createSecret(namespace, secret);

         // create sa for Job.
         V1ServiceAccount sa = new V1ServiceAccount();
         V1ObjectMeta saMeta = new V1ObjectMeta();
         saMeta.setName("ose-install-sa");
         saMeta.setNamespace(namespace);
         sa.setMetadata(saMeta);
         k8sClient.createServiceAccount(sa);

         // bind the install role to sa.
         V1ClusterRoleBinding crb = new V1ClusterRoleBinding();
         V1ObjectMeta crbMeta = new V1ObjectMeta();
         // Binds ose-install-role to ose-install-sa in the target namespace. That ServiceAccount
         // is the one the install Job pod runs as.
         crbMeta.setName("ose-install-role-binding");
         crb.setMetadata(crbMeta);

         V1RoleRef rf = new V1RoleRef();
         rf.setKind("ClusterRole");
         rf.setName("ose-install-role");
         crb.setRoleRef(rf);

         V1Subject subject = new V1Subject();
         subject.setKind("ServiceAccount");
         subject.setName("ose-install-sa");
         subject.setNamespace(namespace);
         crb.setSubjects(Collections.singletonList(subject));

         k8sClient.createClusterRoleBinding(crb);

         return true;
      } catch (Exception e) {
         // reverting the changes
         k8sClient.deleteNamespace(namespace);
         k8sClient.deleteClusterRole("ose-install-role");
         throw e;
      }
   }

   /**
    * Builds the Job that runs velero install once. The pod runs as ose-install-sa and mounts the
    * credentials Secret read-only at /ose-secret. Its single container runs the Velero image with
    * the command from toInstallCommand.
    */
   private V1Job buildVeleroInstallJob(String namespace,
                                       String bucketName,
                                       String region) {
      V1Job installJob = new V1Job();
      installJob.setApiVersion("batch/v1");
      installJob.setKind("Job");

      V1ObjectMeta meta = new V1ObjectMeta();
      meta.setNamespace(namespace);
      meta.setName(ClusterServiceConst.getVeleroInstallJobName());
      Map<String, String> jobLabels = new HashMap<>();
      jobLabels.put("installedBy", "ose-velero");
      // The product version label records which release installed Velero. The same label map is
      // reused for the pod template, so the pods carry it too.
      jobLabels.put("oseVersion", productInfoService.getProductInfo().getVersion());
      meta.setLabels(jobLabels);
      installJob.setMetadata(meta);

      V1JobSpec jobSpec = new V1JobSpec();
      V1PodTemplateSpec template = new V1PodTemplateSpec();
      V1ObjectMeta templateMeta = new V1ObjectMeta();
      templateMeta.setLabels(jobLabels);
      template.setMetadata(templateMeta);

      V1PodSpec podSpec = new V1PodSpec();
      podSpec.setServiceAccount("ose-install-sa");
      podSpec.setAutomountServiceAccountToken(true);
      // Job pods must use Never or OnFailure. With Never, a failed install pod is not restarted in
      // place.
      podSpec.setRestartPolicy("Never");

      V1Container container = new V1Container();
      container.setName("main");
      container.setImage(appEnv.getVeleroImage());
      container.setCommand(toInstallCommand(namespace, bucketName, region));
      V1VolumeMount vm = new V1VolumeMount();
      vm.setMountPath("/ose-secret");
      vm.setReadOnly(true);
      vm.setName("ose-access-key-secret");
      // The volume mount name must match the volume defined below, which is backed by the
      // ose-access-key-secret Secret.
      container.setVolumeMounts(Collections.singletonList(vm));
      podSpec.setContainers(Collections.singletonList(container));
      V1Volume volume = new V1Volume();
      volume.setName("ose-access-key-secret");
      V1SecretVolumeSource secret = new V1SecretVolumeSource();
      secret.setSecretName("ose-access-key-secret");
      volume.setSecret(secret);
      podSpec.setVolumes(Collections.singletonList(volume));
      template.setSpec(podSpec);
      jobSpec.setTemplate(template);
      installJob.setSpec(jobSpec);

      return installJob;
   }

   /**
    * Builds the velero install argv. It uses the AWS provider, the Kopia uploader with node-agent
    * file-system backup as the default for volumes, and the mounted credentials file. For example,
    * namespace "velero", bucket "b1" and region "us-east-1" give "--namespace velero", "--bucket
    * b1", "--snapshot-location-config region=us-east-1" and "--secret-file /ose-secret/accessKey".
    */
   private List<String> toInstallCommand(String namespace,
                                         String bucketName,
                                         String region) {
      List<String> command = new LinkedList<>();
      command.add("/velero");
      command.add("install");
      command.add("--use-volume-snapshots");
      command.add("--use-node-agent");
      command.add("--default-volumes-to-fs-backup");
      command.add("--namespace");
      command.add(namespace);
      command.add("--provider");
      command.add("aws");
      command.add("--bucket");
      command.add(bucketName);
      command.add("--image");
      command.add(appEnv.getVeleroImage());
      command.add("--plugins");
      command.add(appEnv.getVeleroAwsPluginImage());
      command.add("--uploader-type");
      command.add("kopia");
      command.add("--snapshot-location-config");
      command.add(String.format("region=%s", region));
      command.add("--secret-file");
      command.add(String.format("%s/%s", "/ose-secret", "accessKey"));
      command.add("--pod-labels");
      command.add(ClusterServiceConst.OSE_INSTALLED_VELERO_POD_LABELS);

      return command;
   }
}
