/*
 * Supplies platform preferences for the CLOUDIAN, AMAZON and OSIS platforms. Reading builds a
 * fresh object from the current platform type, and updating is not supported.
 */
package com.vmware.voss.service.impl;

import com.vmware.voss.PlatformType;
import com.vmware.voss.annotation.ConditionalOnPlatform;
import com.vmware.voss.config.ContextHolder;
import com.vmware.voss.error.NotImplementedException;
import com.vmware.voss.model.PlatformPreferences;
import com.vmware.voss.service.PreferenceHandler;

import org.springframework.stereotype.Service;

@Service
@ConditionalOnPlatform(
        platforms = {PlatformType.CLOUDIAN, PlatformType.AMAZON, PlatformType.OSIS},
        type = PreferenceHandler.class
)
public class DefaultPreferenceHandler implements PreferenceHandler {

   @Override
   public PlatformPreferences getPlatformPreferences() {
      // Carries only the platform type held by ContextHolder; nothing is stored or cached.
      return new PlatformPreferences(ContextHolder.getPlatformType());
   }

   @Override
   public PlatformPreferences updatePlatformPreference(
           PlatformPreferences platformPreferences) {
      // Every call throws, whatever the argument.
      throw new NotImplementedException();
   }
}
