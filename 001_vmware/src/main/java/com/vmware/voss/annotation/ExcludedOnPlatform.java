package com.vmware.voss.annotation;

import com.vmware.voss.PlatformType;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation to indicate method should be excluded on certain platform by certain criteria.
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
@Inherited
@Documented
public @interface ExcludedOnPlatform {
    /**
     * The platform on which the method is excluded. Each criteria list below defaults to empty,
     * and all three may be combined.
     */
    PlatformType platform();

    /** for excluding per special params in query params */
    String[] byParams() default {};

    /** for excluding per special params in http request header */
    String[] byHeader() default {};

    /** for excluding per special params in http request payload (only xml) */
    String[] byPayload() default {};
}
