/*
 * Runtime-retained field annotation giving the external request name under which a parameter binds
 * to the annotated field.
 */
package com.vmware.voss.resource;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface RequestField {

    /**
     * The name of this request field.
     */
    String value();
}
