/*
 * Serves read-only cluster endpoints for Kubernetes backup and restore, plus a delete for external
 * clusters. Cluster listing, lookup, namespace listing and deletion each hand their path or query
 * values straight to the injected ClusterService and return its result unchanged. Two hidden
 * endpoints return fixed catalogues of advanced backup and restore flags. The flag lists are
 * static and shared across requests, and each request fills in their display names from
 * MessageBundle before returning them.
 */
package com.vmware.voss.resource.k8s.resource;

import com.vmware.voss.annotation.PreAuthSubordinateRole;
import com.vmware.voss.annotation.PreAuthTenantUser;
import com.vmware.voss.constant.BuiltInRole;
import com.vmware.voss.i18n.MessageBundle;
import com.vmware.voss.model.Page;
import com.vmware.voss.model.k8s.BackupRestoreAdvancedFlags;
import com.vmware.voss.model.k8s.Cluster;
import com.vmware.voss.param.PageOptions;
import com.vmware.voss.service.ClusterService;

import io.swagger.v3.oas.annotations.Hidden;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

/**
 * The subordinate-role annotation names KUBERNETES_CONTRIBUTOR for the whole class, and each
 * endpoint also carries its own tenant-user annotation. Paths below are relative to the
 * /api/v1/k8s prefix declared on K8sResourceBase.
 */
@PreAuthSubordinateRole(BuiltInRole.SubordinateRole.KUBERNETES_CONTRIBUTOR)
@Tag(name = "Kubernetes Backup and Restore")
@RestController
public class ClusterResource extends K8sResourceBase {

   /**
    * Single collaborator: every cluster endpoint here only forwards to this service and adds no
    * logic of its own.
    */
   @Autowired
   private ClusterService clusterService;

   // namespaceMapping, restore map only
   // preserveNodePorts, restore only
   // includeClusterResources, can be in both backup and restore
   // orderedResources, backup only

   private static final List<BackupRestoreAdvancedFlags> backupAdvancedFlags = new ArrayList<BackupRestoreAdvancedFlags>() {
      {
         // Each entry is built with its flag key, a sample value and a message id, but no name.
         // The name is set per request in listBackupKeys.
         add(new BackupRestoreAdvancedFlags().withFlag("includeClusterResources").withExample("true or false")
            .withI18nId("CLUSTER_BACKUP_KEY_INCLUDED_CLUSTER_RESOURCES"));
         // In the sample value, semicolons separate resource types, "=" introduces the type, and
         // commas separate namespace/name items, so pods gets ns1/pod1 then ns1/pod2.
         add(new BackupRestoreAdvancedFlags().withFlag("orderedResources")
            .withExample("pods=ns1/pod1,ns1/pod2;persistentvolumeclaims=ns1/pvc4,ns1/pvc8")
            .withI18nId("CLUSTER_BACKUP_KEY_ORDERED_RESOURCES"));
      }
   };

   /**
    * includeClusterResources also appears in the backup list but with a different message id, so
    * its displayed name can differ between the two catalogues.
    */
   private static final List<BackupRestoreAdvancedFlags> restoreAdvancedFlags = new ArrayList<BackupRestoreAdvancedFlags>() {
      {
         // In the sample value, commas separate source:destination namespace pairs, so src1 maps
         // to dst1 and src2 maps to dst2.
         add(new BackupRestoreAdvancedFlags().withFlag("namespaceMapping").withExample("src1:dst1, src2:dst2")
            .withI18nId("CLUSTER_RESTORE_KEY_NAMESPACE_MAPPING"));
         add(new BackupRestoreAdvancedFlags().withFlag("preserveNodePorts").withExample("true or false")
            .withI18nId("CLUSTER_RESTORE_KEY_PRESERVE_NODE_PORTS"));
         add(new BackupRestoreAdvancedFlags().withFlag("includeClusterResources").withExample("true or false")
            .withI18nId("CLUSTER_RESTORE_KEY_INCLUDE_CLUSTER_RESOURCES"));
      }
   };

   /**
    * Hidden keeps this endpoint out of the generated OpenAPI document while it stays reachable
    * over HTTP.
    */
   @Hidden
   @PreAuthTenantUser
   @GetMapping(path = { "/clusters/backup-advanced-flags" }, produces = "application/json")
   @ResponseStatus(HttpStatus.OK)
   public List<BackupRestoreAdvancedFlags> listBackupKeys(
      @Parameter(description = "${api_param.version}") @RequestParam(value = "version", defaultValue = "v1.10", required = false) String version) {
      // Overwrites the name on each shared static entry with the text MessageBundle returns for
      // its i18n id, then returns that same list object rather than a copy.
      backupAdvancedFlags.stream().forEach(f -> f.setName(MessageBundle.INSTANCE.get(f.getI18nId())));
      return backupAdvancedFlags;
   }

   @Hidden
   @PreAuthTenantUser
   @GetMapping(path = { "/clusters/restore-advanced-flags" }, produces = "application/json")
   @ResponseStatus(HttpStatus.OK)
   public List<BackupRestoreAdvancedFlags> listRestoreKeys(
      @Parameter(description = "${api_param.version}") @RequestParam(value = "version", defaultValue = "v1.10", required = false) String version) {
      // Same per-request name resolution as the backup catalogue, applied to the three restore
      // flags.
      restoreAdvancedFlags.stream().forEach(f -> f.setName(MessageBundle.INSTANCE.get(f.getI18nId())));
      return restoreAdvancedFlags;
   }

   /**
    * Offset defaults to 0, limit to 1000 and filter to the empty string when the query omits them.
    */
   @Operation(operationId = "list_kubernetes_clusters")
   @PreAuthTenantUser
   @GetMapping(path = { "/clusters" }, produces = "application/json")
   @ResponseStatus(HttpStatus.OK)
   public Page<Cluster> listClusters(
      @Parameter(description = "${api_param.offset}") @RequestParam(value = "offset", required = false, defaultValue = "0") Long offset,
      @Parameter(description = "${api_param.limit}") @RequestParam(value = "limit", required = false, defaultValue = "1000") Long limit,
      @Parameter(description = "${api_param.filter}") @RequestParam(value = "filter", defaultValue = "", required = false) String filter) {
      // Offset and limit go through the base class's getOffset and getLimit before entering
      // PageOptions. The third option is left null, and a fixed true flag goes to the service.
      return clusterService.listClusters(new PageOptions(getOffset(offset), getLimit(limit), null, filter), true);
   }

   @Operation(operationId = "get_kubernetes_cluster")
   @PreAuthTenantUser
   @GetMapping(path = { "/clusters/{clusterId}" }, produces = "application/json")
   @ResponseStatus(HttpStatus.OK)
   public Cluster getCluster(
      @Parameter(description = "${api_param.clusterId}") @PathVariable("clusterId") String clusterId) {
      // Whatever the service returns, including null, is passed back as the response body with
      // status 200.
      return clusterService.getCluster(clusterId, true);
   }

   @Operation(operationId = "delete_external_kubernetes_cluster")
   @PreAuthTenantUser
   @DeleteMapping(path = { "/clusters/{clusterId}" })
   @ResponseStatus(HttpStatus.NO_CONTENT)
   public void deleteExternalCluster(
      @Parameter(description = "${api_param.clusterId}") @PathVariable("clusterId") String clusterId) {
      // Responds 204 with no body once the service call returns without throwing.
      clusterService.deleteExternalCluster(clusterId);
   }

   @Operation(operationId = "list_kubernetes_cluster_namespaces")
   @PreAuthTenantUser
   @GetMapping(path = { "/clusters/{clusterId}/namespaces" })
   @ResponseStatus(HttpStatus.OK)
   public List<String> getClusterNamespaces(
      @Parameter(description = "${api_param.clusterId}") @PathVariable("clusterId") String clusterId) {
      // The namespace names come back as a plain list with no paging, unlike listClusters.
      return clusterService.getClusterNamespaces(clusterId);
   }
}
