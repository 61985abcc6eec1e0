/*
 * Copies a region endpoint between its two forms, RegionEndpointInfo and RegionEndpoint, in either
 * direction. Both static methods carry the same ten fields across by chaining with-calls on a
 * newly created target. Both return null for a null argument, so callers can pass an absent
 * endpoint through without checking it first.
 */
package com.vmware.voss.converter;

import com.vmware.voss.data.model.RegionEndpointInfo;
import com.vmware.voss.model.RegionEndpoint;

public class RegionEndpointConverter
{
   /**
    * The private constructor keeps the class to its static methods, so it is never instantiated.
    */
   private RegionEndpointConverter()
   {
   }

   /**
    * The result is the object returned by the last chained call, withVcdEndpoint, and it carries
    * the ten values read from the stored form.
    */
   public static RegionEndpoint toRegionEndpoint( RegionEndpointInfo regionEndpointInfo )
   {
      if( regionEndpointInfo == null )
      {
         return null;
      }

      return new RegionEndpoint().withEndpoint( regionEndpointInfo.getEndpoint() )
                                 .withRegion( regionEndpointInfo.getRegion() )
                                 .withLastUpdate( regionEndpointInfo.getLastUpdate() )
                                 .withLastConnected( regionEndpointInfo.getLastConnected() )
                                 .withState( regionEndpointInfo.getState() )
                                 .withConnected( regionEndpointInfo.isConnected() )
                                 .withKeyAlgorithm( regionEndpointInfo.getKeyAlgorithm() )
                                 .withPublicKey( regionEndpointInfo.getPublicKey() )
                                 .withSignature( regionEndpointInfo.getSignature() )
                                 .withVcdEndpoint( regionEndpointInfo.getVcdEndpoint() );

   }

   /**
    * Mirror of toRegionEndpoint: keep the two field lists in step, because a field added to only
    * one of them is dropped on a round trip.
    */
   public static RegionEndpointInfo toRegionEndpointInfo( RegionEndpoint regionEndpoint )
   {
      if( regionEndpoint == null )
      {
         return null;
      }

      return new RegionEndpointInfo().withEndpoint( regionEndpoint.getEndpoint() )
                                     .withRegion( regionEndpoint.getRegion() )
                                     .withLastUpdate( regionEndpoint.getLastUpdate() )
                                     .withLastConnected( regionEndpoint.getLastConnected() )
                                     .withState( regionEndpoint.getState() )
                                     .withConnected( regionEndpoint.isConnected() )
                                     .withKeyAlgorithm( regionEndpoint.getKeyAlgorithm() )
                                     .withPublicKey( regionEndpoint.getPublicKey() )
                                     .withSignature( regionEndpoint.getSignature() )
                                     .withVcdEndpoint( regionEndpoint.getVcdEndpoint() );

   }
}
