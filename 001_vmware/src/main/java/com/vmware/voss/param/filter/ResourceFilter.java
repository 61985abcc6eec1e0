/*
 * Matches an object against key/value filters by reflection. Each filter key must name a field
 * declared directly on the given class, that field must carry SupportFilter, and its string value,
 * lowercased, must contain the filter value. Every filter must pass; the first failure rejects the
 * object at once.
 */
package com.vmware.voss.param.filter;

import com.vmware.voss.annotation.SupportFilter;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.util.List;

import org.springframework.util.ReflectionUtils;

public class ResourceFilter {

    public String key;
    public String value;
    public FilterOperator operator;

    public static boolean filter(Object o, Class clazz, List<ResourceFilter> filter) {

        // A null or empty filter list lets every object through.
        if (filter == null || filter.size() == 0) {
            return true;
        }

        for (ResourceFilter f : filter) {
            Field field;

            try {
                field = clazz.getDeclaredField(f.key);
            } catch (NoSuchFieldException e) {
                return false;
            }

            final Annotation annotation = field.getDeclaredAnnotation(SupportFilter.class);

            if (annotation == null) {
                // field does not support filter, reject the object
                return false;
            }

            // The field's previous accessibility is saved so it can be restored after the read.
            boolean accessible = field.isAccessible();
            ReflectionUtils.makeAccessible(field);

            String v = null;

            try {
                v = (String)field.get(o);
            } catch (IllegalAccessException e) {
                // do nothing
            }

            field.setAccessible(accessible);

            if (v != null) {
                // Only the field value is lowercased before the substring test, e.g. field value
                // "Alpha" with filter value "alp" matches.
                if (!v.toLowerCase().contains(f.value)) {
                    return false;
                } else {
                    continue;
                }
            } else {
                // A null field value rejects the object.
                return false;
            }
        }
        return true;
    }
}
