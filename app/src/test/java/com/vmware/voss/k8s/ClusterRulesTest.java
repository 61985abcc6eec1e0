/*
 * Checks ClusterUtils' rules for an external cluster's kubeconfig and name, and the
 * ProtectionStatus.nextStatus transitions. Each refusal is matched by the code of the
 * VossException it throws. The kubeconfig helper writes YAML text that extractKubeConfig parses
 * before validateKubeConfig checks it against a list of existing clusters. Those clusters come
 * from existing, which sets only a name and a location, and refused runs a call and compares the
 * thrown code.
 */
package com.vmware.voss.k8s;

import static com.vmware.voss.model.k8s.ClusterHealth.GREEN;
import static com.vmware.voss.model.k8s.ClusterHealth.RED;
import static com.vmware.voss.model.k8s.ProtectionStatus.DISABLING;
import static com.vmware.voss.model.k8s.ProtectionStatus.ENABLING;
import static com.vmware.voss.model.k8s.ProtectionStatus.PAUSE;
import static com.vmware.voss.model.k8s.ProtectionStatus.PROTECTING;
import static com.vmware.voss.model.k8s.ProtectionStatus.UNPROTECTED;
import static com.vmware.voss.model.k8s.ProtectionStatusEvent.AGENT_ACTIVE;
import static com.vmware.voss.model.k8s.ProtectionStatusEvent.AGENT_INACTIVE;
import static com.vmware.voss.model.k8s.ProtectionStatusEvent.DISABLE;
import static com.vmware.voss.model.k8s.ProtectionStatusEvent.ENABLE;
import static com.vmware.voss.model.k8s.ProtectionStatusEvent.ENABLE_FAILURE;
import static com.vmware.voss.model.k8s.ProtectionStatusEvent.ENABLE_SUCCESS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.vmware.voss.error.VossException;
import com.vmware.voss.k8s.utils.ClusterUtils;
import com.vmware.voss.model.k8s.Cluster;
import com.vmware.voss.model.k8s.ExternalCluster;

import java.net.ServerSocket;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

/** The kubeconfig and name checks of an external cluster, and the protection status transitions. */
class ClusterRulesTest {

   /**
    * Writes one cluster entry per server, named c0, c1 and so on, but a single context ctx that
    * always points at c0. For example, two servers give clusters c0 and c1 with ctx still on c0. A
    * null currentContext leaves the current-context line out, and the test expects that case to be
    * refused as INVALID_KUBE_CONFIG_SERVER.
    */
   private static String kubeconfig(String currentContext, String... servers) {
      StringBuilder yaml = new StringBuilder("apiVersion: v1\nkind: Config\nclusters:\n");
      for (int i = 0; i < servers.length; i++) {
         yaml.append("- name: c").append(i).append("\n  cluster:\n    server: ").append(servers[i]).append('\n');
      }
      yaml.append("contexts:\n- name: ctx\n  context:\n    cluster: c0\n    user: u\n");
      if (currentContext != null) {
         yaml.append("current-context: ").append(currentContext).append('\n');
      }
      return yaml.append("users:\n- name: u\n  user:\n    token: t\n").toString();
   }

   /**
    * The tests put a server URL into location, so a cluster whose location equals a kubeconfig's
    * server counts as already added.
    */
   private static Cluster existing(String name, String location) {
      Cluster cluster = new Cluster();
      cluster.setName(name);
      cluster.setLocation(location);
      return cluster;
   }

   /**
    * Fails unless the call throws VossException; a different exception type, or none at all, fails
    * inside assertThrows before the code is compared.
    */
   private static void refused(String code, Executable check) {
      assertEquals(code, assertThrows(VossException.class, check).getCode());
   }

   @Test
   void aKubeconfigNeedsOneReachableServerNotYetAdded() throws Exception {
      try (ServerSocket listening = new ServerSocket(0)) {
         String server = "http://127.0.0.1:" + listening.getLocalPort();
         List<Cluster> none = Collections.emptyList();
         ClusterUtils.validateKubeConfig(ClusterUtils.extractKubeConfig(kubeconfig("ctx", server)), none);

         // Malformed YAML is refused already by extractKubeConfig, before any validation runs.
         refused("INVALID_KUBE_CONFIG", () -> ClusterUtils.extractKubeConfig("clusters: [unclosed"));
         refused("INVALID_KUBE_CONFIG_SERVER",
               () -> ClusterUtils.validateKubeConfig(ClusterUtils.extractKubeConfig(kubeconfig(null, server)), none));
         // A second cluster entry is refused even though ctx only names c0.
         refused("MULTIPLE_CLUSTER_IN_KUBE_CONFIG", () -> ClusterUtils.validateKubeConfig(
               ClusterUtils.extractKubeConfig(kubeconfig("ctx", server, "http://127.0.0.1:1")), none));
         // The existing cluster has another name but the same server as its location, so the match
         // is made on the server alone.
         refused("DUPLICATED_EXTERNAL_CLUSTER_SERVER", () -> ClusterUtils.validateKubeConfig(
               ClusterUtils.extractKubeConfig(kubeconfig("ctx", server)), List.of(existing("other", server))));
         refused("UNREACHABLE_EXTERNAL_CLUSTER_SERVER", () -> ClusterUtils.validateKubeConfig(
               ClusterUtils.extractKubeConfig(kubeconfig("ctx", "http://127.0.0.1:1")), none));
      }
   }

   @Test
   void aClusterNameIsTrimmedAndMustBeNewAndAtMost128Characters() {
      ExternalCluster cluster = new ExternalCluster();
      // The trim is written back into the cluster, so the later checks compare against prod.
      cluster.setName("  prod ");
      ClusterUtils.validateClusterName(cluster, Collections.emptyList());
      assertEquals("prod", cluster.getName());

      List<Cluster> prod = List.of(existing("prod", "http://127.0.0.1:1"));
      // After the trim, prod collides with the existing cluster of that name.
      refused("DUPLICATED_EXTERNAL_CLUSTER_NAME", () -> ClusterUtils.validateClusterName(cluster, prod));
      // A name of only spaces trims to empty and gets its own code.
      cluster.setName(" ");
      refused("EMPTY_EXTERNAL_CLUSTER_NAME", () -> ClusterUtils.validateClusterName(cluster, prod));
      // 129 characters is one past the 128 allowed.
      cluster.setName("x".repeat(129));
      refused("INVALID_EXTERNAL_CLUSTER_NAME", () -> ClusterUtils.validateClusterName(cluster, prod));
   }

   @Test
   void protectionGoesThroughEnablingProtectingPauseAndDisabling() {
      // On a GREEN cluster the statuses follow one cycle: enable, then fall back or succeed, pause
      // and resume with the agent, then disable back to UNPROTECTED.
      assertEquals(ENABLING, UNPROTECTED.nextStatus(GREEN, ENABLE));
      assertEquals(UNPROTECTED, ENABLING.nextStatus(GREEN, ENABLE_FAILURE));
      assertEquals(PROTECTING, ENABLING.nextStatus(GREEN, ENABLE_SUCCESS));
      assertEquals(PAUSE, PROTECTING.nextStatus(GREEN, AGENT_INACTIVE));
      assertEquals(PROTECTING, PAUSE.nextStatus(GREEN, AGENT_ACTIVE));
      assertEquals(DISABLING, PROTECTING.nextStatus(GREEN, DISABLE));
      assertEquals(UNPROTECTED, DISABLING.nextStatus(GREEN, AGENT_INACTIVE));
      // an unhealthy cluster pauses protection and holds every other status
      assertEquals(PAUSE, PROTECTING.nextStatus(RED, AGENT_ACTIVE));
      // ENABLE_FAILURE, which takes ENABLING back to UNPROTECTED on GREEN, leaves it at ENABLING
      // on RED.
      assertEquals(ENABLING, ENABLING.nextStatus(RED, ENABLE_FAILURE));
      // An event with no transition from the current status throws, such as ENABLE while paused or
      // DISABLE while still enabling.
      refused("CLUSTER_PROTECTION_STATUS_TRANSIT_UNEXPECTED", () -> PAUSE.nextStatus(GREEN, ENABLE));
      refused("CLUSTER_PROTECTION_STATUS_TRANSIT_UNEXPECTED", () -> ENABLING.nextStatus(GREEN, DISABLE));
   }
}
