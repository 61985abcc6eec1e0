/*
 * Declares reading the PlatformsPreferences and updating them, where the update also returns a
 * PlatformsPreferences value.
 */
package com.vmware.voss.service;

import com.vmware.voss.model.PlatformsPreferences;

public interface PlatformPreferencesService {

    PlatformsPreferences getPlatformsPreferences();

    PlatformsPreferences updatePlatformsPreferences(PlatformsPreferences preferences);

}
