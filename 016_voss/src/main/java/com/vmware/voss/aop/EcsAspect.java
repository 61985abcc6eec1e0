/*
 * Records the bucket name of each public call on an S3 resource class in the ECS namespace
 * handler, then lets the call run. Three around-advices share one pointcut and differ only in the
 * type of the first argument: a bucket name string, a bucket request or an object request. Each
 * advice only sets the bucket name and returns the target's result unchanged.
 */
package com.vmware.voss.aop;

import com.vmware.voss.PlatformType;
import com.vmware.voss.annotation.ConditionalOnPlatform;
import com.vmware.voss.resource.s3.request.bucket.BucketRequestBase;
import com.vmware.voss.resource.s3.request.object.ObjectRequestBase;
import com.vmware.voss.util.EcsNamespaceHandler;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

/**
 * Order 1 gives this aspect high precedence, so the bucket name is set before lower-precedence
 * advice runs.
 */
@Component
@Order(1)
@Aspect
@ConditionalOnPlatform(platforms = PlatformType.ECS, type = EcsAspect.class)
public class EcsAspect {

    @Autowired
    private EcsNamespaceHandler namespaceHandler;

    @Around("execution(public * com.vmware.voss.resource.s3.*Resource.*(..)) && args(bucketName,..)")
    public Object onResourceAccess(ProceedingJoinPoint pjp, String bucketName) throws Throwable {
        namespaceHandler.setBucketName(bucketName);
        return pjp.proceed();
    }

    @Around("execution(public * com.vmware.voss.resource.s3.*Resource.*(..)) && args(request,..)")
    public Object onResourceAccess(ProceedingJoinPoint pjp, BucketRequestBase request) throws Throwable {
        // A null request is skipped and the call still proceeds, so the handler keeps whatever
        // bucket name it already held.
        if (request != null) {
            namespaceHandler.setBucketName(request.getBucketName());
        }
        return pjp.proceed();
    }

    @Around("execution(public * com.vmware.voss.resource.s3.*Resource.*(..)) && args(request,..)")
    public Object onResourceAccess(ProceedingJoinPoint pjp, ObjectRequestBase request) throws Throwable {
        if (request != null) {
            namespaceHandler.setBucketName(request.getBucketName());
        }
        return pjp.proceed();
    }
}
