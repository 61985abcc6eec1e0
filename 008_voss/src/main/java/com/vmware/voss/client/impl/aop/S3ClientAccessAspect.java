/*
 * After any public method anywhere in the client implementation package or its subpackages
 * finishes, whether it returns normally or throws, clears S3ClientBase's cache so no cached state
 * outlives the call. @Order(1) gives this aspect the highest precedence among ordered aspects.
 */
package com.vmware.voss.client.impl.aop;

import com.vmware.voss.client.impl.S3ClientBase;

import org.aspectj.lang.annotation.After;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.annotation.Order;

@Order(1)
@Aspect
@Configuration
public class S3ClientAccessAspect {

    @Pointcut("within(com.vmware.voss.client.impl.S3ClientImpl+)")
    public void resourceAccess(){}

    @After("execution(public * com.vmware.voss.client.impl..*(..))")
    public void cleanThreadCacheForS3Client() {
        S3ClientBase.cleanCache();
    }
}
