/*
 * Events that drive RegionState.nextState between SINGLE and MULTIPLE.
 */
package com.vmware.voss.model;

public enum RegionStateEvent {
   HANDSHAKE,
   BROADCAST,
   HANDOFF
}
