package com.vmware.voss.quartz.config;

import com.vmware.voss.error.ForbiddenException;
import com.vmware.voss.quartz.listener.SimpleJobListener;

import org.apache.commons.lang3.StringUtils;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.spi.TriggerFiredBundle;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.scheduling.quartz.SpringBeanJobFactory;

/**
 * Custom Spring JobFactory to enable Autowiring for the job class.
 */
public final class AutoWiringSpringBeanJobFactory extends SpringBeanJobFactory implements ApplicationContextAware {
    @Autowired
    QuartzSchedulerConfig quartzSchedulerConfig;

    /* Module logger */
    private static final Logger logger = LoggerFactory.getLogger(AutoWiringSpringBeanJobFactory.class);

    /**
     * AutowireCapableBeanFactory used to autowire the job
     */
    private AutowireCapableBeanFactory beanFactory;

    /**
     * Key used to put logging config into the jobDetail map
     */
    private static final String JOB_LOGGING_KEY = "logging";

    /**
     * Callback for setting application context
     */
    @Override
    public void setApplicationContext(final ApplicationContext applicationContext) throws BeansException {
        // Must be set before the first job is created, because createJobInstance calls
        // autowireBean on this factory.
        beanFactory = applicationContext.getAutowireCapableBeanFactory();
    }

    /**
     * Create the job instance, autowire its fields, register the job listener on the scheduler
     * and log the trigger information if enabled for the job.
     */
    @Override
    protected Object createJobInstance(final TriggerFiredBundle bundle) throws Exception {
        // super builds the job from its class, outside Spring. Autowiring it afterwards gives the
        // job its @Autowired fields.
        final Object job = super.createJobInstance(bundle);
        beanFactory.autowireBean(job);

        // A SchedulerException here is rethrown as ForbiddenException with code
        // ADD_JOB_LISTENER_FAILED, so the job instance is not returned and the run does not start.
        try {
            Scheduler scheduler = quartzSchedulerConfig.getSchedulerFactory().getScheduler();
            scheduler.getListenerManager().addJobListener(new SimpleJobListener());
        } catch (SchedulerException e){
            throw new ForbiddenException("ADD_JOB_LISTENER_FAILED", new Object[0]);
        }

        loggingBeforeTrigger(bundle);

        return job;
    }

    /**
     * Logs only when the job data map entry "logging" reads as true and debug is enabled.
     */
    private void loggingBeforeTrigger(final TriggerFiredBundle bundle) {
        // Check the value of the logging job details, if true, add the logging info
        final Object loggingConfigValue = bundle.getJobDetail().getJobDataMap().get(JOB_LOGGING_KEY);
        // Missing, blank or anything Boolean.parseBoolean reads as false ("yes", "1") leaves
        // logging off. Boolean.TRUE and "TRUE" both turn it on, since the value goes through
        // toString.
        if (loggingConfigValue == null || StringUtils.isBlank(loggingConfigValue.toString()) ||
                !Boolean.parseBoolean(loggingConfigValue.toString())) {
            return;
        }

        if(logger.isDebugEnabled()) {
            logger.debug("Start executing job by quartz trigger, jobName:{}, instanceId:{}, triggerName:{}",
                    bundle.getJobDetail().getKey().getName(),
                    bundle.getTrigger().getFireInstanceId(),
                    bundle.getTrigger().getKey().getName());
        }
    }
}
