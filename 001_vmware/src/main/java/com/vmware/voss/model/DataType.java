package com.vmware.voss.model;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a model class as a listed data type. The schema service scans this package for it at
 * startup and builds the type's schema from the class fields, which the list APIs use to check
 * their filter and sort parameters.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface DataType {

    /**
     * The type name, such as "tenant"; list APIs validate against it.
     */
    String value();

    /**
     * Fields that may be used in a filter.
     */
    String[] filterProperties() default {};

    /**
     * Fields that may be used to sort.
     */
    String[] sortableProperties() default {};

    /**
     * Operators allowed for a field, each written "field:operator", for example "name:==". A field
     * listed here gets only these operators instead of its type's defaults.
     */
    String[] includeOperators() default {};
}
