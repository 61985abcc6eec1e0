/*
 * Lets an action be given its Task after it is constructed.
 */
package com.vmware.voss.handler.impl.action;

import com.vmware.voss.model.Task;

public interface VCDTaskAwareAction {

   void setTask(Task task);
}
