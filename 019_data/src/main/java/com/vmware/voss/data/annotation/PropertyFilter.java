/*
 * Marks a field, readable through reflection at run time, with the filter name given in name.
 */
package com.vmware.voss.data.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.FIELD})
@Retention(RetentionPolicy.RUNTIME)
public @interface PropertyFilter {
    String name();
}
