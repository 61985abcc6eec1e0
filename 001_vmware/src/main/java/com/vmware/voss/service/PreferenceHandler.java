/*
 * Declares getting one PlatformPreferences and updating it, where the update also returns a
 * PlatformPreferences value.
 */
package com.vmware.voss.service;

import com.vmware.voss.model.PlatformPreferences;

public interface PreferenceHandler {

    PlatformPreferences getPlatformPreferences();

    PlatformPreferences updatePlatformPreference(PlatformPreferences preference);
}
