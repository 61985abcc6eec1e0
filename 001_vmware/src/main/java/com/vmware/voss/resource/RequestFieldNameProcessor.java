/*
 * Replaces Spring's model-attribute binding so that fields annotated with RequestField bind under
 * their annotated names. For each target class it builds once a map from annotated name to field
 * name, caches it, and hands it to a new RequestFieldDataBinder. That binder is set up with the
 * handler adapter's binding initializer before the parent binds request parameters into it.
 */
package com.vmware.voss.resource;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.web.bind.WebDataBinder;
import org.springframework.web.context.request.NativeWebRequest;
import org.springframework.web.servlet.mvc.method.annotation.RequestMappingHandlerAdapter;
import org.springframework.web.servlet.mvc.method.annotation.ServletModelAttributeMethodProcessor;

public class RequestFieldNameProcessor extends ServletModelAttributeMethodProcessor {

    /**
     * Injected lazily through the setter; bindRequestParameters needs it set before the first
     * request.
     */
    private RequestMappingHandlerAdapter handlerAdapter;

    // The replaceMap holds, per target class, a map from customized field name to real field name
    private final Map<Class<?>, Map<String, String>> replaceMap = new ConcurrentHashMap<>();

    public RequestFieldNameProcessor(boolean annotationNotRequired) {
        super(annotationNotRequired);
    }

    @Autowired
    public void setHandlerAdapter(@Lazy RequestMappingHandlerAdapter handlerAdapter) {
        this.handlerAdapter = handlerAdapter;
    }

    @Override
    protected void bindRequestParameters(WebDataBinder binder, NativeWebRequest nativeWebRequest) {
        Object target = binder.getTarget();
        Class<?> targetClass = target.getClass();

        // The mapping depends only on the class, so it is computed on first sight and reused for
        // later requests.
        if (!replaceMap.containsKey(targetClass)) {
            Map<String, String> mapping = analyzeClass(targetClass);
            replaceMap.put(targetClass, mapping);
        }

        Map<String, String> mapping = replaceMap.get(targetClass);

        RequestFieldDataBinder requestFieldDataBinder = new RequestFieldDataBinder(target, binder.getObjectName(), mapping);
        // The replacement binder does not inherit the setup of the one Spring passed in, so the
        // global initializer is applied to it here.
        handlerAdapter.getWebBindingInitializer().initBinder(requestFieldDataBinder);
        super.bindRequestParameters(requestFieldDataBinder, nativeWebRequest);
    }

    private static Map<String, String> analyzeClass(Class<?> targetClass) {
        Map<String, String> renameMap = new HashMap<>();
        // analyze its super class
        if (targetClass.getSuperclass() != null) {
            renameMap = analyzeClass(targetClass.getSuperclass());
        }

        Field[] fields = targetClass.getDeclaredFields();

        for (Field field : fields) {
            RequestField requestFieldAnnotation = field.getAnnotation(RequestField.class);
            // Annotations with an empty name add no entry.
            if ((requestFieldAnnotation != null) && (!requestFieldAnnotation.value().isEmpty())) {
                renameMap.put(requestFieldAnnotation.value(), field.getName());
            }
        }

        if (renameMap.isEmpty()) {
            return new HashMap<>();
        }
        return renameMap;
    }
}
