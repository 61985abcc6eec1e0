package com.vmware.voss.util;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.LinkedHashSet;
import java.util.Set;

import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.core.type.filter.TypeFilter;
import org.springframework.util.ClassUtils;

/**
 * Finds classes on the class path, and annotated methods in them, without creating beans.
 */
public class AnnotationScannerUtils {

    private AnnotationScannerUtils() {
    }

    /**
     * Scans the packages and their sub-packages for classes matching any of the filters.
     * Packages that overlap yield each class once.
     */
    public static Set<Class<?>> scanClasses(String[] basePackages, TypeFilter... includeFilters) {
        ClassPathScanningCandidateComponentProvider scanner = new ClassPathScanningCandidateComponentProvider(false);
        for (TypeFilter filter : includeFilters) {
            scanner.addIncludeFilter(filter);
        }
        ClassLoader classLoader = ClassUtils.getDefaultClassLoader();
        Set<Class<?>> classes = new LinkedHashSet<>();
        for (String basePackage : basePackages) {
            for (BeanDefinition candidate : scanner.findCandidateComponents(basePackage)) {
                classes.add(ClassUtils.resolveClassName(candidate.getBeanClassName(), classLoader));
            }
        }
        return classes;
    }

    /**
     * Methods declared in the given classes that carry the annotation directly.
     */
    public static Set<Method> scanMethodsByAnnotation(Set<Class<?>> classes, Class<? extends Annotation> annotation) {
        Set<Method> methods = new LinkedHashSet<>();
        for (Class<?> clazz : classes) {
            for (Method method : clazz.getDeclaredMethods()) {
                if (method.isAnnotationPresent(annotation)) {
                    methods.add(method);
                }
            }
        }
        return methods;
    }
}
