package com.vmware.voss.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.security.access.prepost.PreAuthorize;

/**
 * Method may be called by any authenticated role: provider admin, tenant admin or tenant
 * user.
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
@Documented
@PreAuthorize("hasAnyRole('PROVIDER_ADMIN', 'TENANT_ADMIN', 'TENANT_USER')")
public @interface PreAuthAnyUser {
}
