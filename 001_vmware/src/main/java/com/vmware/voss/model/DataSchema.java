package com.vmware.voss.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.time.temporal.Temporal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The schema of a listed data type: its name and, per field, the field's type and whether it can
 * be filtered (with which operators) and sorted.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class DataSchema {

    private String name;
    private Map<String, PropertyInfo> properties = new LinkedHashMap<>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * The live map keyed by field name; callers add entries to it.
     */
    public Map<String, PropertyInfo> getProperties() {
        return properties;
    }

    /**
     * Kind of a field as far as filtering goes. Collections, maps and other objects cannot be
     * filtered or sorted. The operators are the RSQL ones a filterable kind supports by default.
     */
    public enum PropertyType {
        STRING(true, "==", "!=", "=in=", "=out="),
        NUMBER(true, "==", "!=", "=gt=", "=ge=", "=lt=", "=le=", "=in=", "=out="),
        BOOLEAN(true, "==", "!="),
        DATE(true, "==", "!=", "=gt=", "=ge=", "=lt=", "=le="),
        ENUM(true, "==", "!=", "=in=", "=out="),
        ARRAY(false),
        OBJECT(false);

        private final boolean canFilter;
        private final List<String> operators;

        PropertyType(boolean canFilter, String... operators) {
            this.canFilter = canFilter;
            this.operators = Collections.unmodifiableList(Arrays.asList(operators));
        }

        public boolean isCanFilter() {
            return canFilter;
        }

        public List<String> getOperators() {
            return operators;
        }

        /**
         * Maps a field's Java type. Primitives and their wrappers map like each other, char and
         * CharSequence types count as strings, and Date and java.time types as dates.
         */
        public static PropertyType from(Class<?> clazz) {
            if (CharSequence.class.isAssignableFrom(clazz) || clazz == char.class || clazz == Character.class) {
                return STRING;
            }
            if (clazz == boolean.class || clazz == Boolean.class) {
                return BOOLEAN;
            }
            if (Number.class.isAssignableFrom(clazz)
                    || (clazz.isPrimitive() && clazz != void.class)) {
                return NUMBER;
            }
            if (Date.class.isAssignableFrom(clazz) || Temporal.class.isAssignableFrom(clazz)) {
                return DATE;
            }
            if (clazz.isEnum()) {
                return ENUM;
            }
            if (clazz.isArray() || Collection.class.isAssignableFrom(clazz)) {
                return ARRAY;
            }
            return OBJECT;
        }
    }

    /**
     * One field of the schema. The listed operators leave out the numeric comparisons; the full
     * operators, used only to validate filters, keep them and are not written to the JSON.
     */
    public static class PropertyInfo {
        private String name;
        private PropertyType type;
        private boolean supportFilter;
        private boolean supportSort;
        private List<String> operators = new ArrayList<>();
        @JsonIgnore
        private List<String> fullOperators = new ArrayList<>();

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public PropertyType getType() {
            return type;
        }

        public void setType(PropertyType type) {
            this.type = type;
        }

        public boolean isSupportFilter() {
            return supportFilter;
        }

        public void setSupportFilter(boolean supportFilter) {
            this.supportFilter = supportFilter;
        }

        public boolean isSupportSort() {
            return supportSort;
        }

        public void setSupportSort(boolean supportSort) {
            this.supportSort = supportSort;
        }

        public List<String> getOperators() {
            return operators;
        }

        @JsonIgnore
        public List<String> getFullOperators() {
            return fullOperators;
        }
    }
}
