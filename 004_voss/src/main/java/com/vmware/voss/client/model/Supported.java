/*
 * Annotation kept at run time on fields, methods and types, naming the version a member was added
 * in and, optionally, when removed.
 */
package com.vmware.voss.client.model;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD, ElementType.METHOD, ElementType.TYPE})
public @interface Supported {
   String addedIn();

   String removedIn() default "";
}
