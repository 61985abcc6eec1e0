/*
 * A version summary whose isDeleteMarker always reports true, whatever its fields hold.
 */
package com.vmware.voss.model.s3;

public class DeleteMarker extends ListVersionsResult.VersionSummary {
    @Override
    public boolean isDeleteMarker() { return true; }
}
