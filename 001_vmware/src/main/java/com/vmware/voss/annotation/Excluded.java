package com.vmware.voss.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation to indicate method should be excluded by certain criteria
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
@Inherited
@Documented
public @interface Excluded {
    /**
     * Each entry names one platform together with the request details that exclude the method
     * there.
     */
    ExcludedOnPlatform[] value();
}
