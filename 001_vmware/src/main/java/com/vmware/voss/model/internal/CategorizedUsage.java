package com.vmware.voss.model.internal;

/**
 * One category of a user's traffic and bandwidth usage, as listed in BandwidthUsage. No platform
 * reports these yet, so it carries no figures.
 */
public class CategorizedUsage {

   public CategorizedUsage() {
   }
}
