package com.vmware.voss.service;

import java.util.List;

/**
 * Generic sender of object lists to other regions; T is the element type being sent.
 */
public interface RegionBroadcaster<T> {

	/**
	 * Broadcast the objs to other regions
	 *
	 * @param endpoint
	 *            the endpoint
	 * @param objs
	 *            the objects to be broadcasted
	 */
	boolean broadcast(final String endpoint, final String url, List<T> objs);

}
