/*
 * Static entry point that wraps a DeleteAllAction, built from the given options, credential,
 * handler, S3 client, task service and task, in AsyncTasks.AsyncTask and passes it to
 * AsyncTasks.run.
 */
package com.vmware.voss.handler.impl.async;

import com.vmware.voss.client.S3Client;
import com.vmware.voss.handler.impl.CommonHandler;
import com.vmware.voss.handler.impl.action.DeleteAllAction;
import com.vmware.voss.model.Task;
import com.vmware.voss.model.internal.StorageUserCredential;
import com.vmware.voss.service.DeleteAllOptions;
import com.vmware.voss.service.TaskService;
import com.vmware.voss.service.async.AsyncTasks;

public class AsyncS3Handler {
   /**
    * Not instantiable; use the static method.
    */
   private AsyncS3Handler() {
   }

   public static void deleteAll(DeleteAllOptions deleteAllOptions, StorageUserCredential credential, CommonHandler handler,
                                S3Client s3Client, TaskService taskService, Task task) {
      AsyncTasks.run(new AsyncTasks.AsyncTask(
            new DeleteAllAction(deleteAllOptions, credential, handler, s3Client, taskService, task)));
   }

}
