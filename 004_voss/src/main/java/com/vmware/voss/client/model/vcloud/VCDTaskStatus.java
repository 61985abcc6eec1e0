/*
 * Converts internal task states to task status strings and tests whether a status string means
 * failure.
 */
package com.vmware.voss.client.model.vcloud;

import com.vmware.voss.model.Task;

// Maps to Task.TaskStatus
public enum VCDTaskStatus {
    RUNNING("running"),
    ERROR("error"),
    SUCCESS("success"),
    ABORTED("aborted"),
    PRERUNNING("preRunning"),
    QUEUED("queued");   // queued... wait before running

    private String name;

    VCDTaskStatus(String n) {
        name = n;
    }

    /**
     * NOT_STARTED and HANGING report as running; UNKNOWN and any unlisted state report as error.
     * For example, COMPLETED gives "success". A null argument throws NullPointerException at the
     * switch.
     */
    public static String convert(Task.TaskStatus taskStatus) {
        switch (taskStatus) {
            case NOT_STARTED:
                return RUNNING.name;
            case RUNNING:
                return RUNNING.name;
            case FAILED:
                return ERROR.name;
            case COMPLETED:
                return SUCCESS.name;
            case CANCELLED:
                return ABORTED.name;
            case HANGING:
                return RUNNING.name;
            case UNKNOWN:
                return ERROR.name;
            default:
                return ERROR.name;
        }
    }

    /**
     * The check compares against the string forms, so "error" and "aborted" count as failed while
     * "ERROR" or null do not.
     */
    public static boolean failed(String status) {
        return ERROR.name.equals(status) || ABORTED.name.equals(status);
    }
}
