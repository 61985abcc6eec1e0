/*
 * Jackson reads and writes these per-platform capability settings as one JSON object whose
 * property names are the platforms. Each exclusion names the parameters, headers or payload
 * entries it covers. The copying constructor rebuilds every entry, so the new object has its own
 * maps and sets, while the ApiExclusion objects inside them are shared with the source.
 */
package com.vmware.voss.model;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Model for a flat map of platform name to ApisCaps, which in turn holds
 * exclusions and additional specs
 */
public class PlatformsCaps {

    public PlatformsCaps() {
    }

    public PlatformsCaps(Map<String, ApisCaps> platformCapsMap) {
        // Each entry is copied through the two-argument ApisCaps constructor, which throws if a
        // source entry has a null exclusions map or a null spec set.
        platformCapsMap.forEach((platform, apisCaps) -> this.platformCapsMap.put(platform, new ApisCaps(apisCaps.getExclusions(), apisCaps.getAdditionalSpecs())));
    }

    /**
     * Jackson sends every JSON property it has no field for to this method, so each top-level key
     * becomes a platform entry, and a repeated key replaces the earlier value.
     */
    @JsonAnySetter
    public void add(String platform, ApisCaps apisCaps) {
        platformCapsMap.put(platform, apisCaps);
    }

    /**
     * Returns the live map, so callers' changes show up in the next serialization, where each
     * entry is written as a top-level property.
     */
    @JsonAnyGetter
    public Map<String, ApisCaps> getMap() {
        return platformCapsMap;
    }

    Map<String, ApisCaps> platformCapsMap = new HashMap<>();

    public static class ApisCaps {

        public ApisCaps() {

        }

        public ApisCaps(Map<String, ApiExclusion> exclusions, Set<String> additionalSpecs) {
            // Both constructor arguments are copied into new collections, so later changes to the
            // caller's map or set do not reach this object.
            this.exclusions = new HashMap<>(exclusions);
            this.additionalSpecs = new HashSet<>(additionalSpecs);
        }

        Map<String, ApiExclusion> exclusions = new LinkedHashMap<>();
        Set<String> additionalSpecs = new HashSet<>();

        public Map<String, ApiExclusion> getExclusions() {
            return exclusions;
        }

        public void setExclusions(Map<String, ApiExclusion> exclusions) {
            this.exclusions = exclusions;
        }

        public Set<String> getAdditionalSpecs() {
            return additionalSpecs;
        }

        public void setAdditionalSpecs(Set<String> additionalSpecs) {
            this.additionalSpecs = additionalSpecs;
        }
    }

    /**
     * ApiExclusion:= {byParams:[],byHeaders:[],byPayload:[]}
     * An exclusion with all lists empty excludes the API as a whole.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static class ApiExclusion {
        List<String> byParams;
        List<String> byHeaders;
        List<String> byPayload;

        /**
         * JsonIgnore keeps this derived flag out of JSON. A null list counts the same as an empty
         * one, so an exclusion with no lists set returns true.
         */
        @JsonIgnore
        public boolean isOverallExcluded() {
            return CollectionUtils.isEmpty(this.byParams)
                    && CollectionUtils.isEmpty(this.byHeaders)
                    && CollectionUtils.isEmpty(this.byPayload);
        }

        public List<String> getByParams() {
            return byParams;
        }

        public void setByParams(List<String> byParams) {
            this.byParams = byParams;
        }

        public List<String> getByHeaders() {
            return byHeaders;
        }

        public void setByHeaders(List<String> byHeaders) {
            this.byHeaders = byHeaders;
        }

        public List<String> getByPayload() {
            return byPayload;
        }

        public void setByPayload(List<String> byPayload) {
            this.byPayload = byPayload;
        }
    }

}
