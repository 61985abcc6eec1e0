/*
 * Decides at configuration time whether a class annotated with ConditionalOnPlatform is loaded.
 * The first evaluation reads which platforms are enabled from the Spring environment and caches
 * them in a static set shared by all later evaluations. Each evaluation keeps the annotation's
 * platforms that are in that set, registers the annotation's type and the annotated class for each
 * of them in PlatformBeanRegistry, and matches only if at least one remains. OSIS counts as
 * enabled when any extension listed under oss.osis-services is switched on.
 */
package com.vmware.voss.annotation;

import com.vmware.voss.PlatformType;
import com.vmware.voss.context.PlatformBeanRegistry;
import com.vmware.voss.error.InvalidArgumentException;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.condition.ConditionMessage;
import org.springframework.boot.autoconfigure.condition.ConditionOutcome;
import org.springframework.boot.autoconfigure.condition.SpringBootCondition;
import org.springframework.boot.context.properties.bind.Binder;
import org.springframework.context.annotation.ConditionContext;
import org.springframework.core.env.Environment;
import org.springframework.core.type.AnnotatedTypeMetadata;
import org.springframework.core.type.ClassMetadata;

/**
 * Dynamically turn on/off configuration based on platform's enable status.
 */
public class OnPlatformCondition extends SpringBootCondition {

    private static final Logger logger = LoggerFactory.getLogger(OnPlatformCondition.class);

    /**
     * Key for one OSIS extension, filled with a name from oss.osis-services and lower-cased, e.g.
     * oss.platform.ext.enabled.
     */
    private static final String PROPERTY_EXTENSION_PLATFORM_STATUS = "oss.platform.%s.enabled";

    /**
     * Key for a built-in platform, filled with the constant name and lower-cased, e.g.
     * oss.client.ecs.enabled.
     */
    private static final String PROPERTY_PLATFORM_STATUS_PATTERN = "oss.client.%s.enabled";
    
    private static final String ATTR_PLATFORMS = "platforms";
    
    private static final String ATTR_TYPE = "type";
    
    /** container for platforms enabled via last check */
    private static final CopyOnWriteArraySet<PlatformType> activePlatforms = new CopyOnWriteArraySet<>();

    /**
     * provide logic to match the condition outcome
     */
    @Override
    public ConditionOutcome getMatchOutcome(ConditionContext context, AnnotatedTypeMetadata metadata) {
        // Stays empty when the metadata is not class metadata, in which case loading the class by
        // name below fails and registration is only logged.
        String sourceClassName = "";
        if (metadata instanceof ClassMetadata) {
            sourceClassName = ((ClassMetadata)metadata).getClassName();
        }

        Map<String, Object> attributes = metadata.getAnnotationAttributes(ConditionalOnPlatform.class.getName());
        // Keeps only the annotation's platforms that are active, e.g. platforms {ECS, AMAZON} with
        // only ECS enabled leave [ECS].
        List<PlatformType> appliedPlatforms = Arrays
                .stream((PlatformType[]) attributes.get(ATTR_PLATFORMS))
                .filter(activePlatforms(context.getEnvironment())::contains)
                .collect(Collectors.toList());

        return getMatchOutcome(appliedPlatforms, (Class) attributes.get(ATTR_TYPE), sourceClassName);
    }

    /**
     * mapping from the platform to class object.
     *
     * @param appliedPlatforms enabled platforms the bean applies to
     * @param beanType {@link Class} for the bean
     * @param sourceClassName {@link String} for the source class name
     * @return {@link ConditionOutcome}
     */
    private ConditionOutcome getMatchOutcome(List<PlatformType> appliedPlatforms, Class beanType, String sourceClassName) {
        //register platform-bean mapping first uniformly for common reuse
        appliedPlatforms.forEach( platform -> {
            try {
                // Registration happens before the outcome is built, once per remaining platform; a
                // class that cannot be loaded is logged and skipped without changing the outcome.
                PlatformBeanRegistry.INSTANCE.registerPlatformBean(platform, beanType, Class.forName(sourceClassName));
            } catch (ClassNotFoundException e) {
                logger.warn(String.format("Fail to get Class object for %s", sourceClassName),e);
            }
        });

        ConditionMessage.Builder message = ConditionMessage.forCondition(ConditionalOnPlatform.class);
        // An empty list means none of the annotated platforms is enabled, so the condition does
        // not match and the class is not loaded.
        return appliedPlatforms.isEmpty() ? ConditionOutcome.noMatch(message.because(String.format("platform for %s is not in enabled", sourceClassName)))
                : ConditionOutcome.match(message.because(String.format("%s has enabled platform(s) %s", sourceClassName, appliedPlatforms)));
    }

    private Set<PlatformType> activePlatforms(Environment env) {
        // The static cache is filled from the first environment seen; while it holds anything,
        // later evaluations reuse it and never reread the properties.
        if ( activePlatforms.isEmpty()) {
            activePlatforms.addAll(Arrays.stream(PlatformType.values())
                    .filter(platform -> isPlatformEnabled(env, platform))
                    .collect(Collectors.toSet()));
        }

        // If no platform is enabled the set stays empty, so each evaluation recomputes it and
        // throws E_NO_ACTIVE_PLATFORM again.
        if (activePlatforms.isEmpty()) {
            throw new InvalidArgumentException("E_NO_ACTIVE_PLATFORM");
        }

        return activePlatforms;
    }

    /**
     * find and verify if platform set is enabled
     */
    private boolean isPlatformEnabled(Environment env, PlatformType platformType) {
        // A missing property leaves the platform disabled, and any exception while binding is
        // logged and also treated as disabled.
        boolean enabled = false;
        try {
            if (PlatformType.OSIS.equals(platformType)) {
                enabled = anyOsisPlatformEnabled(env);
            } else {
                enabled = Binder.get(env).bind(String.format(PROPERTY_PLATFORM_STATUS_PATTERN, platformType.name()).toLowerCase(), Boolean.class)
                        .orElse(false);
            }
        } catch (Exception e) {
            logger.warn("Property enabled is not set properly for platform {}", platformType.name());
        }

        return enabled;
    }
    
    /**
     * For any OSIS platform extension, verify if any one of them is enabled.
     */
    private boolean anyOsisPlatformEnabled (Environment env) {
        boolean enabled = false;
        
        // Reads the comma-separated extension list, e.g. "a,b" checks oss.platform.a.enabled then
        // oss.platform.b.enabled; an unset list yields a single empty name.
        List<String> extPlatforms = Arrays.asList(Binder.get(env).bind("oss.osis-services".toLowerCase(), String.class)
                .orElse("").split(","));
        
        for(String extPlatform : extPlatforms) {
            // Once one extension is found enabled, the short-circuit || skips binding the rest.
            enabled = enabled || Binder.get(env).bind(
                    String.format(PROPERTY_EXTENSION_PLATFORM_STATUS, extPlatform).toLowerCase(), Boolean.class).orElse(false);
        }
        
        return enabled;
    }
    
}
