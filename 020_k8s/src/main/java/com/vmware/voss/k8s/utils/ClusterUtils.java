/*
 * Static helpers for adding and managing external Kubernetes clusters. extractKubeConfig parses
 * kubeconfig text; validateKubeConfig and validateClusterName then check the result and the
 * requested name against the clusters already registered, and reachability is tested with a plain
 * TCP connect. Through a K8sClient the helpers check that nodes can be listed and that Velero CRDs
 * are installed. toPlainTextKubeConfig recovers a stored kubeconfig, and updateProtectionStatus
 * advances a cluster's protection state and copies it onto the Cluster. Failed checks throw
 * VossException with a specific ErrorCategory.
 */
package com.vmware.voss.k8s.utils;

import static com.vmware.voss.error.ErrorCategory.DUPLICATED_EXTERNAL_CLUSTER_NAME;
import static com.vmware.voss.error.ErrorCategory.DUPLICATED_EXTERNAL_CLUSTER_SERVER;
import static com.vmware.voss.error.ErrorCategory.EMPTY_EXTERNAL_CLUSTER_NAME;
import static com.vmware.voss.error.ErrorCategory.INTERNAL_ERROR;
import static com.vmware.voss.error.ErrorCategory.INVALID_KUBE_CONFIG;
import static com.vmware.voss.error.ErrorCategory.INVALID_KUBE_CONFIG_SERVER;
import static com.vmware.voss.error.ErrorCategory.MULTIPLE_CLUSTER_IN_KUBE_CONFIG;
import static com.vmware.voss.error.ErrorCategory.UNREACHABLE_EXTERNAL_CLUSTER_SERVER;
import static com.vmware.voss.model.k8s.ProtectionStatus.UNPROTECTED;
import static com.vmware.voss.model.k8s.ProtectionStatusEvent.AGENT_ACTIVE;
import static com.vmware.voss.model.k8s.ProtectionStatusEvent.AGENT_INACTIVE;

import com.vmware.voss.client.model.K8sCluster;
import com.vmware.voss.data.model.ClusterProtectionInfo;
import com.vmware.voss.error.ErrorCategory;
import com.vmware.voss.error.VossException;
import com.vmware.voss.factory.ObjectMapperFactory;
import com.vmware.voss.k8s.client.K8sClient;
import com.vmware.voss.model.K8sProvider;
import com.vmware.voss.model.k8s.Cluster;
import com.vmware.voss.model.k8s.ExternalCluster;
import com.vmware.voss.model.k8s.ProtectionStatus;
import com.vmware.voss.model.k8s.ProtectionStatusEvent;
import com.vmware.voss.util.DBCryptoFactory;

import io.kubernetes.client.openapi.models.V1CustomResourceDefinition;
import io.kubernetes.client.openapi.models.V1CustomResourceDefinitionList;
import io.kubernetes.client.util.KubeConfig;

import java.io.IOException;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.util.Strings;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClusterUtils {

   /**
    * Connect timeout in milliseconds for probeEndpoint.
    */
   private static final int TIMEOUT = 5000;
   private static final Logger logger = LoggerFactory.getLogger(ClusterUtils.class);
   /**
    * One to 128 characters, tested after trimming; '.' does not match line terminators, so a name
    * holding a newline fails.
    */
   public static final String CLUSTER_NAME_PATTERN = ".{1,128}";
   /**
    * Compared case-insensitively with each CRD's spec group.
    */
   public static final String VELERO_CRD_GROUP = "velero.io";

   public static final String CRD_NAME = "CustomResourceDefinition";

   private ClusterUtils() {
      //no-op
   }

   /**
    * Tests only that a TCP connection opens, with no TLS handshake or HTTP request; a null or
    * empty URL counts as reachable.
    */
   public static boolean probeEndpoint(String urlStr) {
      if (Strings.isEmpty(urlStr)) {
         return true;
      }
      try (Socket socket = new Socket()) {
         URL url = new URL(urlStr);
         // URLs without an explicit port fall back to the protocol's default port
         int port = url.getPort() == -1 ? url.getDefaultPort() : url.getPort();
         socket.connect(new InetSocketAddress(url.getHost(), port), TIMEOUT);
         return true;
      } catch (Exception e) {
         // Unknown hosts, refusals and timeouts all end here: logged at info, reported as false.
         logger.info(String.format("The endpoint %s is not reachable.", urlStr), e);
         return false;
      }
   }

   /**
    * Only CSE_NATIVE and TKG clusters get a title of platform, provider and cluster name joined by
    * hyphens; any other provider gets an empty string.
    */
   public static String buildClusterTitle(String platformName, K8sCluster k8sCluster) {
      K8sProvider k8sProvider = k8sCluster.getK8sProvider();
      if (k8sProvider == K8sProvider.CSE_NATIVE || k8sProvider == K8sProvider.TKG) {
         return String.format("%s-%s-%s", platformName, k8sProvider, k8sCluster.getName());
      }
      return "";
   }

   /**
    * The checks run in order, and the network probe comes last, so malformed or duplicate configs
    * fail without a connection attempt.
    */
   public static void validateKubeConfig(final KubeConfig kubeConfig,
                                         final List<Cluster> existingExternalClusters) {
      if (kubeConfig.getServer() == null) {
         throw new VossException(INVALID_KUBE_CONFIG_SERVER);
      }
      // Zero clusters and two or more clusters both fail with MULTIPLE_CLUSTER_IN_KUBE_CONFIG.
      if (kubeConfig.getClusters().size() != 1) {
         throw new VossException(MULTIPLE_CLUSTER_IN_KUBE_CONFIG);
      }

      // validate the duplicated server URL
      if (existingExternalClusters.stream()
            .anyMatch(cluster -> kubeConfig.getServer().equals(cluster.getLocation()))) {
         throw new VossException(DUPLICATED_EXTERNAL_CLUSTER_SERVER, kubeConfig.getServer());
      }

      if (!probeEndpoint(kubeConfig.getServer())) {
         throw new VossException(UNREACHABLE_EXTERNAL_CLUSTER_SERVER, kubeConfig.getServer());
      }
   }

   /**
    * Changes the argument: the name is trimmed in place before the pattern and duplicate checks,
    * so the caller keeps the trimmed name even when a later check throws.
    */
   public static void validateClusterName(final ExternalCluster ec, final List<Cluster> existingExternalClusters) {
      // Blank covers null, empty and whitespace-only names, so trimming can never leave an empty
      // name for the pattern check.
      if (StringUtils.isBlank(ec.getName())) {
         throw new VossException(EMPTY_EXTERNAL_CLUSTER_NAME);
      }
      ec.setName(StringUtils.trim(ec.getName()));
      // For example, a name still 129 characters long after trimming fails here.
      if (!Pattern.matches(CLUSTER_NAME_PATTERN, ec.getName())) {
         throw new VossException(ErrorCategory.INVALID_EXTERNAL_CLUSTER_NAME);
      }
      // Case-sensitive, so "Prod" and "prod" may both exist.
      if (existingExternalClusters.stream().anyMatch(cluster -> ec.getName().equals(cluster.getName()))) {
         throw new VossException(DUPLICATED_EXTERNAL_CLUSTER_NAME);
      }
   }

   public static KubeConfig extractKubeConfig(final String kubeconfig) {
      // An exception while opening the reader, such as one from null input, is caught by the same
      // catch, so null text also gives INVALID_KUBE_CONFIG.
      try (StringReader strReader = new StringReader(kubeconfig)) {
         return KubeConfig.loadKubeConfig(strReader);
      } catch (Exception e) {
         throw new VossException(e, ErrorCategory.INVALID_KUBE_CONFIG);
      }
   }

   /**
    * A cluster that reports no nodes is rejected with the same category as a bad kubeconfig;
    * exceptions thrown by listNode pass through unchanged.
    */
   public static void validateClusterConnectivity(K8sClient k8sClient) {
      //get nodes to validate K8s connectivity
      if (CollectionUtils.isEmpty(k8sClient.listNode().getItems())) {
         throw new VossException(INVALID_KUBE_CONFIG);
      }
   }

   /**
    * True when at least one CRD's group equals velero.io ignoring case; an empty or null list
    * gives false.
    */
   public static boolean veleroCRDExists(K8sClient k8sClient) {
      V1CustomResourceDefinitionList customResourceDefinitionList = k8sClient.listCustomResourceDefinitions();
      if (CollectionUtils.isNotEmpty(customResourceDefinitionList.getItems())) {
         Stream<V1CustomResourceDefinition> backupcrdStream = customResourceDefinitionList.getItems().stream()
               .filter(c -> StringUtils.compareIgnoreCase(VELERO_CRD_GROUP, c.getSpec().getGroup()) == 0);
         return backupcrdStream.count() > 0;
      }
      return false;
   }

   /**
    * The stored value is decrypted first, and the result is Base64 text of the kubeconfig; the
    * decoded bytes become a String with the platform default charset.
    */
   public static String toPlainTextKubeConfig(String encryptedKubeConfig) {
      return new String(Base64.getDecoder().decode(DBCryptoFactory.newInstance()
            .decrypt(encryptedKubeConfig).getBytes(StandardCharsets.UTF_8)));
   }

   /**
    * Update protectionStatus, bucket, region and owner in two places, i.e. <br/>
    * - ClusterProtectionInfo <br/>
    * - protectionStatus, bucket and owner in the cluster object <br/>
    * @param cluster Cluster object. Its protectionStatus, protectedBy and bucket <br/>
    *                are synced from the ClusterProtectionInfo.<br/>
    * @param clusterProtectionInfo ClusterProtectionInfo entity; protection status is updated and <br/>
    *                              bucket, region and owner are cleared when the cluster <br/>
    *                              becomes unprotected. <br/>
    * @param event Protection status change trigger event. <br/>
    */
   public static void updateProtectionStatus(Cluster cluster,
                                             ClusterProtectionInfo clusterProtectionInfo,
                                             ProtectionStatusEvent event) {
      // The transition rules live in ProtectionStatus.nextStatus, which uses the cluster's current
      // health and the trigger event.
      ProtectionStatus newProtectionStatus = clusterProtectionInfo.getProtectionStatus()
            .nextStatus(cluster.getHealth(), event);
      if (newProtectionStatus == UNPROTECTED) {
         // Unprotected status still keeps the namespace.
         clusterProtectionInfo.setBucket(null);
         clusterProtectionInfo.withRegion(null);
         clusterProtectionInfo.setOwner(null);
      }
      clusterProtectionInfo.setProtectionStatus(newProtectionStatus);
      // Sync up protectionStatus, owner and bucket
      cluster.setProtectionStatus(clusterProtectionInfo.getProtectionStatus());
      cluster.setProtectedBy(clusterProtectionInfo.getOwner());
      cluster.setBucket(clusterProtectionInfo.getBucket());
   }

   /**
    * Turns the agent's liveness into the event that updateProtectionStatus takes.
    */
   public static ProtectionStatusEvent eventFromAgentStatus(boolean agentActive) {
      return agentActive ? AGENT_ACTIVE : AGENT_INACTIVE;
   }

   private static String write(final Object obj) {
      try {
         // A null object becomes an empty string rather than "null"; a serialization failure is
         // rethrown as INTERNAL_ERROR.
         return obj == null ? StringUtils.EMPTY :
               ObjectMapperFactory.INSTANCE.getMapper().writeValueAsString(obj);
      } catch (IOException e) {
         throw new VossException(e, "ERROR_MARSHALLING_FAILED", INTERNAL_ERROR);
      }
   }
}
