/*
 * Keeps per-thread request context in a map held by a ThreadLocal: flags for system job, system
 * sync, store-DB and skip-sync-threshold modes, the platform name, and an ECS user exchange
 * strategy. Setters write to the calling thread's map and getters read it, and a flag reads as
 * false when unset. clear() drops the whole map. Values stay on a thread until they are cleared,
 * so pooled threads must clear them between tasks.
 */
package com.vmware.voss.config;

import com.vmware.voss.PlatformType;
import com.vmware.voss.platform.EcsUserExchangeStrategy;

import java.util.HashMap;
import java.util.Map;

public class ContextHolder {

    private static final String SYS_JOB_CONTEXT = "SYS_JOB_CONTEXT";
    private static final String SYS_SYNC_CONTEXT = "SYS_SYNC_CONTEXT";
    private static final String PLATFORM_CONTEXT = "PLATFORM_CONTEXT";
    private static final String STORE_DB_CONTEXT = "STORE_DB_CONTEXT";
    private static final String SKIP_SYNC_THRESHOLD = "SKIP_SYNC_THRESHOLD";
    private static final String ECS_USER_EXCHANGE_STRATEGY_CONTEXT = "ECS_USER_EXCHANGE_STRATEGY_CONTEXT";


    /**
     * withInitial gives each thread its own empty HashMap on first access, so entries are never
     * shared between threads and need no locking.
     */
    private static ThreadLocal<Map<String, Object>> contextMap =
            ThreadLocal.withInitial(HashMap::new);

    private ContextHolder() {}

    /**
     * Flags are only ever stored as true; clearing removes the key, so getOrDefault falls back to
     * false.
     */
    public static void setSystemJobContext() {
        contextMap.get().put(SYS_JOB_CONTEXT, true);
    }

    public static boolean isSystemJobContext() {
        return (Boolean) contextMap.get().getOrDefault(SYS_JOB_CONTEXT, false);
    }

    /**
     * There is no matching clear method; only clear() resets this flag.
     */
    public static void setSkipSyncThreshold() { contextMap.get().put(SKIP_SYNC_THRESHOLD, true); }

    public static boolean isSKipSyncThreshold() {
        return (Boolean) contextMap.get().getOrDefault(SKIP_SYNC_THRESHOLD, false);
    }

    public static void setEcsUserExchangeStrategyContext(EcsUserExchangeStrategy ecsUserExchangeStrategy) { contextMap.get().put(ECS_USER_EXCHANGE_STRATEGY_CONTEXT, ecsUserExchangeStrategy); }

    /**
     * Returns null when no strategy was set on this thread.
     */
    public static EcsUserExchangeStrategy getEcsUserExchangeStrategyContext() {
        return (EcsUserExchangeStrategy) contextMap.get().get(ECS_USER_EXCHANGE_STRATEGY_CONTEXT);
    }

    public static void clearSystemJobContext() {
        contextMap.get().remove(SYS_JOB_CONTEXT);
    }

    public static void setSystemSyncContext() {
        contextMap.get().put(SYS_SYNC_CONTEXT, true);
    }

    public static boolean isSystemSyncContext() {
        return (Boolean) contextMap.get().getOrDefault(SYS_SYNC_CONTEXT, false);
    }

    public static void clearSystemSyncContext() {
        contextMap.get().remove(SYS_SYNC_CONTEXT);
    }

    public static String getPlatformName() {
        return (String) contextMap.get().get(PLATFORM_CONTEXT);
    }

    /**
     * A name starting with "OSIS", such as "OSIS_X", maps to OSIS. Any other name goes through
     * valueOf, and an unknown name also falls back to OSIS. With no platform set, the name is null
     * and startsWith throws NullPointerException outside the try.
     */
    public static PlatformType getPlatformType() {
        if (getPlatformName().startsWith(PlatformType.OSIS.name())) {
            return PlatformType.OSIS;
        } else {
            try {
                return PlatformType.valueOf(getPlatformName());
            } catch (Exception e) {
                return PlatformType.OSIS;
            }
        }
    }

    public static void setPlatformContext(String platform) {
        contextMap.get().put(PLATFORM_CONTEXT, platform);
    }

    public static void clearPlatformContext() {
        contextMap.get().remove(PLATFORM_CONTEXT);
    }

    public static void setStoreDBContext() {
        contextMap.get().put(STORE_DB_CONTEXT, true);
    }

    public static boolean isStoreDBContext() {
        return (Boolean) contextMap.get().getOrDefault(STORE_DB_CONTEXT, false);
    }

    public static void clearStoreDBContext() {
        contextMap.get().remove(STORE_DB_CONTEXT);
    }

    /**
     * Removes the thread's map entirely; the next access starts again from a new empty map.
     */
    public static void clear() {
        contextMap.remove();
    }

    /**
     * Exposes the ThreadLocal itself, so callers can read or replace the current thread's map
     * directly.
     */
    public static ThreadLocal<Map<String, Object>> getContextMap() {
        return contextMap;
    }

}
