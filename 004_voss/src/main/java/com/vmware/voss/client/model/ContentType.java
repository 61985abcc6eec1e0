/*
 * Annotation kept at run time on types, carrying a single string value that code can read by
 * reflection.
 */
package com.vmware.voss.client.model;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE})
public @interface ContentType {
   String value();
}
