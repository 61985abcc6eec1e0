/*
 * Prepares the ECS platform context and is registered only when the platform is ECS. It adds the
 * ECS user-exchange strategy to the base manager's readiness check. After base preparation it runs
 * the injected customizer, which on ECS is EcsContextCustomizer, the class that stores that
 * strategy.
 */
package com.vmware.voss.config.impl;

import com.vmware.voss.AppEnv;
import com.vmware.voss.PlatformType;
import com.vmware.voss.annotation.ConditionalOnPlatform;
import com.vmware.voss.config.ContextHolder;
import com.vmware.voss.config.PlatformContextExecutionManager;
import com.vmware.voss.service.PlatformContextCustomizer;
import com.vmware.voss.service.PlatformService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@ConditionalOnPlatform(platforms = PlatformType.ECS, type = PlatformContextExecutionManager.class)
public class EcsContextExecutionManagerImpl extends PlatformContextExecutionManagerImpl {

    @Autowired
    AppEnv appEnv;

    @Autowired
    PlatformService platformService;

    @Autowired
    PlatformContextCustomizer platformContextCustomizer;

    @Override
    protected boolean isPlatformContextReady() {
        // The && stops early, so the ContextHolder lookup runs only if the base context is already
        // ready.
        return super.isPlatformContextReady() && ContextHolder.getEcsUserExchangeStrategyContext() != null;
    }

    @Override
    protected void preparePlatformContext(final PlatformType platformType) {
        // Base preparation runs first, so the customizer works on the prepared base context.
        super.preparePlatformContext(platformType);
        platformContextCustomizer.customize();
    }
}
