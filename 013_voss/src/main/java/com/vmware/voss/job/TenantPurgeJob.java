/*
 * Purges tenants whose purge state is REQUESTED and that are not yet deleted. Each tenant is
 * emptied first, and it is then deleted when forDeletion() is true. The deletion is hard when the
 * tenant's delete request is HARD. A failure on one tenant is logged and does not stop the others.
 */
package com.vmware.voss.job;

import com.vmware.voss.config.impl.PlatformContextExecutionManagerImpl;
import com.vmware.voss.data.repository.TenantInfoRepository;
import com.vmware.voss.model.Tenant;
import com.vmware.voss.service.TenantService;

import org.quartz.DisallowConcurrentExecution;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.PersistJobDataAfterExecution;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@PersistJobDataAfterExecution
@DisallowConcurrentExecution
@Component
public class TenantPurgeJob extends AbstractJob {

   private static final Logger logger = LoggerFactory.getLogger(TenantPurgeJob.class);
   @Autowired
   TenantService tenantService;
   @Autowired
   PlatformContextExecutionManagerImpl platformContextExecutionManager;
   @Autowired
   TenantInfoRepository tenantRepository;

   @Override
   protected void executeJob(JobExecutionContext context) throws JobExecutionException {

      platformContextExecutionManager.executeInPlatformContext(() ->
         tenantRepository.findByPurgeStateAndDeletedFalse(Tenant.PurgeState.REQUESTED).forEach(t -> {
            try {
               tenantService.emptyTenant(t.getId());
               // Deletion only follows a successful empty; if emptyTenant throws, the tenant is
               // not deleted in this run.
               if (t.forDeletion()) {
                  tenantService.delete(t.getId(), Tenant.DeleteRequest.HARD == t.getDeleteRequest());
               }
            } catch (Exception e) {
               // The exception is caught per tenant, so the forEach continues with the remaining
               // tenants.
               logger.error(String.format("Failed to purge tenant %s | %s", t.getName(), t.getId()), e);
            }
         })
      );
      logger.debug("Complete purging tenants job.");
   }

}
