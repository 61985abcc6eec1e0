/*
 * Picks the ECS user-exchange strategy from the platform preference "user_mapping_strategy" and
 * stores it in ContextHolder during customization.
 */
package com.vmware.voss.service.impl;

import com.vmware.voss.PlatformType;
import com.vmware.voss.annotation.ConditionalOnPlatform;
import com.vmware.voss.config.ContextHolder;
import com.vmware.voss.platform.EcsUserExchangeStrategy;
import com.vmware.voss.service.PlatformContextCustomizer;
import com.vmware.voss.service.PlatformContextCustomizerImpl;
import com.vmware.voss.service.PreferenceHandler;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/*
1) This customizer is responsible for setting ECS platform context
*/
@Component
@ConditionalOnPlatform(platforms = PlatformType.ECS, type = PlatformContextCustomizer.class)
public class EcsContextCustomizer extends PlatformContextCustomizerImpl {

    @Autowired
    PreferenceHandler ecsPreferenceHandler;

    /**
     * This keeps its value across calls. Once a preference moves it off OBJECT_USER, later calls
     * return that value without reading preferences again.
     */
    private EcsUserExchangeStrategy ecsUserMappingStrategy = EcsUserExchangeStrategy.OBJECT_USER;

    @Override
    public void customize() {
        // Base customization runs before the ECS strategy is stored.
        super.customize();
        ContextHolder.setEcsUserExchangeStrategyContext(this.getEcsUserTransitStrategy());
    }

    private EcsUserExchangeStrategy getEcsUserTransitStrategy() {
        // A blank or missing preference keeps OBJECT_USER. A non-blank value is passed to
        // getEcsUserExchangeStrategy, and the preference is read twice.
        if (ecsUserMappingStrategy == EcsUserExchangeStrategy.OBJECT_USER && StringUtils.isNotBlank(ecsPreferenceHandler.getPlatformPreferences().getPreference("user_mapping_strategy"))) {
            ecsUserMappingStrategy = EcsUserExchangeStrategy.getEcsUserExchangeStrategy(ecsPreferenceHandler.getPlatformPreferences().getPreference("user_mapping_strategy"));
        }
        return ecsUserMappingStrategy;
    }
}
