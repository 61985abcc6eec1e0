package com.vmware.voss.converter;

import com.amazonaws.services.s3.model.S3ObjectSummary;
import com.vmware.voss.model.s3.ObjectBriefEx;

public final class ClientObjectConverter {

	// just for static methods.
	private ClientObjectConverter() {

	}

	/**
	 * Converter from S3ObjectSummary to our own ObjectBrief.
	 * 
	 * @param summary
	 * @return
	 */
	public static ObjectBriefEx fromS3ObjectSummary(S3ObjectSummary summary) {
		// Listing summaries are plain objects, so multiUpload is always false here.
		ObjectBriefEx result = new ObjectBriefEx();
		result.setKey(summary.getKey());
		result.setLastModified(summary.getLastModified());
		result.setSize(summary.getSize());
		result.setEtag(doubleQuotes(summary.getETag()));
		result.setStorageClass(summary.getStorageClass());
		result.setMultiUpload(false);

		// The owner is only set when the listing returned one.
		if (summary.getOwner() != null) {
			result.setOwner(S3EntityConverter.toOwner(summary.getOwner()
					.getId(), summary.getOwner().getDisplayName()));
		}

		return result;
	}

	/**
	 * Ensure the etag has double quotes.
	 * 
	 * @param etag
	 * @return etag with double quotes at front and end
	 */
	public static String doubleQuotes(String etag) {
		// Only the trailing quote is checked: abc becomes "abc", "abc" is kept, and null is
		// returned as null.
		if (etag != null && !etag.endsWith("\"")) {
			return "\"" + etag + "\"";
		}
		return etag;
	}

}
