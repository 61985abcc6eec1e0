/*
 * Runs a callable with a platform name stored in ContextHolder, which it reads for the current
 * name, so the callable can see which platform it is acting for. If a name is already set, the
 * callable runs directly under it. Otherwise it runs once per active platform: the name is set,
 * the callable runs, and the context is cleared afterwards.
 */
package com.vmware.voss.config.impl;

import com.vmware.voss.AppEnv;
import com.vmware.voss.PlatformType;
import com.vmware.voss.annotation.ConditionalOnPlatform;
import com.vmware.voss.config.ContextHolder;
import com.vmware.voss.config.PlatformAwareCallable;
import com.vmware.voss.config.PlatformContextExecutionManager;
import com.vmware.voss.service.PlatformService;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@ConditionalOnPlatform(platforms = { PlatformType.CLOUDIAN, PlatformType.AMAZON, PlatformType.OSIS },
         type = PlatformContextExecutionManager.class)
public class PlatformContextExecutionManagerImpl implements PlatformContextExecutionManager {

   @Autowired
   AppEnv         appEnv;

   @Autowired
   PlatformService platformService;

   @Override
   public void executeInPlatformContext(PlatformAwareCallable callable) {

      // A non-blank name means an enclosing call already set the context, so this run neither
      // replaces nor clears it.
      if (isPlatformContextReady()) {

         callable.run();
      } else {
         // With three active platforms the callable runs three times; with an empty list it never
         // runs.
         executeInPlatformContext(appEnv.activePlatforms(), callable);
      }
   }

   private void executeInPlatformContext(List<PlatformType> platformTypes, PlatformAwareCallable callable) {

      for (PlatformType platformType : platformTypes) {

         executeInPlatformContext(platformType, callable);
      }
   }

   private void
      executeInPlatformContext(PlatformType platfromType, PlatformAwareCallable callable) {

      try {

         preparePlatformContext(platfromType);

         callable.run();
      } finally {
         // Clearing in finally stops one platform's name leaking into the next loop pass or later
         // callers, even when run throws.
         ContextHolder.clearPlatformContext();
      }
   }

   protected boolean isPlatformContextReady() {
      return StringUtils.isNotBlank(ContextHolder.getPlatformName());
   }

   protected void preparePlatformContext(PlatformType platformType) {

      if (platformType != null) {
         ContextHolder.setPlatformContext(platformService.getPlatformName(platformType));

      } else {
         // A null type falls back to OSIS when that platform is enabled, otherwise to the single
         // active platform.
         if (appEnv.isPlatformEnabled(PlatformType.OSIS)) {
            ContextHolder.setPlatformContext(platformService.getPlatformName(PlatformType.OSIS));
         } else {
            ContextHolder.setPlatformContext(platformService.getPlatformName(appEnv.activePlatform()));

         }
      }
   }
}
