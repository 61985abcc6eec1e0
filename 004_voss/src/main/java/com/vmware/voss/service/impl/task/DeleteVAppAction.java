/*
 * Starts deleting an existing vApp in vCD so that a restore in overwrite mode can follow, then
 * parks the task on the resulting vCD task. `run` asks the vApp service to delete the vApp. It
 * then marks the task HANGING, with the vCD task's id as the association, progress 10 and a
 * waiting reason. It stores the vCD token, storage credential, restore request and current
 * principal in the task metadata through `TaskMetaBox`, and then calls `updateTask`. Any exception
 * fails the task and an empty list is returned.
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
import com.vmware.voss.model.VAppRestoreRequest;
import com.vmware.voss.model.internal.StorageUserCredential;
import com.vmware.voss.service.TaskService;
import com.vmware.voss.service.VCloudVappService;

import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.core.context.SecurityContextHolder;

public class DeleteVAppAction extends AbstractVCDTaskAction<String>
      implements StorageCredentialAware {

   private static final Logger logger = LoggerFactory.getLogger(DeleteVAppAction.class);

   private static final int INC = 10;

   private VCloudVappService vCloudVappService;
   private AuthContext token;
   private VAppRestoreRequest request;
   private String vAppId;
   private StorageUserCredential credential;

   public DeleteVAppAction(TaskService taskService,
                           VCloudVappService vCloudVappService,
                           StorageUserCredential credential,
                           AuthContext token,
                           VAppRestoreRequest request,
                           String vAppId,
                           Task task) {
      super(taskService, credential == null ? null : credential.getTenant(), task);
      setStorageUserCredential(credential);
      this.vCloudVappService = vCloudVappService;
      this.token = token;
      this.request = request;
      this.vAppId = vAppId;
   }

   @Override
   public void setStorageUserCredential(StorageUserCredential credential) {
      this.credential = credential;
   }

   @Override
   protected List<String> run(int from, int to) {

      try {
         logger.debug("The vApp with name {} has already existed on vCD. Delete it first for restoring in overwrite mode.", this.request.getVcdVAppName());

         // The returned vCD task carries a URN id; `IdHelper` reduces it to the plain id that is
         // stored as the association id.
         TaskType vcdTask = this.vCloudVappService.deleteVApp(this.token, this.vAppId);

         // The task is left HANGING rather than completed, because the deletion itself runs as the
         // vCD task referenced by the association id.
         this.task.setStatus(Task.TaskStatus.HANGING);
         this.task.setVcdAssociationId(IdHelper.getIdFromUrn(vcdTask.getId()));
         this.task.setProgress(10);
         this.task.setReason(MessageBundle.INSTANCE.get("WAIT_FOR_VCD_TASK", vcdTask.getId()));

         // Saving the tokens, the restore request and the principal in the task metadata keeps
         // them with the task after this action returns.
         TaskMetaBox.setVcdToken(this.task, this.token);
         TaskMetaBox.setStorageToken(this.task, this.credential);
         TaskMetaBox.setRestoreRequest(this.task, this.request);
         // The principal is read from the thread's current security context and must be a
         // `TenantUser`. A missing authentication or another principal type throws, and the catch
         // below turns that into a failed task.
         TaskMetaBox.setPrincipal(this.task,
               (TenantUser) SecurityContextHolder.getContext().getAuthentication().getPrincipal());

         // `updateTask` is called only after status, association id, progress, reason and all
         // metadata are set on the task.
         updateTask();
      } catch (Exception e) {
         logger.warn("Failed to delete vApp: " + this.vAppId, e);
         failTask(e);
      }

      return Collections.emptyList();
   }

}
