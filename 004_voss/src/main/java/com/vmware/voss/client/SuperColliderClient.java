package com.vmware.voss.client;

import com.vmware.voss.client.model.SuperColliderBaseRequest;

/**
 * Defines the operations of the Super Collider Client
 */
public interface SuperColliderClient {

	/**
	 * Sends metrics/telemetry data to a Super Collider Server
	 * @param action type of data
	 * @param request custom telemetry object
	 * @return true on success, false otherwise
	 */
	boolean sendData(String action, SuperColliderBaseRequest request);
}
