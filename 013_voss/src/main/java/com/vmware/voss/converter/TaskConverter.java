/*
 * Converts a task between its model form, Task, and its stored form, TaskInfo, by copying sixteen
 * fields with one setter each. The two methods mirror each other, so a round trip keeps every
 * copied field. The only field whose name differs is the tenant: it is tenant on Task and tenantId
 * on TaskInfo.
 */
package com.vmware.voss.converter;

import com.vmware.voss.data.model.TaskInfo;
import com.vmware.voss.model.Task;

public class TaskConverter
{

   private TaskConverter()
   {
   }

   /**
    * There is no null check here, unlike RegionEndpointConverter, so a null taskInfo throws
    * NullPointerException at its first getter call.
    */
   public static Task fromPO( TaskInfo taskInfo )
   {
      Task task = new Task();
      task.setId( taskInfo.getId() );
      task.setOwner( taskInfo.getOwner() );
      task.setStatus( taskInfo.getStatus() );
      task.setDescription( taskInfo.getDescription() );
      task.setProgress( taskInfo.getProgress() );
      task.setResourceType( taskInfo.getResourceType() );
      task.setResourceKey( taskInfo.getResourceKey() );
      task.setTenant( taskInfo.getTenantId() );
      task.setStartDate( taskInfo.getStartDate() );
      task.setEndDate( taskInfo.getEndDate() );
      task.setApplicationId( taskInfo.getApplicationId() );
      task.setThreadId( taskInfo.getThreadId() );
      task.setVcdId( taskInfo.getVcdId() );
      task.setVcdAssociationId( taskInfo.getVcdAssociationId() );
      task.setReason( taskInfo.getReason() );
      task.setMetadata( taskInfo.getMetadata() );
      return task;
   }

   /**
    * Has the same precondition as fromPO: task must not be null. Each value is assigned exactly as
    * its getter returns it, and no defaults are filled in.
    */
   public static TaskInfo toPO( Task task )
   {
      TaskInfo taskInfo = new TaskInfo();
      taskInfo.setId( task.getId() );
      taskInfo.setOwner( task.getOwner() );

      taskInfo.setStatus( task.getStatus() );
      taskInfo.setDescription( task.getDescription() );
      taskInfo.setProgress( task.getProgress() );
      taskInfo.setResourceType( task.getResourceType() );
      taskInfo.setResourceKey( task.getResourceKey() );
      taskInfo.setTenantId( task.getTenant() );
      taskInfo.setStartDate( task.getStartDate() );
      taskInfo.setEndDate( task.getEndDate() );
      taskInfo.setApplicationId( task.getApplicationId() );
      taskInfo.setThreadId( task.getThreadId() );
      taskInfo.setVcdId( task.getVcdId() );
      taskInfo.setVcdAssociationId( task.getVcdAssociationId() );
      taskInfo.setReason( task.getReason() );
      taskInfo.setMetadata( task.getMetadata() );

      return taskInfo;
   }
}
