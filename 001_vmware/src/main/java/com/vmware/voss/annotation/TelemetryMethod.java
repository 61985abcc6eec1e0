package com.vmware.voss.annotation;

import com.vmware.voss.constant.TelemetryType;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * {@link TelemetryMethod} -  Methods with this annotation are selected for telemetry instrumentation.
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
@Inherited
@Documented
public @interface TelemetryMethod {
    /**
     * Specifies type of output for which metrics will be generated
     */
    TelemetryType[] typesToCount();
}
