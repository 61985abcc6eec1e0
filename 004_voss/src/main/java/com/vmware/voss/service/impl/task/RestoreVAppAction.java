/*
 * Restores a vApp from object storage into vCD as a tracked task with four steps. It confirms the
 * stored object exists, instantiates an OVF upload in vCD, opens the object's content from
 * storage, and uploads that content into the instantiated vApp. `run` installs a pre-authenticated
 * security context from the stored principal and credential when the thread has none, then
 * delegates to `restoreVapp`, then clears the context. Each of the first three steps advances
 * progress once, the upload completes the task, and any exception fails it.
 */
package com.vmware.voss.service.impl.task;

import com.vmware.voss.client.model.vcloud.VAppType;
import com.vmware.voss.error.NotFoundException;
import com.vmware.voss.handler.impl.action.AbstractVCDTaskAction;
import com.vmware.voss.handler.impl.action.StorageCredentialAware;
import com.vmware.voss.model.AuthContext;
import com.vmware.voss.model.ContentResource;
import com.vmware.voss.model.Task;
import com.vmware.voss.model.TenantUser;
import com.vmware.voss.model.VAppRestoreRequest;
import com.vmware.voss.model.internal.StorageUserCredential;
import com.vmware.voss.model.s3.ObjectBriefEx;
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

public class RestoreVAppAction extends AbstractVCDTaskAction<String>
      implements StorageCredentialAware {

   private static final Logger logger = LoggerFactory.getLogger(RestoreVAppAction.class);

   private VCloudVappService vCloudVappService;
   private AuthContext token;
   private VAppRestoreRequest req;
   private StorageUserCredential credential;
   private TenantUser principal;

   public RestoreVAppAction(
         TaskService taskService,
         VCloudVappService vCloudVappService,
         StorageUserCredential credential,
         AuthContext token,
         VAppRestoreRequest req,
         TenantUser principal,
         Task task) {
      super(taskService, credential == null ? null : credential.getTenant(), task);
      // The credential is assigned through the `StorageCredentialAware` setter, so one field
      // serves both construction and later replacement.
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
         // The context is only installed when absent, and the finally block clears it after both a
         // successful restore and a failed one.
         if (SecurityContextHolder.getContext().getAuthentication() == null) {
            Authentication authentication =
                  new PreAuthenticatedAuthenticationToken(principal, credential);
            SecurityContextHolder.setContext(new SecurityContextImpl(authentication));
         }
         // `restoreVapp` catches its own exceptions, so it returns an empty list in every case and
         // `run` never sees a failure.
         return restoreVapp();
      } finally {
         SecurityContextHolder.clearContext();
      }
   }

   private List<String> restoreVapp() {
      try {

         // Step 1. Get S3 object
         ObjectBriefEx object = this.vCloudVappService.getVAppOnStorage(this.req.getBucketName(), this.req.getStorageVAppName());
         // A missing object is turned into a `NotFoundException` carrying the stored vApp name,
         // which the catch below records as a failed task before anything is created in vCD.
         if (object == null) {
            throw new NotFoundException("VAPP_OBJECT_NOT_FOUND", this.req.getStorageVAppName());
         }
         logger.debug("Obtained S3 object for user {} and vapp {}.", this.req.getUserId(), this.req.getStorageVAppName());

         incrementTaskProgress();

         // Step 2. Instantiate ovf
         VAppType vapp = this.vCloudVappService.instantiateOvfUploading(this.token, this.req);
         logger.debug("Instantiated OVF upload for user {} and vapp {}.", this.req.getUserId(), this.req.getStorageVAppName());

         incrementTaskProgress();

         // Step 3. Open content stream
         ContentResource content = this.vCloudVappService.fetchVAppObject(this.credential, this.req);
         logger.debug("Open S3 object content stream for user {} and vapp {}.", this.req.getUserId(), this.req.getStorageVAppName());

         incrementTaskProgress();

         // Step 4. Upload OVF content
         this.vCloudVappService.uploadOvf(this.token, vapp, content, task);
         logger.debug("Completed OVF upload for user {} and vapp {}.", this.req.getUserId(), this.req.getStorageVAppName());

         completeTaskProgress();
      } catch (Exception e) {
         logger.warn("Failed to restore vApp: " + this.req.getVcdVAppName(), e);
         // Any exception from the four steps, including the not-found case above, fails the task
         // through the base class and is logged with the vCD vApp name.
         failTask(e);
      }

      return Collections.emptyList();
   }

}
