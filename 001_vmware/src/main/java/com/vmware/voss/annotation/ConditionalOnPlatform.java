/*
 * Marks a configuration class to load only when one of the listed platforms is enabled;
 * OnPlatformCondition decides this and records type against each enabled listed platform.
 */
package com.vmware.voss.annotation;

import com.vmware.voss.PlatformType;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.context.annotation.Conditional;

/**
 * Annotation to turn on/off configuration based on platform
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Conditional(OnPlatformCondition.class)
public @interface ConditionalOnPlatform {
    PlatformType[] platforms();

    Class type();
}
