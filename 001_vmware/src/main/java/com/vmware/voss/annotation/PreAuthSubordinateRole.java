/*
 * Marks a type with one BuiltInRole.SubordinateRole, kept at runtime so the role can be read by
 * reflection from the class.
 */
package com.vmware.voss.annotation;

import com.vmware.voss.constant.BuiltInRole;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation to indicate a built-in role
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface PreAuthSubordinateRole {
    BuiltInRole.SubordinateRole value();
}
