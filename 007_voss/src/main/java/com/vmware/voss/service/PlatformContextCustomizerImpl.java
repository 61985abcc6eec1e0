/*
 * Fills in the platform name held in ContextHolder. Other code, such as BucketNamespaceValidator,
 * reads that name to build bucket paths. The name is resolved through PlatformService from a
 * PlatformType. This bean exists only for the listed platforms.
 */
package com.vmware.voss.service;

import com.vmware.voss.AppEnv;
import com.vmware.voss.PlatformType;
import com.vmware.voss.annotation.ConditionalOnPlatform;
import com.vmware.voss.config.ContextHolder;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Sets the platform context when none is set, using OSIS if it is enabled
 * and the active platform otherwise.
 */
@Component
@ConditionalOnPlatform(
        platforms = { PlatformType.CLOUDIAN, PlatformType.AMAZON, PlatformType.OSIS },
        type = PlatformContextCustomizer.class)
public class PlatformContextCustomizerImpl implements PlatformContextCustomizer {
    @Autowired
    protected AppEnv appEnv;

    @Autowired
    protected PlatformService platformService;

    @Override
    public void customize() {
        // An already-set name is left untouched, so repeated calls do not change it. A blank name,
        // meaning empty or whitespace, counts as unset.
        if (StringUtils.isBlank(ContextHolder.getPlatformName())) {
            // OSIS wins over the active platform whenever OSIS is enabled.
            if (appEnv.isPlatformEnabled(PlatformType.OSIS)) {
                ContextHolder.setPlatformContext(
                    platformService.getPlatformName(PlatformType.OSIS)
                );
            } else {
                ContextHolder.setPlatformContext(
                    platformService.getPlatformName(appEnv.activePlatform())
                );
            }
        }
    }
}
