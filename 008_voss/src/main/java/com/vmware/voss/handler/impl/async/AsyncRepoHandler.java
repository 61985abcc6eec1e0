/*
 * Static entry points, each of which wraps one repository action in AsyncTasks.AsyncTask and
 * passes it to AsyncTasks.run. Each action is constructed on the calling thread. Anything read
 * during construction, such as the platform name, therefore comes from the caller's context and
 * not from wherever the task later executes.
 */
package com.vmware.voss.handler.impl.async;

import com.vmware.voss.client.S3Client;
import com.vmware.voss.config.ContextHolder;
import com.vmware.voss.converter.BucketConverter;
import com.vmware.voss.handler.impl.CommonHandler;
import com.vmware.voss.handler.impl.action.AsyncObjectsAction;
import com.vmware.voss.handler.impl.action.BucketCreationAction;
import com.vmware.voss.handler.impl.action.CommonActionRequest;
import com.vmware.voss.handler.impl.action.DeleteNotExistBucketsAction;
import com.vmware.voss.handler.impl.action.DeleteRepoObjectsAction;
import com.vmware.voss.handler.impl.action.SyncObjectAction;
import com.vmware.voss.handler.impl.executor.DeleteRepoObjectsExecutor;
import com.vmware.voss.job.BucketMetricsJob;
import com.vmware.voss.model.Task;
import com.vmware.voss.model.internal.StorageUserCredential;
import com.vmware.voss.model.s3.BucketEx;
import com.vmware.voss.model.s3.ObjectBriefEx;
import com.vmware.voss.service.TaskService;
import com.vmware.voss.service.async.AsyncTasks;
import com.vmware.voss.util.StorageClientHelper;

public class AsyncRepoHandler {
   /**
    * Private constructor: only the static methods are meant to be used.
    */
   private AsyncRepoHandler() {
   }

   /**
    * The executor is wrapped in DeleteRepoObjectsAction and handed off like the other tasks.
    */
   public static void deleteObjects(DeleteRepoObjectsExecutor executor) {
      AsyncTasks.run(new AsyncTasks.AsyncTask(new DeleteRepoObjectsAction(executor)));
   }

   /**
    * Builds exactly the same SyncObjectAction as syncObject; the two methods differ only in name.
    */
   public static void createObject(String bucket, ObjectBriefEx object, StorageUserCredential credential,
                                   CommonHandler handler) {
      AsyncTasks.run(new AsyncTasks.AsyncTask(new SyncObjectAction(bucket, object, credential, handler)));
   }

   public static void syncObject(String bucket, ObjectBriefEx object, StorageUserCredential credential,
                                 CommonHandler handler) {
      AsyncTasks.run(new AsyncTasks.AsyncTask(new SyncObjectAction(bucket, object, credential, handler)));
   }


   public static void syncBucket(String bucket, CommonActionRequest actionRequest, TaskService taskService,
                                 Task t) {
      AsyncTasks.run(new AsyncTasks.AsyncTask(
            new AsyncObjectsAction(bucket, actionRequest, taskService, t)));
   }

   /**
    * The bucket name is turned into a bucket path here, using ContextHolder's platform name at
    * call time; DeleteNotExistBucketsAction receives only the path.
    */
   public static void deleteNonexistentBucket(StorageUserCredential credential, CommonHandler handler, String bucketName) {
      AsyncTasks.run(new AsyncTasks.AsyncTask(new DeleteNotExistBucketsAction(credential,
                                                                              handler,
                                                                              StorageClientHelper.getBucketPath(ContextHolder.getPlatformName(), bucketName))));
   }

   /**
    * All collaborators, including the S3 client and the credential, are forwarded unchanged to
    * BucketCreationAction.
    */
   public static void createBucket(BucketEx bucket, CommonHandler commonHandler, BucketConverter bucketConverter,
                                   BucketMetricsJob bucketMetricsJob, S3Client s3Client, StorageUserCredential credential
                                   ) {
      AsyncTasks.run(new AsyncTasks.AsyncTask(new BucketCreationAction(bucket,
                                                                      commonHandler,
                                                                      bucketConverter,
                                                                      bucketMetricsJob,
                                                                      s3Client,
                                                                      credential
            )));
   }

}
