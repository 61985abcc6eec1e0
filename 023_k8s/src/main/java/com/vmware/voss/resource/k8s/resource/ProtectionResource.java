/*
 * Exposes protection, backup and restore endpoints for a single Kubernetes cluster and delegates
 * every operation to ClusterService. The only checks done locally are a non-blank TTL on backup
 * updates and turning a null backup or restore lookup into a 404. Routes hang off
 * /clusters/{clusterId}, under the /api/v1/k8s prefix inherited from K8sResourceBase. Enable,
 * external protect and disable answer 202 Accepted. Backup and restore creation answer 200 with
 * the created object.
 */
package com.vmware.voss.resource.k8s.resource;

import com.vmware.voss.PlatformType;
import com.vmware.voss.annotation.Excluded;
import com.vmware.voss.annotation.ExcludedOnPlatform;
import com.vmware.voss.annotation.PreAuthSubordinateRole;
import com.vmware.voss.annotation.PreAuthTenantUser;
import com.vmware.voss.constant.BuiltInRole;
import com.vmware.voss.error.OssException;
import com.vmware.voss.model.Page;
import com.vmware.voss.model.Task;
import com.vmware.voss.model.k8s.Backup;
import com.vmware.voss.model.k8s.ClusterProtection;
import com.vmware.voss.model.k8s.ExternalCluster;
import com.vmware.voss.model.k8s.Restore;
import com.vmware.voss.param.PageOptions;
import com.vmware.voss.service.ClusterService;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.tags.Tag;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

/**
 * Same class-level role requirement as the cluster controller. Each method also repeats the
 * tenant-user annotation.
 */
@PreAuthSubordinateRole(BuiltInRole.SubordinateRole.KUBERNETES_CONTRIBUTOR)
@Tag(name = "Kubernetes Backup and Restore")
@RestController
public class ProtectionResource extends K8sResourceBase {

   /**
    * All protection, backup and restore work goes through this shared service, so behaviour such
    * as validation of the request bodies lives there.
    */
   @Autowired
   private ClusterService clusterService;

   /**
    * Registers an external cluster for protection. It uses a fixed /clusters/protection path with
    * no clusterId, because the cluster is described entirely by the request body.
    */
   @Operation(operationId = "protect_external_kubernetes_cluster")
   @PreAuthTenantUser
   @PostMapping(path = { "/clusters/protection" }, produces = "application/json")
   @ResponseStatus(HttpStatus.ACCEPTED)
   public Task protectExternalCluster(
      @Parameter(description = "${api_param.externalCluster}") @RequestBody ExternalCluster externalCluster, HttpServletRequest request,
      HttpServletResponse response) {
      // Returns the service's Task as the body with a 202 status, signalling the work is tracked
      // asynchronously rather than finished.
      return clusterService.protectExternalCluster(externalCluster);
   }

   /**
    * The exclusion annotation lists ECS, keyed by the payload value sseS3, and OSIS as platforms
    * for this operation.
    */
   @Operation(operationId = "enable_kubernetes_cluster_protection")
   @Excluded({
      @ExcludedOnPlatform(platform = PlatformType.ECS, byPayload = "sseS3"),
      @ExcludedOnPlatform(platform = PlatformType.OSIS)
   })
   @PreAuthTenantUser
   @PostMapping(path = { "/clusters/{clusterId}/protection" }, consumes = "application/json", produces = "application/json")
   @ResponseStatus(HttpStatus.ACCEPTED)
   public Task enableClusterProtection(
      @Parameter(description = "${api_param.clusterId}") @PathVariable("clusterId") String clusterId,
      @Parameter(description = "${api_param.backupAgentConfig}") @RequestBody ClusterProtection clusterProtection,
      HttpServletRequest request) {
      // Unlike updateClusterProtection, this returns a Task with 202 rather than the protection
      // settings.
      return clusterService.enableClusterProtection(clusterId, clusterProtection);
   }

   @Operation(operationId = "get_kubernetes_cluster_protection")
   @PreAuthTenantUser
   @GetMapping(path = { "/clusters/{clusterId}/protection" })
   @ResponseStatus(HttpStatus.OK)
   public ClusterProtection getClusterProtection(
      @Parameter(description = "${api_param.clusterId}") @PathVariable("clusterId") String clusterId) {
      // The protection settings come back as returned by the service, with no local null check,
      // unlike the backup and restore lookups below.
      return clusterService.getClusterProtection(clusterId);
   }

   @Operation(operationId = "update_kubernetes_cluster_protection")
   @PreAuthTenantUser
   @PutMapping(path = { "/clusters/{clusterId}/protection" })
   @ResponseStatus(HttpStatus.OK)
   public ClusterProtection updateClusterProtection(
      @Parameter(description = "${api_param.clusterId}") @PathVariable("clusterId") String clusterId,
      @Parameter(description = "${api_param.backupAgentConfig}") @RequestBody ClusterProtection clusterProtection,
      HttpServletRequest request) {
      // Answers 200 with the updated ClusterProtection the service returns, so callers get the
      // result directly rather than a Task.
      return clusterService.updateClusterProtection(clusterId, clusterProtection);
   }

   @Operation(operationId = "disable_kubernetes_cluster_protection")
   @PreAuthTenantUser
   @DeleteMapping(path = { "/clusters/{clusterId}/protection" })
   @ResponseStatus(HttpStatus.ACCEPTED)
   public void disableClusterProtection(
      @Parameter(description = "${api_param.clusterId}") @PathVariable("clusterId") String clusterId,
      @Parameter(description = "${api_param.purge}") @RequestParam(value = "purge", required = false, defaultValue = "false") boolean purge) {
      // purge arrives as false when the query omits it. The service receives it unchanged and the
      // endpoint answers 202 with no body.
      clusterService.disableClusterProtection(clusterId, purge);
   }

   @Operation(operationId = "list_kubernetes_cluster_backups")
   @PreAuthTenantUser
   @GetMapping(path = "/clusters/{clusterId}/backups")
   @ResponseStatus(HttpStatus.OK)
   public Page<Backup> getClusterBackups(
      @Parameter(description = "${api_param.clusterId}") @PathVariable("clusterId") String clusterId,
      @Parameter(description = "${api_param.offset}") @RequestParam(value = "offset", required = false, defaultValue = "0") Long offset,
      @Parameter(description = "${api_param.limit}") @RequestParam(value = "limit", required = false, defaultValue = "1000") Long limit) {
      // Backups are paged with the same offset and limit defaults as cluster listing, but both the
      // third option and the filter are null because this endpoint takes no filter parameter.
      return clusterService.getClusterBackups(clusterId, new PageOptions(getOffset(offset), getLimit(limit), null, null));
   }

   @Operation(operationId = "get_kubernetes_cluster_backup")
   @PreAuthTenantUser
   @GetMapping(path = "/clusters/{clusterId}/backups/{backupName}")
   @ResponseStatus(HttpStatus.OK)
   public Backup getClusterBackup(
      @Parameter(description = "${api_param.clusterId}") @PathVariable("clusterId") String clusterId,
      @Parameter(description = "${api_param.backupName}") @PathVariable("backupName") String backupName) {
      // A null result from the service means no backup with this name exists for the cluster.
      Backup backup = clusterService.getClusterBackup(clusterId, backupName);
      if (backup == null) {
         // Maps the missing backup to 404, passing clusterId and backupName as the message
         // arguments.
         throw new OssException(HttpStatus.NOT_FOUND, "ERROR_CLUSTER_BACKUP_NOT_FOUND", clusterId, backupName);
      }
      return backup;
   }

   @Operation(operationId = "create_kubernetes_cluster_backup")
   @PreAuthTenantUser
   @PostMapping(path = "/clusters/{clusterId}/backups")
   @ResponseStatus(HttpStatus.OK)
   public Backup createClusterBackup(
      @Parameter(description = "${api_param.clusterId}") @PathVariable("clusterId") String clusterId,
      @Parameter(description = "${api_param.backup}") @RequestBody Backup backup) {
      return clusterService.createClusterBackup(clusterId, backup);
   }

   @Operation(operationId = "update_kubernetes_cluster_backup")
   @PreAuthTenantUser
   @PutMapping(path = "/clusters/{clusterId}/backups/{backupName}")
   @ResponseStatus(HttpStatus.OK)
   public Backup updateClusterBackup(
      @Parameter(description = "${api_param.clusterId}") @PathVariable("clusterId") String clusterId,
      @Parameter(description = "${api_param.backupName}") @PathVariable("backupName") String backupName,
      @Parameter(description = "${api_param.backup}") @RequestBody Backup backup) {
      // Only spec.ttl is read from the body. StringUtils.isBlank rejects null, "" and
      // whitespace-only values such as "  " with a 400 before the service is called.
      if (StringUtils.isBlank(backup.getSpec().getTtl())) {
         throw new OssException(HttpStatus.BAD_REQUEST, "ERROR_INVALID_BACKUP_TTL", backup.getSpec().getTtl(), backupName);
      }
      // Only the TTL string is forwarded, so any other fields in the request body are ignored by
      // this update.
      return clusterService.updateClusterBackup(clusterId, backupName, backup.getSpec().getTtl());
   }

   @Operation(operationId = "delete_kubernetes_cluster_backup")
   @PreAuthTenantUser
   @DeleteMapping(path = "/clusters/{clusterId}/backups/{backupName}")
   @ResponseStatus(HttpStatus.ACCEPTED)
   public void deleteClusterBackup(
      @Parameter(description = "${api_param.clusterId}") @PathVariable("clusterId") String clusterId,
      @Parameter(description = "${api_param.backupName}") @PathVariable("backupName") String backupName) {
      // Answers 202 with no body, like the other deletes in this controller.
      clusterService.deleteClusterBackup(clusterId, backupName);
   }

   @Operation(operationId = "list_kubernetes_cluster_restores")
   @PreAuthTenantUser
   @GetMapping(path = "/clusters/{clusterId}/restores")
   @ResponseStatus(HttpStatus.OK)
   public Page<Restore> getClusterRestores(
      @Parameter(description = "${api_param.clusterId}") @PathVariable("clusterId") String clusterId,
      @Parameter(description = "${api_param.offset}") @RequestParam(value = "offset", required = false, defaultValue = "0") Long offset,
      @Parameter(description = "${api_param.limit}") @RequestParam(value = "limit", required = false, defaultValue = "1000") Long limit) {
      // Paging mirrors getClusterBackups: the defaults are offset 0 and limit 1000, with no
      // filter.
      return clusterService.getClusterRestores(clusterId, new PageOptions(getOffset(offset), getLimit(limit), null, null));
   }

   @Operation(operationId = "get_kubernetes_cluster_restore")
   @PreAuthTenantUser
   @GetMapping(path = "/clusters/{clusterId}/restores/{restoreName}")
   @ResponseStatus(HttpStatus.OK)
   public Restore getClusterRestore(
      @Parameter(description = "${api_param.clusterId}") @PathVariable("clusterId") String clusterId,
      @Parameter(description = "${api_param.restoreName}") @PathVariable("restoreName") String restoreName) {
      // A null result means the named restore was not found for this cluster.
      Restore restore = clusterService.getClusterRestore(clusterId, restoreName);
      if (restore == null) {
         // Reported as 404 with clusterId and restoreName as message arguments, matching the
         // backup lookup.
         throw new OssException(HttpStatus.NOT_FOUND, "ERROR_CLUSTER_RESTORE_NOT_FOUND", clusterId, restoreName);
      }
      return restore;
   }

   @Operation(operationId = "create_kubernetes_cluster_restore")
   @PreAuthTenantUser
   @PostMapping(path = "/clusters/{clusterId}/restores")
   @ResponseStatus(HttpStatus.OK)
   public Restore createClusterRestore(
      @Parameter(description = "${api_param.clusterId}") @PathVariable("clusterId") String clusterId,
      @Parameter(description = "${api_param.restore}") @RequestBody Restore restore) {
      // The restore object from the body goes to the service unchanged, and the created Restore is
      // returned with 200.
      return clusterService.createClusterRestore(clusterId, restore);
   }
}
