package com.vmware.voss.model.internal;

import com.vmware.voss.model.TenantUser;

/**
 * The user a task is created for: the vCloud tenant, user id and user name that own the task.
 */
public class TaskUser {

   private String userId;
   private String userName;
   private String tenantId;

   public TaskUser(String userId, String userName, String tenantId) {
      this.userId = userId;
      this.userName = userName;
      this.tenantId = tenantId;
   }

   /**
    * Takes the user's id and name, and the id of the user's tenant. A user without a tenant gives
    * a null tenant id.
    */
   public TaskUser(TenantUser user) {
      this(user.getId(), user.getName(), user.getTenant() == null ? null : user.getTenant().getId());
   }

   public String getUserId() {
      return userId;
   }

   public void setUserId(String userId) {
      this.userId = userId;
   }

   public String getUserName() {
      return userName;
   }

   public void setUserName(String userName) {
      this.userName = userName;
   }

   public String getTenantId() {
      return tenantId;
   }

   public void setTenantId(String tenantId) {
      this.tenantId = tenantId;
   }
}
