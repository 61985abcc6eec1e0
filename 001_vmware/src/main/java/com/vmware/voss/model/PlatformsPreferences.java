/*
 * Keeps each platform's preferences in a map keyed by the PlatformType constant name, filled
 * either from JSON properties or through the fluent builder.
 */
package com.vmware.voss.model;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.vmware.voss.PlatformType;

import java.util.HashMap;
import java.util.Map;

public class PlatformsPreferences {
    Map<String, PlatformPreferences> platformsPreferenceMap = new HashMap<>();

    public PlatformsPreferences withPlatformPreference(PlatformPreferences platformPreferences){
        getMap().put(platformPreferences.getPlatformType().name(), platformPreferences);
        return this;
    }

    @JsonAnySetter
    public void add(String platform, PlatformPreferences platformPreferences) {
        // The JSON key must match a PlatformType constant name exactly, or valueOf throws
        // IllegalArgumentException. The parsed type is also stored on the preferences object.
        platformPreferences.setPlatformType(PlatformType.valueOf(platform));
        platformsPreferenceMap.put(platform, platformPreferences);
    }

    @JsonAnyGetter
    public Map<String, PlatformPreferences> getMap() {
        return platformsPreferenceMap;
    }

    public PlatformPreferences getPreference(PlatformType platformType){
        // A null type returns null without touching the map.
        if(platformType == null){
            return null;
        }
        return platformsPreferenceMap.get(platformType.name());
    }
}
