package com.vmware.voss.factory;

import com.vmware.voss.AppEnv;
import com.vmware.voss.PlatformType;
import com.vmware.voss.config.ContextHolder;
import com.vmware.voss.context.PlatformBeanRegistry;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.NoSuchBeanDefinitionException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * factory class to enable retrieval of platform-specific beans.
 *
 */
@Component
@Scope("singleton")
public class PlatformBeanFactory implements ApplicationContextAware {

    @Autowired
    AppEnv appEnv;

    private ApplicationContext applicationContext;

    private Map<String, Object> beanMap = new ConcurrentHashMap<>();

    /**
     * Retrieves the bean for the specified type and the currently active platform.
     * 
     * @param clazz
     *            POJO type
     * @return POJO instance
     */
    public <T> T getPlatformBean(Class<T> clazz) {
        return getPlatformBean(getDefaultPlatform(), clazz);
    }

    /**
     * Retrieves the bean for the specified type and the passed in {@link PlatformType}.
     * 
     * @param platform
     *            specifies the type of the platform of interest
     * @param clazz
     *            POJO type
     * @return POJO instance
     */
    public <T> T getPlatformBean(final PlatformType platform, Class<T> clazz) {
        Class<?> type = PlatformBeanRegistry.INSTANCE.getBeanType(platform, clazz);
        if (type == null || platform == null) {
            throw new NoSuchBeanDefinitionException(clazz,
                    String.format("Platform %s has no bean defined for type %s.", platform, clazz));
        }
        String key = platform + "." + StringUtils.uncapitalize(clazz.getSimpleName());
        if (beanMap.containsKey(key)) {
            return (T) beanMap.get(key);
        }
        T bean = (T) applicationContext.getBean(type);
        beanMap.put(key, bean);
        return bean;
    }

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) {
        this.applicationContext = applicationContext;
    }

    private PlatformType getDefaultPlatform() {
        return ContextHolder.getPlatformName() != null ? ContextHolder.getPlatformType() : appEnv.activePlatform();
    }

}
