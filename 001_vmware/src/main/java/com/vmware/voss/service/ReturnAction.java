/*
 * Callback that returns a list for an int range; SyncTasks splits ranges across calls.
 */
package com.vmware.voss.service;

import java.util.List;

public interface ReturnAction<T> {

    List<T> doAction(int start, int end);

}
