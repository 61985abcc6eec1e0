/*
 * Callback with no arguments or result, which AsyncTasks runs on its pool.
 */
package com.vmware.voss.service;

public interface VoidAction {

    void doAction();

}
