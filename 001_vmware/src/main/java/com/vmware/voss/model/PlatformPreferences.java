/*
 * Free-form string preferences for one platform type, serialized as a flat JSON object.
 * @JsonAnySetter funnels every incoming property into the map, and @JsonAnyGetter writes the map's
 * entries back as top-level properties. The platform type is @JsonIgnore, so it is neither read
 * from nor written to JSON and must be set in code.
 */
package com.vmware.voss.model;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.vmware.voss.PlatformType;
import com.vmware.voss.error.BadRequestException;
import com.vmware.voss.error.ErrorCategory;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class PlatformPreferences {

    public PlatformPreferences () {
    }

    public PlatformPreferences (PlatformType platformType) {
        this.platformType = platformType;
    }

    /**
     * Package-private map shared by both add paths. Keys are unique, so a repeated key keeps the
     * last value.
     */
    Map<String, String> platformPreferenceMap = new HashMap<String, String>();

    @JsonIgnore
    private PlatformType platformType;

    public PlatformType getPlatformType() {
        return platformType;
    }

    public void setPlatformType(PlatformType platformType) {
        this.platformType = platformType;
    }

    /**
     * Called by Jackson during deserialization. It stores blank keys and values without the checks
     * addPreference applies.
     */
    @JsonAnySetter
    public void add(String key, String value) {
        this.platformPreferenceMap.put(key, value);
    }

    @JsonAnyGetter
    public Map<String, String> getMap() {
        return this.platformPreferenceMap;
    }

    public String getPreference (String key) {
        return this.platformPreferenceMap.get(key);
    }

    /**
     * Rejects a blank key or value with BadRequestException, passing both as message arguments.
     * Returns the value previously stored under the key, or null when the key is new.
     */
    public String addPreference (String key, String value) {
        if (StringUtils.isBlank(key) || StringUtils.isBlank(value))
            throw new BadRequestException(ErrorCategory.INVALID_REQUEST,
                    "ERROR_INVALID_PLATFORM_PREFERENCE", key, value);
        return this.platformPreferenceMap.put(key, value);
    }


}
