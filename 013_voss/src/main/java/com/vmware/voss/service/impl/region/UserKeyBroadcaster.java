/*
 * Pushes a batch of S3 credentials to one region by building a strict internal client for the
 * endpoint and session token. It returns what that client's syncUserKey call reports. Nothing here
 * catches exceptions, so client failures reach the caller.
 */
package com.vmware.voss.service.impl.region;

import com.vmware.voss.factory.OseInternalClientFacotry;
import com.vmware.voss.model.S3Credential;
import com.vmware.voss.service.RegionBroadcaster;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class UserKeyBroadcaster implements RegionBroadcaster<S3Credential> {

   @Autowired
   OseInternalClientFacotry oseInternalClientFacotry;

   @Override
   public boolean broadcast(String regionEndpoint, String vcdSessionToken,
         List<S3Credential> syncItems) {
      return oseInternalClientFacotry
            .getOseInternalStrictClient(regionEndpoint, vcdSessionToken)
            .syncUserKey(syncItems);
   }

}
