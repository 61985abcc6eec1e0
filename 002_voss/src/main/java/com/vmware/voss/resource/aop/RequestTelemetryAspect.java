/*
 * Aspect that runs after any method carrying TelemetryMethod returns normally. It adds counts for
 * the annotation's typesToCount against the tenant of the current authentication. Counting happens
 * only while adminClient.acceptCEIP() is true, and the counts are passed to the static
 * TelemetryMetricsInMemory.addCount.
 */
package com.vmware.voss.resource.aop;

import com.vmware.voss.annotation.TelemetryMethod;
import com.vmware.voss.client.impl.VCloudAdminClient;
import com.vmware.voss.model.TelemetryMetricsInMemory;
import com.vmware.voss.model.TenantUser;

import java.lang.reflect.Method;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.annotation.AfterReturning;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.aspectj.lang.reflect.MethodSignature;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.annotation.Order;
import org.springframework.security.authentication.AnonymousAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;

@Order(2)
@Aspect
@Configuration
/**
 * This aspect records telemetry metrics for methods annotated with TelemetryMethod, counted
 * per requesting tenant, without caller of the underlying resource making effort.
 * Currently we adopt the annotation style.
 */
public class RequestTelemetryAspect {
   private static final Logger logger = LoggerFactory.getLogger(RequestTelemetryAspect.class);
   /**
    * Tenant id recorded for requests authenticated anonymously.
    */
   private static final String AnonymousTenantId = "anonymous_tenant";

   @Autowired
   VCloudAdminClient adminClient;

   @Pointcut("!(within(com.vmware.voss.resource.aop.ResourceAccessAspect))")
   public void resourceAccess() {
   }

   /**
    * The advice runs only when the annotated method returns without throwing, so a thrown
    * exception counts nothing.
    */
   @AfterReturning("@annotation(com.vmware.voss.annotation.TelemetryMethod)")
   public Object countForMetricsTypes(final JoinPoint jp) {
      if (adminClient.acceptCEIP()) {
         TelemetryMethod annotation;
         final MethodSignature methodSignature = (MethodSignature)jp.getSignature();
         Method targetMethod = null;
         Object target = null;
         try {
            target = jp.getTarget();
            // The annotation is read from the method with the same name and parameter types on the
            // target's runtime class. getMethod finds public methods only, so a non-public one
            // ends in NoSuchMethodException, which is logged at debug and counts nothing.
            targetMethod =
               target.getClass().getMethod(methodSignature.getMethod().getName(), methodSignature.getMethod()
                  .getParameterTypes());
            annotation = targetMethod.getAnnotation(TelemetryMethod.class);
            TelemetryMetricsInMemory.addCount(getRequestedTenantId(), annotation.typesToCount());
         } catch (NoSuchMethodException e) {
            logger.debug("The method cannot be found in Join Point for Telemetry AOP.", e);
         }
         return target;
      }
      return jp.getTarget();
   }

   /**
    * Returns null when there is no authentication and "anonymous_tenant" for an anonymous token.
    * Otherwise it returns the id of the principal's tenant, with the principal cast to TenantUser.
    */
   private String getRequestedTenantId() {
      Authentication auth = SecurityContextHolder.getContext().getAuthentication();
      if (auth == null)
         return null;
      if (auth instanceof AnonymousAuthenticationToken) {
         return AnonymousTenantId;
      }
      return ((TenantUser)auth.getPrincipal()).getTenant().getId();
   }
}
