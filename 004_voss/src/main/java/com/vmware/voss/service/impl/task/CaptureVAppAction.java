/*
 * Copies a vApp from vCD into object storage as a tracked task with two steps. The first step
 * prepares a bucket for the storage credential, and the second exports the vApp's OVF into that
 * bucket. `run` installs a pre-authenticated security context from the stored principal and
 * credential when the thread has none, then delegates to `captureVapp`, then clears the context.
 * Failures in either step are logged and recorded on the task instead of being thrown, and an
 * empty list is returned.
 */
package com.vmware.voss.service.impl.task;

import com.vmware.voss.handler.impl.action.AbstractVCDTaskAction;
import com.vmware.voss.handler.impl.action.StorageCredentialAware;
import com.vmware.voss.model.AuthContext;
import com.vmware.voss.model.Task;
import com.vmware.voss.model.TenantUser;
import com.vmware.voss.model.VAppCaptureRequest;
import com.vmware.voss.model.internal.StorageUserCredential;
import com.vmware.voss.model.s3.BucketEx;
import com.vmware.voss.service.TaskService;
import com.vmware.voss.service.VCloudVappService;

import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.context.SecurityContextImpl;
import org.springframework.security.web.authentication.preauth.PreAuthenticatedAuthenticationToken;

public class CaptureVAppAction extends AbstractVCDTaskAction<String>
      implements StorageCredentialAware {

   private static final Logger logger = LoggerFactory.getLogger(CaptureVAppAction.class);

   private VCloudVappService vCloudVappService;
   private AuthContext token;
   private VAppCaptureRequest req;
   private StorageUserCredential credential;
   private TenantUser principal;

   public CaptureVAppAction(TaskService taskService,
         VCloudVappService vCloudVappService,
         StorageUserCredential credential,
         AuthContext token,
         VAppCaptureRequest req,
         TenantUser principal,
         Task task) {
      // A null credential is accepted here and gives the base class a null tenant; the field is
      // still assigned through `setStorageUserCredential` on the next line.
      super(taskService, credential == null ? null : credential.getTenant(), task);
      setStorageUserCredential(credential);
      this.vCloudVappService = vCloudVappService;
      this.token = token;
      this.req = req;
      this.principal = principal;
   }

   @Override
   public void setStorageUserCredential(StorageUserCredential credential) {
      this.credential = credential;
   }

   @Override
   public List<String> run(int from, int to) {
      try {
         if (SecurityContextHolder.getContext().getAuthentication() == null) {
            Authentication authentication =
                  new PreAuthenticatedAuthenticationToken(principal, credential);
            SecurityContextHolder.setContext(new SecurityContextImpl(authentication));
         }
         // `captureVapp` catches its own exceptions, so this finally mainly ensures the context is
         // cleared after both success and failure.
         return captureVapp();
      } finally {
         SecurityContextHolder.clearContext();
      }
   }

   private List<String> captureVapp() {

      try {

         // Step 1. Prepare bucket
         BucketEx b = this.vCloudVappService.prepareVAppBucket(credential);
         logger.debug("Prepared bucket {} for capturing vApp {}", b.getName(), this.req.getStorageVAppName());

         // A single progress step marks the bucket as ready; the export has no intermediate step,
         // and `completeTaskProgress` follows it directly.
         incrementTaskProgress();

         // Step 2. Transfer vapp to storage
         this.vCloudVappService.exportOvf(this.token, this.credential, this.req, b);
         logger.debug("Transferred vApp {} to bucket {}", this.req.getStorageVAppName(), b.getName());

         completeTaskProgress();
      } catch (Exception e) {
         logger.warn("Failed to enable vApp download: " + this.req.getVAppId(), e);
         // Any exception from either step, including the bucket preparation, ends here and fails
         // the task; nothing propagates back to `run`.
         failTask(e);
      }

      return Collections.emptyList();
   }

}
