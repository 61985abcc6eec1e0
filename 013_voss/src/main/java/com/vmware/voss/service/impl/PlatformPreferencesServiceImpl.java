/*
 * Reads and writes platform preferences through the PreferenceHandler bean that
 * PlatformBeanFactory supplies for a platform. Reads cover only the platform named in
 * ContextHolder, and an update is rejected unless every key in the request map is that current
 * platform name.
 */
package com.vmware.voss.service.impl;

import com.vmware.voss.PlatformType;
import com.vmware.voss.config.ContextHolder;
import com.vmware.voss.error.BadRequestException;
import com.vmware.voss.error.ErrorCategory;
import com.vmware.voss.factory.PlatformBeanFactory;
import com.vmware.voss.model.PlatformsPreferences;
import com.vmware.voss.service.PlatformPreferencesService;
import com.vmware.voss.service.PreferenceHandler;

import java.util.Collections;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Implements PlatformPreferencesService interface
 **/

@Service
public class PlatformPreferencesServiceImpl implements PlatformPreferencesService {

    private static final Logger logger = LoggerFactory.getLogger(PlatformPreferencesServiceImpl.class);

    @Autowired
    PlatformBeanFactory platformBeanFactory;

    /**
     * Gets the preferences of the current platform.
     */
    public PlatformsPreferences getPlatformsPreferences() {
        return new PlatformsPreferences().withPlatformPreference(getPreferenceHandler(ContextHolder.getPlatformName())
                .getPlatformPreferences());
    }

    /**
     * Updates platform preferences; only the current platform is accepted.
     */
    public PlatformsPreferences updatePlatformsPreferences(PlatformsPreferences platformsPreferences) {
        // An empty map passes, because any set contains the empty set, and is returned unchanged
        // without calling a handler.
        if (platformsPreferences == null ||
                !Collections.singleton(ContextHolder.getPlatformName())
                        .containsAll(platformsPreferences.getMap().keySet()))
            throw new BadRequestException(ErrorCategory.INVALID_REQUEST, "ERROR_INVALID_PLATFORMS_PREFERENCE");
        platformsPreferences.getMap().values().forEach(
                platformPreference -> {
                    if (logger.isDebugEnabled())
                        logger.debug("Updating platform preference for {}",
                                platformPreference.getPlatformType());
                    // The handler is picked by each preference's own platform type, not by its map
                    // key, so the two are expected to agree.
                    getPreferenceHandler(platformPreference.getPlatformType().name())
                            .updatePlatformPreference(platformPreference);
                });
        return platformsPreferences;
    }

    private PreferenceHandler getPreferenceHandler(String platformName) {
        // The name is converted with PlatformType.getPlatform before the factory resolves the bean
        // of that platform.
        return platformBeanFactory
                .getPlatformBean(PlatformType.getPlatform(platformName), PreferenceHandler.class);
    }
}
