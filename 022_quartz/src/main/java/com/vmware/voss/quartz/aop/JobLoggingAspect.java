package com.vmware.voss.quartz.aop;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.quartz.JobExecutionContext;
import org.quartz.SchedulerException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Class to wrap a job in order to add some logging information to the entry of the job for debugging
 *
 */
@Aspect
@Component
public class JobLoggingAspect {

    /* Module logger */
    private static final Logger logger = LoggerFactory.getLogger(JobLoggingAspect.class);

    /**
     * Add some logging to the job execute entry of the job for debugging
     */
    @Around(value = "execution(public * com.vmware.voss.job.*Job.execute(..)) && args(context,..)")
    public Object loggingJobInfo(final ProceedingJoinPoint pjp, final JobExecutionContext context) throws Throwable {
        // The debug guard skips the scheduler lookups when debug is off; getSchedulerInstanceId
        // can throw SchedulerException.
        if(logger.isDebugEnabled()) {
            try {
                logger.debug("Start executing job... jobName:{}, instanceId:{}, triggerName:{}",
                        context.getJobDetail().getKey().getName(),
                        context.getScheduler().getSchedulerInstanceId(),
                        context.getTrigger().getKey().getName());
            } catch (SchedulerException e) {
                e.printStackTrace();
            }
        }
        // A SchedulerException from the log lookup is caught above, so the job still runs after a
        // failed lookup.
        return pjp.proceed();
    }
}
