/*
 * Two-state machine for a region. nextState maps an event to the following state or throws
 * VossException with REGION_STATE_TRANSIT_UNEXPECTED, and getRegionState parses a state name
 * case-insensitively.
 */
package com.vmware.voss.model;

import com.vmware.voss.error.ErrorCategory;
import com.vmware.voss.error.VossException;

public enum RegionState {
   SINGLE {
      @Override
      public RegionState nextState(RegionStateEvent event) {
         if(event == RegionStateEvent.HANDSHAKE) {
            return MULTIPLE;
         } else if (event == RegionStateEvent.BROADCAST || event == RegionStateEvent.HANDOFF) {
            throw new VossException(ErrorCategory.REGION_STATE_TRANSIT_UNEXPECTED, this, event);
         }
         // Only a null event reaches this line, since all three events are handled above; the
         // state stays SINGLE.
         return this;
      }
   },
   MULTIPLE {
      @Override
      public RegionState nextState(RegionStateEvent event) {
         if(event == RegionStateEvent.HANDOFF) {
            return SINGLE;
         } else if (event == RegionStateEvent.HANDSHAKE || event == RegionStateEvent.BROADCAST) {
            return this;
         }
         // Only a null event gets here, and MULTIPLE rejects it.
         throw new VossException(ErrorCategory.REGION_STATE_TRANSIT_UNEXPECTED, this, event);
      }
   };

   public abstract RegionState nextState(RegionStateEvent event);
   public static RegionState getRegionState(String regionStateStr) {
      for(RegionState regionState : RegionState.values()) {
         // For example, "multiple" yields MULTIPLE; null or unknown input falls through to the
         // exception.
         if(regionState.name().equalsIgnoreCase(regionStateStr)) {
            return regionState;
         }
      }
      throw new IllegalArgumentException(String.format("There is no matching region state for the input %s", regionStateStr));
   }
}
