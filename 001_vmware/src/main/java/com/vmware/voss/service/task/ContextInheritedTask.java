package com.vmware.voss.service.task;

import com.vmware.voss.config.ContextHolder;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.RecursiveTask;

import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * Carries the ContextHolder map and the security context from the thread that builds the task to
 * the worker thread that runs it (a pooled worker otherwise keeps the context of the thread that
 * started it, or none).
 */
public abstract class ContextInheritedTask<V> extends RecursiveTask<V> {

    transient Map<String, Object> contextMap;

    transient SecurityContext securityContext = SecurityContextHolder.getContext();

    {
        // Runs at construction, so the context comes from the creating thread; a null map makes
        // the copy throw. The copy is shallow, so later puts there are not seen.
        contextMap = new HashMap<>(ContextHolder.getContextMap().get());
    }

    @Override
    protected V compute() {
        // Install before running so computeInternal, and subtasks it builds, see the creator's
        // context.
        SecurityContext workerContext = SecurityContextHolder.getContext();
        inheritContext();
        SecurityContextHolder.setContext(securityContext);

        try {
            return computeInternal();
        } finally {
            // Removed so a pooled worker does not carry this context into its next task.
            clearContext();
            SecurityContextHolder.setContext(workerContext);
        }
    }

    protected abstract V computeInternal();

    protected void inheritContext() {
        ContextHolder.getContextMap().set(contextMap);
    }

    protected void clearContext() {
        ContextHolder.getContextMap().remove();
    }
}
