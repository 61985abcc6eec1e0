/*
 * Holds byte counts sent and received for one usage scope, starting at provider scope with both
 * counts zero.
 */
package com.vmware.voss.model;

public class TrafficUsage {

    private UsageScope scope = UsageScope.PROVIDER;
    private Long bytesSent = 0L;
    private Long bytesReceived = 0L;

    /**
     * Assigns the fields directly, so null counts are stored as given. The setters take primitive
     * longs and cannot store null.
     */
    public static TrafficUsage fromValues(UsageScope scope, Long bytesSent, Long bytesReceived) {
        TrafficUsage trafficUsage = new TrafficUsage();
        trafficUsage.scope = scope;
        trafficUsage.bytesSent = bytesSent;
        trafficUsage.bytesReceived = bytesReceived;
        return trafficUsage;
    }

    public UsageScope getScope() {
        return scope;
    }

    public void setScope(UsageScope scope) {
        this.scope = scope;
    }

    public Long getBytesSent() {
        return bytesSent;
    }

    public void setBytesSent(long bytesSent) {
        this.bytesSent = bytesSent;
    }

    public Long getBytesReceived() {
        return bytesReceived;
    }

    public void setBytesReceived(long bytesReceived) {
        this.bytesReceived = bytesReceived;
    }

}
