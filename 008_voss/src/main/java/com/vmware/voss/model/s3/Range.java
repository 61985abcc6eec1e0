/*
 * Numeric range with an optional end; the getters turn a missing start into 0 and a missing end
 * into Long.MAX_VALUE.
 */
package com.vmware.voss.model.s3;

public class Range {
    private Long start;
    private Long end;

    /**
     * Open-ended range, e.g. Range(100) gives getStart 100, getEnd Long.MAX_VALUE and hasEnd
     * false.
     */
    public Range(long start) {
        this.start = start;
    }

    public Range(long start, long end) {
        this.start = start;
        this.end = end;
    }

    public boolean hasEnd() {
        return end != null;
    }

    public long getStart() {
        return start == null ? 0 : start;
    }

    public long getEnd() {
        return end == null ? Long.MAX_VALUE : end;
    }
}
