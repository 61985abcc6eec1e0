package com.vmware.voss.k8s.data.model.velero;

/**
 * Pod volume operation progress entity.
 */
public class PodVolumeOperationProgress {
    // TotalBytes is the total number of bytes of the volume.
    long totalBytes;

    // BytesDone is the number of bytes that have been backed up or restored so
    // far.
    long bytesDone;

    /**
     * Both counters default to 0 when absent, so an unstarted operation reads 0 of 0; check
     * totalBytes before dividing by it.
     */
    public long getTotalBytes() {
        return totalBytes;
    }

    public void setTotalBytes(final long totalBytes) {
        this.totalBytes = totalBytes;
    }

    public long getBytesDone() {
        return bytesDone;
    }

    public void setBytesDone(final long bytesDone) {
        this.bytesDone = bytesDone;
    }
}
