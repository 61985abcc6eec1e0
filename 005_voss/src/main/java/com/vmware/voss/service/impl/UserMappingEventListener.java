package com.vmware.voss.service.impl;

/**
 * Event listener to sync UserMapping when user mapping state is changed.
 */
public interface UserMappingEventListener {

   /**
    * Sync user mappings that match the canonical id.
    */
   void syncUserMappingsByCanonicalId(String ownerId, String canonicalId, String dsName);

   /**
    * Sync user mappings by user id.
    */
   void syncUserMappingByUserId(String ownerId, String stringOwnerId, String userName, String dsName);
}
