/*
 * Asks vCD to enable download of a vApp and parks the task on the vCD task that this starts. `run`
 * first creates the task record with the storage credential and replaces the held task with the
 * result. It then calls the vApp service and marks the task HANGING, with the vCD task's id as
 * association, progress 10 and a waiting reason. It stores the vCD token, credential, capture
 * request and current principal in the task metadata, then calls `updateTask`. Failures are logged
 * and passed to `failTask`, and an empty list is returned.
 */
package com.vmware.voss.service.impl.task;

import com.vmware.voss.client.model.vcloud.IdHelper;
import com.vmware.voss.client.model.vcloud.TaskType;
import com.vmware.voss.handler.impl.action.AbstractVCDTaskAction;
import com.vmware.voss.handler.impl.action.StorageCredentialAware;
import com.vmware.voss.handler.impl.task.TaskMetaBox;
import com.vmware.voss.i18n.MessageBundle;
import com.vmware.voss.model.AuthContext;
import com.vmware.voss.model.Task;
import com.vmware.voss.model.TenantUser;
import com.vmware.voss.model.VAppCaptureRequest;
import com.vmware.voss.model.internal.StorageUserCredential;
import com.vmware.voss.service.TaskService;
import com.vmware.voss.service.VCloudVappService;

import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.core.context.SecurityContextHolder;

public class EnableVAppDownloadAction extends AbstractVCDTaskAction<String>
      implements StorageCredentialAware {

   private static final Logger logger = LoggerFactory.getLogger(EnableVAppDownloadAction.class);

   private static final int INC = 10;

   private VCloudVappService vCloudVappService;
   private AuthContext token;
   private VAppCaptureRequest req;
   private StorageUserCredential credential;

   public EnableVAppDownloadAction(TaskService taskService,
         VCloudVappService vCloudVappService,
         StorageUserCredential credential,
         AuthContext token,
         VAppCaptureRequest req,
         Task task) {
      super(taskService, credential == null ? null : credential.getTenant(), task);
      setStorageUserCredential(credential);
      this.vCloudVappService = vCloudVappService;
      this.token = token;
      this.req = req;
   }

   @Override
   public void setStorageUserCredential(StorageUserCredential credential) {
      this.credential = credential;
   }

   @Override
   public List<String> run(int from, int to) {

      try {
         // The `task` field is replaced with what `createTask` returns, so every setter and the
         // metadata calls below act on that instance.
         task = this.taskService.createTask(task, credential);

         // The vApp id comes from the capture request, and the vCD task returned here supplies the
         // URN that is reduced to the association id.
         TaskType vcdTask = this.vCloudVappService.enableVAppDownload(this.token, this.req.getVAppId());

         // The task stays HANGING at progress 10 instead of completing, since the download
         // enabling is carried on by the vCD task.
         this.task.setStatus(Task.TaskStatus.HANGING);
         this.task.setVcdAssociationId(IdHelper.getIdFromUrn(vcdTask.getId()));
         this.task.setProgress(10);
         this.task.setReason(MessageBundle.INSTANCE.get("WAIT_FOR_VCD_TASK", vcdTask.getId()));

         TaskMetaBox.setVcdToken(this.task, this.token);
         TaskMetaBox.setStorageToken(this.task, this.credential);
         TaskMetaBox.setCaptureRequest(this.task, this.req);
         // This requires the thread's authentication to hold a `TenantUser` principal. A missing
         // authentication or another type throws, and the catch fails the task.
         TaskMetaBox.setPrincipal(this.task,
               (TenantUser) SecurityContextHolder.getContext().getAuthentication().getPrincipal());

         updateTask();

      } catch (Exception e) {
         logger.warn("Failed to enable vApp download: " + this.req.getVAppId(), e);
         failTask(e);
      }

      return Collections.emptyList();
   }

}
