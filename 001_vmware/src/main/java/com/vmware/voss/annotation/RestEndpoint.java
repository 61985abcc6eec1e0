/*
 * Tags a method or class with an endpoint value and a draft flag defaulting to false; it is kept
 * at runtime and, on classes, inherited by subclasses.
 */
package com.vmware.voss.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * This annotation can be used to mark rest endpoints
 */
@Target({ElementType.METHOD, ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
@Inherited
@Documented
public @interface RestEndpoint {

    String value();
    boolean draft() default false;
}
