/*
 * Builds the application's Quartz scheduler factory from three sources: the filtered job details
 * and simple triggers held by the schedulers property bean, the Spring Boot quartz properties map,
 * and an autowiring job factory that carries the application context. getSchedulerFactory()
 * obtains the job factory by calling springBeanJobFactory(). In a proxied @Configuration class
 * that call returns the container's singleton instead of a second instance. Jobs already known to
 * the scheduler under the same keys are replaced by these definitions.
 */
package com.vmware.voss.quartz.config;

import com.vmware.voss.quartz.property.SchedulersProperty;

import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.quartz.JobDetail;
import org.quartz.SimpleTrigger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.boot.autoconfigure.quartz.QuartzProperties;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Scope;
import org.springframework.scheduling.quartz.SchedulerFactoryBean;
import org.springframework.scheduling.quartz.SpringBeanJobFactory;

/**
 * Class to initialize the Spring QuartzSchedulerFactoryBean
 */

@Scope("singleton")
@Configuration
public class QuartzSchedulerConfig {
    @Autowired
    private ApplicationContext applicationContext;

    @Autowired
    private SchedulersProperty schedulersProperty;

    @Autowired
    private QuartzProperties quartzProperties;

    /**
     * Configure the SchedulerFactoryBean with the jobs and triggers from SchedulersProperty,
     * the autowiring job factory and the quartz properties
     */
    @Bean
    @Scope(ConfigurableBeanFactory.SCOPE_SINGLETON)
    public SchedulerFactoryBean getSchedulerFactory() {
        final SchedulerFactoryBean scheduler = new SchedulerFactoryBean();

        final List<JobDetail> filteredJobs = schedulersProperty.getFilterJobs();
        // An empty filtered list becomes an empty array, so the scheduler starts with no
        // registered jobs rather than failing.
        scheduler.setJobDetails(filteredJobs.toArray(new JobDetail[filteredJobs.size()]));

        final List<SimpleTrigger> triggers = schedulersProperty.getTriggers();
        scheduler.setTriggers(triggers.toArray(new SimpleTrigger[triggers.size()]));

        scheduler.setJobFactory(springBeanJobFactory());
        scheduler.setQuartzProperties(asProperties(quartzProperties.getProperties()));
        // With overwrite on, job details stored under existing keys are replaced on each start
        // instead of keeping their earlier definitions.
        scheduler.setOverwriteExistingJobs(true);

        return scheduler;
    }

    /**
     * Properties is a Hashtable, so putAll throws NullPointerException if the source map holds a
     * null key or value.
     */
    private Properties asProperties(final Map source) {
        final Properties properties = new Properties();
        properties.putAll(source);
        return properties;
    }

    @Bean
    @Scope(ConfigurableBeanFactory.SCOPE_SINGLETON)
    public SpringBeanJobFactory springBeanJobFactory() {
        final AutoWiringSpringBeanJobFactory jobFactory = new AutoWiringSpringBeanJobFactory();
        // Supplies the bean factory that createJobInstance uses to autowire each new job; without
        // it, autowireBean would be called on a null factory.
        jobFactory.setApplicationContext(applicationContext);
        return jobFactory;
    }
}
