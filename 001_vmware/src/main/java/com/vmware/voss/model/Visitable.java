/*
 * Gives implementing beans a lookup of any bean property by name, returned as a string.
 */
package com.vmware.voss.model;

import com.vmware.voss.error.InvalidArgumentException;

import java.lang.reflect.InvocationTargetException;

import org.apache.commons.beanutils.BeanUtils;

public interface Visitable {

    /**
     * Reads the property through BeanUtils, which calls its getter and converts the value to a
     * String. Reflection failures, such as an unknown property name, are rethrown as
     * InvalidArgumentException with an error key and the property name.
     */
    default String getProperty(String property) {
        try {
            return BeanUtils.getProperty(this, property);
        } catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
            throw new InvalidArgumentException("ERROR_NO_SUCH_RESOURCE_PROPERTY", property);
        }
    }
}
