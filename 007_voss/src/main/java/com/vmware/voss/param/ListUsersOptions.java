/*
 * Page options for listing users, adding a flag for whether roles are included. Both argument
 * constructors pass the paging values to PageOptions and then set that flag.
 */
package com.vmware.voss.param;

import lombok.Getter;
import lombok.Setter;

public class ListUsersOptions extends PageOptions {

   @Getter
   @Setter
   private boolean includeRole;

   public ListUsersOptions() {
   }

   public ListUsersOptions(Long offset, Long limit, String order, String filter, boolean isIncludeRole) {
      super(offset,limit,order,filter);
      this.includeRole = isIncludeRole;
   }
   public ListUsersOptions(Long offset, Long limit,boolean isIncludeRole) {
      super(offset,limit);
      this.includeRole = isIncludeRole;
   }
}
