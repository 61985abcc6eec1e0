/*
 * Sends telemetry data through TelemetryService on each scheduled run, but only when the vCD admin
 * client reports that CEIP is accepted. The CEIP check is made before entering the platform
 * context. When it fails, the job returns without sending anything.
 */
package com.vmware.voss.job;

import com.vmware.voss.client.impl.VCloudAdminClient;
import com.vmware.voss.config.impl.PlatformContextExecutionManagerImpl;
import com.vmware.voss.service.TelemetryService;

import org.quartz.DisallowConcurrentExecution;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.PersistJobDataAfterExecution;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@DisallowConcurrentExecution
@PersistJobDataAfterExecution
@Component
public class TelemetryJob extends AbstractJob {

   private static final Logger logger = LoggerFactory.getLogger(TelemetryJob.class);
   @Autowired
   TelemetryService telemetryService;
   @Autowired
   VCloudAdminClient adminClient;
   @Autowired
   PlatformContextExecutionManagerImpl platformContextExecutionManager;

   @Override
   protected void executeJob(JobExecutionContext context) throws JobExecutionException {
      if (!adminClient.acceptCEIP()) {
         logger.debug("The vCD does not accept CEIP yet. Skip for TelemetryJob.");
         return;
      }
      // Only the send itself runs in the platform context; the CEIP check above does not.
      platformContextExecutionManager.executeInPlatformContext(() -> {
         logger.debug("Ready for TelemetryJob to send data to Super Collider.");
         telemetryService.sendDataToSuperCollider();
         logger.debug("Finish TelemetryJob.");
      });
   }
}
