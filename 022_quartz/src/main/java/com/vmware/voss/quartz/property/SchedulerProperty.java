package com.vmware.voss.quartz.property;

/**
 * One entry of scheduler-jobs.yml: a job with a simple trigger. Times are in milliseconds, and a
 * repeatCount of -1 repeats indefinitely.
 *
 */
public class SchedulerProperty extends CommonSchedulerProperty {

    private int repeatCount;

    private long repeatInterval;

    /**
     * Delay from scheduling to the first firing.
     */
    private long startDelay;

    public int getRepeatCount() {
        return repeatCount;
    }

    public void setRepeatCount(int repeatCount) {
        this.repeatCount = repeatCount;
    }

    public long getRepeatInterval() {
        return repeatInterval;
    }

    public void setRepeatInterval(long repeatInterval) {
        this.repeatInterval = repeatInterval;
    }

    public long getStartDelay() {
        return startDelay;
    }

    public void setStartDelay(long startDelay) {
        this.startDelay = startDelay;
    }
}
